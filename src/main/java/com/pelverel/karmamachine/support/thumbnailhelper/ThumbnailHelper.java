package com.pelverel.karmamachine.support.thumbnailhelper;

import android.os.Build;
import android.widget.ImageView;

/**
 * Helpers for thumbnail ImageViews across SDK levels.
 */
public class ThumbnailHelper {

	private static final ThumbnailHelperImpl IMPL;

	static {
		// ImageView.setImageAlpha exists from Jelly Bean on. Before it, setAlpha(int) does the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			IMPL = new ThumbnailHelperJellybean();
		} else {
			IMPL = new ThumbnailHelperBase();
		}
	}

	private ThumbnailHelper() { }

	/**
	 * Sets the alpha (0 to 255) applied to the image, not to the whole view.
	 */
	public static void setImageAlpha(ImageView imageView, int alpha) {
		IMPL.setImageAlpha(imageView, alpha);
	}
}
