/*
 * Lays a draggable preview card and a comments list over the layout's own XML children. The card
 * moves between a closed corner position and an open full-width header at the top, and it shrinks
 * to a smaller fab shape while the content underneath is used. onInterceptTouchEvent sorts each
 * gesture by where it first lands. Preview touches feed a ViewDragHelper, whose callback turns the
 * card's top into mPreviewOffset; content touches slide the card off-screen by translation.
 * relayoutPreview combines mPreviewOffset, mFabOffset, the ranges from onLayout and the preview's
 * scroll amount into the card's bounds and the list's translation, then derives mPreviewStatus
 * from the resulting top. The preview's scroll amount follows the list's header height, but it is
 * applied at once only while the card is open and untouched; otherwise it is stored and animated
 * to later.
 */
package com.pelverel.karmamachine.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Observable;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.pelverel.areddit.things.Post;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.util.DimenUtils;
import com.pelverel.karmamachine.view.HeaderScrollRecyclerView;
import com.pelverel.karmamachine.view.ShadowFrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.apache.commons.lang3.BooleanUtils;

public class CommentsLayout extends ShadowFrameLayout {
    private static final String TAG = "CommentsLayout";

    /**
     * Serves both as the scrim color and as the opaque background the list takes once the card
     * reaches the top.
     */
    private final int COMMENTS_BG_COLOR = getResources().getColor(R.color.comments_background);
    private final int SHORT_ANIM_DURATION = getResources()
            .getInteger(android.R.integer.config_shortAnimTime);
    private final int MEDIUM_ANIM_DURATION = getResources()
            .getInteger(android.R.integer.config_mediumAnimTime);
    /**
     * onFinishInflate replaces this with COMMENTS_BG_COLOR. Whatever color is set, drawChild keeps
     * only its RGB bits and supplies its own alpha.
     */
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;
    /**
     * Resting card elevation when the card is closed or released short of the top. The open card
     * lies flat at 0, and a pressed card rises to ACTIVE_PREVIEW_ELEVATION.
     */
    private static final int DEFAULT_PREVIEW_ELEVATION = DimenUtils.getPixels(6);
    private static final int ACTIVE_PREVIEW_ELEVATION = DimenUtils.getPixels(12);

    private static final Interpolator DEFAULT_INTERPOLATOR = new FastOutSlowInInterpolator();
    private static final Interpolator ENTER_INTERPOLATOR = new LinearOutSlowInInterpolator();
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Card shape: full size, shrunk to the fab, or in between while mFabAnimator runs.
     * mFabAnimatorListener picks the value from the final fab offset.
     */
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_FAB = 1;
    public static final int MODE_SETTLING = 2;

    /**
     * relayoutPreview sets these from the card's top: -paddingTop is open, mAdjVertRange is
     * closed, and any other top is settling.
     */
    public static final int PREVIEW_OPEN = 0;
    public static final int PREVIEW_CLOSED = 1;
    public static  final int PREVIEW_SETTLING = 2;

    @IntDef({MODE_PREVIEW, MODE_FAB, MODE_SETTLING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeState {}

    @IntDef({PREVIEW_OPEN, PREVIEW_CLOSED, PREVIEW_SETTLING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PreviewStatus {}

    /**
     * Layout resource inflated as the card, read from the previewLayout attribute in initialize.
     */
    private int mPreviewId;
    private int mModeState = MODE_PREVIEW;
    private int mPreviewStatus = PREVIEW_CLOSED;
    /**
     * 0 when the card's top is at -paddingTop (open) and 1 at mAdjVertRange (closed). It goes
     * above 1 when the card is dragged past the closed spot. Layout, scrim alpha and list
     * translation all derive from it.
     */
    private float mPreviewOffset = 1.0f;
    /**
     * Copy of the preview's fab offset, where 1 is the full card and 0 is fab size. The fab
     * animator listeners refresh it on every frame.
     */
    private float mFabOffset = 1.0f;

    /**
     * While true, drags can only overshoot downward against resistance, and every release settles
     * at the top.
     */
    private boolean mCommentsLocked = false;
    /**
     * When set, the next onLayout re-reads the header height range and recomputes the scroll
     * amount. It is set on inset changes, configuration changes, attach and detach, and by the
     * runnables posted from resetState and setPost.
     */
    private boolean mFirstLayout = true;

    // The maximum movement away from the origin takes into account the difference between
    // the dimensions of the preview when it is closed and when fully open.
    private int mHorizRange;
    private int mVertRange;

    // Adjusted ranges take into account Fab offset.
    private int mAdjHorizRange;
    /**
     * See recalculateAdjRange for how fab size widens these.
     */
    private int mAdjVertRange;

    /**
     * The preview refills these at the start of each onLayout, so every size read elsewhere comes
     * from the latest layout pass.
     */
    private PreviewViewImpl.PreviewDimensions mPreviewDimens
            = new PreviewViewImpl.PreviewDimensions();

    private ViewDragHelper mDragHelper;
    private int mScrimColor = DEFAULT_SCRIM_COLOR;
    private final Paint mScrimPaint = new Paint();

    /**
     * Children declared in XML, captured before the list and card are added, so neither of those
     * two is in this list.
     */
    private ArrayList<View> mChildViews = new ArrayList<>();
    /**
     * Subset registered through markViewAsContent. A down on one of these while the card is headed
     * closed starts content handling, which slides the card away.
     */
    private ArrayList<View> mContentViews = new ArrayList<>();
    /**
     * Visibility per view id, recorded when the card reaches the top and restored when it leaves.
     * Children need distinct ids to keep separate entries.
     */
    private SparseIntArray mVisibilityMap;
    PreviewViewImpl previewImpl;
    View previewView;
    CommentsRecyclerView commentsView;

    private DragHelperCallback mDragHelperCallback = new DragHelperCallback();
    private PreviewObservable mObservable = new PreviewObservable();
    /**
     * Only one fab animator exists at a time; the previous one is cancelled before a new one
     * starts.
     */
    private ObjectAnimator mFabAnimator;
    private ObjectAnimator mScrollAnim;
    private ScrollUpdateListener mScrollUpdateListener = new ScrollUpdateListener();
    /**
     * Scroll amount the preview should return to once it is open and untouched. It is set when a
     * touch on the open card begins and whenever a header-driven update has to wait.
     */
    private int mStoredScrollAmount = 0;

    /**
     * Relays out the card once more at the end so its bounds match the final scroll amount.
     * Android also calls onAnimationEnd after a cancel, so cancelled runs relay out too.
     */
    private Animator.AnimatorListener mScrollAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            relayoutPreview();
        }
    };

    private OnInsetsCallback mChildInsetsCallback;
    /**
     * Registered with the superclass in initialize, so all insets arrive here first.
     */
    private OnInsetsCallback mOnInsetsCallback = new OnInsetsCallback() {
        @Override
        public void onInsetsChanged(Rect insets) {
            if (mChildInsetsCallback != null) {
                mChildInsetsCallback.onInsetsChanged(insets);
                // Forces the next layout to recompute the header range, because the preview's
                // insets change its dimensions.
                mFirstLayout = true;
                previewImpl.setInsets(insets);
                requestLayout();
            } else {
                // Without a client callback, the insets become this layout's own padding, and the
                // preview receives none.
                Log.e(TAG, "#setOnInsetsCallback must be called for the CommentsLayout to " +
                        "function properly");
                setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
        }
    };

    /**
     * Rederives the scroll amount from the list's current header height.
     */
    private Runnable resetScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Scroll amount is the open height minus the card's vertical padding minus the header
            // height. For example, 600 - 8 - 8 - 400 gives 184, so a taller header means less
            // scroll.
            int scrollAmount = mPreviewDimens.openHeight - previewView.getPaddingTop()
                    - previewView.getPaddingBottom() - commentsView.getHeaderHeight();
            setPreviewScrollAmount(scrollAmount);
        }
    };

    private AnimatorListenerAdapter mFabAnimatorListener = new AnimatorListenerAdapter() {
        // An end value within 0.02 of an end counts as that end. A fab offset of 0.985 gives
        // MODE_PREVIEW, 0.015 gives MODE_FAB, and 0.5 (a run cancelled halfway) stays
        // MODE_SETTLING.
        private final static float PRECISION = 0.02f;

        @Override
        public void onAnimationStart(Animator animation) { mModeState = MODE_SETTLING; }

        @Override
        public void onAnimationEnd(Animator animation) {
            mFabOffset = previewImpl.getFabOffset();
            recalculateAdjRange();
            relayoutPreview();
            if (mFabOffset >= 1.0f - PRECISION) {
                mModeState = MODE_PREVIEW;
            } else if (mFabOffset <= 0.0f + PRECISION) {
                mModeState = MODE_FAB;
            } else {
                mModeState = MODE_SETTLING;
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener mFabUpdateListener
            = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Recomputing the ranges each frame keeps the closed card's right and bottom edges
            // fixed while its size changes. The left and top move by the width and height
            // difference scaled by 1 - fabOffset.
            mFabOffset = previewImpl.getFabOffset();
            recalculateAdjRange();
            relayoutPreview();
        }
    };

    /**
     * The SCROLL_STATE values track the content-driven translation of the card. The ORIGIN values
     * record what the first finger landed on.
     */
    private static final int INVALID_POINTER = -1;
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    private static final int ORIGIN_PREVIEW = 1;
    private static final int ORIGIN_COMMENTS = 2;
    private static final int ORIGIN_CHROME = 3;
    private static final int ORIGIN_CONTENT = 0;

    private int mTouchSlop;
    private int mMaxFlingVelocity;
    private int mMinFlingVelocity;
    private int mLongPressDuration;

    private VelocityTracker mVelocityTracker;
    private int mScrollPointerId = INVALID_POINTER;
    /**
     * IDLE until a content drag passes the touch slop, then DRAGGING. SETTLING while
     * settlePreviewView's animation runs.
     */
    private int mFabScrollState = SCROLL_STATE_IDLE;
    private int mTouchOrigin = ORIGIN_CHROME;
    /**
     * Counts pointers down beyond the first. endTouchEvent resets it to 0.
     */
    private int mPointerCount = 0;

    private int mInitialTouchY = 0;
    private int mLastTouchY = 0;

    /**
     * Records whether the long-press action already ran in this gesture. The direct calls below
     * check it, so an early run (on drag or release) does not repeat the action.
     */
    private boolean mHasLongPressed = false;
    /**
     * Runs after the long-press timeout, or earlier when a drag starts or a content touch lifts.
     * Content turns a full card into the fab. An open card is raised and scrolled to 0, which
     * gives it its full open height in relayoutPreview.
     */
    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mHasLongPressed = true;
            switch (mTouchOrigin) {
            case ORIGIN_CONTENT:
                if (mModeState == MODE_PREVIEW) {
                    animatePreviewToFab();
                }
                break;
            case ORIGIN_PREVIEW:
                if (mPreviewStatus == PREVIEW_OPEN) {
                    ObjectAnimator raiseAnim = ObjectAnimator.ofFloat(previewImpl,
                            "cardElevation", ACTIVE_PREVIEW_ELEVATION);
                    raiseAnim.setDuration(SHORT_ANIM_DURATION);
                    raiseAnim.start();
                    animatePreviewScrollAnimTo(0, MEDIUM_ANIM_DURATION);
                }
                break;
            }
        }
    };

    /**
     * Tracks the ViewPropertyAnimator that settles the card's translation after a content drag.
     */
    private AnimatorListenerAdapter mPreviewSettleListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            mFabScrollState = SCROLL_STATE_SETTLING;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // If the finger is still on content when settling ends, further moves translate the
            // card directly without passing the touch slop again.
            mFabScrollState = mTouchOrigin == ORIGIN_CONTENT ? SCROLL_STATE_DRAGGING :
                    SCROLL_STATE_IDLE;
        }
    };

    public CommentsLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommentsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CommentsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Shared by every constructor. The ViewDragHelper uses sensitivity 1.0, the default touch
     * slop.
     */
    private void initialize(Context context, AttributeSet attrs) {
        mDragHelper = ViewDragHelper.create(this, 1.0f, mDragHelperCallback);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CommentsLayout, 0, 0
        );

        try {
            // A resource of the wrong type is caught and logged here rather than stopping
            // construction.
            mPreviewId = a.getResourceId(R.styleable.CommentsLayout_previewLayout, 0);
            if (!getResources()
                    .getResourceTypeName(mPreviewId)
                    .equals("layout")) {
                throw new IllegalStateException("Resource is not a layout");
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attributes error: ", e);
        } finally {
            a.recycle();
        }

        // Slop and fling limits come scaled for the display, so gesture thresholds stay consistent
        // across densities.
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mLongPressDuration = ViewConfiguration.getLongPressTimeout();

        // Calls super directly, because this class's override of setOnInsetsCallback only records
        // the client callback.
        super.setOnInsetsCallback(mOnInsetsCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Captured before the list and card are added, so mChildViews holds only XML children.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            mChildViews.add(view);
        }

        // Inflating against this parent gives the view its layout params without attaching it.
        // Adding the list before the card draws the card above it.
        commentsView = (CommentsRecyclerView) LayoutInflater.from(getContext())
                .inflate(R.layout.comments_layout_recyclerview, this, false);
        addView(commentsView);

        previewView = LayoutInflater.from(getContext()).inflate(mPreviewId, this, false);
        addView(previewView);

        // The preview layout's root view must implement PreviewViewImpl, or inflation of this
        // layout fails.
        if (!(previewView instanceof PreviewViewImpl)) {
            throw new ClassCastException("Preview View does not implement PreviewViewImpl " +
                    "interface");
        }

        previewImpl = (PreviewViewImpl) previewView;
        // A tap opens the card only when it is fully closed; the navigation click closes it only
        // when fully open. Taps while settling do nothing.
        previewView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviewStatus == PREVIEW_CLOSED) {
                    smoothOpenComments();
                }
            }
        });

        previewImpl.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviewStatus == PREVIEW_OPEN) {
                    smoothCloseComments();
                }
            }
        });

        // The list stays transparent while the card is away from the top, so the scrim and content
        // show behind it.
        mScrimColor = COMMENTS_BG_COLOR;
        commentsView.setBackgroundColor(Color.TRANSPARENT);
        // As the list scrolls, its header height moves within the range set in onLayout. The
        // preview's scroll amount follows it, applied at once or stored, as setPreviewScrollAmount
        // decides.
        commentsView.addOnHeaderScrollListener(new HeaderScrollRecyclerView
                .OnHeaderScrollListener() {
            @Override
            public void onScrolled(HeaderScrollRecyclerView recyclerView, int headerHeight) {
                int scrollAmount = mPreviewDimens.openHeight
                        - previewView.getPaddingTop()
                        - previewView.getPaddingBottom() - headerHeight;
                setPreviewScrollAmount(scrollAmount);
            }
        });

        // Seeded with the XML visibilities, so onLeaveTop has values before the card has ever
        // reached the top.
        mVisibilityMap = new SparseIntArray(mChildViews.size());

        for (View child : mChildViews) {
            mVisibilityMap.put(child.getId(), child.getVisibility());
        }

        // Applies the defaults, closed with offset 1, to the card and children.
        resetState();
    }

    /**
     * Pushes mPreviewStatus and mPreviewOffset to the card and children without animation.
     */
    private void resetState() {
        previewImpl.setCardElevation(mPreviewStatus != PREVIEW_CLOSED ? 0
                : DEFAULT_PREVIEW_ELEVATION);
        previewImpl.setSlideOffset(mPreviewOffset);

        // For open, the list is shown and its scroll reset queued before the XML children are
        // hidden. For closed, the children are restored before the list is hidden. A settling
        // status leaves visibilities alone.
        if (mPreviewStatus == PREVIEW_OPEN) {
            onLeaveBottom();
            onReachTop();
        } else if (mPreviewStatus == PREVIEW_CLOSED) {
            onLeaveTop();
            onReachBottom();
        }

        requestLayout();

        // A second layout pass is posted so the header range and scroll amount are recomputed
        // after children have laid out with their new visibilities.
        post(new Runnable() {
            @Override
            public void run() {
                mFirstLayout = true;
                requestLayout();
            }
        });
    }

    public void setPost(Post post) {
        previewImpl.setPost(post);
        commentsView.setPost(post);
        // Android saves view state by view id, so deriving the list's id from the post keeps each
        // post's list state under its own key.
        commentsView.setId((post.id + "COMMENTS_RECYCLER_VIEW").hashCode());

        post(new Runnable() {
            @Override
            public void run() {
                mFirstLayout = true;
                requestLayout();
            }
        });
    }

    /**
     * The card shows placeholderPost while the list receives the action. The list's id is derived
     * from the action's article, like in setPost.
     */
    public void setPostAction(RedditAction.PostComments action, Post placeholderPost) {
        previewImpl.setPost(placeholderPost);
        commentsView.setPostAction(action, placeholderPost);
        commentsView.setId((action.article + "COMMENTS_RECYCLER_VIEW").hashCode());

        post(new Runnable() {
            @Override
            public void run() {
                mFirstLayout = true;
                requestLayout();
            }
        });
    }

    /**
     * Jumps to open without animation. It is ignored while the card is captured for a drag and
     * does nothing when already open.
     */
    public void openComments() {
        if (mDragHelper.getCapturedView() != null) {
            Log.w(TAG, "openComments() improperly called by " + toString() +
                    " while the user is dragging the preview view: Ignoring.");
        } else if (mPreviewStatus != PREVIEW_OPEN) {
            mPreviewOffset = 0.0f;
            internalSetPreviewStatus(PREVIEW_OPEN);
            resetState();
        }
    }

    public void closeComments() {
        if (mDragHelper.getCapturedView() != null) {
            Log.w(TAG, "closeComments() improperly called by " + toString() +
                    " while the user is dragging the preview view: Ignoring.");
        } else if (mPreviewStatus != PREVIEW_CLOSED) {
            mPreviewOffset = 1.0f;
            internalSetPreviewStatus(PREVIEW_CLOSED);
            resetState();
        }
    }

    /**
     * Restores the full card first if it is a fab headed closed. The slide target (0, -paddingTop)
     * is the exact top relayoutPreview treats as open.
     */
    public void smoothOpenComments() {
        animateFabToPreview();
        mDragHelper.smoothSlideViewTo(previewView, 0, -previewView.getPaddingTop());

        post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the slide starts. The card settles at 6dp while a stored
                // scroll amount still differs from the current one, otherwise at 0.
                float elevation = mStoredScrollAmount != previewImpl.getScrollAmount()
                        ? DEFAULT_PREVIEW_ELEVATION : 0;
                ObjectAnimator fallAnim = ObjectAnimator.ofFloat(previewImpl,
                        "cardElevation", elevation);
                fallAnim.setDuration(SHORT_ANIM_DURATION);
                fallAnim.start();
            }
        });
    }

    /**
     * Slides to the closed corner and raises the card to its resting elevation. Animating the
     * scroll amount to 0 makes the card's height interpolate from the full open height as it
     * slides.
     */
    public void smoothCloseComments() {
        mDragHelper.smoothSlideViewTo(previewView, mAdjHorizRange, mAdjVertRange);
        ObjectAnimator fallAnim = ObjectAnimator.ofFloat(previewImpl, "cardElevation",
                DEFAULT_PREVIEW_ELEVATION);
        fallAnim.setDuration(SHORT_ANIM_DURATION);
        fallAnim.start();
        animatePreviewScrollAnimTo(0, SHORT_ANIM_DURATION);
    }

    /**
     * Acts only on a change. Locking while the card is not open jumps it open first; unlocking
     * leaves the card where it is.
     */
    public void lockComments(boolean commentsLocked) {
        if (mCommentsLocked != commentsLocked) {
            if (commentsLocked && mPreviewStatus != PREVIEW_OPEN) {
                openComments();
            }

            mCommentsLocked = commentsLocked;
            previewImpl.lockComments(mCommentsLocked);
        }
    }

    public boolean isLocked() {
        return mCommentsLocked;
    }

    /**
     * Assumes the list's adapter is a FeedAdapter; the cast fails otherwise.
     */
    public boolean isEmpty() {
        return ((FeedAdapter) commentsView.getAdapter()).isEmpty();
    }

    /**
     * Only views captured from XML are accepted, since content hit-testing uses their layout
     * bounds in this parent.
     */
    public void markViewAsContent(View view) {
        if (!mChildViews.contains(view)) {
            throw new IllegalArgumentException("View must be a child view of this CommentsLayout");
        }

        mContentViews.add(view);
    }

    public int getPreviewStatus() {
        return mPreviewStatus;
    }

    public void inflateCommentsMenu(@MenuRes int resId) {
        previewImpl.inflateMenu(resId);
    }

    public void setOnCommentsMenuItemClickedListener(Toolbar.OnMenuItemClickListener listener) {
        previewImpl.setOnMenuItemClickListener(listener);
    }

    public void reload() {
        commentsView.reload();
    }

    public void setOnUrlClickListener(ArkDown.OnUrlClickListener listener) {
        commentsView.setOnUrlClickListener(listener);
    }

    public void setOnUrlLongClickListener(ArkDown.OnUrlLongClickListener listener) {
        commentsView.setOnUrlLongClickListener(listener);
    }

    public void setOnLeftSwipeListener(CommentsRecyclerView.OnSwipeListener listener) {
        commentsView.setOnLeftSwipeListener(listener);
    }

    public void setOnRightSwipeListener(CommentsRecyclerView.OnSwipeListener listener) {
        commentsView.setOnRightSwipeListener(listener);
    }

    /**
     * android.database.Observable throws on a null or already registered observer, and
     * unregistering an unknown one also throws.
     */
    public void registerPreviewObserver(PreviewObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterPreviewObserver(PreviewObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Called when the card starts leaving the top; restores each XML child's saved visibility.
     */
    protected void onLeaveTop() {
        for (View child : mChildViews) {
            if (child == null) {
                return;
            }

            // SparseIntArray.get returns 0 for a missing id, and 0 is View.VISIBLE, so unrecorded
            // children become visible.
            int visibility = mVisibilityMap.get(child.getId());
            if (visibility == View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
            } else if (visibility == View.INVISIBLE) {
                child.setVisibility(View.INVISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }
        }

        commentsView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Called once the card is fully open. Invisible children are not drawn, so drawChild stops
     * painting the scrim after the final one, and the list's own background takes its place.
     */
    protected void onReachTop() {
        commentsView.setBackgroundColor(COMMENTS_BG_COLOR);

        for (View child : mChildViews) {
            mVisibilityMap.put(child.getId(), child.getVisibility());
            child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The scroll reset is posted so the header height is read after the newly visible list has
     * been laid out.
     */
    protected void onLeaveBottom() {
        commentsView.setVisibility(VISIBLE);
        post(resetScrollRunnable);
    }

    protected void onReachBottom() {
        commentsView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the card is already a fab or is not headed closed, so an open card never
     * shrinks.
     */
    private void animatePreviewToFab() {
        if (mModeState == MODE_FAB || getTargetStatus() != PREVIEW_CLOSED) {
            return;
        }

        if (mFabAnimator != null) {
            mFabAnimator.cancel();
        }

        mFabAnimator = ObjectAnimator.ofFloat(previewImpl, "fabOffset", 0.0f);
        mFabAnimator.setDuration(MEDIUM_ANIM_DURATION);
        mFabAnimator.setInterpolator(DEFAULT_INTERPOLATOR);
        mFabAnimator.addListener(mFabAnimatorListener);
        mFabAnimator.addUpdateListener(mFabUpdateListener);
        mFabAnimator.start();
    }

    /**
     * Mirrors animatePreviewToFab, growing the fab back to the full card.
     */
    private void animateFabToPreview() {
        if (mModeState == MODE_PREVIEW || getTargetStatus() != PREVIEW_CLOSED) {
            return;
        }

        if (mFabAnimator != null) {
            mFabAnimator.cancel();
        }

        mFabAnimator = ObjectAnimator.ofFloat(previewImpl, "fabOffset", 1.0f);
        mFabAnimator.setDuration(MEDIUM_ANIM_DURATION);
        mFabAnimator.setInterpolator(DEFAULT_INTERPOLATOR);
        mFabAnimator.addListener(mFabAnimatorListener);
        mFabAnimator.addUpdateListener(mFabUpdateListener);
        mFabAnimator.start();
    }

    /**
     * A smaller fab pushes the closed position right and down so its far edges stay put. For
     * example, with mHorizRange 672, closedWidth 400, fabWidth 112 and fabOffset 0.5,
     * mAdjHorizRange is 672 + 144 = 816.
     */
    private void recalculateAdjRange() {
        mAdjHorizRange = mHorizRange
                + (int) ((1.0f - mFabOffset)
                * (mPreviewDimens.closedWidth - mPreviewDimens.fabWidth));
        mAdjVertRange = mVertRange
                + (int) ((1.0f - mFabOffset)
                * (mPreviewDimens.closedHeight - mPreviewDimens.fabHeight));
    }

    private void internalSetPreviewStatus(@PreviewStatus int status) {
        mPreviewStatus = status;
    }

    /**
     * Rounds half up for non-negative results. For example, lerp(0.5f, 40, 100) gives (int) 70.5,
     * which is 70.
     */
    private int lerp(float offset, int startValue, int endValue) {
        return (int) (startValue + offset * (endValue - startValue) + 0.5f);
    }

    /**
     * The client callback receives insets from mOnInsetsCallback, which then relays out with them.
     */
    @Override
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        // Kept separately; this layout's own insets callback forwards insets to it
        mChildInsetsCallback = onInsetsCallback;
    }

    /**
     * Recomputes the ranges on every pass; the header range and scroll amount only when
     * mFirstLayout is set.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        previewImpl.getPreviewDimensions(mPreviewDimens);

        if (mFirstLayout) {
            // The header may shrink to the minimum open height and grow to the full open height,
            // both without the card's vertical padding.
            int minHeight = mPreviewDimens.openMinHeight
                    - previewView.getPaddingTop() - previewView.getPaddingBottom();
            int maxHeight = mPreviewDimens.openHeight
                    - previewView.getPaddingTop() - previewView.getPaddingBottom();
            commentsView.setHeaderHeightRange(minHeight, maxHeight);
            int scrollAmount = mPreviewDimens.openHeight
                    - previewView.getPaddingTop()
                    - previewView.getPaddingBottom() - commentsView.getHeaderHeight();
            setPreviewScrollAmount(scrollAmount);
        }

        CoordinatorLayout.LayoutParams lp
                = (CoordinatorLayout.LayoutParams) previewView.getLayoutParams();

        // The closed card's right edge sits at width + paddingRight - rightMargin. For example,
        // width 1080, closedWidth 400, rightMargin 16 and paddingRight 8 give 672, and the right
        // edge 1072 matches pRight in relayoutPreview.
        mHorizRange = (getWidth() - mPreviewDimens.closedWidth)
                - lp.rightMargin + previewView.getPaddingRight();
        // Vertical counterpart: the closed card's bottom edge lands bottomMargin above the
        // layout's bottom, shifted by the card's bottom padding.
        mVertRange = (getHeight() - mPreviewDimens.closedHeight)
                - lp.bottomMargin + previewView.getPaddingBottom();
        recalculateAdjRange();

        // relayoutPreview runs after super.onLayout, so its bounds for the card are the ones that
        // stand.
        super.onLayout(changed, left, top, right, bottom);
        relayoutPreview();
        mFirstLayout = false;
    }

    /**
     * Places the card from the current offsets and ranges, moves the list, and rederives
     * mPreviewStatus. It is called from layout, drag callbacks and every scroll and fab animation
     * frame.
     */
    private void relayoutPreview() {
        final int previewClosedWidth = mPreviewDimens.closedWidth;
        final int previewOpenHeight = mPreviewDimens.openHeight;
        final int previewClosedHeight = mPreviewDimens.closedHeight;
        final int previewFabWidth = mPreviewDimens.fabWidth;
        final int previewFabHeight = mPreviewDimens.fabHeight;

        if (mPreviewOffset <= 1.0f) {
            // Closed height for the current fab offset, between fabHeight at 0 and closedHeight at
            // 1.
            int adjPreviewClosedHeight = lerp(mFabOffset, previewFabHeight, previewClosedHeight);
            int rightMargin = ((CoordinatorLayout.LayoutParams) (previewView.getLayoutParams()))
                    .rightMargin;

            // At offset 0 the left and top extend past the layout by the card's padding; at 1 they
            // reach the adjusted ranges. For example, offset 0.5, mAdjHorizRange 672 and
            // paddingLeft 8 give 336 - 4 = 332.
            int pLeft = (int) (mAdjHorizRange * mPreviewOffset)
                    - (int) (previewView.getPaddingLeft() * (1.0f - mPreviewOffset));
            int pTop = (int) (mAdjVertRange * mPreviewOffset)
                    - (int) (previewView.getPaddingTop() * (1.0f - mPreviewOffset));
            int pRight = getWidth() + previewView.getPaddingRight()
                    - (int) (rightMargin * mPreviewOffset);
            // Height runs from the adjusted closed height at offset 1 to the open height minus the
            // scroll amount at offset 0.
            int pBottom = pTop + lerp(1.0f - mPreviewOffset, adjPreviewClosedHeight,
                    previewOpenHeight - previewImpl.getScrollAmount());
            previewView.layout(pLeft, pTop, pRight, pBottom);

            // At offset 1 the list sits 1.1 times the layout height down, fully out of view; at
            // offset 0 it is in place.
            commentsView.setTranslationY(mPreviewOffset * getHeight() * 1.1f);
        } else /* mPreviewOffset > 1 */ {
            // Scale
            int pLeft = mAdjHorizRange;
            // Past the closed spot, the card keeps the top the drag helper gave it, a fixed left
            // and its closed size, while the list stays fully off-screen.
            int pTop = previewView.getTop();
            int pRight = pLeft + lerp(mFabOffset, previewFabWidth, previewClosedWidth);
            int pBottom = pTop + lerp(mFabOffset, previewFabHeight, previewClosedHeight);
            previewView.layout(pLeft, pTop, pRight, pBottom);

            commentsView.setTranslationY(getHeight() * 1.1f);
        }

        // Exact comparisons mean any top other than the two ends, including an overshoot below
        // closed, reads as settling.
        internalSetPreviewStatus(previewView.getTop() == -previewView.getPaddingTop()
                ? PREVIEW_OPEN : (previewView.getTop() == mAdjVertRange)
                ? PREVIEW_CLOSED : PREVIEW_SETTLING);

        // Clears any translation left by a content drag once the card is headed open.
        if (getTargetStatus() == PREVIEW_OPEN) {
            previewView.setTranslationY(0);
        }
    }

    /**
     * Applies the amount only when the card is open, not captured, not touched and not
     * scroll-animating. The bottom is set from the header first so the card matches the list at
     * once; otherwise the amount is stored.
     */
    private void setPreviewScrollAmount(int scrollAmount) {
        if (!shouldPostSetScrollAmount()) {
            previewView.setBottom(previewView.getTop() + commentsView.getHeaderHeight()
                    + previewView.getPaddingTop() + previewView.getPaddingBottom());
            previewImpl.setScrollAmount(scrollAmount);
        } else {
            postSetScrollAmount(scrollAmount);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFirstLayout = true;
    }

    /**
     * Sorts each gesture by origin, translates the card for content drags, and hands preview drags
     * to the ViewDragHelper. Content handling never returns true, so content children still
     * receive the events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        final int actionIndex = MotionEventCompat.getActionIndex(ev);

        // The tracker is created lazily and released in endTouchEvent.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            mScrollPointerId = MotionEventCompat.getPointerId(ev, 0);
            mInitialTouchY = mLastTouchY = (int) (ev.getY() + 0.5f);

            // The card is tested first, translation included. The list counts only when the card
            // is headed open, and content only when it is headed closed.
            if (isViewUnder(previewView, (int) ev.getX(), (int) ev.getY())) {
                mTouchOrigin = ORIGIN_PREVIEW;
            } else if (getTargetStatus() == PREVIEW_OPEN
                    && isViewUnder(commentsView, (int) ev.getX(), (int) ev.getY())) {
                mTouchOrigin = ORIGIN_COMMENTS;
            } else if (getTargetStatus() == PREVIEW_CLOSED
                    && hasContentChildUnder((int) ev.getX(), (int) ev.getY())) {
                mTouchOrigin = ORIGIN_CONTENT;
            } else {
                mTouchOrigin = ORIGIN_CHROME;
            }

            switch (mTouchOrigin) {
            case ORIGIN_CONTENT: {
                // Catches a card that is still settling so this finger continues the drag without
                // passing the touch slop again.
                if (mFabScrollState == SCROLL_STATE_SETTLING) {
                    previewView.animate().cancel();
                    mFabScrollState = SCROLL_STATE_DRAGGING;
                }

                postDelayed(mLongPressRunnable, mLongPressDuration);
                break;
            }
            case ORIGIN_PREVIEW: {
                // Remembers the open card's scroll amount so endTouchEvent can restore it after
                // the long press scrolls it to 0. It is skipped while a scroll animation runs, so
                // an intermediate value is not stored.
                if (mPreviewStatus == PREVIEW_OPEN && !scrollIsSettling()) {
                    mStoredScrollAmount = previewImpl.getScrollAmount();
                }

                if (mPreviewStatus == PREVIEW_OPEN) {
                    postDelayed(mLongPressRunnable, mLongPressDuration);
                } else {
                    // A card that is not open is raised at once, with no long-press delay.
                    mHasLongPressed = true;
                    ObjectAnimator raiseAnim = ObjectAnimator.ofFloat(previewImpl, "cardElevation",
                            ACTIVE_PREVIEW_ELEVATION);
                    raiseAnim.setDuration(SHORT_ANIM_DURATION);
                    raiseAnim.start();
                    animatePreviewScrollAnimTo(0, MEDIUM_ANIM_DURATION);
                }

                break;
            }
            }

            // The drag helper needs the down event to track the pointer, even though capture
            // happens manually on a move.
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            switch (mTouchOrigin) {
            case ORIGIN_CONTENT: {
                if (mModeState == MODE_PREVIEW) {
                    animatePreviewToFab();
                }

                // A second finger on content ends the translation drag. The velocity is negated
                // because moving the finger up pushes the card down.
                if (mPointerCount == 0) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float cancelYVel = -VelocityTrackerCompat.getYVelocity(mVelocityTracker,
                            mScrollPointerId);
                    settlePreviewView(cancelYVel);
                }
                break;
            }
            }

            // Tracking switches to the new pointer with a fresh velocity history.
            mVelocityTracker.clear();
            mPointerCount++;

            mScrollPointerId = MotionEventCompat.getPointerId(ev, actionIndex);
            mInitialTouchY = mLastTouchY = (int) (MotionEventCompat.getY(ev, actionIndex) + 0.5f);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            final int index = MotionEventCompat.findPointerIndex(ev, mScrollPointerId);
            if (index < 0) {
                Log.e(TAG, "Error processing scroll; pointer index for id " +
                        mScrollPointerId + " not found. Did any MotionEvents get skipped?");
                return false;
            }

            final int y = (int) (MotionEventCompat.getY(ev, index) + 0.5f);

            switch (mTouchOrigin) {
            case ORIGIN_CONTENT: {
                if (mPointerCount == 0) {
                    final int fabHeight = mPreviewDimens.fabHeight;
                    // Translating the card by its fab height plus bottom margin moves it fully
                    // below the layout's bottom edge.
                    final float bottomBound
                            = fabHeight + ((CoordinatorLayout.MarginLayoutParams)
                            previewView.getLayoutParams()).bottomMargin;

                    if (mFabScrollState != SCROLL_STATE_DRAGGING) {
                        final int dy = y - mInitialTouchY;
                        if (Math.abs(dy) > mTouchSlop) {
                            // Starts the drag from the edge of the slop, so the card does not jump
                            // by the slop distance.
                            mLastTouchY = mInitialTouchY + ((dy < 0) ? -1 : 1) * mTouchSlop;
                            mFabScrollState = SCROLL_STATE_DRAGGING;
                        }
                    }

                    if (mFabScrollState == SCROLL_STATE_DRAGGING) {
                        final int dy = y - mLastTouchY;
                        // Finger movement is inverted and clamped to [0, bottomBound]. For
                        // example, a translation of 20 with the finger moving up 15 gives 35.
                        final float transY = previewView.getTranslationY() - dy;
                        previewView.setTranslationY(Math.min(Math.max(transY, 0), bottomBound));

                        // The first real drag triggers the long-press action immediately, turning
                        // the full card into the fab.
                        if (!mHasLongPressed) {
                            removeCallbacks(mLongPressRunnable);
                            mLongPressRunnable.run();
                        }
                    }
                }
                break;
            }
            case ORIGIN_PREVIEW: {
                if (mDragHelper.getCapturedView() == previewView) {
                    return true;
                }

                // Past the slop, the card is captured with the tracked pointer and the gesture is
                // intercepted; the long-press action runs first.
                final int dy = y - mInitialTouchY;
                if (Math.abs(dy) > mTouchSlop) {
                    mLastTouchY = mInitialTouchY + ((dy < 0) ? -1 : 1) * mTouchSlop;

                    if (!mHasLongPressed) {
                        removeCallbacks(mLongPressRunnable);
                        mLongPressRunnable.run();
                    }

                    mDragHelper.captureChildView(previewView, mScrollPointerId);
                    return true;
                }
                break;
            }
            }

            mLastTouchY = y;
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            if (MotionEventCompat.getPointerId(ev, actionIndex) == mScrollPointerId) {
                // Only two pointers are considered when handing over: index 1 if index 0 lifted,
                // otherwise 0.
                final int newActionIndex = actionIndex == 0 ? 1 : 0;
                mScrollPointerId = MotionEventCompat.getPointerId(ev, newActionIndex);
                mLastTouchY = (int) (MotionEventCompat.getY(ev, newActionIndex) + 0.5f);
            }

            mPointerCount--;
            break;
        }
        case MotionEvent.ACTION_UP:
            // Settles the content-driven translation by release velocity. A release before the
            // timeout still runs the long-press action.
            if (mTouchOrigin == ORIGIN_CONTENT) {
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float upYVel = -VelocityTrackerCompat.getYVelocity(mVelocityTracker,
                        mScrollPointerId);
                settlePreviewView(upYVel);

                if (!mHasLongPressed) {
                    removeCallbacks(mLongPressRunnable);
                    mLongPressRunnable.run();
                }
            }

            endTouchEvent();
            return false;
        case MotionEvent.ACTION_CANCEL:
            mFabScrollState = SCROLL_STATE_IDLE;

            endTouchEvent();
            return false;
        default:
            break;
        }

        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    /**
     * Ends a gesture from either touch path or when a child disallows interception. It returns an
     * open, touched card to its stored scroll amount and flat elevation, then clears the
     * per-gesture state.
     */
    private void endTouchEvent() {
        if (mTouchOrigin == ORIGIN_PREVIEW && mPreviewStatus == PREVIEW_OPEN) {
            if (mStoredScrollAmount != previewImpl.getScrollAmount() || scrollIsSettling()) {
                animatePreviewScrollAnimTo(mStoredScrollAmount, SHORT_ANIM_DURATION);
            }

            ObjectAnimator fallAnim = ObjectAnimator.ofFloat(previewImpl, "cardElevation", 0.0f);
            fallAnim.setDuration(SHORT_ANIM_DURATION);
            fallAnim.start();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        mHasLongPressed = false;
        removeCallbacks(mLongPressRunnable);

        mTouchOrigin = ORIGIN_CHROME;
        mPointerCount = 0;
        // Cancelling the drag helper drops its pointer tracking.
        mDragHelper.cancel();
    }

    /**
     * Uses layout bounds without translation and checks the most recently registered views first.
     */
    private boolean hasContentChildUnder(int x, int y) {
        for (int i = mContentViews.size() - 1; i >= 0; i--) {
            View child = mContentViews.get(i);
            if (x >= child.getLeft()
                    && x < child.getRight()
                    && y >= child.getTop()
                    && y < child.getBottom()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Includes translation, so a card slid down by a content drag is hit where it is drawn; a null
     * view is never hit.
     */
    private boolean isViewUnder(View view, int x, int y) {
        return (view != null && x >= view.getLeft() + view.getTranslationX()
                && x < view.getRight() + view.getTranslationX()
                && y >= view.getTop() + view.getTranslationY()
                && y < view.getBottom() + view.getTranslationY());
    }

    /**
     * Animates the card's translation to fully shown (0) or fully hidden (bottomBound).
     */
    private void settlePreviewView(float yVel) {
        final int fabHeight = mPreviewDimens.fabHeight;
        final float bottomBound = fabHeight + ((CoordinatorLayout.MarginLayoutParams)
                previewView.getLayoutParams()).bottomMargin;
        float targetTranslationY;

        previewView.animate().setListener(mPreviewSettleListener);
        // Below fling speed the nearer end wins: with bottomBound 72, a translation of 36 or less
        // settles at 0. Faster than that, the sign of the velocity decides.
        if (Math.abs(yVel) <= mMinFlingVelocity) {
            targetTranslationY = previewView.getTranslationY() <= bottomBound / 2.0f
                    ? 0.0f : bottomBound;
            previewView.animate().cancel();
            previewView.animate().translationY(targetTranslationY)
                    .setInterpolator(ENTER_INTERPOLATOR).start();
        } else {
            targetTranslationY = yVel < 0 ? 0.0f : bottomBound;
            previewView.animate().cancel();
            previewView.animate().translationY(targetTranslationY)
                    .setInterpolator(ENTER_INTERPOLATOR).start();
        }
    }

    /**
     * Always consumes the event, so a gesture intercepted here keeps reaching the drag helper.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        mDragHelper.processTouchEvent(ev);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endTouchEvent();
        }

        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);

        // A child taking over the gesture ends this layout's handling at once.
        if (disallowIntercept) {
            endTouchEvent();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Keeps frames coming while the drag helper settles the card.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        // The scrim is painted right after the last XML child, so it covers the content but lies
        // under the list and card.
        final boolean drawingFinalChild = mChildViews.get(mChildViews.size() - 1) == child;

        boolean result = super.drawChild(canvas, child, drawingTime);

        if (mPreviewOffset >= 0 && mPreviewOffset < 1.0f && drawingFinalChild) {
            // Alpha grows as the card opens, or is full while locked. For example, offset 0.25
            // gives (int)(255 * 0.75) = 191.
            final int alpha = (int) (0xff * (mCommentsLocked ? 1.0f : (1.0f - mPreviewOffset)));
            final int color = alpha << 24;
            mScrimPaint.setColor((mScrimColor & 0x00ffffff) | color);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mScrimPaint);
        }

        return result;
    }

    /**
     * Keeps the list and card above any child brought forward.
     */
    @Override
    public void bringChildToFront(@NonNull View child) {
        super.bringChildToFront(child);
        super.bringChildToFront(commentsView);
        super.bringChildToFront(previewView);
    }

    /**
     * Reports false when the gesture started on chrome, the list or the open card; other origins
     * report true.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return mTouchOrigin != ORIGIN_CHROME
                && mTouchOrigin != ORIGIN_COMMENTS
                && !(mTouchOrigin == ORIGIN_PREVIEW && mPreviewStatus == PREVIEW_OPEN);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFirstLayout = true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // A settling card is saved as the end it is headed for, with the matching offset, so a
        // restore always lands at an end.
        ss.mPreviewStatus = mPreviewStatus == PREVIEW_SETTLING ? getTargetStatus() : mPreviewStatus;
        ss.mOffset = ss.mPreviewStatus == PREVIEW_OPEN ? 0.0f : 1.0f;
        ss.mVisibilityMap = mVisibilityMap;
        ss.mCommentsLocked = mCommentsLocked;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // Restoring writes the status and offset directly, then resetState applies them without
        // animation.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mPreviewOffset = ss.mOffset;
        mPreviewStatus = ss.mPreviewStatus;
        mVisibilityMap = ss.mVisibilityMap;

        for (View child : mChildViews) {
            if (child == null) {
                return;
            }

            int visibility = mVisibilityMap.get(child.getId());
            if (visibility == View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
            } else if (visibility == View.INVISIBLE) {
                child.setVisibility(View.INVISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }
        }

        // Runs after the visibilities are restored, so an open status re-records and hides them.
        resetState();
        // The field is left to lockComments, which tells the preview only of a change.
        lockComments(ss.mCommentsLocked);
    }

    /**
     * Turns drags on the card into mPreviewOffset, picks where released cards settle, and fires
     * the reach and leave notifications.
     */
    private class DragHelperCallback extends ViewDragHelper.Callback {
        /**
         * Extra distance a locked card can be pulled down, used as the resistance scale in
         * clampViewPositionVertical.
         */
        private final int LOCK_ALLOWANCE_HEIGHT = getResources()
                .getDimensionPixelSize(R.dimen.nested_padding);
        /**
         * Quintic ease-out. For example, t = 0.5 gives -0.03125 + 1 = 0.96875.
         */
        private final Interpolator mInterpolator = new Interpolator() {
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };
        /**
         * Used only to predict where a downward fling would stop.
         */
        private Scroller mScroller = new Scroller(getContext(), mInterpolator);
        private float mReleaseYVel = 0.0f;

        /**
         * Ends report themselves. A settling card heads closed when unlocked and either released
         * still past the halfway offset or flung downward; otherwise it heads open. mReleaseYVel
         * keeps the last release's velocity.
         */
        @PreviewStatus
        public int getTargetStatus() {
            return mPreviewStatus == PREVIEW_OPEN ? PREVIEW_OPEN
                    : mPreviewStatus == PREVIEW_CLOSED ? PREVIEW_CLOSED
                    : !mCommentsLocked && ((mReleaseYVel == 0.0f && mPreviewOffset > 0.5f)
                    || mReleaseYVel > 0.0f)
                    ? PREVIEW_CLOSED : PREVIEW_OPEN;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // The start of a drag or settle from an end counts as leaving it. Leaving the top is
            // not broadcast while locked.
            if (state == ViewDragHelper.STATE_DRAGGING
                    || state == ViewDragHelper.STATE_SETTLING) {
                if (mPreviewStatus == PREVIEW_OPEN) {
                    onLeaveTop();

                    if (!mCommentsLocked) {
                        mObservable.notifyLeaveTop();
                    }
                } else if (mPreviewStatus == PREVIEW_CLOSED){
                    onLeaveBottom();
                    mObservable.notifyLeaveBottom();
                }
            } else if (state == ViewDragHelper.STATE_IDLE) {
                if (mPreviewStatus == PREVIEW_OPEN) {
                    // The open card takes the open width in its layout params for later layout
                    // passes.
                    previewView.getLayoutParams().width = mPreviewDimens.openWidth;
                    onReachTop();
                    mObservable.notifyReachTop();

                    // The scroll amount deferred during the drag is applied once the card rests
                    // open.
                    if (mStoredScrollAmount != previewImpl.getScrollAmount() || scrollIsSettling()) {
                        animatePreviewScrollAnimTo(mStoredScrollAmount, SHORT_ANIM_DURATION);
                    }

                    ObjectAnimator fallAnim = ObjectAnimator.ofFloat(previewImpl,
                            "cardElevation", 0.0f);
                    fallAnim.setDuration(SHORT_ANIM_DURATION);
                    fallAnim.start();
                } else if (mPreviewStatus == PREVIEW_CLOSED) {
                    onReachBottom();
                    mObservable.notifyReachBottom();
                } else {
                    // Idle anywhere else, such as after a fling overshot below closed, slides the
                    // card back to the closed corner on the next frame.
                    postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            mDragHelper.smoothSlideViewTo(previewView, mAdjHorizRange,
                                    mAdjVertRange);
                        }
                    });
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx,
                                          int dy) {
            // Maps the card's top onto 0 to 1 and beyond. For example, with paddingTop 8 and
            // mAdjVertRange 1200, a top of 596 gives 604 / 1208 = 0.5.
            mPreviewOffset = (changedView.getPaddingTop() + top)
                    / (float) (mAdjVertRange + changedView.getPaddingTop());
            relayoutPreview();

            previewImpl.setSlideOffset(Math.min(mPreviewOffset, 1.0f));
            mObservable.notifySlide(Math.min(mPreviewOffset, 1.0f));

            invalidate();
        }

        /**
         * A captured fab grows back to full size as the drag begins.
         */
        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            animateFabToPreview();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            mReleaseYVel = yvel;
            float targetElevation;
            // The card stays raised if its scroll amount still has to return to the stored one.
            if (mStoredScrollAmount != previewImpl.getScrollAmount()) {
                targetElevation = DEFAULT_PREVIEW_ELEVATION;
            } else if (getTargetStatus() == PREVIEW_OPEN) {
                targetElevation = 0.0f;
            } else {
                targetElevation = DEFAULT_PREVIEW_ELEVATION;
            }

            ObjectAnimator fallAnim = ObjectAnimator.ofFloat(previewImpl,
                    "cardElevation", targetElevation);
            fallAnim.setDuration(SHORT_ANIM_DURATION);
            fallAnim.start();

            // Releases at an exact end need no settling.
            if (mPreviewStatus == PREVIEW_SETTLING) {
                if (!mCommentsLocked) {
                    if (yvel == 0.0f && mPreviewOffset > 0.5f) {
                        mDragHelper.settleCapturedViewAt(mAdjHorizRange, mAdjVertRange);
                    } else if (yvel > 0.0f) {
                        // A downward fling may carry the card past the closed spot, never short of
                        // it; the idle state then slides it back.
                        int vertRange = Math.max(mAdjVertRange,
                                calculateVertRange(releasedChild, xvel, yvel));
                        mDragHelper.settleCapturedViewAt(mAdjHorizRange, vertRange);
                    } else {
                        mDragHelper.settleCapturedViewAt(0, -previewView.getPaddingTop());
                    }
                } else {
                    mDragHelper.settleCapturedViewAt(0, -previewView.getPaddingTop());
                }

                invalidate();
            }
        }

        /**
         * Predicts the fling's final top, limited to between the open top and two bottom margins
         * below the closed spot.
         */
        private int calculateVertRange(View child, float xvel, float yvel) {
            final int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams())
                    .bottomMargin;
            mScroller.setFriction(0.1f);
            mScroller.forceFinished(true);
            mScroller.fling(child.getLeft(), child.getTop(), (int) xvel,
                    (int) yvel, 0, mAdjHorizRange, -child.getPaddingTop(),
                    mAdjVertRange + bottomMargin * 2);
            return mScroller.getFinalY();
        }

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            return view == previewView;
        }

        /**
         * Unlocked, the top is clamped between open and closed, with resistance below closed.
         * Locked, the card cannot rise above open and meets resistance below it.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = -child.getPaddingTop();
            final int bottomBound = mAdjVertRange;
            final int newTop;

            if (!mCommentsLocked) {
                if (top < bottomBound) {
                    newTop = Math.min(Math.max(top, topBound), bottomBound);
                } else {
                    int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams())
                            .bottomMargin;
                    // Resistance grows with overshoot. For example, with bottomMargin 16 and a top
                    // 8 px past the bound, adjOffset is 0.25, so a 10 px step moves only 8 px; at
                    // 32 px past, movement stops.
                    float adjOffset = (top - bottomBound) * 0.5f / bottomMargin;
                    newTop = top - (int) (dy * adjOffset);
                }
            } else {
                float adjOffset = (top - topBound) * 0.5f / LOCK_ALLOWANCE_HEIGHT;
                final int adjTop = top - (int) (dy * adjOffset);
                newTop = Math.max(adjTop, topBound);
            }
            return newTop;
        }

        /**
         * Horizontal position is left to relayoutPreview, which derives it from the vertical
         * offset.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return previewView.getLeft();
        }
    }

    private boolean scrollIsSettling() {
        return mScrollAnim != null && mScrollAnim.isRunning();
    }

    @PreviewStatus
    private int getTargetStatus() {
        return mDragHelperCallback.getTargetStatus();
    }

    /**
     * Any touch, capture or running scroll animation on the card, or a card that is not open,
     * defers scroll updates.
     */
    private boolean shouldPostSetScrollAmount() {
        return mDragHelper.getCapturedView() == previewView
                || mTouchOrigin == ORIGIN_PREVIEW || scrollIsSettling()
                || mPreviewStatus != PREVIEW_OPEN;
    }

    private void postSetScrollAmount(int scrollAmount) {
        if (shouldPostSetScrollAmount()) {
            mStoredScrollAmount = scrollAmount;
            // A running scroll animation toward an open, untouched card is retargeted rather than
            // replaced.
            if (mDragHelper.getCapturedView() != previewView
                    && mTouchOrigin != ORIGIN_PREVIEW
                    && scrollIsSettling() && getTargetStatus() == PREVIEW_OPEN) {
                mScrollUpdateListener.setNewScrollAmount(mStoredScrollAmount);
            }
        }
    }

    /**
     * Replaces any running scroll animation. The ObjectAnimator calls the preview's
     * setScrollAmount and reads its start from getScrollAmount.
     */
    private void animatePreviewScrollAnimTo(int scrollAmount, int duration) {
        if (mScrollAnim != null) {
            mScrollAnim.cancel();
        }

        mScrollUpdateListener.setStartScrollAmount(previewImpl.getScrollAmount());
        mScrollUpdateListener.setEndScrollAmount(scrollAmount);

        mScrollAnim = ObjectAnimator.ofInt(previewImpl, "scrollAmount", scrollAmount);
        mScrollAnim.setDuration(duration);
        mScrollAnim.addUpdateListener(mScrollUpdateListener);
        mScrollAnim.addListener(mScrollAnimatorListener);
        mScrollAnim.start();
    }

    /**
     * Lets a running scroll animation be retargeted. Past its end it continues linearly to the new
     * target; short of the end it stops at the target.
     */
    private class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private static final int START_GREATER = -1;
        private static final int END_GREATER = 1;

        private int mStartScrollAmount = 0;
        private int mEndScrollAmount = 0;
        private int mTargetScrollAmount = 0;

        public void setStartScrollAmount(int startScrollAmount) {
            mStartScrollAmount = startScrollAmount;
        }

        public void setEndScrollAmount(int endScrollAmount) {
            mEndScrollAmount = endScrollAmount;
            mTargetScrollAmount = endScrollAmount;
        }

        public void setNewScrollAmount(int newScrollAmount) {
            mTargetScrollAmount = newScrollAmount;
        }

        /**
         * Restarts from the current value toward the target with a linear curve. The start is
         * posted because this runs inside an update callback.
         */
        private void resetAnim(final ValueAnimator animation, final int currentScrollAmount) {
            setStartScrollAmount(currentScrollAmount);
            setEndScrollAmount(mTargetScrollAmount);
            animation.cancel();
            animation.setIntValues(mEndScrollAmount);
            animation.setInterpolator(LINEAR_INTERPOLATOR);
            post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            relayoutPreview();
            final int currentScrollAmount = (Integer) animation.getAnimatedValue();
            // Equal start and end count as START_GREATER.
            final int direction = mEndScrollAmount - mStartScrollAmount > 0
                    ? END_GREATER : START_GREATER;

            // For example, animating 300 to 100 with the target moved to 150, it stops on reaching
            // or passing 150. With the target moved to 50, it reaches 100 and then restarts from
            // 100 to 50.
            if (mEndScrollAmount != mTargetScrollAmount) {
                if (currentScrollAmount == mTargetScrollAmount) {
                    animation.cancel();
                } else if (direction == START_GREATER) {
                    if (mTargetScrollAmount < mEndScrollAmount) {
                        if (currentScrollAmount == mEndScrollAmount) {
                            resetAnim(animation, currentScrollAmount);
                        }
                    } else if (currentScrollAmount < mTargetScrollAmount) {
                        animation.cancel();
                    }
                } else { // direction == END_GREATER
                    if (mTargetScrollAmount > mEndScrollAmount) {
                        if (currentScrollAmount == mEndScrollAmount) {
                            resetAnim(animation, currentScrollAmount);
                        }
                    } else if (currentScrollAmount > mTargetScrollAmount) {
                        animation.cancel();
                    }
                }
            }
        }
    }

    /**
     * Written and read in a fixed order: super state, offset, status, map size, id and visibility
     * pairs, then the lock as an int.
     */
    static class SavedState implements Parcelable {
        /**
         * Stands in for a null super state. The public constructor maps it back to null; the
         * parcel constructor produces it when the parcel held null.
         */
        public static final SavedState EMPTY_STATE = new SavedState() {
        };

        private float mOffset;
        private int mPreviewStatus;
        private SparseIntArray mVisibilityMap;
        private boolean mCommentsLocked;

        SavedState() {
            superState = null;
        }

        /**
         * Wraps the given super state; the EMPTY_STATE singleton is stored as null.
         *
         * @param superState
         */
        public SavedState(Parcelable superState) {
            this.superState = superState != EMPTY_STATE ? superState : null;
        }

        private SavedState(Parcel in) {
            // Reads the nested state with CoordinatorLayout's class loader.
            Parcelable superState = in.readParcelable(CoordinatorLayout.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;
            mOffset = in.readFloat();
            mPreviewStatus = in.readInt();

            int size = in.readInt();
            mVisibilityMap = new SparseIntArray(size);
            for (int i = 0; i < size; i++) {
                int key = in.readInt();
                int value = in.readInt();
                mVisibilityMap.put(key, value);
            }

            // BooleanUtils maps a nonzero int to true, and true to 1 when writing.
            mCommentsLocked = BooleanUtils.toBoolean(in.readInt());
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);
            dest.writeFloat(mOffset);
            dest.writeInt(mPreviewStatus);
            dest.writeInt(mVisibilityMap.size());

            for (int i = 0; i < mVisibilityMap.size(); i++) {
                dest.writeInt(mVisibilityMap.keyAt(i));
                dest.writeInt(mVisibilityMap.valueAt(i));
            }

            dest.writeInt(BooleanUtils.toInteger(mCommentsLocked));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        Parcelable superState;

        public Parcelable getSuperState() {
            return superState;
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * The card must be a View implementing this. ObjectAnimator reaches setCardElevation,
     * setFabOffset and setScrollAmount by the property names "cardElevation", "fabOffset" and
     * "scrollAmount", and reads start values from their getters.
     */
    public interface PreviewViewImpl {
        /**
         * All sizes are in pixels as used directly in layout math. openMinHeight bounds how small
         * the open header may become.
         */
        class PreviewDimensions {
            public int closedWidth;
            public int openWidth;
            public int fabWidth;

            public int closedHeight;
            public int openMinHeight;
            public int openHeight;
            public int fabHeight;
        }

        /**
         * Fills the passed object in place at the start of each layout.
         */
        void getPreviewDimensions(PreviewDimensions dimens);

        void setPost(Post post);

        void setInsets(Rect insets);

        void setScrollAmount(int scrollAmount);

        int getScrollAmount();

        void setSlideOffset(float slideOffset);

        void setCardElevation(float elevation);

        float getCardElevation();

        void lockComments(boolean lock);

        void setNavigationOnClickListener(View.OnClickListener listener);

        void inflateMenu(@MenuRes int resId);

        void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener);

        void setFabOffset(float offset);

        float getFabOffset();
    }

    /**
     * Receives end-reach, end-leave and slide-offset updates from the drag callback.
     */
    public interface PreviewObserver {
        void onReachTop();
        void onLeaveTop();

        void onReachBottom();
        void onLeaveBottom();

        void onSlide(float offset);
    }

    /**
     * Empty implementations, so subclasses override only the events they need.
     */
    public static abstract class PreviewObserverAdapter implements PreviewObserver {
        @Override
        public void onReachTop() {}

        @Override
        public void onLeaveTop() {}

        @Override
        public void onReachBottom() {}

        @Override
        public void onLeaveBottom() {}

        @Override
        public void onSlide(float offset) {}
    }

    /**
     * Each notify walks observers from last to first, so an observer that unregisters itself
     * during its callback does not cause another to be skipped.
     */
    static class PreviewObservable extends Observable<PreviewObserver> {
        public void notifyReachTop() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onReachTop();
            }
        }

        public void notifyLeaveTop() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLeaveTop();
            }
        }

        public void notifyReachBottom() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onReachBottom();
            }
        }

        public void notifyLeaveBottom() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLeaveBottom();
            }
        }

        public void notifySlide(float offset) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onSlide(offset);
            }
        }
    }
}
