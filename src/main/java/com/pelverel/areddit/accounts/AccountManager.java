/*
 * Keeps the account whose tokens API calls use, with a reserved anonymous account as fallback.
 * Each account is stored per user through RedditStorage, and the active name is kept in
 * SharedPreferences. Sign-in trades an authorization code for tokens in setNewActiveAccount, then
 * loads the user through getMe, which saves the account and revokes tokens it replaced.
 * mLoginStatus gates most work: while LOGGING_IN, account switches are ignored, token refresh
 * throws, and the active token and name read as null. Changes reach registered AccountObservers
 * through an AccountObservable.
 */
package com.pelverel.areddit.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.RedditParser;
import com.pelverel.areddit.RedditStorage;
import com.pelverel.areddit.service.RedditService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;

/**
 * A process-wide singleton; getInstance builds it lazily from the Reddit context, so Reddit must
 * be created before the first call.
 */
public class AccountManager {
    private static final String TAG = AccountManager.class.getSimpleName();
    private static AccountManager sInstance;

    /**
     * Reserved name of the account that holds app-only tokens and is active whenever no user is;
     * revokeToken and so both logout paths refuse it.
     */
    public static final String ANONYMOUS_USERNAME = "$anonymous";

    /**
     * Name of the file each account is stored under inside its user directory; package-private so
     * AuthedAccount reads and writes the same file.
     */
    static final String AUTH_ACCT_FILENAME = "authedAccount";
    private static final String STORAGE_PREF = "com.pelverel.areddit.accounts.AccountManager";
    private static final String PREF_ACTIVE_ACCOUNT = "activeUserName";
    /**
     * Returned by getAuthorizeUrl when the URI cannot be built.
     */
    private static final String ABOUT_BLANK = "about:blank";

    private SharedPreferences mPreferences;
    private RedditStorage mStorage;
    /**
     * The live account record. getMe and refreshActiveToken change it in place. During sign-in it
     * first holds the anonymous account, then a bare account carrying only the new tokens.
     */
    private AuthedAccount mActiveAccount;
    private AuthRedditService mService;
    private GetMeService mGetMeService;
    /**
     * Null until the constructor's first setActiveAccount sets it.
     */
    private LoginStatus mLoginStatus;
    private AccountObservable mObservable = new AccountObservable();

    public enum LoginStatus {
        LOGGED_IN, LOGGED_OUT, LOGGING_IN
    }

    /**
     * Reddit.getInstance is called first only to turn its IllegalStateException into a clearer
     * one; synchronized so concurrent first calls build a single instance.
     */
    public static synchronized AccountManager getInstance() {
        try {
            Reddit.getInstance();
        } catch (IllegalStateException e) {
            throw new IllegalStateException("The Reddit instance must have been " +
                    "instantiated first", e);
        }
        if (sInstance == null) {
            sInstance =  new AccountManager(Reddit.getInstance().getContext());
        }
        return sInstance;
    }

    /**
     * Token endpoint calls go through an adapter that adds HTTP Basic auth. Loading the active
     * account happens last, so its status and active-account notices go to an empty observer list,
     * since no caller can hold the instance yet.
     */
    private AccountManager(Context context) {
        mStorage = RedditStorage.getInstance();
        mPreferences = context.getSharedPreferences(STORAGE_PREF, Context.MODE_PRIVATE);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(AuthRedditService.ENDPOINT)
                .setRequestInterceptor(new HttpBasicAuthInterceptor())
                .build();
        mService = restAdapter.create(AuthRedditService.class);

        loadActiveAccountFromStorage();
    }

    /**
     * Falls back to the anonymous account when no name is saved or the saved name has no stored
     * file. The anonymous account is created and saved without an update notice if it is missing,
     * so setActiveAccount can find it.
     */
    private void loadActiveAccountFromStorage() {
        String activeAccountName = mPreferences.getString(PREF_ACTIVE_ACCOUNT, null);
        if (activeAccountName == null || getAccountFromStorage(activeAccountName) == null) {
            AuthedAccount anonymousAcct = getAccountFromStorage(ANONYMOUS_USERNAME);
            if (anonymousAcct == null) {
                anonymousAcct = new AuthedAccount();
                anonymousAcct.name = ANONYMOUS_USERNAME;
                anonymousAcct.save(false);
            }
            activeAccountName = ANONYMOUS_USERNAME;
        }
        setActiveAccount(activeAccountName);
    }

    /**
     * Builds the compact authorize page URL on the auth host with a permanent duration and
     * uniqueKey as the state parameter. Scopes are joined by commas: two scopes whose strings are
     * a and b give scope=a,b. The multi-argument URI constructor percent-encodes characters not
     * allowed in a query.
     */
    public String getAuthorizeUrl(Scope[] scopes, String uniqueKey) {
        String url = ABOUT_BLANK;
        try {
            StringBuilder scopeBuilder = new StringBuilder();
            for (int i = 0; i < scopes.length; i++) {
                scopeBuilder.append(scopes[i].toString());
                if (i < scopes.length - 1) {
                    scopeBuilder.append(',');
                }
            }
            String query = "client_id=" + Reddit.getInstance().getClientId() +
                    "&response_type=code&state=" + uniqueKey + "&redirect_uri=" +
                    Reddit.getInstance().getRedirectUri() + "&duration=permanent&scope=" +
                    scopeBuilder;
            URI host = URI.create(AuthRedditService.ENDPOINT);
            URI uri = new URI(host.getScheme(), host.getAuthority(), "/api/v1/authorize.compact",
                    query, null);
            // toASCIIString also escapes non-ASCII characters, so the result is a plain ASCII URL.
            url = uri.toASCIIString();
        } catch (URISyntaxException e) {
            // Return default url
        }
        return url;
    }

    /**
     * Quickly launches a reddit login dialog fragment with the given scopes.
     * @param scopes    An array of scopes that the user will be asked to approve. The identity
     *                  scope is added by default.
     * @param manager   The <code>FragmentManager</code> on which to display the login dialog.
     */
    public void launchLoginDialog(Scope[] scopes, FragmentManager manager) {
        // ArrayUtils.add returns a new array, so the caller's array is left unchanged.
        if (!ArrayUtils.contains(scopes, Scope.IDENTITY)) {
            scopes = ArrayUtils.add(scopes, Scope.IDENTITY);
        }

        // Launch login dialog with new scopes
        LoginDialogFragment.newInstance(scopes)
                .show(manager, "loginDialog");
    }

    /**
     * Exchanges an authorization code for tokens, then loads the user with getMe and makes that
     * user active. The status change and the account swap below happen on this call; the token
     * request itself runs when the result is subscribed. Because the status is LOGGING_IN, getMe
     * calls the me endpoint directly with the new bearer token instead of Reddit.getMe.
     */
    public Observable<AuthedAccount> setNewActiveAccount(String authResult) {
        // Kept so the previous account and status can be restored if any step fails.
        final AuthedAccount backupAccount = mActiveAccount;
        setLoginStatus(LoginStatus.LOGGING_IN);
        // Parks the anonymous account as active while waiting; meanwhile getActiveAccessToken and
        // getActiveAccountName return null.
        mActiveAccount = getAccountFromStorage(ANONYMOUS_USERNAME);

        return mService.getAccessToken(GrantType.AUTHORIZATION_CODE, authResult,
                Reddit.getInstance().getRedirectUri())
            .lift(new Observable.Operator<AuthedAccount, AccessInfo>() {
                @Override
                public Subscriber<? super AccessInfo> call(final Subscriber<? super AuthedAccount> subscriber) {
                    // Completion of the token request is not forwarded. The downstream completes
                    // when the nested getMe completes, which comes later.
                    return new Subscriber<AccessInfo>() {
                        @Override
                        public void onCompleted() {}
                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }
                        @Override
                        public void onNext(AccessInfo accessInfo) {
                            // getMe reads its token from mActiveAccount.access_info, so this bare
                            // account must carry the new tokens before that call.
                            mActiveAccount = new AuthedAccount();
                            mActiveAccount.access_info = accessInfo;
                            getMe().subscribe(new Observer<AuthedAccount>() {
                                @Override
                                public void onCompleted() {
                                    subscriber.onCompleted();
                                }
                                @Override
                                public void onError(Throwable e) {
                                    subscriber.onError(e);
                                }
                                @Override
                                public void onNext(AuthedAccount acct) {
                                    // The status must leave LOGGING_IN before
                                    // setActiveAccountInternal, which otherwise ignores the call.
                                    // isNew true marks this as a fresh sign-in for observers.
                                    setLoginStatus(LoginStatus.LOGGED_IN);
                                    setActiveAccountInternal(acct.name, true);
                                    subscriber.onNext(acct);
                                }
                            });
                        }
                    };
                }
            })
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Restores the account saved at the start and picks the status from its name.
                    // This also runs for getMe failures, because they are forwarded into this
                    // chain through subscriber.onError.
                    mActiveAccount = backupAccount;
                    LoginStatus status = mActiveAccount.name.equals(ANONYMOUS_USERNAME) ?
                            LoginStatus.LOGGED_OUT : LoginStatus.LOGGED_IN;
                    setLoginStatus(status);
                }
        });
    }

    /**
     * Switches to a stored account by name. Throws IllegalArgumentException if no such account is
     * stored, and does nothing while a sign-in is in progress.
     */
    public void setActiveAccount(String accountName) {
        setActiveAccountInternal(accountName, false);
    }

    private void setActiveAccountInternal(String accountName, boolean isNew) {
        if (mLoginStatus == LoginStatus.LOGGING_IN) {
            Log.w(TAG, "setActiveAccount(String) called with account name " +
                    accountName + " while a user is still in the process of logging in. Ignoring.");
            return;
        }
        String preferenceActiveAcct = mPreferences.getString(PREF_ACTIVE_ACCOUNT, null);
        // Work is done if either the in-memory account or the saved preference differs from the
        // name. A match in memory with a stale preference still rewrites the preference and
        // notifies.
        if (mActiveAccount == null || !mActiveAccount.name.equals(accountName)
                || preferenceActiveAcct == null
                || !preferenceActiveAcct.equals(accountName)) {
            AuthedAccount newActiveAccount = getAccountFromStorage(accountName);
            if (newActiveAccount == null) {
                throw new IllegalArgumentException("The given account name " + accountName +
                        " does not belong to an authenticated account");
            }
            // commit writes synchronously, so the preference is saved before the notices are
            // posted.
            mPreferences.edit().putString(PREF_ACTIVE_ACCOUNT, accountName).commit();
            // When only the preference differed, the existing in-memory object is kept. After
            // sign-in this keeps the account that getMe just filled in, instead of reloading it
            // from storage.
            if (mActiveAccount == null || !mActiveAccount.name.equals(accountName)) {
                mActiveAccount = newActiveAccount;
            }
            setLoginStatus(mActiveAccount.name.equals(ANONYMOUS_USERNAME) ?
                    LoginStatus.LOGGED_OUT : LoginStatus.LOGGED_IN);

            // Observers receive a copy with its own AccessInfo, not the live object.
            AuthedAccount copyActiveAccount = new AuthedAccount();
            copyActiveAccount.copy(mActiveAccount);
            mObservable.notifyActiveAccountChanged(copyActiveAccount, isNew);
        }
    }

    /**
     * Notifies only on an actual change, so repeated calls with the same status are silent.
     */
    private void setLoginStatus(LoginStatus loginStatus) {
        if (mLoginStatus != loginStatus) {
            mLoginStatus = loginStatus;
            mObservable.notifyLoginStatusChanged(mLoginStatus);
        }
    }

    /**
     * The switch away from this account and the checks happen at once, in revokeToken. The stored
     * account is deleted and observers are told only after both revoke requests complete, once the
     * returned Observable is subscribed. If revocation fails, the account stays stored.
     */
    public Observable<Void> logoutAccount(String username) {
        Observable<Void> observable = revokeToken(username);
        // Read before deletion so the removal notice can carry the account's data.
        final AuthedAccount account = getAccount(username);
        return observable.doOnCompleted(new Action0() {
            @Override
            public void call() {
                account.delete();
                mObservable.notifyAccountRemoved(account, false);
            }
        });
    }

    /**
     * Revocation runs without waiting for its result; the account is deleted and reported as
     * revoked at once, whatever the server answers, and a failed revocation is ignored.
     */
    public void notifyRevokedRefreshToken(String username) {
        revokeToken(username)
                .subscribe(Actions.empty(), Actions.empty());
        AuthedAccount account = getAccount(username);
        account.delete();
        mObservable.notifyAccountRemoved(account, true);
    }

    /**
     * Refuses the anonymous name, switches to the anonymous account if this one is active, and
     * requires a stored account with a refresh token. The two revoke requests are chained with
     * concatWith, so the access token is revoked only after the refresh token request completes,
     * and an error in the first skips the second.
     */
    private Observable<Void> revokeToken(String username) {
        if (username.equals(ANONYMOUS_USERNAME)) {
            throw new IllegalArgumentException("The given account name to logout cannot " +
                    "be the anonymous user");
        }
        if (mActiveAccount != null && mActiveAccount.name != null
                && mActiveAccount.name.equals(username)) {
            // This switch happens when the method is called, before any request is sent, and is
            // ignored while a sign-in is in progress.
            setActiveAccount(ANONYMOUS_USERNAME);
        }
        AuthedAccount account = getAccountFromStorage(username);
        if (account == null) {
            throw new IllegalArgumentException("The given account name " + username +
                    " does not belong to an authenticated account");
        }
        if (account.access_info == null || account.access_info.refresh_token == null) {
            throw new IllegalStateException("The account associated with the name "
                    + username + " is not authenticated.");
        }

        // Perform revocation of both tokens.
        return mService.revokeToken(account.access_info.refresh_token, TokenTypeHint.REFRESH_TOKEN)
                .concatWith(mService.revokeToken(account.access_info.access_token, TokenTypeHint.ACCESS_TOKEN));
    }

    /**
     * Treats each entry in the storage root as a possible account name and keeps those with a
     * readable stored account, including the anonymous one. File.list returns null when the root
     * is not a readable directory, which gives an empty list.
     */
    public ArrayList<AuthedAccount> getAuthedAccountList() {
        String[] accountNames = mStorage.getRootDirAsFile().list();
        ArrayList<AuthedAccount> authedAccounts = new ArrayList<>();
        if (accountNames == null) {
            return authedAccounts;
        }
        for (String accountName : accountNames) {
            AuthedAccount account = getAccountFromStorage(accountName);
            if (account != null) {
                authedAccounts.add(account);
            }
        }
        return authedAccounts;
    }

    /**
     * Fetches the current user's profile and merges it into the live active account. During
     * sign-in it uses its own adapter, built once and reused, that sends the me request with an
     * explicit bearer header from the active tokens. Otherwise it uses Reddit.getMe.
     */
    public Observable<AuthedAccount> getMe() {
        // Captured before the request, so the tokens saved with the profile are the ones in use
        // when the call began.
        final AccessInfo activeAccessInfo = mActiveAccount.access_info;
        Observable<AuthedAccount> observable;
        if (mLoginStatus == LoginStatus.LOGGING_IN) {
            // The active user is in the process of logging in.
            if (mGetMeService == null) {
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(GetMeService.ENDPOINT)
                        .setConverter(new GsonConverter(RedditParser.getGson()))
                        .setClient(new Reddit.RedditClient())
                        .build();
                mGetMeService = restAdapter.create(GetMeService.class);
            }
            observable = mGetMeService.getMe(new AccessTokenHeader(activeAccessInfo.access_token));
        } else {
            observable = Reddit.getMe();
        }
        return observable
                .doOnNext(new Action1<AuthedAccount>() {
                    @Override
                    public void call(AuthedAccount acct) {
                        // copy replaces every field including access_info, so the next line puts
                        // the captured tokens back on both the live account and the emitted one.
                        mActiveAccount.copy(acct);
                        mActiveAccount.access_info = acct.access_info = activeAccessInfo;
                        // Read before save, so a missing file means this name is signed in for the
                        // first time. save(false) avoids a duplicate notice because
                        // notifyAccountUpdated runs below.
                        AuthedAccount oldAccount = getAccountFromStorage(acct.name);
                        boolean isNewAccount = oldAccount == null;
                        mActiveAccount.save(false);
                        if (isNewAccount) {
                            mObservable.notifyAccountAdded(acct);
                        } else {
                            if (oldAccount.access_info != null) {
                                // Starts empty and appends only the non-null old tokens that
                                // the account no longer uses; the revocations run without
                                // waiting for results, and a failed one is ignored.
                                Observable<Void> observable = Observable.empty();
                                // Each old token is revoked only when it differs from the current
                                // one. For example, a refresh that kept the refresh token but
                                // issued a new access token revokes only the old access token.
                                if (oldAccount.access_info.refresh_token != null
                                        && !oldAccount.access_info.refresh_token.equals(
                                                activeAccessInfo.refresh_token)) {
                                    observable = observable.concatWith(
                                            mService.revokeToken(oldAccount.access_info.refresh_token, TokenTypeHint.REFRESH_TOKEN));
                                }
                                if (oldAccount.access_info.access_token != null
                                        && !oldAccount.access_info.access_token.equals(
                                                activeAccessInfo.access_token)) {
                                    observable = observable.concatWith(
                                            mService.revokeToken(oldAccount.access_info.access_token, TokenTypeHint.ACCESS_TOKEN));
                                }
                                observable.subscribe(Actions.empty(), Actions.empty());
                            }
                        }
                        // Sent for new and existing accounts alike, after any added notice.
                        mObservable.notifyAccountUpdated(acct);
                    }
                });
    }

    /**
     * Gets fresh tokens for the active account. The anonymous account asks for an app-only token
     * with a new random device id each time; a user account uses its refresh token. Throws during
     * sign-in, when no named active account exists, or when a user account has no refresh token.
     */
    public Observable<AuthedAccount> refreshActiveToken() {
        if (mLoginStatus == LoginStatus.LOGGING_IN) {
            throw new IllegalStateException("There is a user in the process of being logged in.");
        }
        if (mActiveAccount == null || mActiveAccount.name == null) {
            throw new IllegalStateException("The active account is not set.");
        }

        String oldRefreshToken = null;
        if (mActiveAccount.access_info != null) {
            oldRefreshToken = mActiveAccount.access_info.refresh_token;
        }
        // Copied into a final local so the operator below can use it.
        final String previousRefreshToken = oldRefreshToken;
        Observable<AccessInfo> observable;
        if (mActiveAccount.name.equals(ANONYMOUS_USERNAME)) {
            String deviceID = UUID.randomUUID().toString();
            observable = mService.getApplicationAccessToken(GrantType.INSTALLED_CLIENT, deviceID);
        } else {
            if (mActiveAccount.access_info == null || mActiveAccount.access_info.refresh_token == null) {
                throw new IllegalStateException("The active account is not authenticated.");
            }
            observable = mService.refreshToken(GrantType.REFRESH_TOKEN, previousRefreshToken);
        }
        return observable
                .lift(new Observable.Operator<AuthedAccount, AccessInfo>() {
                    @Override
                    public Subscriber<? super AccessInfo> call(final Subscriber<? super AuthedAccount> subscriber) {
                        return new Subscriber<AccessInfo>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }
                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }
                            @Override
                            public void onNext(AccessInfo accessInfo) {
                                // When a previous refresh token existed, it replaces whatever the
                                // response carried, so the stored refresh token stays the same
                                // across refreshes. For an anonymous account with no tokens yet,
                                // the response's value is kept.
                                mActiveAccount.access_info = accessInfo;
                                if (previousRefreshToken != null) {
                                    mActiveAccount.access_info.refresh_token = previousRefreshToken;
                                }
                                // save() also notifies observers of the update, and the subscriber
                                // receives a copy rather than the live account.
                                mActiveAccount.save();
                                AuthedAccount copyAcct = new AuthedAccount();
                                copyAcct.copy(mActiveAccount);
                                subscriber.onNext(copyAcct);
                            }
                        };
                    }
                });
    }

    /**
     * Blocking call that fetches an app-only token for the anonymous account and stores it. It
     * uses the live object when the anonymous account is active, so the in-memory account sees the
     * new token; otherwise it uses the stored copy. On Android this network call cannot run on the
     * main thread.
     */
    public AuthedAccount getApplicationAccessToken() {
        AuthedAccount refreshedAcct;
        if (mActiveAccount != null && mActiveAccount.name.equals(ANONYMOUS_USERNAME)) {
            refreshedAcct = mActiveAccount;
        } else {
            refreshedAcct = getAccountFromStorage(ANONYMOUS_USERNAME);
        }
        String deviceID = UUID.randomUUID().toString();

        refreshedAcct.access_info = mService.getApplicationAccessTokenSync(
                GrantType.INSTALLED_CLIENT, deviceID);
        refreshedAcct.save();
        AuthedAccount copyAcct = new AuthedAccount();
        copyAcct.copy(refreshedAcct);
        return copyAcct;
    }

    /**
     * Null during sign-in, before an account is set, or when the account has no tokens yet.
     */
    public String getActiveAccessToken() {
        String accessToken = null;
        if (mLoginStatus != LoginStatus.LOGGING_IN && mActiveAccount != null
                && mActiveAccount.access_info != null) {
            accessToken = mActiveAccount.access_info.access_token;
        }
        return accessToken;
    }

    public LoginStatus getLoginStatus() {
        return mLoginStatus;
    }

    public String getActiveAccountName() {
        String accountName = null;
        if (mActiveAccount != null && mLoginStatus != LoginStatus.LOGGING_IN) {
            accountName = mActiveAccount.name;
        }
        return accountName;
    }

    /**
     * Reads the stored record directly, so it can differ from the live active account held in
     * memory.
     */
    public AuthedAccount getAccount(String name) {
        return (AuthedAccount) mStorage.readThingFromUserDir(name, AUTH_ACCT_FILENAME);
    }

    /**
     * Lets callers outside this class send a token error to the registered observers.
     */
    public void notifyTokenRetrievalError(TokenRetrievalError error) {
        mObservable.notifyTokenRetrievalError(error);
    }

    /**
     * Package-private so AuthedAccount.save can report updates.
     */
    void notifyAccountUpdated(AuthedAccount account) {
        mObservable.notifyAccountUpdated(account);
    }

    public void registerAccountObserver(AccountObserver observer) {
        mObservable.registerObserver(observer);
    }
    public void unregisterAccountObserver(AccountObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    private AuthedAccount getAccountFromStorage(String name) {
        return (AuthedAccount) mStorage.readThingFromUserDir(name, AUTH_ACCT_FILENAME);
    }

    /**
     * Adds HTTP Basic auth to each call made through the token adapter, using the client id as
     * user name and an empty password. NO_WRAP keeps the encoded value on one header line.
     */
    private static class HttpBasicAuthInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader(RedditService.HEADER_AUTH, getAuthorizationHeaderValue());
        }

        private String getAuthorizationHeaderValue() {
            String key = Reddit.getInstance().getClientId() + ":";
            return "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
        }
    }

    /**
     * Used only from getMe while a sign-in is in progress, when the bearer header has to be passed
     * by hand.
     */
    private interface GetMeService {
        String ENDPOINT = RedditService.ENDPOINT;

        /**
         * Retrofit uses the AccessTokenHeader argument's toString as the header value, which gives
         * bearer followed by the token.
         */
        @GET("/api/v1/me")
        Observable<AuthedAccount> getMe(
            @Header(RedditService.HEADER_AUTH) AccessTokenHeader accessTokenHeader
        );
    }

    /**
     * Token host calls; the adapter built in the constructor adds the Basic-auth header to each of
     * them.
     */
    private interface AuthRedditService {
        /** The sign-in and token host: the system property areddit.auth.host, if set. */
        String ENDPOINT = System.getProperty("areddit.auth.host", "https://www.reddit.com");

        @FormUrlEncoded
        @POST("/api/v1/access_token")
        Observable<AccessInfo> getAccessToken(
                @Field("grant_type") GrantType grantType,
                @Field("code") String authResult,
                @Field("redirect_uri") String redirectUri
        );

        @FormUrlEncoded
        @POST("/api/v1/revoke_token")
        Observable<Void> revokeToken(
                @Field("token") String token,
                @Field("token_type_hint") TokenTypeHint tokenTypeHint
        );

        @FormUrlEncoded
        @POST("/api/v1/access_token")
        Observable<AccessInfo> getApplicationAccessToken(
                @Field("grant_type") GrantType grantType,
                @Field("device_id") String deviceID
        );

        /**
         * Synchronous twin of getApplicationAccessToken, used by the blocking
         * getApplicationAccessToken method of the outer class.
         */
        @FormUrlEncoded
        @POST("/api/v1/access_token")
        AccessInfo getApplicationAccessTokenSync(
                @Field("grant_type") GrantType grantType,
                @Field("device_id") String deviceID
        );

        @FormUrlEncoded
        @POST("/api/v1/access_token")
        Observable<AccessInfo> refreshToken(
                @Field("grant_type") GrantType grantType,
                @Field("refresh_token") String refreshToken
        );
    }

    /**
     * toString supplies the grant_type form value, because Retrofit sends a field argument's
     * toString.
     */
    private enum GrantType {
        AUTHORIZATION_CODE("authorization_code"),
        REFRESH_TOKEN("refresh_token"),
        INSTALLED_CLIENT("https://oauth.reddit.com/grants/installed_client");

        private final String value;
        private GrantType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Sent as refresh_token or access_token by lowercasing the constant name.
     */
    private enum TokenTypeHint {
        REFRESH_TOKEN, ACCESS_TOKEN;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    private static class AccessTokenHeader {
        private final String mAccessToken;

        public AccessTokenHeader(String accessToken) {
            mAccessToken = accessToken;
        }

        @Override
        public String toString() {
            return "bearer " + mAccessToken;
        }
    }

    /**
     * Reasons a token request can fail, passed to observers by notifyTokenRetrievalError.
     */
    public enum TokenRetrievalError {
        ACCESS_DENIED, UNSUPPORTED_RESPONSE_TYPE, INVALID_SCOPE, INVALID_REQUEST, NETWORK_ERROR
    }

    /**
     * Empty implementations, so an observer overrides only the callbacks it needs.
     */
    public static abstract class SimpleAccountObserver implements AccountObserver {
        @Override
        public void onTokenRetrievalError(TokenRetrievalError error) {}
        @Override
        public void onLoginStatusChanged(LoginStatus loginStatus) {}
        @Override
        public void onAccountAdded(AuthedAccount account) {}
        @Override
        public void onAccountRemoved(AuthedAccount account, boolean wasRevoked) {}
        @Override
        public void onActiveAccountChanged(AuthedAccount changedAccount, boolean isNew) {}
        @Override
        public void onAccountUpdated(AuthedAccount updatedAccount) {}
    }

    public interface AccountObserver {
        void onTokenRetrievalError(TokenRetrievalError error);
        void onLoginStatusChanged(LoginStatus loginStatus);
        void onAccountAdded(AuthedAccount account);
        void onAccountRemoved(AuthedAccount account, boolean wasRevoked);
        void onActiveAccountChanged(AuthedAccount changedAccount, boolean isNew);
        void onAccountUpdated(AuthedAccount updatedAccount);
    }

    /**
     * Notifies all <code>AccountObserver</code> instances of changes to any accounts.
     * <br />
     * <code>AccountObserver</code> instances are notified in the reverse order that
     * they were registered. Notification is also <i>always</i> performed on the UI thread.
     */
    private static class AccountObservable extends android.database.Observable<AccountObserver> {
        /**
         * Posting to the main looper means notices arrive later even when the change happens on
         * the main thread, so observers have not run when a notify method returns.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        public void notifyTokenRetrievalError(final TokenRetrievalError error) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                // The observer is taken when posted and skipped if it unregistered meanwhile.
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onTokenRetrievalError(error);
                        }
                    }
                });
            }
        }

        public void notifyLoginStatusChanged(final LoginStatus loginStatus) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onLoginStatusChanged(loginStatus);
                        }
                    }
                });
            }
        }

        public void notifyAccountAdded(final AuthedAccount account) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onAccountAdded(account);
                        }
                    }
                });
            }
        }

        public void notifyAccountRemoved(final AuthedAccount account,
                                         final boolean wasRevoked) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onAccountRemoved(account, wasRevoked);
                        }
                    }
                });
            }
        }

        /**
         * Like the other notify methods, this reads the observer list at post time; an observer
         * registered after this call does not receive the notice.
         */
        public void notifyActiveAccountChanged(final AuthedAccount account, final boolean isNew) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onActiveAccountChanged(account, isNew);
                        }
                    }
                });
            }
        }

        public void notifyAccountUpdated(final AuthedAccount account) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final AccountObserver observer = mObservers.get(i);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mObservers.contains(observer)) {
                            observer.onAccountUpdated(account);
                        }
                    }
                });
            }
        }
    }

}
