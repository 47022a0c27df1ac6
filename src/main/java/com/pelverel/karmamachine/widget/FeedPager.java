/*
 * A ViewPager that stacks post pages on top of a feed. Page 0 is a blank fragment that hands its
 * touches to a FeedPage, and each later page is a PostFragment built from a Post or PostComments
 * held by the inner adapter. Inserting at a position drops every page after it and appends the new
 * one, so pages form a stack that the user closes by paging back. The page transformer pins the
 * page being covered and records it. drawChild clips that page and paints a scrim and shadow over
 * it, using the offset stored by the page-change listener, which also pauses and resumes
 * PostFragments and reports page-0 transitions.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.karmamachine.app.PostFragment;
import com.pelverel.karmamachine.reddit.RedditAction.PostComments;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.DynamicFragmentAdapter;

import java.util.ArrayList;

public class FeedPager extends ViewPager {

  /**
   * The top byte is the scrim's alpha, which drawChild scales by the scroll offset; the low 24
   * bits are its RGB.
   */
  private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

  private FeedPagerAdapter mAdapter;
  private FeedPage mFeedPage;
  private BlankFragment mBlankFragment;
  private Drawable mShadow;

  /**
   * Set by the transformer to the page whose position lies strictly between -1 and 0, the one
   * being covered; only this child is clipped and scrimmed.
   */
  private View mPreviousView;
  /**
   * positionOffset from the last onPageScrolled, in [0, 1); it drives both the clip width and the
   * scrim and shadow alpha.
   */
  private float mOffset;
  /**
   * Pixel width used both for edge-touch detection and as the distance over which the shadow fades
   * in.
   */
  private int mEdgeSlop;
  private InitialPageChangeListener mInitialPageListener;
  /**
   * Last scroll state reported to the listener; the covered page is clipped only while this is not
   * idle.
   */
  private int mScrollState;

  protected int mScrimColor = DEFAULT_SCRIM_COLOR;
  private Paint mScrimPaint = new Paint();

  public FeedPager(Context context) {
    super(context);
    initialize(context);
  }

  public FeedPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  /**
   * The context must be an AppCompatActivity, because the adapter needs its support
   * FragmentManager; any other context fails the cast.
   */
  private void initialize(Context context) {
    mAdapter = new FeedPagerAdapter(
      ((AppCompatActivity) context).getSupportFragmentManager());
    setAdapter(mAdapter);
    setPageTransformer(false, new FeedPageTransformer());
    setOnPageChangeListener(new FeedPageChangeListener());

    final ViewConfiguration vc = ViewConfiguration.get(context);
    mEdgeSlop = vc.getScaledEdgeSlop();
  }

  public void insertPost(Post post) {
    insertPost(post, getCurrentItem());
  }

  /**
   * Forwards a page index, so the new page lands directly after that page, and every page after it
   * is dropped first; the current item does not change.
   */
  public void insertPost(Post post, int position) {
    mAdapter.insertPost(post, position);
  }

  public void insertCommentPost(Post post) {
    insertCommentPost(post, getCurrentItem());
  }

  public void insertCommentPost(Post post, int position) {
    mAdapter.insertCommentPost(post, position);
  }

  public void insertPostAction(final PostComments action) {
    insertPostAction(action, getCurrentItem());
  }

  public void insertPostAction(final PostComments action, int position) {
    mAdapter.insertAction(action, position);
  }

  /**
   * Removes every post page and leaves only the blank feed page.
   */
  public void clear() {
    mAdapter.clear(0);
  }

  /**
   * Page 0 is the feed, so any higher index means a post is showing.
   */
  public boolean hasOpenPost() {
    return getCurrentItem() > 0;
  }

  public void closeCurrentPost() {
    setCurrentItem(getCurrentItem() - 1, true);
  }

  public Thing getThing(int position) {
    return mAdapter.getThing(position);
  }

  /**
   * If the blank fragment does not exist yet, instantiateItem passes mFeedPage to it when it is
   * created.
   */
  public void setFeedPage(FeedPage page) {
    mFeedPage = page;
    if (mBlankFragment != null) {
      mBlankFragment.setFeedPage(mFeedPage);
    }
  }

  public void setInitialPageChangeListener(InitialPageChangeListener listener) {
    mInitialPageListener = listener;
  }

  public void setPostShadow(int resId) {
    setPostShadow(getResources().getDrawable(resId));
  }

  public void setPostShadow(Drawable shadowDrawable) {
    mShadow = shadowDrawable;
  }

  /**
   * On the feed page, the FeedPage is also asked whether its content can scroll at this point.
   * Returning true keeps the pager from taking a horizontal drag that the feed content should
   * handle.
   */
  @Override
  protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    return ViewUtils.canScroll(v, checkV, dx, x, y) ||
      (getCurrentItem() == 0 && mFeedPage != null &&
        mFeedPage.canScrollHorizontallyAt(dx, x, y));
  }

  /**
   * Only forwards the request to the parent and never calls super. A child therefore cannot turn
   * off this pager's own interception, though the pager can still stop its ancestors from
   * intercepting.
   */
  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }
  }

  @Override
  protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child,
    long drawingTime) {
    final boolean isPrevious = mPreviousView == child;
    boolean result;

    final int saveCount = canvas.save();
    if (isPrevious && mScrollState != SCROLL_STATE_IDLE) {
      // Clip the previous page at the edge of the sliding content
      final int clipLeft = getScrollX();
      // With width 1000 and offset 0.25, clipRight is scrollX + 750, so only the 750 px of the
      // covered page that the incoming page has not yet reached are drawn.
      final int clipRight = getScrollX() + (int) (getWidth() * (1 - mOffset) + 0.5f);
      final int clipBottom = getHeight();
      canvas.clipRect(clipLeft, 0, clipRight, clipBottom);
    }

    result = super.drawChild(canvas, child, drawingTime);
    canvas.restoreToCount(saveCount);

    if (mOffset > 0 && mOffset < 1 && isPrevious) {
      // draw scrim
      final int scrimSaveCount = canvas.save();
      // Shifts the canvas to the visible scroll position so the scrim rect can start at x = 0.
      canvas.translate(getScrollX(), 0);

      final int baseAlpha = (mScrimColor & 0xff000000) >>> 24;
      // The scrim darkens as the next page slides in; with base alpha 0x99 (153) and offset 0.5,
      // the alpha is 76.
      final int scrimAlpha = (int) (baseAlpha * mOffset);
      final int color = scrimAlpha << 24 | (mScrimColor & 0xffffff);
      mScrimPaint.setColor(color);

      final int clipRight = (int) (getWidth() * (1 - mOffset) + 0.5f);
      final int clipBottom = getHeight();
      canvas.drawRect(0, 0, clipRight, clipBottom, mScrimPaint);

      if (mShadow != null) {
        // showingAmount is how many pixels of the incoming page are visible. The shadow fades in
        // over the first mEdgeSlop of them; for example, a slop of 24 and 12 px showing gives
        // alpha 0.5, or 127.
        float showingAmount = getWidth() - clipRight;
        float alpha = Math.max(0, Math.min(showingAmount / mEdgeSlop, 1));

        // The shadow sits just left of clipRight, on the scrimmed page along the incoming page's
        // leading edge.
        mShadow.setBounds(clipRight - mShadow.getIntrinsicWidth(),
          0, clipRight, clipBottom);
        mShadow.setAlpha((int) (0xff * alpha));
        mShadow.draw(canvas);
      }

      canvas.restoreToCount(scrimSaveCount);
    }

    return result;
  }

  /**
   * A down event within the edge slop of either side is also intercepted, so edge swipes reach the
   * pager even when a child would take them.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    final int action = MotionEventCompat.getActionMasked(ev);
    final boolean edgeTouch = action == MotionEvent.ACTION_DOWN &&
      isEdgeTouch(ev.getX());
    return super.onInterceptTouchEvent(ev) || edgeTouch;
  }

  private boolean isEdgeTouch(float x) {
    return x < mEdgeSlop || x > (getWidth() - mEdgeSlop);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    super.onRestoreInstanceState(state);

    // Posted so the lookup runs on a later message-queue pass rather than inside the restore call;
    // it resumes the current PostFragment the same way the idle scroll state does.
    post(new Runnable() {
      @Override
      public void run() {
        final Fragment currentFragment = mAdapter
          .getRegisteredFragment(getCurrentItem());
        if (currentFragment != null &&
          currentFragment instanceof PostFragment) {
          ((PostFragment) currentFragment).resumeFragment();
        }
      }
    });
  }

  /**
   * position is the page's offset from the current scroll position in page widths: 0 is showing,
   * -1 is one page to the left.
   */
  private class FeedPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();

      if (position > -1 && position < 0) {
        mPreviousView = view;
      }

      if (position <= -1) { // [-Infinity,-1]
        // This page is way off-screen to the left.
        view.setVisibility(View.INVISIBLE);

      } else if (position <= 0) { // [-1,0]
        // Keep this page in place while the next page slides over it
        view.setVisibility(View.VISIBLE);
        // The translation cancels the scroll; at position -0.3 with width 1000, the page has
        // scrolled 300 px left and is moved 300 px back, so it stays put under the incoming page.
        view.setTranslationX(pageWidth * -position);

      } else if (position < 1) { // (0,1)
        // Use the default slide transition
        view.setVisibility(View.VISIBLE);
        // The translation is reset because this view may have been translated while it sat at a
        // negative position.
        view.setTranslationX(0);

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setVisibility(View.INVISIBLE);
      }
    }

  }

  private class FeedPageChangeListener extends SimpleOnPageChangeListener {

    int previousState = SCROLL_STATE_IDLE;
    /**
     * Starting at -1 guarantees that the first onPageScrolled fires either onEnter or onExit.
     */
    int previousPosition = -1;

    @Override
    public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
      mOffset = positionOffset;

      // Fires only when the leftmost visible page changes. Position 0 means the feed is still at
      // least partly visible, which is onEnter; any other page means onExit.
      if (previousPosition != position) {
        previousPosition = position;
        if (position == 0 && mInitialPageListener != null) {
          mInitialPageListener.onEnter();
        } else if (mInitialPageListener != null) {
          mInitialPageListener.onExit();
        }
      }

      if (position == 0 && mInitialPageListener != null) {
        mInitialPageListener.onSlide(positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // Stored for drawChild, which clips the covered page only while scrolling.
      mScrollState = state;
      if (state == SCROLL_STATE_IDLE) {
        // Resume lifecycle
        final Fragment currentFragment = mAdapter
          .getRegisteredFragment(getCurrentItem());
        if (currentFragment != null &&
          currentFragment instanceof PostFragment) {
          ((PostFragment) currentFragment).resumeFragment();
        }
      } else if (previousState == SCROLL_STATE_IDLE) {
        // Pause lifecycle
        if (state == SCROLL_STATE_DRAGGING) {
          final Fragment currentFragment = mAdapter
            .getRegisteredFragment(getCurrentItem());
          if (currentFragment != null &&
            currentFragment instanceof PostFragment) {
            ((PostFragment) currentFragment).pauseFragment();
          }
        } else if (state == SCROLL_STATE_SETTLING) {
          // When settling starts straight from idle, the PostFragments next to the current item
          // are paused. The left neighbour is paused only when it is itself a post page, that is,
          // the current item is above 1.
          final Fragment currentFragment = mAdapter
            .getRegisteredFragment(getCurrentItem() + 1);
          if (currentFragment != null &&
            currentFragment instanceof PostFragment) {
            ((PostFragment) currentFragment).pauseFragment();
          }
          if (getCurrentItem() > 1) {
            final Fragment newFragment = mAdapter
              .getRegisteredFragment(getCurrentItem() - 1);
            if (newFragment != null &&
              newFragment instanceof PostFragment) {
              ((PostFragment) newFragment).pauseFragment();
            }
          }
        }
      }

      previousState = state;
    }
  }

  /**
   * Post pages are backed by mPostList, where list index i is page i + 1. A parallel flag array
   * marks comment posts, and mRegisteredFragments maps page index to the live fragment used for
   * pause and resume lookups.
   */
  private class FeedPagerAdapter extends DynamicFragmentAdapter {

    private static final String ARG_POST_ARRAY = "arg_postArray";
    private static final String ARG_IS_COMMENT_POST_ARRAY =
      "arg_isCommentsPostArray";
    private static final int INITIAL_PAGE_COUNT = 1;

    private ArrayList<Thing> mPostList = new ArrayList<>();
    /**
     * Keys stay dense (0..n-1) because items are only removed from the end and appended at key
     * size(); getItem relies on this when it reads by valueAt.
     */
    private SparseBooleanArray mIsCommentPostArray = new SparseBooleanArray();
    private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

    public FeedPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      if (position == 0) {
        fragment = new BlankFragment();
      } else {
        final Thing thing = mPostList.get(position - 1);
        if (thing instanceof Post) {
          // The flag is cleared once read, so a later re-creation of this page builds a plain post
          // fragment.
          boolean isCommentPost = mIsCommentPostArray.valueAt(position - 1);
          mIsCommentPostArray.put(position - 1, false);
          fragment = PostFragment.newInstance(getContext(), (Post) thing,
            isCommentPost);
        } else if (thing instanceof PostComments) {
          fragment = PostFragment.newInstance(getContext(),
            (PostComments) thing);
        } else {
          throw new IllegalStateException(
            "Somehow there is an illegal insertion of a Thing object which " +
              "is neither a post nor RedditAction.PostComments.");
        }
      }

      return fragment;
    }

    @Override
    public int getCount() {
      return mPostList.size() + INITIAL_PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super may return an existing fragment rather than a new one, so the hookups below run
      // every time a page is attached.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      if (fragment instanceof BlankFragment) {
        mBlankFragment = (BlankFragment) fragment;
        mBlankFragment.setFeedPage(mFeedPage);
      } else if (fragment instanceof PostFragment) {
        final Thing thing = mPostList.get(position - 1);
        final PostFragment postFragment = (PostFragment) fragment;
        // Subscribes the fragment to updates for its thing's id; destroyItem undoes this using the
        // fragment's own post.
        RedditUtils.getPostObserver().registerTopPostListener(thing.id,
          postFragment);
      }

      mRegisteredFragments.put(position, fragment);

      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      if (object instanceof PostFragment) {
        final PostFragment postFragment = (PostFragment) object;
        final Post post = postFragment.getPost();
        RedditUtils.getPostObserver().unregisterTopPostListener(post.id,
          postFragment);
      }

      mRegisteredFragments.remove(position);

      super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object item) {
      int result = POSITION_UNCHANGED;
      if (item instanceof PostFragment) {
        final PostFragment postFragment = (PostFragment) item;
        final Post post = postFragment.getPost();

        if (!mPostList.contains(post)) {
          result = POSITION_NONE;
        }
      }

      return result;
    }

    public void insertPost(Post post, int position) {
      internalInsert(post, position, false);
    }

    public void insertCommentPost(Post post, int position) {
      internalInsert(post, position, true);
    }

    public void insertAction(PostComments action, int position) {
      internalInsert(action, position, false);
    }

    /**
     * position is a page index: list items at index >= position are pages after it. With current
     * page 0 and list [A, B], both are removed and the thing becomes the only post, page 1. When
     * position exceeds the list size, nothing is removed and the thing is just appended.
     */
    private void internalInsert(Thing thing, int position,
      boolean isCommentsPost) {
      for (int i = mPostList.size() - 1; i >= position; i--) {
        mPostList.remove(i);
        mIsCommentPostArray.delete(i);
        notifyDataItemRemoved(i + INITIAL_PAGE_COUNT);
      }

      mPostList.add(thing);
      // Appending at key size() keeps the flag keys in step with list indices.
      mIsCommentPostArray.append(mIsCommentPostArray.size(), isCommentsPost);

      notifyDataSetChanged();
    }

    /**
     * Same tail removal as internalInsert, without adding anything; position 0 empties the list.
     */
    public void clear(int position) {
      for (int i = mPostList.size() - 1; i >= position; i--) {
        mPostList.remove(i);
        mIsCommentPostArray.delete(i);
        notifyDataItemRemoved(i + INITIAL_PAGE_COUNT);
      }
      notifyDataSetChanged();
    }

    /**
     * Takes a list index (page minus one) and returns null past the end.
     */
    public Thing getThing(int position) {
      return position >= mPostList.size() ? null : mPostList.get(position);
    }

    public Fragment getRegisteredFragment(int position) {
      return mRegisteredFragments.get(position);
    }

    @Override
    public Parcelable saveState() {
      Bundle bundle = (Bundle) super.saveState();
      bundle.putParcelableArrayList(ARG_POST_ARRAY, mPostList);

      // The flags are copied in key order, which matches list order because the keys are dense.
      boolean[] isCommentPostArray = new boolean[mIsCommentPostArray.size()];

      for (int i = 0; i < mIsCommentPostArray.size(); i++) {
        isCommentPostArray[i] = mIsCommentPostArray.valueAt(i);
      }

      bundle.putBooleanArray(ARG_IS_COMMENT_POST_ARRAY, isCommentPostArray);

      return bundle;
    }

    /**
     * The list and flags are replaced before super.restoreState so the page count already matches
     * the saved pages when the superclass restores its fragments.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
      if (state != null) {
        mPostList.clear();
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mPostList = bundle.getParcelableArrayList(ARG_POST_ARRAY);

        boolean[] isCommentPostArray = bundle
          .getBooleanArray(ARG_IS_COMMENT_POST_ARRAY);

        if (isCommentPostArray != null) {
          mIsCommentPostArray.clear();

          for (boolean isCommentsPost : isCommentPostArray) {
            mIsCommentPostArray.append(mIsCommentPostArray.size(),
              isCommentsPost);
          }
        }

        notifyDataSetChanged();
      }

      super.restoreState(state, loader);
    }
  }

  /**
   * Holds the FeedPage whether it arrives before or after the view exists, and passes it to the
   * view in both cases.
   */
  public static class BlankFragment extends Fragment {

    private BlankView mRootView;
    private FeedPage mFeedPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      mRootView = new BlankView(inflater.getContext());
      mRootView.setFeedPage(mFeedPage);
      return mRootView;
    }

    public void setFeedPage(FeedPage page) {
      mFeedPage = page;
      if (mRootView != null) {
        mRootView.setFeedPage(mFeedPage);
      }
    }
  }

  private static class BlankView extends View {

    private FeedPage mFeedPage;

    public BlankView(Context context) {
      super(context);
    }

    public BlankView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public BlankView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    }

    public void setFeedPage(FeedPage page) {
      mFeedPage = page;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
      // With no FeedPage set, every touch is consumed; otherwise the FeedPage decides.
      return mFeedPage == null || mFeedPage.passTouchEvent(event);
    }
  }

  public interface FeedPage {
    boolean passTouchEvent(MotionEvent event);

    boolean canScrollHorizontallyAt(int dx, int x, int y);
  }

  public interface InitialPageChangeListener {
    void onEnter();

    void onExit();

    void onSlide(float slideOffset, int slideOffsetPixels);
  }

  /**
   * Empty defaults so subclasses override only the callbacks they need.
   */
  public static abstract class SimpleInitialPageChangeListener
    implements InitialPageChangeListener {
    public void onEnter() {

    }

    public void onExit() {

    }

    public void onSlide(float slideOffset, int slideOffsetPixels) {
    }
  }
}
