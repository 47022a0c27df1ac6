package com.pelverel.karmamachine.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Voteable;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.karmamachine.app.KarmaMachine;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.reddit.PostListener;
import com.pelverel.karmamachine.widget.CommentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class RedditUtils {

    public enum UrlType {
        REDDIT, HTTP, UNKNOWN
    }

    private static final PostObserver sPostObserver = new PostObserver();

    private RedditUtils() { }

    /**
     * Reddit autolinks and links to reddit.com, its subdomains or redd.it are REDDIT, other http
     * and https links HTTP, and anything else (null, mailto: and other schemes) UNKNOWN.
     */
    public static UrlType getUrlType(String url) {
        if (url == null) {
            return UrlType.UNKNOWN;
        }
        if (isRedditAutolink(url)) {
            return UrlType.REDDIT;
        }

        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return UrlType.UNKNOWN;
        }

        final String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        if (host.equals("reddit.com") || host.endsWith(".reddit.com") || isRedditShortlink(uri)) {
            return UrlType.REDDIT;
        }
        return UrlType.HTTP;
    }

    /**
     * A host-less reddit path such as /r/pics or /u/name.
     */
    public static boolean isRedditAutolink(String url) {
        return url != null && url.startsWith("/") && !url.startsWith("//");
    }

    public static boolean isRedditShortlink(Uri uri) {
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase("redd.it");
    }

    /**
     * The URL's host without "www.", or the URL itself if it has no host.
     */
    public static String getUrlTitle(String url) {
        final String host = Uri.parse(url).getHost();
        if (host == null) {
            return url;
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * A compact comment count: 999, 1.2k, 15k, 2.5m. Null gives an empty string.
     */
    public static String getSimpleComments(Integer count) {
        if (count == null) {
            return "";
        } else if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return getSimpleNumber(count / 1000f, "k");
        }
        return getSimpleNumber(count / 1000000f, "m");
    }

    private static String getSimpleNumber(float value, String suffix) {
        final int tenths = (int) (value * 10);
        return (value >= 10 || tenths % 10 == 0 ? String.valueOf(tenths / 10)
                : (tenths / 10) + "." + (tenths % 10)) + suffix;
    }

    /**
     * New markdown options in the app's colours. Each call returns a new object, since callers
     * set their own listeners on it.
     */
    public static ArkDown.Options getDefaultOptions(Context context) {
        final Resources res = context.getResources();
        return new ArkDown.Options()
                .setBlockQuoteColor(res.getColor(R.color.markdown_quote))
                .setCodeBlockColor(res.getColor(R.color.markdown_code))
                .setHruleColor(res.getColor(R.color.markdown_rule));
    }

    public static void upvoteThing(Voteable voteable, View view, FragmentManager manager) {
        voteThing(voteable, view, manager, true);
    }

    public static void downvoteThing(Voteable voteable, View view, FragmentManager manager) {
        voteThing(voteable, view, manager, false);
    }

    /**
     * Without a logged-in user the login dialog is shown. Otherwise the vote is sent, and the
     * view shows the new score at once and the old one again if the vote fails.
     */
    private static void voteThing(final Voteable voteable, final View view,
            FragmentManager manager, boolean up) {
        final AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.getLoginStatus() != AccountManager.LoginStatus.LOGGED_IN) {
            accountManager.launchLoginDialog(KarmaMachine.SCOPES, manager);
            return;
        }

        final Observable<Voteable> vote = up ? voteable.upVote() : voteable.downVote();
        refreshVoteable(voteable, view);
        vote.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Voteable>() {
            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable e) {
                refreshVoteable(voteable, view);
            }

            @Override
            public void onNext(Voteable result) { }
        });
    }

    private static void refreshVoteable(Voteable voteable, View view) {
        if (voteable instanceof Post) {
            sPostObserver.notifyPostChanged(voteable.id);
        } else if (view instanceof CommentView) {
            ((CommentView) view).notifyCommentChanged();
        }
    }

    public static PostObserver getPostObserver() {
        return sPostObserver;
    }

    /**
     * Listeners of top-level posts by post id. Listeners are held weakly, so views that are
     * dropped without unregistering do not leak.
     */
    public static class PostObserver {
        private final Map<String, Set<PostListener>> mListeners = new HashMap<>();

        public void registerTopPostListener(String id, PostListener listener) {
            Set<PostListener> listeners = mListeners.get(id);
            if (listeners == null) {
                listeners = Collections.newSetFromMap(new WeakHashMap<PostListener, Boolean>());
                mListeners.put(id, listeners);
            }
            listeners.add(listener);
        }

        public void unregisterTopPostListener(String id, PostListener listener) {
            final Set<PostListener> listeners = mListeners.get(id);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    mListeners.remove(id);
                }
            }
        }

        /**
         * Hands each listener of the post its Post again, so it redraws it.
         */
        public void notifyPostChanged(String id) {
            final Set<PostListener> listeners = mListeners.get(id);
            if (listeners != null) {
                for (PostListener listener : new ArrayList<>(listeners)) {
                    listener.setPost(listener.getPost());
                }
            }
        }
    }
}
