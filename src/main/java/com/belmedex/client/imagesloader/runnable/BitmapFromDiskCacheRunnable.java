/*
 * Runs on the disk-cache pool: looks up the task's bitmap by string id, stores it on the task
 * (null on a miss) and posts GET_FROM_DISK_CACHE_COMPLETE so the main-thread handler chooses
 * between showing it and decoding the file.
 */
package com.belmedex.client.imagesloader.runnable;

import android.graphics.Bitmap;

import com.belmedex.client.imagesloader.ImageTask;
import com.belmedex.client.imagesloader.ImagesLoader;

public class BitmapFromDiskCacheRunnable implements Runnable {

    private ImageTask mTask;

    public BitmapFromDiskCacheRunnable(ImageTask task)
    {
        mTask = task;
    }

    @Override
    public void run()
    {
        if (mTask == null)
            return;

        if (mTask.getImageView() == null)
            return;

        mTask.setCurrentThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        Bitmap bitmap = ImagesLoader.getInstance().getCache().getBitmapFromDiskCache(mTask.getStringId());

        mTask.setImage(bitmap);

        mTask.handleState(ImagesLoader.GET_FROM_DISK_CACHE_COMPLETE);

        mTask.setCurrentThread(null);

        // Clears the interrupt flag so the pooled thread starts its next job uninterrupted.
        Thread.interrupted();
    }
}
