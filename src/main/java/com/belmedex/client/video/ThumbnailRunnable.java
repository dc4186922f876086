/*
 * Loads one gallery item on a GalleryCache pool thread. It reads the row at the task's position
 * from the worker thread's own cursor, fetches the MediaStore mini thumbnail, reads the path and
 * duration, and squares the bitmap. It then hands the result to the task, whose setData passes it
 * to GalleryCache.handleTaskComplete for caching and delivery to the view. Between steps it stops
 * early if the thread was interrupted or if removeThumbnailLoad cleared the task's view.
 */
package com.belmedex.client.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;

class ThumbnailRunnable implements Runnable {

    final GalleryItemTask mTask;

    private static final String LOG_TAG = ThumbnailRunnable.class.getSimpleName();

    ThumbnailRunnable(GalleryItemTask downloadTask) {
        mTask = downloadTask;
    }

    /*
     * Defines the code to run for this task
     */
    @Override
    public void run() {

        /*
         * Stores the current Thread in the task, so that the task
         * can interrupt the Thread.
         */
        mTask.setDownloadThread(Thread.currentThread());

        // Sets the priority of the running thread
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Gets the application context
        Context localContext =
                GalleryCache.getApplicationContext();

        Cursor cursor = null;

        // Each GalleryThread owns its own cursor
        if (Thread.currentThread() instanceof GalleryThread) {
            GalleryThread tr = (GalleryThread)Thread.currentThread();
            cursor = tr.getCursor();
        }

        // On any thread that is not a GalleryThread, or when its query returned no cursor, the
        // task returns without calling setData, so no completion message is posted.
        if (cursor == null) {
            return;
        }

        // If the context is valid
        if (localContext != null) {

            GalleryItemData data = new GalleryItemData();

            try {

                ContentResolver resolver =
                        localContext.getContentResolver();

                cursor.moveToPosition(mTask.getPosition());

                // Thread.interrupted clears the flag as it tests it. A null view means the task
                // was detached, and the thrown exception goes to the catch below.
                if (Thread.interrupted() || mTask.getView() == null) {

                    throw new InterruptedException();

                }

                data.bitmap = MediaStore.Video.Thumbnails.
                        getThumbnail(resolver, cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)), MediaStore.Video.Thumbnails.MINI_KIND, null);

                if (Thread.interrupted() || mTask.getView() == null) {

                    throw new InterruptedException();

                }

                if (Thread.interrupted() || mTask.getView() == null) {

                    throw new InterruptedException();
                }

                data.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                data.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                data.durationString = Utils.getDuration(data.duration);

                // The square side comes from the gallery's column width, so the cached bitmap size
                // depends on it.
                data.bitmap = BitmapUtils.makeSquareBitmap(data.bitmap, Android.getColumnWidth());

                if (Thread.interrupted() || mTask.getView() == null) {

                    throw new InterruptedException();

                }

            } catch (Exception ex) {
                // A failure or a cancellation still reports, with null data. handleTaskComplete
                // then skips the cache but still posts the message, and the handler updates the
                // view only if it is still present.
                data = null;
            }
            mTask.setData(data);
        } else {
            Log.e(LOG_TAG, "Invalid cursor");
        }

        // Clearing the thread here means a later removeThumbnailLoad for this finished task cannot
        // interrupt the pool thread while it runs another task.
        mTask.setDownloadThread(null);

        // Clears the thread's interrupt flag
        Thread.interrupted();
    }

}
