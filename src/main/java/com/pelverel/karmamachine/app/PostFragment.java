/*
 * Shows one post as a web page under a comments layout that slides over it, and keeps the two in
 * step. setPost or setPostAction decides whether the comments are locked, and whether they open or
 * close, from the kind of post. The layout's preview observer then calls pauseFragment and
 * resumeFragment, which pause the WebView or load mCurrentUrl. Links tapped in the comments are
 * sent to the WebView, the host activity or another app, depending on their type. Both menus go
 * through onOptionsItemSelected. The thin progress bar follows page-load progress reported by the
 * WebChromeClient. onCreateView must run before any setPost or setPostAction call, because those
 * use mToolbar, mWebView and mCommentsLayout.
 */
package com.pelverel.karmamachine.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.things.Voteable;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.reddit.PostListener;
import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.util.SystemUtils;
import com.pelverel.karmamachine.view.OverflowToolbar;
import com.pelverel.karmamachine.view.ShadowFrameLayout;
import com.pelverel.karmamachine.view.SwipeLayout;
import com.pelverel.karmamachine.widget.CommentsLayout;
import com.pelverel.karmamachine.widget.CommentsRecyclerView;

import java.io.File;

/**
 * Shows one post as a WebView page under a sliding comments layout. The page is only loaded when
 * the comments reach the bottom (PREVIEW_CLOSED), through resumeFragment, so a post that is
 * never revealed never loads its link.
 */
public class PostFragment extends Fragment implements PostListener {
  private static final String TAG = "PostFragment";

  /**
   * Prefix that turns a relative reddit path, such as an autolink or a post permalink, into a full
   * address.
   */
  private static final String REDDIT_URL_WWW = "http://www.reddit.com";

  /**
   * Placeholder page loaded while the real link waits to be shown; page titles are blanked for it.
   */
  private static final String ABOUT_BLANK = "about:blank";
  /**
   * Shared by every instance and set once, by the first internalNewInstance call, to "archive"
   * under the app cache directory; onCreateView passes it to the WebView as its app cache path.
   */
  private static String sArchiveDir = null;

  private static final String ARG_THING = "com.pelverel.karmamachine.PostFragment.arg_thing";
  private static final String ARG_IS_COMMENT_POST = "com.pelverel.karmamachine.PostFragment" +
      ".arg_is_comment_post";
  private static final String SAVE_INSTANCE_URL =
      "com.pelverel.karmamachine.PostFragment.save_instance_url";
  private static final String SAVE_INSTANCE_POST =
      "com.pelverel.karmamachine.PostFragment.save_instance_post";

  /**
   * Values of mStatus; pauseFragment and resumeFragment only act on a change between these two.
   */
  public static final int STATUS_ACTIVE = 0;
  public static final int STATUS_INACTIVE = 1;

  /**
   * Starts inactive, so the first resumeFragment call at PREVIEW_CLOSED resumes and loads the
   * page.
   */
  private int mStatus = STATUS_INACTIVE;

  /**
   * Read from config_mediumAnimTime in onActivityCreated; used for the animator and again for the
   * final full-width step of the progress bar.
   */
  private int mProgressbarDuration;
  /**
   * When true, setPost opens the comments for a new post however the comments are locked.
   */
  private boolean mIsCommentPost;

  private Post mPost;
  /**
   * The post from the last setPost or setPostAction call; null means none yet, so comments are
   * snapped into place instead of animated.
   */
  private Post mPreviousPost;
  /**
   * Makes the next setPost count as a new post even with the same id, since setPostAction only
   * built a placeholder with id and title.
   */
  private boolean mSetFromPostAction = false;

  private WebView mWebView;
  private WebSettings mWebSettings;
  /**
   * Address the WebView should show; onResumeFragment loads it and onSaveInstanceState keeps it.
   */
  private String mCurrentUrl;
  private CommentsLayout mCommentsLayout;
  private View mProgressbar;
  private OverflowToolbar mToolbar;
  /**
   * Set once the user moves the comments layout; after that, setPost no longer resets the page or
   * moves or locks the layout.
   */
  private boolean mHasMovedCommentsLayout;
  private ViewPropertyAnimator mProgressbarAnimator;

  /**
   * Pending flag from openUrlInWebView or a restore, consumed by onResumeFragment to load
   * mCurrentUrl even if a page is already shown.
   */
  private boolean mIsLoadingNewUrl;
  /** The last address retried after a cache miss. */
  private String mCacheMissUrl;

  /**
   * Both runnables are created on first use and reused for each later animated open or close.
   */
  private SmoothOpenComments mSmoothOpenComments;
  private SmoothCloseComments mSmoothCloseComments;
  /**
   * Host activity, set in onAttach and cleared in onDetach.
   */
  private PostFragmentListener mCallback;

  /**
   * Callbacks the host activity must implement; onAttach enforces this with a cast.
   */
  public interface PostFragmentListener {
    void onRedditUrlClicked(String url, RedditAction action);

    void postNavigationItemClicked();
  }

  public PostFragment() {
  }

  /**
   * Builds a fragment for a full post; isCommentPost makes setPost open the comments for it.
   */
  public static PostFragment newInstance(final Context context, final Post post,
                                         final boolean isCommentPost) {
    return internalNewInstance(context, post, isCommentPost);
  }

  /**
   * Builds a fragment from a comments link; onActivityCreated hands it to setPostAction, and
   * isCommentPost is then worked out there from the link.
   */
  public static PostFragment newInstance(final Context context,
                                         final RedditAction.PostComments postAction) {
    return internalNewInstance(context, postAction, false);
  }

  /**
   * Stores the thing and flag as arguments so they survive re-creation; onActivityCreated reads
   * them back.
   */
  private static PostFragment internalNewInstance(final Context context, final Thing thing,
                                                  final boolean isCommentPost) {
    if (sArchiveDir == null) {
      sArchiveDir = context.getCacheDir().getAbsolutePath() + File.separator + "archive";
    }
    final PostFragment fragment = new PostFragment();
    final Bundle args = new Bundle();
    args.putParcelable(ARG_THING, thing);
    args.putBoolean(ARG_IS_COMMENT_POST, isCommentPost);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    mCommentsLayout = (CommentsLayout) inflater.inflate(R.layout.fragment_post,
        container, false);

    // Tracks the comments' slide: leaving either edge marks the layout as moved, leaving the
    // bottom pauses the page, and reaching the bottom resumes it.
    mCommentsLayout.registerPreviewObserver(new CommentsLayout.PreviewObserverAdapter() {
      @Override
      public void onLeaveTop() {
        mHasMovedCommentsLayout = true;
      }

      @Override
      public void onLeaveBottom() {
        mHasMovedCommentsLayout = true;
        pauseFragment();
      }

      @Override
      public void onReachBottom() {
        resumeFragment();
      }
    });

    // Routes a tapped link by type: plain http opens in this WebView, reddit links with a known
    // action go to the host, other reddit links open here, and unknown schemes go to another app.
    mCommentsLayout.setOnUrlClickListener(new ArkDown.OnUrlClickListener() {
      @Override
      public void onUrlClick(String url, String displayText, View view) {
        RedditUtils.UrlType urlType = RedditUtils.getUrlType(url);
        if (urlType == RedditUtils.UrlType.HTTP) {
          openUrlInWebView(url);
        } else if (urlType == RedditUtils.UrlType.REDDIT) {
          final RedditAction action = RedditAction.getAction(url);
          if (action != null) {
            mCallback.onRedditUrlClicked(url, action);
          } else {
            // A bare reddit path such as "/r/x" gets the www prefix so the WebView has a full
            // address.
            if (RedditUtils.isRedditAutolink(url)) {
              url = REDDIT_URL_WWW + url;
            }
            openUrlInWebView(url);
          }
        } else if (urlType == RedditUtils.UrlType.UNKNOWN) {
          try {
            SystemUtils.openUrl(mCommentsLayout.getContext(), url);
          } catch (ActivityNotFoundException e) {
            if (getActivity() != null) {
              AppNotFoundDialogFragment dialogFragment =
                  AppNotFoundDialogFragment.newInstance(url);
              dialogFragment.show(getFragmentManager(), "app_not_found");
            } else {
              Log.e(TAG, "Activity to handle URL was not found.");
            }
          }
        }
      }
    });

    mCommentsLayout.setOnUrlLongClickListener(new ArkDown.OnUrlLongClickListener() {
      @Override
      public void onUrlLongClick(String url, String displayText, View view) {
        if (url != null && getActivity() != null) {
          // Expands a bare reddit path to a full https address before showing it in the long-press
          // dialog.
          UrlLongClickDialogFragment dialogFragment = UrlLongClickDialogFragment.newInstance(
              RedditUtils.isRedditAutolink(url) ? "https://www.reddit.com" + url : url);
          dialogFragment.show(getFragmentManager(), "url_long_click");
        }
      }
    });

    // Swiping a comment left upvotes it and swiping right downvotes it; things that cannot be
    // voted on are ignored.
    mCommentsLayout.setOnLeftSwipeListener(new CommentsRecyclerView.OnSwipeListener() {
      @Override
      public void onSwipe(SwipeLayout layout, Thing thing, int type) {
        if (thing instanceof Voteable) {
          RedditUtils.upvoteThing((Voteable) thing, layout, getFragmentManager());
        }
      }
    });
    mCommentsLayout.setOnRightSwipeListener(new CommentsRecyclerView.OnSwipeListener() {
      @Override
      public void onSwipe(SwipeLayout layout, Thing thing, int type) {
        if (thing instanceof Voteable) {
          RedditUtils.downvoteThing((Voteable) thing, layout, getFragmentManager());
        }
      }
    });

    mCommentsLayout.inflateCommentsMenu(R.menu.comments);
    // The comments menu shares its handling with the toolbar menu through onOptionsItemSelected.
    mCommentsLayout
        .setOnCommentsMenuItemClickedListener(new Toolbar.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            return onOptionsItemSelected(item);
          }
        });

    mToolbar = (OverflowToolbar) mCommentsLayout.findViewById(R.id.toolbar);
    mToolbar.setTitle("Link");
    mToolbar.setNavigationIcon(R.drawable.ic_main_nav_up);
    mToolbar.setNavigationContentDescription(R.string.navigation_up);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.postNavigationItemClicked();
      }
    });
    mToolbar.inflateMenu(R.menu.post);
    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
      }
    });
    mToolbar.setActionItemsColor(getResources().getColor(R.color.theme_orangered_menu));
    mWebView = (WebView) mCommentsLayout.findViewById(R.id.webview);

    final WebViewClient webViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Titles the toolbar from each real address and blanks it for the placeholder page.
        if (!url.equals(ABOUT_BLANK)) {
          mCurrentUrl = url;
          mToolbar.setTitle(RedditUtils.getUrlTitle(mCurrentUrl));
        } else {
          mToolbar.setTitle("");
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {
        // A cache miss is retried once per address with the default cache mode.
        if (description.equals("net::ERR_CACHE_MISS") && !failingUrl.equals(mCacheMissUrl)) {
          mCacheMissUrl = failingUrl;
          mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
          view.reload();
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Whatever cache mode a load used, the next one starts from LOAD_DEFAULT.
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Going back one step would only reach the about:blank placeholder page
        updateMenuItem(R.id.action_back, mWebView.canGoBackOrForward(-2));
        updateMenuItem(R.id.action_forward, mWebView.canGoForward());
      }

      // Enables or disables a toolbar item and shows its icon fully opaque (0xff) or at about half
      // alpha (0x80).
      private void updateMenuItem(final int id, final boolean enabled) {
        mToolbar.getMenu()
            .findItem(id)
                .setEnabled(enabled)
                    .getIcon()
                        .setAlpha(enabled ? 0xff : 0x80);
      }
    };

    final WebChromeClient webChromeClient = new WebChromeClient() {
      // Starts at 100, so the first lower reading counts as a new load.
      int previousProgress = 100;

      @Override
      public void onProgressChanged(WebView view, int progress) {
        // A drop in progress means a new load began: the bar is collapsed at once before the
        // animation grows it again.
        if (progress < previousProgress) {
          mProgressbar.setScaleX(0f);
          mProgressbar.setScaleY(0f);
        }
        // Traced: progress 5 shows a tenth of the width, progress 40 animates to 0.4, and 100
        // animates to full width; onAnimationEnd then collapses the height.
        if (progress <= 10) {
          mProgressbarAnimator.scaleX(.1f).scaleY(1f).start();
        } else if (progress < 100) {
          // Restores full height in case the end of an earlier load had shrunk it to zero.
          if (mProgressbar.getScaleY() != 1f) {
            mProgressbarAnimator.scaleY(1f);
          }
          final float xScale = progress / 100f;
          mProgressbarAnimator.scaleX(xScale).start();
        } else {
          mProgressbarAnimator
              .setDuration(mProgressbarDuration)
                  .scaleX(1f).start();
        }
        previousProgress = progress;
      }
    };

    mWebView.setWebViewClient(webViewClient);
    mWebView.setWebChromeClient(webChromeClient);
    mWebSettings = mWebView.getSettings();
    mWebSettings.setJavaScriptEnabled(true);
    mWebSettings.setDomStorageEnabled(true);
    mWebSettings.setSupportZoom(true);
    mWebSettings.setBuiltInZoomControls(true);
    mWebSettings.setDisplayZoomControls(false);
    mWebSettings.setLoadWithOverviewMode(true);
    mWebSettings.setUseWideViewPort(true);
    mWebSettings.setAppCachePath(sArchiveDir);
    mWebSettings.setAppCacheEnabled(true);
    mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

    mProgressbar = mCommentsLayout.findViewById(R.id.progressbar);
    mProgressbarAnimator = mProgressbar.animate();
    // The bar grows from its left edge and shrinks toward its vertical centre. For a height of 8
    // px, the pivot is 4 and the bar is shifted up by 4.
    mProgressbar.setPivotX(0);
    ViewGroup.LayoutParams lp = mProgressbar.getLayoutParams();
    int pivot = View.MeasureSpec.getSize(lp.height) / 2;
    mProgressbar.setPivotY(pivot);
    mProgressbar.setTranslationY(-pivot);

    final ProgressbarPreDrawListener progressbarPreDrawListener =
        new ProgressbarPreDrawListener();
    // The pre-draw listener only forces redraws while an animation runs. Once the bar is at full
    // width and still showing, its height is animated to zero to hide it.
    mProgressbarAnimator.setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        progressbarPreDrawListener.setEnabled();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        progressbarPreDrawListener.setDisabled();
        if (mProgressbar.getScaleX() == 1f && mProgressbar.getScaleY() != 0f) {
          mProgressbarAnimator.scaleY(0).start();
        }
      }
    });
    // Registered once here; it stays inert until the animator enables it.
    mProgressbar.getViewTreeObserver().addOnPreDrawListener(progressbarPreDrawListener);
    mCommentsLayout.setToolbar(mToolbar);
    mCommentsLayout.setProgressbar(mProgressbar);
    // Hands the toolbar, progress bar and page to the comments layout, which positions them as its
    // content.
    mCommentsLayout.markViewAsContent(mWebView);

    // Puts the toolbar under the system insets and the bar and page under the toolbar; with a top
    // inset of 24 and a toolbar of 56, both get a top margin of 80.
    mCommentsLayout.setOnInsetsCallback(new ShadowFrameLayout.OnInsetsCallback() {
      @Override
      public void onInsetsChanged(Rect insets) {
        ViewGroup.MarginLayoutParams mlp =
            (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        mlp.setMargins(insets.left, insets.top, insets.right, 0);

        int marginTop = insets.top + mToolbar.getHeight();
        mlp = (ViewGroup.MarginLayoutParams) mProgressbar.getLayoutParams();
        mlp.setMargins(insets.left, marginTop, insets.right, 0);

        mlp = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        mlp.setMargins(insets.left, marginTop, insets.right, 0);
      }
    });

    return mCommentsLayout;
  }

  /**
   * Called for http links and for reddit links with no known action; unlocks the comments so they
   * can slide away and reveal the page.
   */
  private void openUrlInWebView(String url) {
    // Nothing is loaded here. The flag makes onResumeFragment load mCurrentUrl once the comments
    // close to PREVIEW_CLOSED.
    mIsLoadingNewUrl = !mWebView.getUrl().equals(url);
    mCurrentUrl = url;
    if (mCommentsLayout.isLocked()) {
      mCommentsLayout.lockComments(false);
    }
    // PREVIEW_CLOSED is the only state in which resumeFragment loads the page, so any other state
    // is closed first.
    if (mCommentsLayout.getPreviewStatus() != CommentsLayout.PREVIEW_CLOSED) {
      mCommentsLayout.smoothCloseComments();
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A saved post takes priority over the arguments; mIsCommentPost is only read from the
    // arguments when there is no saved post.
    Post post = null;
    if (savedInstanceState != null) {
      post = savedInstanceState.getParcelable(SAVE_INSTANCE_POST);
    }

    if (post != null) {
      setPost(post);
    } else {
      if (getArguments() != null) {
        mIsCommentPost = getArguments().getBoolean(ARG_IS_COMMENT_POST);
        Thing thing = getArguments().getParcelable(ARG_THING);
        if (thing instanceof Post) {
          setPost((Post) thing);
        } else if (thing instanceof RedditAction.PostComments) {
          setPostAction((RedditAction.PostComments) thing);
        }
      }
    }

    mProgressbarDuration =
        getActivity().getResources().getInteger(android.R.integer.config_mediumAnimTime);
    // Cubic ease curve with control points (0.4, 0) and (0.2, 1), used for all progress-bar
    // animations.
    final TimeInterpolator progressbarInterpolator =
        PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);
    mProgressbarAnimator.setDuration(mProgressbarDuration)
        .setInterpolator(progressbarInterpolator);
  }

  /**
   * Serves both the toolbar menu and the comments menu; items not listed fall through to the base
   * class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_reload:
        mCommentsLayout.reload();
        break;
      case R.id.action_upvote:
        RedditUtils.upvoteThing(mPost, mCommentsLayout, getFragmentManager());
        break;
      case R.id.action_downvote:
        RedditUtils.downvoteThing(mPost, mCommentsLayout, getFragmentManager());
        break;
      case R.id.action_reply:
        Toast.makeText(getActivity(), "Replying is not yet supported", Toast.LENGTH_SHORT).show();
        break;
      case R.id.action_save_post:
        Toast.makeText(getActivity(), "Saving posts is not yet supported", Toast.LENGTH_SHORT)
            .show();
        break;
      case R.id.action_hide:
        Toast.makeText(getActivity(), "Hiding posts is not yet supported", Toast.LENGTH_SHORT)
            .show();
        break;
      case R.id.action_share_comments:
        // Comments are shared as the www prefix plus the post's permalink path.
        String commentsUrl = REDDIT_URL_WWW + mPost.permalink;
        shareUrl(commentsUrl);
        break;
      case R.id.action_open_link_in_browser:
        openInBrowser(mPost.url);
        break;
      case R.id.action_share_link:
        shareUrl(mPost.url);
        break;
      case R.id.action_back:
        // Uses the same two-step check as doUpdateVisitedHistory, so the placeholder page is never
        // reached.
        if (mWebView.canGoBackOrForward(-2)) {
          mWebView.goBack();
        }
        break;
      case R.id.action_refresh:
        mWebView.reload();
        break;
      case R.id.action_forward:
        if (mWebView.canGoForward()) {
          mWebView.goForward();
        }
        break;
      case R.id.action_open_in_browser:
        openInBrowser(mWebView.getUrl());
        break;
      case R.id.action_share_link_address:
        shareUrl(mWebView.getUrl());
        break;
      case R.id.action_copy_link_address:
        copyUrl(mWebView.getUrl());
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  private void openInBrowser(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    getActivity().startActivity(intent);
  }

  /**
   * Shares the address as both subject and text through a system chooser titled from resources.
   */
  private void shareUrl(String url) {
    Intent share = new Intent(Intent.ACTION_SEND);
    String shareTitle = getString(R.string.share_title);
    share.putExtra(Intent.EXTRA_SUBJECT, url);
    share.putExtra(Intent.EXTRA_TEXT, url);
    share.setType("text/plain");
    getActivity().startActivity(Intent.createChooser(share, shareTitle));
  }

  /**
   * Puts the address on the clipboard as plain text labelled "Link".
   */
  private void copyUrl(String url) {
    ClipboardManager clipboard =
        (ClipboardManager) getActivity()
            .getSystemService(Activity.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("Link", url);
    clipboard.setPrimaryClip(clip);
  }

  /**
   * Shows a post, or refreshes the same one. A post counts as new when there was none before, when
   * its id differs, or right after setPostAction.
   */
  @Override
  public void setPost(Post post) {
    mPost = post;
    boolean isNewPost = mPreviousPost == null ||
        !mPreviousPost.id.equals(post.id) || mSetFromPostAction;

    if (isNewPost && !mHasMovedCommentsLayout) {
      // Only a post whose is_self is false gets its link as the target; self posts, and posts with
      // is_self null, keep the placeholder.
      mCurrentUrl = post.is_self != null && !post.is_self ? post.url : ABOUT_BLANK;
      mToolbar.setTitle(
          post.url != null && post.is_self != null && !post.is_self ?
              RedditUtils.getUrlTitle(post.url) : "");
      // Only the placeholder loads now; the real link waits for resumeFragment.
      mWebView.loadUrl(ABOUT_BLANK);
    }

    mCommentsLayout.setPost(post);
    // The view id comes from the post id, so the same post always gets the same id for its
    // comments layout.
    mCommentsLayout.setId((post.id + "COMMENTS_LAYOUT").hashCode());

    if (!mHasMovedCommentsLayout) {

      // Locks the comments for self posts, for posts whose is_self is unknown, and for reddit
      // links with a known action; the && part groups before the ||.
      boolean shouldLockComments = post.is_self == null || post.is_self ||
          RedditUtils.getUrlType(post.url) == RedditUtils.UrlType.REDDIT &&
              RedditAction.getAction(post.url) != null;
      mCommentsLayout.lockComments(shouldLockComments);

      if (!mIsCommentPost) {
        // Locked comments are opened and unlocked ones closed to reveal the page. The move is
        // animated through a posted runnable when a post was shown before, and snapped on the
        // first call.
        if (shouldLockComments) {
          if (mCommentsLayout.getPreviewStatus() != CommentsLayout.PREVIEW_OPEN) {
            if (mPreviousPost != null) {
              if (mSmoothOpenComments == null) {
                mSmoothOpenComments = new SmoothOpenComments();
              }
              mCommentsLayout.post(mSmoothOpenComments);
            } else {
              mCommentsLayout.openComments();
            }
          }
        } else {
          if (mCommentsLayout.getPreviewStatus() != CommentsLayout.PREVIEW_CLOSED) {
            if (mPreviousPost != null) {
              if (mSmoothCloseComments == null) {
                mSmoothCloseComments = new SmoothCloseComments();
              }
              mCommentsLayout.post(mSmoothCloseComments);
            } else {
              mCommentsLayout.closeComments();
            }
          }
        }
      } else {
        // Comment posts open the comments only for a new post, so refreshing the same post leaves
        // the layout where it is.
        if (isNewPost && mCommentsLayout.getPreviewStatus() != CommentsLayout.PREVIEW_OPEN) {
          if (mPreviousPost != null) {
            if (mSmoothOpenComments == null) {
              mSmoothOpenComments = new SmoothOpenComments();
            }
            mCommentsLayout.post(mSmoothOpenComments);
          } else {
            mCommentsLayout.openComments();
          }
        }
      }
    }
    // Clears the one-shot flag and records this post so the next call can tell whether the post
    // changed.
    mSetFromPostAction = false;
    mPreviousPost = mPost;
  }

  /**
   * Builds a placeholder post whose id and title are both the article id. It counts as a comment
   * post when the link names a non-empty comment, and it shows the placeholder page with the
   * comments locked.
   */
  public void setPostAction(final RedditAction.PostComments postAction) {
    mSetFromPostAction = true;
    mPost = new Post();
    mPost.id = mPost.title = postAction.article;
    mIsCommentPost = postAction.comment != null && !postAction.comment.equals("");

    mCurrentUrl = ABOUT_BLANK;
    mToolbar.setTitle("");
    mWebView.loadUrl(ABOUT_BLANK);

    mCommentsLayout.setPostAction(postAction, mPost);
    mCommentsLayout.lockComments(true);
    mCommentsLayout.setId((postAction.article + "COMMENTS_LAYOUT").hashCode());
    mPreviousPost = mPost;
  }

  @Override
  public Post getPost() {
    return mPost;
  }

  /**
   * The status check lets this be called repeatedly; only the first call after a resume pauses the
   * WebView.
   */
  public void pauseFragment() {
    if (mStatus == STATUS_ACTIVE) {
      mStatus = STATUS_INACTIVE;
      onPauseFragment();
    }
  }

  public void resumeFragment() {
    // Resumes only while the comments sit at the bottom (PREVIEW_CLOSED).
    if (mStatus == STATUS_INACTIVE &&
        mCommentsLayout.getPreviewStatus() == CommentsLayout.PREVIEW_CLOSED) {
      mStatus = STATUS_ACTIVE;
      onResumeFragment();
    }
  }

  protected void onPauseFragment() {
    mWebView.onPause();
  }

  /**
   * Loads mCurrentUrl only if the placeholder is still showing or a new address is pending, so
   * moving the comments back does not reload a shown page.
   */
  protected void onResumeFragment() {
    mWebView.onResume();
    if (mWebView.getUrl().equals(ABOUT_BLANK) || mIsLoadingNewUrl) {
      mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      mWebView.loadUrl(mCurrentUrl);
    }
    mIsLoadingNewUrl = false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Keeps the WebView's own pause and resume in step with the fragment's lifecycle.
    mWebView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    mWebView.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Both values are read back in onActivityCreated and onViewStateRestored.
    outState.putString(SAVE_INSTANCE_URL, mCurrentUrl);
    outState.putParcelable(SAVE_INSTANCE_POST, mPost);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      // Runs after onActivityCreated has already called setPost; a non-empty comments layout marks
      // it as moved, so later setPost calls leave the page and layout alone.
      mHasMovedCommentsLayout = !mCommentsLayout.isEmpty();
      mCurrentUrl = savedInstanceState.getString(SAVE_INSTANCE_URL);
      if (!mCommentsLayout.isLocked()) {
        // For unlocked comments, a saved address that differs from the shown page is loaded on the
        // next resume, which happens at once if the comments sit at the bottom.
        mIsLoadingNewUrl = !mWebView.getUrl().equals(mCurrentUrl);
        if (mCommentsLayout.getPreviewStatus() == CommentsLayout.PREVIEW_CLOSED) {
          resumeFragment();
        }
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The host activity must implement PostFragmentListener; any other activity fails here with
      // a ClassCastException.
      mCallback = (PostFragmentListener) activity;
    } catch (final ClassCastException cce) {
      throw new ClassCastException(activity.toString()
          + " must implement FeedFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallback = null;
  }

  /**
   * While the progress animation runs, each frame asks the comments layout to redraw the bar, but
   * only while it has non-zero width and height. Returning true never cancels the frame.
   */
  public class ProgressbarPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private boolean enabled = false;

    public void setEnabled() {
      enabled = true;
    }

    public void setDisabled() {
      enabled = false;
    }

    @Override
    public boolean onPreDraw() {
      boolean isVisible = mProgressbar.getScaleX() != 0f &&
          mProgressbar.getScaleY() != 0f;
      if (isVisible && enabled) {
        mCommentsLayout.postInvalidateProgressbar();
      }
      return true;
    }
  }

  /**
   * Posted to the layout's message queue, so the animated open or close starts after the current
   * work, not in the middle of setPost.
   */
  private class SmoothOpenComments implements Runnable {

    @Override
    public void run() {
      mCommentsLayout.smoothOpenComments();
    }
  }

  private class SmoothCloseComments implements Runnable {

    @Override
    public void run() {
      mCommentsLayout.smoothCloseComments();
    }
  }
}
