/*
 * Drives MainActivity against the local API and sign-in server through the AppTest helpers,
 * covering login, denied and failed logins, switching accounts, removing them, refreshing tokens,
 * settings, and the login-status guard. Stored accounts outlive a test, so removeAccounts runs
 * before and after each one and leaves only the anonymous account. Logins follow one path: the
 * header is opened and expanded, add account shows the login dialog, the test fetches the sign-in
 * page its web view loaded, requests a link on it without following redirects, and hands the
 * Location to the dialog's WebViewClient. Most UI effects are asynchronous, so the tests wait on
 * conditions with waitUntil instead of asserting at once. The status helper asks the server
 * directly whether a token is still accepted.
 */
package com.pelverel.karmamachine.app;

import static com.pelverel.karmamachine.app.AppTest.drawerEntry;
import static com.pelverel.karmamachine.app.AppTest.idle;
import static com.pelverel.karmamachine.app.AppTest.post;
import static com.pelverel.karmamachine.app.AppTest.row;
import static com.pelverel.karmamachine.app.AppTest.subreddits;
import static com.pelverel.karmamachine.app.AppTest.view;
import static com.pelverel.karmamachine.app.AppTest.waitForPosts;
import static com.pelverel.karmamachine.app.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.RedditStorage;
import com.pelverel.areddit.accounts.AccessInfo;
import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.exceptions.LoginConflictException;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.things.Post;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.widget.AccountHeaderView;
import com.pelverel.karmamachine.widget.CommentsRecyclerView;
import com.pelverel.stubs.ApiServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.Observable;

/**
 * Jobs 24-28 (accounts and settings) and the silent token refresh through the launcher activity
 * against the local server. Logins go through the header's add-account button and the login
 * dialog, whose web view the test drives as the host would: it follows a link of the server's
 * sign-in page and hands the redirect to the dialog's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Launches the activity and is torn down in removeAccounts. The settings test adds its own
     * activity controller to mControllers.
     */
    private final AppTest mApp = new AppTest();
    /**
     * Set again from the singleton at every removeAccounts, so it is ready before each test body
     * runs.
     */
    private AccountManager mAccounts;

    /** Accounts are files that outlive a test: each test starts with the anonymous one only. */
    @Before
    @After
    public void removeAccounts() {
        mAccounts = AccountManager.getInstance();
        // Clears any CookieHandler installed by refreshFailingOnTheNetworkKeepsTheAccount, which
        // would otherwise go on failing token requests in later tests.
        CookieHandler.setDefault(null);
        // The app is torn down before account files are deleted. Only files named "authedAccount"
        // in each non-anonymous user's directory are removed.
        mApp.tearDown();
        for (AuthedAccount account : mAccounts.getAuthedAccountList()) {
            if (!account.name.equals(AccountManager.ANONYMOUS_USERNAME)) {
                RedditStorage.getInstance().deleteThingFromUserDir(account.name, "authedAccount");
            }
        }
    }

    private MainActivity launch() {
        return mApp.launch();
    }

    /** Launches, signs alice in and waits for her subscribed feed. */
    private MainActivity launchAsAlice() throws IOException {
        final MainActivity activity = launch();
        // The anonymous front page has 25 posts and alice's subscribed feed has 23. Waiting for
        // the first load keeps the login from racing it.
        waitForPosts(activity, 25);
        logIn(activity, "alice");
        waitForFeed(activity, "Subscribed", 23);
        return activity;
    }

    /** Draws the window: Robolectric draws no frames, and the drawer slides only when drawn. */
    private static boolean drawerOpen(MainActivity activity) {
        // Drawing the decor view into a 1x1 bitmap advances the drawer's slide, so isDrawerOpen
        // reflects where the animation has got to.
        activity.getWindow().getDecorView().draw(
                new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return activity.mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer and expands the account header. */
    private static void openHeader(final MainActivity activity) {
        AppTest.clickNavigation(activity);
        // performClick toggles the header, so it is clicked only when collapsed; clicking an
        // expanded header would close it again.
        if (!activity.mAccountHeader.isExpanded()) {
            activity.mAccountHeader.performClick();
        }
        // Both the drawer slide and the header expansion animate, so both are polled until done.
        waitUntil("the expanded header", new AppTest.Check() {
            @Override
            boolean done() {
                return drawerOpen(activity)
                        && activity.mAccountHeader.getState() == AccountHeaderView.STATE_EXPANDED;
            }
        });
    }

    /**
     * Taps add account in the expanded header, follows the sign-in page's link (an allow link for
     * a user, or deny) and hands its redirect to the login dialog's web view client.
     */
    private static void signIn(MainActivity activity, String link, boolean spoilCode)
            throws IOException {
        openHeader(activity);
        activity.findViewById(R.id.active_account_add_button).performClick();
        // Runs the queued work that adds the "loginDialog" fragment, so the lookup below finds it.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("loginDialog");
        WebView webView = (WebView) dialog.getView().findViewById(com.pelverel.areddit.R.id.webView);
        // Matches an href whose value ends with "&" plus link. For example, link "user=bob" picks
        // the allow link for bob, and "deny=1" picks the deny link. The link is put into the regex
        // as it stands, so it must hold no regex metacharacters.
        Matcher href = Pattern.compile("href=\"([^\"]*&" + link + ")\"")
                .matcher(read(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(href.find());
        // The href is a path resolved against the areddit.auth.host system property. With
        // redirects off, the Location header keeps the callback URL with its code or error, which
        // the app would otherwise never see.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("areddit.auth.host") + href.group(1)).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        // The client must claim the redirect by returning true. With spoilCode, "code=" becomes
        // "code=spoilt", so the code exchange fails and the app shows "Could not log in".
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                spoilCode ? redirect.replace("code=", "code=spoilt") : redirect));
        idle();
        // The login dialog removes itself once it has the redirect, whatever its outcome.
        assertFalse(dialog.isAdded());
    }

    private static void logIn(final MainActivity activity, final String user) throws IOException {
        signIn(activity, "user=" + user, false);
        // Waits for both the account manager and the collapsed header, which lists only the active
        // account, to show the new user.
        waitUntil(user + " active", new AppTest.Check() {
            @Override
            boolean done() {
                return user.equals(AccountManager.getInstance().getActiveAccountName())
                        && headerRows(activity).equals(Collections.singletonList(user));
            }
        });
    }

    private static void waitForClosedDrawer(final MainActivity activity) {
        waitUntil("the closed drawer", new AppTest.Check() {
            @Override
            boolean done() {
                return !drawerOpen(activity);
            }
        });
    }

    private static String read(String url) throws IOException {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole response a single token, so next() returns the
            // full page.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /**
     * The server's answer to a token: an API call with an access token, or a refresh with a
     * refresh token.
     */
    private static int status(String token, boolean refresh) throws IOException {
        // A refresh POSTs to the auth host's access_token endpoint; otherwise it GETs /api/v1/me
        // on the API host with the bearer token. In these tests 200 means accepted, a refused
        // refresh gives 400, and a refused access token gives 401.
        HttpURLConnection connection = (HttpURLConnection) new URL(refresh
                ? System.getProperty("areddit.auth.host") + "/api/v1/access_token"
                : System.getProperty("areddit.api.host") + "/api/v1/me").openConnection();
        if (refresh) {
            // Basic credentials are the client id with an empty secret. NO_WRAP keeps the encoded
            // value on one header line.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (Reddit.getInstance().getClientId() + ":").getBytes(), Base64.NO_WRAP));
            // Setting doOutput and writing a body turns the request into a form POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(
                    ("grant_type=refresh_token&refresh_token=" + token).getBytes());
        } else {
            connection.setRequestProperty("Authorization", "bearer " + token);
        }
        return connection.getResponseCode();
    }

    /** The names on the header's account rows, top down. */
    private static List<String> headerRows(MainActivity activity) {
        // The account list is the header's first child.
        RecyclerView list = (RecyclerView) activity.mAccountHeader.getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            // Rows leaving or entering during an animation have NO_POSITION and are skipped, so
            // only bound rows are counted.
            if (title != null
                    && list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first row whose title equals the name, and fails the test with an AssertionError
     * if none does.
     */
    private static View headerRow(MainActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.mAccountHeader.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no header row " + name);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar on screen, or null. */
    private static String snackbar(MainActivity activity) {
        // The snackbar_text view exists only while a snackbar is shown, so null means none is on
        // screen.
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void waitForFeed(final MainActivity activity, final String title,
                                    final int count) {
        waitUntil(title, new AppTest.Check() {
            @Override
            boolean done() {
                // Both title and count must match, since the feed title can change before the new
                // posts have loaded.
                return AppTest.text(activity, R.id.feed_select).equals(title)
                        && AppTest.posts(activity).size() == count;
            }
        });
    }

    @Test
    public void logInShowsTheUserInTheHeaderDrawerAndFrontPage() throws IOException {
        final MainActivity activity = launch();
        waitForPosts(activity, 25);
        assertEquals(Collections.singletonList("Anonymous"), headerRows(activity));
        // The anonymous account shows a prompt in place of karma, and the profile entry is hidden.
        assertEquals("Log in to vote", text(activity, R.id.active_account_score).trim());
        assertFalse(activity.mNavigationView.getMenu().findItem(R.id.navigation_entry_profile)
                .isVisible());

        logIn(activity, "alice");
        // The score line shows link karma 1,520 and comment karma 8,342 with grouping separators.
        assertTrue(text(activity, R.id.active_account_score).matches(".*1,520 .* 8,342"));
        waitForFeed(activity, "Subscribed", 23);
        assertEquals(4, subreddits(AppTest.posts(activity)).size());
        waitUntil("the multireddits", new AppTest.Check() {
            @Override
            boolean done() {
                // drawerEntry returns 0 while no menu item has that title, so this waits for
                // alice's two multireddits to be added.
                return drawerEntry(activity, "Food") != 0 && drawerEntry(activity, "Night") != 0;
            }
        });
        assertTrue(drawerEntry(activity, "Subscribed") != 0);
        assertTrue(activity.mNavigationView.getMenu().findItem(R.id.navigation_entry_profile)
                .isVisible());
        waitForClosedDrawer(activity);

        // Stored: the account with both tokens the server accepts, and its multireddits
        AuthedAccount alice = mAccounts.getAccount("alice");
        assertEquals(8342, (int) alice.comment_karma);
        // The stored tokens are checked directly against the server, so they must be live tokens
        // and not mere copies.
        assertEquals(200, status(alice.access_info.access_token, false));
        assertEquals(200, status(alice.access_info.refresh_token, true));
        assertEquals(2, RedditStorage.getInstance().getUserMultireddits("alice").size());
    }

    @Test
    public void deniedOrFailedLoginOffersARetry() throws IOException {
        final MainActivity activity = launch();
        waitForPosts(activity, 25);
        // The deny link returns an error redirect. The app then shows a snackbar with Retry and
        // stays logged out.
        signIn(activity, "deny=1", false);
        idle();
        assertEquals("Access was denied", snackbar(activity));
        assertEquals("Retry", text(activity, R.id.snackbar_action));
        assertEquals(AccountManager.LoginStatus.LOGGED_OUT, mAccounts.getLoginStatus());

        // A spoilt code makes the token exchange fail, so bob is never stored and the anonymous
        // account stays active.
        signIn(activity, "user=bob", true);
        waitUntil("the error", new AppTest.Check() {
            @Override
            boolean done() {
                return "Could not log in".equals(snackbar(activity));
            }
        });
        assertEquals(AccountManager.ANONYMOUS_USERNAME, mAccounts.getActiveAccountName());
        assertNull(mAccounts.getAccount("bob"));
        // Retry opens the login dialog again.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
    }

    @Test
    public void switchAccountsAndBrowseAnonymously() throws IOException {
        final MainActivity activity = launchAsAlice();
        // Logging in bob while alice is active keeps both accounts, and the expanded header lists
        // the stored ones in name order.
        logIn(activity, "bob");
        openHeader(activity);
        assertEquals(Arrays.asList("alice", "bob"), headerRows(activity));
        // Picking another row makes it active, collapses the header to one row and closes the
        // drawer before her feed loads.
        headerRow(activity, "alice").performClick();
        waitUntil("alice active", new AppTest.Check() {
            @Override
            boolean done() {
                return headerRows(activity).equals(Collections.singletonList("alice"));
            }
        });
        assertEquals("alice", mAccounts.getActiveAccountName());
        waitForClosedDrawer(activity);
        waitForFeed(activity, "Subscribed", 23);
        assertTrue(drawerEntry(activity, "Food") != 0);

        openHeader(activity);
        // Browsing anonymously only changes the active account: both stored accounts are kept, and
        // the multireddit entries and profile item disappear.
        activity.findViewById(R.id.active_account_anonymous_button).performClick();
        waitUntil("anonymous", new AppTest.Check() {
            @Override
            boolean done() {
                return headerRows(activity).equals(Collections.singletonList("Anonymous"));
            }
        });
        waitForClosedDrawer(activity);
        waitForFeed(activity, "Defaults", 25);
        assertEquals(0, drawerEntry(activity, "Food"));
        assertFalse(activity.mNavigationView.getMenu().findItem(R.id.navigation_entry_profile)
                .isVisible());
        assertNotNull(mAccounts.getAccount("alice"));
        assertNotNull(mAccounts.getAccount("bob"));
    }

    /** Taps the (x) on the account's header row and confirms the logout dialog. */
    private static void removeAccount(MainActivity activity, String name) {
        // Clicking the remove button opens a confirmation, whose positive button is taken from the
        // latest dialog Robolectric recorded.
        headerRow(activity, name).findViewById(R.id.remove_user_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Removes the account through its row and waits until the header lists only the given row. */
    private void removeAccountLeaving(final MainActivity activity, final String name,
            final String remainingRow) {
        // Waits until the account is gone from the manager and the header shows only the remaining
        // row, because removal finishes asynchronously.
        removeAccount(activity, name);
        waitUntil(name + " removed", new AppTest.Check() {
            @Override
            boolean done() {
                return mAccounts.getAccount(name) == null
                        && headerRows(activity).equals(Collections.singletonList(remainingRow));
            }
        });
    }

    @Test
    public void removeAccountsWithTheirX() throws IOException {
        final MainActivity activity = launchAsAlice();
        logIn(activity, "bob");
        // The tokens are taken before removal, because the account object is deleted with it.
        AccessInfo alice = mAccounts.getAccount("alice").access_info;
        AccessInfo bob = mAccounts.getAccount("bob").access_info;
        openHeader(activity);
        removeAccountLeaving(activity, "alice", "bob");
        // Removal revokes both tokens on the server, so the refresh is refused with 400 and the
        // access token with 401.
        assertEquals(400, status(alice.refresh_token, true));
        assertEquals(401, status(alice.access_token, false));
        assertEquals("bob", mAccounts.getActiveAccountName());
        // Removing an account that is not active leaves the drawer open and bob active.
        assertTrue(drawerOpen(activity));

        // The active account: anonymous browsing and a closed drawer follow
        removeAccountLeaving(activity, "bob", "Anonymous");
        assertEquals(AccountManager.ANONYMOUS_USERNAME, mAccounts.getActiveAccountName());
        waitForClosedDrawer(activity);
        assertEquals(400, status(bob.refresh_token, true));
        assertEquals(401, status(bob.access_token, false));
        waitForFeed(activity, "Defaults", 25);
    }

    @Test
    public void refusedRefreshTokenSignsTheAccountOut() throws IOException {
        final MainActivity activity = launchAsAlice();
        // Once the server refuses alice's refresh token, a reload ends in the expired-session
        // dialog, the account's deletion and a return to anonymous browsing.
        ApiServer.revoke(mAccounts.getAccount("alice").access_info.refresh_token);
        view(activity, R.id.action_reload).performClick();
        waitUntil("the expired session dialog", new AppTest.Check() {
            @Override
            boolean done() {
                return activity.getSupportFragmentManager()
                        .findFragmentByTag("expired_logout_account") != null;
            }
        });
        assertNull(mAccounts.getAccount("alice"));
        assertEquals(AccountManager.ANONYMOUS_USERNAME, mAccounts.getActiveAccountName());
        waitForFeed(activity, "Defaults", 25);
        assertEquals(Collections.singletonList("Anonymous"), headerRows(activity));
    }

    @Test
    public void expiredAccessTokenIsRefreshedUnseen() throws IOException {
        final MainActivity activity = launchAsAlice();
        AccessInfo expired = mAccounts.getAccount("alice").access_info;
        // The server now rejects the access token. The reload clears the list at once, and the
        // posts return only after a refresh that the user never sees.
        ApiServer.expire(expired.access_token);
        view(activity, R.id.action_reload).performClick();
        assertTrue(AppTest.posts(activity).isEmpty());
        waitForPosts(activity, 23);
        assertEquals(View.INVISIBLE, view(activity, R.id.error_message).getVisibility());
        AccessInfo refreshed = mAccounts.getAccount("alice").access_info;
        // The refresh issues a new access token but keeps the refresh token, and shows neither an
        // error view nor a snackbar.
        assertNotEquals(expired.access_token, refreshed.access_token);
        assertEquals(expired.refresh_token, refreshed.refresh_token);
        assertEquals(200, status(refreshed.access_token, false));
        assertNull(snackbar(activity));
    }

    /**
     * Searches the view tree depth first and returns the first CommentsRecyclerView found, or null
     * if there is none.
     */
    private static CommentsRecyclerView comments(View view) {
        if (view instanceof CommentsRecyclerView) {
            return (CommentsRecyclerView) view;
        }
        // The instanceof test in the loop condition means views that are not ViewGroups return
        // null without recursing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CommentsRecyclerView found = comments(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsChooseTheCommentSortOfTheNextCommentsPage() {
        final MainActivity activity = launch();
        List<Post> posts = waitForPosts(activity, 25);
        AppTest.selectDrawerEntry(activity, R.id.navigation_entry_settings);
        // Robolectric does not start activities itself, so the settings activity is built from the
        // intent MainActivity recorded as started.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(
                SettingsActivity.class, shadowOf(activity).getNextStartedActivity());
        mApp.mControllers.add(controller);
        ListView list = (ListView) controller.setup().get().findViewById(android.R.id.list);
        // Default comment sort: its list dialog, then Top; then tick "ignore suggested sort"
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // Item 1 of the sort list dialog is Top. The second preference row is the "ignore
        // suggested sort" checkbox.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals("Top", ((Preference) list.getAdapter().getItem(0)).getSummary());
        // The checkbox is stored under pref_ignoreSuggestedSort in the default shared preferences.
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("pref_ignoreSuggestedSort", false));
        controller.get().finish();

        // p02 suggests sorting by new
        row(activity, post(posts, "p02")).findViewById(R.id.a_comment_holder).performClick();
        waitUntil("the comments", new AppTest.Check() {
            @Override
            boolean done() {
                return comments(activity.getWindow().getDecorView()) != null;
            }
        });
        // With the suggested sort ignored, the default Top wins over the sort that p02 suggests.
        assertEquals(CommentSort.TOP, comments(activity.getWindow().getDecorView()).getSort());
    }

    @Test
    public void serviceCallsFailWhileALoginRuns() {
        // While this login runs, a listing request ends in a LoginConflictException.
        // materialize().last() yields the terminal notification, so its throwable is read without
        // an exception being thrown.
        Observable<AuthedAccount> login = mAccounts.setNewActiveAccount("unknown");
        assertTrue(Reddit.getHot(ListingPath.DEFAULT, new HashMap<String, String>()).materialize()
                .toBlocking().last().getThrowable() instanceof LoginConflictException);
        // The login for an account that does not exist ends in an error, after which the status is
        // LOGGED_OUT again and the same request returns 25 posts.
        assertNotNull(login.materialize().toBlocking().last().getThrowable());
        assertEquals(AccountManager.LoginStatus.LOGGED_OUT, mAccounts.getLoginStatus());
        assertEquals(25, Reddit.getHot(ListingPath.DEFAULT, new HashMap<String, String>())
                .toBlocking().single().children.size());
    }

    @Test
    public void logoutOfAnAccountWithoutTokensIsRefused() {
        // The stored account has a name but no access_info. Removing it gives a "Could not log
        // out" toast and keeps the account and its row.
        AuthedAccount carol = new AuthedAccount();
        carol.name = "carol";
        RedditStorage.getInstance().writeThingToUserDir("carol", "authedAccount", carol);
        final MainActivity activity = launch();
        openHeader(activity);
        removeAccount(activity, "carol");
        assertEquals("Could not log out", ShadowToast.getTextOfLatestToast());
        assertNotNull(mAccounts.getAccount("carol"));
        assertTrue(headerRows(activity).contains("carol"));
    }

    @Test
    public void refreshFailingOnTheNetworkKeepsTheAccount() throws IOException {
        final MainActivity activity = launchAsAlice();
        AccessInfo tokens = mAccounts.getAccount("alice").access_info;
        ApiServer.expire(tokens.access_token);
        // The token host cannot be reached: the request fails before it is sent
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers)
                    throws IOException {
                // HttpURLConnection asks the default CookieHandler for headers before it sends a
                // request, so throwing for the token path makes only the refresh fail, as a
                // network error would.
                if (uri.getPath().equals("/api/v1/access_token")) {
                    throw new IOException("no network");
                }
                // Other requests get no extra headers and proceed.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        view(activity, R.id.action_reload).performClick();
        final View error = view(activity, R.id.error_message);
        waitUntil("the error", new AppTest.Check() {
            @Override
            boolean done() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        // A refresh that fails on the network shows the offline error but keeps alice active with
        // her refresh token, and opens no expired-session dialog.
        assertEquals("No internet connection.", AppTest.text(activity, R.id.error_message_text));
        assertEquals("alice", mAccounts.getActiveAccountName());
        assertEquals(tokens.refresh_token, mAccounts.getAccount("alice").access_info.refresh_token);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("expired_logout_account"));

        // Removing the handler lets the retry refresh the token and load her 23 posts.
        CookieHandler.setDefault(null);
        view(activity, R.id.error_retry_button).performClick();
        waitForPosts(activity, 23);
    }
}
