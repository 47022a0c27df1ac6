package com.pelverel.karmamachine.widget;

import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.Gravity;

import com.pelverel.karmamachine.item_animator.BaseItemAnimator;
import com.pelverel.karmamachine.item_animator.FadeInOut;
import com.pelverel.karmamachine.item_animator.MaterialSlideIn;
import com.pelverel.karmamachine.util.DimenUtils;

/**
 * The feed's item animator: new rows fade in while sliding up, those further down from further
 * away.
 */
public class PostItemAnimator extends BaseItemAnimator {

    public PostItemAnimator() {
        setAddInterpolator(new LinearOutSlowInInterpolator());
        setAddAnimations(new FadeInOut(),
                new MaterialSlideIn(Gravity.BOTTOM, (float) DimenUtils.getPixels(24)));
    }
}
