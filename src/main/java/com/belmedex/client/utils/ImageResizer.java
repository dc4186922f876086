package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker for images of a set size. The sampled decoding itself is BitmapUtils'.
 */
public abstract class ImageResizer extends ImageWorker
{
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight)
	{
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize)
	{
		this(context, imageSize, imageSize);
	}

	/**
	 * Decodes the file at the power-of-two sample size that still covers reqWidth x reqHeight.
	 * The cache is not used for decoding.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache)
	{
		return BitmapUtils.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	}
}
