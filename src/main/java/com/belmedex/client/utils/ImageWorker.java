package com.belmedex.client.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread. The memory cache is checked first; on a miss
 * a BitmapWorkerTask reads the disk cache or calls processBitmap, caches the result under
 * String.valueOf(data) and shows it if the view still waits for that data. While it runs, the
 * view shows its LetterTileDrawable (which then holds the task) or the loading image.
 */
public abstract class ImageWorker
{
	private static final int FADE_IN_TIME = 200;

	protected String mTag;
	protected Resources mResources;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected ImageWorker(Context context)
	{
		mResources = context.getResources();
	}

	public void loadImage(Object data, ImageView imageView)
	{
		if (data == null || imageView == null)
			return;

		BitmapDrawable value = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (value != null)
		{
			imageView.setImageDrawable(value);
		}
		else if (cancelPotentialWork(data, imageView))
		{
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			Drawable current = imageView.getDrawable();
			if (current instanceof LetterTileDrawable)
				((LetterTileDrawable) current).setWorkerTask(task);
			else
				imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The placeholder shown while an image loads, for views without a letter tile.
	 */
	public void setLoadingImage(Context context, int resId)
	{
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		if (drawable instanceof BitmapDrawable)
		{
			mLoadingBitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			mLoadingBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mLoadingBitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
	}

	/**
	 * Uses the cache kept by the fragment manager under params.tag and opens its disk part off the
	 * main thread.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
	{
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	public void setImageFadeIn(boolean fadeIn)
	{
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While set, running tasks stop before decoding and show nothing (e.g. while paused).
	 */
	public void setExitTasksEarly(boolean exitTasksEarly)
	{
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * While set, tasks wait before decoding (e.g. during a fling).
	 */
	public void setPauseWork(boolean pauseWork)
	{
		synchronized (mPauseWorkLock)
		{
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	protected abstract Bitmap processBitmap(Object data);

	protected ImageCache getImageCache()
	{
		return mImageCache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap)
	{
		if (mImageCache != null && bitmap != null)
			mImageCache.addBitmapToCache(key, new BitmapDrawable(mResources, bitmap));
	}

	public void flushCache()
	{
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache()
	{
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	/**
	 * Cancels the view's running task when it loads other data. False when it already loads this
	 * data, so no second task is started.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView)
	{
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null)
		{
			if (task.mData == null || !task.mData.equals(data))
				task.cancel(true);
			else
				return false;
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView == null)
			return null;
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof AsyncDrawable)
			return ((AsyncDrawable) drawable).getBitmapWorkerTask();
		if (drawable instanceof LetterTileDrawable)
		{
			WeakReference<BitmapWorkerTask> ref = ((LetterTileDrawable) drawable).getTaskRef();
			return ref == null ? null : ref.get();
		}
		return null;
	}

	public class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable>
	{
		private Object mData;
		private final WeakReference<ImageView> mImageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView)
		{
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params)
		{
			String dataString = String.valueOf(mData);
			Bitmap bitmap = null;
			BitmapDrawable drawable = null;

			synchronized (mPauseWorkLock)
			{
				while (mPauseWork && !isCancelled())
				{
					try
					{
						mPauseWorkLock.wait();
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}

			ImageCache diskCache = mImageCache;
			if (diskCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly)
				bitmap = diskCache.getBitmapFromDiskCache(dataString);

			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly)
				bitmap = processBitmap(mData);

			if (bitmap != null)
			{
				drawable = new BitmapDrawable(mResources, bitmap);
				ImageCache cache = mImageCache;
				if (cache != null)
					cache.addBitmapToCache(dataString, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value)
		{
			if (isCancelled() || mExitTasksEarly)
				value = null;
			ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null)
				setImageDrawable(imageView, value);
		}

		@Override
		protected void onCancelled(BitmapDrawable value)
		{
			super.onCancelled(value);
			synchronized (mPauseWorkLock)
			{
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * The view, if it is still bound to this task.
		 */
		private ImageView getAttachedImageView()
		{
			ImageView imageView = mImageViewReference.get();
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	/**
	 * The loading image, holding the task that will replace it.
	 */
	private static class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task)
		{
			super(res, bitmap);
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		BitmapWorkerTask getBitmapWorkerTask()
		{
			return mTaskReference.get();
		}
	}

	private void setImageDrawable(ImageView imageView, Drawable drawable)
	{
		if (mFadeInBitmap)
		{
			Drawable current = imageView.getDrawable();
			TransitionDrawable td = new TransitionDrawable(new Drawable[]{
					current != null ? current : new ColorDrawable(Color.TRANSPARENT), drawable});
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		}
		else
		{
			imageView.setImageDrawable(drawable);
		}
	}

	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;

	/**
	 * One disk cache operation per instance, chosen by params[0].
	 */
	protected class CacheAsyncTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			if (mImageCache == null)
				return null;
			switch ((Integer) params[0])
			{
				case MESSAGE_INIT_DISK_CACHE:
					mImageCache.initDiskCache();
					break;
				case MESSAGE_FLUSH:
					mImageCache.flush();
					break;
				case MESSAGE_CLOSE:
					mImageCache.close();
					mImageCache = null;
					break;
			}
			return null;
		}
	}
}
