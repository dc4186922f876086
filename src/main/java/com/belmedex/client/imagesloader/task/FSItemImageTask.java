/*
 * Builds an image-loading task for a history record's file item. The constructor fills in missing
 * cache ids on the item itself from its guid ("<guid>_preview" and "<guid>_preview_blur"), copies
 * them into the base task's id fields and allows blurred loading. getLocalFilePath gives a
 * readable path only for a synced item, and for an encrypted item only its decrypted copy. The
 * cache size is the display size, and the asset, decode, path-setting and loaded callbacks do
 * nothing.
 */
package com.belmedex.client.imagesloader.task;

import android.text.TextUtils;

import com.belmedex.client.imagesloader.ImageTask;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.cache.Android;

import java.io.File;

public class FSItemImageTask extends ImageTask {
	
	private VHistoryRecord.VFSItem mFSItem;

	public FSItemImageTask(VHistoryRecord.VFSItem fsItem, boolean isblurred) {
		super(isblurred);
		mFSItem = fsItem;

		if (TextUtils.isEmpty(mFSItem.string_id)) {
			mFSItem.string_id = mFSItem.guid + "_preview";
		}
		if (TextUtils.isEmpty(mFSItem.blurred_string_id)) {
			mFSItem.blurred_string_id = mFSItem.guid + "_preview_blur";
		}
		mStringId = mFSItem.string_id;
		mBlurStringId = mFSItem.blurred_string_id;
		setCanBeLoadedWithBlur(true);
	}

	@Override
	public String getLocalFilePath() {
		if (mFSItem.getState() != VHistoryRecord.FSStates.STATE_SYNCHED)
			return null;
		
		// An unencrypted item is read straight from localPath; an encrypted one is returned only
		// when its decrypted file exists on disk, and otherwise the result is null.
		if (mFSItem.localPath != null) {
			if (!mFSItem.is_encrypted)
				return mFSItem.localPath;
			else if (mFSItem.decrypted_file != null && new File(mFSItem.decrypted_file).exists()) {
				return mFSItem.decrypted_file;
			}
		}
		
		return null;
	}

	@Override
	public int getWidthForCache() {
		return Android.sDisplayWidth;
	}

	@Override
	public int getHeightForCache() {
		return Android.sDisplayHeight;
	}
	
	@Override
	public String getObjectId() {
		// The guid gets "_blur" appended when mWithBlur is set, so the plain and blurred variants
		// are told apart.
		return mFSItem.guid + (mWithBlur ? "_blur" : "");
	}

	public VHistoryRecord.VFSItem getFSItem() {
		return mFSItem;
	}


	@Override
	public String getAssetFileName() {
		return null;
	}


	@Override
	public boolean isSizeFixed() {
		return false;
	}


	@Override
	public boolean isPhotoTask() {
		return false;
	}

	@Override
	public void setLocalFilePath(String localPath) {
	}


	@Override
	public Runnable getDecodeRunnable() {
		return null;
	}

	@Override
	public void imageLoaded() {
	}
}
