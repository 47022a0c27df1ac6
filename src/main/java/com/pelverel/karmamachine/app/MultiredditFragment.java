/*
 * Shows the posts of one multireddit path, by default the subscribed front page, in a feed whose
 * header offers one title and every PostSort. The path comes from the fragment arguments.
 * getMultireddit turns it into a Multireddit the first time it is needed, and each load swaps in a
 * fresh one that carries the current sort. Picking a different sort, or changing the active
 * account while the front page is shown, clears the feed and loads it again.
 */
package com.pelverel.karmamachine.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.feed.FeedThing;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.karmamachine.R;

import rx.Observable;

/**
 * The feed of a multireddit: the front page ("$subscribed"), "$all" or a user's multireddit.
 */
public class MultiredditFragment extends AbsFeedFragment {
    /**
     * Bundle key for the multireddit path, so the path survives the fragment being re-created from
     * its arguments.
     */
    private static final String ARG_MULTIPATH =
            "com.pelverel.karmamachine.app.MultiredditFragment.arg_multipath";

    /**
     * Null until first read, and replaced by each getNewFeedThing call, so it always holds the
     * most recently loaded feed.
     */
    private Multireddit mMultireddit;
    private PostSort mSort = PostSort.HOT;

    /**
     * With no path given, the fragment shows the subscribed front page.
     */
    public static MultiredditFragment newInstance() {
        return newInstance(Multireddit.SUBSCRIBED);
    }

    public static MultiredditFragment newInstance(String multipath) {
        final MultiredditFragment fragment = new MultiredditFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_MULTIPATH, multipath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The multireddit this feed shows; built from the arguments on first use.
     */
    public Multireddit getMultireddit() {
        if (mMultireddit == null) {
            mMultireddit = new Multireddit(getArguments().getString(ARG_MULTIPATH));
        }
        return mMultireddit;
    }

    @Override
    protected FeedThing<Listing> getNewFeedThing() {
        // Each load builds a new Multireddit from the same path, so a sort change never reuses an
        // object that has already been fetched; it also becomes the one getMultireddit returns.
        mMultireddit = new Multireddit(getMultireddit().path);
        mMultireddit.setSort(mSort);
        return mMultireddit;
    }

    @Override
    protected Observable<Listing> getConnection(FeedThing<Listing> feedThing) {
        // The cast holds only for objects made by getNewFeedThing above.
        return ((Multireddit) feedThing).getMultiredditPosts();
    }

    /**
     * The header's title: the front page by login state, All, or the multireddit's name.
     */
    private String getTitle(Context context) {
        final String path = getMultireddit().path;
        if (Multireddit.SUBSCRIBED.equals(path)) {
            // On the front page, the login state picks between the subscribed label and the
            // defaults label.
            final boolean isLoggedIn = AccountManager.getInstance().getLoginStatus()
                    == AccountManager.LoginStatus.LOGGED_IN;
            return context.getString(isLoggedIn ? R.string.navigation_entry_subscribed
                    : R.string.navigation_entry_defaults);
        } else if (Multireddit.ALL.equals(path)) {
            return context.getString(R.string.navigation_entry_all);
        }
        // Any path other than the two special ones shows the multireddit's display_name.
        return getMultireddit().display_name;
    }

    @Override
    protected ArrayAdapter prepareFeedAdapter(Context context) {
        // The feed list has exactly one entry, the current title, so there is no other feed to
        // pick.
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] { getTitle(context) });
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
        // Choosing the sort that is already in use does nothing; any other sort clears the feed
        // before reloading it.
        if (sort != mSort) {
            mSort = sort;
            clearFeed();
            loadNewFeed();
        }
    }

    /**
     * The front page follows the active account: its title and its posts.
     */
    @Override
    public void onActiveAccountChanged(AuthedAccount newActiveAccount,
                                       boolean isNew) {
        // Only the front page depends on the account. The adapter and isAdded checks skip the
        // change before the header exists or once the fragment is detached.
        if (Multireddit.SUBSCRIBED.equals(getMultireddit().path) && mAdapter != null
                && isAdded()) {
            // Invalidates the feed adapter so the title, which getTitle derives from the login
            // state, can be prepared again.
            invalidateFeedAdapter(false);
            clearFeed();
            loadNewFeed();
        }
    }
}
