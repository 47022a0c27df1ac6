/*
 * Changes only the drawable's alpha through the ImageView method added in Jelly Bean, which
 * ThumbnailHelper selects on those SDK levels.
 */
package com.pelverel.karmamachine.support.thumbnailhelper;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ImageView;

/**
 * Implementation of {@link ThumbnailHelperImpl} based on {@link ImageView#setImageAlpha(int)}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class ThumbnailHelperJellybean implements ThumbnailHelperImpl {

	@Override
	public void setImageAlpha(ImageView imageView, int alpha) {
		imageView.setImageAlpha(alpha);
	}
}
