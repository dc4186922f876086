/*
 * Static helpers that turn image sources into Bitmaps and transform them. They decode files or
 * descriptors at a reduced power-of-two sample size, undo EXIF rotation, scale, center-crop to a
 * square, tint and rasterize drawables, and blur with RenderScript. Most methods catch their own
 * failures and report them by returning null, or the input unchanged in rotateBitmapInMemory, so
 * callers must check results. processAvatar chains the private decodeCurrent and
 * doRotateAndRecycleBitmap, and retries the whole decode once after System.gc when the first
 * attempt yields nothing.
 */
package com.belmedex.client.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import com.belmedex.client.imagesloader.ImagesCache;

import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils {
    private static final String LOG_TAG = "BitmapUtils";
    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts, so blur always applies the strongest
     * blur available.
     */
    private static final float BLUR_RADIUS = 25f;

    private BitmapUtils() {
        
    }
    
    /**
     * Loads the resource, wraps it with DrawableCompat so setTint also works on older platforms,
     * and returns the wrapper, which the caller must use instead of the raw resource drawable.
     */
    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        if (wrappedDrawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate();
            DrawableCompat.setTint(wrappedDrawable, color);
        }
        return wrappedDrawable;
    }

    /**
     * Returns null when either size is zero or negative, or when the ARGB_8888 allocation runs out
     * of memory; otherwise the drawable's bounds are reset to fill the whole bitmap, stretching it
     * to width by height.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, final int width, final int height) {
        Bitmap res = null;
        if (width > 0 && height > 0) {
            try {
                res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(res);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch(OutOfMemoryError e) {
                Log.e(LOG_TAG, "OutOfMemoryError");
            }
        }
        return res;
    }

    /**
     * Draws origin into a new ARGB_8888 bitmap of the requested size with filtering, keeping its
     * density and alpha flag; null comes back for a null or empty source or if creating the bitmap
     * fails.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int scaledWidth, int scaledHeight) {
        if (origin == null ||
                origin.getWidth() == 0 || origin.getHeight() == 0) {
            return null;
        }
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(
                    scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            newBitmap.setDensity(origin.getDensity());
            // Bitmap.setHasAlpha exists only from API 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                newBitmap.setHasAlpha(origin.hasAlpha());
            }
            Matrix matrix = new Matrix();
            // Each axis is scaled independently, so the aspect ratio is not kept: a 200x100 source
            // scaled to 100x100 gets scaleX 0.5 and scaleY 1.0.
            float scaleX = (float) scaledWidth / origin.getWidth();
            float scaleY = (float) scaledHeight / origin.getHeight();
            matrix.setScale(scaleX, scaleY);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(origin, matrix,
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        } catch (Exception e) {

        }
        return newBitmap;
    }
    
    /**
     * Returns a new rotated bitmap, or the same b if the rotation throws or runs out of memory; b
     * itself is not recycled.
     */
    public static Bitmap rotateBitmapInMemory(Bitmap b, float degrees) {
        try {
	        Matrix matrix = new Matrix();
	        matrix.postRotate(degrees);
	        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	
        } catch (Exception | OutOfMemoryError e) {
        }
    	 
        return b;
    }
    
    /**
     * Reads the EXIF orientation of filePath and turns b upright; flipped or unknown orientations
     * leave b unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap b, String filePath) {
    	if(b == null) return null;
        try {
	        ExifInterface exif = new ExifInterface(filePath);
	        
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
	                ExifInterface.ORIENTATION_NORMAL);
		    switch (orientation) {
	    	    case ExifInterface.ORIENTATION_ROTATE_270:
	    	    	b = rotateBitmapInMemory(b, 270);
	        	    break;
	    	    case ExifInterface.ORIENTATION_ROTATE_180:
	    	    	b = rotateBitmapInMemory(b, 180);
	        	    break;
	    	    case ExifInterface.ORIENTATION_ROTATE_90:
	    	    	b = rotateBitmapInMemory(b, 90);
	        	    break;
        	}
	    
        } catch (IOException e) {
        	
        	// An unreadable EXIF file yields null rather than the unrotated bitmap.
        	e.printStackTrace();
        	return null;
        }
    	 
        return b;
    }

    /**
     * Center-crops src to a square and scales it to edge by edge pixels; null comes back for a
     * null src or if creating the bitmap fails.
     */
    public static Bitmap makeSquareBitmap(Bitmap src, int edge) {
        int sl, dl, st, dt;
        Bitmap newBitmap = null;
        if (src != null) {
            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                newBitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
                newBitmap.setDensity(src.getDensity());
                newBitmap.setHasAlpha(src.hasAlpha());
                // crop the centered square of the source
                if (src.getWidth() > src.getHeight()) {
                    // For a 400x300 source, sl is 50 and the side is 300, giving the source
                    // rectangle from 50,0 to 350,300.
                    sl = (src.getWidth() - src.getHeight()) / 2;
                    st = 0;
                    dl = dt = src.getHeight();
                } else if (src.getWidth() < src.getHeight()) {
                    sl = 0;
                    st = (src.getHeight() - src.getWidth()) / 2;
                    dl = dt = src.getWidth();
                } else {
                    sl = st = 0;
                    dl = src.getWidth();
                    dt = src.getHeight();
                }
                Rect rectSrc = new Rect(sl, st, sl + dl, st + dt);
                Rect rectDst = new Rect(0, 0, edge, edge);
                Canvas canvas = new Canvas(newBitmap);
                canvas.drawBitmap(src, rectSrc, rectDst, paint);
            } catch (Exception e) {
            }
        }
        return newBitmap;
    }

    /**
     * Decodes in two passes: the first fills only outWidth and outHeight, which
     * calculateInSampleSize turns into a sample size, and the second decodes the pixels at that
     * reduction; a failed decode gives null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap res = null;
        try {
            res = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * Doubles the sample size while half the image divided by it still exceeds the request on
     * either side, so the result is always a power of two, and 1 when the image already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // With 4000x3000 and a 960x960 request, the halves are 2000 and 1500; at 2 the width
            // half is still 1000, so the loop stops at 4, and 1000x750 keeps the width above 960,
            // so 4 is returned.
            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            // Backs off one step when both sides would end up smaller than requested.
            if ((height / inSampleSize) < reqHeight && (width / inSampleSize) < reqWidth) {
                Log.d("compress", "inSampleSize");
                inSampleSize /= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Same two-pass decode as decodeSampledBitmapFromFile, but reading from a descriptor and
     * without catching decode failures.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd,
            final int imageWidth, final int imageHeight, ImagesCache mImageCache) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * True from API 17, the same check blur makes before running RenderScript.
     */
    @SuppressLint("NewApi")
    public static boolean isBlurSupported() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Blurs a copy of src and returns the result, leaving src untouched; returns null below API
     * 17, on memory exhaustion or on any other failure.
     */
    @SuppressLint("NewApi")
    public static Bitmap blur(Context context, Bitmap src) {
        Bitmap dest;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RenderScript rs = null;
            try {
            	// The mutable copy feeds the input allocation and also serves as the template for
            	// dest, which receives the blurred pixels.
            	Bitmap srcMutable = src.copy(src.getConfig(), true);
                dest = Bitmap.createBitmap(srcMutable);
                rs = RenderScript.create(context);
                ScriptIntrinsicBlur intrBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                Allocation inBmp = Allocation.createFromBitmap(rs, srcMutable);
                Allocation outBmp = Allocation.createFromBitmap(rs, dest);
                intrBlur.setRadius(BLUR_RADIUS);
                intrBlur.setInput(inBmp);
                intrBlur.forEach(outBmp);
                outBmp.copyTo(dest);
                inBmp.destroy();
                outBmp.destroy();
                intrBlur.destroy();
                return dest;
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {                
            } finally {
                // The RenderScript context is released on every path, including the failures that
                // return null.
                if (rs != null) rs.destroy();
            }
        }
        return null;
    }
    
    /**
     * Decodes an avatar image through decodeCurrent and, if that yields null, requests garbage
     * collection and tries exactly once more.
     */
    public static Bitmap processAvatar(String path) {

        Bitmap bitmap = decodeCurrent(path);
        if(bitmap == null) {
            System.gc();
            bitmap = decodeCurrent(path);   
        }
        return bitmap;
    }

    
    /**
     * Reads the EXIF rotation only for paths Utils.hasJpegExt accepts, ignoring any read error,
     * then decodes the file sampled toward 960x960 and rotates the result when the tag asks for
     * 90, 180 or 270 degrees.
     */
    private static Bitmap decodeCurrent(String path) {
        float rotation = 0;
        try {
            if(Utils.hasJpegExt(path)) {
                ExifInterface exif = new ExifInterface(path);
                int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (rotate) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                }
            }
        } catch ( Throwable throwable ) {
        }

        Bitmap bitmap = null;
        try {
            bitmap = ImageResizer.decodeSampledBitmapFromFile(path,
                    960, 960, null);
        } catch (OutOfMemoryError E) {
        } catch (Exception E) {
            bitmap = null;
        }
        if(bitmap != null && rotation != 0) {
            bitmap = doRotateAndRecycleBitmap(bitmap, rotation);
        }
        return bitmap;
    }
    
    /**
     * Rotates into a new bitmap, retrying once after System.gc when memory runs out; a non-memory
     * exception returns null at once without recycling the input.
     */
    private static Bitmap doRotateAndRecycleBitmap(Bitmap bitmap, float rotation) {
      Bitmap rotate = null;
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);

      int w = bitmap.getWidth();
      int h = bitmap.getHeight();

      try {
        rotate = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
      } catch (OutOfMemoryError e) {
      } catch (Exception e) {
    	  return null;
      }
      if (rotate == null) {
    	  System.gc();
          try {
              rotate = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            	return null;
            }
		
      }

     // The input is recycled even if both attempts failed, so callers must keep only the returned
     // bitmap, which may be null.
     if(!bitmap.isRecycled()) bitmap.recycle();

     return rotate;
    }

}
