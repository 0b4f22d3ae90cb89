package com.belrera.android;

import android.graphics.Bitmap;

/**
 * Prepares a picture for a list row's thumbnail: the centred square of it, so photos of any
 * shape fill the square thumbnail the same way.
 */
public class RowImageProcessor {

	/**
	 * Returns null for a null bitmap.
	 */
	public Bitmap processImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}
}
