/*
 * Runs on the decode pool. It decodes the task's local file, sampled to the cache size, then
 * applies blur, exact scaling and EXIF rotation in that order. The result, possibly null, is
 * stored on the task and posted as IMAGE_DECODED. Each step that yields a new bitmap recycles the
 * one it replaces.
 */
package com.belmedex.client.imagesloader.runnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.belmedex.client.App;
import com.belmedex.client.imagesloader.ImageTask;
import com.belmedex.client.imagesloader.ImagesLoader;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.Utils;

public class PhotoDecodeRunnable implements Runnable {

    private static final String LOG_TAG = "ImagesLoader/Decode";

    private ImageTask mTask;

    public PhotoDecodeRunnable( ImageTask task )
    {
        mTask = task;
    }

    @Override
    public void run()
    {
        if (mTask == null)
            return;

        mTask.setCurrentThread(Thread.currentThread());

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        int width = mTask.getWidthForCache();
        int height = mTask.getHeightForCache();
        float orientation = 0.0f;

        // Only files with a JPEG extension are checked; any failure reading EXIF is swallowed and,
        // like orientation values other than 90, 180 or 270, leaves the image unrotated.
        try {
            if (Utils.hasJpegExt(mTask.getLocalFilePath())) {
                ExifInterface exif = new ExifInterface(mTask.getLocalFilePath());
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                    orientation = 180.0F;
                else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                    orientation = 90.0F;
                else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                    orientation = 270.0F;
            }
        }
        catch (Throwable t) {
        }

        //rotated by exif orientation
        if ( orientation == 90.0F || orientation == 270.0F )
        {
            // The target is swapped because rotation happens last: a 300x200 target with a
            // 90-degree tag decodes to 200x300, which rotation turns into 300x200.
            width = mTask.getHeightForCache();
            height = mTask.getWidthForCache();
        }

        //no size given: fall back to the file's own dimensions
        if (width <= 0 || height <= 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the file's dimensions without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mTask.getLocalFilePath(), options);
            width = options.outWidth;
            height = options.outHeight;
        }

        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile (mTask.getLocalFilePath(),  width, height);

        if ( bitmap != null) {
            //region blur
            if (mTask.withBlur()) {
                // The blurred copy replaces the original only when blurring returns a bitmap;
                // otherwise the sharp one continues.
                Bitmap blured = BitmapUtils.blur(App.sApp.get().getApplicationContext(), bitmap);
                if (blured != null) {
                    if (!bitmap.isRecycled())
                        bitmap.recycle();

                    bitmap = blured;
                }
            }
            //endregion

            if (mTask.isSizeFixed() && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                // Only fixed-size tasks are scaled, and only when the sampled decode did not land
                // exactly on the target size.
                Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, width, height);
                if (!scaled.equals(bitmap)) {
                    if (!bitmap.isRecycled())
                        bitmap.recycle();

                    bitmap = scaled;
                }
            }

            if ( orientation != 0.0f )
            {
                Bitmap rotated = BitmapUtils.rotateBitmapInMemory(bitmap, orientation);
                // The original is recycled only when a distinct bitmap came back.
                if (!rotated.equals(bitmap)) {
                    if (!bitmap.isRecycled())
                        bitmap.recycle();

                    bitmap = rotated;
                }
            }
        }

        // A null bitmap is still posted; the handler then shows nothing for it.
        mTask.setImage(bitmap);
        mTask.handleState(ImagesLoader.IMAGE_DECODED);

        mTask.setCurrentThread(null);
        // Clears any interrupt flag before the pool reuses this thread.
        Thread.interrupted();
    }
}
