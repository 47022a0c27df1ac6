package com.pelverel.karmamachine.item_animator;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.animation.Interpolator;

/**
 * Spreads vertical add animations so rows farther from the entry edge start farther away.
 */
public class MaterialSlideIn extends SlideInOut {
	private static final Interpolator sAccelerateInterpolator = PathInterpolatorCompat.create(.4f, 0f, 1f, 1f);
    
    /**
     * Multiplier used to calculate default addDistance for animateAdd()
     */
    private static final int BASE = 6;
	
	private final int mDirection;
	
	public MaterialSlideIn(int direction, float distance) {
		super(direction, distance);
		mDirection = direction;
	}

	public MaterialSlideIn(int direction, int resId) {
		super(direction, resId);
		mDirection = direction;
	}
	
    @Override
    protected float getAddDistance(float setDistance, ViewHolder holder) {
    	// Only vertical directions are spread. Horizontal ones keep the plain distance.
    	if (!Gravity.isVertical(mDirection)) {
    		return super.getAddDistance(setDistance, holder);
    	}
    	
    	// Used when the view is not yet inside a RecyclerView.
    	int count = BASE; //base guess count, for when there are no children
        ViewParent parent = holder.itemView.getParent();
        if (parent != null && parent instanceof RecyclerView) {
            // At least 1, as the offset is divided by it: a first row is the only child.
            count = Math.max(1, ((RecyclerView) parent).getChildCount() - 1);
        }
        // Offset counts from the edge items slide in from.
        int offset = ((mDirection & Gravity.BOTTOM) == Gravity.BOTTOM)
        		? holder.getAdapterPosition()
        		: count - holder.getAdapterPosition();
        float lerpValue = sAccelerateInterpolator.getInterpolation((float) offset / count);
        
        // Offset 0 gives setDistance. Offset equal to count gives (count + 1) * setDistance, e.g.
        // count 6 and setDistance 10 give 70.
        return (lerpValue * count * setDistance) + setDistance;
    }
}
