/*
 * Models one subreddit's JSON fields and carries them across Android parcels. reload() fetches the
 * subreddit's details by display_name and copies them into this same object. Every feed operation
 * goes to one PostFeed, which is created on first use and then kept. That feed's path is built
 * from display_name when the feed is created. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.exceptions.InvalidNameException;
import com.pelverel.areddit.feed.ListingFeedThing;
import com.pelverel.areddit.feed.PostFeed;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.util.ObservableUtils;

import org.apache.commons.lang3.BooleanUtils;

import rx.Observable;
import rx.functions.Action1;

/**
 * Object representation of Subreddit JSON data
 */
public class Subreddit extends Created implements ListingFeedThing {

    /**
     * Rebuilds instances through the protected Parcel constructor, so a parcelled Subreddit keeps
     * its post feed and every field written by writeToParcel.
     */
    public static final Parcelable.Creator<Subreddit> CREATOR = new Parcelable.Creator<Subreddit>() {
        public Subreddit createFromParcel(Parcel in) {
            return new Subreddit(in);
        }

        public Subreddit[] newArray(int size) {
            return new Subreddit[size];
        }
    };

    public String display_name = null,
            title = null,
            url = null,
            description = null,
            public_description = null,
            header_img = null,
            submit_text = null;

    public Integer accounts_active = null,
            subscribers = null;

    public Boolean public_traffic = null;

    /**
     * Stays null until a feed method calls ensurePostFeed. A later change to display_name does not
     * move an existing feed to the new subreddit.
     */
    private transient PostFeed mPostFeed;

    public Subreddit() {
        super();
    }

    /**
     * The read order is the parent's fields, the feed, seven strings, then accounts_active,
     * public_traffic and subscribers. It must match writeToParcel step by step, or values land in
     * the wrong fields.
     */
    protected Subreddit(Parcel in) {
        super(in);
        mPostFeed = in.readParcelable(PostFeed.class.getClassLoader());
        display_name = in.readString();
        title = in.readString();
        url = in.readString();
        description = in.readString();
        public_description = in.readString();
        header_img = in.readString();
        submit_text = in.readString();
        accounts_active = (Integer) in.readValue(null);
        // public_traffic travels as an Integer: true as 1, false as 0, and null as null, then is
        // turned back into a Boolean.
        public_traffic = BooleanUtils.toBooleanObject(
                (Integer) in.readValue(null));
        subscribers = (Integer) in.readValue(null);
    }

    /**
     * Sets only the name. The other fields stay null until reload() copies in the fetched details.
     */
    public Subreddit(String subredditName) {
        this.display_name = subredditName;
    }

    /**
     * Immediately calls getSubredditAbout() to retrieve detailed information
     * on the subreddit represented by this Subreddit object (by display_name),
     * and resets properties of this subreddit to whatever is received off the
     * service call. Once the call has finished, the returned observable emits
     * this subreddit to its observers, or the call's failure.
     *
     * @return a Subreddit observable that will retrieve subreddit details
     */
    public Observable<Subreddit> reload() {
        // With no name there is nothing to look up, so no request is made and the error is
        // returned at once.
        if (display_name == null)
            return Observable.error(InvalidNameException.SUBREDDIT_UNSET);

        // The request starts here, when reload is called, not when the returned observable is
        // subscribed. The observable emits this subreddit once the call has finished, or fails
        // with it.
        return ObservableUtils.justObjectAfterCall(this, Reddit.getSubredditAbout(display_name),
                new Action1<Subreddit>() {
                    @Override
                    public void call(Subreddit subreddit) {
                        // Overwrites this object's data fields with the fetched subreddit. The
                        // post feed is left as it was.
                        copy(subreddit);
                    }
                });
    }

    @Override
    public void setSort(PostSort sort) {
        ensurePostFeed();
        mPostFeed.setSort(sort);
    }

    public Observable<Listing> getSubredditPosts() {
        ensurePostFeed();
        return mPostFeed.getFeed();
    }

    /**
     * The shared guard for the feed methods that need a feed, so they all work on one PostFeed
     * instance.
     */
    private void ensurePostFeed() {
        if (mPostFeed == null)
            mPostFeed = new PostFeed(ListingPath.SUBREDDIT(display_name));
    }

    @Override
    public void resetFeed() {
        // Does not create a feed, because a feed that was never made has nothing to reset.
        if (mPostFeed != null)
            mPostFeed.resetFeed();
    }

    @Override
    public Observable<Listing> loadMore() {
        ensurePostFeed();
        return mPostFeed.loadMore();
    }

    @Override
    public void setLimit(int limit) {
        ensurePostFeed();
        mPostFeed.setLimit(limit);
    }

    @Override
    public int getLimit() {
        // Calling this before setLimit creates the feed and returns PostFeed's own starting limit.
        ensurePostFeed();
        return mPostFeed.getLimit();
    }

    @Override
    public void copy(Thing thing) {
        // Rejects any other Thing type before any field is changed, so a failed copy leaves this
        // object untouched.
        if (!(thing instanceof Subreddit)) throw new IllegalArgumentException(
                "Argument must be an instance of Subreddit");

        // The fields after this come from the parent types and are assigned again here. They end
        // up with the same values either way.
        super.copy(thing);
        Subreddit subreddit = (Subreddit) thing;
        this.id = subreddit.id;
        this.name = subreddit.name;
        this.created = subreddit.created;
        this.created_utc = subreddit.created_utc;
        this.isEdited = subreddit.isEdited;
        this.editedTime = subreddit.editedTime;
        this.display_name = subreddit.display_name;
        this.title = subreddit.title;
        this.url = subreddit.url;
        this.description = subreddit.description;
        this.public_description = subreddit.public_description;
        this.header_img = subreddit.header_img;
        this.submit_text = subreddit.submit_text;
        this.accounts_active = subreddit.accounts_active;
        this.public_traffic = subreddit.public_traffic;
        this.subscribers = subreddit.subscribers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The feed is written even when it is null. The parcel constructor then reads back null
        // and builds the feed lazily later.
        dest.writeParcelable(mPostFeed, 0);
        dest.writeString(display_name);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(public_description);
        dest.writeString(header_img);
        dest.writeString(submit_text);
        dest.writeValue(accounts_active);
        dest.writeValue(BooleanUtils.toIntegerObject(public_traffic));
        dest.writeValue(subscribers);
    }
}
