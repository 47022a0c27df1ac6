/*
 * Fades RecyclerView items for BaseItemAnimator: an added view is made fully transparent before
 * its animation and animated to opaque, a cancelled add snaps back to opaque, and a removed view
 * is animated to transparent.
 */
package com.pelverel.karmamachine.item_animator;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView.ViewHolder;

import com.pelverel.karmamachine.item_animator.BaseItemAnimator.AddAnimImpl;
import com.pelverel.karmamachine.item_animator.BaseItemAnimator.RemoveAnimImpl;

public class FadeInOut implements AddAnimImpl, RemoveAnimImpl {

	@Override
	public void prepareAddImpl(ViewHolder holder) {
		ViewCompat.setAlpha(holder.itemView, 0);
	}

	@Override
	public void animateAddImpl(ViewPropertyAnimatorCompat animation,
			ViewHolder holder) {
		animation.alpha(1);
	}

	@Override
	public void onAddAnimationCancel(ViewHolder holder) {
		// Restores full opacity so that a cancelled add does not leave the item invisible.
		ViewCompat.setAlpha(holder.itemView, 1);
	}

	@Override
	public void prepareRemoveImpl(ViewHolder holder) {	
	}

	@Override
	public void animateRemoveImpl(ViewPropertyAnimatorCompat animation,
			ViewHolder holder) {
		animation.alpha(0);
	}
}
