/*
 * Draws a shape that morphs with progress from 0 to 1: at 0 it is a small filled triangle pointing
 * down, and at 1 it is a larger, unrotated stroked chevron, with its color blended between two
 * theme colors along the way. The constructor fixes the sizes and paint. setProgress stores the
 * morph amount and requests a redraw. Each draw call rebuilds the shared path from that value, the
 * bounds' center and the alpha given to setAlpha.
 */
package com.pelverel.karmamachine.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.util.ColorUtils;
import com.pelverel.karmamachine.util.DimenUtils;

public class TitleSpinnerDrawable extends Drawable {
	private static final float BAR_THICKNESS = DimenUtils.getPixels(2);
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	private final float mSeparatorBase;
	private final float mSeparatorHeight;
	private final float mSpinnerBase;
	private final float mSpinnerHeight;
	
	private int mSeparatorColor;
	private int mSpinnerColor;
	private float mProgress = 0.0f;
	private int mAlpha = 0xFF;

	public TitleSpinnerDrawable(Context context) {
		mSeparatorColor = context.getResources().getColor(
				R.color.theme_orangered_menu_light);
		mSpinnerColor = context.getResources().getColor(R.color.theme_orangered_menu);
		
		mSeparatorBase = context.getResources().getDimensionPixelSize(R.dimen.extra_large_text);
		mSeparatorHeight = DimenUtils.getPixels(14);
		mSpinnerBase = DimenUtils.getPixels(7);
		mSpinnerHeight = DimenUtils.getPixels(3);

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Join.MITER);
		mPaint.setStrokeCap(Cap.BUTT);
		mPaint.setStrokeWidth(BAR_THICKNESS);
	}

	@Override
	public void draw(Canvas canvas) {
		// At progress 0 the base is mSpinnerBase and at 1 it is mSeparatorBase, each plus the 0.5
		// that lerp adds; for bases of 7px and 40px at progress 0.5 it is 7 + 16.5 + 0.5 = 24px.
		float currentBase = lerp(mProgress, mSpinnerBase, mSeparatorBase);
		float currentHeight = lerp(mProgress, mSpinnerHeight, mSeparatorHeight);
		// The closing point slides from the start corner at progress 0, where the path is a closed
		// triangle, to the tip at progress 1, where the path folds back on itself and encloses no
		// area, so only the stroked two-bar chevron shows.
		float x2 = currentHeight * mProgress;
		float y2 = currentBase * mProgress / 2.0f;
		int currentColor = ColorUtils.getBlend(mProgress, mSpinnerColor, mSeparatorColor);
		Rect bounds = getBounds();
		mPaint.setColor(currentColor);
		// setColor also sets the alpha, so the one given to setAlpha is applied on top of it.
		mPaint.setAlpha(Color.alpha(currentColor) * mAlpha / 0xFF);
		mPath.rewind();
		mPath.moveTo(bounds.centerX() - (currentHeight / 2),
				bounds.centerY() - (currentBase / 2));
		mPath.rLineTo(currentHeight, currentBase / 2);
		mPath.rLineTo(-currentHeight, currentBase / 2);
		mPath.lineTo(bounds.centerX() - (currentHeight / 2) + x2,
				bounds.centerY() - (currentBase / 2) + y2);
		mPath.close();
		canvas.save();
		// Turns the shape 90 degrees clockwise about the bounds' center at progress 0, 45 degrees
		// at 0.5 and not at all at 1.
		canvas.rotate((1 - mProgress) * 90, bounds.centerX(), bounds.centerY());
		canvas.drawPath(mPath, mPaint);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	public float getProgress() {
		return mProgress;
	}

	/**
	 * The value is stored unclamped; invalidateSelf asks the attached callback to draw again with
	 * it.
	 */
	public void setProgress(float progress) {
		mProgress = progress;
		invalidateSelf();
	}

	/**
	 * Linear blend from a at t=0 to b at t=1, with 0.5 added to the result.
	 */
	private static float lerp(float t, float a, float b) {
		return a + t * (b - a) + 0.5f;
	}
}
