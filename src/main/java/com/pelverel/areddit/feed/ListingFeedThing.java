package com.pelverel.areddit.feed;

import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Listing;

/**
 * A feed of posts that can be sorted.
 */
public interface ListingFeedThing extends FeedThing<Listing> {
    void setSort(PostSort sort);
}
