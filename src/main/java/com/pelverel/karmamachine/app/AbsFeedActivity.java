/*
 * Hosts a feed screen made of a navigation drawer (account header plus a menu of feeds and the
 * user's multireddits), a feed fragment, and a FeedPager that stacks post and comment pages to the
 * right of the feed page. onCreate picks or restores the feed fragment, and onStart wires the
 * drawer, the pager, the multireddit menu and the login-dependent entries. Account changes arrive
 * through FeedAccountObserver, which collapses the header, closes the drawer and rebuilds the
 * multireddit entries. Each dynamic multireddit menu item has id MULTIREDDIT_ID_BASE plus its
 * index in mMultireddits, so the display, selection and check-marking code must all read the same
 * list. Clicks and swipes in the feed return through listener callbacks that either insert a page
 * into the pager and turn to it, or launch SubFeedActivity.
 */
package com.pelverel.karmamachine.app;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.RedditStorage;
import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.things.Voteable;
import com.pelverel.areddit.util.ThingUtils;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.util.SystemUtils;
import com.pelverel.karmamachine.view.SwipeLayout;
import com.pelverel.karmamachine.widget.AccountHeaderView;
import com.pelverel.karmamachine.widget.FeedPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Subclasses supply only the navigation icon and its content description; feed selection, drawer
 * handling, account reactions and pager navigation all live here.
 */
public abstract class AbsFeedActivity extends ViewServerActivity implements
        AbsFeedFragment.FeedFragmentListener,
        PostFragment.PostFragmentListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * The launch action for the feed pager. If null, the feed opens a
     * MultiredditFragment
     */
    public static final String EXTRA_ACTION =
            "com.pelverel.karmamachine.app.AbsFeedActivity.extra_action";

    /**
     * Tag used for the {@link AbsFeedFragment}
     */
    private static final String FEED_FRAGMENT_TAG =
            "com.pelverel.karmamachine.app.AbsFeedActivity.FeedFragment";

    /**
     * Saves the instance of {@link #mAccountHeader}
     */
    private static final String SAVE_INSTANCE_ACCOUNT_HEADER =
            "com.pelverel.karmamachine.app.AbsFeedActivity.save_instance_account_header";

    /**
     * IDs of nav groups whose checkability is toggled by this activity.
     */
    private static final int CHECKABLE_NAV_GROUP_IDS[] = new int[] {
            R.id.navigation_group_multireddit,
            R.id.navigation_group_user
    };

    /**
     * Static entries of the multireddit nav group, which are kept when the
     * user's multireddits are refreshed.
     */
    private static final int STATIC_MULTIREDDIT_ENTRIES[] = new int[] {
            R.id.navigation_entry_subscribed,
            R.id.navigation_entry_all,
            R.id.navigation_entry_edit_multi
    };

    /**
     * MenuItem ID offset for multireddits. The value is defined as 2^16.
     */
    private static final int MULTIREDDIT_ID_BASE = 65536;

    /**
     * Log tag
     */
    private static final String TAG = "AbsFeedActivity";

    /**
     * Header at the top of the drawer; its expand and collapse states drive the deferred drawer
     * close through mCloseDrawer.
     */
    protected AccountHeaderView mAccountHeader;

    protected NavigationView mNavigationView;

    protected DrawerLayout mDrawerLayout;

    /**
     * Menu order value given to every added multireddit item, read from an integer resource in
     * onCreate so that those items land in the multireddit group's position.
     */
    private int mMultiredditOrder;

    /**
     * List backing the dynamic multireddit menu entries: element i belongs to the item with id
     * MULTIREDDIT_ID_BASE + i. It stays null until displayMultireddits first runs.
     */
    private List<Multireddit> mMultireddits;

    /**
     * Current feed fragment; replaced by openFeedFromMenuItem and looked up again by
     * FEED_FRAGMENT_TAG after the activity is recreated.
     */
    protected AbsFeedFragment mFeedFragment;

    protected FeedPager mFeedPager;

    protected AccountManager mAccountManager;

    /**
     * Registered in onCreate and onRestart and unregistered in onStop, so account events are only
     * received between start and stop.
     */
    private FeedAccountObserver mAccountObserver;

    /**
     * Set when the header's remove button targets the active account; consumed in onAccountRemoved
     * to collapse the header and then close the drawer.
     */
    private boolean mRemoveActiveUser = false;

    /**
     * When true, the header's state listener closes the drawer as soon as the header reports
     * STATE_COMPACT.
     */
    private boolean mCloseDrawer = false;

    /**
     * Theme window background, read on every onStart; it is restored when the pager returns to the
     * feed page, because leaving that page makes the window transparent.
     */
    private int WINDOW_BG_COLOR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_feed);

        mAccountManager = AccountManager.getInstance();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mAccountHeader = (AccountHeaderView) findViewById(R.id.active_account_header);
        mFeedPager = (FeedPager) findViewById(R.id.feed_pager);

        // Initialize fragment for feed viewing
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            RedditAction action = null;
            if (intent != null) {
                action = intent.getParcelableExtra(EXTRA_ACTION);
            }

            if (action != null) {
                if (action instanceof RedditAction.Subreddit) {
                    RedditAction.Subreddit subredditAction = (RedditAction.Subreddit) action;
                    mFeedFragment = SubredditFragment.newInstance(subredditAction.subredditName);
                } else {
                    mFeedFragment = MultiredditFragment.newInstance();
                }
            } else {
                mFeedFragment = MultiredditFragment.newInstance();
            }

            // The tag lets the fragment be found again after recreation, when the fragment manager
            // restores it on its own.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.feed_fragment_container, mFeedFragment, FEED_FRAGMENT_TAG)
                    .commit();
        } else {
            // On recreation the fragment manager has already restored the fragment, so only the
            // reference and the header's saved state are recovered here.
            mFeedFragment = (AbsFeedFragment) getSupportFragmentManager()
                    .findFragmentByTag(FEED_FRAGMENT_TAG);
            mAccountHeader.restoreInstance(savedInstanceState
                    .getParcelable(SAVE_INSTANCE_ACCOUNT_HEADER));
        }

        // Passes the system window insets to the header as a Rect so it can keep clear of the
        // status and navigation bars. The insets are returned unconsumed, so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mDrawerLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                final Rect insetRect = new Rect(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                mAccountHeader.setInsets(insetRect);
                return insets;
            }
        });

        // A manual toggle clears both pending flags, so it cannot set off a leftover drawer close
        // or active-account removal.
        mAccountHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCloseDrawer = false;
                mRemoveActiveUser = false;
                mAccountHeader.setExpanded(!mAccountHeader.isExpanded());
            }
        });

        // The observer is created after the views exist, because its callbacks touch the header,
        // the drawer and the feed fragment.
        mAccountObserver = new FeedAccountObserver();
        mAccountManager.registerAccountObserver(mAccountObserver);
        mMultiredditOrder = getResources().getInteger(R.integer.nav_group_order_multireddit);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered the previous observer, so a new one is registered before the
        // following onStart.
        mAccountObserver = new FeedAccountObserver();
        mAccountManager.registerAccountObserver(mAccountObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the theme's windowBackground attribute as a color, falling back to white when the
        // attribute is absent; the TypedArray must be recycled after use.
        final TypedArray types =
                getTheme().obtainStyledAttributes(new int[] {
                        android.R.attr.windowBackground });

        WINDOW_BG_COLOR = types.getColor(0, Color.WHITE);
        types.recycle();
        // Setup order: drawer listeners, then pager listeners, then the multireddit entries
        // rebuilt from storage without downloading, and finally the visibility of login-dependent
        // entries.
        setupNavigationDrawer();
        setupFeedPager();
        updateMultiredditGroup(false);
        updateLoginStatus(mAccountManager.getLoginStatus());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAccountManager.unregisterAccountObserver(mAccountObserver);
    }

    private void setupNavigationDrawer() {
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Hides the soft keyboard whenever the drawer opens, so it does not cover the menu.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerOpened(View drawerView) {
                SystemUtils.hideKeyboard(AbsFeedActivity.this);
            }
        });

        mNavigationView.setNavigationItemSelectedListener(this);

        mAccountHeader.setAddAccountButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLoginDialog();
                mAccountHeader.setExpanded(false);
            }
        });

        mAccountHeader.setAnonymousButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the anonymous account; the resulting onActiveAccountChanged
                // callback closes the drawer and refreshes the menu.
                mAccountManager.setActiveAccount(AccountManager.ANONYMOUS_USERNAME);
                mAccountHeader.setExpanded(false);
            }
        });

        mAccountHeader.setRemoveButtonClickListener(new AccountHeaderView.RemoveButtonClickListener() {
            @Override
            public void onRemoveButtonClick(AuthedAccount account) {
                // Only removing the active account sets the flag. The dialog asks for
                // confirmation, and the actual removal is reported later through onAccountRemoved.
                if (account.name.equals(mAccountManager.getActiveAccountName())) {
                    mRemoveActiveUser = true;
                }

                LogoutDialogFragment fragment = LogoutDialogFragment.newInstance(account.name);
                fragment.show(getFragmentManager(), "remove_account");
            }
        });

        mAccountHeader.setStateChangeListener(new AccountHeaderView.StateChangeListener() {
            @Override
            public void onStateChanged(int state) {
                // mCloseDrawer defers closing the drawer until the header reports STATE_COMPACT; it
                // is set after removing the active account and during the header transition in
                // onActiveAccountChanged.
                if (state == AccountHeaderView.STATE_COMPACT && mCloseDrawer) {
                    mDrawerLayout.closeDrawers();
                }
            }
        });
    }

    private void setupFeedPager() {
        mFeedPager.setPostShadow(R.drawable.post_shadow);
        // onEnter runs when the pager comes back to the feed page and onExit when it leaves; each
        // reverses the other's background, drawer-lock and fragment-visibility changes.
        mFeedPager.setInitialPageChangeListener(
                new FeedPager.SimpleInitialPageChangeListener() {
                    @Override
                    public void onEnter() {
                        // Restore window background
                        getWindow().getDecorView().setBackgroundColor(WINDOW_BG_COLOR);

                        // Unlock drawer
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                        // Display feed fragment
                        getSupportFragmentManager()
                                .beginTransaction()
                                .show(mFeedFragment)
                                .commit();
                    }

                    @Override
                    public void onExit() {
                        // Make window background transparent
                        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

                        // Restrict drawer to being closed
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                        // Hide current feed fragment
                        getSupportFragmentManager()
                                .beginTransaction()
                                .hide(mFeedFragment)
                                .commit();

                        SystemUtils.hideKeyboard(AbsFeedActivity.this);
                    }
                });
    }

    /**
     * Runs every time a feed fragment reports creation. The left swipe uses upvote visuals and the
     * right swipe downvote visuals, matching feedItemSwipedLeft and feedItemSwipedRight.
     */
    private void setupFeedFragment() {
        // Set post action drawables and colors
        mFeedFragment.setPostLeftSwipeContents(R.color.upvote_color, R.drawable.ic_action_upvote);
        mFeedFragment.setPostRightSwipeContents(
                R.color.downvote_color, R.drawable.ic_action_downvote);

        // Set comment action drawables and colors
        mFeedFragment.setCommentLeftSwipeContents(R.color.upvote_color,
                R.drawable.ic_action_upvote);
        mFeedFragment.setCommentRightSwipeContents(R.color.downvote_color,
                R.drawable.ic_action_downvote);

        // Set navigation icon and description, supplied by subclasses
        mFeedFragment.setNavigationIcon(getNavigationIcon());
        mFeedFragment.setNavigationContentDescription(getNavigationContentDescription());
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Wraps the menu item so its group id, item id and checked state can be read through one
        // type.
        return onNavigationItemSelected(new NavItem(menuItem));
    }

    /**
     * resolveCheckedNavItem first checks the entry for the feed already shown, so choosing that
     * same entry finds it checked and only closes the drawer. Returns true except for unknown
     * entries outside the multireddit group.
     */
    public boolean onNavigationItemSelected(NavItem navItem) {
        boolean handled = true;

        resolveCheckedNavItem();
        mDrawerLayout.closeDrawers();

        if (!navItem.isChecked()) {
            switch (navItem.getItemId()) {
            case R.id.navigation_entry_subscribed:
                openFeedFromMenuItem(MultiredditFragment.newInstance());
                break;
            case R.id.navigation_entry_all:
                openFeedFromMenuItem(MultiredditFragment.newInstance(Multireddit.ALL));
                break;
            case R.id.navigation_entry_edit_multi:
                Toast.makeText(this, "Editing multireddits is not yet supported",
                        Toast.LENGTH_SHORT).show();
                // Besides the toast, this entry triggers a fresh multireddit download, which
                // rebuilds the dynamic entries when it completes.
                downloadMultireddits();
                break;
            case R.id.navigation_entry_enter_subreddit:
                // Opens a separate SubFeedActivity; its onCreate sees the Subreddit action and
                // creates a SubredditFragment.
                Intent intent = new Intent(this, SubFeedActivity.class);
                intent.putExtra(EXTRA_ACTION,
                        new RedditAction.Subreddit(SubredditFragment.DEFAULT_SORT,
                                "$blank_subreddit"));
                startActivity(intent);
                break;
            case R.id.navigation_entry_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                // Dynamic multireddit entries: subtracting the base gives the list index, so id
                // 65537 maps to index 1 and opens mMultireddits.get(1) by its path.
                if (navItem.getGroupId() == R.id.navigation_group_multireddit) {
                    final int index = navItem.getItemId() - MULTIREDDIT_ID_BASE;
                    final Multireddit multireddit = mMultireddits.get(index);
                    openFeedFromMenuItem(
                            MultiredditFragment.newInstance(multireddit.path));

                } else {
                    Toast.makeText(this, "This action is not yet supported",
                            Toast.LENGTH_SHORT).show();
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * replace keeps the same tag so recreation can still find the fragment. The commit runs
     * asynchronously, and the pager learns about the new page later, through feedFragmentCreated.
     */
    private void openFeedFromMenuItem(AbsFeedFragment feedFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.feed_fragment_container, feedFragment, FEED_FRAGMENT_TAG)
                .commit();
        mFeedFragment = feedFragment;
    }

    /* Callback when a RedditAction is navigated to */
    @Override
    public void onRedditUrlClicked(String url, RedditAction action) {
        // A Subreddit action launches SubFeedActivity, a User action is only logged, and a
        // PostComments action is inserted into the pager, which then turns one page to show it.
        boolean needsPageTurn = false;

        if (action instanceof RedditAction.Subreddit) {
            Intent intent = new Intent(this, SubFeedActivity.class);
            intent.putExtra(EXTRA_ACTION, action);
            startActivity(intent);

        } else if (action instanceof RedditAction.User) {
            Log.d(TAG, "user: " + url);

        } else if (action instanceof RedditAction.PostComments) {
            final RedditAction.PostComments postComments = ((RedditAction.PostComments) action);
            mFeedPager.insertPostAction(postComments);
            needsPageTurn = true;

        }

        if (needsPageTurn) {
            // The pager turns one page forward from the current one, so the newly inserted page is
            // the one shown.
            mFeedPager.setCurrentItem(mFeedPager.getCurrentItem() + 1, true);
        }
    }

    /* Callback from the feed fragment when a post or comment is clicked */
    @Override
    public void feedItemClicked(Thing thing, boolean isCommentsClick) {
        // A self post, or a post whose URL is not a reddit URL, gets a null action and is opened
        // as a post page unless the comments area was clicked.
        boolean needsPageTurn = false;

        if (thing instanceof Post) {
            final Post clickedPost = (Post) thing;
            final RedditAction action;
            if (clickedPost.is_self
                    || RedditUtils.getUrlType(clickedPost.url) != RedditUtils.UrlType.REDDIT) {
                action = null;
            } else {
                action = RedditAction.getAction(clickedPost.url, clickedPost.id);
            }

            // Comments click: the post is inserted only when the pager's thing at position 0 is
            // not already a Post with the same id, so repeated clicks reuse the loaded page.
            if (isCommentsClick) {
                // Check if we've already loaded comments for this post
                final Thing feedPagerThing = mFeedPager.getThing(0);
                if ((feedPagerThing == null)
                        || !(feedPagerThing instanceof Post)
                        || !clickedPost.id.equals(feedPagerThing.id)) {
                    mFeedPager.insertCommentPost(clickedPost);
                }
                needsPageTurn = true;

            } else if (action instanceof RedditAction.PostComments) {
                final RedditAction.PostComments postComments = (RedditAction.PostComments) action;
                // Check if we've already loaded comments for this post
                final Thing feedPagerThing = mFeedPager.getThing(0);
                if ((feedPagerThing == null)
                        || !(feedPagerThing instanceof RedditAction.PostComments)
                        || !clickedPost.id
                                .equals(((RedditAction.PostComments) feedPagerThing).sourceThingId)
                        || !postComments.article.equals(feedPagerThing.id)) {
                    mFeedPager.insertPostAction(postComments);
                }
                needsPageTurn = true;

            } else if (action instanceof RedditAction.Subreddit) {
                Intent intent = new Intent(this, SubFeedActivity.class);
                intent.putExtra(EXTRA_ACTION, action);
                startActivity(intent);

            } else {
                // Check if we've already loaded this post
                final Thing feedPagerThing = mFeedPager.getThing(0);
                if ((feedPagerThing == null)
                        || !(feedPagerThing instanceof Post)
                        || !clickedPost.id.equals(feedPagerThing.id)) {
                    mFeedPager.insertPost(clickedPost);
                }
                needsPageTurn = true;
            }
        } else if (thing instanceof Comment) {
            final Comment comment = (Comment) thing;
            final StringBuilder url = new StringBuilder();
            url.append("http://www.reddit.com");
            url.append("/r/").append(comment.subreddit);
            url.append("/comments/").append(ThingUtils.getCorrectLinkId(comment.link_id));
            url.append("/post_comments/").append(comment.id);
            url.append("?context=3");

            final String clickedId = comment.id;

            // Comments without a link_url are ignored, as are URLs that are not classified as
            // reddit URLs; in both cases the pager does not turn.
            if (comment.link_url != null
                    && RedditUtils.getUrlType(url.toString()) == RedditUtils.UrlType.REDDIT) {
                final RedditAction action = RedditAction.getAction(url.toString(), clickedId);

                if (action instanceof RedditAction.PostComments) {
                    final RedditAction.PostComments postComments = (RedditAction.PostComments) action;
                    // Check if we've already loaded comments for this post
                    final Thing feedPagerThing = mFeedPager.getThing(0);
                    if ((feedPagerThing == null)
                            || !(feedPagerThing instanceof RedditAction.PostComments)
                            || !clickedId
                                    .equals(((RedditAction.PostComments) feedPagerThing).sourceThingId)
                            || !postComments.article.equals(feedPagerThing.id)) {
                        mFeedPager.insertPostAction(postComments);
                    }
                    needsPageTurn = true;
                }
            }
        }

        if (needsPageTurn) {
            mFeedPager.setCurrentItem(mFeedPager.getCurrentItem() + 1, true);
        }
    }

    /* Callback from the feed fragment when a post or comment is swiped left */
    @Override
    public void feedItemSwipedLeft(SwipeLayout view, Thing thing) {
        // Only Voteable things react to swipes; the upvote request and its feedback go through
        // RedditUtils using the swiped view.
        if (thing instanceof Voteable) {
            RedditUtils.upvoteThing((Voteable) thing, view, getSupportFragmentManager());
        }
    }

    /* Callback from the feed fragment when a post or comment is swiped right */
    @Override
    public void feedItemSwipedRight(SwipeLayout view, Thing thing) {
        if (thing instanceof Voteable) {
            RedditUtils.downvoteThing((Voteable) thing, view, getSupportFragmentManager());
        }
    }

    @Override
    public void feedFragmentCreated(AbsFeedFragment fragment) {
        // The page is set from the mFeedFragment field, not from the argument, and then the swipe
        // visuals and the checked menu entry are refreshed for it.
        mFeedPager.setFeedPage(mFeedFragment);
        setupFeedFragment();
        resolveCheckedNavItem();
    }

    @Override
    public void feedCleared() {
        // The clear is posted to the pager's message queue, so it runs after the current callback
        // finishes instead of in the middle of it.
        mFeedPager.post(new Runnable() {
            @Override
            public void run() {
                mFeedPager.clear();
            }
        });
    }

    /**
     * Groups work like a radio group: the checked group becomes checkable and the other listed
     * group does not. Group ids outside CHECKABLE_NAV_GROUP_IDS change nothing.
     */
    private void updateNavGroupCheckable(int checkedGroupId) {
        // Only update NavGroups that we control
        final boolean isCheckableGroup = ArrayUtils.contains(CHECKABLE_NAV_GROUP_IDS,
                checkedGroupId);
        if (isCheckableGroup) {
            for (int groupId : CHECKABLE_NAV_GROUP_IDS) {
                // Set as checkable and uncheckable (Works like a RadioGroup)
                if (groupId == checkedGroupId) {
                    mNavigationView.getMenu().setGroupCheckable(checkedGroupId, true, false);
                } else {
                    mNavigationView.getMenu().setGroupCheckable(groupId, false, false);
                }
            }

            // Uncheck all items after toggling check-ability of groups.
            unCheckAllNavItems();
        }
    }

    /**
     * Maps the current feed to a menu entry. Subscribed and defaults share one entry (its title
     * changes with login status), All has its own, and a custom multireddit found at index 3 maps
     * to id 65539. Feeds that are not multireddits clear every check.
     */
    private void resolveCheckedNavItem() {
        if (mFeedFragment instanceof MultiredditFragment) {
            updateNavGroupCheckable(R.id.navigation_group_multireddit);
            final Multireddit multireddit = ((MultiredditFragment) mFeedFragment).getMultireddit();
            int navItemId = -1;
            switch (multireddit.path) {
            case Multireddit.SUBSCRIBED:
            case Multireddit.DEFAULTS:
                navItemId = R.id.navigation_entry_subscribed;
                break;
            case Multireddit.ALL:
                navItemId = R.id.navigation_entry_all;
                break;
            default:
                if (mMultireddits != null) {
                    for (int i = 0; i < mMultireddits.size(); i += 1) {
                        if (mMultireddits.get(i).path.equals(multireddit.path)) {
                            navItemId = MULTIREDDIT_ID_BASE + i;
                            break;
                        }
                    }
                }
                break;
            }

            // navItemId stays -1 when no entry matches, for instance before the multireddit list
            // is loaded. The entry may also be absent or not checkable, and in either case nothing
            // is checked.
            if (navItemId >= 0) {
                final MenuItem navItem = mNavigationView.getMenu().findItem(navItemId);
                if ((navItem != null) && navItem.isCheckable()) {
                    navItem.setChecked(true);
                }
            }
        } else {
            unCheckAllNavItems();
        }
    }

    private void unCheckAllNavItems() {
        for (int i = 0; i < mNavigationView.getMenu().size(); i += 1) {
            final MenuItem item = mNavigationView.getMenu().getItem(i);
            if (item.isCheckable()) {
                item.setChecked(false);
            }
        }
    }

    @Override
    public void postNavigationItemClicked() {
        // Turns the pager back to position 0, the feed page.
        mFeedPager.setCurrentItem(0, true);
    }

    private void launchLoginDialog() {
        // Requests the app's OAuth scopes; the outcome comes back through the account observer.
        mAccountManager.launchLoginDialog(KarmaMachine.SCOPES, getSupportFragmentManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each option shows a toast and returns true, so the selection is always treated as
        // consumed.
        switch (item.getItemId()) {
        case R.id.action_submit:
            Toast.makeText(this, "Creating submissions are not yet supported",
                    Toast.LENGTH_SHORT).show();
            break;
        case R.id.action_search:
            Toast.makeText(this, "Search is not yet supported",
                    Toast.LENGTH_SHORT).show();
            break;
        case R.id.action_hide_read:
            Toast.makeText(this, "Hiding read posts is not yet supported",
                    Toast.LENGTH_SHORT).show();
            break;
        case R.id.action_sidebar:
            Toast.makeText(this, "Opening sidebars is not yet supported",
                    Toast.LENGTH_SHORT).show();
            break;
        default:
            Toast.makeText(this, "This action is not yet supported",
                    Toast.LENGTH_SHORT).show();
            break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then an open post, and only after both falls through to
        // the default behavior.
        if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawer(mNavigationView);
        } else if (mFeedPager.hasOpenPost()) {
            mFeedPager.closeCurrentPost();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the header's state, which onCreate restores through restoreInstance.
        outState.putParcelable(SAVE_INSTANCE_ACCOUNT_HEADER, mAccountHeader.createSaveInstance());
    }

    /**
     * Rebuilds the dynamic entries from stored multireddits, skipping null entries, entries
     * without a path and special paths. Old entries are always removed; when none remain and
     * downloadIfNeeded is true, a download is started.
     */
    private void updateMultiredditGroup(boolean downloadIfNeeded) {
        final List<Multireddit> storedMultis =
                RedditStorage.getInstance().getUserMultireddits(
                        mAccountManager.getActiveAccountName());
        final List<Multireddit> multireddits = new ArrayList<Multireddit>();

        for (Multireddit storedMulti: storedMultis) {
            if ((storedMulti != null) && (storedMulti.path != null)
                    && !Multireddit.isSpecialMultipath(storedMulti.path)) {
                multireddits.add(storedMulti);
            }
        }

        removeOldMultireddits();
        if (multireddits.isEmpty()) {
            if (downloadIfNeeded) {
                downloadMultireddits();
            }
        } else {
            displayMultireddits(multireddits);
        }
    }

    private void removeOldMultireddits() {
        final Menu navMenu = mNavigationView.getMenu();
        // Iterates backwards because removing an item shifts the later indices, and a forward loop
        // would skip the item after each removal.
        for (int i = navMenu.size() - 1; i >= 0; i -= 1) {
            final MenuItem menuItem = navMenu.getItem(i);
            final boolean isMultiredditEntry =
                    (menuItem != null)
                            && (menuItem.getGroupId() == R.id.navigation_group_multireddit)
                            && !ArrayUtils.contains(STATIC_MULTIREDDIT_ENTRIES,
                                    menuItem.getItemId());

            if (isMultiredditEntry) {
                navMenu.removeItem(menuItem.getItemId());
            }
        }
    }

    /**
     * Skipped for the anonymous account. onNext replaces the stored multireddits, and onCompleted
     * reloads them from storage and rebuilds the menu, so storage stays the single source read by
     * updateMultiredditGroup as well. accountName is captured when the call starts, so results are
     * stored under that account.
     */
    private void downloadMultireddits() {
        final String accountName = mAccountManager.getActiveAccountName();
        if (!accountName.equals(AccountManager.ANONYMOUS_USERNAME)) {
            // Results are observed on the main thread because onCompleted changes the navigation
            // menu.
            Reddit.getMyMultireddits()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Multireddit[]>() {

                        @Override
                        public void onCompleted() {
                            final List<Multireddit> storedMultis =
                                    RedditStorage.getInstance().getUserMultireddits(accountName);
                            final List<Multireddit> multireddits = new ArrayList<Multireddit>();

                            // Old entries are removed before the stored list is filtered, so a
                            // completed download always replaces the previous entries, even with
                            // an empty list.
                            removeOldMultireddits();

                            for (Multireddit storedMulti: storedMultis) {
                                if ((storedMulti != null) && (storedMulti.path != null)
                                        && !Multireddit.isSpecialMultipath(storedMulti.path)) {
                                    multireddits.add(storedMulti);
                                }
                            }

                            displayMultireddits(multireddits);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Multireddit[] multiArray) {
                            final RedditStorage redditStorage = RedditStorage.getInstance();

                            // Clearing before writing makes multireddits deleted on the server
                            // disappear; a null or empty result leaves the account with no stored
                            // multireddits.
                            redditStorage.clearUserMultireddits(accountName);
                            if (multiArray != null) {
                                if (multiArray.length > 0) {
                                    for (Multireddit multi: multiArray) {
                                        redditStorage.writeMultireddit(multi);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Stores the list and adds one item per element, capitalizing the first letter of the name
     * ("funny" becomes "Funny"). Every item shares mMultiredditOrder, so the list position, not
     * the order value, tells them apart.
     */
    private void displayMultireddits(List<Multireddit> multireddits) {
        mMultireddits = multireddits;
        for (int i = 0; i < mMultireddits.size(); i += 1) {
            final Multireddit multireddit = mMultireddits.get(i);
            final String title = multireddit.name.substring(0, 1).toUpperCase()
                    + multireddit.name.substring(1);
            final int id = MULTIREDDIT_ID_BASE + i;

            mNavigationView.getMenu()
                    .add(R.id.navigation_group_multireddit, id, mMultiredditOrder, title)
                    .setIcon(R.drawable.ic_nav_multireddit);
        }

        // Re-checks the current feed now that its multireddit entry may exist.
        resolveCheckedNavItem();
    }

    /**
     * The user group and the edit-multireddit entry are only visible when logged in. The first
     * entry is titled "subscribed" when logged in and "defaults" otherwise, matching how
     * resolveCheckedNavItem treats both paths.
     */
    private void updateLoginStatus(AccountManager.LoginStatus loginStatus) {
        final boolean isLoggedIn = (loginStatus == AccountManager.LoginStatus.LOGGED_IN);

        mNavigationView.getMenu().setGroupVisible(R.id.navigation_group_user, isLoggedIn);
        mNavigationView.getMenu().findItem(R.id.navigation_entry_edit_multi)
                .setVisible(isLoggedIn);

        final int subscribedTitle = isLoggedIn
                ? R.string.navigation_entry_subscribed
                : R.string.navigation_entry_defaults;
        mNavigationView.getMenu().findItem(R.id.navigation_entry_subscribed)
                .setTitle(subscribedTitle);
    }

    /**
     * Implemented in subclass to provide the navigation icon
     * @return
     *      the resource id of the navigation icon
     */
    protected abstract int getNavigationIcon();

    /**
     * Implemented in subclass to provide the navigation content description
     * @return
     *      the resource id of a string that will be used by accessibility systems
     *      as a description of the navigation icon
     */
    protected abstract int getNavigationContentDescription();

    /**
     * Receives account events while the activity is started and updates the header, the drawer and
     * the navigation menu in response.
     */
    private class FeedAccountObserver extends AccountManager.SimpleAccountObserver {
        @Override
        public void onTokenRetrievalError(AccountManager.TokenRetrievalError error) {
            // Before the snackbar is shown, the header is collapsed and the drawer closed so the
            // message is visible on the feed. Both cases offer a retry that relaunches the login
            // dialog; only the message differs.
            if (mAccountHeader.isExpanded()) {
                mAccountHeader.setExpanded(false);
            }
            if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }

            switch (error) {
            case ACCESS_DENIED:
                // User explicitly denied access
                Snackbar.make(mFeedFragment.mRootView,
                        R.string.token_access_denied, Snackbar.LENGTH_LONG)
                        .setAction(R.string.token_retry,
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        launchLoginDialog();
                                    }
                                })
                                .show();
                break;
            default:
                // Any other token retrieval error
                Snackbar.make(mFeedFragment.mRootView,
                        R.string.token_error, Snackbar.LENGTH_LONG)
                        .setAction(R.string.token_retry,
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        launchLoginDialog();
                                    }
                                })
                                .show();
                break;
            }
        }

        @Override
        public void onAccountRemoved(AuthedAccount account, boolean isExpired) {
            // An expired account shows its own dialog and clears mRemoveActiveUser, so the
            // header-removal branch below does not run as well.
            if (isExpired) {
                mRemoveActiveUser = false;
                ExpiredLogoutDialogFragment fragment = new
                        ExpiredLogoutDialogFragment();
                fragment.show(getSupportFragmentManager(),
                        "expired_logout_account");
            }

            // If the active account is removed from the drawer's header,
            // collapse the header and close the drawer afterwards
            if (mRemoveActiveUser) {
                mRemoveActiveUser = false;

                // Close drawer, close header
                mCloseDrawer = true;
                mAccountHeader.setExpanded(false);
            }
        }

        @Override
        public void onActiveAccountChanged(AuthedAccount changedAccount, boolean isNew) {
            // The header is collapsed but still in STATE_CHANGING, so closing the drawer now would
            // cut the transition short; the close is deferred to the state listener instead.
            final boolean animatingToCompact =
                    !mAccountHeader.isExpanded()
                            && (mAccountHeader.getState() == AccountHeaderView.STATE_CHANGING);

            // Three cases: the header is still collapsing and no removal is pending, so the close
            // is deferred; the header is already collapsed, so the drawer closes at once; or the
            // header is expanded, so the drawer stays open.
            if (animatingToCompact && !mRemoveActiveUser) {
                // Header is still collapsing; close drawer once it finishes
                mCloseDrawer = true;
            } else if (!mAccountHeader.isExpanded()) {
                mDrawerLayout.closeDrawers();
            }
            // The multireddit menu is refreshed for the new account, and a download happens only
            // when the account is new.
            updateMultiredditGroup(isNew);
        }

        @Override
        public void onLoginStatusChanged(AccountManager.LoginStatus loginStatus) {
            // Login status changes only toggle the visibility and titles of the login-dependent
            // entries.
            updateLoginStatus(loginStatus);
        }
    }

    /**
     * Snapshot of a menu item's group and item ids. Only the MenuItem constructor keeps the live
     * item, so an instance read from a Parcel always reports not checked.
     */
    static class NavItem implements Parcelable {
        private final int mGroupId;
        private final int mItemId;
        private MenuItem mMenuItem;

        public NavItem(MenuItem menuItem) {
            this.mMenuItem = menuItem;
            this.mGroupId = mMenuItem.getGroupId();
            this.mItemId = mMenuItem.getItemId();
        }

        public int getGroupId() {
            return mGroupId;
        }

        public int getItemId() {
            return mItemId;
        }

        public boolean isChecked() {
            return (mMenuItem != null) && mMenuItem.isChecked();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The group id is written before the item id; the Parcel constructor must read them in
            // the same order.
            dest.writeInt(this.mGroupId);
            dest.writeInt(this.mItemId);
        }

        /**
         * Builds an item from a Parcel: mMenuItem stays null, so isChecked returns false.
         */
        protected NavItem(Parcel in) {
            this.mGroupId = in.readInt();
            this.mItemId = in.readInt();
        }

        /**
         * Required by Parcelable: it rebuilds items from a Parcel through the protected
         * constructor.
         */
        public static final Parcelable.Creator<NavItem> CREATOR =
                new Parcelable.Creator<NavItem>() {
            @Override
            public NavItem createFromParcel(Parcel source) {
                return new NavItem(source);
            }

            @Override
            public NavItem[] newArray(int size) {
                return new NavItem[size];
            }
        };
    }
}
