package com.belmedex.client.imagesloader;

import android.content.Context;

import com.belmedex.client.utils.ImageCache;

/**
 * The memory and disk cache of ImagesLoader: the same two-level cache as the utils loaders use,
 * without a retained fragment (ImagesLoader is a process-wide singleton).
 */
public class ImagesCache extends ImageCache {

    public static class ImagesCacheParams extends ImageCache.ImageCacheParams {
        public ImagesCacheParams(Context context, String diskCacheDirectoryName) {
            super(context, diskCacheDirectoryName, null);
        }
    }

    public ImagesCache(ImagesCacheParams cacheParams) {
        super(cacheParams);
    }
}
