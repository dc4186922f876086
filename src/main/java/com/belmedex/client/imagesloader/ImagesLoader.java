/*
 * Loads images into ImageViews in two stages. loadImage binds the task to its view and queues a
 * disk-cache lookup on one thread pool, and the worker posts the result back through handleState.
 * On the main thread the handler then either shows the cached bitmap or, on a miss, sends the file
 * (decrypting it first when needed) to a second pool for decoding, whose result is cached and
 * shown. A weak reference stored in the view's tag and the mTasks map keyed by string id are the
 * shared state used to drop stale or duplicate work. init must run before getInstance returns a
 * loader, and the disk cache is initialised in the background.
 */
package com.belmedex.client.imagesloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.imagesloader.task.FSItemImageTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImagesLoader {
    public static final String LOG_TAG = "ImagesLoader";
    /**
     * Message "what" codes posted through handleState and switched on by the main-thread handler;
     * PHOTO_PATH_UPDATED has no case there and falls to the default branch.
     */
    public static final int IMAGE_DECODED = 6;
    public static final int PHOTO_PATH_UPDATED = 5;
    public static final int GET_FROM_DISK_CACHE_COMPLETE = 4;

    /**
     * Idle timeout only for threads above the core size; since each pool's core and maximum sizes
     * are equal, it never shrinks either pool.
     */
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Twice the processor count, used as both core and maximum size of each pool, e.g. 4
     * processors give 8 threads per pool; with unbounded queues neither pool grows past that and
     * extra work waits in its queue.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors() * 2;

    private CoreImages mCoreImages = new CoreImages();

    private final BlockingQueue<Runnable> mFromCacheWorkQueue;
    private final BlockingQueue<Runnable> mDecodeWorkQueue;
    private final Queue<ImageTask> mImageTaskWorkQueue;
    private final ThreadPoolExecutor mFromCacheThreadPool;
    private final ThreadPoolExecutor mDecodeThreadPool;
    private Handler mHandler;

    private ImagesCache mImagesCache;

    private static ImagesLoader sInstance;

    private File mFilesDir;

    private Listener mListener;

    /**
     * Tasks in flight keyed by string id, so a later put under the same id replaces the earlier
     * entry.
     */
    private HashMap<String,ImageTask> mTasks = new HashMap<>();

    public interface Listener
    {
        public void onImageLoaded(String id);
    }

    /**
     * Detaches a task: removes its id from mTasks, clears its view's tag so loadImage and
     * showImage no longer see it as the view's owner, then recycles it. Null is ignored, and
     * removal by id also drops any other task registered under the same id.
     */
    public void recycleTask(final ImageTask task) {
        if (task == null) return;

        mTasks.remove(task.getStringId());

        if (task.getImageView() != null)
            task.getImageView().setTag(R.id.images_loader_tag_id,null);

        task.recycle();
    }

    /**
     * Routes CoreImages callbacks to fileLoaded so a finished decryption goes straight to
     * decoding, then creates the cache, starts disk-cache setup on an AsyncTask, and builds the
     * two pools and the main-thread handler.
     */
    private ImagesLoader(Context context) {
        mContext = context;
        mCoreImages.subscribe();
        CoreImages.Listener coreImagesListener = new CoreImages.Listener() {
            @Override
            public void onImageLoaded(FSItemImageTask task) {
                fileLoaded(task);
            }
        };
        mCoreImages.setListener(coreImagesListener);

        ImagesCache.ImagesCacheParams cacheParams = new ImagesCache.ImagesCacheParams(context,"media/cache");
        cacheParams.setMemCacheSizePercent(0.2f);
        cacheParams.diskCacheEnabled = true;

        mImagesCache = new ImagesCache(cacheParams);

        // Disk cache and files directory are set up off the calling thread, so getFilesDir returns
        // null until this task has run.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);

        mFromCacheWorkQueue = new LinkedBlockingQueue<Runnable>();
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        mImageTaskWorkQueue = new LinkedBlockingQueue<ImageTask>();

        mFromCacheThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mFromCacheWorkQueue);

        // Instantiates a new decode thread pool with the supplied parameters
        mDecodeThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mDecodeWorkQueue);

        // Bound to the main looper, so every state message and every view update in showImage runs
        // on the UI thread whichever pool thread posted it.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                ImageTask task = (ImageTask) msg.obj;

                switch (msg.what) {

                    // A decoded bitmap is wrapped and stored through addBitmapToCache unless the
                    // memory cache already holds that id; after closeCache the cache is null and
                    // the image is only shown. A null decode result shows nothing.
                    case IMAGE_DECODED:
                    {
                        Bitmap image = task.getImage();

                        if (image != null) {
                            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), image);

                            ImagesCache cache = mImagesCache;
                            if (cache != null && cache.getBitmapFromMemCache(task.getStringId()) == null)
                                cache.addBitmapToCache(task.getStringId(), drawable);

                            showImage(task, drawable, false);
                        }
                    }
                    break;

                    // A disk hit is reused from the memory cache when already there, otherwise
                    // wrapped and added to the memory cache only, since it just came from disk.
                    case GET_FROM_DISK_CACHE_COMPLETE:
                    {
                        Bitmap image = task.getImage();
                        if (image != null) {
                            ImagesCache cache = mImagesCache;
                            BitmapDrawable drawable = cache != null ? cache.getBitmapFromMemCache(task.getStringId()) : null;
                            if (drawable == null)
                            {
                                drawable = new BitmapDrawable(mContext.getResources(), image);
                                if (cache != null)
                                    cache.addBitmapToMemCache(task.getStringId(), drawable);
                            }
                            showImage(task, drawable, false);
                        }
                        else {

                            // On a miss only FSItemImageTask can proceed: an encrypted item with a
                            // decrypted file, or a plain item with a local path, goes straight to
                            // decoding; an encrypted item without a decrypted file goes to
                            // CoreImages, whose listener calls fileLoaded when done.
                            try {
                                if (task instanceof FSItemImageTask) {

                                    FSItemImageTask fsImageTask = (FSItemImageTask) task;
                                    if (fsImageTask.getFSItem().is_encrypted) {
                                        if (!TextUtils.isEmpty(fsImageTask.getFSItem().decrypted_file)) {
                                            fileLoaded(fsImageTask);
                                        } else
                                            mCoreImages.decryptFile(fsImageTask);
                                    } else if (!TextUtils.isEmpty(fsImageTask.getFSItem().localPath)) { //not encrypted
                                        fileLoaded(fsImageTask);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception in this hand-off drops the task so its id no
                                // longer blocks later loads.
                                Log.w(LOG_TAG, "Image load failed for " + task.getStringId(), e);
                                recycleTask(task);
                            }
                        }

                    }
                    break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Replaces any earlier instance; must run before getInstance is used, which returns null until
     * then, including by the runnables that reach the cache through it.
     */
    public static void init(Context context)
    {
        sInstance = new ImagesLoader(context);
    }

    public static ImagesLoader getInstance()
    {
        return sInstance;
    }

    public void setListener(Listener l)
    {
        mListener = l;
    }

    /**
     * Called from worker threads; the state becomes Message.what and the task its obj, so
     * handleMessage receives both on the main thread.
     */
    void handleState(ImageTask task, int state) {
        mHandler.obtainMessage(state, task)
                .sendToTarget();
    }

    public ImagesCache getCache() {
        return mImagesCache;
    }

    File getFilesDir()
    {
        return mFilesDir;
    }

    //region disk cache

    private static final int MESSAGE_CLEAR = 0;
    /**
     * Commands for CacheAsyncTask, passed as its first parameter.
     */
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private Context mContext;

    private void initDiskCacheInternal() {

        if (mImagesCache != null) {

            mImagesCache.initDiskCache();

            // The files directory is resolved beside the cache directory and created if it does
            // not exist yet.
            mFilesDir = ImagesCache.getDiskCacheDir(mContext, "media/files");
            if (!mFilesDir.exists())
                mFilesDir.mkdirs();
        }
    }

    private void clearCacheInternal() {
        if (mImagesCache != null) {
            mImagesCache.clearCache();
        }
    }
    private void flushCacheInternal() {
        if (mImagesCache != null) {
            mImagesCache.flush();
        }
    }
    private void closeCacheInternal() {
        if (mImagesCache != null) {
            mImagesCache.close();
            // Clearing the field turns the other internal cache calls into no-ops and makes the
            // handler skip caching after close.
            mImagesCache = null;
        }
    }

    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer command; values matching no case do nothing.
            switch ((Integer)params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    //endregion

    //region load image

    public void loadImage(final ImageTask task)
    {
        // Without a view there is nothing to load into, and the task is not registered.
        if (task.getImageView() == null)
            return;

        // The view's tag holds a weak reference to the task currently bound to it; a different
        // live task found there is recycled, so a reused view stops receiving the old image.
        if (task.getImageView().getTag(R.id.images_loader_tag_id) != null )
        {
            WeakReference<ImageTask> ref = ( (WeakReference<ImageTask>)task.getImageView().getTag(R.id.images_loader_tag_id));
            if ( ref.get() != null ) {

                if (ref.get() != task)  {
                    recycleTask(ref.get());
                }
            }
        }

        // The view is bound to this task before the duplicate check, so on an early return the tag
        // names this task; because the ids match, showImage still accepts the earlier task's
        // result for this view.
        task.getImageView().setTag(R.id.images_loader_tag_id, new WeakReference<ImageTask>(task));

        if (mTasks.containsKey(task.getStringId()))
        {
            ImageTask prevTask = mTasks.get(task.getStringId());

            // another task for the same view is already loading this image
            if (prevTask.getImageView() == task.getImageView() && prevTask != task)
                return;
        }

        while ( inTasks(task));

        // The loop above recycles one other task sharing this view per pass until none remains;
        // then this task is registered under its id and its disk-cache lookup is queued.
        mTasks.put(task.getStringId(),task);

        sInstance.mFromCacheThreadPool.execute(task.getBitmapFromDiskCacheRunnable());
    }

    /**
     * Finds one other task bound to the same view, removes this task's own id entry and recycles
     * the other task (which removes its entry too). It returns straight after changing the map, so
     * the iteration never continues past the change, and the caller loops again.
     */
    private boolean inTasks(ImageTask task)
    {
        for (ImageTask imageTask: mTasks.values())
            if (imageTask.getImageView() == task.getImageView() && task != imageTask)
            {
                mTasks.remove(task.getStringId());
                recycleTask(imageTask);
                return true;
            }
        return false;
    }

    /**
     * Called from the handler and from the CoreImages listener once a local or decrypted file
     * exists; decoding runs on the decode pool and reports IMAGE_DECODED.
     */
    void fileLoaded(ImageTask task)
    {
        mDecodeThreadPool.execute(task.getImageDecodeRunnable());
    }

    void showImage( final ImageTask task, BitmapDrawable drawable, boolean withAnimation)
    {
        //region check for recycle
        boolean recycle = false;
        // If the view's tag now names a task with a different string id, the view has been
        // reassigned, so this result is discarded and the task recycled; a missing tag or cleared
        // reference counts as still current.
        if (task.getImageView() != null){
            if (task.getImageView().getTag(R.id.images_loader_tag_id) != null ) {
                WeakReference<ImageTask> ref = ((WeakReference<ImageTask>)task.getImageView().getTag(R.id.images_loader_tag_id));
                if (ref.get() != null)
                    recycle = !ref.get().getStringId().equals(task.getStringId());
            }
        }


        if (recycle)
        {
            recycleTask(task);
            return;
        }
        //endregion

        ImageView imageView = task.getImageView();
        if (imageView != null) {
            // Blurred previews and animated calls set the drawable directly; all others fade in
            // over 200 ms.
            if (task.withBlur() || withAnimation) {

                imageView.setImageDrawable(drawable);
            } else {

                setImageDrawableAndFadeInWithSelf(imageView, drawable, 200);
            }
        }

        //final image: loading finished
        if (!task.withBlur()) {
            // Only an unblurred image completes the task: it is marked loaded, the listener gets
            // its object id and its entry is removed.
            task.imageLoaded();

            if (mListener != null)
                mListener.onImageLoaded(task.getObjectId());

            mTasks.remove(task.getStringId());
        }
        //blurred preview shown, load the image again without blur

        if (imageView != null && task.withBlur())
        {
            // After a blurred preview the same task is re-registered with blur off and passed
            // through loadImage again, starting from the disk-cache lookup; the second pass then
            // fades from the blurred drawable to the sharp one.
            mTasks.remove(task.getStringId());
            task.setWithBlur(false);
            mTasks.put(task.getStringId(),task);
            loadImage(task);
        }
    }

    /**
     * Cross-fades from whatever the view currently shows, or from transparent when it is empty, to
     * the new drawable; fadeDuration is in milliseconds.
     */
    private void setImageDrawableAndFadeInWithSelf(ImageView imageView, Drawable drawable, int fadeDuration) {
        Drawable tmpDrawable = new ColorDrawable(Color.TRANSPARENT) ;
        if (imageView.getDrawable() != null)
            tmpDrawable = imageView.getDrawable();

        final TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                        tmpDrawable,
                        drawable
                });
        imageView.setImageDrawable(td);
        td.startTransition(fadeDuration);
    }

    //endregion
}
