/*
 * Extends RecyclerView into a feed list whose top space tracks a collapsing header. A blank spacer
 * view, the first header of a fixed FeedAdapter, is sized to the maximum header height minus an
 * overlap. Each scroll recomputes a header height between the configured minimum and maximum and
 * pushes it to registered listeners. Touch handling mirrors RecyclerView's pointer and slop
 * tracking, so drag distance the list does not consume can pull a top edge glow drawn just below
 * the current header. A ViewFlinger replays each fling on its own scroller and, when the list
 * settles to idle, turns the velocity still left into a glow absorb; optional snapping opens or
 * closes a partly collapsed header, and header settings survive instance state saving.
 */
package com.pelverel.karmamachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Observable;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.ScrollerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.widget.FeedAdapter;
import com.pelverel.karmamachine.widget.NestedItemDecoration;

import org.apache.commons.lang3.BooleanUtils;

public class HeaderScrollRecyclerView extends RecyclerView {

    private static final String TAG = "HeaderScrollRV";
    private static final int INVALID_POINTER = -1;
    /**
     * Quintic ease-out, f(t) = (t - 1)^5 + 1: f(0) = 0, f(1) = 1 and f(0.5) = 0.96875, so the
     * fling scroller covers most of its distance early and slows near the end.
     */
    private static final Interpolator sQuinticInterpolator =
            new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            };

    /**
     * Adapter and layout manager are created with the view and installed through super in
     * initialize; the public setters throw, so these instances stay in use for the view's
     * lifetime.
     */
    private final LinearLayoutManager mLayout = new LinearLayoutManager(getContext());
    private final FeedAdapter mAdapter = new FeedAdapter(getContext());
    private final OnHeaderScrollObservable mObservable = new OnHeaderScrollObservable();

    /**
     * Header heights in pixels; mCurrentHeaderHeight is clamped to at least the minimum when
     * computed from scrolling and copied unchanged from saved state.
     */
    private int mMinHeaderHeight = 0;
    private int mMaxHeaderHeight = 0;
    private int mCurrentHeaderHeight = 0;
    /**
     * Pixels subtracted from the maximum header height to size the spacer, so the first content
     * row starts that many pixels above the expanded header's lower edge.
     */
    private int mOverlap = 0;

    private boolean mSnappingEnabled = false;
    private int mTouchSlop;
    private int mMaxFlingVelocity, mMinFlingVelocity;
    private int mScrollPointerId = INVALID_POINTER;
    private int mInitialTouchY;
    private int mLastTouchY;
    /**
     * Vertical distance last reported to onScrolled; onTouchEvent resets it to 0 before each drag
     * step so overscrollCheck subtracts only what scrolled during that event.
     */
    private int mActualDy = 0;

    private EdgeEffectCompat mTopGlow;
    private boolean mClipToPadding;

    private final ViewFlinger mViewFlinger = new ViewFlinger();

    /**
     * Set by onRestoreInstanceState so header computations keep the saved height; only the next
     * onScrolled callback clears it, while getHeaderHeight reads it without clearing.
     */
    private boolean mRestoringHeaderHeight = false;

    /**
     * Blank full-width spacer used as the first adapter header; its height reserves room for the
     * header and hasVisibleTopMargin tests whether it sits at the top.
     */
    private View marginHeader;

    public static interface OnHeaderScrollListener {
        /**
         * Invoked when the current calculated header height of the RecyclerView has changed. This
         * value should be used by listeners/observers of this RecyclerView in order to calculate
         * header sizes.
         *
         * @param recyclerView The RecyclerView that has scrolled and changed its header height.
         * @param headerHeight The current calculated header height.
         */
        public void onScrolled(HeaderScrollRecyclerView recyclerView, int headerHeight);
    }

    public HeaderScrollRecyclerView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public HeaderScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public HeaderScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    /**
     * Reads system touch thresholds, installs the fixed adapter and layout manager via super to
     * bypass the throwing overrides, adds the spacer, then applies styled attributes. The spacer
     * starts at height 0 and is only resized here when an attribute is non-zero.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        super.setAdapter(mAdapter);
        super.setLayoutManager(mLayout);
        addItemDecoration(new NestedItemDecoration(context));

        addOnScrollListener(new ScrollAwareListener());

        /** Add the marginHeader header **/
        marginHeader = new View(getContext());
        marginHeader.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mAdapter.addHeaderView(marginHeader);

        // Attributes default to 0 and false; the try/finally recycles the TypedArray even if a
        // read throws.
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderScrollRecyclerView,
                defStyle, 0);

        final boolean snapping;
        try {
            mMinHeaderHeight = attributes.getDimensionPixelSize(
                    R.styleable.HeaderScrollRecyclerView_minHeaderHeight, 0);
            mMaxHeaderHeight = attributes.getDimensionPixelSize(
                    R.styleable.HeaderScrollRecyclerView_maxHeaderHeight, 0);
            mOverlap = attributes.getDimensionPixelSize(
                    R.styleable.HeaderScrollRecyclerView_headerOverlap, 0);
            snapping = attributes.getBoolean(R.styleable.HeaderScrollRecyclerView_snapping, false);
        } finally {
            attributes.recycle();
        }

        setSnappingEnabled(snapping);

        if (mMinHeaderHeight != 0 || mMaxHeaderHeight != 0 || mOverlap != 0) {
            updateMarginHeader();
        }
    }

    /**
     * Values are pixels; the spacer becomes maxHeaderPx minus the current overlap, e.g. 200 and 24
     * give a 176 px spacer. The current header height is not recomputed until the next scroll.
     */
    public void setHeaderHeightRange(int minHeaderPx, int maxHeaderPx) {
        mMinHeaderHeight = minHeaderPx;
        mMaxHeaderHeight = maxHeaderPx;
        updateMarginHeader();
    }

    /**
     * Resizes the spacer right away; as with the range setter, listeners hear of it only on the
     * next scroll.
     */
    public void setOverlapAmount(int amount) {
        mOverlap = amount;
        updateMarginHeader();
    }

    public void setSnappingEnabled(boolean enabled) {
        mSnappingEnabled = enabled;
    }

    /**
     * True when the child at the view's top-left corner is the spacer, meaning part of the header
     * space is still on screen.
     */
    public boolean hasVisibleTopMargin() {
        return findChildViewUnder(0, 0) == marginHeader;
    }

    /**
     * Recomputes from the list's scroll offset unless a restore is pending, in which case the
     * saved value is returned. Example: min 56, max 200, offset 60 gives 140; offset 180 gives
     * max(56, 20) = 56; with the spacer off screen the result is 56.
     */
    public int getHeaderHeight() {
        if (!mRestoringHeaderHeight)
            if (hasVisibleTopMargin()) {
                // Uses RecyclerView's own offset, since the override below itself depends on
                // mCurrentHeaderHeight.
                final int scrollAmount = super.computeVerticalScrollOffset();
                mCurrentHeaderHeight = Math.max(mMinHeaderHeight, mMaxHeaderHeight - scrollAmount);
            } else {
                mCurrentHeaderHeight = mMinHeaderHeight;
            }

        return mCurrentHeaderHeight;
    }

    /**
     * Android's Observable throws on a null listener or one that is already registered.
     */
    public void addOnHeaderScrollListener(OnHeaderScrollListener listener) {
        mObservable.registerObserver(listener);
    }

    public void removeOnHeaderScrollListener(OnHeaderScrollListener listener) {
        mObservable.unregisterObserver(listener);
    }

    /**
     * Reapplying the params after changing the height makes the spacer lay out at its new size.
     */
    private void updateMarginHeader() {
        final ViewGroup.LayoutParams params = marginHeader.getLayoutParams();
        params.height = mMaxHeaderHeight - mOverlap;
        marginHeader.setLayoutParams(params);

        // When the adapter reports no feed or footer items and a single header, only the spacer is
        // present, so the list is scrolled back to its start.
        if (mAdapter.getFeedItemCount() == 0 && mAdapter.getHeaderItemCount() - 1 == 0 &&
                mAdapter.getFooterItemCount() == 0) {
            /** Need to scroll to beginning if no children exist and a new space is initiated. **/
            scrollToPosition(0);
        }
    }

    /**
     * The header logic depends on the adapter and layout manager installed in initialize, so both
     * setters reject any call.
     */
    @Override
    public final void setAdapter(Adapter adapter) {
        throw new UnsupportedOperationException("Setting the adapter of a ScrollAwareRecyclerView" +
                " is not supported");
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        throw new UnsupportedOperationException("Setting the adapter of a ScrollAwareRecyclerView" +
                " is not supported");
    }

    /**
     * Scroll bar offset that treats the current header height as a share of the visible extent.
     * Example: header 100, super extent 1000, range 3000 and offset 500 give a ratio of 0.1, 300
     * from the header share and 500 × 0.9 = 450 from scrolling, so 750.
     */
    @Override
    public int computeVerticalScrollOffset() {
        float screenRatio = (float) mCurrentHeaderHeight / super.computeVerticalScrollExtent();

        int headerOffsetInScreens;
        headerOffsetInScreens = (int) (super.computeVerticalScrollRange() * screenRatio);
        screenRatio = 1.0f - screenRatio;

        final int heightOffset = (int) (super.computeVerticalScrollOffset() * screenRatio);

        return heightOffset + headerOffsetInScreens;
    }

    /**
     * Range and extent both drop the current header height, so the scroll bar measures only the
     * list area below the header.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange() - mCurrentHeaderHeight;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent() - mCurrentHeaderHeight;
    }

    /**
     * Returns false without scrolling, so a child's request to be brought on screen does not move
     * the list.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return false;
    }

    /**
     * Tracks the active pointer and its touch Y the same way onTouchEvent does, so the fields hold
     * a consistent start when the drag continues there; whether to intercept is left to
     * RecyclerView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        final boolean canScrollVertically = mLayout.canScrollVertically();

        final int action = MotionEventCompat.getActionMasked(e);
        final int actionIndex = MotionEventCompat.getActionIndex(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollPointerId = MotionEventCompat.getPointerId(e, 0);
                // Adding 0.5 before the int cast rounds a non-negative touch position to the
                // nearest pixel.
                mLastTouchY = mInitialTouchY = (int) (e.getY() + 0.5f);
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                mScrollPointerId = MotionEventCompat.getPointerId(e, actionIndex);
                mLastTouchY = mInitialTouchY =
                        (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.findPointerIndex(e, mScrollPointerId);
                // A move whose tracked pointer is missing from the event cannot be measured, so it
                // is dropped.
                if (index < 0) {
                    Log.e(TAG, "Error processing scroll; pointer index for id " +
                            mScrollPointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int y = (int) (MotionEventCompat.getY(e, index) + 0.5f);
                // Before dragging starts, once the finger passes the touch slop the last Y moves
                // to the slop boundary, so the first drag step excludes the slop. Example: initial
                // 100, slop 8, finger at 130 gives mLastTouchY 108 and a first step of 22.
                if (getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    final int dy = y - mInitialTouchY;
                    if (canScrollVertically && Math.abs(dy) > mTouchSlop) {
                        mLastTouchY = mInitialTouchY + (dy < 0 ? -mTouchSlop : mTouchSlop);
                    }
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                onPointerUp(e);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                cancelTouch();
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * Feeds drag moves to RecyclerView, then compares the requested distance with what the list
     * actually scrolled to drive the top glow; other actions only update pointer state or release
     * the glow before RecyclerView handles them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final boolean canScrollVertically = mLayout.canScrollVertically();

        final int action = MotionEventCompat.getActionMasked(e);
        final int actionIndex = MotionEventCompat.getActionIndex(e);

        boolean eventAddedToVelocityTracker = false;
        boolean eventProcessedByScrollListener = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mScrollPointerId = MotionEventCompat.getPointerId(e, 0);
                mLastTouchY = mInitialTouchY = (int) (e.getY() + 0.5f);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                mScrollPointerId = MotionEventCompat.getPointerId(e, actionIndex);
                mLastTouchY = mInitialTouchY =
                        (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.findPointerIndex(e, mScrollPointerId);
                if (index < 0) {
                    Log.e(TAG, "Error processing scroll; pointer index for id " +
                            mScrollPointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int x = (int) (MotionEventCompat.getX(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(e, index) + 0.5f);
                // Same slop adjustment as in onInterceptTouchEvent.
                if (getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    final int dy = y - mInitialTouchY;
                    if (canScrollVertically && Math.abs(dy) > mTouchSlop) {
                        mLastTouchY = mInitialTouchY + (dy < 0 ? -mTouchSlop : mTouchSlop);
                    }
                }
                if (getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    final int dy = y - mLastTouchY;
                    // Reset before super.onTouchEvent so mActualDy holds only the distance
                    // reported for this move, or 0 if the list did not scroll.
                    mActualDy = 0;

                    eventProcessedByScrollListener = super.onTouchEvent(e);
                    eventAddedToVelocityTracker = true;

                    // Finger movement is inverted into scroll direction: a finger moving down
                    // gives a negative dy, a pull toward the top.
                    overscrollCheck(canScrollVertically ? -dy : 0, x);
                }
                // Updated on every move, dragging or not, so the next step measures from here.
                mLastTouchY = y;
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                onPointerUp(e);
                break;
            }

            case MotionEvent.ACTION_UP: {
                releaseGlows();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                cancelTouch();
            }
        }
        // A drag move was already passed to RecyclerView above; returning that result avoids
        // handing the same event over twice.
        return eventAddedToVelocityTracker ? eventProcessedByScrollListener : super.onTouchEvent(e);
    }

    /**
     * The glow is drawn after the list, shifted by the padding when clipping and by the current
     * header height, so it appears at the header's lower edge; while it still animates another
     * frame is requested.
     */
    @Override
    public void draw(Canvas c) {
        boolean needsInvalidate = false;
        super.draw(c);
        if (mTopGlow != null && !mTopGlow.isFinished()) {
            final int restore = c.save();
            if (mClipToPadding) {
                c.translate(getPaddingLeft(), getPaddingTop());
            }
            c.translate(0, mCurrentHeaderHeight);
            needsInvalidate = mTopGlow != null && mTopGlow.draw(c);
            c.restoreToCount(restore);
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Compares before storing so that a real change discards the glow, which ensureTopGlow then
     * rebuilds with matching size.
     */
    @Override
    public void setClipToPadding(boolean clip) {
        if (clip != mClipToPadding) {
            invalidateGlows();
        }
        mClipToPadding = clip;
        super.setClipToPadding(clip);
    }

    /**
     * A new size discards the glow so the next one is sized to the new bounds.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            invalidateGlows();
        }
    }

    /**
     * After RecyclerView's own fling, vertical velocity below the system minimum becomes 0 and the
     * rest is clamped to the maximum, then replayed on the ViewFlinger; with a maximum of 8000,
     * -12000 becomes -8000. The return value is RecyclerView's.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean ret = super.fling(velocityX, velocityY);
        final boolean canScrollVertically = mLayout.canScrollVertically();

        velocityY = (!canScrollVertically || Math.abs(velocityY) < mMinFlingVelocity) ? 0 :
                velocityY;

        velocityY = Math.max(-mMaxFlingVelocity, Math.min(velocityY, mMaxFlingVelocity));

        if (velocityY != 0) {
            mViewFlinger.fling(velocityY);
        }

        return ret;
    }

    /**
     * Also cancels the ViewFlinger's scroller and any pending frame.
     */
    @Override
    public void stopScroll() {
        super.stopScroll();
        mViewFlinger.stop();
    }

    private void cancelTouch() {
        releaseGlows();
    }

    /**
     * Creates the glow lazily, sized to the padded area when clipping to padding or to the whole
     * measured view otherwise.
     */
    private void ensureTopGlow() {
        if (mTopGlow != null) {
            return;
        }
        mTopGlow = new EdgeEffectCompat(getContext());
        if (mClipToPadding) {
            mTopGlow
                    .setSize(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                            getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        } else {
            mTopGlow.setSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Lets a held glow start releasing once the scroll moves away from the top (dy > 0).
     */
    private void considerReleasingGlowsOnScroll(int dy) {
        boolean needsInvalidate = false;
        if (mTopGlow != null && !mTopGlow.isFinished() && dy > 0) {
            needsInvalidate = mTopGlow.onRelease();
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Only negative velocity, a fling toward the top, is absorbed; positive velocity still
     * requests a frame but adds no glow.
     */
    private void absorbGlows(int velocityY) {
        if (velocityY < 0) {
            ensureTopGlow();
            mTopGlow.onAbsorb(-velocityY);
        }

        if (velocityY != 0) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Pull distance is a fraction of the view height, e.g. -50 px on an 800 px view pulls by
     * 0.0625, with touch X as a fraction of the width; only overscroll toward the top pulls.
     */
    private void pullGlows(int overscrollY, int overscrollX) {
        if (overscrollY < 0) {
            ensureTopGlow();
            mTopGlow.onPull(-overscrollY / (float) getHeight(), overscrollX / (float) getWidth());
        }

        if (overscrollY != 0) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Used on finger up and cancel; a frame is requested only if the glow reports it needs
     * redrawing.
     */
    private void releaseGlows() {
        boolean needsInvalidate = false;
        if (mTopGlow != null) {
            needsInvalidate = mTopGlow.onRelease();
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Dropping the glow makes ensureTopGlow rebuild it with fresh bounds.
     */
    private void invalidateGlows() {
        mTopGlow = null;
    }

    /**
     * Overscroll is the requested distance minus what the list scrolled during this event: a
     * request of -30 at the top with nothing scrolled gives -30; with -20 scrolled it gives -10.
     * Glows are untouched when overscroll mode is never.
     */
    void overscrollCheck(int dy, int x) {
        int overscrollY = 0;
        if (getAdapter() != null) {
            if (dy != 0) {
                overscrollY = dy - mActualDy;
            }
        }

        if (ViewCompat.getOverScrollMode(HeaderScrollRecyclerView.this)
                != ViewCompat.OVER_SCROLL_NEVER) {
            considerReleasingGlowsOnScroll(dy);
            pullGlows(overscrollY, x);
        }
    }


    /**
     * When the tracked pointer lifts, tracking moves to index 1 if it was index 0, otherwise to
     * index 0, and both touch Y values restart there so the next move does not jump by the gap
     * between fingers.
     */
    private void onPointerUp(MotionEvent e) {
        final int actionIndex = e.getActionIndex();
        if (e.getPointerId(actionIndex) == mScrollPointerId) {
            final int newIndex = actionIndex == 0 ? 1 : 0;
            mScrollPointerId = e.getPointerId(newIndex);
            mLastTouchY = mInitialTouchY = (int) (e.getY(newIndex) + 0.5f);
        }
    }

    /**
     * Keeps the header height, snapping and ViewFlinger in step with the list's scroll callbacks.
     */
    private class ScrollAwareListener extends RecyclerView.OnScrollListener {

        /**
         * Previous scroll state, used to spot the settling to idle transition.
         */
        private int prevState;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            mActualDy = dy;
            if (!mRestoringHeaderHeight)
                if (hasVisibleTopMargin()) {
                    // Same computation as getHeaderHeight on RecyclerView's unadjusted offset;
                    // after a restore the saved height is kept for this one callback and the flag
                    // is cleared.
                    final int scrollAmount = HeaderScrollRecyclerView.super.computeVerticalScrollOffset();
                    mCurrentHeaderHeight = Math.max(mMinHeaderHeight, mMaxHeaderHeight - scrollAmount);
                } else {
                    mCurrentHeaderHeight = mMinHeaderHeight;
                }
            else
                mRestoringHeaderHeight = false;

            // Listeners hear the height on every scroll callback, even when it did not change.
            mObservable.notifyOnScrolled(HeaderScrollRecyclerView.this, mCurrentHeaderHeight);
        }

        /**
         * On reaching idle with snapping on, a header strictly between min and max is scrolled
         * fully open or closed; the midpoint opens it. Example: min 56, max 200, current 150 gives
         * 94 ≥ 72, so it scrolls by -50 to open; current 100 gives 44 < 72, so it scrolls by 44 to
         * close.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            if (state == SCROLL_STATE_IDLE && mSnappingEnabled) {

                final boolean needsSnapping = mCurrentHeaderHeight > mMinHeaderHeight &&
                        mCurrentHeaderHeight < mMaxHeaderHeight;

                if (needsSnapping) {
                    final boolean closerToExpanded =
                            (mCurrentHeaderHeight - mMinHeaderHeight) >=
                                    (mMaxHeaderHeight - mMinHeaderHeight) / 2;

                    if (closerToExpanded) {
                        recyclerView.smoothScrollBy(0, mCurrentHeaderHeight - mMaxHeaderHeight);
                    } else {
                        recyclerView.smoothScrollBy(0, mCurrentHeaderHeight - mMinHeaderHeight);
                    }
                }

            }

            // When RecyclerView's fling ends, the ViewFlinger runs one step with the list idle, so
            // its remaining distance counts as overscroll and its velocity goes to the top glow;
            // the stop call just below then cancels it.
            if (prevState == SCROLL_STATE_SETTLING && state == SCROLL_STATE_IDLE) {
                mViewFlinger.run();
            }

            // Any state other than settling ends the replayed fling, including a new drag.
            if (state != SCROLL_STATE_SETTLING) {
                mViewFlinger.stop();
            }

            prevState = state;
        }
    }

    /**
     * Calls run from the last registered listener to the first, which also lets a listener
     * unregister itself during its callback without skipping others.
     */
    private static class OnHeaderScrollObservable extends
            Observable<OnHeaderScrollListener> {

        public void notifyOnScrolled(HeaderScrollRecyclerView rv, int headerHeight) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onScrolled(rv, headerHeight);
            }
        }
    }

    /**
     * Replays a fling on a separate scroller starting at 0, one animation frame at a time. While
     * the list is settling each step counts as consumed and the next frame is posted; with the
     * list idle a non-zero step becomes overscroll, goes to the glow and ends the frame chain.
     */
    private class ViewFlinger implements Runnable {
        /**
         * Scroller position at the previous step, so each step moves by the difference; fling
         * resets it to 0.
         */
        private int mLastFlingY;
        private ScrollerCompat mScroller;
        /**
         * While run executes, postOnAnimation only records a request, and
         * enableRunOnAnimationRequests posts it once at the end, so a step never schedules itself
         * twice.
         */
        private boolean mEatRunOnAnimationRequest = false;
        private boolean mReSchedulePostAnimationCallback = false;


        public ViewFlinger() {
            mScroller = ScrollerCompat.create(getContext(), sQuinticInterpolator);
        }

        @Override
        public void run() {
            disableRunOnAnimationRequests();
            final ScrollerCompat scroller = mScroller;
            if (scroller.computeScrollOffset()) {
                final int y = scroller.getCurrY();
                final int dy = y - mLastFlingY;
                mLastFlingY = y;
                int consumedY = 0;
                int overscrollY = 0;

                if (getAdapter() != null) {
                    // Once the RecyclerView itself has stopped, the remaining fling
                    // distance is treated as overscroll.
                    if (dy != 0) {
                        if (getScrollState() == SCROLL_STATE_IDLE) {
                            overscrollY = dy;
                        } else {
                            consumedY = dy;
                        }
                    }
                }
                if (ViewCompat.getOverScrollMode(HeaderScrollRecyclerView.this)
                        != ViewCompat.OVER_SCROLL_NEVER) {
                    considerReleasingGlowsOnScroll(dy);
                }
                if (overscrollY != 0) {
                    // The scroller's current speed takes the sign of the overscroll; when the
                    // overscroll equals the whole distance since the fling began, no velocity is
                    // passed.
                    final int vel = (int) scroller.getCurrVelocity();

                    int velY = 0;
                    if (overscrollY != y) {
                        if (overscrollY < 0) {
                            velY = -vel;
                        } else if (overscrollY > 0) {
                            velY = vel;
                        }
                    }
                    if (ViewCompat.getOverScrollMode(HeaderScrollRecyclerView.this)
                            != ViewCompat.OVER_SCROLL_NEVER) {
                        absorbGlows(velY);
                    }

                    // Ends the scroller once velocity was handed over, when the first step already
                    // overscrolled, or when the fling ends at position 0.
                    if ((velY != 0 || overscrollY == y
                            || scroller.getFinalY() == 0)) {
                        scroller.abortAnimation();
                    }
                }

                // Animation continues only when this step moved nothing or the whole step was
                // consumed while settling; an overscroll step stops the chain.
                final boolean fullyConsumedVertical = dy != 0
                        && mLayout.canScrollVertically()
                        && consumedY == dy;

                final boolean fullyConsumedScroll = dy == 0 || fullyConsumedVertical;


                if (!scroller.isFinished() && fullyConsumedScroll) {
                    postOnAnimation();
                }
            }
            enableRunOnAnimationRequests();
        }

        private void disableRunOnAnimationRequests() {
            mReSchedulePostAnimationCallback = false;
            mEatRunOnAnimationRequest = true;
        }

        private void enableRunOnAnimationRequests() {
            mEatRunOnAnimationRequest = false;
            if (mReSchedulePostAnimationCallback) {
                postOnAnimation();
            }
        }

        void postOnAnimation() {
            if (mEatRunOnAnimationRequest) {
                mReSchedulePostAnimationCallback = true;
            } else {
                // Removing any pending callback first keeps at most one queued run.
                removeCallbacks(this);
                ViewCompat.postOnAnimation(HeaderScrollRecyclerView.this, this);
            }
        }

        /**
         * Unbounded limits keep the scroller from stopping at an edge; the list's edges are
         * detected through its scroll state instead.
         */
        public void fling(int velocityY) {
            mLastFlingY = 0;
            mScroller.fling(0, 0, 0, velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            postOnAnimation();
        }

        /**
         * Cancels the pending frame and ends the scroller, so a later run finds no offset to
         * compute.
         */
        public void stop() {
            removeCallbacks(this);
            mScroller.abortAnimation();
        }
    }

    /**
     * Saves the header range, overlap, snapping flag and current height alongside RecyclerView's
     * own state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);

        // Store the header settings and current header height.
        ss.mMinHeaderHeight = mMinHeaderHeight;
        ss.mMaxHeaderHeight = mMaxHeaderHeight;
        ss.mCurrentHeaderHeight = mCurrentHeaderHeight;
        ss.mOverlap = mOverlap;
        ss.mSnappingEnabled = mSnappingEnabled;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // A non-null state is cast to SavedState, so it must come from onSaveInstanceState.
            final SavedState ss = (SavedState) state;
            // Restore the header settings and current header height.
            mMinHeaderHeight = ss.mMinHeaderHeight;
            mMaxHeaderHeight = ss.mMaxHeaderHeight;
            mCurrentHeaderHeight = ss.mCurrentHeaderHeight;
            mOverlap = ss.mOverlap;
            mSnappingEnabled = ss.mSnappingEnabled;
            // Set before RecyclerView restores its scroll position, so a scroll that restore
            // triggers keeps the saved header height.
            mRestoringHeaderHeight = true;

            super.onRestoreInstanceState(ss.getSuperState());

        }
    }


    /**
     * Fields are written and read in one fixed order: parent state, min, max, current height,
     * overlap, then snapping as an int.
     */
    static class SavedState implements Parcelable {

        /**
         * Sentinel for a missing parent state: the Parcel constructor substitutes it for null and
         * the public constructor maps it back to null.
         */
        public static final SavedState EMPTY_STATE = new SavedState() {
        };

        private int mMinHeaderHeight = 0;
        private int mMaxHeaderHeight = 0;
        private int mCurrentHeaderHeight = 0;
        private int mOverlap = 0;
        private boolean mSnappingEnabled = false;

        Parcelable superState;

        SavedState() {
            superState = null;
        }

        /**
         * Reads the parent state with RecyclerView's class loader, then the int fields in the
         * order writeToParcel wrote them.
         */
        private SavedState(Parcel in) {
            Parcelable superState = in.readParcelable(RecyclerView.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;

            mMinHeaderHeight = in.readInt();
            mMaxHeaderHeight = in.readInt();
            mCurrentHeaderHeight = in.readInt();
            mOverlap = in.readInt();
            // BooleanUtils maps any non-zero int to true, undoing the 1 or 0 written for the flag.
            mSnappingEnabled = BooleanUtils.toBoolean(in.readInt());
        }

        public SavedState(Parcelable superState) {
            this.superState = superState == EMPTY_STATE ? null : superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);

            dest.writeInt(mMinHeaderHeight);
            dest.writeInt(mMaxHeaderHeight);
            dest.writeInt(mCurrentHeaderHeight);
            dest.writeInt(mOverlap);
            dest.writeInt(BooleanUtils.toInteger(mSnappingEnabled));
        }

        public Parcelable getSuperState() {
            return superState;
        }

        /**
         * Creator the framework uses to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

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
}
