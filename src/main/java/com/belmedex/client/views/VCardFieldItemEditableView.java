/*
 * A single editable label/value row with a delete button: it inflates its layout into itself,
 * exposes the two texts through setters and getters, and passes delete clicks to the registered
 * OnActionListener. The row also carries a key id: a set id is returned as is, otherwise a random
 * braced UUID is made.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

import java.util.UUID;

public class VCardFieldItemEditableView extends LinearLayout {
	private OnActionListener mOnActionListener;
	private EditText mTitleEditText;
	private EditText mValueEditText;
	private ImageButton mDeleteBtn;
	private String mKeyId;

	public VCardFieldItemEditableView(Context context) {
		super(context);
		init();
	}

	public VCardFieldItemEditableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_labeled_filed_edit, this);
		mTitleEditText = (EditText) findViewById(R.id.labeled_field_label);
		mValueEditText = (EditText) findViewById(R.id.labeled_field_value);
		mDeleteBtn = (ImageButton) findViewById(R.id.labeled_field_delete);
		// The click calls the listener with this row, so setActionListener must have been called
		// before the button can be pressed.
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnActionListener.onDeleteAction(VCardFieldItemEditableView.this);
			}
		});
		// Gives each instance's edit texts fresh ids in place of the layout ids, so several rows
		// in one hierarchy don't share child ids.
		mTitleEditText.setId(Utils.ViewIdGenerator.generateViewId());
		mValueEditText.setId(Utils.ViewIdGenerator.generateViewId());
	}

	public void setTitle(String text) {
		if (mTitleEditText != null) {
			mTitleEditText.setText(text);
		}
	}

	public void setTitle(int resId) {
		setTitle(getContext().getResources().getString(resId));
	}

	public void setValue(String text) {
		if (mValueEditText != null) {
			mValueEditText.setText(text);
		}
	}

	public void setValue(int resId) {
		setValue(getContext().getResources().getString(resId));
	}

	public String getTitle() {
		return mTitleEditText.getText().toString();
	}

	public String getValue() {
		return mValueEditText.getText().toString();
	}

	/**
	 * Takes a View visibility constant such as View.GONE, passed straight to the label field.
	 */
	public void setTitleVisibility(int viseble) {
		if (mTitleEditText != null) {
			mTitleEditText.setVisibility(viseble);
		}
	}

	public void setShowDeleteButton(boolean show) {
		mDeleteBtn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * true fixes the value field at three lines; false only caps it at one line.
	 */
	public void setMultiLine(boolean isMultiLine) {
		if (isMultiLine) {
			mValueEditText.setLines(3);
		} else {
			mValueEditText.setMaxLines(1);
		}
	}

	public void setKeyId(String keyId) {
		mKeyId = keyId;
	}
	/**
	 * With no usable key set, a new random key such as "{<uuid>}" is built on every call and not
	 * stored, so two calls return different keys.
	 */
	public String getKeyId() {
		if (Utils.checkString(mKeyId)) {
			return mKeyId;
		} else {
			return String.format("{%s}", UUID.randomUUID().toString());
		}

	}


	public void setActionListener(OnActionListener listener) {
		mOnActionListener = listener;
	}

	public interface OnActionListener {
		void onDeleteAction(VCardFieldItemEditableView view);
	}
}
