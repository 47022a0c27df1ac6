/*
 * Draws a right-aligned row of small status icons for a Thing: upvoted, downvoted, saved, gilded,
 * controversial and edited. setThing turns on each Badge's shouldDisplay flag from the Thing's
 * fields. It then calls measure() to recompute the intrinsic size and invalidates the drawable.
 * draw walks the same fixed list and lays out the visible badges from the right edge of the bounds
 * leftwards, so the first visible badge in list order ends up rightmost. Gilded and controversial
 * are CountBadges, which can add a grey rounded pill with a count; the pill widens and deepens
 * their slot.
 */
package com.pelverel.karmamachine.graphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Created;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.things.Voteable;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.util.DimenUtils;

import java.util.ArrayList;

public class BadgeDrawable extends Drawable {
    /**
     * Spacing in pixels from DimenUtils.getPixels. BADGE_PADDING separates visible badges, and
     * COUNT_PADDING pads the count pill and rounds its corners. The two offsets place the pill to
     * the right of the slot's left edge and let it extend below the icon.
     */
    private static final int BADGE_PADDING = DimenUtils.getPixels(2);
    private static final int COUNT_PADDING = DimenUtils.getPixels(3);
    private static final int X_COUNT_OFFSET = DimenUtils.getPixels(10);
    private static final int Y_COUNT_OFFSET = DimenUtils.getPixels(4);

    /**
     * The order matters because draw and measure both iterate this list, and it decides the
     * right-to-left placement.
     */
    private ArrayList<Badge> badgeList = new ArrayList<>();

    /**
     * mBounds is a copy of the last bounds; mDrawRect is scratch space that draw reuses for each
     * badge and pill.
     */
    private Rect mBounds = new Rect();
    private Rect mDrawRect = new Rect();

    private Paint mCountPaint = new Paint();
    private Paint.FontMetrics mCountMetrics = new Paint.FontMetrics();
    private RectF mRoundRect = new RectF();
    private Paint mRoundPaint = new Paint();

    /**
     * Cached by measure() and returned by getIntrinsicWidth/getIntrinsicHeight.
     */
    private int intrinsicWidth = 0;
    private int intrinsicHeight = 0;

    private Badge upvotedBadge;
    private Badge downvotedBadge;
    private Badge savedBadge;
    private CountBadge gildedBadge;
    private CountBadge controversialBadge;
    private Badge editedBadge;

    private final int COUNT_TEXT_SIZE;

    public BadgeDrawable(Resources resources) {
        upvotedBadge = new Badge(resources.getDrawable(R.drawable.ic_badge_upvoted));
        badgeList.add(upvotedBadge);
        downvotedBadge = new Badge(resources.getDrawable(R.drawable.ic_badge_downvoted));
        badgeList.add(downvotedBadge);
        savedBadge = new Badge(resources.getDrawable(R.drawable.ic_badge_saved));
        badgeList.add(savedBadge);
        gildedBadge = new CountBadge(resources.getDrawable(R.drawable.ic_badge_gilded));
        badgeList.add(gildedBadge);
        controversialBadge = new CountBadge(resources.getDrawable(R.drawable.ic_badge_controversial));
        badgeList.add(controversialBadge);
        editedBadge = new Badge(resources.getDrawable(R.drawable.ic_badge_edited));
        badgeList.add(editedBadge);

        COUNT_TEXT_SIZE = resources.getDimensionPixelSize(R.dimen.extra_small_text);

        mCountPaint.setColor(resources.getColor(R.color.textcolor_dark_primary));
        mCountPaint.setTextSize(COUNT_TEXT_SIZE);
        // Metrics are fetched after setTextSize so that the descent matches the count text size;
        // draw reuses them without fetching again.
        mCountPaint.getFontMetrics(mCountMetrics);
        mCountPaint.setAntiAlias(true);

        mRoundPaint.setColor(0xFF9E9E9E);

        // Runs after the paints are set up, because CountBadge.getWidth measures text with
        // mCountPaint.
        measure();
    }

    /**
     * Every flag is cleared first so that badges from a previously shown Thing don't carry over. A
     * null or unrelated Thing therefore leaves all badges hidden and the intrinsic size at 0x0.
     * Each rule checks the type with instanceof, so a Post can show saved and gilded but never
     * controversial.
     */
    public void setThing(Thing thing) {
        upvotedBadge.shouldDisplay = false;
        downvotedBadge.shouldDisplay = false;
        savedBadge.shouldDisplay = false;
        gildedBadge.shouldDisplay = false;
        controversialBadge.shouldDisplay = false;
        editedBadge.shouldDisplay = false;

        if (thing instanceof Voteable) {
            Voteable voteable = (Voteable) thing;

            // likes is a nullable Boolean: null means no vote and shows neither badge, true shows
            // upvoted and false shows downvoted.
            if (voteable.likes != null) {
                if (voteable.likes) {
                    upvotedBadge.shouldDisplay = true;
                } else {
                    downvotedBadge.shouldDisplay = true;
                }
            }
        }

        if (thing instanceof Post) {
            Post post = (Post) thing;

            if (post.saved != null && post.saved) {
                savedBadge.shouldDisplay = true;
            }
        } else if (thing instanceof Comment) {
            Comment comment = (Comment) thing;

            if (comment.saved != null && comment.saved) {
                savedBadge.shouldDisplay = true;
            }
        }

        // The badge appears only for a positive gilded value; the count is kept so the pill can
        // show it when it is above 1.
        if (thing instanceof Post &&
                ((Post) thing).gilded != null && ((Post) thing).gilded > 0) {
            gildedBadge.shouldDisplay = true;
            gildedBadge.count = ((Post) thing).gilded;
        } else if (thing instanceof Comment &&
                ((Comment) thing).gilded != null && ((Comment) thing).gilded > 0) {
            gildedBadge.shouldDisplay = true;
            gildedBadge.count = ((Comment) thing).gilded;
        }

        if (thing instanceof Comment &&
                ((Comment) thing).controversiality != null && ((Comment) thing).controversiality > 0) {
            controversialBadge.shouldDisplay = true;
            controversialBadge.count = ((Comment) thing).controversiality;
        }

        if (thing instanceof Created) {
            Created created = (Created) thing;

            if (created.isEdited != null && created.isEdited) {
                editedBadge.shouldDisplay = true;
            }
        }

        // The visible set may have changed, so the intrinsic size is recomputed before the redraw.
        measure();
        invalidateSelf();
    }

    /**
     * width accumulates the space already used from the right edge. Example with saved and edited
     * visible, each 24 px wide, and padding p: saved comes first, gets no padding and spans
     * right-24..right, so width becomes 24. Edited then spans right-48-p..right-24-p, and width
     * becomes 48+p.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean isFirstToDisplay = true;
        int width = 0;

        for (Badge badge : badgeList) {
            int badgePadding = BADGE_PADDING;

            if (!badge.shouldDisplay) {
                continue;
            } else if (isFirstToDisplay) {
                badgePadding = 0;
                isFirstToDisplay = false;
            }

            // The slot uses badge.getWidth(), which for a CountBadge may be wider than the icon.
            // The icon keeps its intrinsic width and sits at the slot's left edge.
            int drawRectLeft = mBounds.right - width - badge.getWidth() - badgePadding;
            int drawRectRight = drawRectLeft + badge.drawable.getIntrinsicWidth();

            mDrawRect.set(drawRectLeft, mBounds.top, drawRectRight,
                    mBounds.top + badge.drawable.getIntrinsicHeight());

            // intersect clips mDrawRect to the bounds in place and returns false when they don't
            // overlap; in that case the icon is skipped.
            if (mDrawRect.intersect(mBounds)) {
                badge.drawable.setBounds(mDrawRect);
                badge.drawable.draw(canvas);
            }

            if (badge instanceof CountBadge && ((CountBadge) badge).shouldShowCount()) {
                CountBadge countBadge = (CountBadge) badge;

                // The slot rect is rebuilt because intersect above may have clipped it. This time
                // it uses the full slot width and height, including Y_COUNT_OFFSET.
                drawRectLeft = mBounds.right - width - badge.getWidth() - badgePadding;
                drawRectRight = drawRectLeft + badge.getWidth();

                mDrawRect.set(drawRectLeft, mBounds.top, drawRectRight, mBounds.top + badge.getHeight());

                // Uses the same %,d format as CountBadge.getWidth, so the measured slot fits the
                // drawn text; grouping separators follow the default locale.
                final String count = String.format("%,d", countBadge.count);
                float textWidth = mCountPaint.measureText(count);
                // The text height is the text size minus the descent. The pill is bottom-aligned
                // in the slot and starts X_COUNT_OFFSET right of the slot's left edge. Its height
                // is textHeight plus COUNT_PADDING above and below.
                float textHeight = COUNT_TEXT_SIZE - mCountMetrics.descent;

                float roundRectLeft = mDrawRect.left + X_COUNT_OFFSET;
                float roundRectTop = mDrawRect.bottom - textHeight - 2 * COUNT_PADDING;
                float roundRectRight = roundRectLeft + 2 * COUNT_PADDING + textWidth;
                float roundRectBottom = mDrawRect.bottom;

                mRoundRect.set(roundRectLeft, roundRectTop, roundRectRight, roundRectBottom);

                canvas.drawRoundRect(mRoundRect, COUNT_PADDING, COUNT_PADDING, mRoundPaint);
                // The baseline sits COUNT_PADDING above the pill's bottom.
                canvas.drawText(count, roundRectLeft + COUNT_PADDING,
                        mDrawRect.bottom - COUNT_PADDING, mCountPaint);
            }

            // Padding is added after the badge so the next badge starts to its left with a gap.
            width += badge.getWidth() + badgePadding;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mBounds.set(bounds);
        mDrawRect.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    /**
     * Mirrors draw's layout. The width is the sum of the visible slot widths plus BADGE_PADDING
     * between them, with none before the first; the height is the tallest slot. It must stay in
     * sync with draw, or badges will overflow the reported size.
     */
    private void measure() {
        int width = 0;
        int height = 0;
        boolean first = true;

        for (Badge badge : badgeList) {
            int horizontalPadding = BADGE_PADDING;

            if (!badge.shouldDisplay) {
                continue;
            } else if (first) {
                horizontalPadding = 0;
                first = false;
            }

            width += badge.getWidth() + horizontalPadding;
            height = Math.max(height, badge.getHeight());
        }

        intrinsicWidth = width;
        intrinsicHeight = height;
    }

    /**
     * An inner (non-static) class, so CountBadge can use the outer mCountPaint and the padding
     * constants. By default the slot size is the icon's intrinsic size.
     */
    class Badge {
        Drawable drawable;
        boolean shouldDisplay = false;

        public Badge(Drawable drawable) {
            this.drawable = drawable;
        }

        public int getWidth() {
            return drawable.getIntrinsicWidth();
        }

        public int getHeight() {
            return drawable.getIntrinsicHeight();
        }
    }

    class CountBadge extends Badge {
        int count = 0;

        public CountBadge(Drawable drawable) {
            super(drawable);
        }

        /**
         * A count of 0 or 1 shows only the icon; the pill appears from 2 upward.
         */
        public boolean shouldShowCount() {
            return count > 1;
        }

        /**
         * Example: count text 20 px wide, with X_COUNT_OFFSET x and COUNT_PADDING c, needs
         * 20+x+2c. The slot takes that or the icon width, whichever is larger, truncated to int.
         */
        @Override
        public int getWidth() {
            if (shouldShowCount()) {
                String countStr = String.format("%,d", count);
                float countStrWidth = mCountPaint.measureText(countStr)
                        + X_COUNT_OFFSET
                        + 2 * COUNT_PADDING;

                return (int) Math.max(drawable.getIntrinsicWidth(), countStrWidth);
            } else {
                return drawable.getIntrinsicWidth();
            }
        }

        /**
         * Adding Y_COUNT_OFFSET lets the pill, which draw bottom-aligns in the slot, extend below
         * the icon.
         */
        @Override
        public int getHeight() {
            int countOffset = 0;

            if (shouldShowCount()) {
                countOffset = Y_COUNT_OFFSET;
            }

            return drawable.getIntrinsicHeight() + countOffset;
        }
    }
}
