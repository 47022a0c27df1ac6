/*
 * Interpolates between two ARGB colours one channel at a time, with rounding.
 */
package com.pelverel.karmamachine.util;

import android.graphics.Color;

public class ColorUtils {

    private ColorUtils() { }

    /**
     * Blends each ARGB channel from startColor (fraction 0) to endColor (fraction 1). The fraction
     * is clamped to 0..1.
     */
    public static int getBlend(float fraction, int startColor, int endColor) {
        // The fraction is clamped, so -0.5 acts as 0 and 2 as 1.
        final float f = Math.max(0f, Math.min(1f, fraction));
        return Color.argb(
                blend(f, Color.alpha(startColor), Color.alpha(endColor)),
                blend(f, Color.red(startColor), Color.red(endColor)),
                blend(f, Color.green(startColor), Color.green(endColor)),
                blend(f, Color.blue(startColor), Color.blue(endColor)));
    }

    private static int blend(float fraction, int start, int end) {
        // Adding 0.5 before the int cast rounds to the nearest value. For example, 0.5 between 0
        // and 255 gives 127.5 + 0.5, which is 128.
        return (int) (start + fraction * (end - start) + 0.5f);
    }
}
