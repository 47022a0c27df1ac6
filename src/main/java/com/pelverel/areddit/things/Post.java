/*
 * Models a Reddit post and lazily owns the feed of its comments. Every comment option setter,
 * together with setLimit and getLimit, first creates the CommentsFeed, keyed by the post's id.
 * CommentsFeed turns the stored options into query parameters for the comments request made by
 * CommentsFeedFuture. getComments receives a pair of listings, copies the first one's post into
 * this object and emits the second, which holds the comments. Parceling writes and reads fields in
 * one shared order, the feed included.
 */
package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.feed.Feed;
import com.pelverel.areddit.feed.FeedThing;
import com.pelverel.areddit.sort.CommentSort;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A class representing a Thing that is a Reddit Post.
 */
public class Post extends Voteable implements FeedThing {
    /**
     * Rebuilds posts through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
    /**
     * Initial sort and depth for every new CommentsFeed until setSort or setDepth changes them.
     */
    public static final transient CommentSort DEFAULT_SORT = CommentSort.CONFIDENCE;
    public static final transient int DEFAULT_DEPTH = 10;
    public String author = null;
    public String author_flair_css_class = null;
    public String author_flair_text = null;
    public String title = null;
    public String selftext = null;
    public String thumbnail = null;
    public Integer gilded = null;
    public Boolean archived = null;
    public Float upvote_ratio = null;
    public String url = null;
    public String domain = null;
    public String permalink = null;
    public String link_flair_css_class = null;
    public String link_flair_text = null;
    public Boolean is_self = null;
    public Integer num_comments = null;
    public Boolean over_18 = null;
    public CommentSort suggested_sort = null;
    public Boolean saved = null;
    public Boolean hidden = null;
    public String subreddit = null;
    public String subreddit_id = null;
    public String distinguished = null;
    public Boolean stickied = null;
    /**
     * Created on first use by ensureCommentsFeed and not copied by copy; despite being transient
     * it is written into and read back from parcels.
     */
    private transient CommentsFeed mCommentsFeed;

    /**
     * Mirrors writeToParcel exactly: superclass fields, feed, then each field below. Nullable
     * Booleans come back from Integers, with null staying null, 0 meaning false and any other
     * value true.
     */
    protected Post(Parcel in) {
        super(in);
        mCommentsFeed = in.readParcelable(CommentsFeed.class.getClassLoader());
        author = in.readString();
        author_flair_css_class = in.readString();
        author_flair_text = in.readString();
        title = in.readString();
        selftext = in.readString();
        thumbnail = in.readString();
        gilded = (Integer) in.readValue(null);
        archived = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        upvote_ratio = (Float) in.readValue(null);
        url = in.readString();
        domain = in.readString();
        permalink = in.readString();
        link_flair_css_class = in.readString();
        link_flair_text = in.readString();
        is_self = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        num_comments = (Integer) in.readValue(null);
        over_18 = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        // suggested_sort is written with writeSerializable, so it must be read the same way.
        suggested_sort = (CommentSort) in.readSerializable();
        saved = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        hidden = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        subreddit = in.readString();
        subreddit_id = in.readString();
        distinguished = in.readString();
        stickied = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
    }

    public Post() {
        super();
    }

    public void setSort(CommentSort sort) {
        ensureCommentsFeed();
        mCommentsFeed.setSort(sort);
    }

    /**
     * Sets the id of the comment that the comments feed is loaded from.
     *
     * @param comment the id of the comment to load the feed from
     */
    public void setComment(String comment) {
        ensureCommentsFeed();
        mCommentsFeed.setComment(comment);
    }

    public void setContext(Integer context) {
        ensureCommentsFeed();
        mCommentsFeed.setContext(context);
    }

    public void setDepth(int depth) {
        ensureCommentsFeed();
        mCommentsFeed.setDepth(depth);
    }

    /**
     * The post's id is captured once as the article for the comments request, so id must be set
     * before the first feed-related call; changing id afterwards does not change the feed.
     */
    private void ensureCommentsFeed() {
        if (mCommentsFeed == null) {
            mCommentsFeed = new CommentsFeed(id);
        }
    }

    /**
     * Get the comments of the post. The post itself is updated from the post listing that
     * comes with the comments.
     *
     * @return an observable of the listing of comments
     */
    public Observable<Listing> getComments() {
        // Each emission is an array of two listings. For example, with [postListing,
        // commentListing], this post's fields are refreshed from postListing's first child and
        // commentListing is emitted. Fewer than two listings, or an empty first listing, makes the
        // lambdas throw an index error.
        ensureCommentsFeed();
        return mCommentsFeed.getFeed()
                            .doOnNext(new Action1<Listing[]>() {
                                @Override
                                public void call(Listing[] listings) {
                                    Listing postListing = listings[0];
                                    // copy demands a Post, so the first child of the first listing
                                    // must be one or IllegalArgumentException is raised.
                                    copy(postListing.children.get(0));
                                }
                            })
                            .map(new Func1<Listing[], Listing>() {
                              @Override
                              public Listing call(Listing[] listings) {
                                  return listings[1];
                              }
                          }
                            );
    }

    /**
     * Voteable's fields are copied by super.copy first, then every Post field; the comments feed
     * is left alone.
     */
    @Override
    public void copy(Thing thing) {
        if (!(thing instanceof Post)) {
            throw new IllegalArgumentException("Argument must be an instance of Post");
        }

        super.copy(thing);

        Post other = (Post) thing;
        author = other.author;
        author_flair_css_class = other.author_flair_css_class;
        author_flair_text = other.author_flair_text;
        title = other.title;
        selftext = other.selftext;
        thumbnail = other.thumbnail;
        gilded = other.gilded;
        archived = other.archived;
        upvote_ratio = other.upvote_ratio;
        url = other.url;
        domain = other.domain;
        permalink = other.permalink;
        link_flair_css_class = other.link_flair_css_class;
        link_flair_text = other.link_flair_text;
        is_self = other.is_self;
        num_comments = other.num_comments;
        over_18 = other.over_18;
        suggested_sort = other.suggested_sort;
        saved = other.saved;
        hidden = other.hidden;
        subreddit = other.subreddit;
        subreddit_id = other.subreddit_id;
        distinguished = other.distinguished;
        stickied = other.stickied;
    }

    @Override
    public void resetFeed() {
        // With no feed built yet there is nothing to reset, so none is created here.
        if (mCommentsFeed != null) {
            mCommentsFeed.resetFeed();
        }
    }

    /**
     * Always throws {@link UnsupportedOperationException}, because posts do not support
     * loading more comments.
     */
    @Override
    public Observable<Listing[]> loadMore() {
        // The whole comment tree comes from getComments, so paging is refused outright.
        throw new UnsupportedOperationException("Posts do not support loading more comments.");
    }

    @Override
    public void setLimit(int limit) {
        ensureCommentsFeed();
        mCommentsFeed.setLimit(limit);
    }

    @Override
    public int getLimit() {
        // Calling this forces the feed to exist, so it returns the new feed's limit even if none
        // was set.
        ensureCommentsFeed();
        return mCommentsFeed.getLimit();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel format read by the Parcel constructor; any change must
        // be made in both places.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mCommentsFeed, 0);
        dest.writeString(author);
        dest.writeString(author_flair_css_class);
        dest.writeString(author_flair_text);
        dest.writeString(title);
        dest.writeString(selftext);
        dest.writeString(thumbnail);
        dest.writeValue(gilded);
        dest.writeValue(BooleanUtils.toIntegerObject(archived));
        dest.writeValue(upvote_ratio);
        dest.writeString(url);
        dest.writeString(domain);
        dest.writeString(permalink);
        dest.writeString(link_flair_css_class);
        dest.writeString(link_flair_text);
        dest.writeValue(BooleanUtils.toIntegerObject(is_self));
        dest.writeValue(num_comments);
        dest.writeValue(BooleanUtils.toIntegerObject(over_18));
        dest.writeSerializable(suggested_sort);
        dest.writeValue(BooleanUtils.toIntegerObject(saved));
        dest.writeValue(BooleanUtils.toIntegerObject(hidden));
        dest.writeString(subreddit);
        dest.writeString(subreddit_id);
        dest.writeString(distinguished);
        dest.writeValue(BooleanUtils.toIntegerObject(stickied));
    }

    /**
     * Comment feed whose results are pairs of listings; it keeps the sort, focused comment,
     * context and depth options used to build each request.
     */
    private static class CommentsFeed extends Feed<Listing[]> {
        public static final Creator<CommentsFeed> CREATOR = new Creator<CommentsFeed>() {
            @Override
            public CommentsFeed createFromParcel(Parcel in) {
                return new CommentsFeed(in);
            }

            @Override
            public CommentsFeed[] newArray(int size) {
                return new CommentsFeed[size];
            }
        };
        private CommentSort mCommentsSort = DEFAULT_SORT;
        private String mComment = null;
        private Integer mContext = null;
        private int mDepth = DEFAULT_DEPTH;

        /**
         * Reads the four options after the superclass state, in the same order writeToParcel
         * writes them.
         */
        protected CommentsFeed(Parcel in) {
            super(in);
            mCommentsSort = (CommentSort) in.readSerializable();
            mComment = in.readString();
            mContext = (Integer) in.readValue(null);
            mDepth = in.readInt();
        }

        /**
         * The article id is handed to the superclass inside a CommentsFeedFuture, which makes the
         * actual service call.
         */
        public CommentsFeed(String article) {
            super(new CommentsFeedFuture(article));
        }

        public void setSort(CommentSort sort) {
            mCommentsSort = sort;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

        public void setContext(Integer context) {
            mContext = context;
        }

        public void setDepth(int depth) {
            mDepth = depth;
        }

        @Override
        protected Listing getListingFromResult(Listing[] result) {
            // Not used for comment feeds: their results are already listings.
            return null;
        }

        @Override
        protected Map<String, String> getSubclassQueryMap() {
            // sort and depth are always sent; comment and context only when set. For example, with
            // defaults only: sort is CONFIDENCE's sortValue and depth "10". After
            // setComment("abc") and setContext(3) the map also holds comment "abc" and context
            // "3".
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("sort", mCommentsSort.sortValue);
            if (mComment != null) {
                queryMap.put("comment", mComment);
            }
            if (mContext != null) {
                queryMap.put("context", mContext.toString());
            }
            queryMap.put("depth", Integer.toString(mDepth));
            return queryMap;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSerializable(mCommentsSort);
            dest.writeString(mComment);
            dest.writeValue(mContext);
            dest.writeInt(mDepth);
        }

    }

    /**
     * Performs the comments request for one article id; when parceled, only that id is saved.
     */
    private static class CommentsFeedFuture implements Feed.FeedFuture<Listing[]> {
        public static final Creator<CommentsFeedFuture> CREATOR = new Creator<CommentsFeedFuture>() {
            @Override
            public CommentsFeedFuture createFromParcel(Parcel source) {
                return new CommentsFeedFuture(source.readString());
            }

            @Override
            public CommentsFeedFuture[] newArray(int size) {
                return new CommentsFeedFuture[size];
            }
        };
        private final String article;

        public CommentsFeedFuture(String article) {
            this.article = article;
        }

        @Override
        public Observable<Listing[]> getFeed(Map<String, String> queryMap) {
            // queryMap carries the options assembled by the owning feed, such as sort and depth.
            return Reddit.getComments(article, queryMap);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(article);
        }
    }
}
