/*
 * Makes a span into a horizontal rule using three hooks. The covered text is painted transparent,
 * the line height is replaced by the rule's thickness plus padding above and below, and the line
 * background draws the rule. Height and drawing act only on the line where the span starts, so a
 * span that wraps still gives a single rule.
 */
package com.pelverel.arkdown.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;

/**
 * Hides the "-" it covers and draws across the line a rule size thick, with padding above and
 * below it.
 */
public class HorizontalLineSpan extends CharacterStyle
        implements LineHeightSpan, LineBackgroundSpan {
    private final int mColor;
    private final int mSize;
    private final int mPadding;

    public HorizontalLineSpan(int color, int size, int padding) {
        mColor = color;
        mSize = size;
        mPadding = padding;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(Color.TRANSPARENT);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {
        if (((Spanned) text).getSpanStart(this) == start) {
            // A negative ascent of size plus twice the padding and a zero descent make the line
            // exactly that tall; for example, size 2 and padding 8 give an 18-pixel line with the
            // rule from row 8 to row 10.
            fm.top = fm.ascent = -(mSize + 2 * mPadding);
            fm.bottom = fm.descent = 0;
        }
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lnum) {
        if (((Spanned) text).getSpanStart(this) == start) {
            int color = p.getColor();
            p.setColor(mColor);
            c.drawRect(left, top + mPadding, right, top + mPadding + mSize, p);
            p.setColor(color);
        }
    }
}
