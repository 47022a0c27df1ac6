/*
 * A process-wide gateway to the Reddit API. A singleton holds the app's user agent, client id and
 * redirect URI, and static methods build calls on one shared Retrofit service and route each
 * through wrapServiceCall. On each request the interceptor adds the user agent and, when it can,
 * the active account's bearer token; the client then adds an application token for the anonymous
 * account if no token was added. A 401 reply starts one shared token refresh, and every call that
 * fails or starts during it waits for that refresh and is then sent again. instantiate must run
 * before any request, because the interceptor reads the user agent through getInstance.
 */
package com.pelverel.areddit;

import android.content.Context;
import android.util.Log;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.exceptions.LoginConflictException;
import com.pelverel.areddit.exceptions.RevokedTokenException;
import com.pelverel.areddit.service.JsonReply;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.service.RedditService;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Subreddit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class Reddit {
	private static Reddit sInstance;
	private static final boolean DEBUG = true;
	private static final String TAG = "Reddit";

	/**
	 * Built when the class loads, before instantiate can have run. This is why the interceptor and
	 * client look up AccountManager and the Reddit instance lazily, on the first request.
	 */
	private static RedditService sService = new RestAdapter.Builder()
			.setEndpoint(RedditService.ENDPOINT)
			.setConverter(new GsonConverter(RedditParser.getGson()))
			.setRequestInterceptor(new RedditRequestInterceptor())
			.setClient(new RedditClient()).build()
			.create(RedditService.class);

	private Context mContext;

	// User-agent string for this application. Make sure to establish
	// a descriptive user-agent
	private String mUserAgent;

	// Reddit client id that was obtained for this application
	private String mClientId;

	// This is a URI that will be redirected to during the OAuth
	// grant process. It does not have to be an actual page.
	// However, one must be defined when registering the client.
	private String mRedirectUri;

	private Reddit(Context context, String userAgent, String clientId,
			String redirectUri) {
		mContext = context;
		mUserAgent = userAgent;
		mClientId = clientId;
		mRedirectUri = redirectUri;
	}

	/**
	 * Synchronized so two threads cannot both create an instance. Only the first call stores its
	 * arguments; later calls with other values are ignored without notice.
	 */
	public synchronized static void instantiate(Context context,
			String userAgent, String clientId, String redirectUri) {
		if (sInstance == null) {
			sInstance = new Reddit(context, userAgent, clientId, redirectUri);
		}
	}

	/**
	 * Fails until instantiate has run, and that includes the request interceptor's first use.
	 */
	public static Reddit getInstance() throws IllegalStateException {
		if (sInstance == null) {
			throw new IllegalStateException("You must first instantiate Reddit"
					+ " with instantiate(context, userAgent, clientId, redirectUri).");
		}
		return sInstance;
	}
	
	/**
	 * True from the moment a refresh starts until its observable terminates. wrapServiceCall reads
	 * it to send new calls straight to the waiting path. The same class lock that guards
	 * sRefreshTokenObservable guards its changes.
	 */
	private static AtomicBoolean sIsRefreshing = new AtomicBoolean(false);
	
	/**
	 * Installed with onErrorResumeNext. On an HTTP 401 it swaps the failed call for one that first
	 * waits for the token refresh and then subscribes to the original observable again, so the
	 * request is reissued.
	 */
	private static class RefreshTokenHandler<T> implements Func1<Throwable, Observable<? extends T>> {
		private final Observable<T> observable;
		/**
		 * Fetched on the first construction and shared by all handlers.
		 */
		private static AccountManager sAccountManager;
		private static Observable<AuthedAccount> sRefreshTokenObservable;
		
		public RefreshTokenHandler(Observable<T> observable) {
			this.observable = observable;
			if (sAccountManager == null) {
				sAccountManager = AccountManager.getInstance();
			}
		}
		
		public Observable<T> getOnRefreshObservable() {
			// Only the first caller to hit an expired token starts a refresh. Callers arriving
			// while it runs fall to the else branch and reuse the same shared
			// sRefreshTokenObservable, so one refresh request serves them all. The lock is the
			// class's, as every call has its own handler, and the refresh's end takes it too.
			final Observable<AuthedAccount> refreshObservable;
			synchronized (RefreshTokenHandler.class) {
				if (sIsRefreshing.compareAndSet(false, true)) {				
					Log.d(TAG, "The access token of " + sAccountManager.getActiveAccountName() + " has expired. Refreshing the access token...");
					// observableSingle makes every concurrent subscriber share one run of
					// refreshActiveToken instead of each starting its own refresh.
					sRefreshTokenObservable = observableSingle(sAccountManager.refreshActiveToken()).onErrorResumeNext(new Func1<Throwable, Observable<? extends AuthedAccount>>() {
	
						@Override
						public Observable<? extends AuthedAccount> call(Throwable throwable) {
							// A 400 status from the refresh request becomes a
							// RevokedTokenException. Any other error passes through unchanged.
							if (throwable instanceof RetrofitError) {
								RetrofitError exception = (RetrofitError) throwable;
								if (exception.getKind() == RetrofitError.Kind.HTTP && 
										exception.getResponse().getStatus() == 400) {
									return Observable.error(new RevokedTokenException(throwable));
								}
							}
							return Observable.error(throwable);
						}
					
					}).doOnError(new Action1<Throwable>() {
	
						@Override
						public void call(Throwable throwable) {
							if (throwable instanceof RevokedTokenException) {
								// The name is read when the error arrives, so it is whichever
								// account is active at that moment.
								String accountName = sAccountManager.getActiveAccountName();
								sAccountManager.notifyRevokedRefreshToken(accountName);
							}
						}
					
					}).doOnTerminate(new Action0() {
	
						@Override
						public void call() {
							// Clearing both under the class lock means a caller already in the
							// else branch still reads a non-null observable. If the flag were
							// reset outside the lock, a caller could see it as true and then read
							// null.
							synchronized (RefreshTokenHandler.class) {
								sRefreshTokenObservable = null;
								sIsRefreshing.set(false);
							}
						}
					
					});
				
				} else {
					Log.d(TAG, "Another call has been made while the access token of " + 
							sAccountManager.getActiveAccountName() + " is still refreshing.");
				}
				refreshObservable = sRefreshTokenObservable;
			}
			
			// Converts the refreshed account into the original call's results. On onNext it
			// subscribes to the original observable and forwards its events. The refresh's own
			// onCompleted is dropped, because completion comes from the reissued call. A refresh
			// error goes straight to the subscriber.
			return refreshObservable.lift(new Observable.Operator<T, AuthedAccount>() {
	
				@Override
				public Subscriber<? super AuthedAccount> call(
						final Subscriber<? super T> subscriber) {
					return new Subscriber<AuthedAccount>() {
	
						@Override
						public void onCompleted() {
						}
	
						@Override
						public void onError(Throwable e) {
							subscriber.onError(e);
						}
	
						@Override
						public void onNext(AuthedAccount account) {
							Log.d(TAG, "Access token has been refreshed. Continuing with the service call.");
							observable.subscribe(new Observer<T>() {
	
								@Override
								public void onCompleted() {
									subscriber.onCompleted();
								}
	
								@Override
								public void onError(Throwable e) {
									subscriber.onError(e);
								}
	
								@Override
								public void onNext(T result) {
									subscriber.onNext(result);
								}
								
							});
						}
						
					};
				}
				
			});
		}

		@Override
		public Observable<? extends T> call(Throwable throwable) {
			// For example, a 401 returns the waiting path, while a 500 or any other RetrofitError
			// is rethrown out of the handler.
			Observable<T> refreshObservable = null;
			if (throwable instanceof RetrofitError) {
				RetrofitError exception = (RetrofitError) throwable;
				if (exception.getKind() == RetrofitError.Kind.HTTP && 
						exception.getResponse().getStatus() == 401) {
					refreshObservable = getOnRefreshObservable();					
				} else {
					throw exception;
				}
			}
			return refreshObservable;
		}
	};
	
	/**
	 * Shares one run of the wrapped observable with every subscriber that arrives while it is
	 * running. When the run terminates, the flag resets, so the next subscription starts a new
	 * run.
	 */
	private static class SingleOnSubscribe<T> implements Observable.OnSubscribe<T> {
	
		private Observable<T> observable;
		private AtomicBoolean mIsRunning = new AtomicBoolean(false);
		private List<Subscriber<? super T>> subscribers;
		private static AccountManager sAccountManager;
 
		public SingleOnSubscribe(final Observable<T> observable) {
			this.subscribers = Collections.synchronizedList(new ArrayList<Subscriber<? super T>>());
			this.observable = observable;
			if (sAccountManager == null) {
				sAccountManager = AccountManager.getInstance();
			}
		}
 
		@Override
		public void call(final Subscriber<? super T> subscriber) {
			// Added before the running check, so a subscriber that arrives mid-run still gets the
			// remaining events.
			subscribers.add(subscriber);
			// Only the first subscription runs the observable; later ones share its result
			if (mIsRunning.compareAndSet(false, true)) {
				observable.subscribe(new Observer<T>() {
 
					@Override
					public void onCompleted() {
						// Reset before subscribers are notified, so one that resubscribes from its
						// callback starts a fresh run.
						mIsRunning.set(false);
						for (int i = 0; i < subscribers.size(); i++) {
							subscribers.get(i).onCompleted();
						}
					}
 
					@Override
					public void onError(Throwable e) {
						mIsRunning.set(false);
						for (int i = 0; i < subscribers.size(); i++) {
							subscribers.get(i).onError(e);
						}
					}
 
					@Override
					public void onNext(T t) {
						for (int i = 0; i < subscribers.size(); i++) {
							subscribers.get(i).onNext(t);
						}
					}
 
				});
			}
		}
	}
	
	private static <T> Observable<T> observableSingle(final Observable<T> observable) {
		return Observable.create(new SingleOnSubscribe<T>(observable));
	}
	
	/**
	 * There are three routes. While logging in, the call fails at once with LoginConflictException
	 * and the service observable is never subscribed. While a refresh is running, the first
	 * attempt is skipped and the call waits for the new token. Otherwise the call is sent, and a
	 * 401 hands it to RefreshTokenHandler.
	 */
	private static <T> Observable<T> wrapServiceCall(Observable<T> observable) {
		Observable<T> observableResponse;
		if (AccountManager.getInstance().getLoginStatus() == AccountManager.LoginStatus.LOGGING_IN) {
			observableResponse = Observable.error(new LoginConflictException());
		} else if (sIsRefreshing.get()) {			
			Log.d(TAG, "A refresh is currently on going");
			observableResponse = new RefreshTokenHandler<T>(
					observable).getOnRefreshObservable();
		} else {
			observableResponse = 
					observable.onErrorResumeNext(new RefreshTokenHandler<T>(observable));
		}
		return observableResponse;
	}
	
	/**
	 * This method and every public API method below it return a service observable wrapped by
	 * wrapServiceCall, so all of them share the login check and the 401 refresh handling.
	 */
	public static Observable<Listing> getHot(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getHot(subredditPath, options));
	}

	public static Observable<Listing> getNew(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getNew(subredditPath, options));
	}

	public static Observable<Listing> getRising(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getRising(subredditPath, options));
	}

	public static Observable<Listing> getGilded(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getGilded(subredditPath, options));
	}

	public static Observable<Listing> getTop(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getTop(subredditPath, options));
	}

	public static Observable<Listing> getControversial(ListingPath subredditPath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getControversial(subredditPath, options));
	}

	public static Observable<Listing[]> getComments(String articlePath,
			Map<String, String> options) {
		return wrapServiceCall(sService.getComments(articlePath, options));
	}

	public static Observable<Subreddit> getSubredditAbout(String subredditPath) {
		return wrapServiceCall(sService.getSubredditAbout(subredditPath));
	}

	public static Observable<Listing> getDefaultSubreddits(
			Map<String, String> options) {
		return wrapServiceCall(sService.getDefaultSubreddits(options));
	}

	public static Observable<Listing> getPopularSubreddits(
			Map<String, String> options) {
		return wrapServiceCall(sService.getPopularSubreddits(options));
	}

	public static Observable<Multireddit> getMultiAbout(String multipath) {
		return wrapServiceCall(sService.getMultiAbout(multipath));
	}

	public static Observable<Listing> getMySubscribedSubreddits(
			Map<String, String> options) {
		return wrapServiceCall(sService.getMySubscribedSubreddits(options));
	}

	public static Observable<Multireddit[]> getMyMultireddits() {
		return wrapServiceCall(sService.getMyMultireddits());
	}

	public static Observable<JsonReply> getMoreChildren(String linkId,
			String children, String sort) {
		return wrapServiceCall(sService.getMoreChildren(linkId, children,
				sort));
	}

	/**
	 * direction is passed through to the service unchanged; this method does no range check.
	 */
	public static Observable<Response> vote(String thingId, int direction) {
		return wrapServiceCall(sService.vote(thingId, direction));
	}

	public static Observable<AuthedAccount> getMe() {
		return wrapServiceCall(sService.getMe());
	}

	public Context getContext() {
		return mContext;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getRedirectUri() {
		return mRedirectUri;
	}

	/**
	 * Runs before RedditClient for each request. It adds the User-Agent header each time, but adds
	 * the Authorization header only when an active token exists and no login is in progress.
	 */
	public static class RedditRequestInterceptor implements RequestInterceptor {
		private AccountManager mAccountManager;
		private Reddit mReddit;

		@Override
		public void intercept(RequestFacade request) {
			if (mAccountManager == null) {
				mAccountManager = AccountManager.getInstance();
			}

			if (mReddit == null) {
				// Throws IllegalStateException if instantiate has not run, so no request can be
				// sent before then.
				mReddit = getInstance();
			}

			String accessToken = mAccountManager.getActiveAccessToken();
			AccountManager.LoginStatus status = mAccountManager.getLoginStatus();
			if (accessToken != null && status != AccountManager.LoginStatus.LOGGING_IN) {
				if (DEBUG)
					Log.d(TAG, "Putting stored authorization header within"
							+ " request interceptor for user "
							+ mAccountManager.getActiveAccountName());
				request.addHeader(RedditService.HEADER_AUTH, "bearer " + accessToken);
			}

			request.addHeader("User-Agent", mReddit.getUserAgent());
		}
	}

	/**
	 * The last step before a request goes out. It makes sure a non-login request carries a token,
	 * or fails if none can be found.
	 */
	public static class RedditClient extends OkClient {
		private AccountManager mAccountManager;

		@Override
		public Response execute(Request request) throws IOException {
			if (mAccountManager == null) {
				mAccountManager = AccountManager.getInstance();
			}

			boolean hasAuthHeader = false;
			List<Header> headers = request.getHeaders();

			for (int i = 0; i < headers.size(); i++) {
				Header header = headers.get(i);
				// The name match is case-sensitive, so only a header named exactly like
				// HEADER_AUTH counts as present.
				if (header.getName().equals(RedditService.HEADER_AUTH)) {
					hasAuthHeader = true;
					break;
				}
			}

			AccountManager.LoginStatus status = mAccountManager.getLoginStatus();

			// Client will be responsible for adding authorization header if one
			// is not already present and is not logging in
			if (!hasAuthHeader && status != AccountManager.LoginStatus.LOGGING_IN) {
				String activeAccountName = mAccountManager.getActiveAccountName();
				// A null active account name counts as not anonymous and reaches the exception
				// below.
				boolean isAnonymous = activeAccountName != null
						&& activeAccountName.equals(AccountManager.ANONYMOUS_USERNAME);

				if (isAnonymous) {
					// Whenever the user wants to browse without logging in
					// to a user, an application oauth token will need to be
					// obtained and added to the request
					ArrayList<Header> newHeaders = new ArrayList<>(headers);
					String token = mAccountManager.getApplicationAccessToken().access_info.access_token;
					if (DEBUG)
						Log.d(TAG,
								"Adding new authorization header for the anonymous user within the client");
					newHeaders.add(new Header(RedditService.HEADER_AUTH, "bearer "
							+ token));
					request = new Request(request.getMethod(),
							request.getUrl(), newHeaders, request.getBody());
				} else {
					// Reached when the interceptor added no token and the account is not
					// anonymous. For example, an active account whose access token is null fails
					// here before anything is sent.
					if (activeAccountName == null) {
						throw new IllegalStateException("Active account is null.");
					} else {
						throw new IllegalStateException("Active account "
								+ activeAccountName + " has not been authenticated.");
					}
				}
			}
			// Requests that already carry a token, and all requests sent during login, go out as
			// they are.
			return super.execute(request);
		}
	}
}
