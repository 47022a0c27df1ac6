/*
 * Holds a reddit account's karma and status flags on top of the creation data from Created. Every
 * field is a nullable boxed value, so absent entries stay null.
 */
package com.pelverel.areddit.things;

import org.apache.commons.lang3.NotImplementedException;

import rx.Observable;

/**
 * Data object for reddit accounts. This object reflects the API at
 * http://www.reddit.com/dev/api#section_accounts.
 *
 * TODO Does not yet fully implement the reddit API.
 */
public class Account extends Created {
    public Integer link_karma;
    public Integer comment_karma;
    public Boolean is_friend;
    public Boolean is_gold;
    public Boolean is_mod;
    public Boolean hide_from_robots;
    public Boolean has_verified_email;

    //Companion static methods
    //-------------------------------------
    public static Observable<Account> getAbout(String name) {
        // Builds a throwaway Account carrying only the name and delegates to the instance method,
        // so its name check applies.
        Account acc = new Account();
        acc.name = name;
        return acc.getAbout();
    }

    public Observable<Account> getAbout() {
        // A null or empty name is rejected with IllegalStateException before anything else.
        if (name == null || name.equals("")) {
            throw new IllegalStateException("Given name must not be null or empty");
        } else {
            throw new NotImplementedException("getAbout() has not yet been implemented");
        }
    }

    //Object constructors
    //-------------------------------------
    public Account() {
        link_karma = null;
        comment_karma = null;
        is_friend = null;
        is_gold = null;
        is_mod = null;
        hide_from_robots = null;
        has_verified_email = null;
    }

    //Object methods and implemented methods
    //-------------------------------------
    @Override
    public void copy(Thing other) {
        // The type check runs before super.copy, so a wrong argument leaves this object unchanged.
        if (!(other instanceof Account)) {
            throw new IllegalArgumentException("Argument must be an instance of Account");
        }

        super.copy(other);

        Account acc = (Account) other;
        this.link_karma = acc.link_karma;
        this.comment_karma = acc.comment_karma;
        this.is_friend = acc.is_friend;
        this.is_gold = acc.is_gold;
        this.is_mod = acc.is_mod;
        this.hide_from_robots = acc.hide_from_robots;
        this.has_verified_email = acc.has_verified_email;
    }

    @Override
    public String toString() {
        // An empty name prints as "$ANONYMOUS" and a null one as "null". getClass gives the
        // runtime class, so an empty-named Account prints
        // "com.pelverel.areddit.things.Account[name=$ANONYMOUS]".
        String name = (this.name != null && this.name.equals("")) ? "$ANONYMOUS" : this.name;
        return getClass().getName() + "[name=" + name + "]";
    }
}
