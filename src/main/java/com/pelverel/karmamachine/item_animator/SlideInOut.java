package com.pelverel.karmamachine.item_animator;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.Gravity;
import android.view.View;

import com.pelverel.karmamachine.item_animator.BaseItemAnimator.AddAnimImpl;
import com.pelverel.karmamachine.item_animator.BaseItemAnimator.RemoveAnimImpl;

/**
 * Slides items in from, and out toward, the side named by a Gravity direction. Both axes move if
 * the direction is both horizontal and vertical.
 */
public class SlideInOut implements AddAnimImpl, RemoveAnimImpl {
	private final int mDirection;
	private float mDistance;
	private int mResId;
	private final boolean mDistanceGiven;
	
	public SlideInOut(int direction, float distance) {
		mDirection = direction;
		// Only the magnitude is kept. The sign comes from the direction.
		mDistance = Math.abs(distance);
		mDistanceGiven = true;
	}

	public SlideInOut(int direction, int resId) {
		mDirection = direction;
		mResId = resId;
		mDistanceGiven = false;
	}
	
	@Override
	@SuppressLint("RtlHardcoded")
	public void prepareAddImpl(ViewHolder holder) {
		View view = holder.itemView;
		// The dimension is read from the view's resources each time, since a Context is only
		// available through the view.
		if (!mDistanceGiven) {
			Resources res = view.getContext().getResources();
			mDistance = Math.abs(res.getDimension(mResId));
		}
		
		if (Gravity.isHorizontal(mDirection)) {
			// START/END are resolved against the view's layout direction, so they flip under
			// right-to-left layouts. That is why comparing with LEFT/RIGHT is allowed here.
			int absGravity = GravityCompat.getAbsoluteGravity(mDirection,
					ViewCompat.getLayoutDirection(view));
			// A horizontal gravity that resolves to neither LEFT nor RIGHT leaves the X
			// translation untouched.
			if ((absGravity & Gravity.LEFT) == Gravity.LEFT) {
				ViewCompat.setTranslationX(view, -getAddDistance(mDistance, holder));
			} else if ((absGravity & Gravity.RIGHT) == Gravity.RIGHT) {
				ViewCompat.setTranslationX(view, getAddDistance(mDistance, holder));
			}
		}

		if (Gravity.isVertical(mDirection)) {
			if ((mDirection & Gravity.TOP) == Gravity.TOP) {
				ViewCompat.setTranslationY(view, -getAddDistance(mDistance, holder));
			} else {
				ViewCompat.setTranslationY(view, getAddDistance(mDistance, holder));
			}
		}
	}

	@Override
	public void animateAddImpl(ViewPropertyAnimatorCompat animation,
			ViewHolder holder) {
		if (Gravity.isHorizontal(mDirection)) {
			// Add animations always end at the view's resting position.
			animation.translationX(0);
		}
		if (Gravity.isVertical(mDirection)) {
			animation.translationY(0);
		}
	}

	@Override
	public void onAddAnimationCancel(ViewHolder holder) {
		// Clears the offset so a cancelled add does not leave a recycled view shifted.
		if (Gravity.isHorizontal(mDirection)) {
			ViewCompat.setTranslationX(holder.itemView, 0);
		}
		if (Gravity.isVertical(mDirection)) {
			ViewCompat.setTranslationY(holder.itemView, 0);
		}
	}

	@Override
	public void prepareRemoveImpl(ViewHolder holder) {		
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public void animateRemoveImpl(ViewPropertyAnimatorCompat animation,
			ViewHolder holder) {
		View view = holder.itemView;
		// Same lazy lookup as prepareAddImpl, because a remove can run without a prior add.
		if (!mDistanceGiven) {
			Resources res = view.getContext().getResources();
			mDistance = Math.abs(res.getDimension(mResId));
		}
		
		if (Gravity.isHorizontal(mDirection)) {
			int absGravity = GravityCompat.getAbsoluteGravity(mDirection,
					ViewCompat.getLayoutDirection(view));
			// Removal animates from the current position out to the offset, using the same side
			// rules as adding.
			if ((absGravity & Gravity.LEFT) == Gravity.LEFT) {
				animation.translationX(-getRemoveDistance(mDistance, holder));
			} else if ((absGravity & Gravity.RIGHT) == Gravity.RIGHT) {
				animation.translationX(getRemoveDistance(mDistance, holder));
			}
		}

		if (Gravity.isVertical(mDirection)) {
			if ((mDirection & Gravity.TOP) == Gravity.TOP) {
				animation.translationY(-getRemoveDistance(mDistance, holder));
			} else {
				animation.translationY(getRemoveDistance(mDistance, holder));
			}
		}
	}

    /**
     * Calculates the distance for the add animation. Can be overridden to customize the animation.
     *
     * @param setDistance the distance passed into the constructor
     * @param holder the holder of the view currently being animated
     * @return the actual distance to use for the add animation
     */
    protected float getAddDistance(float setDistance, ViewHolder holder) {
        return setDistance;
    }

    /**
     * Calculates the distance for the remove animation. Can be overridden to customize the animation.
     *
     * @param setDistance the distance passed into the constructor
     * @param holder the holder of the view currently being animated
     * @return the actual distance to use for the remove animation
     */
    protected float getRemoveDistance(float setDistance, ViewHolder holder) {
        return setDistance;
    }
}
