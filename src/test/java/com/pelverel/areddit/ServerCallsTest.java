/*
 * Robolectric tests that run client calls against the local ApiServer. They cover paging, top-sort
 * time windows, comment trees, votes, token refresh and revocation, the profile, and multireddit
 * and subreddit reloads. setUp starts the server and instantiates Reddit before each test. logIn
 * walks the server's authorize page over HTTP to get a code. observe registers mObserver, whose
 * callbacks append text to mEvents. Account events are asserted only after the main looper is
 * idled, and each test that observes unregisters mObserver at its end.
 */
package com.pelverel.areddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.accounts.Scope;
import com.pelverel.areddit.exceptions.RevokedTokenException;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Subreddit;
import com.pelverel.areddit.things.Thing;
import com.pelverel.stubs.ApiServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** areddit's own calls against the local API server (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private AccountManager mAccounts;
    /**
     * Each callback appends one entry, so tests compare the exact order and number of
     * notifications.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final AccountManager.AccountObserver mObserver = new AccountManager.SimpleAccountObserver() {
        @Override
        public void onAccountUpdated(AuthedAccount account) {
            mEvents.add("updated " + account.name);
        }

        @Override
        public void onAccountRemoved(AuthedAccount account, boolean wasRevoked) {
            mEvents.add("removed " + account.name + " revoked=" + wasRevoked);
        }
    };

    @Before
    public void setUp() throws IOException {
        // logIn also calls ApiServer.start to get the base URL, so a second call while the server
        // runs returns that address.
        ApiServer.start();
        Reddit.instantiate(RuntimeEnvironment.getApplication(), "test", "client", "app://redirect");
        mAccounts = AccountManager.getInstance();
    }

    @Test
    public void anonymousFrontPagePagesToTheEnd() {
        // Anonymous, so the front page comes from the SUBSCRIBED multireddit with no signed-in
        // account.
        mAccounts.setActiveAccount(AccountManager.ANONYMOUS_USERNAME);
        Multireddit front = new Multireddit(Multireddit.SUBSCRIBED);
        front.setLimit(10);
        Listing page = front.getMultiredditPosts().toBlocking().single();
        Set<String> names = new HashSet<>();
        // The first page is counted before the loop; each loadMore adds one until a page has no
        // after name.
        int pages = 1;
        while (true) {
            for (Thing thing : page.children) {
                // HashSet.add returns false on a repeat, so a post that appears on two pages fails
                // the test.
                assertTrue(names.add(thing.name));
                assertTrue(Arrays.asList("pics", "stubtalk", "cooking").contains(((Post) thing).subreddit));
            }
            if (page.after == null) {
                break;
            }
            page = front.loadMore().toBlocking().single();
            pages++;
        }
        // With limit 10, the server's front page spans exactly three pages.
        assertEquals(3, pages);
    }

    @Test
    public void topKeepsItsTimeWindow() {
        List<Thing> day = top(PostSort.TOP_DAY);
        // Tracks the oldest creation time in the day window; every all-time post missing from the
        // day list must be older than that.
        long oldest = Long.MAX_VALUE;
        for (int i = 0; i < day.size(); i++) {
            Post post = (Post) day.get(i);
            oldest = Math.min(oldest, post.created_utc);
            // Scores must never rise down the list, which is top order.
            assertTrue(i == 0 || post.score <= ((Post) day.get(i - 1)).score);
        }
        List<Thing> all = top(PostSort.TOP_ALL);
        // The all-time list must be longer, so the day window has filtered something out.
        assertTrue(!day.isEmpty() && all.size() > day.size());
        for (Thing thing : all) {
            assertTrue(day.contains(thing) || ((Post) thing).created_utc < oldest);
        }
    }

    @Test
    public void commentsFollowSortDepthLimitAndMore() {
        Post post = new Post();
        post.id = "p02";
        post.setSort(CommentSort.NEW);
        post.setDepth(3);
        post.setLimit(4);
        // Newest first, depth 3, limit 4: four top-level comments plus a trailing More make five
        // children.
        List<Thing> top = post.getComments().toBlocking().single().children;
        assertEquals("The big thread: what are you working on?", post.title);
        assertEquals(5, top.size());
        // Creation times fall strictly across the first four comments, which is NEW order.
        for (int i = 1; i < 4; i++) {
            assertTrue(((Comment) top.get(i)).created_utc < ((Comment) top.get(i - 1)).created_utc);
        }
        More more = (More) top.get(4);
        // The More's children are fetched with the post's fullname and the same sort.
        Listing rest = more.getChildren(post.name, CommentSort.NEW).toBlocking().single();
        assertEquals(4, rest.children.size());
        int count = 0;
        for (Thing thing : rest.children) {
            // Each comment counts itself plus its descendant count, so counts 0, 1, 0, 2 would sum
            // to 1+2+1+3 = 7; the sum must equal more.count.
            count += ((Comment) thing).count + 1;
        }
        assertEquals((int) more.count, count);

        // Continue this thread: two levels of context above c14, four levels deep.
        Post focused = new Post();
        focused.id = "p02";
        focused.setComment("c14");
        focused.setContext(2);
        focused.setDepth(4);
        // The first child is the top of the context chain, two levels above c14, and each level
        // must have exactly one reply.
        Thing thing = focused.getComments().toBlocking().single().children.get(0);
        for (String id : new String[]{"c12", "c13", "c14", "c15"}) {
            assertEquals(id, thing.id);
            assertEquals(1, ((Comment) thing).replies.children.size());
            thing = ((Comment) thing).replies.children.get(0);
        }
        // After four comment levels, the depth limit leaves a More with count 0 at level 4.
        assertEquals(0, (int) ((More) thing).count);
        assertEquals(4, (int) ((More) thing).level);
    }

    @Test
    public void voteChangesLikesAndScore() throws IOException {
        logIn("alice");
        Post post = firstPost("askstub");
        // Clearing the vote first means the up and down steps are measured from an unvoted score.
        post.removeVote().toBlocking().single();
        int score = post.score;
        post.upVote().toBlocking().single();
        // Each check fetches the post again, so it reads the server's stored likes and score
        // rather than the local object.
        assertEquals(Boolean.TRUE, firstPost("askstub").likes);
        assertEquals(score + 1, (int) firstPost("askstub").score);
        post.downVote().toBlocking().single();
        assertEquals(Boolean.FALSE, firstPost("askstub").likes);
        // Going from an up vote to a down vote ends one below the unvoted score, not two below the
        // upvoted one.
        assertEquals(score - 1, (int) firstPost("askstub").score);
        post.removeVote().toBlocking().single();
        assertNull(firstPost("askstub").likes);
        assertEquals(score, (int) firstPost("askstub").score);
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndRetried() throws IOException {
        logIn("alice");
        String accessToken = mAccounts.getActiveAccessToken();
        String refreshToken = mAccounts.getAccount("alice").access_info.refresh_token;
        observe();
        // The server expires the access token after observe, so the next request has to refresh
        // it.
        ApiServer.expire(accessToken);
        // The request still succeeds, so the refresh and retry happen inside the call.
        assertEquals("askstub", firstPost("askstub").subreddit);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one update event shows the account was refreshed once.
        assertEquals(Arrays.asList("updated alice"), mEvents);
        assertNotEquals(accessToken, mAccounts.getActiveAccessToken());
        // Only the access token changes; the refresh token stays the same.
        assertEquals(refreshToken, mAccounts.getAccount("alice").access_info.refresh_token);
        mAccounts.unregisterAccountObserver(mObserver);
    }

    @Test
    public void anObserverGoneBeforeItsNotificationRunsIsLeftOut() throws IOException {
        logIn("alice");
        observe();
        // The account switch leads to a notification that is still pending when mObserver is
        // unregistered, so idling must deliver nothing.
        mAccounts.setActiveAccount(AccountManager.ANONYMOUS_USERNAME);
        mAccounts.unregisterAccountObserver(mObserver);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void refusedRefreshRemovesTheAccountAsRevoked() throws IOException {
        logIn("bob");
        observe();
        // With its refresh token revoked, the refresh fails; materialize turns the error into a
        // notification so its Throwable can be read instead of thrown.
        ApiServer.revoke(mAccounts.getAccount("bob").access_info.refresh_token);
        Throwable error = Reddit.getHot(ListingPath.DEFAULT, new HashMap<String, String>())
                .materialize().toBlocking().last().getThrowable();
        assertTrue(error instanceof RevokedTokenException);
        shadowOf(Looper.getMainLooper()).idle();
        // The account is removed with wasRevoked true, and the active account falls back to
        // anonymous.
        assertEquals(Arrays.asList("removed bob revoked=true"), mEvents);
        assertNull(mAccounts.getAccount("bob"));
        assertEquals(AccountManager.ANONYMOUS_USERNAME, mAccounts.getActiveAccountName());
        mAccounts.unregisterAccountObserver(mObserver);
    }

    @Test
    public void signedInUserGetsMeMultisAndSubscriptions() throws Exception {
        AuthedAccount alice = logIn("alice");
        assertEquals(1520, (int) alice.link_karma);
        assertEquals(8342, (int) Reddit.getMe().toBlocking().single().comment_karma);
        // A profile fetched again revokes none of the tokens in use
        String accessToken = mAccounts.getActiveAccessToken();
        assertEquals(8342, (int) mAccounts.getMe().toBlocking().single().comment_karma);
        // The pause gives any token change started by the second profile fetch time to take effect
        // before the next request and comparison.
        Thread.sleep(500);
        assertEquals("askstub", firstPost("askstub").subreddit);
        assertEquals(accessToken, mAccounts.getActiveAccessToken());

        RedditStorage storage = RedditStorage.getInstance();
        // Clearing first makes the count of 2 depend only on what this test writes.
        storage.clearUserMultireddits("alice");
        for (Multireddit multi : Reddit.getMyMultireddits().toBlocking().single()) {
            storage.writeMultireddit(multi);
        }
        assertEquals(2, storage.getUserMultireddits("alice").size());
        // key_color is boxed; the food multireddit keeps its colour through write and read, while
        // night reads back as null.
        assertEquals(0xFFFF4500, (int) storage.readMultireddit("/user/alice/m/food").key_color);
        Multireddit night = new Multireddit("/user/alice/m/night").reload().toBlocking().single();
        storage.writeMultireddit(night);
        assertNull(storage.readMultireddit("/user/alice/m/night").key_color);
        assertEquals("latenight", storage.readMultireddit("/user/alice/m/night").subreddits.get(0).name);

        // The signed-in SUBSCRIBED multireddit lists the user's subscriptions as stubs, compared
        // as a set so order does not matter.
        Multireddit subscribed = new Multireddit(Multireddit.SUBSCRIBED).reload().toBlocking().single();
        Set<String> names = new HashSet<>();
        for (Multireddit.SubredditStub stub : subscribed.subreddits) {
            names.add(stub.name);
        }
        assertEquals(new HashSet<>(Arrays.asList("pics", "cooking", "askstub", "latenight")), names);
    }

    @Test
    public void subredditReloadGivesItsAboutOrTheFailure() {
        assertEquals("Recipes & kitchen tips", new Subreddit("cooking").reload().toBlocking().single().title);
        // An unknown subreddit gives an error notification rather than a result.
        assertTrue(new Subreddit("nosuchsub").reload().materialize().toBlocking().first().isOnError());
    }

    private List<Thing> top(PostSort sort) {
        Multireddit all = new Multireddit(Multireddit.ALL);
        all.setSort(sort);
        // Limit 100 fetches up to 100 posts in one page.
        all.setLimit(100);
        return all.getMultiredditPosts().toBlocking().single().children;
    }

    private Post firstPost(String subreddit) {
        // Fetched fresh on each call, so it reflects the server's current state.
        return (Post) new Subreddit(subreddit).getSubredditPosts().toBlocking().single().children.get(0);
    }

    private void observe() {
        // Idling first delivers what earlier steps such as logIn queued, and clearing drops
        // anything recorded, so only events after registration count.
        shadowOf(Looper.getMainLooper()).idle();
        mEvents.clear();
        mAccounts.registerAccountObserver(mObserver);
    }

    /** Signs in through the server's sign-in page, as the login dialog's web view does. */
    private AuthedAccount logIn(String user) throws IOException {
        // The scope list is empty and the state is st, which must come back unchanged in the
        // redirect.
        String url = mAccounts.getAuthorizeUrl(new Scope[0], "st");
        assertTrue(url.startsWith(ApiServer.start() + "/api/v1/authorize.compact?"));
        // Finds the allow link on the sign-in page whose href ends with this user's name.
        Matcher allow = Pattern.compile("href=\"([^\"]*&user=" + user + ")\"").matcher(read(url));
        assertTrue(allow.find());
        HttpURLConnection connection =
                (HttpURLConnection) new URL(ApiServer.start() + allow.group(1)).openConnection();
        // Redirects are not followed, so the Location header carrying the code and state can be
        // read without loading the redirect URI.
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        assertEquals("st", redirect.getQueryParameter("state"));
        AuthedAccount account =
                mAccounts.setNewActiveAccount(redirect.getQueryParameter("code")).toBlocking().single();
        assertEquals(user, account.name);
        return account;
    }

    private static String read(String url) throws IOException {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body throws NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
