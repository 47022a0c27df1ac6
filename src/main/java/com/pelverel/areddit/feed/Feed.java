package com.pelverel.areddit.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelverel.areddit.things.Listing;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;

/**
 * Pages through a listing endpoint. The future makes the call; the feed keeps the limit and the
 * paging state (the "after" of the last page and the number of items read so far).
 */
public abstract class Feed<T> implements Parcelable {
    public static final int DEFAULT_LIMIT = 25;

    protected final FeedFuture<T> mFuture;
    private int mLimit = DEFAULT_LIMIT;
    private String mAfter = null;
    private int mCount = 0;

    public Feed(FeedFuture<T> future) {
        mFuture = future;
    }

    protected Feed(Parcel in) {
        mFuture = in.readParcelable(getClass().getClassLoader());
        mLimit = in.readInt();
        mAfter = in.readString();
        mCount = in.readInt();
    }

    /**
     * Fetches the first page; the paging state then points after it.
     */
    public Observable<T> getFeed() {
        return call(buildQueryMap(false), true);
    }

    /**
     * Fetches the page after the last one read.
     */
    public Observable<T> loadMore() {
        return call(buildQueryMap(true), false);
    }

    public void resetFeed() {
        mAfter = null;
        mCount = 0;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public int getLimit() {
        return mLimit;
    }

    /**
     * The listing in a result that carries the paging state, or null if the result has none.
     */
    protected abstract Listing getListingFromResult(T result);

    protected abstract Map<String, String> getSubclassQueryMap();

    private Map<String, String> buildQueryMap(boolean isMore) {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("limit", Integer.toString(mLimit));
        if (isMore) {
            if (mAfter != null) {
                queryMap.put("after", mAfter);
            }
            queryMap.put("count", Integer.toString(mCount));
        }
        queryMap.putAll(getSubclassQueryMap());
        return queryMap;
    }

    private Observable<T> call(Map<String, String> queryMap, final boolean isFirstPage) {
        return mFuture.getFeed(queryMap).doOnNext(new Action1<T>() {
            @Override
            public void call(T result) {
                Listing listing = getListingFromResult(result);
                if (listing != null) {
                    if (isFirstPage) {
                        mCount = 0;
                    }
                    mAfter = listing.after;
                    if (listing.children != null) {
                        mCount += listing.children.size();
                    }
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mFuture, flags);
        dest.writeInt(mLimit);
        dest.writeString(mAfter);
        dest.writeInt(mCount);
    }

    /**
     * Makes the service call for one page with the query the feed built.
     */
    public interface FeedFuture<T> extends Parcelable {
        Observable<T> getFeed(Map<String, String> queryMap);
    }
}
