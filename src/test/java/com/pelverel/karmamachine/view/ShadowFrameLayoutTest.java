/*
 * Checks that ShadowFrameLayout with no insets callback set turns the system window insets it
 * receives into its own padding and passes none of them to a child that fits system windows.
 */
package com.pelverel.karmamachine.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.view.ContextThemeWrapper;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.pelverel.karmamachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed screen's root: where the system bars' insets go. */
@RunWith(RobolectricTestRunner.class)
public class ShadowFrameLayoutTest {

    @Test
    public void insetsWithoutACallbackBecomeItsPaddingAlone() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_NoActionBar);
        ShadowFrameLayout layout = new ShadowFrameLayout(context);
        FrameLayout child = new FrameLayout(context);
        // The child asks to fit system windows, so its zero top padding shows that the parent
        // consumed the insets and did not pass them down.
        child.setFitsSystemWindows(true);
        layout.addView(child);
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 50, 0, 20)).build());
        assertEquals(50, layout.getPaddingTop());
        assertEquals(20, layout.getPaddingBottom());
        assertEquals(0, child.getPaddingTop());
    }
}
