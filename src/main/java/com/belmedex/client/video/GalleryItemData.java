/*
 * Plain holder for one gallery video's thumbnail, path and duration.
 */
package com.belmedex.client.video;

import android.graphics.Bitmap;

public class GalleryItemData {
    public Bitmap bitmap;
    public String filePath;
    public int duration;
    public String durationString;
}
