/*
 * Runs the SMS-code step in two panels: one asks for a code to be sent, the other takes the code
 * the user typed and has it checked. Button clicks only send a VAskSmsCodeDialogCommand through
 * CommandDispatcher and never change the UI directly. The view changes when VDataStore reports a
 * new VAskSmsCode, whose state picks the visible panel and whether a button or a progress bar
 * shows. The fragment listens to the store only between onStart and onStop, and onStart pulls the
 * current object at once so the view matches the model before any change arrives.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VAskSmsCode;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.widgets.StatusPanel;

public class AskSmsCodeFragment extends Fragment implements VDataChangeListener {
	private static final String LOG_TAG = "SetSmsPhoneFragment";
	private static final boolean D = VEnvironment.isDebuggable();

	/**
	 * Container for the request step, shown only in the idle and sending states.
	 */
	View mAskSmsCodeRequest;
	/**
	 * Container for the code-entry step, shown only in the waiting and checking states.
	 */
	View mAskSmsCodeCheck;
	Button mRequestSmsCodeButton;
	ProgressBar mRequestSmsCodeProgressBar;
	EditText mSmsCodeEditText;
	Button mAskSmsCodeCheckButton;
	ProgressBar mSmsCodeCheckProgressBar;
	StatusPanel mAskSmsCodeStatus;

	public static AskSmsCodeFragment newInstance() {
		return new AskSmsCodeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_ask_sms_code, container, false);

		mAskSmsCodeStatus = (StatusPanel)v.findViewById(R.id.ask_sms_code_status);
		mAskSmsCodeCheck = v.findViewById(R.id.ask_sms_code_check);
		mAskSmsCodeRequest = v.findViewById(R.id.ask_sms_code_request);
		mRequestSmsCodeButton = (Button)v.findViewById(R.id.request_sms_code);
		mRequestSmsCodeProgressBar = (ProgressBar)v.findViewById(R.id.sms_code_request_progressbar);
		mSmsCodeEditText = (EditText)v.findViewById(R.id.sms_code_edit_text);
		mAskSmsCodeCheckButton = (Button)v.findViewById(R.id.ask_sms_code_check_button);
		mSmsCodeCheckProgressBar = (ProgressBar)v.findViewById(R.id.sms_code_check_progressbar);

		mRequestSmsCodeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// ciRequest asks for a code to be sent. The resulting state change comes back
					// through onDataChange, not from this call.
					Command.VAskSmsCodeDialogCommand cmd = new Command.VAskSmsCodeDialogCommand(Command.CommandId.ciRequest);
					CommandDispatcher.getInstance().sendCommand(cmd);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		});

		mAskSmsCodeCheckButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Command.VAskSmsCodeDialogCommand cmd = new Command.VAskSmsCodeDialogCommand(Command.CommandId.ciCheck);

					// The text is sent as typed, including an empty string; no check is made here.
					cmd.sms_code = mSmsCodeEditText.getText().toString();

					CommandDispatcher.getInstance().sendCommand(cmd);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override public void onStart()
	{
		super.onStart();

		VDataStore.getInstance().setOnDataCacheListener(this);
		// Pushes the current VAskSmsCode through the same path as store notifications. A null
		// result is ignored because it fails the instanceof test in onDataChange.
		onDataChange(VDataStore.getInstance().obtainObject(VAskSmsCode.class));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override public void onStop()
	{
		super.onStop();

		// Unregistering here stops store updates from reaching this fragment while it is stopped;
		// onStart registers it again.
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDataChange(Object object) {
		// The store reports any changed object, so only VAskSmsCode instances reach bind.
		if (object instanceof VAskSmsCode) {
			VAskSmsCode askSmsCode = (VAskSmsCode)object;
			bind(askSmsCode);
		}
	}

	private void bind(VAskSmsCode askSmsCode) {
		if (askSmsCode != null) {

			if (D) Log.d(LOG_TAG, "bind " + askSmsCode.description);

			// state is an int compared with enum ordinals. For example, STATE_SENDING_CODE shows
			// the request panel with the progress bar in place of the button. A value matching
			// none of the four states leaves all visibility unchanged.
			if (askSmsCode.state == VAskSmsCode.State.STATE_IDLE.ordinal() ||
					askSmsCode.state == VAskSmsCode.State.STATE_SENDING_CODE.ordinal()) {
				mAskSmsCodeCheck.setVisibility(View.GONE);
				mAskSmsCodeRequest.setVisibility(View.VISIBLE);
				if (askSmsCode.state == VAskSmsCode.State.STATE_IDLE.ordinal()) {

					mRequestSmsCodeButton.setVisibility(View.VISIBLE);
					mRequestSmsCodeProgressBar.setVisibility(View.GONE);
				} else {

					mRequestSmsCodeButton.setVisibility(View.GONE);
					mRequestSmsCodeProgressBar.setVisibility(View.VISIBLE);
				}
			}
			else if (askSmsCode.state == VAskSmsCode.State.STATE_WAITING_FOR_CODE.ordinal() ||
					askSmsCode.state == VAskSmsCode.State.STATE_CHECKING_CODE.ordinal()) {
				mAskSmsCodeCheck.setVisibility(View.VISIBLE);
				mAskSmsCodeRequest.setVisibility(View.GONE);
				if (askSmsCode.state == VAskSmsCode.State.STATE_WAITING_FOR_CODE.ordinal()) {
					mSmsCodeEditText.setEnabled(true);
					mAskSmsCodeCheckButton.setVisibility(View.VISIBLE);
					mSmsCodeCheckProgressBar.setVisibility(View.GONE);
				} else {
					mSmsCodeEditText.setEnabled(false);
					mAskSmsCodeCheckButton.setVisibility(View.GONE);
					mSmsCodeCheckProgressBar.setVisibility(View.VISIBLE);
				}
			}

			// An error wins over the description. With neither, the panel is reset to empty static
			// text, so an earlier error does not stay on screen.
			if (askSmsCode.error != null && !askSmsCode.error.isEmpty()) {
				mAskSmsCodeStatus.setError(askSmsCode.error);
			}
			else if (askSmsCode.description != null && !askSmsCode.description.isEmpty()) {
				mAskSmsCodeStatus.setStatic(askSmsCode.description);
			}
			else
			{
				mAskSmsCodeStatus.setStatic("");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
