/*
 * Runs an OAuth authorization inside a WebView. onCreateView makes a random state and loads the
 * authorize URL that AccountManager builds for the scopes in the arguments. The client then
 * inspects each navigation. A navigation to the redirect URI that carries the matching state
 * either maps its error parameter to a TokenRetrievalError or passes its code to
 * setNewActiveAccount, and then the dialog closes. Page-load errors and failed code exchanges are
 * both reported as NETWORK_ERROR. The progress view is visible only while a page loads.
 */
package com.pelverel.areddit.accounts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverel.areddit.R;
import com.pelverel.areddit.Reddit;

import java.util.UUID;

import rx.Observer;

/**
 * Shows the site's authorization page and hands the code it redirects with to the
 * AccountManager. The state sent with the request must come back unchanged.
 */
public class LoginDialogFragment extends DialogFragment {
    private static final String ARG_SCOPES = "scopes";

    private String mState;
    private View mProgress;

    /**
     * The scopes travel in the arguments Bundle as a Serializable enum array, so they are still
     * there when the fragment is recreated.
     */
    public static LoginDialogFragment newInstance(Scope[] scopes) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SCOPES, scopes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mProgress = view.findViewById(R.id.progresswheel);
        // A new state is made each time the view is created, so a redirect that does not echo this
        // exact UUID is rejected below.
        mState = UUID.randomUUID().toString();
        Scope[] scopes = (Scope[]) getArguments().getSerializable(ARG_SCOPES);

        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.loadUrl(AccountManager.getInstance().getAuthorizeUrl(scopes, mState));
        return view;
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every other URL itself; only the redirect URI
            // is handled here.
            if (!url.startsWith(Reddit.getInstance().getRedirectUri())) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // A missing or different state makes getQueryParameter's result unequal, so the load
            // is stopped but the dialog stays open and nothing is reported.
            if (!mState.equals(uri.getQueryParameter("state"))) {
                return true;
            }
            String error = uri.getQueryParameter("error");
            String code = uri.getQueryParameter("code");
            // The error parameter is checked first, so a redirect that carries both parameters
            // counts as a failure; with neither, the dialog closes and nothing is notified.
            if (error != null) {
                notifyError(error);
            } else if (code != null) {
                // Only a failed exchange is reported, and always as NETWORK_ERROR; success and the
                // emitted account need no action here.
                AccountManager.getInstance().setNewActiveAccount(code)
                        .subscribe(new Observer<AuthedAccount>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                AccountManager.getInstance().notifyTokenRetrievalError(
                                        AccountManager.TokenRetrievalError.NETWORK_ERROR);
                            }

                            @Override
                            public void onNext(AuthedAccount account) {}
                        });
            }
            // Reached for every redirect with a matching state, whatever the outcome; the
            // state-loss variant still dismisses after the fragment's state has been saved.
            dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            AccountManager.getInstance().notifyTokenRetrievalError(
                    AccountManager.TokenRetrievalError.NETWORK_ERROR);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Any value not listed, such as "server_error", falls to NETWORK_ERROR.
     */
    private void notifyError(String error) {
        AccountManager.TokenRetrievalError retrievalError;
        switch (error) {
            case "access_denied":
                retrievalError = AccountManager.TokenRetrievalError.ACCESS_DENIED;
                break;
            case "unsupported_response_type":
                retrievalError = AccountManager.TokenRetrievalError.UNSUPPORTED_RESPONSE_TYPE;
                break;
            case "invalid_scope":
                retrievalError = AccountManager.TokenRetrievalError.INVALID_SCOPE;
                break;
            case "invalid_request":
                retrievalError = AccountManager.TokenRetrievalError.INVALID_REQUEST;
                break;
            default:
                retrievalError = AccountManager.TokenRetrievalError.NETWORK_ERROR;
                break;
        }
        AccountManager.getInstance().notifyTokenRetrievalError(retrievalError);
    }
}
