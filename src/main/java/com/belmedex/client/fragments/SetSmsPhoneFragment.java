/*
 * Runs a multi-step setup screen where the user chooses between SMS confirmation and a secret PIN
 * and then enters a phone number, codes or PINs. Each Back or Next tap is sent as a command
 * through CommandDispatcher. The screen is then redrawn from VSetSmsPhone objects that VDataStore
 * delivers to onDataChange between onStart and onStop. bind maps the object's int state to one
 * panel, fills the status panel and sets the navigation buttons. The chosen country lives in
 * mCurrentCountry, which is kept in step with the country-code field by the text watcher, the
 * country picker result and the saved instance state.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ChooseACountryActivity;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSetSmsPhone;
import com.belmedex.client.utils.CountryCode;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.StatusPanel;

import java.util.HashMap;

public class SetSmsPhoneFragment extends Fragment implements VDataChangeListener {
	private static final String LOG_TAG			= "SetSmsPhoneFragment";
	private static final boolean D				= VEnvironment.isDebuggable();
	
	/**
	 * Request code for the country picker; onActivityResult acts only on this code, and only when
	 * the result is RESULT_OK.
	 */
	private static final int GET_COUNTRY = 1;
	
	private RadioButton mUseSmsConfirmationRButton;
	private RadioButton mUseSecretPinCodeRButton;
	
	private EditText mCountryCodeEditText;
	private EditText mNationalNumberView;
	private EditText mChooseACountryEditText;
	
	private EditText mSecretPinCodeEditText;
	private EditText mSecretSMSCodeEditText;
	
	private TextView mErrorTextView;
	private StatusPanel mSetSmsPhoneStatus;
	private View mSetSmsPhoneReqChecking;
	private View mSetSmsPhoneReqSendingCode;
	private View mSetSmsPhoneReqEnteringCode;
	private View mSetSmsPhoneSendingCode;
	private View mSetSmsPhoneWaitingForPhone;
	private View mSetSmsPhoneWaitingForCode;
	
	private View mSetSmsPhoneReqEnteringPin;
	private View mSetSmsPhoneReqSelect;
	private View mSetSmsPhoneIdle;
	private View mSetSmsPhoneFatal;
	private View mSetSmsPhoneSavingData;
	
	private EditText mNewSecretPinCodeEditText;
	private EditText mRepeatSecretPinCodeEditText;
	private EditText mReceivedCodeEditText;
	
	/**
	 * Keyed by VSetSmsPhone.State ordinal, because VSetSmsPhone.state arrives as a plain int and
	 * bind compares it against ordinals.
	 */
	private HashMap<Integer, View> mAllViews;
	
	private Button mPrevButton;
	private Button mNextButton;
	
	/**
	 * Set from saved state, intent extras, the device default, the picker or the codes map; the
	 * watcher sets it to null when the typed code is not found.
	 */
	private CountryCode.Country mCurrentCountry ;
	
	public static SetSmsPhoneFragment newInstance() {
		return new SetSmsPhoneFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_set_sms_phone, container, false);

		final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getActivity().finish();
			}
		});
		toolbar.setTitle(R.string.sms_confirmation_setup);

		mSetSmsPhoneStatus = (StatusPanel) rootView.findViewById(R.id.set_sms_phone_status);
		mSetSmsPhoneReqChecking = (View) rootView.findViewById(R.id.set_sms_phone_req_checking);
		mSetSmsPhoneReqSendingCode = (View) rootView.findViewById(R.id.set_sms_phone_req_sending_code);
		mSetSmsPhoneWaitingForPhone = (View) rootView.findViewById(R.id.set_sms_phone_waiting_for_phone);
		mSetSmsPhoneReqEnteringCode = (View) rootView.findViewById(R.id.set_sms_phone_req_entering_code);
		mSetSmsPhoneSavingData = (View) rootView.findViewById(R.id.set_sms_phone_saving_data);
		mSetSmsPhoneFatal = (View) rootView.findViewById(R.id.set_sms_phone_fatal);
		mSetSmsPhoneReqEnteringPin = (View) rootView.findViewById(R.id.set_sms_phone_req_entering_pin);
		mSetSmsPhoneSendingCode = (View) rootView.findViewById(R.id.set_sms_phone_sending_code);
		mSetSmsPhoneIdle = (View) rootView.findViewById(R.id.set_sms_phone_idle);
		mSetSmsPhoneReqSelect = (View) rootView.findViewById(R.id.set_sms_phone_req_select);
		mSetSmsPhoneWaitingForCode = (View) rootView.findViewById(R.id.set_sms_phone_waiting_for_code);
		
		// Rebuilt on every onCreateView so the map points at the panels of the current view
		// hierarchy, not ones from an earlier inflation.
		mAllViews = new HashMap<Integer, View>(); 
		mAllViews.put(VSetSmsPhone.State.STATE_REQUISITES_CHECKING.ordinal(), mSetSmsPhoneReqChecking);
		mAllViews.put(VSetSmsPhone.State.STATE_REQUISITES_SENDING_CODE.ordinal(), mSetSmsPhoneReqSendingCode);
		mAllViews.put(VSetSmsPhone.State.STATE_WAITING_FOR_PHONE.ordinal(), mSetSmsPhoneWaitingForPhone);
		mAllViews.put(VSetSmsPhone.State.STATE_REQUISITES_ENTERING_CODE.ordinal(), mSetSmsPhoneReqEnteringCode);
		mAllViews.put(VSetSmsPhone.State.STATE_SAVING_DATA.ordinal(), mSetSmsPhoneSavingData);
		mAllViews.put(VSetSmsPhone.State.STATE_FATAL.ordinal(), mSetSmsPhoneFatal);
		mAllViews.put(VSetSmsPhone.State.STATE_REQUISITES_ENTERING_PIN.ordinal(), mSetSmsPhoneReqEnteringPin);
		mAllViews.put(VSetSmsPhone.State.STATE_SENDING_CODE.ordinal(), mSetSmsPhoneSendingCode);
		mAllViews.put(VSetSmsPhone.State.STATE_IDLE.ordinal(), mSetSmsPhoneIdle);
		mAllViews.put(VSetSmsPhone.State.STATE_REQUISITES_SELECT.ordinal(), mSetSmsPhoneReqSelect);
		mAllViews.put(VSetSmsPhone.State.STATE_WAITING_FOR_CODE.ordinal(), mSetSmsPhoneWaitingForCode);
		
		mUseSmsConfirmationRButton = (RadioButton) rootView.findViewById(R.id.use_sms_confirmation);
		mUseSecretPinCodeRButton = (RadioButton) rootView.findViewById(R.id.use_secret_pin_code);
		// SMS confirmation is preselected; the two listeners below keep exactly one of the pair
		// checked.
		mUseSmsConfirmationRButton.setChecked(true);
		mUseSecretPinCodeRButton.setChecked(false);

		mUseSmsConfirmationRButton.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checks the other button to the opposite value; CompoundButton only
						// notifies on a real change, so the reciprocal callback sets the value it
						// already has and the chain stops there.
						mUseSecretPinCodeRButton.setChecked(!mUseSmsConfirmationRButton.isChecked());
					}
				});

		mUseSecretPinCodeRButton.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mUseSmsConfirmationRButton.setChecked(!mUseSecretPinCodeRButton.isChecked());
					}
				});

		mPrevButton = (Button) rootView.findViewById(R.id.set_sms_phone_back);
		mNextButton = (Button) rootView.findViewById(R.id.set_sms_phone_next);
		
		mPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back is not handled locally; the dispatcher receives the command and the
				// resulting screen arrives later through onDataChange.
				Command.VSetSmsPhoneDialogCommand cmd = new Command.VSetSmsPhoneDialogCommand(Command.CommandId.ciBack);
				CommandDispatcher.getInstance().sendCommand(cmd);
			}
		});
		
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The number is checked locally only while the phone-entry panel is showing;
					// on any other panel the fields are sent unchecked.
					if (mSetSmsPhoneWaitingForPhone.getVisibility() == View.VISIBLE) {
						String countryCode = mCountryCodeEditText.getText().toString();
						String nationalNumber = mNationalNumberView.getText().toString();
						if (!CountryCode.getInstance().isNumberValid(countryCode, nationalNumber)) {
							try {
								// A failure to show the dialog is ignored, and the return below
								// still keeps the command from being sent.
								VMessageBoxDialog.newInstance(
										getResources().getString(R.string.app_name), 
										getResources().getString(R.string.phone_invalid_phone_number), 
										VMessageBoxDialog.DialogType.ERROR)
									.show(getChildFragmentManager(), "invalid_phone_number");
							}
							catch (Exception ex) {
							}
							
							return;
						}
					}
					
					boolean usePIN = mUseSecretPinCodeRButton.isChecked(); 
					
					// Every input field is copied on each Next, whichever panel is visible, so
					// hidden fields go along with whatever text they still hold.
					Command.VSetSmsPhoneDialogCommand cmd = new Command.VSetSmsPhoneDialogCommand(Command.CommandId.ciNext);
					cmd.use_pin = usePIN;
					cmd.secret_pin_code = mSecretPinCodeEditText.getText().toString();
					cmd.secret_sms_code = mSecretSMSCodeEditText.getText().toString();
					// Plain concatenation with no plus sign or separator, e.g. code "7" and number
					// "9001234567" give "79001234567".
					cmd.phone_number = getPhone();
					cmd.new_secret_pin_code = mNewSecretPinCodeEditText.getText().toString();
					cmd.repeat_secret_pin_code = mRepeatSecretPinCodeEditText.getText().toString();
					cmd.received_code = mReceivedCodeEditText.getText().toString();
					
					CommandDispatcher.getInstance().sendCommand(cmd);
				}
				catch (Exception ex) {
					// An exception here is only printed; if it is thrown before sendCommand, the
					// tap sends nothing.
					ex.printStackTrace();
				}
			}
		});
		
		mSecretPinCodeEditText = (EditText) rootView.findViewById(R.id.secret_pin_code_edit_text);
		mSecretSMSCodeEditText = (EditText) rootView.findViewById(R.id.secret_sms_code_edit_text);
		
		mChooseACountryEditText = (EditText) rootView.findViewById(R.id.choose_a_country_view);
		// The country field acts as a button: a touch opens ChooseACountryActivity instead of
		// starting an edit.
		mChooseACountryEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN starts the picker, so a tap launches it once and not again for
				// the move and up events.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(getActivity().getApplicationContext(), ChooseACountryActivity.class);
					// Lets the picker scroll to the region that is already chosen.
					if (mCurrentCountry != null)
						intent.putExtra("scroll_to_region", mCurrentCountry.region);
					if (D) Log.d(LOG_TAG, "mCurrentCountry "+ (mCurrentCountry == null ? -1 : mCurrentCountry.region));
					startActivityForResult(intent, GET_COUNTRY);
				}

				// Returning false leaves the touch to the EditText's normal handling.
				return false;
			}
		});
		
		mCountryCodeEditText = (EditText) rootView.findViewById(R.id.country_code_view);
		mNationalNumberView = (EditText) rootView.findViewById(R.id.national_number_view);
		
		// Cleared before the watcher is attached, so this reset does not run the code lookup.
		mCountryCodeEditText.setText("");
		mNationalNumberView.setText("");
		mChooseACountryEditText.setText("");
		
		// The watcher is attached here but detached around bindCountry below, because the codes
		// map holds one country per code and would replace the chosen region.
		mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);
		
		// The country comes from saved state first, then from the launching intent, which needs
		// both extras, and otherwise from the device default below.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("country_region")) {
				// Rebuilt from the four values written in onSaveInstanceState, without a lookup in
				// the regions map.
				mCurrentCountry = new CountryCode.Country();
				mCurrentCountry.region = savedInstanceState.getString("country_region");
		        mCurrentCountry.localizedName = savedInstanceState.getString("country_localized_name");
		        mCurrentCountry.name = savedInstanceState.getString("country_name");
		        mCurrentCountry.code = savedInstanceState.getInt("country_code");
			}
		}
		else if (getActivity().getIntent() != null 
				&& getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("country_region")
				&& getActivity().getIntent().getExtras().containsKey("national_number")) {
			String region = getActivity().getIntent().getExtras().getString("country_region");
			
			String nationalNumber = getActivity().getIntent().getExtras().getString("national_number");
			mNationalNumberView.setText(nationalNumber);
			
			// If the map is missing or lacks the region, mCurrentCountry stays null and the
			// default below is used; the national number is still filled in.
			if (CountryCode.getInstance().getRegionsMap() != null)
				if (CountryCode.getInstance().getRegionsMap().containsKey(region)) {
					mCurrentCountry = CountryCode.getInstance().getRegionsMap().get(region);
				}
		}
		
		// bindCountry dereferences the country, so this value must not be null.
		if (mCurrentCountry == null) {
			mCurrentCountry = CountryCode.getInstance().getCurrentCountryInfo();
		}
		mCountryCodeEditText.removeTextChangedListener(mCountryCodeWatcher);
		bindCountry(mCurrentCountry);
		mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);
		
		// These fields are looked up after the Next listener is installed; that is harmless
		// because the listener reads them only when tapped.
		mNewSecretPinCodeEditText = (EditText) rootView.findViewById(R.id.new_secret_pin_code_edit_text);
		mRepeatSecretPinCodeEditText = (EditText) rootView.findViewById(R.id.repeat_secret_pin_code_edit_text);
		mErrorTextView = (TextView) rootView.findViewById(R.id.error_text_view);
		mReceivedCodeEditText = (EditText) rootView.findViewById(R.id.received_code_edit_text);
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (D) Log.d(LOG_TAG, "onSaveInstanceState mCurrentCountry "+ (mCurrentCountry == null ? -1 : mCurrentCountry.region));

			// Nothing is saved when no country is set, and the restore in onCreateView keys on
			// country_region, so it then falls back to the other sources.
			if (mCurrentCountry != null) {
				outState.putString("country_region", mCurrentCountry.region);
				outState.putString("country_localized_name", mCurrentCountry.localizedName);
				outState.putString("country_name", mCurrentCountry.name);
				outState.putInt("country_code", mCurrentCountry.code);
		}
	}
	
	/**
	 * Looks up the typed code on every edit. For example, typing "4" and then "44" runs two
	 * lookups, and the first code that matches sets the country name and moves focus to the number
	 * field.
	 */
	private TextWatcher mCountryCodeWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			String text = mCountryCodeEditText.getText().toString();
			// When Utils.checkString rejects the text, the else branch shows the prompt and leaves
			// mCurrentCountry as it was.
			if (Utils.checkString(text)) {
				// Reset first, so that a missing map or a NumberFormatException from non-numeric
				// text leaves the country null.
				mCurrentCountry = null;
				try {
					if (CountryCode.getInstance().getCodesMap() != null)
						mCurrentCountry = CountryCode.getInstance().getCodesMap().get(Integer.parseInt(text));
					
				}
				catch (Exception ex) {

				}

				if (mCurrentCountry == null) {
					// For example, a code absent from the codes map shows the invalid-code text in
					// the country field.
					mChooseACountryEditText.setText(R.string.phone_invalid_country_code);
				}
				else {
					mChooseACountryEditText.setText(mCurrentCountry.localizedName);
					
					// focus to national number
					mNationalNumberView.requestFocus();
					// Focus jumps as soon as a prefix matches a code, so any digits the user goes
					// on typing land in the national number field.
					Utils.showInputMethod(mNationalNumberView);

				}

			}
			else {
				mChooseACountryEditText.setText(R.string.phone_choose_a_country);
			}
	
			if (D) Log.d(LOG_TAG, "afterTextChanged "+ (mCurrentCountry == null ? -1 : mCurrentCountry.region));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};
	
	/**
	 * The result is used only for cmd.phone_number, not for the local validity check.
	 */
	private String getPhone() {
		return mCountryCodeEditText.getText().toString() + mNationalNumberView.getText().toString();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GET_COUNTRY) {
				// A fresh Country is built from the result extras, which use the same keys as the
				// saved instance state.
				mCurrentCountry = new CountryCode.Country();
				mCurrentCountry.region = data.getExtras().getString("country_region");
		        mCurrentCountry.localizedName = data.getExtras().getString("country_localized_name");
		        mCurrentCountry.name = data.getExtras().getString("country_name");
		        mCurrentCountry.code = data.getExtras().getInt("country_code");
		        
				// The watcher is taken off so the code lookup it runs does not replace this picked
				// country; focus is moved explicitly afterwards.
				mCountryCodeEditText.removeTextChangedListener(mCountryCodeWatcher);
				bindCountry(mCurrentCountry);
				mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);
				
				mNationalNumberView.requestFocus();
				Utils.showInputMethod(mNationalNumberView);
			}
		}
	}

    private void bindCountry(CountryCode.Country country) {
		// The code is written as a decimal string, e.g. 44 becomes "44".
		mCountryCodeEditText.setText(String.valueOf(country.code));
		mChooseACountryEditText.setText(country.localizedName);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered here and removed in onStop, so updates arrive only while the
		// fragment is started; the bind right after it draws the current state at once.
		VDataStore.getInstance().setOnDataCacheListener(this);
		
		bind(VDataStore.getInstance().obtainObject(VSetSmsPhone.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDataChange(Object data) {
		// Objects of other types from the data store are ignored.
		if (data instanceof VSetSmsPhone) {
			bind((VSetSmsPhone) data);
		}
	}

	
	/**
	 * Hides every other panel, then shows the one mapped to the state; an ordinal with no entry
	 * leaves all panels hidden.
	 */
	private void showOnlyStateView(int state) {
		if (mAllViews != null) {
			View showView = mAllViews.get(state);
			for (View v : mAllViews.values())
				if ((v != null) && (v != showView))
					v.setVisibility(View.GONE);

			if (showView != null) {
				boolean visible = showView.getVisibility() == View.VISIBLE;
				showView.setVisibility(View.VISIBLE);
				
				// Focus and keyboard are set only when the panel becomes visible, so rebinding the
				// same state does not pull focus back.
				if (!visible) {
					if (showView == mSetSmsPhoneWaitingForPhone) {
						mNationalNumberView.requestFocus();
						Utils.showInputMethod(mNationalNumberView);
					}
					else if (showView == mSetSmsPhoneReqEnteringPin) {
						mSecretPinCodeEditText.requestFocus();
						Utils.showInputMethod(mSecretPinCodeEditText);
					}
					else if (showView == mSetSmsPhoneReqEnteringCode) {
						mSecretSMSCodeEditText.requestFocus();
						Utils.showInputMethod(mSecretSMSCodeEditText);
					}
					else if (showView == mSetSmsPhoneWaitingForCode) {
						mReceivedCodeEditText.requestFocus();
						Utils.showInputMethod(mReceivedCodeEditText);
					}
				}

			}
		}
	}
	
	private void bind(VSetSmsPhone vo){
		if (vo != null) {
			if (D) Log.d(LOG_TAG, "bind "+vo.description);
			showOnlyStateView(vo.state);
			
			// A fatal error is rendered as HTML in the error text and the status line is cleared;
			// other errors go to the status panel, and with no error the description is shown.
			if ((vo.error != null) && (!vo.error.isEmpty())) {
				if (vo.state == VSetSmsPhone.State.STATE_FATAL.ordinal()) {
					mErrorTextView.setText(Html.fromHtml(vo.error));
					mSetSmsPhoneStatus.setStatic("");
				}
				else mSetSmsPhoneStatus.setError(vo.error);
			}
			else
				mSetSmsPhoneStatus.setStatic(vo.description != null ? vo.description : "");

			// Back is disabled on the selection and phone-entry states, and both buttons are
			// hidden in the fatal state.
			boolean allowPrev = (vo.state != VSetSmsPhone.State.STATE_REQUISITES_SELECT.ordinal()) && (vo.state != VSetSmsPhone.State.STATE_WAITING_FOR_PHONE.ordinal());
			mPrevButton.setEnabled(allowPrev);
			mPrevButton.setVisibility(vo.state == VSetSmsPhone.State.STATE_FATAL.ordinal() ? View.GONE : View.VISIBLE);
			mNextButton.setVisibility(vo.state == VSetSmsPhone.State.STATE_FATAL.ordinal() ? View.GONE : View.VISIBLE);
		}
	}

}
