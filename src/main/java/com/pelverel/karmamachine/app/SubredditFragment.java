/*
 * Shows one subreddit's posts, with every PostSort offered in the header. A name given as the
 * argument loads at startup. The special name "$blank_subreddit" instead starts an empty, editable
 * header field. Entering text there sets the name and loads that feed, and a sort change reloads
 * only when a name is already set.
 */
package com.pelverel.karmamachine.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.pelverel.areddit.feed.FeedThing;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Subreddit;
import com.pelverel.karmamachine.widget.FeedSelectView;

import rx.Observable;

/**
 * The feed of one subreddit. The name "$blank_subreddit" starts an empty feed whose header field
 * takes the name to load.
 */
public class SubredditFragment extends AbsFeedFragment {
    /**
     * Public sort that both a new fragment and a fresh Subreddit start from.
     */
    public static final PostSort DEFAULT_SORT = PostSort.HOT;

    private static final String BLANK_SUBREDDIT = "$blank_subreddit";
    private static final String ARG_SUBREDDIT_NAME =
            "com.pelverel.karmamachine.app.SubredditFragment.arg_subreddit_name";

    private String mSubredditName;
    private PostSort mSort = DEFAULT_SORT;

    public static SubredditFragment newInstance(String subredditName) {
        final SubredditFragment fragment = new SubredditFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_SUBREDDIT_NAME, subredditName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is read here, before onActivityCreated and the startup load use it.
        mSubredditName = getArguments().getString(ARG_SUBREDDIT_NAME);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mFeedSelect comes from the base class and is set up before this point. Only a blank feed
        // lets the user type a name.
        mFeedSelect.setEditable(isBlank());
    }

    private boolean isBlank() {
        return BLANK_SUBREDDIT.equals(mSubredditName);
    }

    @Override
    protected boolean shouldLoadNewFeedAtStartup() {
        // A blank feed has no name to fetch, so it waits for onFeedTextEnter.
        return !isBlank();
    }

    @Override
    protected FeedThing<Listing> getNewFeedThing() {
        // A new Subreddit is built on each load, with the name and sort current at that moment.
        final Subreddit subreddit = new Subreddit(mSubredditName);
        subreddit.setSort(mSort);
        return subreddit;
    }

    @Override
    protected Observable<Listing> getConnection(FeedThing<Listing> feedThing) {
        return ((Subreddit) feedThing).getSubredditPosts();
    }

    @Override
    protected ArrayAdapter prepareFeedAdapter(Context context) {
        // A blank feed shows an empty list rather than the placeholder name.
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                isBlank() ? new String[0] : new String[] { mSubredditName });
    }

    @Override
    protected ListAdapter prepareSortAdapter(Context context) {
        return new ArrayAdapter<PostSort>(context, android.R.layout.simple_list_item_1,
                PostSort.values());
    }

    @Override
    public void onFeedItemSelected(ListAdapter adapter, int position) {
        // Only the current feed is offered
    }

    @Override
    public void onSortItemSelected(ListAdapter adapter, int position) {
        final PostSort sort = (PostSort) adapter.getItem(position);
        if (sort != mSort) {
            mSort = sort;
            // On a blank feed the sort is only stored, and it takes effect once a name is entered.
            if (!isBlank()) {
                clearFeed();
                loadNewFeed();
            }
        }
    }

    /**
     * The typed name becomes the feed's subreddit and loads.
     */
    @Override
    public void onFeedTextEnter(FeedSelectView view, CharSequence text) {
        super.onFeedTextEnter(view, text);
        // Surrounding spaces are dropped, so " pics " loads "pics". After this, isBlank is false
        // unless the placeholder itself was typed.
        mSubredditName = text.toString().trim();
        clearFeed();
        loadNewFeed();
    }
}
