package com.pelverel.arkdown.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.pelverel.arkdown.ArkDown;

/**
 * Sends taps on an ArkDown link to its onClick, and presses held for the long-press timeout to its
 * long-click. Keeps state, so each TextView needs its own instance.
 */
public class ArkDownMovementMethod extends LinkMovementMethod {
    private boolean mUrlWasClicked;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ArkDown.UrlClickSpan[] links = buffer.getSpans(off, off, ArkDown.UrlClickSpan.class);
            mUrlWasClicked = links.length != 0;
            if (mUrlWasClicked) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget, event.getEventTime() - event.getDownTime()
                            >= ViewConfiguration.getLongPressTimeout());
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * @return whether the last touch landed on a link
     */
    public boolean urlWasClicked() {
        return mUrlWasClicked;
    }
}
