package com.pelverel.karmamachine.support.roundrecthelper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/**
 * Interface for RoundRectHelper implementations.
 */
interface RoundRectHelperImpl {

	/**
	 * @see RoundRectHelper#drawRoundRect(Canvas, RectF, float, Paint)
	 */
	void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
			Paint paint);

	/**
	 * @see RoundRectHelper#drawRoundRect(Canvas, RectF, float, Paint, Paint)
	 */
	void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
	        Paint fgPaint, @Nullable Paint bgPaint);

	/**
	 * @see RoundRectHelper#drawRoundRect(Canvas, RectF, boolean,
	 * boolean, boolean, boolean, float, Paint, Paint)
	 */
	void drawRoundRect(Canvas canvas, RectF bounds, boolean topLeft,
	        boolean topRight, boolean bottomRight, boolean bottomLeft,
	        float cornerRadius, Paint fgPaint, @Nullable Paint bgPaint);

}
