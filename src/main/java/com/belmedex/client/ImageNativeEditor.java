/*
 * Exposes native helpers from the imageeditor library: memory estimates for image rotation with or
 * without a file buffer, a temporary directory setter, and rotation with optional flipping.
 */
package com.belmedex.client;

public class ImageNativeEditor {
    static {
        System.loadLibrary("imageeditor");
    }
    
    public static native int getMemoryUsageForImageRotateWithoutFileBuffer(int width, int height);
    public static native int getMemoryUsageForImageRotateWithFileBuffer(int fileSize, int dataSize);
    public static native void setTemporaryDir(String dir);
    public static native Object rotateImage(Object img, int degree, boolean flipPhoto);
}
