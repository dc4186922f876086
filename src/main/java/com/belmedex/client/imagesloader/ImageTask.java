package com.belmedex.client.imagesloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belmedex.client.imagesloader.runnable.BitmapFromDiskCacheRunnable;
import com.belmedex.client.imagesloader.runnable.PhotoDecodeRunnable;

import java.lang.ref.WeakReference;

/**
 * One image for ImagesLoader to show in one view. It carries the image through the disk-cache and
 * decode runnables and reports each finished step to ImagesLoader. A blurred variant has its own
 * cache id, and is used only when the subclass allows it.
 */
public abstract class ImageTask {

    protected String mStringId;
    protected String mBlurStringId;
    protected boolean mWithBlur;

    private boolean mCanBeLoadedWithBlur;
    private WeakReference<ImageView> mImageViewRef;
    private Bitmap mImage;
    private Thread mCurrentThread;
    private final Object mThreadLock = new Object();

    public ImageTask(boolean withBlur) {
        mWithBlur = withBlur;
    }

    public abstract String getLocalFilePath();

    public abstract void setLocalFilePath(String localPath);

    public abstract int getWidthForCache();

    public abstract int getHeightForCache();

    public abstract String getObjectId();

    public abstract String getAssetFileName();

    public abstract boolean isSizeFixed();

    public abstract boolean isPhotoTask();

    public abstract Runnable getDecodeRunnable();

    public abstract void imageLoaded();

    public void setCanBeLoadedWithBlur(boolean canBeLoadedWithBlur) {
        mCanBeLoadedWithBlur = canBeLoadedWithBlur;
    }

    public boolean withBlur() {
        return mWithBlur && mCanBeLoadedWithBlur;
    }

    public void setWithBlur(boolean withBlur) {
        mWithBlur = withBlur;
    }

    public ImageView getImageView() {
        return mImageViewRef == null ? null : mImageViewRef.get();
    }

    public void setImageView(ImageView imageView) {
        mImageViewRef = new WeakReference<ImageView>(imageView);
    }

    /**
     * The cache id of the variant being loaded now.
     */
    public String getStringId() {
        return withBlur() ? mBlurStringId : mStringId;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    /**
     * Passes the finished step (an ImagesLoader state) to the loader's main-thread handler.
     */
    public void handleState(int state) {
        ImagesLoader.getInstance().handleState(this, state);
    }

    public void setCurrentThread(Thread thread) {
        synchronized (mThreadLock) {
            mCurrentThread = thread;
        }
    }

    public Runnable getBitmapFromDiskCacheRunnable() {
        return new BitmapFromDiskCacheRunnable(this);
    }

    public Runnable getImageDecodeRunnable() {
        return new PhotoDecodeRunnable(this);
    }

    /**
     * Interrupts a step still running for this task and drops the view and the image.
     */
    public void recycle() {
        synchronized (mThreadLock) {
            if (mCurrentThread != null)
                mCurrentThread.interrupt();
        }
        mImageViewRef = null;
        mImage = null;
    }
}
