/*
 * A nickname block showing the account's nickname, an optional custom nickname, and an edit field.
 * One bind call sets all three texts and visibilities from whether the profile is the user's own
 * and whether it is being edited.
 */
package com.belmedex.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

public class VNicknameView extends LinearLayout{


	private TextView mNickLabel;
	private TextView mCustomNickLabel;
	private EditText mNickEdit;

	public VNicknameView(Context context) {
		super(context);
		init();
	}

	public VNicknameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public VNicknameView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vnickname_view, this);
		mNickLabel = (TextView)findViewById(R.id.vnickname_nickname);
		mCustomNickLabel = (TextView)findViewById(R.id.vnickname_custom_nickname);
		mNickEdit = (EditText)findViewById(R.id.vnickname_nickname_edit);
		
	}

	/**
	 * Own profile in edit mode: only the edit field shows, holding nick. Another user's profile:
	 * nick is always shown, and the edit field holds customNick. The custom label appears only
	 * outside edit mode and when customNick passes Utils.checkString.
	 */
	public void bind(String nick, String customNick, boolean isMy, boolean isEdit) {

		mNickLabel.setText(nick);
		mCustomNickLabel.setText(customNick);
		mNickEdit.setText(isMy ? nick : customNick);

		mNickLabel.setVisibility((isMy && isEdit) ? GONE:VISIBLE);
		mCustomNickLabel.setVisibility((!isMy && Utils.checkString(customNick) && !isEdit) ? VISIBLE : GONE);
		mNickEdit.setVisibility(isEdit ? VISIBLE : GONE);

	}

	/**
	 * Reads the edit field even while it is hidden, so in view mode this returns whatever bind
	 * last put there.
	 */
	public String getNickName() {
		return mNickEdit.getText().toString();
	}
}
