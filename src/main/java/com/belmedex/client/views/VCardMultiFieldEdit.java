/*
 * A contact-info section for one multi-value field of a VCard, with two modes: bind fills the
 * read-only container, and bindCustom fills the editable container with one row per entry plus a
 * trailing blank row. In the editable list a TextWatcher keeps exactly one blank row available as
 * the user types, and getValues reads the non-empty rows back into a new MultiValuesField. The
 * child views are found in onFinishInflate, so they must come from the inflated layout. Each row
 * stores its entry key as a view tag, so edited entries keep their keys.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VCard;
import com.belmedex.client.utils.Utils;

import java.util.Map;
import java.util.UUID;

public class VCardMultiFieldEdit extends RelativeLayout{

	private Context mContext;
	private ImageView mImageView;
	private LinearLayout mContainer;
	private LinearLayout mCustomContainer;
	private int mValueHintResId;
	private int mValueInputType = -1;
	/**
	 * Off while bindCustom fills rows, so programmatic setText calls don't add or remove rows.
	 */
	private boolean mEnableTextWatcher = false;
	private String mId="";

	public VCardMultiFieldEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mValueHintResId = R.string.contact_info_value;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			mImageView = (ImageView) findViewById(R.id.image);
			mContainer = (LinearLayout) findViewById(R.id.container);
			mCustomContainer = (LinearLayout) findViewById(R.id.custom_container);
		}
	}

	public void setImage(int resourceId) {
		mImageView.setImageResource(resourceId);
	}

	/**
	 * A missing field binds as an empty MultiValuesField, so the container is just cleared. Field
	 * types other than MultiValuesField leave it empty.
	 */
	public void bind(String id, VCard card) {
		if (card == null) {
			return;
		}
		mId = id;
		mContainer.removeAllViews();
		VCard.Field field = card.getFieldById(id);
		if (field == null) {
			field = new VCard.MultiValuesField();
		}
		if (field instanceof VCard.MultiValuesField) {
			bindMulti(mContainer, (VCard.MultiValuesField) field);
		}
	}

	/**
	 * Stores the type for rows built later and applies it to the current editable rows. A negative
	 * value, the default -1, only stores it.
	 */
	public void setTextInputForValues(int inputType){
		mValueInputType = inputType;
		if (mCustomContainer != null && mValueInputType >= 0) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View child = mCustomContainer.getChildAt(i);
				if (child != null) {
					EditText editText = (EditText) child.findViewById(R.id.item_edit_text);
					if (editText != null) {
						editText.setInputType(mValueInputType);
					}
				}
			}
		}
	}

	/**
	 * Both bind paths tag each remove button with its row and container, so the first branch
	 * removes the row from the container it belongs to. Otherwise it tries both containers.
	 */
	private View.OnClickListener mOnRemoveButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Object childView = v.getTag(R.id.child_view_tag);
			Object viewGroup = v.getTag(R.id.view_group_tag);
			if (childView instanceof View && viewGroup instanceof ViewGroup) {
				((ViewGroup)viewGroup).removeView((View) childView);
			}else {
				mContainer.removeView((View)childView);
				mCustomContainer.removeView((View) childView);
			}
		}
	};

	private void removeChild(View view){
		if (mCustomContainer != null) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View child = mCustomContainer.getChildAt(i);
				if (child == view) {
					mCustomContainer.removeView(child);
				}
			}
		}
	}

	/**
	 * A row's remove button is hidden (INVISIBLE, keeping its space) while its value is empty, so
	 * the trailing blank row shows none.
	 */
	private void updateRemoveButtonVisibility() {
		if (mCustomContainer != null) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View child = mCustomContainer.getChildAt(i);
				if (child != null) {
					EditText editText = (EditText) child.findViewById(R.id.item_edit_text);
					View removeBtn = child.findViewById(R.id.remove_item_button);
					if (editText != null && removeBtn != null) {
						removeBtn.setVisibility(editText.length()==0 ? INVISIBLE : VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Non-positive ids are ignored. Valid ones apply to current rows and to blank rows added
	 * later.
	 */
	public void setValueHint(int hintResId) {
		if (hintResId <= 0) return;
		mValueHintResId = hintResId;
		if (mCustomContainer != null) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View child = mCustomContainer.getChildAt(i);
				if (child != null) {
					EditText editText = (EditText) child.findViewById(R.id.item_edit_text);
					if (editText != null) {
						editText.setHint(mValueHintResId);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the editable list. The watcher is disabled during the rebuild and enabled only at
	 * the end, after the button visibility is set.
	 */
	public void bindCustom(String id, VCard card) {
		mId = id;
		mEnableTextWatcher = false;
		mCustomContainer.removeAllViews();
		VCard.Field field = card.getFieldById(id);
		if (field == null) {
			field = new VCard.MultiValuesField();
		}
		if (field instanceof VCard.MultiValuesField) {
			bindCustomMulti(mCustomContainer, (VCard.MultiValuesField) field);
		}
		updateRemoveButtonVisibility();
		mEnableTextWatcher = true;
	}

	public String getNewKeyId() {
		return String.format("{%s}", UUID.randomUUID().toString());
	}

	/**
	 * Rows without a key tag, such as blank rows added by the watcher, get a new random key. Rows
	 * with an empty value are skipped, so the trailing blank row never appears in the result.
	 */
	public VCard.MultiValuesField getValues() {
		VCard.MultiValuesField resultField = new VCard.MultiValuesField();
		resultField.type = VCard.FieldTypes.FIELD_TYPE_MULTIVALUES.ordinal();
		resultField.id = mId;
		if (mCustomContainer != null) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View childView = mCustomContainer.getChildAt(i);
				if (childView != null) {
					String key = (String) childView.getTag(R.string.contact_info_tag_key);
					if (childView.getTag(R.string.contact_info_tag_key)==null) {
						Log.d("contactinfoeditor", "create key");
						key = getNewKeyId();
					}
					EditText valueEditText = (EditText) childView.findViewById(R.id.item_edit_text);
					EditText typeEditText = (EditText) childView.findViewById(R.id.item_type_edit_text);

					if (valueEditText != null && typeEditText != null) {
						if (valueEditText.length() > 0) {
							VCard.MultiValuesField.InnerField field = new VCard.MultiValuesField.InnerField(typeEditText.getText().toString(), valueEditText.getText().toString());
							resultField.values.put(key,field);
						}
					}
				}
			}
		}

		return resultField;
	}
	/**
	 * Entries whose value or name is null are skipped, as are those with both empty. Each shown
	 * row puts the value in the label and the name in the description.
	 */
	private void bindMulti(ViewGroup group, VCard.MultiValuesField field) {

		group.removeAllViews();
		for (Map.Entry<String, VCard.MultiValuesField.InnerField> item : field.values.entrySet()) {
			if (item.getValue() != null) {
				if (item.getValue().value != null && item.getValue().name != null) {
					if (item.getValue().value.length() <= 0 && item.getValue().name.length() <= 0) {
						continue;
					}
				}else{
					continue;
				}

				View view = LayoutInflater.from(mContext).inflate(R.layout.view_contact_info_item_with_type_view, null);
				view.setTag(R.string.contact_info_tag_key, item.getKey());
				group.addView(view);
				TextView labelView = (TextView)view.findViewById(R.id.label);
				TextView descriptionView = (TextView)view.findViewById(R.id.description);
				labelView.setText("");
				descriptionView.setText("");
				labelView.setText(item.getValue().value);
				descriptionView.setText(item.getValue().name);
			}
		}
	}

	/**
	 * Null or empty value and name become "", so every non-null entry gets a row, even a blank
	 * one. A blank row is then appended, and the stored input type is reapplied to all rows.
	 */
	private void bindCustomMulti(ViewGroup group, VCard.MultiValuesField field) {

		group.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (Map.Entry<String, VCard.MultiValuesField.InnerField> item : field.values.entrySet()) {
			if (item.getValue() != null) {

				String value = item.getValue().value;
				String name = item.getValue().name;
				if (!Utils.checkString(value)) {
					value = "";
				}
				if (!Utils.checkString(name)) {
					name = "";
				}

				View view = inflater.inflate(R.layout.view_contact_info_item_with_type, null);
				view.setTag(R.string.contact_info_tag_key, item.getKey());
				group.addView(view);

				EditText editText = (EditText)view.findViewById(R.id.item_edit_text);
				// The watcher is attached before the texts are set. These setText calls only reach
				// it with mEnableTextWatcher off, as bindCustom turns it off.
				editText.addTextChangedListener(mValuesWather);
				EditText typeEditText = (EditText)view.findViewById(R.id.item_type_edit_text);
				editText.setText("");
				typeEditText.setText("");
				editText.setText(value);
				typeEditText.setText(name);

				ImageView removeButton = (ImageView) view.findViewById(R.id.remove_item_button);
				// The container and row tags let the shared remove listener find which row to
				// drop.
				removeButton.setTag(R.id.view_group_tag, group);
				removeButton.setTag(R.id.child_view_tag, view);
				removeButton.setOnClickListener(mOnRemoveButtonClickListener);
			}
		}

		addEmptyValue();
		setTextInputForValues(mValueInputType);
	}

	/**
	 * Keeps one blank row. For example, with rows "a" and a blank row, typing "b" into the blank
	 * row leaves no empty rows, so a new blank row is added. If a row is cleared and two empty
	 * rows result, the unfocused ones are removed, and the cleared focused row becomes the blank
	 * one.
	 */
	private TextWatcher mValuesWather = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEnableTextWatcher && s != null) {
				if (s.length() > 0) {
					int emptyCount = countEmptyValues();
					if (emptyCount == 0) {
						addEmptyValue();
					}else if (emptyCount > 1){
						// More than one empty row while typing: removes emptyCount - 1 unfocused
						// empty rows, leaving one.
						removeEmptyNonFocused(emptyCount - 1);
					}
				} else {
					if (countEmptyValues() > 1) {
						removeAllEmptyNonFocusedValues();
					}
				}
			}
			if (mEnableTextWatcher) {
				updateRemoveButtonVisibility();
			}
		}
	};

	/**
	 * An EditText with null or zero-length text counts as empty. Rows without an item_edit_text
	 * are ignored.
	 */
	private int countEmptyValues() {
		int emptyValuesCount = 0;
		if (mCustomContainer != null) {
			for (int i = 0; i < mCustomContainer.getChildCount(); i++) {
				View view = mCustomContainer.getChildAt(i);
				if (view != null) {
					EditText editText = (EditText) view.findViewById(R.id.item_edit_text);
					if (editText != null) {
						if (editText.getText() == null || editText.getText().length() == 0) {
							emptyValuesCount++;
						}
					}
				}
			}
		}
		return emptyValuesCount;
	}

	/**
	 * Appends an untagged blank row. getValues gives it a key only once it holds text.
	 */
	private void addEmptyValue() {

		View view = LayoutInflater.from(mContext).inflate(R.layout.view_contact_info_item_with_type, null);
		mCustomContainer.addView(view);

		EditText editText = (EditText)view.findViewById(R.id.item_edit_text);
		editText.setHint(mValueHintResId);
		if (mValueInputType > 0) {
			editText.setInputType(mValueInputType);
		}
		editText.addTextChangedListener(mValuesWather);

		EditText typeEditText = (EditText)view.findViewById(R.id.item_type_edit_text);
		editText.setText("");
		typeEditText.setText("");

		ImageView removeButton = (ImageView) view.findViewById(R.id.remove_item_button);
		removeButton.setTag(R.id.view_group_tag, mCustomContainer);
		removeButton.setTag(R.id.child_view_tag, view);
		removeButton.setOnClickListener(mOnRemoveButtonClickListener);
	}

	/**
	 * Walks from the last row back so that removing a row doesn't shift rows not yet visited. The
	 * focused row is never removed, so the user's cursor stays put. It stops once maxQuantity rows
	 * are gone.
	 */
	private void removeEmptyNonFocused(int maxQuantity) {
		if (mCustomContainer != null && countEmptyValues() > 0) {
			int i = mCustomContainer.getChildCount() - 1;
			while (i >= 0) {
				View view = mCustomContainer.getChildAt(i);
				if (view != null) {
					EditText editText = (EditText) view.findViewById(R.id.item_edit_text);
					if (editText != null) {
						if (editText.getText() == null || editText.getText().length() == 0) {
							if (!editText.isFocused()) {
								if (maxQuantity <= 0) return;
								maxQuantity--;
								mCustomContainer.removeView(view);
							}

						}
					}
				}
				i--;
			}
		}
	}

	/**
	 * Same backward walk with no limit. Every unfocused empty row is removed.
	 */
	private void removeAllEmptyNonFocusedValues() {
		if (mCustomContainer != null && countEmptyValues() > 0) {
			int i = mCustomContainer.getChildCount() - 1;
			while (i >= 0) {
				View view = mCustomContainer.getChildAt(i);
				if (view != null) {
					EditText editText = (EditText) view.findViewById(R.id.item_edit_text);
					if (editText != null) {
						if (editText.getText() == null || editText.getText().length() == 0) {
							if (!editText.isFocused()) {
								mCustomContainer.removeView(view);
							}
						}
					}
				}
				i--;
			}
		}
	}
}
