package com.pelverel.karmamachine.support.roundrecthelper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/**
 * Implementation of {@link RoundRectHelperImpl} based on
 * {@link Canvas#drawRoundRect(RectF, float, float, Paint)}.
 * Used from Jelly Bean MR1 onwards.
 */
class RoundRectHelperJellybeanMr1 extends RoundRectHelperEclairMr1 {

	/**
	 * This class has its own scratch rectangle, since the parent's is private.
	 */
	private final RectF mRectCornerRect = new RectF();

    @Override
    public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
            Paint paint) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
            Paint fgPaint, @Nullable Paint bgPaint) {
        if (bgPaint == null) {
        	drawRoundRect(canvas, bounds, cornerRadius, fgPaint);
    	} else {
    		final float diameter = cornerRadius * 2;
    		// subtract an extra pixel from the inner size
    		final float innerW = bounds.width() - diameter - 1;
    		final float innerH = bounds.height() - diameter - 1;

    		// Same corner walk as the parent, but without arcs. Each corner square is painted with
    		// bgPaint, then the platform round rect covers everything except the area outside its
    		// curves.
    		if (cornerRadius >= 1) {
    			// offset the radius by half a pixel
    			cornerRadius += 0.5f; 
    			mRectCornerRect.set(-cornerRadius, -cornerRadius, -0.5f, -0.5f);
        
    			// cornerRadius stays raised by half a pixel, so the round rect drawn last has the
    			// same radius as the squares it covers.
    			final int count = canvas.save();
    			canvas.translate(bounds.left + cornerRadius, bounds.top + cornerRadius);
                canvas.drawRect(mRectCornerRect, bgPaint);
        
                canvas.translate(innerW, 0);
                canvas.rotate(90f);
                canvas.drawRect(mRectCornerRect, bgPaint);
        
                canvas.translate(innerH, 0);
                canvas.rotate(90f);
                canvas.drawRect(mRectCornerRect, bgPaint);
        
                canvas.translate(innerW, 0);
                canvas.rotate(90f);
                canvas.drawRect(mRectCornerRect, bgPaint);
        
                canvas.restoreToCount(count);
    		}
    		// the round rect is drawn over the background-filled corners
    		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fgPaint);
    	}
    }
}
