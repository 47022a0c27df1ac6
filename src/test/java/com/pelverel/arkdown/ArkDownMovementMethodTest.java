/*
 * Checks that touches on a rendered markdown link reach the url listeners set in ArkDown.Options,
 * through ArkDownMovementMethod on a real TextView. The view is measured and laid out at 500 by
 * 100 so it has a Layout, and the touch helper then turns character offsets into screen points. A
 * pair of events with no time between them counts as a tap. A pair held for the long-press timeout
 * counts as a long press. A touch on plain text after the link reaches no listener and clears the
 * clicked flag.
 */
package com.pelverel.arkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.arkdown.text.ArkDownMovementMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touches on rendered links reach Options' listeners through the movement method. */
@RunWith(RobolectricTestRunner.class)
public class ArkDownMovementMethodTest {

    /**
     * Sends an ACTION_DOWN at time 0 and an ACTION_UP at time duration to one point, so the
     * duration alone decides between a tap and a long press. Adding 0.5 to the glyph's left edge
     * puts the point inside the character at offset rather than on the boundary with its
     * neighbour, and y = 2 falls in the first line.
     */
    private static void touch(TextView view, int offset, long duration) {
        float x = view.getLayout().getPrimaryHorizontal(offset) + 0.5f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, duration, MotionEvent.ACTION_UP, x, 2, 0));
    }

    @Test
    public void tapAndLongPressOnLinkReachListeners() {
        final List<String> calls = new ArrayList<String>();
        ArkDown.Options options = new ArkDown.Options()
                .setOnUrlClickListener(new ArkDown.OnUrlClickListener() {
                    @Override
                    public void onUrlClick(String url, String title, View widget) {
                        calls.add("tap " + url + " " + title);
                    }
                })
                .setOnUrlLongClickListener(new ArkDown.OnUrlLongClickListener() {
                    @Override
                    public void onUrlLongClick(String url, String title, View widget) {
                        calls.add("long " + url + " " + title);
                    }
                });
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        ArkDownMovementMethod method = new ArkDownMovementMethod();
        view.setMovementMethod(method);
        view.setLayoutParams(new ViewGroup.LayoutParams(500, 100));
        // The link renders as its text only, so offsets 1 and 2 land inside "link" while offset 10
        // lies in the plain words after it.
        view.setText(new ArkDown(options).markdownToSpannable("[link](http://a \"T\") plain words"));
        // getLayout() stays null until the view is measured and laid out, and touch() needs it to
        // place its events.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 100);

        touch(view, 1, 0);
        // The movement method records whether the last touch hit a link, and the listener got the
        // title "T" from the link's quoted title.
        assertTrue(method.urlWasClicked());
        touch(view, 2, ViewConfiguration.getLongPressTimeout());
        assertEquals(Arrays.asList("tap http://a T", "long http://a T"), calls);

        // A tap on plain text must set the flag back to false and add no call, so the list keeps
        // its two entries.
        touch(view, 10, 0);
        assertFalse(method.urlWasClicked());
        assertEquals(2, calls.size());
    }
}
