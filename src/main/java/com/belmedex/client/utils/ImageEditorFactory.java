/*
 * Loads, downsamples, rotates, crops and re-encodes image files on Android. Loading takes two
 * passes: a bounds-only decode reads the original size, then a sampled decode lets BitmapFactory
 * shrink the image by a power of two, and exact Bitmap scaling follows. reduceImagesBySide is the
 * batch path: it refreshes the shared editorDirectory, gives each input its own timestamped
 * subfolder, and calls reduceImageBySide. That method loads through loadWithRequiredSize, resizes
 * through getAdjustedSizeForSide and rescaleImage, and writes through saveImage. All file output
 * goes through saveImage, which also carries the EXIF orientation tag over to JPEG files; Size and
 * ScaledBitmapInfo are plain mutable holders passed between these steps.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageEditorFactory {
    protected static String TAG = "ImageEditorFactory";
    protected final static String EDITOR_IMAGES_FOLDER = ".editor_images";
    /**
     * Shared working folder for resized copies; it stays "" until updateEditableDir succeeds and
     * keeps its previous value when every attempt there fails.
     */
    public static String editorDirectory = "";

    /**
     * Tries three locations in order: the fixed folder under the temp folder, then any existing
     * sibling accepted by findTempDir, then a new folder suffixed with the current millisecond
     * time. It gives up silently, leaving editorDirectory untouched, if the last one cannot be
     * made.
     */
    public static void updateEditableDir(Context context) {
        String caches_folder = FilesUtils.getTempFilesFolder(context);
        String uniq_folder = caches_folder + "/" + EDITOR_IMAGES_FOLDER;
        if (!makeDirectory(uniq_folder)) {
            uniq_folder = findTempDir(EDITOR_IMAGES_FOLDER, caches_folder);
            if (uniq_folder.isEmpty()) {
                uniq_folder = caches_folder + "/" + EDITOR_IMAGES_FOLDER + "_" + System.currentTimeMillis();
                if (!makeDirectory(uniq_folder)) {
                    return;
                }
            }
        }
        editorDirectory = uniq_folder;
    }

    /**
     * Sampling always uses the long-side rule with limit as the target, whatever side says; the
     * final size then comes from the original dimensions through reduceImageSizeBySide. Example:
     * 4000x3000, maxSize 2000, limit 1600, side false: it samples by 2 to 2000x1500, targets
     * 1600x1200, and rescales. It returns false on a missing file, out-of-memory, a failed decode,
     * an unreadable EXIF or a failed save.
     */
    public static boolean reduceImageBySide(String sourceFile, String destFile, int maxSize, int limit, int quality, boolean side) {
        ScaledBitmapInfo scaledBitmapInfo;
        try {
            scaledBitmapInfo = loadWithRequiredSize(sourceFile, limit, false);
        } catch (FileNotFoundException ex) {
            return false;
        } catch (OutOfMemoryError ex2) {
            return false;
        }
        if (scaledBitmapInfo == null || scaledBitmapInfo.image == null) {
            Log.e(TAG, "Unable to open file: " + sourceFile);
            return false;
        } else {
            ExifInterface exif = null;
            scaledBitmapInfo.image = reduceImageSizeBySide(scaledBitmapInfo.image, scaledBitmapInfo.originalWidth, scaledBitmapInfo.originalHeight, maxSize, limit, side);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // The extension includes the dot, so only a name ending in ".png" (any case) gives
            // PNG; everything else is written as JPEG.
            String file_ext = getFileExt(destFile);
            if (file_ext.toLowerCase().equals(".png")) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                try {
                    // Source EXIF is read only for JPEG output, because saveImage copies the
                    // orientation tag only into JPEG files.
                    exif = new ExifInterface(sourceFile);
                } catch (IOException e) {
                    Log.e(TAG, "reduceImageBySide: ExifInterface failed: " + e);
                    return false;
                }
            }

            return saveImage(destFile, scaledBitmapInfo.image, format, quality, exif);
        }
    }

    /**
     * The result has one entry per input, in the same order: the resized path on success, or the
     * untouched input path when the subfolder or the resize fails. Callers can therefore use the
     * list directly without checking which files changed.
     */
    public static ArrayList<String> reduceImagesBySide(ArrayList<String> files, int maxSize, int limit, int quality, Context context, boolean side) {
        updateEditableDir(context);
        ArrayList<String> result = new ArrayList<>();
        for (String file : files) {
            String file_name = getFileName(file);
            // A per-file subfolder keeps the original file name for the output, so inputs from
            // different folders that share a name do not overwrite each other.
            String file_folder = editorDirectory + "/" + file_name + "_" + System.currentTimeMillis();
            if (!makeDirectory(file_folder)) {
                result.add(file);
                continue;
            }
            String resizedPath = file_folder + "/" + file_name;
            if (reduceImageBySide(file, resizedPath, maxSize, limit, quality, side)) {
                result.add(resizedPath);
            } else {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Throws FileNotFoundException up front when the path does not exist. It can still return null
     * when the file exists but BitmapFactory cannot decode it.
     */
    @Nullable
    public static Bitmap loadOriginalFile(String originalFilePath, BitmapFactory.Options options) throws OutOfMemoryError, FileNotFoundException {
        File f = new File(originalFilePath);
        if (!f.exists()) {
            throw new FileNotFoundException("File not exists: " + originalFilePath);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(originalFilePath, options);

        return bitmap;
    }


    /**
     * Full-resolution decode in ARGB_8888; large files can raise OutOfMemoryError, which is passed
     * on to the caller.
     */
    @Nullable
    public static Bitmap loadOriginalFile(String originalFilePath) throws OutOfMemoryError, FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return loadOriginalFile(originalFilePath, options);
    }

    /**
     * The result keeps the original dimensions from the bounds pass alongside a bitmap that may be
     * smaller by the chosen sample factor. Its image is null if the second decode fails. An empty
     * path is rejected before touching the file system.
     */
    public static ScaledBitmapInfo loadWithRequiredSize(String originalFilePath, int requiredSize, boolean shortSide) throws OutOfMemoryError, FileNotFoundException {
        ScaledBitmapInfo scaledBitmapInfo = new ScaledBitmapInfo();
        File f = new File(originalFilePath);
        if (originalFilePath.isEmpty() || !f.exists()) {
            throw new FileNotFoundException("File not exists: " + originalFilePath);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(originalFilePath, options);
        scaledBitmapInfo.originalWidth = options.outWidth;
        scaledBitmapInfo.originalHeight = options.outHeight;

        // The bounds pass has filled outWidth/outHeight, which getInSampleSize needs;
        // inJustDecodeBounds must be cleared afterwards or the second decode would again return no
        // pixels.
        options.inSampleSize = getInSampleSize(options, requiredSize, shortSide);
        options.inJustDecodeBounds = false;
        scaledBitmapInfo.image = BitmapFactory.decodeFile(originalFilePath, options);

        return scaledBitmapInfo;
    }

    /**
     * No existence check and no bounds pass: the caller supplies the sample factor, and a failed
     * decode yields null.
     */
    public static Bitmap loadWithInSampleSize(String originalFilePath, int inSampleSize) throws OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(originalFilePath, options);
    }

    /**
     * Draws the image rotated about its centre onto a canvas sized to the rotated bounding box.
     * Example: 400x300 at 90 degrees gives a 300x400 canvas, with the image drawn at (-50, 50)
     * before the canvas rotation maps it inside. If the new bitmap cannot be allocated, the
     * original is returned unrotated.
     */
    public static Bitmap rotateImage(Bitmap image, float angeInDegrees) throws OutOfMemoryError {
        double radians = Math.toRadians(angeInDegrees);
        int w = image.getWidth();
        int h = image.getHeight();
        int newWidth = (int) (h * Math.abs(Math.sin(radians)) + w * Math.abs(Math.cos(radians)));
        int newHeight = (int) (w * Math.abs(Math.sin(radians)) + h * Math.abs(Math.cos(radians)));
        float px = (newWidth - w) / 2.0f;
        float py = (newHeight - h) / 2.0f;
        Bitmap rotated;
        try {
            rotated = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "rotateImage: createBitmap failed: " + e);
            return  image;
        }

        Canvas canvas = new Canvas(rotated);
        canvas.rotate(angeInDegrees, newWidth / 2.0f, newHeight / 2.0f);
        canvas.drawBitmap(image, px, py, new Paint());
        return rotated;
    }

    /**
     * Maps an EXIF orientation to a single rotation: 180 for ROTATE_180 and FLIP_VERTICAL, 90 for
     * TRANSPOSE and ROTATE_90, -90 for TRANSVERSE and ROTATE_270. No mirroring is applied, and
     * NORMAL, null input and unlisted values return the same bitmap. Out-of-memory during the copy
     * is logged and rethrown.
     */
    public static Bitmap rotateImageToNormal(Bitmap image, int orientation) throws OutOfMemoryError {
        if (image == null) {
            return image;
        }
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return image;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return image;


        }
        try {
            // Passing true turns on bilinear filtering; the rotated copy gets swapped dimensions
            // for the 90 and -90 cases.
            return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "rotateImageToNormal: createBitmap failed: " + ex);
            throw ex;
        }
    }

    /**
     * Returns false without writing anything when there is nothing to rotate (undefined, normal or
     * horizontal-flip orientation). Otherwise it decodes the full image, so the caller must expect
     * OutOfMemoryError as well as IOException.
     */
    public static boolean rotateImageToNormal(String sourceFile, String destFile, int quality, @Nullable ExifInterface exif) throws IOException, OutOfMemoryError {
        ExifInterface exifInterface = exif;
        if (exifInterface == null) {
            exifInterface = new ExifInterface(sourceFile);
        }
        int attr_orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (attr_orientation == ExifInterface.ORIENTATION_UNDEFINED || attr_orientation == ExifInterface.ORIENTATION_NORMAL || attr_orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
            return false;
        }

        Bitmap bitmap = loadOriginalFile(sourceFile);
        Bitmap rotated = rotateImageToNormal(bitmap, attr_orientation);

        // No EXIF is passed, so the orientation tag is not copied into the output; copying it
        // would make viewers rotate the already upright pixels a second time.
        return saveImageAsJpeg(rotated, destFile, quality, null);
    }

    public static boolean rotateImageToNormal(String sourceFile, String destFile, int quality) throws IOException, OutOfMemoryError {
        return rotateImageToNormal(sourceFile, destFile, quality, null);
    }

    public static boolean saveImageAsJpeg(Bitmap bitmap, String destFile, int quality, @Nullable ExifInterface exif) {
        return saveImage(destFile, bitmap, Bitmap.CompressFormat.JPEG, quality, exif);
    }

    public static boolean saveImageAsPng(Bitmap bitmap, String destFile) {
        return saveImage(destFile, bitmap, Bitmap.CompressFormat.PNG, 100, null);
    }

    /**
     * The caller's options control the decode, for example a sample size; the output is always
     * JPEG with the source's orientation tag copied.
     */
    public static boolean resaveImageWithOptions(String sourceFile, String destFile, BitmapFactory.Options options, int quality) {
        Bitmap bitmap;
        try {
            bitmap = loadOriginalFile(sourceFile, options);
        } catch (OutOfMemoryError | FileNotFoundException ex) {
            Log.e(TAG, "resaveImageWithOptions: loadOriginalFile failed: " + ex);
            return false;
        }
        ExifInterface exif;
        try {
            exif = new ExifInterface(sourceFile);
        } catch (IOException e) {
            Log.e(TAG, "resaveImageWithOptions: ExifInterface failed: " + e);
            return false;
        }

        return saveImageAsJpeg(bitmap, destFile, quality, exif);
    }

    /**
     * Returns the pixels inside rect, in original-image coordinates. BitmapRegionDecoder only
     * exists from API 10, so older devices decode the whole file and crop it, which needs far more
     * memory. The region decoder is recycled on both the success and the out-of-memory path.
     */
    public static Bitmap loadTile(String filePath, Rect rect) throws IOException, OutOfMemoryError {
        Bitmap tile;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            Bitmap bitmap = loadOriginalFile(filePath);

            try {
                tile = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "loadTile: createBitmap failed: " + ex);
                throw ex;
            }
            if (tile == null) {
                Log.e(TAG, "Unable to make tile from rect: " + rect.left + "x" + rect.top + " size: " + rect.width() + "x" + rect.height());
                return null;
            }
        } else {
            BitmapRegionDecoder decoder;
            try {
                decoder = BitmapRegionDecoder.newInstance(filePath, false);
            } catch (IOException e) {
                Log.e(TAG, "Unable to open file: " + filePath);
                throw e;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                tile = decoder.decodeRegion(rect, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Not enough memory for file: " + filePath);
                decoder.recycle();
                throw e;
            }

            decoder.recycle();
        }

        return tile;
    }

    /**
     * Text after the last '/', e.g. "/a/b/c.jpg" gives "c.jpg"; without a slash the input comes
     * back whole.
     */
    public static String getFileName(String file) {
        int k = file.lastIndexOf("/");
        if (k == -1) {
            return file;
        }
        k++;
        return file.substring(k, file.length());
    }

    /**
     * Keeps the dot, e.g. "c.jpg" gives ".jpg". With no dot at all it returns the whole input, not
     * an empty string. The dot is searched across the full path, so "/dir.v2/photo" gives
     * ".v2/photo".
     */
    public static String getFileExt(String file) {
        int k = file.lastIndexOf(".");
        if (k == -1) {
            return file;
        }
        return file.substring(k, file.length());
    }

    /**
     * new_ext must carry its own dot: ("a.jpg", ".png") gives "a.png", and ("a", ".png") gives
     * "a.png".
     */
    public static String changeFileExt(String file, String new_ext) {
        int k = file.lastIndexOf(".");
        if (k == -1) {
            return file+new_ext;
        }
        return file.substring(0, k)+new_ext;
    }

    /**
     * Returns true when anything already exists at the path or mkdirs succeeds; parent folders are
     * created as needed.
     */
    public static boolean makeDirectory(String folder) {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e(TAG, "Unable to create folder: " + folder);
                return false;
            }
        }
        return true;
    }

    /**
     * Samples using the smaller requested side, so the decoded bitmap is still at least roughly
     * that size before the exact centre crop.
     */
    @Nullable
    public static Bitmap getCroppedRectImageFromFile(String sourceFile, int reqWidth, int reqHeight, boolean shortSide) throws OutOfMemoryError, FileNotFoundException {
        int reqSize;
        if (reqWidth < reqHeight) {
            reqSize = reqWidth;
        } else {
            reqSize = reqHeight;
        }
        ImageEditorFactory.ScaledBitmapInfo scaledBitmapInfo = ImageEditorFactory.loadWithRequiredSize(sourceFile, reqSize, shortSide);
        if (scaledBitmapInfo.image == null) {
            Log.e(TAG, "Unable to open file: " + sourceFile);
            return null;
        }

        return getCroppedRectImageFromBitmap(scaledBitmapInfo.image, reqWidth, reqHeight);
    }

    /**
     * Scales the bitmap to cover the request, then cuts out the centred reqWidth x reqHeight part.
     * Example: 800x600 to 200x200 scales to 267x200, then crops from x = (int)(67/2) = 33, y = 0.
     * On out-of-memory it returns the unscaled source or the scaled but uncropped bitmap, so the
     * result size is not guaranteed.
     */
    @Nullable
    public static Bitmap getCroppedRectImageFromBitmap(Bitmap sourceBitmap, int reqWidth, int reqHeight) {
        Bitmap bitmap = sourceBitmap;
        Size sourceSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        Size requiredSize = new Size(reqWidth, reqHeight);
        Size newSize = getAdjustedSizeForRectCrop(sourceSize, requiredSize);
        Bitmap resizedBitmap;
        try {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, newSize.width, newSize.height, true);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "getCroppedRectImageFromBitmap: createScaledBitmap failed: " + ex);
            return bitmap;
        }

        int x = 0, y = 0;
        if (newSize.width != reqWidth) {
            x = (int) ((newSize.width - reqWidth) / 2f);
        }
        if (newSize.height != reqHeight) {
            y = (int) ((newSize.height - reqHeight) / 2f);
        }
        try {
            bitmap = Bitmap.createBitmap(resizedBitmap, x, y, reqWidth, reqHeight);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "getCroppedRectImageFromBitmap: createBitmap failed: " + ex);
            return resizedBitmap;
        }

        return bitmap;
    }

    /**
     * Reads only the header, with no pixel memory used; for an undecodable file BitmapFactory
     * reports -1 for both sides.
     */
    public static Size getImageSizeFromFile(String sourceFile) {
        int originalWidth, originalHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(sourceFile, options);
        originalWidth = options.outWidth;
        originalHeight = options.outHeight;

        return new Size(originalWidth, originalHeight);
    }

    /**
     * Mutable width/height pair; the copy constructor lets the size helpers work on a copy instead
     * of changing the caller's object.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        public Size(Size src) {
            width = src.width;
            height = src.height;
        }
    }

    /**
     * originalWidth/originalHeight describe the file, while image may be smaller by the sample
     * factor; size decisions use the former.
     */
    public static class ScaledBitmapInfo {
        public Bitmap image = null;
        public int originalWidth = 0;
        public int originalHeight = 0;
    }
    
    /**
     * Shrinks only, keeping the aspect ratio: first the height to fit, then the width, with
     * truncation. Example: 4000x3000 into 1000x1000 gives 1333x1000 after the height step and
     * 1000x750 after the width step. Sizes already inside the request come back unchanged.
     */
    public static Size getAdjustedProportionalSize(Size size, Size reqSize) {
        Size out = new Size(size);
        if (out.height > reqSize.height) {
            float coefficient = (float)out.height / (float)reqSize.height;
            if (coefficient > 0.0f) {
                out.height = reqSize.height;
                out.width = (int) (out.width / coefficient);
            }
        }
        if (out.width > reqSize.width) {
            float coefficient = (float)out.width / (float)reqSize.width;
            if (coefficient > 0.0f) {
                out.width = reqSize.width;
                out.height = (int) (out.height / coefficient);
            }
        }
        return out;
    }

    /**
     * Enlarges only, along the shorter side of the request. For a wide request the height is
     * raised, e.g. 300x200 to 1000x400 gives 600x400; for a tall request the width is raised. A
     * square request, or a size already large enough on that side, comes back unchanged.
     */
    public static Size getAdjustedProportionalSizeUpscale(Size size, Size reqSize) {
        Size out = new Size(size);
        if (reqSize.height < reqSize.width && out.height < reqSize.height) {
            float coefficient = (float)out.height / (float)reqSize.height;
            if (coefficient > 0.0f) {
                out.height = reqSize.height;
                out.width = (int) (out.width / coefficient);
            }
        }
        if(reqSize.width < reqSize.height && out.width < reqSize.width) {
            float coefficient = (float)out.width / (float)reqSize.width;
            if (coefficient > 0.0f) {
                out.width = reqSize.width;
                out.height = (int) (out.height / coefficient);
            }
        }
        return out;
    }

    /**
     * Scales so that the result covers the request, with the limiting side equal to it, rounding
     * to nearest. Example: 800x600 to 200x200 gives 267x200.
     */
    private static Size getAdjustedSizeForRectCrop(Size sourceSize, Size reqSize) {
        Size newSize = new Size(sourceSize);
        if(sourceSize.width == reqSize.width && sourceSize.height == reqSize.height) return newSize;
        // Compares aspect ratios by cross-multiplying in long arithmetic, avoiding both float
        // division and int overflow. A source at least as wide as the request matches heights; a
        // taller one matches widths, e.g. 600x800 to 200x200 gives 200x267.
        if((long)sourceSize.width * reqSize.height >= (long)reqSize.width * sourceSize.height) {
            float coefficient = (float)newSize.height / (float)reqSize.height;
            // A zero source side gives a zero coefficient; returning early avoids dividing by it.
            if(coefficient == 0.0f) return newSize;
            newSize.height = reqSize.height;
            newSize.width = (int)(((float)newSize.width) / coefficient + 0.5f);
        } else {
            float coefficient = (float)newSize.width / (float)reqSize.width;
            if(coefficient == 0.0f) return newSize;
            newSize.width = reqSize.width;
            newSize.height = (int)(((float)newSize.height) / coefficient + 0.5f);
        }
        return newSize;
    }

    // The side is compared against maxSize, but scaled down to limit
    private static Size getAdjustedSizeForSide(Size sourceSize, int maxSize, int limit, boolean shortSide) {
        Size newSize = new Size(sourceSize);
        final int min_size = Math.min(sourceSize.width, sourceSize.height);
        int new_min_size = min_size;
        final int max_size = Math.max(sourceSize.width, sourceSize.height);
        int new_max_size = max_size;

        if (shortSide) {
            if (min_size > maxSize) {
                float coefficient = (float) min_size / (float)limit;
                if(coefficient == 0.0f) return newSize;
                new_min_size = limit;
                new_max_size = (int)((float)max_size / coefficient + 0.5f);
            }
        } else {
            if (max_size > maxSize) {
                float coefficient = (float) max_size / (float)limit;
                if(coefficient == 0.0f) return newSize;
                new_max_size = limit;
                new_min_size = (int)((float)min_size / coefficient + 0.5f);
            }
        }
        // Short and long sides are computed without orientation, then put back: portrait gets the
        // short side as width, while landscape and square get it as height.
        if(sourceSize.width < sourceSize.height) {
            newSize.width = new_min_size;
            newSize.height = new_max_size;
        } else {
            newSize.width = new_max_size;
            newSize.height = new_min_size;
        }

        return newSize;
    }

    /**
     * Draws the whole bitmap through a scale matrix into a new ARGB_8888 bitmap with filtering,
     * anti-aliasing and dithering, keeping the source density and alpha flag. Null or zero-sized
     * input, or a failed allocation, returns the input as it is.
     */
    private static Bitmap rescaleImage(Bitmap bitmap, int new_width, int new_height) {
        if(bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return bitmap;

        Bitmap out_bitmap;
        try {
            out_bitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "rescaleImage: createBitmap failed: " + ex);
            return bitmap;
        }
        out_bitmap.setDensity(bitmap.getDensity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // setHasAlpha exists only from API 12, so older devices keep the new bitmap's default
            // alpha flag.
            out_bitmap.setHasAlpha(bitmap.hasAlpha());
        }

        // "RECREATE" THE NEW BITMAP
        Matrix matrix = new Matrix();
        matrix.setScale((float) new_width / bitmap.getWidth(), (float) new_height / bitmap.getHeight());
        Canvas canvas = new Canvas(out_bitmap);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out_bitmap;
    }

    /**
     * The target comes from the original file dimensions, but the test uses the already sampled
     * bitmap. If sampling already made it small enough, it is returned as is. Example: 4000x3000,
     * limit 1600, side true samples to 2000x1500, which fits the 2133x1600 target, so it is not
     * rescaled.
     */
    private static Bitmap reduceImageSizeBySide(Bitmap bitmap, int image_width, int image_height, int maxSize, int limit, boolean side) {
        Size newSize = getAdjustedSizeForSide(new Size(image_width, image_height), maxSize, limit, side);
        if(bitmap.getWidth() <= newSize.width && bitmap.getHeight() <= newSize.height) return bitmap;

        return rescaleImage(bitmap, newSize.width, newSize.height);
    }

    /**
     * Opens, compresses and closes the file. A failed compression deletes the partial file. For
     * JPEG with source EXIF it then reopens the written file and copies only the orientation tag.
     * Any failure returns false, and a missing source orientation is simply skipped.
     */
    private static boolean saveImage(String destFile, Bitmap image, Bitmap.CompressFormat format, int quality, @Nullable ExifInterface exif) {
        if(image == null) {
            Log.e(TAG, "Image is null!");
            return false;
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(destFile);
        } catch (FileNotFoundException ignored) {
            return false;
        }

        if (!image.compress(format, quality, output)) {
            Log.e(TAG, "Compression failed for quality: " + quality + "; format: " + format.toString());
            try {
                output.close();
            } catch (IOException ignored) {
            }
            new File(destFile).delete();
            return false;
        }
        try {
            output.close();
        } catch (IOException e) {
            return false;
        }

        // Bitmap.compress writes only pixel data, so the orientation tag is added afterwards to
        // keep viewers rotating the image as they did for the source.
        if(exif != null && format == Bitmap.CompressFormat.JPEG) {
            ExifInterface newExif;
            try {
                newExif = new ExifInterface(destFile);
            } catch (IOException e) {
                Log.e(TAG, "ExifInterface failed: " + e);
                return false;
            }
            if (exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                try {
                    newExif.saveAttributes();
                } catch (IOException e) {
                    Log.e(TAG, "ExifInterface save failed: "+e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a power of two for BitmapFactory. It is 1 for a non-positive reqSize or when both
     * sides already fit. Long-side example: 5000x1000 with reqSize 1000 halves to 2500x500; 2500 >
     * 1000 gives 2, 1250 > 1000 gives 4, and 625 stops the loop, so the decode is 1250x250.
     */
    private static int getInSampleSize(BitmapFactory.Options options, int reqSize, boolean shortSide) {
        int inSampleSize = 1;
        if (reqSize <= 0) {
            Log.e(TAG, "Wrong max size " + reqSize + " for sampleSize");
            return inSampleSize;
        }

        if (options.outWidth <= reqSize && options.outHeight <= reqSize) {
            return inSampleSize;
        }

        final int height = options.outHeight / 2;
        final int width = options.outWidth / 2;

        if (shortSide) {
            // Both loops compare half of each bound, integer-divided, against reqSize. This branch
            // keeps both sides at or above reqSize. Example 4000x3000, reqSize 1000: it gives 2
            // (2000x1500).
            while (height / inSampleSize >= reqSize && width / inSampleSize >= reqSize) {
                inSampleSize *= 2;
            }
        } else {
            // Doubles while either halved side still exceeds reqSize, so the decoded long side
            // ends near reqSize rather than far below it.
            while (height / inSampleSize > reqSize || width / inSampleSize > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Looks for an existing folder named after the given one with a long numeric suffix
    private static String findTempDir(final String folder, String path) {
        // Digits anywhere in the name count, e.g. ".editor_images_12345678" has 8 and is accepted.
        // The first match in listFiles order is returned, and "" comes back when nothing matches
        // or the folder cannot be listed.
        File cacheDir = new File(path);
        File[] dirs = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().contains(folder)) {
                    String numeric_name = file.getName().replaceAll("\\D+", "");
                    if (numeric_name.length() > 6) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (dirs != null && dirs.length > 0) {
            return dirs[0].getPath();
        }
        return "";
    }

}
