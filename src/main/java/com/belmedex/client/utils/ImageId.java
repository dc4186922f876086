package com.belmedex.client.utils;

/**
 * Names a contact image to load: the vid (str), "private" as prefix for the private avatar, the
 * tag of the view kind asking for it and the avatar id. toString() is the cache key and changes
 * with the avatar id; stringId() identifies the request to the core and leaves the tag and the id
 * out, so a reply for a vid ends every queued request for it.
 */
public class ImageId
{
	public String mTag;
	public String prefix;
	public String str;
	private int mAvatarId;

	public ImageId(String tag, String prefix, String str, int avatarId)
	{
		mTag = tag;
		this.prefix = prefix;
		this.str = str;
		mAvatarId = avatarId;
	}

	public String stringId()
	{
		return dataToStringId(mTag, prefix, str);
	}

	@Override
	public String toString()
	{
		return dataToString(mTag, prefix, str, mAvatarId);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ImageId && toString().equals(o.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * For example "contactlist_alice@chat.exampleprivate_3".
	 */
	public static String dataToString(String tag, String prefix, String str, int avatarId)
	{
		return tag + "_" + dataToStringId(tag, prefix, str) + "_" + avatarId;
	}

	/**
	 * For example "alice@chat.example" or "alice@chat.exampleprivate".
	 */
	public static String dataToStringId(String tag, String prefix, String str)
	{
		return str + (prefix == null ? "" : prefix);
	}
}
