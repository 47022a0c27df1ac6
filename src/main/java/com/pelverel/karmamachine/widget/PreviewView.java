/*
 * A card that morphs between three shapes: an open full-width panel with a toolbar above a post, a
 * compact closed card, and a small round FAB-like shape. Callers push progress values through
 * setSlideOffset (0 open, 1 closed), setFabOffset (1 card, 0 FAB) and setScrollAmount. Each setter
 * stores its value, lays the children out again at once and, for the two offsets, recomputes the
 * corner radius. onMeasure interpolates the width from the same slide offset, and drawChild and
 * dispatchDraw clip and fade content from it. The toolbar, post and loading views are looked up in
 * onFinishInflate, and every later method uses them without null checks.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelverel.areddit.things.Post;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.util.ColorUtils;
import com.pelverel.karmamachine.util.DimenUtils;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.OverflowToolbar;

public class PreviewView extends CardView implements CommentsLayout.PreviewViewImpl {

    private static final int PREVIEW_RADIUS = DimenUtils.getPixels(4);
    private static final int MAX_CARD_ELEVATION = DimenUtils.getPixels(8);

    /**
     * Pixels kept between the post view's bottom edge and the card's bottom padding in
     * layoutChildren.
     */
    private static final int EDGE_PADDING = 2;

    /**
     * Filled from styled attributes in initialize, falling back to white; blended with
     * FAB_BG_COLOR in setFabOffset.
     */
    private int DEFAULT_BG_COLOR;
    private int FAB_BG_COLOR;
    private final int DIVIDER_COLOR
            = getResources().getColor(R.color.divider_light);
    private final float FAB_TRANSLATION
            = getResources().getDimensionPixelOffset(R.dimen.preview_fab_translation);

    private final Paint mDividerPaint = new Paint();
    private Rect mBounds = new Rect();
    private int mStatusbarHeight = 0;

    private OverflowToolbar mToolbar;
    private PostView mPostView;
    private Drawable mToolbarShadow;
    private View mLoadingView;

    private int mFabWidth = 0;
    private int mFabHeight = 0;
    /**
     * Raw pixels the post is shifted upward in layoutChildren. mScrollOffset below holds the same
     * scroll as a 0..1 fraction of the toolbar height, which drives the toolbar shadow's alpha.
     */
    private int mScrollAmount = 0;

    private float mSlideOffset = 0f;
    private float mScrollOffset = 0f;
    /**
     * Starts at 1, the full card shape; at 0, updateRadius makes the radius half the shorter inner
     * side, a circle.
     */
    private float mFabOffset = 1f;

    private OnClickListener mNavClickListener;
    /**
     * mNavClickListener is kept even while locked, so unlocking can reattach it to the toolbar.
     */
    private boolean mCommentsLocked = false;


    public PreviewView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // Compat padding makes the card padding include the shadow space; that padding is added
        // into every size computed below.
        setMaxCardElevation(MAX_CARD_ELEVATION);
        setUseCompatPadding(true);
        setPreventCornerOverlap(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(false);
        }

        // The default style supplies values when neither the XML nor defStyle sets them; recycle
        // runs in finally so the TypedArray is released even if a read throws.
        final TypedArray styled = context.obtainStyledAttributes(attrs,
                R.styleable.PreviewView, defStyle, R.style.Widget_AppTheme_PreviewView);
        try {
            mFabWidth = styled.getDimensionPixelSize(R.styleable.PreviewView_fabWidth, 0);
            mFabHeight = styled.getDimensionPixelSize(R.styleable.PreviewView_fabHeight, 0);
            DEFAULT_BG_COLOR = styled.getColor(R.styleable.PreviewView_previewBackgroundColor,
                    Color.WHITE);
            FAB_BG_COLOR = styled.getColor(R.styleable.PreviewView_fabBackgroundColor, Color.WHITE);
        } finally {
            styled.recycle();
        }

        setCardBackgroundColor(DEFAULT_BG_COLOR);
        mToolbarShadow = getResources().getDrawable(R.drawable.toolbar_shadow);
        mDividerPaint.setColor(DIVIDER_COLOR);
        mDividerPaint.setStrokeWidth(DimenUtils.getPixels(1));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The casts require children with these ids of these exact types; a missing id leaves a
        // null that later measure and layout calls dereference.
        mToolbar = (OverflowToolbar)findViewById(R.id.toolbar);
        mPostView = (PostView)findViewById(R.id.item_post);
        mLoadingView = findViewById(R.id.preview_loading);

        ViewUtils.setBackground(mPostView, null);
        mToolbar.setNavigationIcon(R.drawable.ic_main_nav_close_comments);
        mToolbar.setNavigationContentDescription(R.string.navigation_close_comments);
    }

    /**
     * GONE children count as zero height. The cast relies on CardView's FrameLayout params, which
     * are margin params.
     */
    private int getMeasuredHeightWithMargins(View child) {
        final int heightWithMargins;
        if (child.getVisibility() == View.GONE) {
            heightWithMargins = 0;
        } else {
            final MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
            heightWithMargins = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return heightWithMargins;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int closedWidth = mPostView.getClosedWidth() + getPaddingLeft() + getPaddingRight();
        final int openWidth = ((View)getParent()).getMeasuredWidth();

        // Offset 0 gives the parent's width and 1 gives the post's closed width plus padding, e.g.
        // open 1080, closed 600, offset 0.5 → 840.
        final int widthSize = lerp(mSlideOffset, openWidth, closedWidth);

        final int calcWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                MeasureSpec.EXACTLY);
        // The toolbar and loading view get the parent's spec; only the post view is forced to the
        // interpolated width.
        measureChildWithMargins(mToolbar, widthMeasureSpec, 0,
                heightMeasureSpec, 0);
        measureChildWithMargins(mPostView, calcWidthMeasureSpec, 0,
                heightMeasureSpec, 0);
        measureChildWithMargins(mLoadingView, widthMeasureSpec, 0,
                heightMeasureSpec, 0);

        // The loading view does not add to the height. An INVISIBLE toolbar still counts, so the
        // placeholder state keeps the toolbar's space.
        final int heightSize = Math.max(getMeasuredHeightWithMargins(mToolbar),
                getMeasuredHeightWithMargins(mPostView))
                + getPaddingTop() + getPaddingBottom() + mStatusbarHeight;

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void getPreviewDimensions(PreviewDimensions pDimens) {
        pDimens.closedWidth = mPostView.getClosedWidth()
                + getPaddingLeft() + getPaddingRight();
        pDimens.closedHeight = mPostView.getClosedHeight()
                + getPaddingTop() + getPaddingBottom();

        pDimens.openWidth = ((View)getParent()).getMeasuredWidth();
        pDimens.openHeight = mPostView.getOpenHeight(pDimens.openWidth) + getPaddingTop()
                + getPaddingBottom() + mToolbar.getMeasuredHeight() + mStatusbarHeight;
        pDimens.openMinHeight = mToolbar.getMeasuredHeight() + getPaddingTop()
                + getPaddingBottom() + mStatusbarHeight;

        pDimens.fabWidth = mFabWidth + getPaddingLeft() + getPaddingRight();
        pDimens.fabHeight = mFabHeight + getPaddingTop() + getPaddingBottom();
    }

    @Override
    public void setPost(Post post) {
        // A post with no name is treated as a placeholder that shows only the loading view. likes
        // is three-state: true lights upvote, false lights downvote, null leaves both dark.
        if (post.name != null) {
            mToolbar.setVisibility(VISIBLE);
            mPostView.setPost(post);
            mPostView.setVisibility(VISIBLE);
            mLoadingView.setVisibility(GONE);
            // findItem returns null unless a menu containing these ids was inflated through
            // inflateMenu first.
            mToolbar.getMenu().findItem(R.id.action_upvote).setIcon(
                    (post.likes != null && post.likes)
                            ? R.drawable.ic_action_upvote_active
                            : R.drawable.ic_action_upvote_dark);
            mToolbar.getMenu().findItem(R.id.action_downvote).setIcon(
                    (post.likes != null && !post.likes)
                            ? R.drawable.ic_action_downvote_active
                            : R.drawable.ic_action_downvote_dark);
        } else {
            mToolbar.setVisibility(INVISIBLE);
            mPostView.setVisibility(GONE);
            mLoadingView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void lockComments(boolean commentsLocked) {
        mCommentsLocked = commentsLocked;
        Drawable navigationIcon = mToolbar.getNavigationIcon();
        if (navigationIcon != null){
            // mutate keeps the half alpha from leaking into other drawables that share this icon's
            // state.
            navigationIcon.mutate().setAlpha(mCommentsLocked ? 128 : 255);
        }
        if (mNavClickListener != null && !mCommentsLocked) {
            mToolbar.setNavigationOnClickListener(mNavClickListener);
        } else {
            mToolbar.setNavigationOnClickListener(null);
        }
    }

    @Override
    public void setSlideOffset(float slideOffset) {
        // Lays out at the current height without remeasuring, so the width only follows the new
        // offset on the next measure pass.
        mSlideOffset = slideOffset;
        mPostView.setOffset(mSlideOffset);
        layoutChildren(getHeight());
        updateRadius();
    }

    @Override
    public void inflateMenu(@MenuRes int resId) {
        mToolbar.inflateMenu(resId);
    }

    @Override
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        mToolbar.setOnMenuItemClickListener(listener);
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        mNavClickListener = listener;
        if (!mCommentsLocked) {
            mToolbar.setNavigationOnClickListener(listener);
        }
    }

    @Override
    public void setInsets(Rect insets) {
        // Only the top inset is used; it enters sizes on the next measure and the toolbar position
        // on the next layout.
        mStatusbarHeight = insets.top;
    }

    @Override
    public void setScrollAmount(int scrollAmount) {
        mScrollAmount = scrollAmount;
        // E.g. toolbar 56, scroll 28 → 0.5; any scroll of 56 or more caps at 1.
        mScrollOffset = (float) Math.min(scrollAmount, mToolbar.getMeasuredHeight())
                / mToolbar.getMeasuredHeight();
        layoutChildren(getHeight());
    }

    @Override
    public int getScrollAmount() {
        return mScrollAmount;
    }

    @Override
    public void setFabOffset(float fabOffset) {
        mFabOffset = fabOffset;

        // Zero up to fabOffset 0.5, then linear to 1, e.g. 0.75 → 0.5.
        final float fakeAlpha = mFabOffset > 0.5f
                ? (mFabOffset - 0.5f) * 2
                : 0.0f;
        mPostView.setFakeAlpha(fakeAlpha);
        int backgroundColor = ColorUtils.getBlend(fabOffset, FAB_BG_COLOR, DEFAULT_BG_COLOR);
        setCardBackgroundColor(backgroundColor);
        // The post view gets the same blended color as the card so both stay matched during the
        // transition.
        mPostView.setParentBackgroundColor(backgroundColor);

        updateRadius();
    }

    @Override
    public float getFabOffset() {
        return mFabOffset;
    }

    /**
     * Updates the layout of the previewing view. Will position toolbar, post, and other
     * views based on any changes in slide- or fab-offset.
     * @param height The height to use when laying out.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void layoutChildren(int height) {
        // Slide 1 moves the toolbar up by its full height, hiding it above the top padding. Slide
        // 0 instead pushes it down by the whole status bar height.
        final int toolbarTranslation = (int)(mSlideOffset * mToolbar.getMeasuredHeight());
        final int statusbarTranslation = (int)((1f - mSlideOffset) * mStatusbarHeight);
        // At fabOffset 0 the post rises by half of its height minus the FAB height, e.g. (300 −
        // 56) / 2 = 122, and shifts left by FAB_TRANSLATION.
        final int fabVertTranslation
                = (int)((1 - mFabOffset) * (mPostView.getMeasuredHeight() - mFabHeight) / 2f);
        final int fabHorizTranslation
                = (int)((1 - mFabOffset) * FAB_TRANSLATION);

        // When shrinking to FAB from the closed state, inset the bottom by the corner radius
        final int radiusInset = (mFabOffset != 1.0f && mSlideOffset == 1.0f)
                ? PREVIEW_RADIUS : 0;

        mToolbar.layout(getPaddingLeft(),
                getPaddingTop() + statusbarTranslation - toolbarTranslation,
                getWidth() - getPaddingRight(),
                getPaddingTop() + statusbarTranslation - toolbarTranslation
                        + mToolbar.getMeasuredHeight());
        // Right-aligned so a narrower post hugs the right edge. Its top follows the toolbar's
        // bottom minus the scroll, and its bottom stays fixed to the card's bottom.
        mPostView.layout(
                getWidth() - mPostView.getMeasuredWidth() - getPaddingRight() - fabHorizTranslation,
                mToolbar.getBottom() - mScrollAmount - fabVertTranslation,
                getWidth() - getPaddingRight() - fabHorizTranslation,
                height - getPaddingBottom() - radiusInset - EDGE_PADDING
        );
        // Centered horizontally, and vertically in the space below the toolbar; layoutView skips
        // it when GONE.
        layoutView(mLoadingView,
                getWidth() / 2 - mLoadingView.getMeasuredWidth() / 2,
                mToolbar.getMeasuredHeight()
                        + (getHeight() + getPaddingTop() - getPaddingBottom()
                            - mToolbar.getMeasuredHeight()) / 2
                        - mLoadingView.getMeasuredHeight() / 2);
    }

    private void layoutView(View view, int left, int top) {
        layoutView(view, left, top, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Only the left and top margins shift the view; the given width and height are used as is.
     */
    private void layoutView(View view, int left, int top, int width, int height) {
        if (view.getVisibility() != GONE) {
            final MarginLayoutParams margins = (MarginLayoutParams)view.getLayoutParams();
            left += margins.leftMargin;
            top += margins.topMargin;
            view.layout(left, top, left + width, top + height);
        }
    }

    private void updateRadius() {
        // Round down to a multiple of 0.1 so the radius changes in coarse steps
        final float steppedOffset = (float)Math.floor(mSlideOffset * 10) / 10;

        final float slideRadius = steppedOffset * PREVIEW_RADIUS;

        // Cap fab scale so that we don't get negative radius numbers
        final float fabScale = mFabOffset > 0.5f ? 1f : mFabOffset * 2f;
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Math.min(width, height) / 2 is integer division, so odd sizes round down before scaling.
        final float fabRadius = Math.min(width, height) / 2 * (1f - fabScale);
        setRadius(Math.max(slideRadius, fabRadius));
    }

    private int lerp(float offset, int startValue, int endValue) {
        // The added 0.5 rounds non-negative results to the nearest integer instead of truncating.
        return (int) (startValue + (endValue - startValue) * offset + 0.5f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses only the height; horizontal placement comes from getWidth inside layoutChildren.
        layoutChildren(bottom - top);
    }

    @Override
    protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        final boolean drawingPostView = child == mPostView;
        final boolean drawingLoadingView = child == mLoadingView;

        final int saveCount = canvas.save();
        if (drawingPostView || drawingLoadingView) {
            // The post and loading view are clipped below the toolbar and status bar by the same
            // (1 − slide) fraction, so they never draw over the open toolbar. At slide 1 there is
            // no extra clip.
            final int toolbarTranslation = (int) ((1f - mSlideOffset)
                    * mToolbar.getMeasuredHeight());
            final int statusbarTranslation = (int) ((1f - mSlideOffset) * mStatusbarHeight);

            canvas.getClipBounds(mBounds);
            mBounds.set(mBounds.left, mBounds.top + toolbarTranslation + statusbarTranslation,
                    mBounds.right, mBounds.bottom);
            canvas.clipRect(mBounds);
        }
        final boolean result = super.drawChild(canvas, child, drawingTime);
        // Restoring to the saved count undoes the clip before the next child draws.
        canvas.restoreToCount(saveCount);
        return result;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);

        int alpha = 255;
        float oneMinusOffset = 1f - mSlideOffset;
        // Offset at or above 0.9 hides the divider; 0.8–0.9 fades it, e.g. slide 0.85 → 0.5 → 127;
        // below 0.8 it is fully opaque.
        if (oneMinusOffset < 0.1) {
            alpha = 0;
        } else if (oneMinusOffset >= 0.1 && oneMinusOffset <= 0.2) {
            // Fade in the divider between 10% and 20% of the way open.
            double adjustedOffset = (oneMinusOffset - 0.1) / 0.1;
            alpha = (int)(255 * adjustedOffset);
        }
        mDividerPaint.setAlpha(alpha);

        // Draw custom divider between toolbar and post
        canvas.drawLine(mToolbar.getLeft(), mToolbar.getBottom(),
                mToolbar.getRight(), mToolbar.getBottom(), mDividerPaint);
        // Draw a shadow under toolbar that fades in as the content is scrolled
        final int shadowHeight = mToolbarShadow.getIntrinsicHeight();
        // The shadow is placed directly under the toolbar's bottom edge and is drawn over the
        // children.
        mToolbarShadow.setAlpha((int) (255 * mScrollOffset));
        mToolbarShadow.setBounds(mToolbar.getLeft(), mToolbar.getBottom(),
                mToolbar.getRight(), mToolbar.getBottom() + shadowHeight);
        mToolbarShadow.draw(canvas);
    }

    /**
     * Intercepts all touch events except those over the toolbar.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Event coordinates are in this view's space, the same space as the toolbar's layout
        // bounds. Any touch outside the toolbar is intercepted, so it never reaches the post or
        // loading view.
        return !isViewUnder(mToolbar, (int) ev.getX(), (int) ev.getY());
    }

    private boolean isViewUnder(View view, int x, int y) {
        // Right and bottom edges are exclusive; a null view never matches.
        return view != null &&
                x >= view.getLeft() &&
                x < view.getRight() &&
                y >= view.getTop() &&
                y < view.getBottom();
    }

}
