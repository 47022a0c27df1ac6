/*
 * Paints the background of one row in a nested, threaded list. It draws a stripe on the left for
 * each ancestor level, the row's own rounded body, an optional top margin, and bottom strips that
 * close the ancestor levels ending at this row. Depth (setLeftAmount) and the number of closing
 * levels (setBottomAmount) set the geometry, and colors alternate between main and alt per level.
 * notifyScroll records a horizontal swipe offset per section: 0 is this row, 1 its parent, n the
 * n-th ancestor. draw tints each moving section toward its swipe colors, reveals the swipe icon
 * and shifts this row's inset card by the offset, while getPadding reports matching margins for
 * the content.
 */
package com.pelverel.karmamachine.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.pelverel.karmamachine.support.roundrecthelper.RoundRectHelper;
import com.pelverel.karmamachine.util.ColorUtils;

public class NestedDrawable extends Drawable {
    private final float mMargin;
    private final float mLeftMargin;
    private final float mInsetMargin;
    private final float mTopMargin;
    private final float mBottomMargin;
    private final float mRadius;

    private final RectF mBounds;
    private final RectF mMovingBounds;

    private final Paint mMainPaint;
    private final Paint mAltPaint;
    private final Paint mMovingPaint;
    private final Paint mParentMovingPaint;
    private Paint mHighlightPaint;

    private int mHighlightColor;
    private int mLeftMovingLightColor;
    private int mLeftMovingDarkColor;
    private int mRightMovingLightColor;
    private int mRightMovingDarkColor;

    private int mLeftAmount = 0;
    private int mBottomAmount = 0;
    private boolean mHasTopMargin = false;
    private boolean mHasChildren = false;

    private Drawable mLeftSwipeIcon;
    private Drawable mRightSwipeIcon;
    private SparseIntArray mMovingThings = new SparseIntArray();
    private boolean mHighlighted = false;

    /**
     * All margins derive from margin: e.g. margin 16 gives a stripe width (mLeftMargin) of 8, and
     * 4 for the top/bottom margins, the inset and the corner radius. The moving colors default to
     * main/alt until setLeftSwipeContents or setRightSwipeContents replaces them.
     */
    public NestedDrawable(float margin, int mainColor, int altColor, int highlightColor) {
        mMargin = margin;
        mLeftMargin = margin / 2;
        mInsetMargin = margin / 4;
        mTopMargin = mInsetMargin;
        mBottomMargin = mTopMargin;
        mRadius = mBottomMargin;

        mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mMainPaint.setColor(mainColor);

        mAltPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mAltPaint.setColor(altColor);

        mMovingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mParentMovingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mHighlightColor = highlightColor;
        mLeftMovingDarkColor = altColor;
        mLeftMovingLightColor = mainColor;
        mRightMovingDarkColor = altColor;
        mRightMovingLightColor = mainColor;

        mBounds = new RectF();
        mMovingBounds = new RectF();
    }

    /**
     * A zero offset removes the entry, so draw's indexOfKey checks treat that section as at rest.
     */
    public void notifyScroll(int section, int scrollX) {
        if (scrollX != 0) {
            mMovingThings.put(section, scrollX);
        } else {
            mMovingThings.delete(section);
        }

        invalidateSelf();
    }

    public void setLeftAmount(int leftAmount) {
        mLeftAmount = leftAmount;
        invalidateSelf();
    }

    public void setBottomAmount(int bottomAmount) {
        mBottomAmount = bottomAmount;
        invalidateSelf();
    }

    public void setHasTopMargin(boolean hasTopMargin) {
        mHasTopMargin = hasTopMargin;
        invalidateSelf();
    }

    public void setHasChildren(boolean hasChildren) {
        mHasChildren = hasChildren;
        invalidateSelf();
    }

    /**
     * The highlight paint is created lazily here. draw reads it only while mHighlighted is true,
     * and only this method sets that flag.
     */
    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        if (mHighlightPaint == null) {
            mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mHighlightPaint.setColor(mHighlightColor);
        }
        invalidateSelf();
    }

    /**
     * The dark variant is the swipe color itself; the light variant is that color blended with
     * white at 0.25 and is used for sections drawn in the main color. There is no invalidateSelf
     * here, so the change shows on the next draw.
     */
    public void setLeftSwipeContents(int color, Drawable icon) {
        mLeftMovingDarkColor = color;
        mLeftMovingLightColor = ColorUtils.getBlend(0.25f, color, Color.WHITE);
        mLeftSwipeIcon = icon;
    }

    public void setRightSwipeContents(int color, Drawable icon) {
        mRightMovingDarkColor = color;
        mRightMovingLightColor = ColorUtils.getBlend(0.25f, color, Color.WHITE);
        mRightSwipeIcon = icon;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint currentPaint;
        SparseIntArray movingThings = mMovingThings;
        // useAlt: odd depths use the alt color, so adjacent levels alternate. isLastChild means
        // every ancestor level closes at this row.
        final boolean useAlt = mLeftAmount % 2 == 1;
        final boolean thisIsMoving = movingThings.indexOfKey(0) >= 0;
        final boolean isLastChild = (mLeftAmount == mBottomAmount);
        final boolean parentIsMoving = movingThings.indexOfKey(1) >= 0;
        float nestedLeftStart = mBounds.left + mLeftAmount * mLeftMargin;
        float topMargin = mHasTopMargin ? mTopMargin : 0;
        Paint parentPaint;

        // Left stripes are drawn outermost first. Stripe i belongs to section invertIndex, so i=0
        // is the root-most ancestor, and each stripe is mLeftMargin wide.
        mMovingBounds.set(mBounds.left, mBounds.top, mBounds.left + mLeftMargin, mBounds.bottom);
        for (int i = 0; i < mLeftAmount; ++i) {
            final int invertIndex = mLeftAmount - i;

            if (i % 2 == 1) {
                parentPaint = mMainPaint;
                currentPaint = mAltPaint;
            } else {
                parentPaint = mAltPaint;
                currentPaint = mMainPaint;
            }

            // A moving section or moving parent switches to the shared moving paints with a
            // blended color. Both paints are reused on every iteration, so their color is set
            // right before each use.
            if (movingThings.indexOfKey(invertIndex) >= 0) {
                mMovingPaint.setColor(getMovingColor(invertIndex, currentPaint.getColor()));
                currentPaint = mMovingPaint;
            }
            if (movingThings.indexOfKey(invertIndex + 1) >= 0) {
                mParentMovingPaint.setColor(getMovingColor(invertIndex + 1, parentPaint.getColor()));
                parentPaint = mParentMovingPaint;
            }

            // When all levels close here, the root-most stripe has no parent, so null is passed as
            // its parent paint.
            if (isLastChild && i == 0) {
                parentPaint = null;
            }

            // A level that closes at this row gets a rounded stripe, and the next stripe is
            // shortened by mBottomMargin so it ends above that level's bottom strip. Levels that
            // continue below stay plain full-height rects.
            if (invertIndex <= mBottomAmount) {
                RoundRectHelper.drawRoundRect(canvas, mMovingBounds, false, false, false, true,
                        mRadius, currentPaint, parentPaint);
                mMovingBounds.set(mMovingBounds.left + mLeftMargin, mMovingBounds.top,
                        mMovingBounds.right + mLeftMargin, mMovingBounds.bottom - mBottomMargin);
            } else {
                canvas.drawRect(mMovingBounds, currentPaint);
                mMovingBounds.offset(mLeftMargin, 0);
            }
        }

        currentPaint = useAlt ? mAltPaint : mMainPaint;
        if (thisIsMoving) {
            mMovingPaint.setColor(getMovingColor(0, currentPaint.getColor()));
            currentPaint = mMovingPaint;
        }

        parentPaint = useAlt ? mMainPaint : mAltPaint;
        if (parentIsMoving) {
            mParentMovingPaint.setColor(getMovingColor(1, parentPaint.getColor()));
            parentPaint = mParentMovingPaint;
        }

        // The top margin band runs from this row's indent to the right edge in the parent's color.
        if (mHasTopMargin) {
            mMovingBounds.set(mBounds.left + mLeftAmount * mLeftMargin, mBounds.top, mBounds.right,
                    topMargin);
            canvas.drawRect(mMovingBounds, parentPaint);
        }

        // The body leaves one mBottomMargin per closing level at the bottom; e.g. a bottom margin
        // of 4 with two closing levels leaves 8 px for the strips.
        mMovingBounds.set(nestedLeftStart, topMargin, mBounds.right,
                mBounds.bottom - mBottomMargin * mBottomAmount);

        // Root-level rows pass no parent paint. Rows with children use the flagged overload with
        // only the first two flags set instead of rounding all corners.
        if (mLeftAmount == 0) {
            if (!mHasChildren) {
                RoundRectHelper.drawRoundRect(canvas, mMovingBounds, mRadius, currentPaint);
            } else {
                RoundRectHelper.drawRoundRect(canvas, mMovingBounds, true, true, false, false,
                        mRadius, currentPaint, null);
            }
        } else {
            if (!mHasChildren) {
                RoundRectHelper.drawRoundRect(canvas, mMovingBounds,
                        mRadius, currentPaint, parentPaint);
            } else {
                RoundRectHelper.drawRoundRect(canvas, mMovingBounds, true, true, false, false,
                        mRadius, currentPaint, parentPaint);
            }
        }

        if (thisIsMoving) {
            // A positive offset shows the left icon, inset by mMargin from the left and vertically
            // centred. Otherwise the right icon is shown; a missing icon leaves none.
            if (movingThings.get(0) > 0 && mLeftSwipeIcon != null) {
                mLeftSwipeIcon.setBounds((int) (mMovingBounds.left + mMargin),
                        (int) (mMovingBounds.centerY() - mLeftSwipeIcon.getIntrinsicHeight() / 2f),
                        (int) (mMovingBounds.left + mMargin + mLeftSwipeIcon.getIntrinsicWidth()),
                        (int) (mMovingBounds.centerY() + mLeftSwipeIcon.getIntrinsicHeight() / 2f));
                mLeftSwipeIcon.draw(canvas);
            } else if (movingThings.get(0) <= 0 && mRightSwipeIcon != null) {
                mRightSwipeIcon.setBounds(
                        (int) (mMovingBounds.right - mMargin - mRightSwipeIcon.getIntrinsicWidth()),
                        (int) (mMovingBounds.centerY() - mRightSwipeIcon.getIntrinsicHeight() / 2f),
                        (int) (mMovingBounds.right - mMargin),
                        (int) (mMovingBounds.centerY() + mRightSwipeIcon.getIntrinsicHeight() / 2f));
                mRightSwipeIcon.draw(canvas);
            }
        }

        // Drawn after the icons, so the inset card covers them and an icon shows only where the
        // offset has moved the card aside. SparseIntArray.get returns 0 for a missing key, so a
        // highlighted row that isn't moving isn't shifted. The card uses the plain level paint
        // rather than the tinted one, so it stands out from the tinted body behind it.
        if (mHighlighted || thisIsMoving) {
            mMovingBounds.inset(mInsetMargin, mInsetMargin);
            mMovingBounds.offset(movingThings.get(0), 0);
            RoundRectHelper.drawRoundRect(canvas, mMovingBounds, mRadius,
                    (mHighlighted ? mHighlightPaint : (useAlt ? mAltPaint : mMainPaint)));
        }

        // Bottom strips are drawn top to bottom: strip i closes section i+1 (i=0 is the parent),
        // and each is indented one level less than the one before. Example: bottom 100,
        // mBottomMargin 4, two strips: i=0 spans y 92..96 at mLeftAmount levels in, and i=1 spans
        // y 96..100 one level less.
        for (int i = 0; i < mBottomAmount; ++i) {

            final int invertIndex = i + 1;
            final boolean marginUsesAlt = i % 2 == 1;

            // Each strip takes the color of the level it closes; e.g. a row in the main color
            // (useAlt false) gets alt for i=0, its parent.
            if (useAlt == marginUsesAlt) {
                parentPaint = mMainPaint;
                currentPaint = mAltPaint;
            } else {
                parentPaint = mAltPaint;
                currentPaint = mMainPaint;
            }

            if (movingThings.indexOfKey(invertIndex) >= 0) {
                mMovingPaint.setColor(getMovingColor(invertIndex, currentPaint.getColor()));
                currentPaint = mMovingPaint;
            }
            if (movingThings.indexOfKey(invertIndex + 1) >= 0) {
                mParentMovingPaint.setColor(getMovingColor(invertIndex + 1, parentPaint.getColor()));
                parentPaint = mParentMovingPaint;
            }

            // When isLastChild, the last strip closes the root level, so it gets no parent paint.
            if (isLastChild && i == mBottomAmount - 1) {
                parentPaint = null;
            }

            mMovingBounds.set(mBounds.left + (mLeftAmount - i) * mLeftMargin,
                    mBounds.bottom - mBottomMargin * (mBottomAmount - i), mBounds.right,
                    mBounds.bottom - mBottomMargin * (mBottomAmount - i - 1));

            RoundRectHelper.drawRoundRect(canvas, mMovingBounds, false, false, true, false,
                    mRadius, currentPaint, parentPaint);

        }
    }

    /**
     * The light variant applies when the section's parity matches the row depth's parity, which
     * covers sections drawn in the main color. A positive offset picks the left-swipe colors. The
     * blend factor is |offset|/200, so an offset of 100 gives 0.5 and 200 gives 1.
     */
    private int getMovingColor(int section, int currentColor) {
        boolean swipingLight = (section % 2 == mLeftAmount % 2);
        boolean swipingLeft = mMovingThings.get(section) > 0;
        int blendColor = swipingLight ?
                (swipingLeft ? mLeftMovingLightColor : mRightMovingLightColor) :
                (swipingLeft ? mLeftMovingDarkColor : mRightMovingDarkColor);
        return ColorUtils.getBlend(Math.abs(mMovingThings.get(section)) / 200.f, currentColor,
                blendColor);
    }


    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // The margins and rounded corners are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Each value is rounded to the nearest integer by adding 0.5 before truncating. Left covers
     * the outer mMargin, all mLeftAmount stripes and one more stripe width; e.g. margin 16 at
     * depth 2 gives 3*8+16 = 40. Bottom reserves room for the closing strips.
     */
    @Override
    public boolean getPadding(@NonNull Rect padding) {
        int left = (int) ((mLeftAmount + 1) * mLeftMargin + mMargin + 0.5f);
        int top = mHasTopMargin ? (int) (mTopMargin + 0.5f) : 0;
        int right = (int) (mMargin + 0.5f);
        int bottom = (int) (mBottomAmount * mBottomMargin + 0.5f);
        padding.set(left, top, right, bottom);
        return true;
    }

    /**
     * The stored bounds are inset by mMargin on the left and right only, and all drawing uses this
     * inset copy.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        mBounds.inset(mMargin, 0);
    }
}
