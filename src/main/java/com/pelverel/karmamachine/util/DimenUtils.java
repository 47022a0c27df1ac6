package com.pelverel.karmamachine.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {

    private DimenUtils() { }

    /**
     * Converts dp to whole pixels with the system display metrics, so it needs no Context and
     * works in static initialisers.
     */
    public static int getPixels(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()) + 0.5f);
    }
}
