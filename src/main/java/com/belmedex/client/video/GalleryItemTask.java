package com.belmedex.client.video;

import com.belmedex.client.video.views.GalleryItemView;

import java.lang.ref.WeakReference;

/**
 * One thumbnail load for a cursor position. The view is held weakly so it can be collected; a null
 * view tells the loader to stop.
 */
public class GalleryItemTask {

    // A weak reference to the view that this task is trying to populate
    private WeakReference<GalleryItemView> mViewWeakRef;

    // The Runnable that loads the thumbnail
    private Runnable mThumbnailRunnable;

    private GalleryItemData mData;

    private int mId;

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getId() {
        return mId;
    }

    public Runnable getThumbnailRunnable(){
        return mThumbnailRunnable;
    }

    public int getPosition() {
        return mPosition;
    }

    // The cursor position of the video
    private int mPosition;

    /**
     * Set by the runnable when it starts and cleared when it ends, so removeThumbnailLoad can
     * interrupt the thread doing the load.
     */
    public  void setDownloadThread(Thread thread) {
        this.mThreadThis = thread;
    }

    public Thread getDownloadThread() {
        return mThreadThis;
    }

    private Thread mThreadThis;

    /**
     * The constructor for a GalleryItemTask. Initializes all of the fields.
     *
     * @param position The position of the video within the dataset.
     */
    public GalleryItemTask(int position, GalleryItemView view) {

        // Sets the thumbnail position
        mPosition = position;

        // Sets the weak reference to the view.
        mViewWeakRef = new WeakReference<>(view);

        mThumbnailRunnable = new ThumbnailRunnable(this);

    }

    /**
     * The loader thread uses this method to set the loaded item data.
     *
     * @param data The loaded item data.
     */
    public void setData(GalleryItemData data) {
        // mData must be assigned first, because handleTaskComplete reads it and caches it on the
        // calling thread.
        mData = data;
        GalleryCache.handleTaskComplete(this);
    }

    /**
     * Return the loaded item data
     *
     * @return The loaded item data
     */
    public GalleryItemData getData() {

        return mData;
    }

    /**
     * Replaces the view this task populates; null detaches the task from its view.
     */
    public void setView(GalleryItemView localView)
    {
        mViewWeakRef = new WeakReference<>(localView);
    }

    public GalleryItemView getView() {
        return mViewWeakRef != null ? mViewWeakRef.get() : null;
    }

}
