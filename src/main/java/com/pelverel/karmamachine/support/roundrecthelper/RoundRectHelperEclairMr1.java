/*
 * Fills a rectangle with rounded corners on a Canvas using only arcs and plain rectangles, and is
 * the implementation RoundRectHelper picks below Jelly Bean MR1. The two shorter overloads forward
 * to the flag-taking one. That overload draws each corner in a canvas frame moved to that corner's
 * arc centre and turned a further 90 degrees per corner, then restores the canvas and fills the
 * edge strips and the middle band in bounds coordinates. The two scratch rectangles are instance
 * state rewritten by calls with a radius of at least 1, so concurrent calls on one instance would
 * overwrite each other's rectangles. RoundRectHelperJellybeanMr1 inherits the flag-taking overload
 * unchanged.
 */
package com.pelverel.karmamachine.support.roundrecthelper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/**
 * Compatibility implementation of {@link RoundRectHelperImpl} interface.
 */
class RoundRectHelperEclairMr1 implements RoundRectHelperImpl {

	/**
	 * Scratch rectangles, reset on each call with a radius of at least 1. mArcCornerRect is a
	 * square of side 2r around the origin, and mRectCornerRect is its top-left quadrant.
	 */
	private final RectF mArcCornerRect = new RectF();
    private final RectF mRectCornerRect = new RectF();

    @Override
	public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
			Paint paint) {
		// Passing null for the background makes the flag-taking overload skip painting the corner
		// squares with a background paint.
		drawRoundRect(canvas, bounds, cornerRadius, paint, null);
	}

    @Override
	public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
	        Paint fgPaint, @Nullable Paint bgPaint) {
		// All four corners are requested as rounded; the overlap checks in the flag-taking
		// overload may still turn some of them square.
		drawRoundRect(canvas, bounds, true, true, true, true, cornerRadius,
				fgPaint, bgPaint);
	}

    @Override
	public void drawRoundRect(Canvas canvas, RectF bounds, boolean topLeft,
	        boolean topRight, boolean bottomRight, boolean bottomLeft,
	        float cornerRadius, Paint fgPaint, @Nullable Paint bgPaint) {

        // innerW and innerH use the radius before its half-pixel offset, and they are the
        // translation steps between arc centres: bounds 0..100 with radius 10 give innerW 79, and
        // the first centre at 10.5 plus 79 lands at 89.5, which is 100 minus 10.5.
        final float diameter = cornerRadius * 2;
        // subtract an extra pixel from the inner size
        final float innerW = bounds.width() - diameter - 1;
        final float innerH = bounds.height() - diameter - 1;
        // A negative inner size means the two arcs on that axis would overlap; for example a width
        // of 10 with radius 5 gives innerW -1.
        final boolean wrapHorizontally = innerW < 0;
        final boolean wrapVertically = innerH < 0;
        
        if (wrapHorizontally) {
            // only one of two overlapping corners stays rounded
            if (topLeft && topRight) {
                topLeft = false;
            }
            if (bottomLeft && bottomRight) {
                bottomRight = false;
            }
        }

        // With both axes wrapping and all four corners requested, the horizontal check clears
        // topLeft and bottomRight, the vertical check then finds no pair to clear, and topRight
        // and bottomLeft stay rounded.
        if (wrapVertically) {
            // only one of two overlapping corners stays rounded
            if (topLeft && bottomLeft) {
                topLeft = false;
            }
            if (topRight && bottomRight) {
                bottomRight = false;
            }
        }

        // Below a radius of 1 no corners or strips are drawn; only the middle band at the end
        // paints anything, and only when the height does not wrap.
        if (cornerRadius >= 1) {
            // offset the radius by half a pixel
            cornerRadius += 0.5f; 
            // The pie slice starting at 180 degrees and sweeping 90 with useCenter true fills the
            // top-left quadrant of this square, which each rotated frame below maps onto the
            // current corner.
            mArcCornerRect.set(-cornerRadius, -cornerRadius,
            		cornerRadius, cornerRadius);
            mRectCornerRect.set(-cornerRadius, -cornerRadius,
                    -0.5f, -0.5f);
    
            // The saved count lets restoreToCount undo every translation and all three rotations
            // in one step, so the strips after it are drawn in bounds coordinates.
            final int count = canvas.save();
            canvas.translate(bounds.left + cornerRadius, bounds.top + cornerRadius);
            if (topLeft) {
            	// The background square is drawn first and the arc over it, so bgPaint shows only
            	// in the part of the quadrant outside the arc.
            	if (bgPaint != null) {
                    canvas.drawRect(mRectCornerRect, bgPaint);
            	}
                canvas.drawArc(mArcCornerRect, 180, 90, true, fgPaint);
            } else {
            	// A corner that is not rounded is filled square with fgPaint, and when its axis
            	// wraps the square is clipped toward the neighbouring corner. With radius 5 and
            	// width 4, innerW is -7 and the offset radius 5.5, so right = max(min(0.5 - 3.5,
            	// -0.5), -5.5) = -3, an edge at bounds.left + 2.5.
            	float right = mRectCornerRect.right;
            	float bottom = mRectCornerRect.bottom;
            	if (wrapHorizontally) {
                	if (!topRight) {
                		// if the corner to the right is not rounded,
                		// stop drawing the rectangle halfway through the inner width
                		right = Math.max(Math.min(-mRectCornerRect.right + innerW / 2, mRectCornerRect.right), -cornerRadius);
                	} else {
                		// if the corner to the right is rounded,
                		// the rectangle may extend across the whole inner width
                		right = Math.max(Math.min(-mRectCornerRect.right + innerW, mRectCornerRect.right), -cornerRadius);
	            	}
            	}
            	if (wrapVertically) {
            		if (!bottomLeft) {
                		// stop drawing the rectangle halfway through the inner height
                		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerH / 2, mRectCornerRect.bottom), -cornerRadius);
                	} else {
                		// if the corner to the bottom is rounded,
                		// the rectangle may extend across the whole inner height
	            		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerH, mRectCornerRect.bottom), -cornerRadius);
	            	}
            	}
            	// Without wrapping the whole quadrant square is filled.
            	if (wrapHorizontally || wrapVertically) {
            		canvas.drawRect(-cornerRadius, -cornerRadius, right, bottom, fgPaint);
            	} else {
            		canvas.drawRect(mRectCornerRect, fgPaint);
            	}
            }
    
            // Translating along the local x axis and then rotating 90 degrees clockwise puts the
            // origin on the next arc centre and turns the frame so its top-left quadrant faces
            // outward at that corner, which lets each block reuse the same rectangles and arc
            // angles.
            canvas.translate(innerW, 0);
            canvas.rotate(90f);
            if (topRight) {
            	if (bgPaint != null) {
                    canvas.drawRect(mRectCornerRect, bgPaint);
            	}
                canvas.drawArc(mArcCornerRect, 180, 90, true, fgPaint);
            } else {
            	float right = mRectCornerRect.right;
            	float bottom = mRectCornerRect.bottom;
            	// In this frame local x points down and local y points left, so horizontal
            	// wrapping limits the local bottom and vertical wrapping limits the local right.
            	if (wrapHorizontally) {
                	if (!topLeft) {
                		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerW / 2, mRectCornerRect.bottom), -cornerRadius);
                	} else {
	                	bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerW, mRectCornerRect.bottom), -cornerRadius);
	            	}
            	}
            	if (wrapVertically) {
            		if (!bottomRight) {
                		right = Math.max(Math.min(-mRectCornerRect.right + innerH / 2, mRectCornerRect.right), -cornerRadius);
                	} else {
	            		right = Math.max(Math.min(-mRectCornerRect.right + innerH, mRectCornerRect.right), -cornerRadius);
	            	}
            	}
            	if (wrapHorizontally || wrapVertically) {
            		canvas.drawRect(-cornerRadius, -cornerRadius, right, bottom, fgPaint);
            	} else {
            		canvas.drawRect(mRectCornerRect, fgPaint);
            	}
            }
    
            // This step uses innerH because the move runs down the right edge.
            canvas.translate(innerH, 0);
            canvas.rotate(90f);
            if (bottomRight) {
            	if (bgPaint != null) {
                	canvas.drawRect(mRectCornerRect, bgPaint);
            	}
                canvas.drawArc(mArcCornerRect, 180, 90, true, fgPaint);
            } else {
            	// After two rotations both local axes are flipped, so horizontal wrapping again
            	// limits the local right and vertical wrapping the local bottom.
            	float right = mRectCornerRect.right;
            	float bottom = mRectCornerRect.bottom;
            	if (wrapHorizontally) {
                	if (!bottomLeft) {
                		right = Math.max(Math.min(-mRectCornerRect.right + innerW / 2, mRectCornerRect.right), -cornerRadius);
                	} else {
	                	right = Math.max(Math.min(-mRectCornerRect.right + innerW, mRectCornerRect.right), -cornerRadius);
	            	}
            	}
            	if (wrapVertically) {
            		if (!topRight) {
                		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerH / 2, mRectCornerRect.bottom), -cornerRadius);
                	} else {
	            		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerH, mRectCornerRect.bottom), -cornerRadius);
	            	}
            	}
            	if (wrapHorizontally || wrapVertically) {
            		canvas.drawRect(-cornerRadius, -cornerRadius, right, bottom, fgPaint);
            	} else {
            		canvas.drawRect(mRectCornerRect, fgPaint);
            	}
            }
    
            canvas.translate(innerW, 0);
            canvas.rotate(90f);
            if (bottomLeft) {
            	if (bgPaint != null) {
                	canvas.drawRect(mRectCornerRect, bgPaint);
            	}
                canvas.drawArc(mArcCornerRect, 180, 90, true, fgPaint);
            } else {
            	// As in the top-right block, the axes are swapped here: horizontal wrapping limits
            	// the local bottom and vertical wrapping the local right.
            	float right = mRectCornerRect.right;
            	float bottom = mRectCornerRect.bottom;
            	if (wrapHorizontally) {
                	if (!bottomRight) {
                		bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerW / 2, mRectCornerRect.bottom), -cornerRadius);
                	} else {
	                	bottom = Math.max(Math.min(-mRectCornerRect.bottom + innerW, mRectCornerRect.bottom), -cornerRadius);
	            	}
            	}
            	if (wrapVertically) {
            		if (!topLeft) {
                		right = Math.max(Math.min(-mRectCornerRect.right + innerH / 2, mRectCornerRect.right), -cornerRadius);
                	} else {
	            		right = Math.max(Math.min(-mRectCornerRect.right + innerH, mRectCornerRect.right), -cornerRadius);
	            	}
            	}
            	if (wrapHorizontally || wrapVertically) {
            		canvas.drawRect(-cornerRadius, -cornerRadius, right, bottom, fgPaint);
            	} else {
            		canvas.drawRect(mRectCornerRect, fgPaint);
            	}
            }
    
            canvas.restoreToCount(count);
    
            // Each strip begins one pixel before and ends one pixel past the arc centres, so it
            // overlaps the corner pieces and leaves no seam; when only the width wraps, the corner
            // pieces already meet and no strip is drawn.
            if (!wrapVertically && !wrapHorizontally) {
            	// draw top and bottom sections between the corners
                canvas.drawRect(bounds.left + cornerRadius - 1, bounds.top,
                        bounds.right - cornerRadius + 1, bounds.top + cornerRadius, fgPaint);
                canvas.drawRect(bounds.left + cornerRadius - 1,
                        bounds.bottom - cornerRadius + 1,
                        bounds.right - cornerRadius + 1, bounds.bottom, fgPaint);
            } else if (wrapVertically && !wrapHorizontally) {
                // fill the full height between the corners
                canvas.drawRect(bounds.left + cornerRadius - 1, bounds.top,
                        bounds.right - cornerRadius + 1, bounds.bottom, fgPaint);
            }
        }

        // When the height wraps this band is skipped, leaving those rows to the corner pieces and,
        // if only the height wraps, the full-height fill. After corners are drawn, cornerRadius
        // holds the offset value, so the band spans top + r - 0.5 to bottom - r + 1.5 and overlaps
        // the strips; Math.max keeps its top from rising above bounds.top when the radius is below
        // 1.
        if (!wrapVertically) {
            // draw middle section across the full width
            canvas.drawRect(bounds.left, bounds.top + Math.max(0, cornerRadius - 1),
            		bounds.right, bounds.bottom - cornerRadius + 1, fgPaint);
        }
	}

}
