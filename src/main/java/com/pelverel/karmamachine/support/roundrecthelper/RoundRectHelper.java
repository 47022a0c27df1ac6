package com.pelverel.karmamachine.support.roundrecthelper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;

/**
 * Helpers for drawing round rectangle shapes in Canvas.
 */
public class RoundRectHelper {

	/**
	 * One shared instance serves every call, and the compatibility drawing reuses scratch
	 * rectangles held in that instance, so draws must come from one thread at a time.
	 */
	private static RoundRectHelperImpl IMPL;

	static {
		// From this level on, round rects are drawn by the platform Canvas call. Below it, corners
		// are built from arcs and rectangles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			IMPL = new RoundRectHelperJellybeanMr1();
		} else {
			IMPL = new RoundRectHelperEclairMr1();
	    }
	}

	/**
	 * Static helpers only; never instantiated.
	 */
	private RoundRectHelper() { }

	/**
	 * Draw a round rectangle in the given bounds with uniform corners.
	 * 
	 * @param canvas Canvas to draw on.
	 * @param bounds Bounds of the rectangle above the Canvas.
	 * @param cornerRadius Radius of the rounded corners. A value of zero
	 * results in rectangular corners. Corner rounding is not guaranteed
	 * to be drawn in a smooth manner.
	 * @param paint Paint for the area of the rectangle.
	 */
	public static void drawRoundRect(Canvas canvas, RectF bounds,
			float cornerRadius, Paint paint) {
		IMPL.drawRoundRect(canvas, bounds, cornerRadius, paint);
	}

	/**
	 * A version of drawRoundRect with an optional background paint,
	 * used as a replacement of
	 * {@link Canvas#drawRoundRect(RectF, float, float, Paint)}.
	 * 
	 * @param canvas Canvas to draw on.
	 * @param bounds Bounds of the rectangle above the Canvas.
	 * @param cornerRadius Radius of the rounded corners. A value of zero
	 * results in rectangular corners. Corner rounding is not guaranteed
	 * to be drawn in a smooth manner.
	 * @param fgPaint Paint for the area of the rectangle.
	 * @param bgPaint Paint used to fill in the corners that are rounded.
	 * This is usually the same color as the background. This is ignored if null.
	 */
	public static void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
	        Paint fgPaint, @Nullable Paint bgPaint) {
		// A null bgPaint gives the same result as the four-argument form on either implementation.
		IMPL.drawRoundRect(canvas, bounds, cornerRadius, fgPaint, bgPaint);
	}

    /**
     * A version of drawRoundRect that specifies corners that should
     * be rounded, and those that should be rectangular. Similar to
     * {@link Canvas#drawRoundRect(RectF, float, float, Paint)}.
     * 
     * @param canvas Canvas to draw on.
     * @param bounds Bounds of the rectangle above the Canvas.
     * @param topLeft If true, the top-left corner is rounded.
     * @param topRight If true, the top-right corner is rounded.
     * @param bottomRight If true, the bottom-right corner is rounded.
     * @param bottomLeft If true, the bottom-left corner is rounded.
     * @param cornerRadius Radius of the rounded corners. A value of zero
     * results in rectangular corners. Corner rounding is not guaranteed
     * to be drawn in a smooth manner.
     * @param fgPaint Paint for the area of the rectangle.
     * @param bgPaint Paint used to fill in the corners that are rounded.
     * This is usually the same color as the background. This is ignored if null.
     */
	public static void drawRoundRect(Canvas canvas, RectF bounds, boolean topLeft,
	        boolean topRight, boolean bottomRight, boolean bottomLeft,
	        float cornerRadius, Paint fgPaint, @Nullable Paint bgPaint) {
		// Only the newer implementation overrides the uniform-corner forms, so this per-corner
		// form always uses the arc-and-rectangle drawing, whatever the SDK level.
		IMPL.drawRoundRect(canvas, bounds, topLeft, topRight, bottomRight,
				bottomLeft, cornerRadius, fgPaint, bgPaint);
	}

}
