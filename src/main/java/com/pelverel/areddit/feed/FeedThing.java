package com.pelverel.areddit.feed;

import android.os.Parcelable;

import rx.Observable;

/**
 * A thing whose content is read page by page.
 */
public interface FeedThing<T> extends Parcelable {
    void resetFeed();
    Observable<T> loadMore();
    void setLimit(int limit);
    int getLimit();
}
