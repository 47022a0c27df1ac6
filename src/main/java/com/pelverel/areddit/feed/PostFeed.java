/*
 * Binds Feed's generic paging to one listing path. PostFeedFuture holds the path and the current
 * sort, and it chooses the endpoint from the sort on each page request. The feed itself only adds
 * the sort's time value to the query. Because the sort lives in the future, it is parcelled and
 * restored along with the future. Each call returns a Listing, and that Listing also carries the
 * paging state.
 */
package com.pelverel.areddit.feed;

import android.os.Parcel;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Listing;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * The posts under a listing path, in a sort.
 */
public class PostFeed extends Feed<Listing> {
    public static final Creator<PostFeed> CREATOR = new Creator<PostFeed>() {
        @Override
        public PostFeed createFromParcel(Parcel in) {
            return new PostFeed(in);
        }

        @Override
        public PostFeed[] newArray(int size) {
            return new PostFeed[size];
        }
    };

    public PostFeed(ListingPath path) {
        super(new PostFeedFuture(path));
    }

    protected PostFeed(Parcel in) {
        super(in);
    }

    /**
     * Changing the sort does not reset paging, so a following loadMore still sends the old after
     * and count; getFeed or resetFeed starts from the first page.
     */
    public void setSort(PostSort sort) {
        ((PostFeedFuture) mFuture).mSort = sort;
    }

    @Override
    protected Listing getListingFromResult(Listing result) {
        return result;
    }

    @Override
    protected Map<String, String> getSubclassQueryMap() {
        Map<String, String> queryMap = new HashMap<>();
        PostSort sort = ((PostFeedFuture) mFuture).mSort;
        // A sort whose timeValue is null adds nothing, which leaves only Feed's limit, after and
        // count; this map is merged last in Feed, so "t" is the only key it contributes.
        if (sort.timeValue != null) {
            queryMap.put("t", sort.timeValue);
        }
        return queryMap;
    }

    /**
     * Calls the endpoint of the feed's sort on its path.
     */
    public static class PostFeedFuture implements FeedFuture<Listing> {
        public static final Creator<PostFeedFuture> CREATOR = new Creator<PostFeedFuture>() {
            @Override
            public PostFeedFuture createFromParcel(Parcel in) {
                // Fields are read in the order writeToParcel writes them: the path first, then the
                // sort.
                PostFeedFuture future = new PostFeedFuture(
                        (ListingPath) in.readParcelable(ListingPath.class.getClassLoader()));
                future.mSort = (PostSort) in.readSerializable();
                return future;
            }

            @Override
            public PostFeedFuture[] newArray(int size) {
                return new PostFeedFuture[size];
            }
        };

        private final ListingPath mPath;
        /**
         * HOT until setSort changes it; a restored future takes whatever sort was written.
         */
        private PostSort mSort = PostSort.HOT;

        public PostFeedFuture(ListingPath path) {
            mPath = path;
        }

        @Override
        public Observable<Listing> getFeed(Map<String, String> queryMap) {
            // All six TOP_ and all six CONTROVERSIAL_ sorts share one endpoint each; their time
            // ranges differ only through the "t" parameter. HOT, and any sort not listed, goes to
            // getHot.
            switch (mSort) {
                case NEW:
                    return Reddit.getNew(mPath, queryMap);
                case RISING:
                    return Reddit.getRising(mPath, queryMap);
                case GILDED:
                    return Reddit.getGilded(mPath, queryMap);
                case TOP_HOUR:
                case TOP_DAY:
                case TOP_WEEK:
                case TOP_MONTH:
                case TOP_YEAR:
                case TOP_ALL:
                    return Reddit.getTop(mPath, queryMap);
                case CONTROVERSIAL_HOUR:
                case CONTROVERSIAL_DAY:
                case CONTROVERSIAL_WEEK:
                case CONTROVERSIAL_MONTH:
                case CONTROVERSIAL_YEAR:
                case CONTROVERSIAL_ALL:
                    return Reddit.getControversial(mPath, queryMap);
                default:
                    return Reddit.getHot(mPath, queryMap);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mPath, flags);
            dest.writeSerializable(mSort);
        }
    }
}
