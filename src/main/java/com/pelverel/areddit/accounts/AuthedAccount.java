/*
 * Extends Account with signed-in user data and its token info, and stores itself through
 * RedditStorage under its name, so the name must be set before save or delete. copy gives the copy
 * its own AccessInfo but shares the arrays.
 */
package com.pelverel.areddit.accounts;

import android.support.annotation.NonNull;

import com.pelverel.areddit.RedditStorage;
import com.pelverel.areddit.things.Account;
import com.pelverel.areddit.things.Thing;

public class AuthedAccount extends Account implements Comparable<AuthedAccount> {
    public Integer inbox_count = null;
    public Boolean over_18 = null;
    public String[] subscribed;
    public String[] multis;
    public AccessInfo access_info = null;

    void save() {
        save(true);
    }
    /**
     * Writes this account under its name. With true, it also asks the AccountManager singleton to
     * notify observers.
     */
    void save(boolean notifyAccountUpdated) {
        RedditStorage.getInstance().writeThingToUserDir(name, AccountManager.AUTH_ACCT_FILENAME, this);
        if (notifyAccountUpdated) {
            AccountManager.getInstance().notifyAccountUpdated(this);
        }
    }
    void delete() {
        RedditStorage.getInstance().deleteThingFromUserDir(name, AccountManager.AUTH_ACCT_FILENAME);
    }

    @Override
    public void copy(Thing source) {
        if (!(source instanceof AuthedAccount)) {
            throw new IllegalArgumentException("Argument must be an instance of Account");
        }
        super.copy(source);
        AuthedAccount src = (AuthedAccount) source;
        inbox_count = src.inbox_count;
        over_18 = src.over_18;
        subscribed = src.subscribed;
        multis = src.multis;

        // A fresh AccessInfo keeps later token changes on one account from reaching the other.
        if (src.access_info != null) {
            access_info = new AccessInfo(src.access_info);
        } else {
            access_info = null;
        }
    }

    @Override
    public int compareTo(@NonNull AuthedAccount another) {
        // Compares names ignoring case; if either name is null, the two compare as equal.
        return this.name != null && another.name != null ?
                this.name.compareToIgnoreCase(another.name) : 0;
    }
}
