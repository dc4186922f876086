/*
 * Static helpers build an ImageLoader for each cache directory, with its memory-cache share, cache
 * parameters and optional placeholder, and pause, resume or close loaders around a screen's
 * lifecycle. Each factory returns null when ImageLoader.create refuses the directory because its
 * cache setting is off, and every helper ignores a null loader.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.cache.Android;

public class ImageLoaderUtils 
{
	private final static String LOG_TAG = "ImageLoaderUtils";
	private ImageLoaderUtils(){}
	
	/**
	 * Makes running tasks exit early and flushes the cache; resume clears the flag again, and
	 * destroy closes the cache for good.
	 */
	public static void pause(ImageLoader loader)
	{
		if(loader != null) 
		{
			loader.setExitTasksEarly(true);
			loader.flushCache();
		}
	}

	public static void resume(ImageLoader loader) {
		if(loader != null) {
			loader.setExitTasksEarly(false);
		}
	}
	
	public static void destroy(ImageLoader loader) 
	{
		if(loader != null) 
			loader.closeCache();
	}
	
	/**
	 * A non-positive IMAGE_SIZE falls back to 400. The memory cache gets 15 percent with
	 * compressQuality 90, and the placeholder is set only for a positive resource id.
	 */
	public static ImageLoader createContactImageLoader(Context context, FragmentManager mgr, String tag, int defaultImageResId, int IMAGE_SIZE)
	{
		int imageSize = IMAGE_SIZE > 0 ? IMAGE_SIZE : ImageLoader.CONTACTS_IMAGE_SIZE;
		ImageCache.ImageCacheParams contactImageCacheParams = new ImageCache.ImageCacheParams(context, "contacts_images_cache", tag);
		contactImageCacheParams.setMemCacheSizePercent((float) 0.15);
		contactImageCacheParams.compressQuality = 90;
		ImageLoader loader = ImageLoader.create("contacts_images_cache", context, imageSize, tag);
		if(loader != null)
		{
			loader.addImageCache(mgr, contactImageCacheParams);
			if(defaultImageResId > 0)
				loader.setLoadingImage(context, defaultImageResId);
		}
		return loader;
	}
	
	public static ImageLoader createContactThumbLoader(Context context, FragmentManager mgr, String tag, int defaultImageResId, int IMAGE_SIZE)
	{
		// A non-positive size falls back to 80, with a 15 percent memory cache and the default
		// compression quality.
		int imageSize = IMAGE_SIZE > 0 ? IMAGE_SIZE : ImageLoader.THUMBNAIL_SIZE;
		ImageCache.ImageCacheParams contactThumbnailsParams = new ImageCache.ImageCacheParams(context, "contacts_thumbnails_cache", tag);
		contactThumbnailsParams.setMemCacheSizePercent((float) 0.15); 
		ImageLoader loader = ImageLoader.create("contacts_thumbnails_cache", context, imageSize, tag);
		if(loader != null)
		{
			loader.addImageCache(mgr, contactThumbnailsParams);
			if(defaultImageResId > 0)
				loader.setLoadingImage(context, defaultImageResId);
		}
		return loader;
	}

	public static ImageLoader createChatAvatarThumbLoader(Context context, FragmentManager mgr, String tag, int defaultImageResId, int IMAGE_SIZE)
	{
		// A non-positive size falls back to 36 dp converted through Android.dpToSz.
		int imageSize = IMAGE_SIZE > 0 ? IMAGE_SIZE : Android.dpToSz(36);
		ImageCache.ImageCacheParams chatThumbnailsCacheParams = new ImageCache.ImageCacheParams(context, "chat_thumbnails_cache", tag);
		chatThumbnailsCacheParams.setMemCacheSizePercent((float) 0.15); 
		ImageLoader loader = ImageLoader.create("chat_thumbnails_cache", context, imageSize, tag);
		if(loader != null)
		{
			loader.addImageCache(mgr, chatThumbnailsCacheParams);
			if(defaultImageResId > 0)
				loader.setLoadingImage(context, defaultImageResId);
		}
		return loader;
	}
	
	/**
	 * IMAGE_SIZE is passed unchanged with no fallback; previews get 20 percent of memory and no
	 * placeholder.
	 */
	public static ImageLoader createFilePreviewLoader(Context context, FragmentManager mgr, String tag, int IMAGE_SIZE)
	{
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "previews_cache", tag);
		cacheParams.setMemCacheSizePercent((float) 0.2); 
		ImageLoader loader = ImageLoader.create("previews_cache", context, IMAGE_SIZE, tag);
		if(loader != null)
		{
			loader.addImageCache(mgr, cacheParams);
		}
		else
		{	
			if(VEnvironment.isDebuggable())
				Log.d(LOG_TAG, "failed to create imageLoader for files");
		}
		return loader;
	}
	
	/**
	 * Uses the display-metrics constructor, so mImageSize stays 0, and it shares the
	 * "previews_cache" directory with file previews.
	 */
	public static ImageLoader createContactPagePreviewLoader(Context context, FragmentManager mgr, String tag, DisplayMetrics displayMetrics)
	{
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "previews_cache", tag); 
		cacheParams.setMemCacheSizePercent((float) 0.2); 
		ImageLoader loader = ImageLoader.create("previews_cache", context, displayMetrics, tag);
		if(loader != null)
		{
			loader.addImageCache(mgr, cacheParams);
		}
		else
		{	
			if(VEnvironment.isDebuggable())
				Log.d(LOG_TAG, "failed to create imageLoader for files");
		}
		return loader;
	}
}
