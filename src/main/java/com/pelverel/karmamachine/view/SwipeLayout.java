package com.pelverel.karmamachine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.pelverel.karmamachine.R;

/**
 * A reusable custom view that allow registering a swipe interaction.
 */
@SuppressLint("RtlHardcoded")
abstract public class SwipeLayout extends ViewGroup {
    private static final String TAG = "SwipeLayout";

    // Amount of overscroll allowed per side, in pixels
    private int mOverscrollAmount = 0;
    private static final float VALID_SWIPE_PERCENTAGE = 0.4f;
    private static final int INVALID_POINTER = -1;

    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final float mHighFriction;
    private final float mDefaultFriction;

    private OverScroller mScroller;

    private VelocityTracker mVelocityTracker;

    private boolean mEnabledLeft;
    private boolean mEnabledRight;
    private boolean mIsBeingDragged = false;
    private boolean mValidSwipeCalled = false;
    private boolean mOnSwipeSuperCalled = false;
    private int mLastMotionX;
    private int mLastMotionY;
    private int mActivePointerId = INVALID_POINTER;
    private boolean mHasRequestedDisallowTouchIntercept = false;
    private OnSwipeListener mLeftSwipeListener = null;
    private OnSwipeListener mRightSwipeListener = null;
    private OnScrollListener mOnScrollListener = null;
    private boolean mPrePressed = false;
    private UnsetPressedState mUnsetPressedState;
    private SetPressedState mPendingSetPressedState;

    private static DrawableHotspotImpl DRAWABLE_HOTSPOT_IMPL;

    static {
        // Chosen once, when the class loads, for the running platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DRAWABLE_HOTSPOT_IMPL = new DrawableHotspotImplApi21();
        } else {
            DRAWABLE_HOTSPOT_IMPL = new DrawableHotspotImplApi15();
        }
    }

    /**
     * Interface that defines when a swipe/scroll takes place
     */
    public interface OnScrollListener {
        void onScroll(SwipeLayout swipeLayout, int dx);
    }

    /**
     * Interface used to notify a swipe from the left or right
     */
    public interface OnSwipeListener {
        void onSwipe(SwipeLayout swipeLayout, int direction);
    }

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mScroller = new OverScroller(context);
        // Both sides are swipeable unless the attributes say otherwise.
        int swipeableDirection = Gravity.START | Gravity.END;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout,
                defStyle, R.style.Widget_AppTheme_SwipeLayout);
        try {
            mOverscrollAmount = a.getDimensionPixelSize(R.styleable.SwipeLayout_overscrollAmount, 0);
            swipeableDirection = a.getInt(R.styleable.SwipeLayout_swipeableDirection,
                    swipeableDirection);
        } finally {
            a.recycle();
        }

        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinimumVelocity = vc.getScaledMinimumFlingVelocity();
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        // Used for flings; springBack restores the default.
        mHighFriction = ViewConfiguration.getScrollFriction() * 2;
        mDefaultFriction = ViewConfiguration.getScrollFriction();

        setSwipeableDirection(swipeableDirection);
    }

    /**
     * Sets the swipeable direction for the SwipeLayout.
     * @param swipeableDirection The swipeable direction. Use a value of {@link Gravity#LEFT},
     *                           {@link Gravity#RIGHT}, or both combined. Using 0 will disallow
     *                           swiping.
     */
    public void setSwipeableDirection(int swipeableDirection) {
        // START and END are resolved against the layout direction at the time of this call. Later
        // direction changes are not reapplied.
        int absoluteDirection = GravityCompat.getAbsoluteGravity(swipeableDirection,
                ViewCompat.getLayoutDirection(this));

        // 0 is accepted and disables both sides.
        if (!Gravity.isHorizontal(swipeableDirection) && swipeableDirection != 0) {
            throw new IllegalArgumentException("Gravity of direction must be horizontal. e.g. " +
                    "Gravity.LEFT");
        }

        mEnabledLeft = (absoluteDirection & Gravity.LEFT) == Gravity.LEFT;
        mEnabledRight = (absoluteDirection & Gravity.RIGHT) == Gravity.RIGHT;
    }

    public void setOnLeftSwipeListener(OnSwipeListener listener) {
        mLeftSwipeListener = listener;
    }

    public void setOnRightSwipeListener(OnSwipeListener listener) {
        mRightSwipeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * This is invoked when a swipe from left has happened and its limit has been reached. This
     * should be used as the end of a swipe interaction and launch the associated action with it.
     * Subclasses may override this instead of using the public
     * {@link #setOnLeftSwipeListener(OnSwipeListener)} method.
     *
     * This must be called through super to ensure the {@link OnSwipeListener} fires.
     */
    protected void onLeftSwipe() {
        mOnSwipeSuperCalled = true;
        if (mLeftSwipeListener != null) {
            mLeftSwipeListener.onSwipe(this, Gravity.LEFT);
        }
    }

    /**
     * This is invoked when a swipe from right has happened and its limit has been reached. This
     * should be used as the end of a swipe interaction and launch the associated action with it.
     * Subclasses may override this instead of using the public
     * {@link #setOnRightSwipeListener(OnSwipeListener)} method.
     *
     * This must be called through super to ensure the {@link OnSwipeListener} fires.
     */
    protected void onRightSwipe() {
        mOnSwipeSuperCalled = true;
        if (mRightSwipeListener != null) {
            mRightSwipeListener.onSwipe(this, Gravity.RIGHT);
        }
    }

    /**
     * Subclasses may override this method and draw the desired view for the
     * swipe animation
     * @param canvas The canvas that will be used to draw the swipe
     * @param direction The direction of the swipe, either left or right
     * @param progress A progression indicator when the swipe action is
     *                 triggered
     * @param swipeCalled whether a valid swipe has already been dispatched
     *
     */
    protected void drawSwipe(@NonNull final Canvas canvas,
                             final int direction,
                             final float progress,
                             final boolean swipeCalled) { };


    /**
     * Internal method used to notify the registered listeners once the swipe
     * progress goes over the threshold
     */
    private void dispatchSwipe() {

        // Cleared before the overridable hooks run, so a true left over from an earlier dispatch
        // cannot hide a missing super call.
        mOnSwipeSuperCalled = false;

        // Positive scrollX means the right edge has been pulled in, so it is a right swipe. Zero
        // or negative counts as left.
        if(getScrollX() > 0) {
            onRightSwipe();
        } else {
            onLeftSwipe();
        }

        if (!mOnSwipeSuperCalled) {
            throw new IllegalStateException("The protected methods onLeftSwipe() and " +
                    "onRightSwipe() must call its super method.");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onMotionEvent will be called and we do the actual
         * scrolling there.
         */

        // Shortcut the most recurring case: the user is in the dragging
        // state and he is moving his finger.  We want to intercept this
        // motion.
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                /*
                 * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check
                 * whether the user has moved far enough from his original down touch.
                 */

                /*
                * Locally do absolute value. mLastMotionX is set to the x value
                * of the down event.
                */
                final int activePointerId = mActivePointerId;
                if (activePointerId == INVALID_POINTER) {
                    // If we don't have a valid id, the touch down wasn't on
                    // content.
                    break;
                }

                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (pointerIndex == -1) {
                    Log.e(TAG, "Invalid pointerId=" + activePointerId
                            + " in onInterceptTouchEvent");
                    break;
                }

                final int x = (int) MotionEventCompat.getX(event, pointerIndex);
                final int y = (int) MotionEventCompat.getY(event, pointerIndex);
                final int dx = x - mLastMotionX;
                final int dy = y - mLastMotionY;

                // Only allow motion in horizontal direction
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) * 0.5f > Math.abs(dy)) {
                    // Needs horizontal movement beyond the slop and more than twice the vertical
                    // movement. Example: dx 30 passes against dy 14 but not against dy 15.
                    mIsBeingDragged = true;
                    // Re-bases x here so that the scroll in onTouchEvent starts from this point,
                    // not from the down point.
                    mLastMotionX = x;
                    initVelocityTrackerIfNotExists();
                    mVelocityTracker.addMovement(event);

                    parentRequestDisallowTouchIntercept();
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                mLastMotionX = x;
                mLastMotionY = y;
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);

                // A new gesture discards velocity samples from the previous one.
                initOrResetVelocityTracker();
                mVelocityTracker.addMovement(event);

                /*
                 * If being flinged and user touches the screen, initiate drag;
                 * otherwise don't. mScroller.isFinished should be false when
                 * being flinged.
                 */
                mIsBeingDragged = !mScroller.isFinished();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                /* Release the drag */
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                mHasRequestedDisallowTouchIntercept = false;

                // An intercepted gesture that ends while offset must still return the content to
                // 0.
                if (getScrollX() != 0) {
                    springBack();
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(event);
                // Re-reads position for whichever pointer is active after the switch, so the next
                // move does not jump.
                mLastMotionX = (int) MotionEventCompat.getX(event,
                        MotionEventCompat.findPointerIndex(event, mActivePointerId));
                mLastMotionY = (int) MotionEventCompat.getY(event,
                        MotionEventCompat.findPointerIndex(event, mActivePointerId));
                break;
            }

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                mLastMotionX = (int) MotionEventCompat.getX(event, index);
                mLastMotionY = (int) MotionEventCompat.getY(event, index);
                // The newest pointer takes over, and the position is re-based to it.
                mActivePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
        }

        /*
        * The only time we want to intercept motion events is if we are in the
        * drag mode.
        */
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (!mScroller.isFinished()) {
                    // Touching stops any fling or spring back in progress.
                    mScroller.abortAnimation();
                }

                // Remember where the motion event started
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);

                /*
                 * If the view is in a scrolling container the item will be pressed after a short
                 * delay, else pressed is set immediately.
                 */
                if (isInScrollingAncestor()) {
                    mPrePressed = true;
                    if (mPendingSetPressedState == null) {
                        mPendingSetPressedState = new SetPressedState();
                    }
                    mPendingSetPressedState.x = mLastMotionX;
                    mPendingSetPressedState.y = mLastMotionY;
                    // Inside a scrolling container, pressed is delayed so a scroll started by this
                    // touch does not flash the pressed state.
                    postDelayed(mPendingSetPressedState, ViewConfiguration.getTapTimeout());
                } else {
                    setPressed(true, mLastMotionX, mLastMotionY);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
                        mActivePointerId);
                if (activePointerIndex == -1) {
                    Log.e(TAG, "Invalid pointerId=" + mActivePointerId
                            + " in onTouchEvent");
                    break;
                }

                final int x = (int) MotionEventCompat.getX(event, activePointerIndex);
                final int y = (int) MotionEventCompat.getY(event, activePointerIndex);
                int deltaX = mLastMotionX - x;
                final int deltaY = mLastMotionY - y;

                final boolean xMoved = Math.abs(deltaX) > mTouchSlop &&
                        Math.abs(deltaX) > Math.abs(deltaY);
                if (!mIsBeingDragged && xMoved) {
                    parentRequestDisallowTouchIntercept();
                    mIsBeingDragged = true;
                    // Starts the scroll from the slop boundary instead of jumping by it. Example:
                    // slop 8, deltaX 12 scrolls by 4.
                    deltaX = deltaX > 0 ? deltaX - mTouchSlop : deltaX + mTouchSlop;
                }
                if (mIsBeingDragged) {
                    // A drag may have started without the parent having been asked yet
                    if (xMoved && !mHasRequestedDisallowTouchIntercept) {
                        parentRequestDisallowTouchIntercept();
                        deltaX = deltaX > 0 ? deltaX - mTouchSlop : deltaX + mTouchSlop;
                    }
                    // A drag flagged on ACTION_DOWN during a fling does not move the content until
                    // horizontal movement has crossed the slop and the parent has been asked to
                    // stop intercepting.
                    if (mHasRequestedDisallowTouchIntercept) {
                        // Scroll to follow the motion event
                        scrollHorizontallyBy(deltaX);
                        // Once the content moves, the touch is no longer a press; any pending
                        // delayed press is dropped as well.
                        setPressed(false);
                        removeCallbacks(mPendingSetPressedState);
                        mPrePressed = false;

                        // Only updated once scrolling has happened, so small moves keep adding up
                        // toward the slop. mLastMotionY is left alone, so the vertical check stays
                        // relative to the down point.
                        mLastMotionX = x;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 1000 give pixels per second, capped at the system maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int scrollX = getScrollX();
                    int initialVelocity = (int) velocityTracker.getXVelocity(mActivePointerId);
                    if (Math.signum(scrollX) != Math.signum(initialVelocity)) {
                        // Apply less velocity if in the opposite direction to scroll
                        final float velocityMultiplier = 1f -
                                Math.min(1f, (float) Math.abs(scrollX) / mOverscrollAmount);
                        // Applied when the fling would carry the content further out, or when
                        // scrollX is 0, which only halves it. The integer halving and the -0.5
                        // nudge move the result toward zero. Example with 100 px overscroll,
                        // scrollX 50, velocity -2000: -1000 * 0.5 + 0.5 = -499.5, giving -499.
                        initialVelocity = (int) (initialVelocity / 2 * velocityMultiplier +
                                Math.signum(initialVelocity) * -0.5f);
                    }

                    // Too slow to fling: return to 0 instead.
                    if (Math.abs(initialVelocity) > mMinimumVelocity) {
                        fling(-initialVelocity);
                    } else if (getScrollX() != 0) {
                        springBack();
                    }

                    mActivePointerId = INVALID_POINTER;
                    mIsBeingDragged = false;
                    mHasRequestedDisallowTouchIntercept = false;
                    recycleVelocityTracker();
                } else if (isClickable()) {
                    performClick();
                }

                if (mUnsetPressedState == null) {
                    mUnsetPressedState = new UnsetPressedState();
                }

                // A tap shorter than the tap timeout never showed as pressed. Show it now and keep
                // it for the pressed-state duration so that the tap is visible.
                if (mPrePressed) {
                    setPressed(true, event.getX(), event.getY());
                    removeCallbacks(mPendingSetPressedState);
                    postDelayed(mUnsetPressedState, ViewConfiguration.getPressedStateDuration());
                } else {
                    // post() returns false when it cannot queue, for example when the view is
                    // detached; then unpress immediately.
                    if (!post(mUnsetPressedState)) {
                        // If the post failed, unpress
                        mUnsetPressedState.run();
                    }
                }
                mPrePressed = false;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    if (getScrollX() != 0) {
                        springBack();
                    }
                    mActivePointerId = INVALID_POINTER;
                    mIsBeingDragged = false;
                    mHasRequestedDisallowTouchIntercept = false;
                    recycleVelocityTracker();
                }
                mPrePressed = false;
                setPressed(false);
                removeCallbacks(mPendingSetPressedState);
                removeCallbacks(mUnsetPressedState);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(event);
                break;
            }
        }
        return true;
    }

    private void scrollHorizontallyBy(int deltaX) {
        final int scrollX = getScrollX();

        // Apply less movement when scrolling out of view for a more 'sticky' feel.
        if (Math.signum(scrollX) == Math.signum(deltaX)) {
            // Moving further out (same sign) halves the step and scales it by the room left.
            // Example with 100 px overscroll, scrollX 60, deltaX 10: 10/2 = 5, times 0.4 = 2, plus
            // 0.5 gives 2. At scrollX 100 the step is 0. At scrollX 0 the signs differ, so the
            // first step is never damped.
            final float deltaMultiplier = 1f -
                    Math.min(1f, (float) Math.abs(scrollX) / mOverscrollAmount);
            deltaX = (int) (deltaX / 2 * deltaMultiplier + Math.signum(deltaX) * 0.5f);
        }

        // Disabled sides clamp at 0, and enabled sides at the overscroll amount.
        final int leftBound = mEnabledLeft ? -mOverscrollAmount : 0;
        final int rightBound = mEnabledRight ? mOverscrollAmount : 0;
        int newScrollX = scrollX + deltaX;
        int clampedScrollX = Math.max(Math.min(newScrollX, rightBound), leftBound);

        scrollTo(clampedScrollX, 0);

        // Keep on drawing until the animation has finished.
        if (!mScroller.isFinished()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void fling(int velocityX) {
        final int leftBound = mEnabledLeft ? (int) (-1.5f * mOverscrollAmount) : 0;
        final int rightBound = mEnabledRight ? (int) (1.5f * mOverscrollAmount) : 0;

        // Double the normal friction, so flings stop sooner than spring backs.
        mScroller.setFriction(mHighFriction);
        mScroller.fling(getScrollX(), getScrollY(), velocityX, 0,
                leftBound, rightBound, 0, 0, 0, 0);

        // Keep on drawing until the animation has finished.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void springBack() {
        mScroller.setFriction(mDefaultFriction);
        // Always returns to 0 over 400 ms from wherever the content is.
        mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 400);

        // Keep on drawing until the animation has finished.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Sets the pressed state for this view and provides a touch coordinate for animation hinting.
     *
     * @param pressed Pass true to set the View's internal state to "pressed", or false to reverts
     *                the View's internal state from a previously set "pressed" state.
     * @param x The x coordinate of the touch that caused the press
     * @param y The y coordinate of the touch that caused the press
     */
    private void setPressed(boolean pressed, float x, float y) {
        if (pressed) {
            DRAWABLE_HOTSPOT_IMPL.drawableHotspotChanged(this, x, y);
        }

        setPressed(pressed);
    }

    /**
     * Whether any ancestor delays the pressed state of its children.
     */
    private boolean isInScrollingAncestor() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private void parentRequestDisallowTouchIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Set even without a parent, so drag scrolling is not blocked while detached.
        mHasRequestedDisallowTouchIntercept = true;
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void onSecondaryPointerUp(MotionEvent event) {
        // Index of the pointer that is going up.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            // TODO: Make this decision more intelligent.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // The remaining pointer takes over. Velocity samples are cleared so the two pointers'
            // movements are not mixed.
            mLastMotionX = (int) MotionEventCompat.getX(event, newPointerIndex);
            mLastMotionY = (int) MotionEventCompat.getY(event, newPointerIndex);
            mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int x = mScroller.getCurrX();

            // Scroller positions go through the same damping and clamping as finger drags. Flings
            // and spring backs therefore never pass mOverscrollAmount, even though fling() allows
            // 1.5 times that.
            scrollHorizontallyBy(x - oldX);
            ViewCompat.postInvalidateOnAnimation(this);

        } else if (mScroller.isFinished() && !mIsBeingDragged && getScrollX() != 0) {
            // Hitting here means a fling ended in a state that isn't a
            // valid swipe limit
            springBack();

        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Position has changed, check for a valid swipe
        if (Math.abs(l) >= mOverscrollAmount * 0.6f &&
                !mScroller.isFinished() &&
                !mValidSwipeCalled) {
            // Fires only while the scroller is still running and at most once until the offset
            // returns to 0. A drag past the threshold reports its swipe after release, once the
            // spring back or fling starts from there. Example: with an overscroll amount of 100 px
            // the threshold is 60 px.
            mValidSwipeCalled = true;
            dispatchSwipe();
        }

        // Position has reset, reset the valid swipe boolean
        if (l == 0) {
            // Re-arms dispatch for the next swipe only once the content is fully back in place.
            mValidSwipeCalled = false;

        }

        // Alert registered listener a scroll is occurring
        if (mOnScrollListener != null) {
            // Negated so that content shifted right (negative scrollX) reports a positive dx.
            mOnScrollListener.onScroll(this, -l);
        }

    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            // A child claiming the gesture drops the velocity samples; they are obtained again
            // lazily on the next event.
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children get a delayed pressed state, so a swipe started on them does not flash pressed.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Zero and negative directions map to the left side.
        return direction <= 0 ? mEnabledLeft : mEnabledRight;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // The swipe is drawn first, so children paint over it.
        dispatchDrawSwipe(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * Dispatches the swipe drawing to the implementing subclass
     * @param canvas the canvas used to render the swipe
     */
    private void dispatchDrawSwipe(@NonNull Canvas canvas) {
        int scrollX = getScrollX();
        boolean drawSwipe = scrollX != 0;
        int direction = scrollX > 0 ? Gravity.RIGHT : Gravity.LEFT;
        // Reaches 1.0 at the same 0.6 threshold that dispatches the swipe, and can exceed it.
        // Example with 100 px overscroll: 30 px gives 0.5, and 100 px gives about 1.67.
        float swipeProgress = Math.abs(scrollX) / (mOverscrollAmount * 0.6f);

        if (drawSwipe) {
            final int saveCount = canvas.save();

            // Offset the canvas based on the swipe direction
            if (direction == Gravity.LEFT) {
                // The canvas is in scrolled coordinates, so this puts the origin at the visible
                // left edge. The clip below then covers exactly the revealed strip.
                canvas.translate(scrollX, 0);

            } else {
                // The origin goes to the content's right edge; the revealed strip runs from there
                // to the visible right edge.
                canvas.translate(getWidth(), 0);

            }

            // Clip the amount to be drawn
            canvas.clipRect(0, 0, Math.abs(scrollX), getHeight());

            drawSwipe(canvas, direction, swipeProgress, mValidSwipeCalled);

            canvas.restoreToCount(saveCount);
        }



    }

    /**
     * Interface for allowing SwipeLayout to call {@link View#drawableHotspotChanged(float, float)}
     * on Lollipop devices, while not forcing it on older versions.
     */
    private interface DrawableHotspotImpl {
        void drawableHotspotChanged(final View view, final float x, final float y);
    }

    /**
     * Lollipop specific implementation that forwards the hotspot to the view.
     */
    private static class DrawableHotspotImplApi21 implements DrawableHotspotImpl {
        public void drawableHotspotChanged(final View view, final float x, final float y) {
            // Guards the API 21 call against use on older platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.drawableHotspotChanged(x, y);
            } else {
                throw new AssertionError("Trying to use API Level 21 calls on an older device");
            }
        }
    }

    private static class DrawableHotspotImplApi15 implements DrawableHotspotImpl {
        public void drawableHotspotChanged(final View view, final float x, final float y) { }
    }

    private final class SetPressedState implements Runnable {
        public float x, y;

        @Override
        public void run() {
            // Clears the pending flag so that ACTION_UP does not show the press a second time.
            mPrePressed = false;
            setPressed(true, x, y);
        }
    }

    private final class UnsetPressedState implements Runnable {
        @Override
        public void run() {
            setPressed(false);
        }
    }

}
