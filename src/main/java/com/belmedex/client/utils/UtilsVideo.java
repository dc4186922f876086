/*
 * Static helpers for camera capture: they convert between quality levels and frame sizes, tell
 * whether a camera faces the front, and work out preview rotation angles. getDisplayRotation turns
 * the Surface rotation constant into degrees, and getDisplayOrientation combines those degrees
 * with the camera's mounted orientation. correctOrientation snaps an angle in degrees to 0, 90,
 * 180 or 270, using a table chosen by device class through VEnvironment.
 */
package com.belmedex.client.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.belmedex.client.VEnvironment;

public class UtilsVideo {

    public static enum VIDEO_QUALITY
    {
        LD_QUALITY,
        SD_QUALITY,
        HD_QUALITY
    }

    /**
     * Queries every camera but checks only the one whose index equals camera_id, so an id outside
     * 0..count-1 yields false.
     */
    public static boolean cameraIsFront(int camera_id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        boolean isFront = false;
        for ( int i = 0; i < cameraCount; i++ ) {
            Camera.getCameraInfo( i, info );
            if( i == camera_id ) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    isFront = true;
                    break;
                }
            }
        }

        return isFront;
    }
    public static int qualityHeight(VIDEO_QUALITY quality)
    {
        // Starts at the LD height, so both LD and null return 240.
        int height = 240;
        if (VIDEO_QUALITY.LD_QUALITY != quality) {
            if (VIDEO_QUALITY.SD_QUALITY == quality) {
                height = 480;
            } else if (VIDEO_QUALITY.HD_QUALITY == quality) {
                height = 720;
            }
        }
        return  height;
    }

    public static int qualityWidth(VIDEO_QUALITY quality)
    {
        // Starts at the LD width, so both LD and null return 320. qualityOf(qualityWidth(q),
        // qualityHeight(q)) gives back q for all three levels.
        int width = 320;
        if (VIDEO_QUALITY.LD_QUALITY != quality) {
            if (VIDEO_QUALITY.SD_QUALITY == quality) {
                width = 640;
            } else if (VIDEO_QUALITY.HD_QUALITY == quality) {
                width = 1280;
            }
        }
        return  width;
    }

    /**
     * The quality of a capture size: 320x240 is LD, 1280x720 HD, and any other size, 0x0
     * included, SD.
     */
    public static VIDEO_QUALITY qualityOf(int width, int height)
    {
        if (width == 320 && height == 240)
            return VIDEO_QUALITY.LD_QUALITY;
        if (width == 1280 && height == 720)
            return VIDEO_QUALITY.HD_QUALITY;
        return VIDEO_QUALITY.SD_QUALITY;
    }

    public static int getCameraOrientation(int cam_id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_id, info);
        return info.orientation;
    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;

    }

    /**
     * Expects rotation in degrees, as from getDisplayRotation. For a back camera mounted at 90
     * with rotation 0, the result is (90 - 0 + 360) % 360 = 90.
     */
    public static int getDisplayOrientation(int rotation, int cam_id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_id, info);
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int cam_or = info.orientation;
            // For a front camera the preview is mirrored, so the sum is negated below: mounting
            // 270 with rotation 90 gives 0, and mounting 270 with rotation 0 gives 270 then 90.
            result = (cam_or + rotation) % 360;
            // The outer % 360 keeps a zero sum at 0 rather than 360.
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - rotation + 360) % 360;
        }
        return result;
    }

    /**
     * Sorts val into quadrants centred on 0, 90, 180 and 270. The four conditions in each branch
     * cover every int, including negatives and values of 360 or more, so the result is always one
     * of those four angles. The first matching device class wins, so an extra-large tablet never
     * reaches the later tables.
     */
    public static int correctOrientation(int val) {
        int result = val;

        if (VEnvironment.isXLargeTablet()) {
            // This table is the phone table shifted by 270: for val 100 a phone gets 90, while
            // this one gets 0.
            if (val >= 315 || val < 45) result = 270;
            else if (val < 315 && val >= 225) result = 180;
            else if (val < 225 && val >= 135) result = 90;
            else if (val < 135 && val >= 45) result = 0;
        } else if (VEnvironment.isSW600Tablet()) {
            if (val >= 315 || val < 45) result = 0;
            else if (val < 315 && val >= 225) result = 270;
            else if (val < 225 && val >= 135) result = 180;
            else if (val < 135 && val >= 45) result = 90;
        } else if (VEnvironment.isTablet() || VEnvironment.isSW720Tablet()) {
            // This table is the phone table shifted by 180: for val 100 it gives 270.
            if (val >= 315 || val < 45) result = 180;
            else if (val < 315 && val >= 225) result = 90;
            else if (val < 225 && val >= 135) result = 0;
            else if (val < 135 && val >= 45) result = 270;
        } else {
            if (val >= 315 || val < 45) result = 0;
            else if (val < 315 && val >= 225) result = 270;
            else if (val < 225 && val >= 135) result = 180;
            else if (val < 135 && val >= 45) result = 90;
        }

        return result;
    }
}
