package com.pelverel.karmamachine.support.thumbnailhelper;

import android.widget.ImageView;

/**
 * Implementation of {@link ThumbnailHelperImpl} for SDK levels before Jelly Bean.
 */
class ThumbnailHelperBase implements ThumbnailHelperImpl {

	@Override
	@SuppressWarnings("deprecation")
	public void setImageAlpha(ImageView imageView, int alpha) {
		imageView.setAlpha(alpha);
	}
}
