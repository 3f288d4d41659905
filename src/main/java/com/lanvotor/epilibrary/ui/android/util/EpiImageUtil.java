/*
 * Picks a power-of-two sample size for decoding a bitmap from image bounds.
 */
package com.lanvotor.epilibrary.ui.android.util;

import android.graphics.BitmapFactory;

public abstract class EpiImageUtil {
	/**
	 * The largest power of two to divide the image's bounds (read into options) by that keeps both
	 * sides at least as large as requested; 1 while no size is requested (a view not yet laid out).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: a 1000x800 image asked for at 300x200 goes to 2 (500x400 still fits), then
		// stops, because 1000/4 = 250 is less than 300, so it returns 2.
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
