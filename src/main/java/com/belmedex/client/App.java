/*
 * Application subclass that sets up process-wide singletons at startup and clears cached and
 * temporary files around shutdown. onCreate initialises settings, services, image loading and
 * messaging, publishes the instance through a weak static reference, picks the night-mode default
 * from a stored flag and runs checkImageCaches. beforeAppClose deletes temporary, decrypted and
 * preview files, re-runs the same cache check, clears notifications and drops the static
 * reference.
 */
package com.belmedex.client;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.belmedex.client.fcmmessages.FCMMessages;
import com.belmedex.client.imagesloader.ImagesLoader;
import com.belmedex.client.receiver.SmsReceiver;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.SPUtils;
import com.belmedex.client.utils.UtilsSmiles;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.video.GalleryCache;

import java.lang.ref.WeakReference;

public class App extends Application {
	
	/**
	 * Weak so the static field does not keep the Application alive by itself; it is set in
	 * onCreate and nulled by beforeAppClose, so readers must handle null for both the field and
	 * get().
	 */
	public static WeakReference<App> sApp;
	
	private SmsReceiver mSmsReceiver;
	
	public void initSmsReceiver() {
		mSmsReceiver = new SmsReceiver();
		registerReceiver(mSmsReceiver, SmsReceiver.getFilter());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before the later steps because checkImageCaches and the theme choice below both
		// read Settings.getInstance().
		Settings.tryInit(getApplicationContext());
		AppService.init(getApplicationContext());
		ImagesLoader.init(getApplicationContext());
		FCMMessages.init(getApplicationContext());
		
		sApp = new WeakReference<App>(this);
		
		UtilsSmiles.getAllSmilesKeys();
		Drawables.init(this);
		
		checkImageCaches(this);
		
		GalleryCache.setApplicationContext(getApplicationContext());
		
		SPUtils.getInstance().init(getApplicationContext());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// A missing key reads as false, so the default is light mode.
			if (Settings.getInstance().getBoolean("is_dark_default_theme", false)) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
		}
		
		if(!Settings.getInstance().isSecretSaved())
			NotificationController.sClearAllNotifications(getApplicationContext());
	}

	public static void checkImageCaches (Context context) {
		try {
			boolean cache_version_changed = false;
			// Any stored version other than 41, including the default 0 on a fresh install, flags
			// a change and stores 41, so the full wipe runs once per change: stored 40 gives true
			// here, and the next start reads 41 and skips unless a flag below asks.
			if (Settings.getInstance().getInt("image_cache_version", 0) != 41) {
				cache_version_changed = true;
				Settings.getInstance().setInt("image_cache_version", 41);
			}

			// Media and preview caches go when the version changed, image caching is off, or
			// AppService reports an encrypted file system; the avatar caches below ignore the
			// encryption flag.
			if (cache_version_changed || !Settings.getInstance().isImagesCacheEnabled() || AppService.IS_FS_ENCRYPTED) {
				ImageCache.removeFilesFromCache(context, "previews_cache");
				ImageCache.removeFilesFromCache(context, "images");
				ImageCache.removeFilesFromCache(context, ".tmp");
				ImageCache.removeFilesFromCache(context, "media/cache");
				ImageCache.removeFilesFromCache(context, "media/files");
			}
			if (cache_version_changed || !Settings.getInstance().isAvatarsCacheEnabled()) {
				ImageCache.removeFilesFromCache(context, "contacts_thumbnails_cache");
				ImageCache.removeFilesFromCache(context, "chat_thumbnails_cache");
				ImageCache.removeFilesFromCache(context, "phone_contacts_thumbnails_cache");
				ImageCache.removeFilesFromCache(context, "contacts_images_cache");
			}
		} catch (Exception e) {
			// Failures in settings reads or deletions are only logged, so startup continues with
			// whatever caches remain.
			e.printStackTrace();
		}
	}

	public static void beforeAppClose(Context context) {
		FilesUtils.removeTempFiles(context);
		FilesUtils.removeDecryptedFiles(context);
		// These four directories are cleared at every close whatever the settings say; "images" is
		// removed only when checkImageCaches decides so.
		ImageCache.removeFilesFromCache(context, "previews_cache");
		ImageCache.removeFilesFromCache(context, ".tmp");
		ImageCache.removeFilesFromCache(context, "media/cache");
		ImageCache.removeFilesFromCache(context, "media/files");
		checkImageCaches(context);
		Settings.getInstance().beforeAppClose();
		NotificationController.sClearAllNotifications(context);
		sApp = null;
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The loader may not exist yet, hence the null check; every trim level triggers a flush.
		if (ImagesLoader.getInstance()!=null) ImagesLoader.getInstance().flushCache();
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Installed in attachBaseContext so classes in secondary dex files can load before
		// onCreate runs.
		MultiDex.install(this);
	}
}
