package com.pelverel.karmamachine.support.thumbnailhelper;

import android.widget.ImageView;

/**
 * Interface for ThumbnailHelper implementations.
 */
interface ThumbnailHelperImpl {

	/**
	 * @see ThumbnailHelper#setImageAlpha(ImageView, int)
	 */
	void setImageAlpha(ImageView imageView, int alpha);
}
