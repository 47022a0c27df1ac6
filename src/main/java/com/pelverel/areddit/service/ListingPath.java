package com.pelverel.areddit.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reddit listings use a path that follows the domain. This class encapsulates the
 * path given by the endpoint. This is used by services to define the endpoint of
 * the listing. 
 *
 * Make sure that when making paths, closing and trailing forward slashes ("/")
 * are handled.
 *
 * @see RedditService
 */
public final class ListingPath implements Parcelable {
    /**
     * The empty path makes RedditService's "/{path}hot" resolve to "/hot".
     */
    public static ListingPath DEFAULT = new ListingPath("");

    /**
     * Paths end in "/" because RedditService appends the sort name directly. For example,
     * "r/pics/" gives "/r/pics/hot".
     */
    public static ListingPath SUBREDDIT(String subreddit) {
        return new ListingPath("r/" + subreddit + "/");
    }

    /**
     * Strips one leading and one trailing slash, then adds a single trailing one, so
     * "/user/x/m/y/" becomes "user/x/m/y/". An empty string, or a lone "/", throws
     * StringIndexOutOfBoundsException.
     */
    public static ListingPath MULTIREDDIT(String multipath) {
        if (multipath.charAt(0) == '/') {
            multipath = multipath.substring(1);
        }

        if (multipath.charAt(multipath.length()-1) == '/') {
            multipath = multipath.substring(0, multipath.length()-1);
        }

        return new ListingPath(multipath + "/");
    }

    public static final Parcelable.Creator<ListingPath> CREATOR
            = new Parcelable.Creator<ListingPath>() {
        public ListingPath createFromParcel(Parcel in) {
            return new ListingPath(in);
        }

        public ListingPath[] newArray(int size) {
            return new ListingPath[size];
        }
    };

    private final String mPath;

    private ListingPath(String path) {
        mPath = path;
    }

    @Override
    public final String toString() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
    }

    private ListingPath(Parcel source) {
        mPath = source.readString();
    }
}
