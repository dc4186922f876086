package com.belmedex.client.utils;

import com.belmedex.client.model.VHistoryRecord;

/**
 * A file's image preview to load. An encrypted file whose decrypted copy exists is shown from that
 * copy; otherwise isEncrypted asks for decryption first. toString() is the cache key.
 */
public class ImagePreview
{
	public String localPath;
	public boolean isEncrypted;
	public String historyRecordGuid;
	public String guid;
	private String mTag;

	public ImagePreview(String tag, VHistoryRecord.VFSItem item)
	{
		mTag = tag;
		guid = item.guid;
		if (item.is_encrypted)
		{
			localPath = item.decrypted_file;
			isEncrypted = !Utils.checkString(item.decrypted_file) || !new java.io.File(item.decrypted_file).exists();
		}
		else
		{
			localPath = item.localPath;
		}
	}

	@Override
	public String toString()
	{
		return mTag + "_" + guid;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ImagePreview && toString().equals(o.toString()) && isEncrypted == ((ImagePreview) o).isEncrypted;
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
