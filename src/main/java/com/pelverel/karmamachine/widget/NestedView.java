package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.graphics.NestedDrawable;
import com.pelverel.karmamachine.template.NestedTemplate;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.SwipeLayout;

/**
 * A reddit view that allows for feed-wise graphical display of nested feed
 * items, using {@link NestedDrawable}.
 *
 * NestedView attributes are used for customising the properties of the
 * view's nested background.
 */
public class NestedView extends SwipeLayout {
    private static final String TAG = "NestedView";

    /**
     * Fields used by NestedDrawable
     */
    private final int mMargin;
    /**
     * One drawable per view, mutated in place by rebuildPadding and the setters below.
     */
    private final NestedDrawable mDrawable;
    private int mLevel = 0;
    private int mChildNo = 0;
    private int mBottomAmount = 0;
    private boolean mHasChildren = false;

    /**
     * Constructors
     */
    public NestedView(final Context context) {
        this(context, null);
    }

    public NestedView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedView(final Context context, final AttributeSet attrs,
                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Allows children to draw into the view's padding area.
        setClipToPadding(false);

        int margin = 0;
        int color1 = Color.WHITE;
        int color2 = Color.WHITE;
        int foreground = Color.WHITE;

        final TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.NestedView,
                        defStyleAttr, R.style.Widget_AppTheme_NestedView);
        try {
            // The layout_marginTop value also becomes the top margin given to level-0 views in
            // onAttachedToWindow.
            margin =
                    typedArray.getDimensionPixelSize(R.styleable.NestedView_android_layout_marginTop,
                            margin);
            color1 =
                    typedArray.getColor(R.styleable.NestedView_background1, color1);
            color2 =
                    typedArray.getColor(R.styleable.NestedView_background2, color2);
            foreground =
                    typedArray.getColor(R.styleable.NestedView_highlightForeground, foreground);

        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle();
        }

        mMargin = margin;
        mDrawable = new NestedDrawable(mMargin, color1, color2, foreground);
        ViewUtils.setBackground(this, mDrawable);
    }

    /**
     * Notify the attached {@link NestedDrawable} that either the position of
     * the scrollable underneath a swipe layout, representing an id of 0, or
     * the swiped view itself, has changed to a new "scroll" value. The NestedDrawable
     * will then use this scroll position to position any icons/text inside the
     * view appropriately.
     *
     * @param id The id to change the scroll value of
     * @param scroll The new scroll position for the id
     */
    public void notifyScroll(final int id, final int scroll) {
        // Per the doc above, id 0 is the scrollable under the swipe layout.
        mDrawable.notifyScroll(id, scroll);
    }

    /**
     * @see {@link NestedDrawable#setHighlighted(boolean)}
     */
    public void setHighlighted(final boolean highlighted) {
        mDrawable.setHighlighted(highlighted);
    }

    /**
     * Set the background color and image that will be used in the "left" area
     * of the swipe view's scrollable under the content of the main view.
     *
     * @param backgroundColor The new background color
     * @param image The image to display in the left scrollable area
     */
    public void setLeftSwipeContents(final int backgroundColor,
                                     final Drawable image) {
        mDrawable.setLeftSwipeContents(backgroundColor, image);
    }

    /**
     * @see {@link #setLeftSwipeContents(int, android.graphics.drawable.Drawable)}
     */
    public void setRightSwipeContents(final int backgroundColor,
                                      final Drawable image) {
        mDrawable.setRightSwipeContents(backgroundColor, image);
    }

    /**
     * Set new NestedTemplate values to be used when drawing and positioning
     * the view.
     *
     * @param template The new values to be used
     */
    protected void setNestedTemplate(final NestedTemplate template) {
        // Values are copied out, so later changes to the template object have no effect until this
        // is called again.
        mLevel = template.level;
        mChildNo = template.childNo;
        mBottomAmount = template.bottomAmount;
        mHasChildren = template.hasChildren;

        rebuildPadding();
    }

    /**
     * Update the {@link NestedDrawable}'s combined template to render the
     * view with the correct padding and hierarchy display.
     */
    private void rebuildPadding() {
        // A top margin is only used for non-first children below the top level
        final boolean hasTopMargin = (mChildNo > 0) && (mLevel > 0);

        // Detach the background while the drawable is being updated.
        ViewUtils.setBackground(this, null);
        // Padding is cleared so that reattaching the background applies whatever padding the
        // updated drawable reports. View takes a background's padding when the background is set.
        setPadding(0,0,0,0);

        mDrawable.setLeftAmount(mLevel);
        mDrawable.setHasTopMargin(hasTopMargin);
        mDrawable.setBottomAmount(mBottomAmount);
        mDrawable.setHasChildren(mHasChildren);

        // Replace the background, with the new drawable.
        ViewUtils.setBackground(this, mDrawable);
    }

    private int getMeasuredHeightWithMargins(View child) {
        // GONE children take no space. The cast below needs MarginLayoutParams, which the generate
        // methods at the end supply.
        if (child.getVisibility() == GONE) {
            return 0;
        }

        final ViewGroup.MarginLayoutParams lp =
                (MarginLayoutParams) child.getLayoutParams();

        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /**
     * Uses the laid-out height rather than the measured one. onLayout calls this right after
     * laying the child out.
     */
    private int getHeightWithMargins(View child) {
        if (child.getVisibility() == GONE) {
            return 0;
        }

        final ViewGroup.MarginLayoutParams lp =
                (MarginLayoutParams) child.getLayoutParams();

        return child.getHeight() + lp.topMargin + lp.bottomMargin;
     }

    /**
     * Performs similar actions to child.layout, but accounts for a view's
     * margins. Should be used instead of child.layout.
     */
    private void layoutView(View child, int l, int t, int w, int h) {
        if (child.getVisibility() == GONE) {
            return;
        }

        // Only the left and top margins shift the child. The size comes from w and h, not from the
        // right or bottom margin.
        final ViewGroup.MarginLayoutParams lp =
                (MarginLayoutParams) child.getLayoutParams();

        l += lp.leftMargin;
        t += lp.topMargin;

        child.layout(l, t, l + w, t + h);
    }

    /**
     * Call through from SwipeLayout's onScrollChanged, to notify the swipe
     * layout's current scroll amount to the NestedDrawable.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The scroll is negated before it reaches the drawable. Example: scrolled 30 px to the
        // left, so l = 30 and the drawable gets -30.
        notifyScroll(0, -l);
    }

    /**
     * Applies the top margin to top-level views, if the parent supports
     * MarginLayoutParams.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only level-0 views get the top margin, so nested levels stack with no gap. It is applied
        // on attach, so a level change while attached takes effect at the next attach.
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final MarginLayoutParams lp =
                    (MarginLayoutParams) getLayoutParams();
            lp.setMargins(0, mLevel == 0 ? mMargin : 0, 0, 0);

        } else {
            Log.w(TAG, "Parent does not implement margins. Unable to set margins in " +
                    toString());
        }
    }

    /**
     * onMeasure is manually implemented so that the height of the view is the
     * sum of the heights of all its children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec's size whatever its mode, and height ignores the height spec's limit.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int usedWidth = 0;
        int usedHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            // Children are stacked vertically. Each one is measured against the height already
            // used, and the used width stays 0, so every child gets the full width.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, usedWidth,
                    heightMeasureSpec, usedHeight);
            usedHeight += getMeasuredHeightWithMargins(getChildAt(i));
        }

        final int finalHeight =
                getPaddingTop() + usedHeight + getPaddingBottom();

        setMeasuredDimension(widthSize, finalHeight);
    }

    /**
     * In order to achieve similar layout behavior to onMeasure, onLayout must
     * be manually implemented.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed top to bottom from the top padding, at the left padding, relative to
        // this view. l, t, r and b are not used.
        int totalHeight = getPaddingTop();
        final int x = getPaddingLeft();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            layoutView(child,x,totalHeight, child.getMeasuredWidth(), child.getMeasuredHeight());
            totalHeight += getHeightWithMargins(child);
        }
    }

    /**
     * Generate MarginLayoutParams, as there is no need to support non-margin
     * layout params.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Defaults to full width and wrapped height, which suits the vertical stacking in
        // onMeasure.
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
