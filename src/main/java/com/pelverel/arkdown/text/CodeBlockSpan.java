/*
 * Draws a code block as a leading-margin span. Each line is shifted by margin plus padding, and a
 * filled rectangle is painted next to it: right of the margin in left-to-right paragraphs, left of
 * it otherwise. The paint's style and colour are saved and restored around the fill, so the text
 * is then drawn with its own paint.
 */
package com.pelverel.arkdown.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;

/**
 * Monospace text indented by margin + padding, on a background of the given colour that runs from
 * the margin to the right edge.
 */
public class CodeBlockSpan extends TypefaceSpan implements LeadingMarginSpan {
    private final int mColor;
    private final int mMargin;
    private final int mPadding;

    public CodeBlockSpan(int color, int margin, int padding) {
        super("monospace");
        mColor = color;
        mMargin = margin;
        mPadding = padding;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mMargin + mPadding;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mColor);
        // In right-to-left paragraphs x is the right edge, so the fill runs from the view's left
        // edge to x minus the margin.
        if (dir > 0) {
            c.drawRect(x + mMargin, top, layout.getWidth(), bottom, p);
        } else {
            c.drawRect(0, top, x - mMargin, bottom, p);
        }
        p.setStyle(style);
        p.setColor(color);
    }
}
