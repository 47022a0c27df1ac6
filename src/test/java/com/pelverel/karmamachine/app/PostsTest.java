/*
 * Exercises the post page that MainActivity shows in its pager over the feed, borrowing an AppTest
 * instance for launching and teardown. open launches the app once per test and taps a row. page
 * then finds the visible PostFragment after draw has advanced Robolectric's clock and drawn the
 * window. Comment rows are reached by id through ids and commentRow, and links are fired straight
 * on their spans. Started intents, shared text and clipboard text are read back from Robolectric's
 * application shadow. Tests that need a failing request start a login with an unknown code and end
 * it with AppTest's helpers.
 */
package com.pelverel.karmamachine.app;

import static com.pelverel.karmamachine.app.AppTest.endLogin;
import static com.pelverel.karmamachine.app.AppTest.idle;
import static com.pelverel.karmamachine.app.AppTest.post;
import static com.pelverel.karmamachine.app.AppTest.row;
import static com.pelverel.karmamachine.app.AppTest.startLogin;
import static com.pelverel.karmamachine.app.AppTest.waitForPosts;
import static com.pelverel.karmamachine.app.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.arkdown.text.CodeBlockSpan;
import com.pelverel.arkdown.text.StringLeadingSpan;
import com.pelverel.arkdown.text.StripeSpan;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.widget.CommentsLayout;
import com.pelverel.karmamachine.widget.CommentsRecyclerView;
import com.pelverel.karmamachine.widget.FeedAdapter;
import com.pelverel.karmamachine.widget.FeedAdapterTest;
import com.pelverel.karmamachine.widget.PreviewView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import rx.Observable;

/**
 * Jobs 9-23 through the launcher activity against the local server: the post page over the feed,
 * its web page, its comments and their links, votes and menus; then the comment sort rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    /**
     * Its launch, controllers and tearDown are reused here, so activities started by these tests
     * are destroyed and the account is reset after each one.
     */
    private final AppTest mApp = new AppTest();
    /**
     * Set by the first open (or by the vote test's own launch) and reused by later opens, so each
     * test works on a single feed. It is null until then.
     */
    private MainActivity mActivity;
    /**
     * Holds the 25 anonymous front-page posts, or the 23 after login in the vote test. post()
     * looks ids up in this list, and row() needs these exact objects.
     */
    private List<Post> mPosts;

    @After
    public void tearDown() {
        mApp.tearDown();
    }

    /** Draws the window a while: Robolectric draws no frames, and the pager and preview move on draws. */
    void draw() {
        // Forty passes of 20 ms move the clock 800 ms, drawing the window to a 1 by 1 bitmap on
        // each pass. Anything that needs longer is still moving when draw returns.
        for (int i = 0; i < 40; i++) {
            mActivity.getWindow().getDecorView().draw(
                    new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            idle();
        }
    }

    /** Launches the app and taps the post's row, or its comment count. */
    PostFragment open(String id, boolean comments) {
        // The first call launches the app and waits for the front page. Later calls reuse it, so
        // opens separated by back() tap rows of the same feed.
        if (mActivity == null) {
            mActivity = mApp.launch();
            mPosts = waitForPosts(mActivity, 25);
        }
        // With comments true, only the comment-count holder is clicked, which opens the comments
        // even for a link post. Otherwise the whole row is clicked.
        View row = row(mActivity, post(mPosts, id));
        (comments ? row.findViewById(R.id.a_comment_holder) : row).performClick();
        return page();
    }

    void back() {
        // draw lets the pager finish sliding back before the next check.
        mActivity.onBackPressed();
        draw();
    }

    /** The post page on screen. */
    PostFragment page() {
        draw();
        // The pager keeps neighbouring PostFragments alive, so the one on screen is picked by its
        // user-visible hint. The first one found with the hint set wins.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostFragment && fragment.getUserVisibleHint()) {
                return (PostFragment) fragment;
            }
        }
        throw new AssertionError("no post page");
    }

    static <T extends View> T child(PostFragment page, Class<T> type) {
        // Only direct children of the page's root are searched, so the class must sit at that
        // level, as PreviewView and CommentsRecyclerView do.
        ViewGroup layout = (ViewGroup) page.getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type);
    }

    static WebView web(PostFragment page) {
        return (WebView) page.getView().findViewById(R.id.webview);
    }

    /**
     * The page's root view is the CommentsLayout, and the status is one of its PREVIEW_ constants.
     */
    static int status(PostFragment page) {
        return ((CommentsLayout) page.getView()).getPreviewStatus();
    }

    /**
     * With preview true, the search stays inside the PreviewView, whose toolbar carries the
     * comments actions. Otherwise it returns the first toolbar in the page's tree, whose title and
     * menu follow the web page.
     */
    static Toolbar toolbar(PostFragment page, boolean preview) {
        return (Toolbar) (preview ? child(page, PreviewView.class) : page.getView())
                .findViewById(R.id.toolbar);
    }

    /** Taps the toolbar's navigation button. */
    void navigate(Toolbar toolbar) {
        // Uses the same content-description lookup as AppTest.clickNavigation, then draws so the
        // pager or preview finishes moving.
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        draw();
    }

    static void menu(PostFragment page, boolean preview, int id) {
        // Fails the test if the item is missing or unhandled. The idle runs whatever the action
        // posts.
        assertTrue(toolbar(page, preview).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    static FeedAdapter adapter(PostFragment page) {
        // The comments list reuses FeedAdapter, so its feed items are the comments and More rows
        // in display order.
        return (FeedAdapter) child(page, CommentsRecyclerView.class).getAdapter();
    }

    /** The ids of the comment rows (and "more" rows), in order. */
    static List<String> ids(PostFragment page) {
        List<String> ids = new ArrayList<>();
        FeedAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getFeedItemCount(); i++) {
            Thing thing = adapter.getFeedItem(i);
            // A More row is named by its count: a count of 28 gives "more28", and the "continue
            // this thread" row, with count 0, gives "more0".
            ids.add(thing instanceof More ? "more" + ((More) thing).count : thing.id);
        }
        return ids;
    }

    static List<String> waitForComments(final PostFragment page, final int count) {
        // On timeout, the error is rethrown with the ids actually present as its message and the
        // timeout as its cause, so a wrong count shows what did load.
        try {
            waitUntil(count + " comments", new AppTest.Check() {
                @Override
                boolean done() {
                    return ids(page).size() == count;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(ids(page).toString(), e);
        }
        return ids(page);
    }

    /** The row showing the comment (or more) with this id, scrolled into view. */
    static View commentRow(PostFragment page, String id) {
        RecyclerView list = child(page, CommentsRecyclerView.class);
        FeedAdapter adapter = adapter(page);
        // indexOf gives the position among feed items, which is shifted by the header count to get
        // the RecyclerView position. The idle lays out the scrolled list.
        int index = ids(page).indexOf(id);
        list.scrollToPosition(adapter.getHeaderItemCount() + index);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
            // Header rows use other holder types, hence the instanceof check. The row is matched
            // by identity with the adapter's item at that index, so a repeated id only ever finds
            // its first occurrence.
            if (holder instanceof FeedAdapter.ThingViewHolder
                    && ((FeedAdapter.ThingViewHolder) holder).getThing() == adapter.getFeedItem(index)) {
                return child;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps, or long-presses, the text's link to url as ArkDownMovementMethod does once a touch
     * lands on it: Robolectric lays text out without real glyph widths, so no touch can aim at it.
     */
    static void tapLink(TextView text, String url, boolean longPress) {
        // UrlClickSpan.onClick takes the long-press flag, so taps and long presses share one path.
        // Only the first span whose URL equals url exactly is clicked.
        Spanned spanned = (Spanned) text.getText();
        for (ArkDown.UrlClickSpan span : spanned.getSpans(0, spanned.length(),
                ArkDown.UrlClickSpan.class)) {
            if (span.getURL().equals(url)) {
                span.onClick(text, longPress);
                idle();
                return;
            }
        }
        fail("no link " + url);
    }

    /** Drags the row sideways (step > 0: to the right) and lets go. */
    static void swipe(View row, int step) {
        // In the vote test, a rightward drag votes up and a leftward drag votes down. The idle
        // runs the row's response to the release.
        FeedAdapterTest.swipe(row, 160, step);
        idle();
    }

    /** The activity started last, or null. */
    static Intent started() {
        // Each call takes an intent off Robolectric's record, so a second call does not return the
        // same intent again.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text a share chooser offers. */
    static String shared(Intent chooser) {
        // Shares are wrapped in a chooser, so the text is read from the inner intent's EXTRA_TEXT.
        // A plain intent fails the action check first.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
    }

    static String clip() {
        // Reads the text of the first item of the primary clip. If nothing has been copied there
        // is no clip, and this fails.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void tapOnAPostOpensItsPage() {
        // A link post: its web page under closed comments
        PostFragment page = open("p01", false);
        // The feed is pager item 0 and an opened post page is item 1.
        assertEquals(1, mActivity.mFeedPager.getCurrentItem());
        assertEquals(CommentsLayout.PREVIEW_CLOSED, status(page));
        assertEquals(post(mPosts, "p01").url, shadowOf(web(page)).getLastLoadedUrl());
        // The title is the host of the loaded URL, as it becomes example.com for the next link in
        // the web-page test.
        assertEquals("127.0.0.1", toolbar(page, false).getTitle().toString());

        // A self post: its comments, open
        back();
        page = open("p02", false);
        assertEquals(CommentsLayout.PREVIEW_OPEN, status(page));
        // about:blank means the web page is not loaded while the comments cover it.
        assertEquals("about:blank", shadowOf(web(page)).getLastLoadedUrl());
        // In the post's suggested sort (new), 10 levels deep, then a "continue this thread" row
        List<String> ids = waitForComments(page, 29);
        assertEquals(Arrays.asList("c08", "c07", "c06"), ids.subList(0, 3));
        // Of the 29 rows, positions 23 to 25 are c20, the continue row more0, and then c01.
        assertEquals(Arrays.asList("c20", "more0", "c01"), ids.subList(23, 26));
    }

    @Test
    public void commentCountOpensTheCommentsAndThePreviewClosesThem() {
        PostFragment page = open("p01", true);
        assertEquals(CommentsLayout.PREVIEW_OPEN, status(page));
        assertEquals("about:blank", shadowOf(web(page)).getLastLoadedUrl());
        // The preview's close button reveals the web page, which loads only now
        navigate(toolbar(page, true));
        assertEquals(CommentsLayout.PREVIEW_CLOSED, status(page));
        // Closing the preview is what first loads the post's URL.
        assertEquals(post(mPosts, "p01").url, shadowOf(web(page)).getLastLoadedUrl());
        // A tap on the closed preview card opens the comments again
        child(page, PreviewView.class).performClick();
        // The tap only takes effect once draw has moved the panel.
        draw();
        assertEquals(CommentsLayout.PREVIEW_OPEN, status(page));
    }

    @Test
    public void commentsPermalinkOpensThoseCommentsFocused() {
        // A post whose URL is a comments page: the comments load by article, locked open
        PostFragment page = open("p08", false);
        assertEquals(CommentsLayout.PREVIEW_OPEN, status(page));
        assertTrue(((CommentsLayout) page.getView()).isLocked());
        // in the post's suggested sort, as the spinner says
        assertEquals("c08", waitForComments(page, 29).get(0));
        assertEquals("New (suggested)", sort(page));
        // The page now holds the linked thread's post, p02, not p08, and shows its title.
        assertEquals("p02", page.getPost().id);
        assertEquals("The big thread: what are you working on?", page.getPost().title);

        // A link to one comment with context: its parents down to it, and its replies
        adapter(page).onUrlClick("/r/stubtalk/comments/p02/x/c14?context=2", null, page.getView());
        PostFragment focused = page();
        assertEquals(2, mActivity.mFeedPager.getCurrentItem());
        assertEquals(Arrays.asList("c12", "c13", "c14", "c15"), waitForComments(focused, 11).subList(0, 4));
    }

    @Test
    public void backUpAndSwipeReturnToTheFeed() {
        open("p01", false);
        back();
        // Back from a post page returns to the feed without finishing the activity.
        assertEquals(0, mActivity.mFeedPager.getCurrentItem());
        assertFalse(mActivity.isFinishing());

        PostFragment page = open("p01", false);
        navigate(toolbar(page, false));
        assertEquals(0, mActivity.mFeedPager.getCurrentItem());

        open("p01", false);
        View pager = mActivity.mFeedPager;
        // The gesture goes down near the left edge at x 2, makes twenty moves of 12 px every 50
        // ms, and lifts at x 242 after 1100 ms. That rightward drag of 240 px pages back to the
        // feed.
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, 200, 0));
        for (int i = 1; i <= 20; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE,
                    2 + i * 12, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, 242, 200, 0));
        draw();
        assertEquals(0, mActivity.mFeedPager.getCurrentItem());

        // The drawer closes first
        mActivity.mDrawerLayout.openDrawer(GravityCompat.START);
        draw();
        // With the drawer open, back only closes it: the activity keeps running.
        back();
        assertFalse(mActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void postToolbarActsOnTheWebPage() {
        PostFragment page = open("p01", false);
        WebView web = web(page);
        // The client's callbacks are invoked directly, since Robolectric's WebView loads nothing
        // itself.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link followed in the page stays in the WebView; the title follows the page
        String next = "https://example.com/next";
        // Returning true means the client took the URL and loaded it into the same WebView, which
        // shows as the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        // onPageStarted retitles the toolbar with the new page's host.
        client.onPageStarted(web, next, null);
        assertEquals("example.com", toolbar(page, false).getTitle().toString());
        // The page went back once: forward is offered (back needs two steps of history, which
        // Robolectric's WebView never reports)
        for (String url : Arrays.asList("about:blank", post(mPosts, "p01").url, next)) {
            // History becomes about:blank, the post URL, then next. After goBack,
            // doUpdateVisitedHistory is what refreshes the enabled states of the menu items.
            shadowOf(web).pushEntryToHistory(url);
        }
        web.goBack();
        client.doUpdateVisitedHistory(web, web.getUrl(), false);
        Menu menu = toolbar(page, false).getMenu();
        assertFalse(menu.findItem(R.id.action_back).isEnabled());
        assertTrue(menu.findItem(R.id.action_forward).isEnabled());
        menu(page, false, R.id.action_forward);
        // The shadow counts forward and refresh calls rather than performing them.
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        menu(page, false, R.id.action_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The URL is read once, since open, share and copy must all use the current page's
        // address.
        String url = web.getUrl();
        menu(page, false, R.id.action_open_in_browser);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        menu(page, false, R.id.action_share_link_address);
        assertEquals(url, shared(started()));
        menu(page, false, R.id.action_copy_link_address);
        assertEquals(url, clip());
    }

    @Test
    public void selfTextShowsAsMarkdown() {
        PostFragment page = open("p04", false);
        TextView body = (TextView) page.getView().findViewById(R.id.st_body);
        String text = body.getText().toString();
        // The rendered text keeps the words of headers and inline styles. The whole text is the
        // failure message.
        assertTrue(text, text.startsWith("Header one\n\nHeader two\n\nSome italic, bold, both, struck"));
        assertFalse(text.contains("*"));
        Spanned spanned = (Spanned) body.getText();
        for (Class<?> type : Arrays.asList(RelativeSizeSpan.class, StyleSpan.class,
                StrikethroughSpan.class, SuperscriptSpan.class, StringLeadingSpan.class,
                StripeSpan.class, CodeBlockSpan.class, TypefaceSpan.class)) {
            // Each span class must occur at least once in the body, and its name is the failure
            // message.
            assertTrue(type.getName(), spanned.getSpans(0, text.length(), type).length > 0);
        }
        // The body has exactly 5 URLSpans, one per link.
        assertEquals(5, spanned.getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void reloadAndRetryTheComments() {
        PostFragment page = open("p10", false);
        waitForComments(page, 3);
        // Kept to show the reload fetched fresh objects: the same 3 comments come back as new
        // instances.
        Thing first = adapter(page).getFeedItem(0);
        menu(page, true, R.id.action_reload);
        waitForComments(page, 3);
        assertNotSame(first, adapter(page).getFeedItem(0));

        Observable<AuthedAccount> login = startLogin();
        menu(page, true, R.id.action_reload);
        final View error = page.getView().findViewById(R.id.error_message);
        waitUntil("the error", new AppTest.Check() {
            @Override
            boolean done() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        endLogin(login);
        assertFalse(text(page.getView(), R.id.error_message_text).isEmpty());
        page.getView().findViewById(R.id.error_retry_button).performClick();
        waitForComments(page, 3);
        // After a successful retry, this error view ends GONE, whereas the feed's error view ends
        // INVISIBLE.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void tapOnACommentCollapsesItsThread() {
        PostFragment page = open("p02", false);
        waitForComments(page, 29);
        // Collapsing c02 hides its 9 descendants: 29 rows drop to 20, and c01 follows c02 directly
        // near the end.
        commentRow(page, "c02").performClick();
        idle();
        List<String> ids = ids(page);
        assertEquals(Arrays.asList("c02", "c01"), ids.subList(ids.size() - 5, ids.size() - 3));
        assertEquals(" (9 children)", text(commentRow(page, "c02"), R.id.c_collapsed));
        commentRow(page, "c02").performClick();
        idle();
        assertEquals(29, ids(page).size());
        // Counts: one reply and its own; no replies, no collapse
        commentRow(page, "c09").performClick();
        commentRow(page, "c08").performClick();
        // The c09 tap hides its one reply and the c08 tap hides nothing, so 29 rows become 28.
        idle();
        assertEquals(" (1 child)", text(commentRow(page, "c09"), R.id.c_collapsed));
        assertEquals(28, ids(page).size());
        // c02 is expanded again, so it shows no collapse label.
        assertEquals(View.GONE, commentRow(page, "c02").findViewById(R.id.c_collapsed).getVisibility());
    }

    @Test
    public void moreRowsLoadInPlaceOrOpenTheThread() {
        // "Continue this thread": the rest of the chain as a new comments page
        PostFragment page = open("p02", false);
        waitForComments(page, 29);
        // more0 does not load in place: it opens a new page on pager item 2. Back then returns to
        // the same fragment object.
        commentRow(page, "more0").performClick();
        PostFragment thread = page();
        assertEquals(2, mActivity.mFeedPager.getCurrentItem());
        assertEquals(Arrays.asList("c20", "c21", "c22", "c23"), waitForComments(thread, 4));
        back();
        assertEquals(page, page());

        // The server cuts a level past its limit into "N more": here the top level past 3
        Post post = new Post();
        post.id = "p02";
        post.setLimit(3);
        post.setSort(CommentSort.NEW);
        FeedAdapter adapter = adapter(page);
        adapter.clear();
        Listing listing = post.getComments().toBlocking().first();
        // The copy is taken before appendListing, so the same comments can be appended again after
        // the clear below.
        Listing again = new Listing(listing);
        adapter.appendListing(listing);
        idle();
        assertEquals(Arrays.asList("c08", "c07", "c06", "more28"), ids(page));
        View more = commentRow(page, "more28");
        assertEquals("28 more replies", text(more, R.id.m_text));

        // A load whose row leaves the list (the comments reload) ends with it: the row that comes
        // back shows nothing of it
        Observable<AuthedAccount> login = startLogin();
        // The load starts while the login makes calls fail, and the adapter is cleared before
        // endLogin. The failure therefore lands after its row has left the list.
        more.performClick();
        adapter.clear();
        endLogin(login);
        adapter.appendListing(again);
        idle();
        // The row is looked up again because the old view may have been recycled.
        more = commentRow(page, "more28");
        assertEquals("28 more replies", text(more, R.id.m_text));

        // A failed load says so on the row; a tap retries, and the replies take its place
        login = startLogin();
        more.performClick();
        // The progress indicator shows as soon as the tap lands, before any idle.
        assertEquals(View.VISIBLE, more.findViewById(R.id.m_progress_indicator).getVisibility());
        final View error = more.findViewById(R.id.m_error_image);
        waitUntil("the error", new AppTest.Check() {
            @Override
            boolean done() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        endLogin(login);
        assertTrue(text(more, R.id.m_text), text(more, R.id.m_text).endsWith("Tap to retry"));
        // The retry replaces the More row with its 28 replies, giving 3 + 28 = 31 rows, with c05
        // after c06 and then c30.
        commentRow(page, "more28").performClick();
        List<String> ids = waitForComments(page, 31);
        assertEquals(Arrays.asList("c06", "c05", "c30"), ids.subList(2, 5));
    }

    @Test
    public void votesBySwipeAndToolbarReachTheServer() throws Exception {
        // Launched directly here, since the first step needs the feed rather than a post page.
        mActivity = mApp.launch();
        mPosts = waitForPosts(mActivity, 25);
        // Anonymous: the login dialog instead of a vote
        swipe(row(mActivity, post(mPosts, "p01")), 10);
        // An anonymous swipe shows the loginDialog fragment. Dismissing it leaves the vote unset,
        // so likes stays null.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("loginDialog");
        dialog.dismiss();
        assertEquals(null, post(mPosts, "p01").likes);

        // A post swiped from the left edge: its score and arrow at once, and the server's vote
        AppTest.login("alice");
        // After login, the front page follows the account and holds 23 posts. The rows must be
        // found through these new Post objects.
        mPosts = waitForPosts(mActivity, 23);
        Post p01 = post(mPosts, "p01");
        int score = p01.score;
        swipe(row(mActivity, p01), 10);
        // The score view changes before the server answers. reloadFeed then shows what the server
        // stored.
        assertEquals(String.valueOf(score + 1), text(row(mActivity, p01), R.id.a_score));
        mPosts = reloadFeed();
        assertEquals(Boolean.TRUE, post(mPosts, "p01").likes);
        assertEquals(score + 1, (int) post(mPosts, "p01").score);
        // The same swipe again takes the vote back
        swipe(row(mActivity, post(mPosts, "p01")), 10);
        // Undoing restores the original score, and the reload shows likes back at null.
        assertEquals(String.valueOf(score), text(row(mActivity, post(mPosts, "p01")), R.id.a_score));
        mPosts = reloadFeed();
        assertEquals(null, post(mPosts, "p01").likes);

        // The comments toolbar votes for the post; a comment swiped from the right edge is down
        final PostFragment page = open("p23", false);
        waitForComments(page, 2);
        menu(page, true, R.id.action_upvote);
        // The first press switches the icon to the active drawable, checked through the resource
        // it was created from. The second press is not checked.
        assertEquals(R.drawable.ic_action_upvote_active, shadowOf(toolbar(page, true).getMenu()
                .findItem(R.id.action_upvote).getIcon()).getCreatedFromResId());
        menu(page, true, R.id.action_upvote);
        swipe(commentRow(page, "c38"), -10);
        // A downvote on c38 shows 6 points at once.
        assertTrue(text(commentRow(page, "c38"), R.id.c_info).contains(" 6 points"));
        menu(page, true, R.id.action_reload);
        // The reloaded comments are new objects, so the check waits for both rows and reads c38's
        // likes as the server sent them: FALSE for the downvote.
        waitUntil("the vote in new comments", new AppTest.Check() {
            @Override
            boolean done() {
                return ids(page).size() == 2 && Boolean.FALSE.equals(((Comment) adapter(page)
                        .getFeedItem(ids(page).indexOf("c38"))).likes);
            }
        });
        swipe(commentRow(page, "c38"), -10);
        // The same left swipe takes the downvote back, so 6 becomes 7 points.
        assertTrue(text(commentRow(page, "c38"), R.id.c_info).contains(" 7 points"));
    }

    List<Post> reloadFeed() {
        // Reloads the logged-in front page and returns the newly loaded Post objects. Rows must be
        // looked up through these, because row() matches by identity.
        AppTest.view(mActivity, R.id.action_reload).performClick();
        return waitForPosts(mActivity, 23);
    }

    @Test
    public void commentsMenuSharesAndOpensThePost() {
        PostFragment page = open("p01", false);
        menu(page, true, R.id.action_share_comments);
        // Sharing the comments sends the post's comments permalink, which is not the post's own
        // URL.
        assertEquals("http://www.reddit.com/r/pics/comments/p01/sunset_over_the_harbour/",
                shared(started()));
        menu(page, true, R.id.action_open_link_in_browser);
        // Opening the link starts an intent whose data is the post's URL.
        assertEquals(post(mPosts, "p01").url, started().getDataString());
        menu(page, true, R.id.action_share_link);
        assertEquals(post(mPosts, "p01").url, shared(started()));
    }

    @Test
    public void linksInTextOpenInTheAppOrElsewhere() {
        PostFragment page = open("p04", false);
        TextView body = (TextView) page.getView().findViewById(R.id.st_body);
        // A scheme no app takes: the "no app" dialog; one an app takes: that app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapLink(body, "tel:5551234", false);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("app_not_found")
                instanceof AppNotFoundDialogFragment);
        // With the check off again, any intent counts as started, so the mailto intent is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        tapLink(body, "mailto:me@example.com", false);
        assertEquals("mailto:me@example.com", started().getDataString());

        // Reddit links are the app's: a subreddit opens its screen (also when long-pressed, the
        // dialog offers the full address); a comments link, a comments page
        tapLink(body, "/r/cooking", false);
        assertEquals(SubFeedActivity.class.getName(), started().getComponent().getClassName());
        String thread = "/r/stubtalk/comments/p02/the_big_thread_what_are_you_working_on/";
        tapLink(body, thread, true);
        // For a relative link, the long-press dialog's title is the full https address.
        assertEquals("https://www.reddit.com" + thread, text(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), R.id.alertTitle));
        ShadowDialog.getLatestDialog().dismiss();
        tapLink(body, thread, false);
        // The comments link opens a new page for p02 on pager item 2. Back returns to the first
        // page object.
        assertEquals(2, mActivity.mFeedPager.getCurrentItem());
        assertEquals("p02", page().getPost().id);
        back();
        assertEquals(page, page());

        // A web link: the post's own web page, the comments slide away
        String url = post(mPosts, "p01").url.replace("sunset", "docs");
        tapLink(body, url, false);
        draw();
        assertEquals(CommentsLayout.PREVIEW_CLOSED, status(page));
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());

        // and stays so once the screen is recreated: the preview card opens and closes them
        mActivity = (MainActivity) mApp.mControllers.get(0).recreate().get();
        page = page();
        child(page, PreviewView.class).performClick();
        draw();
        assertEquals(CommentsLayout.PREVIEW_OPEN, status(page));
        navigate(toolbar(page, true));
        assertEquals(CommentsLayout.PREVIEW_CLOSED, status(page));
    }

    @Test
    public void longPressOnALinkOffersOpenCopyAndShare() {
        PostFragment page = open("p02", false);
        waitForComments(page, 29);
        String url = post(mPosts, "p01").url.replace("sunset", "project");
        // The dialog is reopened for each of its first three items. Between them they copy, share
        // and open the link, as checked below.
        for (int item = 0; item < 3; item++) {
            tapLink((TextView) commentRow(page, "c06").findViewById(R.id.c_body), url, true);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(url, text(dialog.getWindow().getDecorView(), R.id.alertTitle));
            dialog.getListView().performItemClick(null, item, item);
            idle();
        }
        assertEquals(url, clip());
        assertEquals(url, shared(started()));
        assertEquals(url, started().getDataString());
    }

    static String sort(PostFragment page) {
        return ((Spinner) page.getView().findViewById(R.id.ch_sort)).getSelectedItem().toString();
    }

    @Test
    public void commentSortComesFromPreferenceSuggestionLinkAndSpinner() {
        // The preference's sort; the post's suggested one unless the preference ignores it
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so both preferences are in place before the page opens.
        prefs.edit().putString("pref_defaultCommentSort", "OLD")
                .putBoolean("pref_ignoreSuggestedSort", true).commit();
        PostFragment page = open("p02", false);
        // The Old preference puts c01 first on p02 and orders p10 as c35, c37, c36.
        assertEquals("c01", waitForComments(page, 29).get(0));
        assertEquals("Old", sort(page));
        back();
        page = open("p10", false);
        assertEquals(Arrays.asList("c35", "c37", "c36"), waitForComments(page, 3));
        assertEquals("Old", sort(page));
        back();
        prefs.edit().putBoolean("pref_ignoreSuggestedSort", false).commit();
        page = open("p02", false);
        // With the suggestion honoured, p02's suggested new sort puts c08 first.
        assertEquals("c08", waitForComments(page, 29).get(0));
        assertEquals("New (suggested)", sort(page));

        // A link's sort is temporary: labelled so until the user picks another, which reloads
        adapter(page).onUrlClick("/r/stubtalk/comments/p02/x/?sort=top", null, page.getView());
        page = page();
        assertEquals("c03", waitForComments(page, 29).get(0));
        assertEquals("Top (temporary)", sort(page));
        Spinner spinner = (Spinner) page.getView().findViewById(R.id.ch_sort);
        // Position 2 is the suggested new sort, and position 4 is Old. Picking Old reloads the
        // comments with c01 first.
        assertEquals("New (suggested)", spinner.getItemAtPosition(2).toString());
        spinner.setSelection(4);
        idle();
        assertEquals("c01", waitForComments(page, 29).get(0));
        // After the pick, no entry is labelled temporary.
        assertEquals(Arrays.asList("Best", "Top", "New (suggested)", "Controversial", "Old"),
                labels(spinner).subList(0, 5));

        // The link's sort belongs to its post: one of another id drops it
        adapter(page).onUrlClick("/r/stubtalk/comments/p02/x/?sort=top", null, page.getView());
        page = page();
        waitForComments(page, 29);
        assertEquals("Top (temporary)", sort(page));
        // setPost with another post drops the link's sort: p10 loads its 3 comments, and the label
        // loses "(temporary)".
        child(page, CommentsRecyclerView.class).setPost(post(mPosts, "p10"));
        assertEquals(3, waitForComments(page, 3).size());
        assertEquals("Top", sort(page));
    }

    static List<String> labels(Spinner spinner) {
        // Reads every spinner entry in position order, labels included.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add(spinner.getItemAtPosition(i).toString());
        }
        return labels;
    }
}
