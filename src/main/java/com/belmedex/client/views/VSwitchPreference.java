/*
 * A switch preference with a custom layout whose whole row is the click target. The checked state
 * and title are kept in fields before the view exists and are applied when onCreateView inflates
 * it. After that the state lives in the SwitchCompat.
 */
package com.belmedex.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;

public class VSwitchPreference extends Preference{
	private SwitchCompat mSwitch;
	/**
	 * The checked state until the view is created, also updated after each toggle. Starts true.
	 */
	private boolean mIsChecked = true;
	private String mTitle;
	private TextView mTitleView;
	OnSeekBarProgressChangedListener mListener;

	public interface OnSeekBarProgressChangedListener {
		void onProgressChanged(int progress);
	}
	public void setListener(OnSeekBarProgressChangedListener listener) {
		mListener = listener;
	}
	public VSwitchPreference(Context context) {
		super(context);
	}
	/**
	 * Also updates an existing switch, skipping setChecked when the state already matches.
	 */
	public void setPreferenceChecked(boolean checked) {
		mIsChecked = checked;
		if (mSwitch != null && mSwitch.isChecked() != checked) {
			mSwitch.setChecked(checked);
		}
	}
	/**
	 * Once the view exists, the switch itself is read, not the cached field.
	 */
	public boolean isPreferenceChecked() {
		if (mSwitch != null) {
			return mSwitch.isChecked();
		}else return mIsChecked;
	}

	public void setPreferenceTitle(String title) {
		mTitle = title;
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
	}


	public VSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VSwitchPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		super.onCreateView(parent);

		// Builds its own layout in place of the one the base creates.
		RelativeLayout layout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.preference_switch, null);
		layout.setClickable(true);

		mSwitch = (SwitchCompat)layout.findViewById(R.id.switch_compat);
		mSwitch.setChecked(mIsChecked);
		// The switch ignores touches, so only the row's click handler changes it.
		mSwitch.setClickable(false);
		mTitleView = (TextView)layout.findViewById(R.id.title);
		mTitleView.setText(mTitle);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row toggles only when a preference click listener is set and the preference
				// is enabled. Otherwise the click does nothing.
				if (getOnPreferenceClickListener() != null && getPreference().isEnabled()) {
					Log.d("", "not null " + mSwitch.isChecked());
					mSwitch.toggle();
					// The cached state is updated before the listener runs, so the listener sees
					// the new value through isPreferenceChecked.
					mIsChecked = mSwitch.isChecked();
					Log.d("", "not null after " + mSwitch.isChecked());
					getOnPreferenceClickListener().onPreferenceClick(getPreference());
					setPreferenceTitle(mTitle);
				}else{
					Log.d("", "isnull");
				}
			}
		});

		return layout;
	}

	private Preference getPreference(){
		return this;
	}
}
