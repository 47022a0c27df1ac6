/*
 * Drives the app's feed screens end to end under Robolectric. Each test launches an activity
 * through launch, which records its controller so tearDown can destroy it and return the shared
 * AccountManager to the anonymous account. Work that comes back from the server only shows once
 * the main looper runs, so every check goes through waitUntil, which keeps idling the looper until
 * a Check holds or ten seconds pass. The lookup helpers read the feed fragment's adapter and
 * views. PostsTest and Launcher reuse these helpers statically, and PostsTest also uses an AppTest
 * instance for launching and teardown.
 */
package com.pelverel.karmamachine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.widget.FeedAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.Observable;

/**
 * Jobs 1-8 through the launcher activity and SubFeedActivity against the local server, and the
 * feed fragments' rules (front page titles by login state, the blank subreddit).
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Holds the controllers of every activity launched in the current test, in launch order.
     * PostsTest recreates the main activity through the first one, so launch order matters there.
     */
    final List<ActivityController<?>> mControllers = new ArrayList<>();

    /** A state the screen reaches once the server has answered. */
    abstract static class Check {
        /**
         * Called once per poll, on the test thread, after the main looper has been idled. The
         * drawer check relies on this to draw a frame on each pass.
         */
        abstract boolean done();
    }

    /**
     * Destroys every launched activity before the account is reset, so the switch back to
     * anonymous happens with no screen alive. The idles let the resulting work settle before the
     * next test, since AccountManager is a singleton shared across tests.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        idle();
        // Only a logged-in account needs resetting. Without this, tests that log in (the drawer
        // and vote tests) would leave the next test starting signed in.
        if (AccountManager.getInstance().getLoginStatus() == AccountManager.LoginStatus.LOGGED_IN) {
            AccountManager.getInstance().setActiveAccount(AccountManager.ANONYMOUS_USERNAME);
            idle();
        }
    }

    /**
     * Advances Robolectric's main looper clock by 50 ms and runs whatever is due. This delivers
     * results that background work posted to the main thread and lets short delayed tasks fire.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls against a wall-clock deadline of 10 s. Each pass checks, idles the looper, then sleeps
     * 10 ms of real time so threads talking to the server can progress. fail throws, so a timeout
     * ends the test with a message naming what was awaited. The final idle runs work posted along
     * with the last answer before the caller asserts.
     */
    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Reads the feed adapter's items and skips any Thing that is not a Post. A null adapter (feed
     * fragment not set up yet) gives an empty list, which is what waitForPosts sees on its first
     * polls.
     */
    static List<Post> posts(AbsFeedActivity activity) {
        List<Post> posts = new ArrayList<>();
        FeedAdapter adapter = activity.mFeedFragment.mAdapter;
        for (int i = 0; adapter != null && i < adapter.getFeedItemCount(); i++) {
            Thing thing = adapter.getFeedItem(i);
            if (thing instanceof Post) {
                posts.add((Post) thing);
            }
        }
        return posts;
    }

    /** Waits until the feed holds count posts. */
    static List<Post> waitForPosts(final AbsFeedActivity activity, final int count) {
        // The count must match exactly: a feed that ends up with more than count posts never
        // satisfies the check and times out after 10 s. The posts are read again after the wait,
        // so the returned list reflects the final idle.
        waitUntil(count + " posts", new Check() {
            @Override
            boolean done() {
                return posts(activity).size() == count;
            }
        });
        return posts(activity);
    }

    /**
     * Searches only the feed fragment's view tree. An id outside it gives null, and text() then
     * fails.
     */
    static View view(AbsFeedActivity activity, int id) {
        return activity.mFeedFragment.getView().findViewById(id);
    }

    static String text(AbsFeedActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static RecyclerView list(AbsFeedActivity activity) {
        return (RecyclerView) view(activity, R.id.feed_recycler_view);
    }

    /** The row showing the post, scrolled into view. */
    static View row(AbsFeedActivity activity, Post post) {
        RecyclerView list = list(activity);
        FeedAdapter adapter = activity.mFeedFragment.mAdapter;
        // Adapter positions count the header rows first, so the post's index among feed items is
        // shifted by getHeaderItemCount. With one header, for example, the first post sits at
        // position 1. The idle lays out the scrolled list before its children are searched.
        list.scrollToPosition(adapter.getHeaderItemCount() + adapter.indexOf(post));
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Rows are matched by identity with the adapter's own Post object. A Post from an
            // earlier load, even one with the same id, finds no row.
            if (((FeedAdapter.ThingViewHolder) list.getChildViewHolder(child)).getThing() == post) {
                return child;
            }
        }
        throw new AssertionError("no row for " + post.title);
    }

    /**
     * Returns the first post with that id. A missing id fails the test with an AssertionError.
     */
    static Post post(List<Post> posts, String id) {
        for (Post post : posts) {
            if (post.id.equals(id)) {
                return post;
            }
        }
        throw new AssertionError("no post " + id);
    }

    /** The subreddits the posts come from, in order of first appearance. */
    static List<String> subreddits(List<Post> posts) {
        // The contains check keeps first-seen order: posts from pics, cooking, pics give [pics,
        // cooking].
        List<String> names = new ArrayList<>();
        for (Post post : posts) {
            if (!names.contains(post.subreddit)) {
                names.add(post.subreddit);
            }
        }
        return names;
    }

    <T extends AbsFeedActivity> T launch(Class<T> activityClass, Intent intent) {
        // The controller is recorded before setup, so tearDown destroys it even if setup throws.
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        mControllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    MainActivity launch() {
        // With a null intent, Robolectric builds a default intent for MainActivity.
        return launch(MainActivity.class, null);
    }

    /** Signs in as a seeded user: the allow link of the server's sign-in page gives the code. */
    static void login(String user) throws Exception {
        // The authorize request names the user directly and asks for the identity, read and
        // mysubreddits scopes with a permanent duration. The host comes from the areddit.auth.host
        // system property.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("areddit.auth.host") + "/api/v1/authorize.compact?client_id="
                        + Reddit.getInstance().getClientId() + "&response_type=code&state=s"
                        + "&redirect_uri=" + Reddit.getInstance().getRedirectUri()
                        + "&duration=permanent&scope=identity,read,mysubreddits&user=" + user)
                .openConnection();
        // Redirects are not followed, so the Location header of the redirect can be read for its
        // code query parameter. Reading the header is what sends the request.
        connection.setInstanceFollowRedirects(false);
        String code = Uri.parse(connection.getHeaderField("Location")).getQueryParameter("code");
        // Subscribing starts the account switch with that code. Its result is not observed here,
        // only the login status it leads to.
        AccountManager.getInstance().setNewActiveAccount(code).subscribe();
        waitForLoginStatus(AccountManager.LoginStatus.LOGGED_IN);
    }

    /**
     * Polls the singleton AccountManager's status. It is used with LOGGED_IN after login and with
     * LOGGED_OUT after endLogin.
     */
    static void waitForLoginStatus(final AccountManager.LoginStatus status) {
        waitUntil("login status " + status, new Check() {
            @Override
            boolean done() {
                return AccountManager.getInstance().getLoginStatus() == status;
            }
        });
    }

    /** Calls made while a login runs fail; ending it (its code is unknown) leaves the anonymous user. */
    static Observable<AuthedAccount> startLogin() {
        // The returned Observable is passed to endLogin, and that is the only place these tests
        // subscribe to it.
        return AccountManager.getInstance().setNewActiveAccount("unknown");
    }

    static void endLogin(Observable<AuthedAccount> login) {
        // The unknown code makes the login fail. onErrorResumeNext turns that error into an empty
        // completion so the subscription has no unhandled error. The wait then confirms the
        // logged-out anonymous state is back.
        login.onErrorResumeNext(Observable.<AuthedAccount>empty()).subscribe();
        waitForLoginStatus(AccountManager.LoginStatus.LOGGED_OUT);
    }

    /**
     * The anonymous first page holds 25 posts. row() scrolls to and binds the first post's row so
     * its title view can be read.
     */
    @Test
    public void frontPageShowsPostRows() {
        MainActivity activity = launch();
        List<Post> posts = waitForPosts(activity, 25);
        assertEquals("Defaults", text(activity, R.id.feed_select));
        assertEquals(3, subreddits(posts).size());
        assertEquals(posts.get(0).title, ((TextView) row(activity, posts.get(0))
                .findViewById(R.id.a_title)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        MainActivity activity = launch();
        List<Post> firstPage = waitForPosts(activity, 25);
        // The adapter's count includes the header rows, so this scrolls to the very last row,
        // which asks for the next page. 29 posts means the second page added 4, appended after the
        // unchanged first 25.
        list(activity).scrollToPosition(list(activity).getAdapter().getItemCount() - 1);
        List<Post> posts = waitForPosts(activity, 29);
        assertEquals(firstPage, posts.subList(0, 25));
    }

    @Test
    public void reloadAndRetryAfterAnError() {
        MainActivity activity = launch();
        List<Post> posts = waitForPosts(activity, 25);
        // The click empties the feed before any idle, so the empty list is checked synchronously.
        // The reload then brings back the same 25 posts in the same order.
        view(activity, R.id.action_reload).performClick();
        assertTrue(posts(activity).isEmpty());
        assertEquals(posts, waitForPosts(activity, 25));

        // A reload while a login runs fails: the error and its retry button show
        Observable<AuthedAccount> login = startLogin();
        view(activity, R.id.action_reload).performClick();
        final View error = view(activity, R.id.error_message);
        waitUntil("the error", new Check() {
            @Override
            boolean done() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        // The login fails on the unknown code and leaves the anonymous account; retry loads
        endLogin(login);
        assertFalse(text(activity, R.id.error_message_text).isEmpty());
        view(activity, R.id.error_retry_button).performClick();
        assertEquals(posts, waitForPosts(activity, 25));
        // On the feed, a successful retry leaves the error view INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void sortFromTheToolbarReordersTheFeed() {
        MainActivity activity = launch();
        List<Post> hot = waitForPosts(activity, 25);
        Toolbar toolbar = (Toolbar) view(activity, R.id.toolbar);
        // performIdentifierAction returns true only when the item exists and its action was
        // handled, so the assert also proves the toolbar menu has the sort.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_sort_new, 0));
        List<Post> posts = waitForPosts(activity, 25);
        assertNotEquals(hot, posts);
        // Sorted by new means created_utc never increases down the list; equal neighbours pass.
        for (int i = 1; i < posts.size(); i++) {
            assertTrue(posts.get(i - 1).created_utc >= posts.get(i).created_utc);
        }
        assertEquals("new", text(activity, R.id.sort_select));
        // The same sort again changes nothing
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_sort_new, 0));
        // A reload empties the feed at once, as the reload test shows. Equality after one idle
        // therefore means choosing the current sort again started no reload.
        idle();
        assertEquals(posts, posts(activity));
    }

    /** The list of the popup the last click opened. */
    static ListView popupList() {
        // The idle lets the click's popup appear first. Its content is either the ListView itself
        // or a container whose first child is the list.
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (ListView) (content instanceof ListView ? content
                : ((ViewGroup) content).getChildAt(0));
    }

    @Test
    public void headerShowsTheFeedAndOffersItsSorts() {
        MainActivity activity = launch();
        waitForPosts(activity, 25);
        view(activity, R.id.feed_ripple).performClick();
        ListView feeds = popupList();
        // While anonymous, the feed popup offers a single feed.
        assertEquals(1, feeds.getAdapter().getCount());
        assertEquals("Defaults", feeds.getAdapter().getItem(0));

        view(activity, R.id.sort_ripple).performClick();
        ListView sorts = popupList();
        // There are 16 sort entries, and position 9 is "top - all time". Clicking it by position
        // picks the sort and reloads the feed, after which scores never increase down the list.
        assertEquals(16, sorts.getAdapter().getCount());
        assertEquals("top - all time", sorts.getAdapter().getItem(9).toString());
        sorts.performItemClick(null, 9, 9);
        List<Post> posts = waitForPosts(activity, 25);
        assertEquals("top - all time", text(activity, R.id.sort_select));
        for (int i = 1; i < posts.size(); i++) {
            assertTrue(posts.get(i - 1).score >= posts.get(i).score);
        }
    }

    /**
     * Toolbar gives no direct handle on its navigation button, so the button is found through its
     * content description and the first match is clicked. get(0) throws if the toolbar has no
     * navigation button.
     */
    static void clickNavigation(AbsFeedActivity activity) {
        Toolbar toolbar = (Toolbar) view(activity, R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    /**
     * Goes through the navigation menu rather than tapping the drawer's views. The assert fails if
     * the id is absent or its action is not handled.
     */
    static void selectDrawerEntry(AbsFeedActivity activity, int id) {
        assertTrue(activity.mNavigationView.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Returns 0 when no item has that title, so callers treat 0 as "no entry". Titles match
     * exactly, so "Food" does not match "food".
     */
    static int drawerEntry(AbsFeedActivity activity, String title) {
        Menu menu = activity.mNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i).getItemId();
            }
        }
        return 0;
    }

    @Test
    public void drawerSwitchesFeedsAndTheFrontPageFollowsTheAccount() throws Exception {
        final MainActivity activity = launch();
        waitForPosts(activity, 25);
        clickNavigation(activity);
        waitUntil("the drawer", new Check() {
            @Override
            boolean done() {
                // Robolectric draws no frames: drawing runs the drawer's slide
                activity.getWindow().getDecorView().draw(
                        new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                return activity.mDrawerLayout.isDrawerOpen(GravityCompat.START);
            }
        });
        // While anonymous, the drawer has no Subscribed entry.
        assertEquals(0, drawerEntry(activity, "Subscribed"));

        selectDrawerEntry(activity, R.id.navigation_entry_all);
        assertEquals("All", text(activity, R.id.feed_select));
        // All spans more than the 3 subreddits of the default front page.
        assertTrue(subreddits(waitForPosts(activity, 25)).size() > 3);

        // Logged in: the user's multireddits are listed and the front page is the subscriptions
        login("alice");
        // The multireddits arrive asynchronously after login, so the drawer menu is polled until
        // the Food entry exists.
        waitUntil("the multireddits", new Check() {
            @Override
            boolean done() {
                return drawerEntry(activity, "Food") != 0;
            }
        });
        assertTrue(drawerEntry(activity, "Subscribed") != 0);
        selectDrawerEntry(activity, drawerEntry(activity, "Food"));
        assertEquals("food", text(activity, R.id.feed_select));
        // Food holds 18 posts from exactly two subreddits, cooking and pics. The header shows the
        // name in lower case.
        List<Post> posts = waitForPosts(activity, 18);
        assertTrue(subreddits(posts).containsAll(Arrays.asList("cooking", "pics")));
        assertEquals(2, subreddits(posts).size());

        selectDrawerEntry(activity, R.id.navigation_entry_subscribed);
        assertEquals("Subscribed", text(activity, R.id.feed_select));
        // Subscribed gives 23 posts from 4 subreddits.
        assertEquals(4, subreddits(waitForPosts(activity, 23)).size());

        // Switching back to anonymous changes the front page with no user action, so the header is
        // polled until it reads Defaults again.
        AccountManager.getInstance().setActiveAccount(AccountManager.ANONYMOUS_USERNAME);
        waitUntil("the defaults", new Check() {
            @Override
            boolean done() {
                return text(activity, R.id.feed_select).equals("Defaults");
            }
        });
        assertEquals(3, subreddits(waitForPosts(activity, 25)).size());
    }

    @Test
    public void enterSubredditLoadsTheTypedName() {
        MainActivity main = launch();
        // This entry starts SubFeedActivity rather than changing the current feed. The started
        // intent is taken from main's record and launched here.
        selectDrawerEntry(main, R.id.navigation_entry_enter_subreddit);
        SubFeedActivity activity = launch(SubFeedActivity.class,
                shadowOf(main).getNextStartedActivity());
        // Blank: nothing loads, the empty header field takes a name
        assertTrue(posts(activity).isEmpty());
        assertEquals(View.INVISIBLE, view(activity, R.id.progress_indicator).getVisibility());
        TextView field = (TextView) view(activity, R.id.feed_select);
        assertEquals("", field.getText().toString());
        assertTrue(activity.mFeedFragment.mFeedSelect.isFeedEditable());
        // and stays editable when a taller header is asked for, since it stays at full height
        activity.mFeedFragment.mFeedSelect.setCurrentHeight(Integer.MAX_VALUE);
        assertTrue(activity.mFeedFragment.mFeedSelect.isFeedEditable());
        // A sort chosen before the name loads nothing yet, then applies to it
        activity.mFeedFragment.mFeedSelect.setSelectedSortPosition(1);
        idle();
        assertEquals(View.INVISIBLE, view(activity, R.id.progress_indicator).getVisibility());

        field.setText("cooking");
        // IME_ACTION_GO submits the typed name. The sort picked earlier at position 1 now applies
        // and shows as "new", so the 8 cooking posts come newest first.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        List<Post> posts = waitForPosts(activity, 8);
        assertEquals(Collections.singletonList("cooking"), subreddits(posts));
        assertEquals("new", text(activity, R.id.sort_select));
        // Only the first and the last of the 8 posts are compared.
        assertTrue(posts.get(0).created_utc >= posts.get(7).created_utc);
    }

    @Test
    public void subredditLinkOpensTheSubFeedAndUpReturns() {
        MainActivity main = launch();
        List<Post> posts = waitForPosts(main, 25);
        // Tapping p06's row starts SubFeedActivity for cooking instead of opening a post page in
        // the pager.
        row(main, post(posts, "p06")).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubFeedActivity.class.getName(), intent.getComponent().getClassName());

        SubFeedActivity activity = launch(SubFeedActivity.class, intent);
        assertEquals("cooking", text(activity, R.id.feed_select));
        assertEquals(Collections.singletonList("cooking"),
                subreddits(waitForPosts(activity, 8)));
        // Up in SubFeedActivity finishes it and leaves MainActivity running.
        clickNavigation(activity);
        assertTrue(activity.isFinishing());
        assertFalse(main.isFinishing());
    }
}
