/*
 * Lists five fixed voice options for a spinner, each a key string with a label resource. The
 * closed view shows a voice label plus one of two extra labels chosen by mIsPortraitOrientation,
 * recoloured when mTextColorId is set. Drop-down rows show a label with a green-tinted check mark,
 * visible only on the row whose key matches the entry at mCurrentVoice, which setCurrentItem sets.
 * destroy clears the stored context and inflater references.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;

import java.util.ArrayList;

public class VoiceAdapter extends BaseAdapter {

	
	public static class VoiceItem {
		public String key;
		public int labelId;
		
		VoiceItem (String key, int labelId) {
			this.key = key;
			this.labelId = labelId;		
		}
		public String getKey() {
			return key;
		}
	}
	
	/**
	 * Index into mVoiceItems of the selected voice. Any value outside 0 to size-1 leaves every
	 * check mark hidden.
	 */
	private int mCurrentVoice = 0;
	public boolean mIsPortraitOrientation = false;
	/**
	 * -1 means no colour override. Only positive resource ids are applied in getView.
	 */
	public int mTextColorId = -1;
	/**
	 * Static and filled once when the class loads, so every adapter instance shares the same list
	 * and order: positions 0 to 4 are normal, lower, lowest, higher, highest.
	 */
	public static ArrayList<VoiceItem> mVoiceItems = new ArrayList<VoiceItem>();
	static {
		mVoiceItems.add(new VoiceItem("normal", R.string.origin ));
		mVoiceItems.add(new VoiceItem("lower", R.string.lower));
		mVoiceItems.add(new VoiceItem("lowest", R.string.lowest));
		mVoiceItems.add(new VoiceItem("higher", R.string.higher));
		mVoiceItems.add(new VoiceItem("highest", R.string.highest));
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	public VoiceAdapter(Context context, LayoutInflater inflater) {
		mInflater = inflater;
		mContext = context;
	}
	
	public void destroy() {
		mContext = null;
		mInflater = null;
	}
	

	@Override
	public int getCount() {
		return mVoiceItems.size();
	}

	@Override
	public VoiceItem getItem(int pos) {
		if (mVoiceItems.size() > pos && pos >= 0) {
			 return mVoiceItems.get(pos);
		} else
			return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		int resId = R.layout.item_voice_type;
		View row;

		if (convertView == null)
			row = mInflater.inflate(resId, null);
		else
			row = convertView;
		TextView voiceTypeTV = (TextView)row.findViewById(R.id.voice_type);
		// Reads mVoiceItems directly rather than through getItem, so pos must be in range here.
		voiceTypeTV.setText(mVoiceItems.get(pos).labelId);
		if (mTextColorId > 0)
			voiceTypeTV.setTextColor(mContext.getResources().getColor(mTextColorId));
		TextView voiceLabelTV = (TextView)row.findViewById(R.id.voice_label);
		
		TextView voiceLabelLand = (TextView)row.findViewById(R.id.voice_label_land);
		
		// Exactly one of the two labels is shown: voice_label in portrait, voice_label_land
		// otherwise.
		voiceLabelTV.setVisibility(mIsPortraitOrientation ? View.VISIBLE :  View.GONE);
		voiceLabelLand.setVisibility(mIsPortraitOrientation ? View.GONE :  View.VISIBLE);
		if (mTextColorId > 0) {
			voiceLabelTV.setTextColor(mContext.getResources().getColor(mTextColorId));
			voiceLabelLand.setTextColor(mContext.getResources().getColor(mTextColorId));
		}		
		return row;
	}
	
	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_with_icon, parent, false);
		VoiceItem item = getItem(pos);
		if (item != null) {
			TextView label = (TextView)convertView.findViewById(R.id.label);
			label.setText(item.labelId);
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.ic_check_white);
			Drawable drawable = icon.getDrawable();
			// DrawableCompat.wrap may return a different object, so the tinted result is set back
			// on the icon.
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, convertView.getContext().getResources().getColor(R.color.primary_color_green));
			icon.setImageDrawable(drawable);
			boolean visible = false;
			// Rows are matched by key rather than by index. With mCurrentVoice 2, only the
			// "lowest" row shows the check. The other rows use INVISIBLE, so the icon keeps its
			// space and the labels stay aligned.
			if (mCurrentVoice >= 0 && mCurrentVoice < mVoiceItems.size())
				visible = mVoiceItems.get(mCurrentVoice).key.equals(item.key); 
			icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		}
		return convertView;
	}
	
	public void setCurrentItem(int currentVoice) {
		mCurrentVoice = currentVoice;
	}
	

}
