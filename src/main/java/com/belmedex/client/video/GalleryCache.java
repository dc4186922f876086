package com.belmedex.client.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.LruCache;

import com.belmedex.client.video.views.GalleryItemView;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton holding the video cursor, an LRU cache of loaded items keyed by cursor
 * position, and a fixed thread pool that loads them. Results reach views through a handler on the
 * main looper.
 */
public class GalleryCache {

    private static int NUMBER_OF_CORES;
    /*
     * A queue of Runnables for the thumbnail loading pool
     */
    private final BlockingQueue<Runnable> mDownloadWorkQueue;

    private final ThreadPoolExecutor mDownloadThreadPool;

    /**
     * Singleton instance, created in the static initializer
     */
    private static GalleryCache sInstance;

    private static final String LOG_TAG = GalleryCache.class.getSimpleName();

    /**
     * LRU cache
     */
    private final LruCache<Integer, GalleryItemData> mCache;

    private Cursor mCursor;

    /*
     * Handles state messages for a particular task object
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        // Runs on the main thread, so views are updated only from the UI thread. Message 1 comes
        // from handleTaskComplete. If the view was collected or detached by removeThumbnailLoad,
        // nothing is done.
        @Override
        public void handleMessage(Message inputMessage) {

            // Gets the GalleryItemTask object stored in the message
            GalleryItemTask downloadTask = (GalleryItemTask) inputMessage.obj;
            GalleryItemView localView = downloadTask.getView();

            if (localView != null) {

                switch (inputMessage.what) {

                    // The download has completed
                    case 1:
                        localView.setData(downloadTask.getPosition(), downloadTask.getData());
                        break;

                    // In all other cases, pass along the message without any other action.
                    default:
                        break;
                }
            }
        }
    };

    private GalleryCache() {

        // The time unit for "keep alive" is in seconds
        final int KEEP_ALIVE_TIME = 60;

        final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        // Instantiates the default LRUCache for accessing stored bitmaps
        mCache =

                new LruCache<Integer, GalleryItemData>(5*1024*1024) {

                    /**
                     * Measure item size in bytes rather than units which is more practical
                     * for values such as bitmap sizes.
                     *
                     * @param position
                     *               The cursor position, used as the cache key
                     * @param itemData
                     *               The item data that is cached
                     *
                     * @return
                     *               The cache size for this item
                     */
                    @Override
                    protected int sizeOf(Integer position, GalleryItemData itemData) {

                        // Entries without a bitmap count as zero bytes, so they take a slot but
                        // never push anything out.
                        if (itemData == null || itemData.bitmap == null) return 0;

                        // The budget is 5*1024*1024 = 5,242,880 bytes; a 256x256 ARGB_8888 bitmap
                        // takes 262,144, so about 20 such entries fit.
                        return itemData.bitmap.getByteCount();
                    }
                };

        // Unbounded queue. Because core and maximum sizes are equal, the pool never grows past
        // NUMBER_OF_CORES, extra tasks wait here, and the keep-alive time has no effect.
        mDownloadWorkQueue = new LinkedBlockingDeque<>();

        mDownloadThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mDownloadWorkQueue,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        // Every pool thread is a GalleryThread, which opens its own cursor.
                        // ThumbnailRunnable returns without loading on any other thread.
                        return new GalleryThread(r);
                    }
                });
    }

    static
    {
        // This must be set before the instance is built: the constructor reads it, and a maximum
        // pool size of 0 makes ThreadPoolExecutor throw.
        NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();
        sInstance = new GalleryCache();
    }

    public static GalleryCache getInstance()
    {
        return sInstance;
    }

    /**
     * Opens the cursor only once; later calls keep it until stop() clears it.
     */
    public void init(Context context)
    {
        if (mCursor == null)
        {
            long start = System.currentTimeMillis();
            mCursor = makeCursor(context);
        }
    }

    public int getCount()
    {
        return mCursor != null ? mCursor.getCount(): 0;
    }

    /**
     * Closes the cursor, empties the cache and replaces the singleton with a new instance that has
     * its own pool. A reference obtained earlier from getInstance still points to the old object.
     */
    public void stop()
    {

        if (sInstance.mCursor != null && !sInstance.mCursor.isClosed())
        {
            sInstance.mCursor.close();
        }

        sInstance.mCursor = null;

        sInstance.mDownloadThreadPool.shutdown();

        mCache.evictAll();

        sInstance = new GalleryCache();

    }

    static public void setVideoThumbnail(GalleryItemView view, int position)
    {
        sInstance.setVideoThumbnailPrivate(view, position);
    }

    private void setVideoThumbnailPrivate(GalleryItemView view, int position)
    {
        try {

            // Negative positions and positions at or past the count get null data
            // without a cache lookup.
            if (mCursor == null || position < 0 || position >= mCursor.getCount()) {
                view.setData(position, null);
                return;
            }

            // Only reads the cache; a miss gives null. Loading goes through startThumbnailLoad
            // instead.
            view.setData(position, getGalleryItemData(position));
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The returned task is the handle removeThumbnailLoad needs to cancel this load.
     */
    static public GalleryItemTask startThumbnailLoad(GalleryItemView localView,
                                                     int position)
    {

        GalleryItemTask task = new GalleryItemTask(position, localView);

        // Executes the thumbnail loader in the thread pool
        sInstance.mDownloadThreadPool.execute(task.getThumbnailRunnable());

        return task;

    }

    static public void removeThumbnailLoad(GalleryItemTask task)
    {
        if (task != null) {

            synchronized (sInstance) {

                // Drops the view reference so the loader can notice the cancellation
                task.setView(null);

                Thread thread = task.getDownloadThread();

                // If the thread running the loader exists, interrupt it
                if (thread != null) thread.interrupt();
            }

            // Removes the request's GalleryItemTask object from the ThreadPool queue.
            sInstance.mDownloadThreadPool.remove(task.getThumbnailRunnable());

        }

    }

    /**
     * Adds item data to the cache
     *
     * @param position The cursor position of the item
     * @param data     The data that represents the item
     */
    private void addToCache(Integer position, GalleryItemData data) {

        // Locks the cache during these operations
        synchronized (mCache) {

            // If there's no entry in the cache for this position ...
            if (mCache.get(position) == null) {
                // The first stored entry wins: data for a position that is already cached is
                // dropped.
                if (data != null) {
                    // Add the item data to the cache
                    mCache.put(position, data);
                }
            }
        }
    }

    /**
     * Fetches the data cached for a position
     *
     * @param position The cursor position to fetch
     * @return null if one can't be found, otherwise the item data
     */
    private GalleryItemData getGalleryItemData(Integer position) {
        return mCache.get(position);
    }

    /**
     * Selects external videos with a non-empty title and positive duration, newest modified first.
     * Cache keys are positions in this order. Returns null when the context or resolver is null.
     */
    Cursor makeCursor(Context context) {

        Cursor cursor = null;

        final String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};

        if (context != null) {

            ContentResolver resolver = context.getContentResolver();

            // Get all the external videos on the device
            if (resolver != null) {
                cursor = resolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        MediaStore.Video.Media.TITLE+" != '' AND "+MediaStore.Video.Media.DURATION+" > 0",
                        null,
                        MediaStore.Video.Media.DATE_MODIFIED +" DESC");
            } else {
                Log.e(LOG_TAG, "resolver = null");
            }
        }
        return cursor;

    }

    void closeCursor(Cursor cursor)
    {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static WeakReference<Context> sApplicationContext;

    public static void setApplicationContext(Context context)
    {
        // Held weakly, so a collected context makes getApplicationContext return null and loads
        // are skipped.
        sApplicationContext = new WeakReference<>(context);
    }

    static Context getApplicationContext()
    {
        if (sApplicationContext != null)
            return sApplicationContext.get();
        return null;
    }


    /**
     * Called on the loader thread from GalleryItemTask.setData. Null data is not cached, but the
     * message is still posted, so the view receives null for its position.
     */
    static void handleTaskComplete(GalleryItemTask downloadTask) {

        /*
         * Caches the loaded data and notifies the main thread so that
         * the view can be updated.
         */
        if (downloadTask != null) {

            if (downloadTask.getData() != null) {
                GalleryCache.sInstance.addToCache(
                        downloadTask.getPosition(),
                        downloadTask.getData());
            }

            GalleryCache.sInstance.mHandler.obtainMessage(1, downloadTask).sendToTarget();

        }
    }

}
