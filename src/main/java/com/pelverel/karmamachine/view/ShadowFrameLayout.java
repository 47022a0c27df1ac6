/*
 * A CoordinatorLayout that paints a drawable into the system window inset areas and draws shadows
 * under a toolbar child and a scaled progress bar child. Insets arrive through the listener set in
 * initialize and are stored in mInsetRect. Drawing is switched on when an inset background exists,
 * and the insets are then either handed to an OnInsetsCallback or applied as padding. drawChild
 * draws each shadow right after its child, so setToolbar and setProgressbar must be given direct
 * children before any shadow appears. postInvalidateProgressbar repeats the progress bar shadow
 * geometry so only that strip is redrawn.
 */
package com.pelverel.karmamachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelverel.karmamachine.R;

public class ShadowFrameLayout extends CoordinatorLayout {
    /**
     * Reused for each inset band in onDraw so no Rect is allocated per frame.
     */
    private Rect mTempRect = new Rect();
    private Drawable mInsetBackground;
    /**
     * Stays null until the first insets arrive; onDraw paints no inset bands before then.
     */
    private Rect mInsetRect;
    private Drawable mProgressbarShadow;
    private Drawable mToolbarShadow;
    private View mProgressbar;
    private View mToolbar;
    private OnInsetsCallback mOnInsetsCallback;

    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    public ShadowFrameLayout(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context,
            AttributeSet attrs, int defStyleAttr) {
        // Falls back to the widget's default style when neither the attributes nor the theme set a
        // value; the array is recycled in finally even if a lookup throws.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ShadowFrameLayout,
                defStyleAttr,
                R.style.Widget_AppTheme_ShadowFrameLayout);
        try {
            mInsetBackground = a.getDrawable(R.styleable.ShadowFrameLayout_insetBackground);
            setToolbarShadow(a.getDrawable(R.styleable.ShadowFrameLayout_toolbarShadow));
            setProgressbarShadow(a.getDrawable(R.styleable.ShadowFrameLayout_progressbarShadow));
        } finally {
            a.recycle();
        }

        // Drawing stays off until insets arrive; the listener enables it only when there is an
        // inset background to paint.
        setWillNotDraw(true);

        // The insets request is posted to the next animation frame, so it is made after
        // construction rather than inside it.
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                ViewCompat.requestApplyInsets(ShadowFrameLayout.this);
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(this,
                new android.support.v4.view.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        mInsetRect = new Rect(insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(),
                                insets.getSystemWindowInsetRight(),
                                insets.getSystemWindowInsetBottom());
                        setWillNotDraw(mInsetBackground == null);
                        // Schedules a redraw so the inset bands are repainted at their new sizes.
                        ViewCompat.postInvalidateOnAnimation(ShadowFrameLayout.this);

                        if (mOnInsetsCallback != null) {
                            mOnInsetsCallback.onInsetsChanged(mInsetRect);
                        } else {
                            setPadding(mInsetRect.left, mInsetRect.top,
                                    mInsetRect.right, mInsetRect.bottom);
                            // Consumed, so children that fit system windows are not offset twice.
                            return insets.consumeSystemWindowInsets();
                        }
                        // With a callback the insets are returned unconsumed, so they still reach
                        // the children.
                        return insets;
                    }
                });
    }

    public void setToolbar(View toolbar) {
        mToolbar = toolbar;
        // Moves the toolbar to the top of the drawing order so it draws over the other children;
        // it must already be a child.
        bringChildToFront(mToolbar);
    }

    public void setProgressbar(View progressbar) {
        mProgressbar = progressbar;
        bringChildToFront(mProgressbar);
    }

    public void setToolbarShadow(int resId) {
        setToolbarShadow(getResources().getDrawable(resId));
    }

    public void setToolbarShadow(Drawable shadowDrawable) {
        mToolbarShadow = shadowDrawable;
        invalidate();
    }

    public void setProgressbarShadow(int resId) {
        setProgressbarShadow(getResources().getDrawable(resId));
    }

    public void setProgressbarShadow(Drawable shadowDrawable) {
        mProgressbarShadow = shadowDrawable;
        invalidate();
    }

    public void postInvalidateProgressbar() {
        // Needs setProgressbar and a progress bar shadow set first. pivotBottomOffset is the
        // fraction of the bar below its pivot; with top 100, height 10, pivotY 0 and scaleY 0.5,
        // the top is 100 + 0 + 5 = 105. With pivotY 10 the offset is 0, so the top stays at 110 at
        // any scale.
        int shadowHeight = mProgressbarShadow.getIntrinsicHeight();
        float pivotBottomOffset = 1 - mProgressbar.getPivotY() / mProgressbar.getHeight();
        int left, top, right, bottom;

        left = mProgressbar.getLeft();

        top = mProgressbar.getTop()
                + (int) mProgressbar.getPivotY()
                + (int) (mProgressbar.getHeight() * pivotBottomOffset * mProgressbar.getScaleY())
                + (int) mProgressbar.getTranslationY();

        // Right edge is left plus the scaled width: width 200 with scaleX 0.25 gives left + 50.
        right = mProgressbar.getLeft()
                + (int) (mProgressbar.getWidth() * mProgressbar.getScaleX());

        bottom = top + shadowHeight;

        // Invalidates only the shadow strip; postInvalidate can be called off the UI thread.
        postInvalidate(left, top, right, bottom);
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        mOnInsetsCallback = onInsetsCallback;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Four bands are painted: top and bottom at full width, and left and right between them so
        // the corners are not painted twice. In a 1080x1920 view with top 63 and bottom 126, the
        // sides span y 63 to 1794.
        if (mInsetRect != null && mInsetBackground != null) {
            mTempRect.set(0, 0, width, mInsetRect.top);
            mInsetBackground.setBounds(mTempRect);
            mInsetBackground.draw(canvas);

            mTempRect.set(0, height - mInsetRect.bottom, width, height);
            mInsetBackground.setBounds(mTempRect);
            mInsetBackground.draw(canvas);

            mTempRect.set(0, mInsetRect.top, mInsetRect.left, height - mInsetRect.bottom);
            mInsetBackground.setBounds(mTempRect);
            mInsetBackground.draw(canvas);

            mTempRect.set(width - mInsetRect.right, mInsetRect.top,
                    width, height - mInsetRect.bottom);
            mInsetBackground.setBounds(mTempRect);
            mInsetBackground.draw(canvas);
        }
    }

    @Override
    protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        boolean drawingToolbar = false, drawingProgressbar = false;
        if (child == mToolbar) {
            drawingToolbar = true;
        }
        if (child == mProgressbar) {
            drawingProgressbar = true;
        }

        // The child is drawn first so its shadow lands on top of whatever lies below it.
        boolean result = super.drawChild(canvas, child, drawingTime);

        // The toolbar shadow starts at the toolbar's bottom edge, spans its layout width at the
        // drawable's intrinsic height, and ignores any transform on the toolbar.
        if (drawingToolbar && mToolbarShadow != null && mToolbar != null) {
            int shadowHeight = mToolbarShadow.getIntrinsicHeight();
            mToolbarShadow.setBounds(mToolbar.getLeft(), mToolbar.getBottom(),
                    mToolbar.getRight(), mToolbar.getBottom() + shadowHeight);
            mToolbarShadow.draw(canvas);
        }

        // A zero scale on either axis means the bar is collapsed, so no shadow is drawn.
        if (drawingProgressbar && mProgressbarShadow != null && mProgressbar != null
                && mProgressbar.getScaleX() > 0 && mProgressbar.getScaleY() > 0) {

            // Place the shadow below the scaled and translated progress bar
            int shadowHeight = mProgressbarShadow.getIntrinsicHeight();
            float pivotBottomOffset = 1 - mProgressbar.getPivotY() / mProgressbar.getHeight();
            int left, top, right, bottom;

            left = mProgressbar.getLeft();

            top = mProgressbar.getTop()
                    + (int) mProgressbar.getPivotY()
                    + (int) (mProgressbar.getHeight() * pivotBottomOffset * mProgressbar.getScaleY())
                    + (int) mProgressbar.getTranslationY();

            right = mProgressbar.getLeft()
                    + (int) (mProgressbar.getWidth() * mProgressbar.getScaleX());

            bottom = top + shadowHeight;

            mProgressbarShadow.setBounds(left, top, right, bottom);
            // Opacity follows the vertical scale: scaleY 0.5 gives alpha 127, and full scale gives
            // 255.
            mProgressbarShadow.setAlpha((int) (mProgressbar.getScaleY() * 255f));
            mProgressbarShadow.draw(canvas);
        }

        return result;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInsetBackground != null) {
            // Lets the drawable request redraws of this view while it is attached.
            mInsetBackground.setCallback(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mInsetBackground != null) {
            // Clears the callback on detach so the drawable no longer refers to this view.
            mInsetBackground.setCallback(null);
        }
    }
}
