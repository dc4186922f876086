/*
 * A pool thread for thumbnail loading that opens its own media query cursor when it is created, so
 * each worker reads rows without sharing GalleryCache's cursor. That cursor is closed only when
 * the thread object is finalized.
 */
package com.belmedex.client.video;

import android.database.Cursor;

public class GalleryThread extends Thread
{
    private static final String LOG_TAG = GalleryThread.class.getSimpleName();

    private Cursor mCursor;

    public GalleryThread(Runnable r) {

        super(r);

        mCursor = GalleryCache.getInstance().makeCursor(GalleryCache.getApplicationContext());

    }

    @Override
    public void run() {
        super.run();
    }

    @Override
    protected void finalize() throws Throwable {
        GalleryCache.getInstance().closeCursor(mCursor);
        super.finalize();
    }

    public Cursor getCursor()
    {
        return mCursor;
    }
}
