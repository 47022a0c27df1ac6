/*
 * Shows a paged feed of listing items in a RecyclerView under a collapsible header made of the
 * toolbar and a feed/sort selector. Subclasses supply a FeedThing and the Observable that fetches
 * its first page. loadNewFeed posts a runnable that shows the progress view and subscribes; the
 * first listing is appended once the progress view has faded out. Later pages are requested by
 * MoreOnScrollListener when the bottom edge of the list reaches one of the last five items or the
 * "more" footer. Header height changes either directly from header scroll callbacks or through an
 * ObjectAnimator on the "headerHeight" property, whose setter resizes the toolbar and menu, moves
 * the selector and fades the sort menu item; clicks, swipes and clears are forwarded to the host
 * activity, which must implement FeedFragmentListener.
 */
package com.pelverel.karmamachine.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.feed.FeedThing;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Thing;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.util.DimenUtils;
import com.pelverel.karmamachine.util.ErrorUtils;
import com.pelverel.karmamachine.util.SystemUtils;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.HeaderScrollRecyclerView;
import com.pelverel.karmamachine.view.OverflowToolbar;
import com.pelverel.karmamachine.view.ShadowFrameLayout;
import com.pelverel.karmamachine.view.SwipeLayout;
import com.pelverel.karmamachine.widget.CommentView;
import com.pelverel.karmamachine.widget.FeedAdapter;
import com.pelverel.karmamachine.widget.FeedPager;
import com.pelverel.karmamachine.widget.FeedSelectView;
import com.pelverel.karmamachine.widget.MoreView;
import com.pelverel.karmamachine.widget.PostItemAnimator;
import com.pelverel.karmamachine.widget.PostView;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Subclasses must implement getConnection and getNewFeedThing, and may override the
 * prepare*Adapter hooks and shouldLoadNewFeedAtStartup; the account observer callbacks are left
 * empty here.
 */
public abstract class AbsFeedFragment extends Fragment implements
        FeedSelectView.OnFeedItemSelectedListener,
        FeedSelectView.OnSortItemSelectedListener,
        FeedSelectView.OnFeedTextEnteredListener, FeedPager.FeedPage,
        AccountManager.AccountObserver {

    public static final String TAG = "FeedFragment";
    /**
     * Number of trailing feed items whose rows trigger a next-page load; onUpdateListing copies
     * that many items from the end of the adapter into mLastThings.
     */
    private static final int LAST_THING_SIZE = 5;
    /**
     * Bundle key under which onSaveInstanceState stores mFeedThing and onActivityCreated reads it
     * back.
     */
    private static final String SAVE_INSTANCE_FEEDTHING =
            "com.pelverel.karmamachine.save_instance.feedThing";
    /**
     * Vertical offset used by showView as the start position and by hideView, times 1.5 upward, as
     * the end position.
     */
    private static int sShowHideDistance = DimenUtils.getPixels(36);
    /**
     * Cubic curve shared by the header height animators and the show/hide view animations.
     */
    private static Interpolator sShowHideInterpolator =
        PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);
    /**
     * Shapes the sort item's horizontal slide in setHeaderHeight as the header offset goes from 0
     * to 1.
     */
    private static Interpolator sSortEnterInterpolator = new FastOutLinearInInterpolator();
    /**
     * Current first-page or next-page subscription; each new request unsubscribes the previous one
     * before replacing it, and onDestroy unsubscribes whatever is left.
     */
    private Subscription mFeedTask;
    protected HeaderScrollRecyclerView mRecyclerView;
    protected ShadowFrameLayout mRootView;
    protected OverflowToolbar mToolbar;
    private ActionMenuView mMenuView;
    /**
     * Bound to the main looper; loadNewFeed posts to it so the fetch starts on a later pass of the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FeedFragmentListener mCallback;
    /**
     * Source of pages: replaced by getNewFeedThing on each new load and restored from saved state;
     * while it is null MoreOnScrollListener requests no further pages.
     */
    private FeedThing<Listing> mFeedThing;
    protected FeedSelectView mFeedSelect;
    /**
     * Layout params taken in onActivityCreated (toolbar, selector) and setupToolbar (menu view)
     * and then changed in place by setHeaderHeight.
     */
    private ViewGroup.MarginLayoutParams feedSelectLp;
    private ViewGroup.LayoutParams toolbarLp, menuViewLp;
    /**
     * mToolbarHeight is the compact header height, mToolbarHeight + mTitleToolbarHeight the
     * expanded one; mCurrentHeaderHeight is the last value given to setHeaderHeight and the value
     * getHeaderHeight returns to the animator.
     */
    private int mToolbarHeight = 0, mTitleToolbarHeight = 0, mCurrentHeaderHeight = 0;
    /**
     * Kept so that values set before the view exists can be applied to the toolbar in
     * setupToolbar.
     */
    private Drawable mNavigationIcon = null;
    private CharSequence mNavigationContentDescription = null;

    /**
     * Swipe colors and icons held when a setter is called before mAdapter exists.
     */
    private int mPostLeftSwipeBgColor, mPostRightSwipeBgColor, mCommentLeftSwipeBgColor,
            mCommentRightSwipeBgColor;
    private Drawable mPostLeftSwipeIcon, mPostRightSwipeIcon, mCommentLeftSwipeIcon,
            mCommentRightSwipeIcon;

    /**
     * Each flag marks a held value that setupRecyclerView still has to pass to the adapter; it
     * clears the flag once applied.
     */
    private boolean mInitPostLeftSwipeContents = false, mInitPostRightSwipeContents = false,
            mInitCommentLeftSwipeContents = false, mInitCommentRightSwipeContents = false;

    /**
     * True while the selector is smooth-scrolling back to its start, so
     * scrollFeedSelectBackRunnable does not restart the scroll on every header height change.
     */
    private boolean mIsScrolling = false;
    /**
     * Menu item ids of the sort submenu in adapter order; index i is the sort position that
     * onOptionsItemSelected selects for the id at i.
     */
    private int[] mSortIdArray;
    protected FeedAdapter mAdapter;
    private MoreOnScrollListener mMoreOnScrollListener = new MoreOnScrollListener();

    /**
     * isLoading blocks duplicate next-page requests while one is in flight. hadError stops further
     * requests after a failure until the bottom edge moves off both the last items and the footer;
     * at that point the footer is re-added so reaching it again retries.
     */
    private class MoreOnScrollListener extends RecyclerView.OnScrollListener {
        private boolean isLoading = false, hadError = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The child under the bottom-left corner of the list is the row at its bottom edge;
            // null when no child covers that point.
            View bottomEdgeView = mRecyclerView
                    .findChildViewUnder(0, mRecyclerView.getHeight());
            if (bottomEdgeView != null) {
                FeedAdapter.ThingViewHolder bottomEdgeViewHolder = (FeedAdapter.ThingViewHolder)
                    mRecyclerView.getChildViewHolder(bottomEdgeView);

                // A non-null after cursor means the listing has another page to request.
                boolean hasMore = (mAdapter.getListing().after != null);
                // True when the bottom row shows one of the items recorded by onUpdateListing.
                boolean isLastView = mLastThings.contains(bottomEdgeViewHolder.getThing());
                // The footer itself also counts as reaching the end.
                boolean isMoreIndicator = (bottomEdgeView == mMoreIndicator);

                if (hasMore && mFeedThing != null) {
                    if ((isLastView || isMoreIndicator) && !isLoading && !hadError) {
                        isLoading = true;
                        if (mFeedTask != null) {
                            mFeedTask.unsubscribe();
                        }
                        // Results come back on the main thread; on success the footer is removed
                        // before appending so onUpdateListing can add it again at the new end if
                        // another page exists.
                        mFeedTask = mFeedThing.loadMore()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Listing>() {
                                    @Override
                                    public void call(Listing listing) {
                                        isLoading = false;
                                        mAdapter.removeFooterView(mMoreIndicator);
                                        appendListing(listing);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // On failure the footer is removed and hadError keeps this
                                        // listener from requesting again right away.
                                        isLoading = false;
                                        hadError = true;
                                        mAdapter.removeFooterView(mMoreIndicator);
                                    }
                                });
                    } else if (!isLastView && !isMoreIndicator && !isLoading && hadError) {
                        // Retry path: once the user has scrolled away from the end after an error,
                        // the footer comes back so the next approach to it requests the page
                        // again.
                        hadError = false;
                        mAdapter.addFooterView(mMoreIndicator);
                    }
                }
            }
        }

        /**
         * Called by clearFeed: cancels an in-flight page request and clears isLoading; hadError
         * keeps its value.
         */
        public void reset() {
            if (isLoading && mFeedTask != null) {
                mFeedTask.unsubscribe();
            }
            isLoading = false;
        }
    }

    /**
     * Posted after every toolbar height change. Starts one smooth scroll of the selector back to x
     * = 0 when it is not at the start and no scroll is running; otherwise keeps mIsScrolling true
     * until scrollX reaches 0. For example, runs seeing scrollX 40, 10, 0 start the scroll (flag
     * true), keep the flag true, then clear it.
     */
    private Runnable scrollFeedSelectBackRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isAtStart = mFeedSelect.getScrollX() == 0;
            if (!mIsScrolling && !isAtStart) {
                mFeedSelect.smoothScrollTo(0, 0);
                mIsScrolling = true;
            } else {
                mIsScrolling = !isAtStart;
            }
            // Lays out the toolbar again so the new header height takes effect.
            mToolbar.requestLayout();
        }
    };

    /**
     * When the list is idle, the header is expanded at once and mHasRequestedExpansion makes the
     * next header scroll compact it again. While the list is scrolling, mFinishExpansionOnIdle
     * stops header scroll callbacks from resizing the header until the idle state turns it into a
     * held expansion.
     */
    private class FeedSelectRequestExpandNotifier implements FeedSelectView.RequestExpandNotifier {
        @Override
        public void requestExpand(FeedSelectView view) {
            if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                mHasRequestedExpansion = true;
                mFinishExpansionOnIdle = false;
            } else {
                //Delay expansion of this view until the recyclerview has finished scrolling.
                mHasRequestedExpansion = false;
                mFinishExpansionOnIdle = true;
            }

            // Expands right away in both cases and moves focus to the feed field when the
            // animation ends.
            expandFeedSelect(0, true);
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this and onDetach drops the reference.
     */
    public interface FeedFragmentListener {
        void feedFragmentCreated(AbsFeedFragment fragment);
        void feedCleared();
        void feedNavigationItemClicked(View navView);
        void feedItemClicked(Thing thingClicked, boolean isCommentsClick);
        void feedItemSwipedLeft(SwipeLayout swipeLayout, Thing thingSwiped);
        void feedItemSwipedRight(SwipeLayout swipeLayout, Thing thingSwiped);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        AccountManager.getInstance().registerAccountObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        mRootView = (ShadowFrameLayout) inflater
                .inflate(R.layout.fragment_feed, container, false);
        mRecyclerView = (HeaderScrollRecyclerView)
                mRootView.findViewById(R.id.feed_recycler_view);
        mToolbar = (OverflowToolbar) mRootView.findViewById(R.id.toolbar);
        mProgressIndicator = mRootView.findViewById(R.id.progress_indicator);
        mErrorMessage = mRootView.findViewById(R.id.error_message);
        mErrorMessageText = (TextView) mRootView.findViewById(R.id.error_message_text);
        mFeedSelect = (FeedSelectView) mRootView.findViewById(R.id.feed_select_view);

        mRootView.setToolbar(mToolbar);
        // Toolbar, selector and reload button are raised above the list so the list scrolls
        // beneath them.
        mRootView.bringChildToFront(mToolbar);
        mRootView.bringChildToFront(mFeedSelect);
        // Both start hidden; showView and hideView later animate them in and out.
        mProgressIndicator.setVisibility(View.INVISIBLE);
        mErrorMessage.setVisibility(View.INVISIBLE);
        // The retry button and the reload button share Reload, which clears the feed and then
        // loads a new one.
        mRootView.findViewById(R.id.error_retry_button)
                .setOnClickListener(new Reload());

        final View reloadFAB = mRootView.findViewById(R.id.action_reload);

        mRootView.bringChildToFront(reloadFAB);
        reloadFAB.setOnClickListener(new Reload());

        // Before Lollipop the button is offset by half the difference between its measured size
        // and fabNormalSize in each axis; posted so the size is known. For example, a view 16 px
        // larger than fabNormalSize both ways moves 8 px right and 8 px down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reloadFAB.post(new Runnable() {
                @Override
                public void run() {
                    final int fabNormalSize = DimenUtils.getPixels(56);
                    float fabTranslationY = (reloadFAB.getHeight() - fabNormalSize) / 2.0f;
                    float fabTranslationX = (reloadFAB.getWidth() - fabNormalSize) / 2.0f;
                    reloadFAB.setTranslationY(fabTranslationY);
                    reloadFAB.setTranslationX(fabTranslationX);
                }
            });
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceBundle) {
        super.onActivityCreated(savedInstanceBundle);
        // A non-null bundle means the fragment is being recreated with saved adapter and feed
        // state.
        boolean isBeingRestored = savedInstanceBundle != null;

        // Durations and heights are read before setupToolbar and setupRecyclerView, which use
        // them, for example mLongDuration for the item animator.
        mShortDuration = getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mLongDuration = getResources()
                .getInteger(android.R.integer.config_longAnimTime);
        mToolbarHeight = getResources()
                .getDimensionPixelSize(R.dimen.toolbar_height);
        mTitleToolbarHeight = getResources()
                .getDimensionPixelSize(R.dimen.title_toolbar_height);
        // The header starts fully expanded.
        mCurrentHeaderHeight = mToolbarHeight + mTitleToolbarHeight;
        // Taken before any setHeaderHeight call, which writes into these params.
        toolbarLp = mToolbar.getLayoutParams();
        feedSelectLp = (ViewGroup.MarginLayoutParams) mFeedSelect.getLayoutParams();

        // setupToolbar must run before invalidateSortAdapter, which fills the toolbar's sort
        // submenu, and setupRecyclerView before restoreState, which needs mAdapter.
        setupToolbar();
        setupRecyclerView();

        if (isBeingRestored) {
            // restoreState returns the saved listing or null; when one comes back, onUpdateListing
            // rebuilds mLastThings and the footer from it instead of fetching.
            Listing archivedListing = mAdapter.restoreState(savedInstanceBundle);
            mFeedThing = savedInstanceBundle.getParcelable(SAVE_INSTANCE_FEEDTHING);

            if (archivedListing != null) {
                onUpdateListing(archivedListing);
            } else if (shouldLoadNewFeedAtStartup()) {
                loadNewFeed();
            }
        } else if (shouldLoadNewFeedAtStartup()) {
            loadNewFeed();
        }

        mFeedSelect.setOnFeedItemSelectedListener(this);
        mFeedSelect.setOnSortItemSelectedListener(this);
        mFeedSelect.setRequestExpandNotifier(new FeedSelectRequestExpandNotifier());
        mFeedSelect.setOnFeedTextEnterListener(this);

        // Passing true lets the selection listeners fire for the initial items.
        invalidateFeedAdapter(true);
        invalidateSortAdapter(true);
        invalidateAutoCompleteFeedAdapter();

        // Lets the activity configure the fragment once its views and adapters exist.
        if (mCallback != null) {
            mCallback.feedFragmentCreated(this);
        }
    }

    /**
     * Sort ids select the matching sort position; the sort parent item only opens its submenu and
     * counts as handled; anything else goes to the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        if (ArrayUtils.contains(mSortIdArray, id)) {
            mFeedSelect.setSelectedSortPosition(ArrayUtils.indexOf(mSortIdArray, id));
        } else if (item.getItemId() != R.id.action_sort) {
            handled = getActivity().onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * With false the listener is detached while the adapter is replaced, so a selection reported
     * during setFeedAdapter is not delivered here; the listener is reattached either way.
     */
    public final void invalidateFeedAdapter(boolean shouldCallOnItemSelected) {
        if (!shouldCallOnItemSelected) {
            mFeedSelect.setOnFeedItemSelectedListener(null);
        }
        mFeedSelect.setFeedAdapter(prepareFeedAdapter(getActivity()));
        mFeedSelect.setOnFeedItemSelectedListener(this);
    }

    /**
     * Rebuilds both the selector's sort list and the toolbar sort submenu from prepareSortAdapter,
     * keeping mSortIdArray in step with the submenu.
     */
    public final void invalidateSortAdapter(boolean shouldCallOnItemSelected) {
        ListAdapter sortAdapter = prepareSortAdapter(getActivity());

        if (!shouldCallOnItemSelected) {
            mFeedSelect.setOnSortItemSelectedListener(null);
        }
        mFeedSelect.setSortAdapter(sortAdapter);
        mFeedSelect.setOnSortItemSelectedListener(this);

        mSortIdArray = new int[sortAdapter.getCount()];
        SubMenu sortSubMenu = mToolbar.getMenu().findItem(R.id.action_sort).getSubMenu();
        TypedArray sortIds = getResources().obtainTypedArray(R.array.action_sort_id);

        // Cleared first so repeated calls do not stack duplicate entries.
        sortSubMenu.clear();
        for (int i = 0; i < sortAdapter.getCount(); i++) {
            // Ids come from the action_sort_id array; where the array has no resource at i, the id
            // falls back to i + 1, so a third entry beyond a two-item array gets id 3.
            int id = sortIds.getResourceId(i, i + 1);

            mSortIdArray[i] = id;
            sortSubMenu.add(
                    /*groupId*/ R.id.action_sort,
                    /*itemId*/  id,
                    /*order*/   i,
                    /*title*/   sortAdapter.getItem(i).toString()
            );
        }
        // Returns the TypedArray to the system once the ids have been read.
        sortIds.recycle();
    }

    public final void invalidateAutoCompleteFeedAdapter() {
        mFeedSelect.setAutoCompleteFeedAdapter(
                prepareAutoCompleteFeedAdapter(getActivity()));
    }

    /**
     * Default hooks return null; subclasses override them to provide the selector's adapters.
     */
    protected ArrayAdapter prepareFeedAdapter(Context context) {
        return null;
    }

    protected ListAdapter prepareSortAdapter(Context context) {
        return null;
    }

    protected ArrayAdapter prepareAutoCompleteFeedAdapter(Context context) {
        return null;
    }

    /**
     * Returning false leaves the feed empty after creation until loadNewFeed is called.
     */
    protected boolean shouldLoadNewFeedAtStartup() {
        return true;
    }

    /**
     * Resource variants resolve the color and drawable and delegate to the value setters.
     */
    public void setPostLeftSwipeContents(@ColorRes int bgResId, @DrawableRes int iconResId) {
        setPostLeftSwipeContents(getResources().getColor(bgResId),
                                 getResources().getDrawable(iconResId));
    }

    public void setPostRightSwipeContents(@ColorRes int bgResId, @DrawableRes int iconResId) {
        setPostRightSwipeContents(getResources().getColor(bgResId),
                                  getResources().getDrawable(iconResId));
    }

    /**
     * Applies to the adapter if it exists; otherwise stores the values and sets the flag that
     * setupRecyclerView checks.
     */
    public void setPostLeftSwipeContents(int backgroundColor, Drawable icon) {
        if (mAdapter != null) {
            mAdapter.setPostLeftSwipeContents(backgroundColor, icon);
        } else {
            mInitPostLeftSwipeContents = true;
            mPostLeftSwipeBgColor = backgroundColor;
            mPostLeftSwipeIcon = icon;
        }
    }

    /**
     * Same hold-or-apply scheme as the left post swipe.
     */
    public void setPostRightSwipeContents(int backgroundColor, Drawable icon) {
        if (mAdapter != null) {
            mAdapter.setPostRightSwipeContents(backgroundColor, icon);
        } else {
            mInitPostRightSwipeContents = true;
            mPostRightSwipeBgColor = backgroundColor;
            mPostRightSwipeIcon = icon;
        }
    }

    public void setCommentLeftSwipeContents(@ColorRes int bgResId, @DrawableRes int iconResId) {
        setCommentLeftSwipeContents(getResources().getColor(bgResId),
                                    getResources().getDrawable(iconResId));
    }

    public void setCommentRightSwipeContents(@ColorRes int bgResId, @DrawableRes int iconResId) {
        setCommentRightSwipeContents(getResources().getColor(bgResId),
                                     getResources().getDrawable(iconResId));
    }

    /**
     * Same hold-or-apply scheme, for comment rows.
     */
    public void setCommentLeftSwipeContents(int backgroundColor, Drawable icon) {
        if (mAdapter != null) {
            mAdapter.setCommentLeftSwipeContents(backgroundColor, icon);
        } else {
            mInitCommentLeftSwipeContents = true;
            mCommentLeftSwipeBgColor = backgroundColor;
            mCommentLeftSwipeIcon = icon;
        }
    }

    public void setCommentRightSwipeContents(int backgroundColor, Drawable icon) {
        if (mAdapter != null) {
            mAdapter.setCommentRightSwipeContents(backgroundColor, icon);
        } else {
            mInitCommentRightSwipeContents = true;
            mCommentRightSwipeBgColor = backgroundColor;
            mCommentRightSwipeIcon = icon;
        }
    }

    public void setNavigationIcon(@DrawableRes int resId) {
        // A resId of 0 clears the icon by passing null.
        setNavigationIcon(resId != 0 ? getResources().getDrawable(resId) : null);
    }

    /**
     * Stored as well as applied, so setupToolbar can apply it when the toolbar is created later.
     */
    public void setNavigationIcon(Drawable icon) {
        mNavigationIcon = icon;
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(icon);
        }
    }

    public void setNavigationContentDescription(@StringRes int resId) {
        // A resId of 0 clears the description by passing null.
        setNavigationContentDescription(resId != 0 ? getResources().getText(resId) : null);
    }

    public void setNavigationContentDescription(CharSequence description) {
        mNavigationContentDescription = description;
        if (mToolbar != null) {
            mToolbar.setNavigationContentDescription(description);
        }
    }

    /**
     * Removes the footer, empties the adapter, cancels any next-page load and resets the
     * FeedThing. It then clears both expansion flags, expands the header after a short delay
     * without moving focus, hides the keyboard and notifies the activity.
     */
    public void clearFeed() {
        mAdapter.removeFooterView(mMoreIndicator);
        mAdapter.clear();
        mMoreOnScrollListener.reset();

        if (mFeedThing != null) {
            mFeedThing.resetFeed();
        }
        mHasRequestedExpansion = false;
        mFinishExpansionOnIdle = false;

        expandFeedSelect(mShortDuration, false);
        SystemUtils.hideKeyboard(getActivity());

        mCallback.feedCleared();
    }

    /**
     * Requires mAdapter, which exists only after onActivityCreated.
     */
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }


    /**
     * Routes toolbar menu clicks through onOptionsItemSelected so sort ids map to positions the
     * same way.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener =
            new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return onOptionsItemSelected(menuItem);
        }
    };


    /**
     * mHasRequestedExpansion: the header was expanded on request and the next header scroll
     * compacts it. mFinishExpansionOnIdle: the expansion was requested during a scroll and header
     * scroll callbacks are ignored until the list goes idle.
     */
    private boolean mHasRequestedExpansion;
    private boolean mFinishExpansionOnIdle;
    /**
     * Added only when focus is requested. Animator calls onAnimationEnd after a cancel too, so
     * focus moves to the feed field even when the expansion is cut short.
     */
    private AnimatorListenerAdapter mHeaderHeightAnimatorListener =
            new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mFeedSelect.requestFeedFocus();
        }
    };

    /**
     * Drives setHeaderHeight through the "headerHeight" property; each expand or compact cancels
     * the previous animator and creates a new one.
     */
    private ObjectAnimator mHeaderHeightAnimator;
    private int mLongDuration;
    private int mShortDuration;
    private View mSortItem;
    /**
     * Footer row inflated in setupRecyclerView; shown while the listing has a next page and
     * removed when a request starts or ends.
     */
    private View mMoreIndicator;
    private TextView mErrorMessageText;
    private View mProgressIndicator;
    private View mErrorMessage;

    /**
     * Takes the FeedAdapter already attached to the RecyclerView, flushes held swipe contents and
     * wires click, swipe and scroll listeners.
     */
    private void setupRecyclerView() {
        PostItemAnimator itemAnimator = new PostItemAnimator();
        itemAnimator.setAddDuration(mLongDuration);
        mRecyclerView.setItemAnimator(itemAnimator);

        mAdapter = (FeedAdapter) mRecyclerView.getAdapter();
        if (mInitPostLeftSwipeContents) {
            mAdapter.setPostLeftSwipeContents(mPostLeftSwipeBgColor, mPostLeftSwipeIcon);
            mInitPostLeftSwipeContents = false;
        }
        if (mInitPostRightSwipeContents) {
            mAdapter.setPostRightSwipeContents(mPostRightSwipeBgColor, mPostRightSwipeIcon);
            mInitPostRightSwipeContents = false;
        }
        if (mInitCommentLeftSwipeContents) {
            mAdapter.setCommentLeftSwipeContents(mCommentLeftSwipeBgColor, mCommentLeftSwipeIcon);
            mInitCommentLeftSwipeContents = false;
        }
        if (mInitCommentRightSwipeContents) {
            mAdapter.setCommentRightSwipeContents(mCommentRightSwipeBgColor,
                                                  mCommentRightSwipeIcon);
            mInitCommentRightSwipeContents = false;
        }

        // One listener serves both row clicks and comment clicks: PostView, CommentView or
        // MoreView rows report isCommentsClick false; a view with id a_comment_holder sits inside
        // a row, so its parent's holder is used and true is passed.
        View.OnClickListener holderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof PostView || view instanceof CommentView
                        || view instanceof MoreView) {
                    FeedAdapter.ThingViewHolder holder = (FeedAdapter.ThingViewHolder)
                            mRecyclerView.getChildViewHolder(view);
                    mCallback.feedItemClicked(holder.getThing(), false);
                } else if (view.getId() == R.id.a_comment_holder) {
                    FeedAdapter.ThingViewHolder holder = (FeedAdapter.ThingViewHolder)
                            mRecyclerView.getChildViewHolder((View) view.getParent());
                    mCallback.feedItemClicked(holder.getThing(), true);
                }
            }
        };
        mAdapter.setOnClickListener(holderClickListener);
        mAdapter.setOnCommentsClickListener(holderClickListener);

        // Swipe listeners look up the holder from the SwipeLayout itself, so the SwipeLayout is
        // the row's root view.
        SwipeLayout.OnSwipeListener holderLeftSwipeListener =
                new SwipeLayout.OnSwipeListener() {
            @Override
            public void onSwipe(SwipeLayout swipeLayout, int swipeDirection) {
                FeedAdapter.ThingViewHolder holder = (FeedAdapter.ThingViewHolder)
                        mRecyclerView.getChildViewHolder(swipeLayout);
                mCallback.feedItemSwipedLeft(swipeLayout, holder.getThing());
            }
        };
        mAdapter.setOnLeftSwipeListener(holderLeftSwipeListener);

        SwipeLayout.OnSwipeListener holderRightSwipeListener =
                new SwipeLayout.OnSwipeListener() {
            @Override
            public void onSwipe(SwipeLayout swipeLayout, int swipeDirection) {
                FeedAdapter.ThingViewHolder holder = (FeedAdapter.ThingViewHolder)
                        mRecyclerView.getChildViewHolder(swipeLayout);
                mCallback.feedItemSwipedRight(swipeLayout, holder.getThing());
            }
        };
        mAdapter.setOnRightSwipeListener(holderRightSwipeListener);

        // The paging listener and the idle listener below both observe the same scroll events.
        mRecyclerView.addOnScrollListener(mMoreOnScrollListener);
        mRecyclerView.addOnHeaderScrollListener(new HeaderScrollRecyclerView.OnHeaderScrollListener() {
            private boolean prevIsFeedEditable = false;

            @Override
            public void onScrolled(HeaderScrollRecyclerView recyclerView,
                                   final int headerHeight) {
                // Hides the keyboard once, when the feed field changes from editable to not
                // editable.
                if (!mFeedSelect.isFeedEditable() && (mFeedSelect.isFeedEditable() != prevIsFeedEditable)) {
                    SystemUtils.hideKeyboard(getActivity());
                }
                prevIsFeedEditable = mFeedSelect.isFeedEditable();

                // While an animation runs, a user scroll that makes the header taller than the
                // animated value takes over: with the animator at 100 px and a scroll reporting
                // 120 px, the animator is cancelled and 120 is applied.
                if (mHeaderHeightAnimator != null && mHeaderHeightAnimator.isRunning()) {
                    if (headerHeight > (Integer) mHeaderHeightAnimator.getAnimatedValue()) {
                        mHeaderHeightAnimator.cancel();
                        mHasRequestedExpansion = false;
                        mFinishExpansionOnIdle = false;
                        setHeaderHeight(headerHeight);
                    } else if (mHasRequestedExpansion) {
                        // A held expansion ends at the next header scroll and compacts
                        // immediately.
                        mHasRequestedExpansion = false;
                        compactFeedSelect(0);
                    }
                } else if (mHasRequestedExpansion) {
                    mHasRequestedExpansion = false;
                    compactFeedSelect(0);
                } else if (!mFinishExpansionOnIdle && !mAdapter.isEmpty()) {
                    // Otherwise the header follows the scroll, except while waiting for idle or
                    // while the feed has no items.
                    setHeaderHeight(headerHeight);
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, a deferred expansion becomes a held one, so the next
                // header scroll compacts it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mFinishExpansionOnIdle) {
                    mFinishExpansionOnIdle = false;
                    mHasRequestedExpansion = true;
                }
            }
        });

        // Inflated with the list as parent only for layout params; it is added as a footer when
        // needed.
        mMoreIndicator = LayoutInflater.from(getActivity())
                .inflate(R.layout.feed_fragment_more_indicator, mRecyclerView, false);
    }

    /**
     * Applies stored navigation values, inflates the menu and finds the sort item view so
     * setHeaderHeight can animate it.
     */
    private void setupToolbar() {
        mToolbar.setNavigationIcon(mNavigationIcon);
        mToolbar.setNavigationContentDescription(mNavigationContentDescription);
        mToolbar.inflateMenu(R.menu.feed);
        mToolbar.setActionItemsColor(getResources().getColor(R.color.theme_orangered_menu));

        // An empty child of the toolbar whose laid-out width is passed to the selector as its
        // compact width on each layout change.
        final View compactWidthView = new View(mToolbar.getContext());
        mToolbar.addView(compactWidthView);
        compactWidthView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mFeedSelect.setCompactWidth(compactWidthView.getWidth());
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.feedNavigationItemClicked(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(menuItemListener);


        // Stops at the first ActionMenuView child, whose params setHeaderHeight resizes.
        for (int i = 0; i < mToolbar.getChildCount(); i++) {
            View v = mToolbar.getChildAt(i);

            if (v instanceof ActionMenuView) {
                mMenuView = (ActionMenuView) v;
                menuViewLp = mMenuView.getLayoutParams();
                break;
            }
        }

        if (mMenuView != null) {
            for (int i = 0; i < mMenuView.getChildCount(); i++) {
                View v = mMenuView.getChildAt(i);

                if (v instanceof ActionMenuItemView) {
                    ActionMenuItemView item = (ActionMenuItemView) v;
                    // The sort item's view is found by its menu item id among the action views.
                    if (item.getItemData().getItemId() == R.id.action_sort) {
                        mSortItem = item;
                        break;
                    }
                }

            }
        }
        // Starts in the expanded-header pose of setHeaderHeight (offset 1): moved down 1.1
        // heights, right 0.8 widths, fully transparent.
        mSortItem.setTranslationY(mSortItem.getHeight() * 1.1f);
        mSortItem.setTranslationX(mSortItem.getWidth() * 0.8f);
        mSortItem.setAlpha(0.0f);
    }

    /**
     * With a single target value, ObjectAnimator reads the start from getHeaderHeight, so the
     * animation continues from the current height to the expanded height.
     */
    private void expandFeedSelect(long startDelay, boolean requestFocus) {
        if (mHeaderHeightAnimator != null) {
            mHeaderHeightAnimator.cancel();
        }

        mHeaderHeightAnimator = ObjectAnimator.ofInt(this, "headerHeight",
                mToolbarHeight + mTitleToolbarHeight);
        // clearFeed passes mShortDuration here; the selector's expand request passes 0.
        mHeaderHeightAnimator.setStartDelay(startDelay);
        mHeaderHeightAnimator.setInterpolator(sShowHideInterpolator);
        if (requestFocus) {
            mHeaderHeightAnimator.addListener(mHeaderHeightAnimatorListener);
        }
        mHeaderHeightAnimator.start();
    }

    private void compactFeedSelect(long startDelay) {
        if (mHeaderHeightAnimator != null) {
            mHeaderHeightAnimator.cancel();
        }

        // Compacts to the toolbar height; no focus listener is added.
        mHeaderHeightAnimator = ObjectAnimator.ofInt(this, "headerHeight", mToolbarHeight);
        mHeaderHeightAnimator.setStartDelay(startDelay);
        mHeaderHeightAnimator.setInterpolator(sShowHideInterpolator);
        mHeaderHeightAnimator.start();
    }

    /**
     * offset runs from 0 (compact) to 1 (expanded). With a toolbar height of 56 and title height
     * of 64, a height of 88 gives offset 0.5, a selector top margin of 28, a selector height of 56
     * + (64 - 56) * 0.5 = 60, and a sort item at half opacity.
     */
    public void setHeaderHeight(int headerHeight) {
        mCurrentHeaderHeight = headerHeight;
        float offset = (float) (headerHeight - mToolbarHeight) / mTitleToolbarHeight;

        // Each block runs only when the height actually changed, so repeated values cost no layout
        // work.
        if (toolbarLp.height != headerHeight) {
            toolbarLp.height = headerHeight;
            feedSelectLp.topMargin = (int) (mToolbarHeight * offset);
            mFeedSelect.setCurrentHeight(mToolbarHeight +
                    (int) ((mTitleToolbarHeight - mToolbarHeight) * offset));

            // At either end the scroll-back flag is cleared so the posted runnable can start a
            // fresh scroll if needed.
            if (headerHeight == mToolbarHeight ||
                    headerHeight == mToolbarHeight + mTitleToolbarHeight) {
                mIsScrolling = false;
            }

            mToolbar.post(scrollFeedSelectBackRunnable);
        }
        // The menu view tracks its own height separately from the toolbar's.
        if (menuViewLp.height != headerHeight) {
            menuViewLp.height = headerHeight;
            mSortItem.setTranslationY(mSortItem.getHeight() * offset * 1.1f);
            mSortItem.setTranslationX(sSortEnterInterpolator.getInterpolation(offset) *
                    mSortItem.getWidth() * 0.8f);
            mSortItem.setAlpha(1.0f - offset);
        }
    }

    /**
     * Getter for the animator's "headerHeight" property; it returns the last value set, not the
     * measured toolbar height.
     */
    public int getHeaderHeight() {
        return mCurrentHeaderHeight;
    }

    /**
     * Clears the feed before loading so the new listing starts in an empty adapter.
     */
    private class Reload implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clearFeed();
            loadNewFeed();
        }
    }

    /**
     * Handles the first page of a new feed: errors put their message in the error view and show
     * it, and a listing is appended only after the progress view has faded out.
     */
    private class NewFeedObserver implements Observer<Listing> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            ErrorUtils.setMessage(mErrorMessageText, e);

            hideView(mProgressIndicator);
            showView(mErrorMessage);
        }

        @Override
        public void onNext(final Listing listing) {
            hideView(mErrorMessage);
            hideView(mProgressIndicator, new Action0() {
                @Override
                public void call() {
                    appendListing(listing);
                }
            });
        }
    }

    /**
     * Finishes a hide: on end it removes itself from the view's animator, makes the view INVISIBLE
     * and runs onFinish. A cancel skips these steps; a later start or resume clears the cancelled
     * state.
     */
    private class HideViewAnimator extends AnimatorListenerAdapter {
        private final View view;
        private final Action0 onFinish;
        private boolean isCancelled = false;

        public HideViewAnimator(View view, Action0 onFinish) {
            this.view = view;
            this.onFinish = onFinish;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            isCancelled = false;
        }

        @Override
        public void onAnimationResume(Animator animation) {
            isCancelled = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isCancelled) {
                view.animate().setListener(null);
                view.setVisibility(View.INVISIBLE);

                if (onFinish != null) {
                    onFinish.call();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isCancelled = true;
        }
    }

    /**
     * Starts transparent and shifted down by sShowHideDistance, then fades in while moving to 0;
     * the listener is cleared so no HideViewAnimator is attached to this animation.
     */
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(sShowHideDistance);
        view.animate()
                .setDuration(mLongDuration)
                .setInterpolator(sShowHideInterpolator)
                .alpha(1f)
                .translationY(0f)
                .setListener(null)
                .start();
    }

    private void hideView(View view) {
        hideView(view, null);
    }

    /**
     * Fades out while moving up 1.5 times sShowHideDistance; onFinish may be null.
     */
    private void hideView(View view, Action0 onFinish) {
        view.animate()
                .setDuration(mLongDuration)
                .setInterpolator(sShowHideInterpolator)
                .alpha(0f)
                .translationY(-sShowHideDistance * 1.5f)
                .setListener(new HideViewAnimator(view, onFinish))
                .start();
    }

    @Override
    public void onFeedTextEnter(FeedSelectView view, CharSequence text) {
        // Moving focus to the root takes it away from the feed text field once the keyboard is
        // hidden.
        SystemUtils.hideKeyboard(getActivity());
        mRootView.requestFocus();
    }

    @Override
    public boolean canScrollHorizontallyAt(int dx, int x, int y) {
        // Delegates to ViewUtils.canScroll over the whole root view for the given dx and point.
        return ViewUtils.canScroll(mRootView, false, dx, x, y);
    }

    @Override
    public boolean passTouchEvent(MotionEvent event) {
        // Passes the event straight into the root view's normal touch dispatch.
        return mRootView.dispatchTouchEvent(event);
    }

    /**
     * Merges repeated loadNewFeed calls made before the runnable runs into one fetch; the runnable
     * clears it at the end.
     */
    private boolean hasScheduledNewFeed = false;
    private Runnable newFeedRunnable = new Runnable() {
        @Override
        public void run() {
            hideView(mErrorMessage);
            showView(mProgressIndicator);

            // A fresh FeedThing for every load; unsubscribing the previous task keeps a late
            // result of an earlier load from being appended.
            mFeedThing = getNewFeedThing();
            if (mFeedTask != null) {
                mFeedTask.unsubscribe();
            }
            mFeedTask = getConnection(mFeedThing)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NewFeedObserver());

            hasScheduledNewFeed = false;
        }
    };

    /**
     * Only posts when no load is already pending.
     */
    public void loadNewFeed() {
        if (!hasScheduledNewFeed) {
            hasScheduledNewFeed = true;
            mHandler.post(newFeedRunnable);
        }
    }

    /**
     * getConnection returns the first-page Observable for the given FeedThing; getNewFeedThing
     * creates the FeedThing for a new load.
     */
    protected abstract Observable<Listing> getConnection(FeedThing<Listing> feedThing);
    protected abstract FeedThing<Listing> getNewFeedThing();

    /**
     * Appends to the adapter, then refreshes the last-item set and footer from the appended
     * listing.
     */
    private void appendListing(Listing listing) {
        mAdapter.appendListing(listing);
        onUpdateListing(listing);
    }

    private ArrayList<Thing> mLastThings = new ArrayList<>(LAST_THING_SIZE);
    /**
     * Rebuilds mLastThings from the adapter's last five items. The loop condition also needs i >=
     * 0, so with fewer than five items it adds nothing: with 3 items i starts at -2 and the loop
     * ends at once; with 12 items it adds items 7 to 11.
     */
    protected void onUpdateListing(Listing listing) {
        mLastThings.clear();
        for (int i = mAdapter.getFeedItemCount() - LAST_THING_SIZE;
             i < mAdapter.getFeedItemCount() && i >= 0; i++) {
            mLastThings.add(mAdapter.getFeedItem(i));
        }

        // The footer is added only when this listing has a next page.
        if (listing.after != null) {
            mAdapter.addFooterView(mMoreIndicator);
        }
    }

    /**
     * Account changes are ignored here; subclasses can override these callbacks.
     */
    @Override
    public void onAccountUpdated(AuthedAccount updatedAccount) {}

    @Override
    public void onAccountAdded(AuthedAccount newAccount) {}

    @Override
    public void onAccountRemoved(AuthedAccount removedAccount, boolean wasRevoked) {}

    @Override
    public void onActiveAccountChanged(AuthedAccount newActiveAccount,
                                       boolean isNew) {

    }

    @Override
    public void onLoginStatusChanged(AccountManager.LoginStatus loginStatus) {}

    @Override
    public void onTokenRetrievalError(AccountManager.TokenRetrievalError error) {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement FeedFragmentListener causes a ClassCastException
        // whose message names the activity.
        try {
            this.mCallback = (FeedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FeedFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, mCallback is null until the next onAttach.
        this.mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any request still running so its result is not delivered to a destroyed fragment.
        if (mFeedTask != null && !mFeedTask.isUnsubscribed()) {
            mFeedTask.unsubscribe();
        }
        AccountManager.getInstance().unregisterAccountObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own state, which onActivityCreated reads back through
        // restoreState; the FeedThing is saved as a Parcelable next to it.
        mAdapter.saveState(outState);
        outState.putParcelable(SAVE_INSTANCE_FEEDTHING, mFeedThing);
    }

}
