/*
 * Reserves a fixed margin on every line of the span, but draws the marker only on the line whose
 * start equals the span's start.
 */
package com.pelverel.arkdown.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A margin of the given width with a marker (a list number or bullet) on the span's first line.
 */
public class StringLeadingSpan implements LeadingMarginSpan {
    private final String mMarker;
    private final int mWidth;

    public StringLeadingSpan(String marker, int width) {
        mMarker = marker;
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
        if (((Spanned) text).getSpanStart(this) == start) {
            // In right-to-left text x is the margin's right edge, so the marker is moved left by
            // its measured width to end there.
            c.drawText(mMarker, dir > 0 ? x : x - p.measureText(mMarker), baseline, p);
        }
    }
}
