package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache: an LRU memory cache of drawables sized in KB, and a folder of files named
 * by the MD5 of the key. Disk writes are synchronous, so nothing stays buffered.
 */
public class ImageCache
{
	private static final String LOG_TAG = "ImageCache";

	private LruCache<String, BitmapDrawable> mMemoryCache;
	private ImageCacheParams mCacheParams;
	private File mDiskCacheDir;
	private final Object mDiskCacheLock = new Object();

	public static class ImageCacheParams
	{
		/**
		 * Memory cache size in KB.
		 */
		public int memCacheSize = 5 * 1024;
		public int compressQuality = 70;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
		public boolean memoryCacheEnabled = true;
		public boolean diskCacheEnabled = true;
		public File diskCacheDir;
		/**
		 * Names the retained fragment that keeps this cache across configuration changes.
		 */
		public String tag;

		public ImageCacheParams(Context context, String diskCacheDirectoryName, String tag)
		{
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
			this.tag = tag;
		}

		/**
		 * The memory cache takes this share (0.01 to 0.8) of the app's maximum heap.
		 */
		public void setMemCacheSizePercent(float percent)
		{
			if (percent < 0.01f || percent > 0.8f)
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * Holds an ImageCache while its activity is recreated.
	 */
	public static class RetainFragment extends Fragment
	{
		private ImageCache mImageCache;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	public ImageCache(ImageCacheParams cacheParams)
	{
		mCacheParams = cacheParams;
		if (mCacheParams.memoryCacheEnabled)
		{
			mMemoryCache = new LruCache<String, BitmapDrawable>(mCacheParams.memCacheSize)
			{
				@Override
				protected int sizeOf(String key, BitmapDrawable value)
				{
					Bitmap bitmap = value.getBitmap();
					int size = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
					return size == 0 ? 1 : size;
				}
			};
		}
	}

	/**
	 * The cache kept by the retained fragment named by params.tag, created on first use.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams)
	{
		String tag = LOG_TAG + (cacheParams.tag == null ? "" : cacheParams.tag);
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (retainFragment == null)
		{
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		if (retainFragment.mImageCache == null)
			retainFragment.mImageCache = new ImageCache(cacheParams);
		return retainFragment.mImageCache;
	}

	/**
	 * The external cache folder when storage is mounted or built in, otherwise the internal one.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName)
	{
		File cacheRoot = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
			cacheRoot = context.getExternalCacheDir();
		if (cacheRoot == null)
			cacheRoot = context.getCacheDir();
		return new File(cacheRoot, uniqueName);
	}

	/**
	 * Deletes the cache folder uniqueName with everything in it.
	 */
	public static void removeFilesFromCache(Context context, String uniqueName)
	{
		FilesUtils.removeFile(getDiskCacheDir(context, uniqueName));
	}

	public void initDiskCache()
	{
		synchronized (mDiskCacheLock)
		{
			if (mCacheParams.diskCacheEnabled && mCacheParams.diskCacheDir != null)
			{
				mDiskCacheDir = mCacheParams.diskCacheDir;
				if (!mDiskCacheDir.exists())
					mDiskCacheDir.mkdirs();
			}
		}
	}

	/**
	 * Adds to the memory cache, and writes the bitmap to disk unless a file for the key exists.
	 */
	public void addBitmapToCache(String data, BitmapDrawable value)
	{
		if (data == null || value == null)
			return;
		addBitmapToMemCache(data, value);
		synchronized (mDiskCacheLock)
		{
			if (mDiskCacheDir == null || value.getBitmap() == null)
				return;
			File file = new File(mDiskCacheDir, hashKeyForDisk(data));
			if (file.exists())
				return;
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(file);
				value.getBitmap().compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "addBitmapToCache - " + e);
			}
			finally
			{
				try
				{
					if (out != null)
						out.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	public void addBitmapToMemCache(String data, BitmapDrawable value)
	{
		if (data != null && value != null && mMemoryCache != null)
			mMemoryCache.put(data, value);
	}

	public BitmapDrawable getBitmapFromMemCache(String data)
	{
		return mMemoryCache == null || data == null ? null : mMemoryCache.get(data);
	}

	public Bitmap getBitmapFromDiskCache(String data)
	{
		synchronized (mDiskCacheLock)
		{
			if (mDiskCacheDir == null || data == null)
				return null;
			File file = new File(mDiskCacheDir, hashKeyForDisk(data));
			if (!file.exists())
				return null;
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
	}

	/**
	 * Empties the memory cache and deletes the cached files.
	 */
	public void clearCache()
	{
		if (mMemoryCache != null)
			mMemoryCache.evictAll();
		synchronized (mDiskCacheLock)
		{
			if (mDiskCacheDir != null)
			{
				FilesUtils.removeFile(mDiskCacheDir);
				mDiskCacheDir.mkdirs();
			}
		}
	}

	/**
	 * Every disk write has completed by the time addBitmapToCache returns, so nothing is pending.
	 */
	public void flush()
	{
	}

	/**
	 * Stops disk use; the memory cache stays.
	 */
	public void close()
	{
		synchronized (mDiskCacheLock)
		{
			mDiskCacheDir = null;
		}
	}

	private static String hashKeyForDisk(String key)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return String.valueOf(key.hashCode());
		}
	}
}
