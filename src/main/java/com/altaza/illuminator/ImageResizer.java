package com.altaza.illuminator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A class to calculate an appropriate image size to load into memory to save memory.
 */
public class ImageResizer
{
	/**
	 * Decodes a resource image, scaled down by the largest power of 2 that keeps both height and
	 * width larger than the requested height and width.
	 *
	 * @param res       The resources object containing the image data
	 * @param resId     The resource id of the image data
	 * @param reqWidth  The requested width of the resulting bitmap
	 * @param reqHeight The requested height of the resulting bitmap
	 * @return The decoded, scaled down bitmap.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
			int reqWidth, int reqHeight)
	{
		// First decode with inJustDecodeBounds = true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this decode returns null and only fills outWidth and
		// outHeight, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * @param options   {@link android.graphics.BitmapFactory.Options} object to use to find the original width
	 *                  and height of the bitmap.
	 * @param reqWidth  The requested bitmap width
	 * @param reqHeight The requested bitmap height
	 * @return The sample size, a power of 2.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int
			reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that already fits both requested dimensions keeps a sample size of 1.
		if(height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				inSampleSize *= 2;
		}
		// The result is always at least 1 and a power of 2.
		return inSampleSize;
	}
}
