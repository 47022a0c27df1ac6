/*
 * Fills the whole margin it reserves on every line, which gives an unbroken bar beside the text,
 * in either text direction.
 */
package com.pelverel.arkdown.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * A margin of the given width filled with a colour on every line (a quote's stripe).
 */
public class StripeSpan implements LeadingMarginSpan {
    private final int mColor;
    private final int mWidth;

    public StripeSpan(int color, int width) {
        mColor = color;
        mWidth = width;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mColor);
        // dir is +1 or -1, so min and max order the edges for both directions; for example, x 100,
        // width 4 and dir -1 give a rectangle from 96 to 100.
        c.drawRect(Math.min(x, x + dir * mWidth), top, Math.max(x, x + dir * mWidth), bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }
}
