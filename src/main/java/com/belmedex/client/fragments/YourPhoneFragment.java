/*
 * Collects a phone number as a country code plus a national number, lets the user pick a country
 * in a separate activity, and starts phone verification through the registration controller
 * singleton. The fragment subscribes to that controller in onStart and unsubscribes in onStop, and
 * onChange reads each model update to hide the progress overlay, move on to verification code
 * entry, show an error dialog, or swap the phone inputs for a captcha group. The country code
 * field and the country name field are kept in step by a text watcher that looks up typed codes,
 * while bindCountry writes both fields directly with that watcher detached. Focus and cursor
 * positions are held in four fields, saved across recreation and pauses, and reapplied by a
 * runnable that runs at once and again 300 ms later.
 */
package com.belmedex.client.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.activities.ChooseACountryActivity;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.activities.YourPhoneActivity;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.utils.CountryCode;
import com.belmedex.client.utils.CountryCode.Country;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.KBListenerLayout;

import java.io.IOException;

/**
 * Implements the controller's change listener so onChange receives registration state, and the
 * keyboard layout listener, whose callbacks here do nothing.
 */
public class YourPhoneFragment extends Fragment
        implements GClientRegistrationController.OnRegistrationChangeListener, KBListenerLayout.OnKBLayoutChangesListener {

    private static final String LOG_TAG = YourPhoneActivity.class.getSimpleName();
    private static boolean D;

    /**
     * Bundle keys written in onSaveInstanceState and read back at the end of onCreateView to
     * restore which field had focus and where its cursor stood.
     */
    private static final String KEY_IS_PHONE_NUMBER_FOCUSED = "is_phone_number_focused";
    private static final String KEY_IS_CODE_FOCUSED = "is_code_focused";
    private static final String KEY_CODE_SELECTION = "code_selection";
    private static final String KEY_NUMBER_SELECTION = "number_selection";

    private TextView mRegisterWithPhoneView;
    private EditText mChooseACountryEditText;
    private EditText mCountryCodeEditText;
    private EditText mNationalNumberView;
    private TextView mTermsOfUseView;
    private FrameLayout mProgressView;
    /**
     * Country whose code and localized name are shown; it comes from saved state, launch extras,
     * the device default, the picker result or the watcher's lookup, and becomes null when a typed
     * code matches no country.
     */
    private Country mCurrentCountry;
    private EditText mCaptchaEdit;
    private TextView mCaptchaError;
    private ViewGroup mCaptchaGroup;
    private ViewGroup mPhoneGroup;
    private ImageView mCaptcha;

    /**
     * Focus and cursor state replayed by mInputMethodRunnable; a selection of 0 or less makes the
     * runnable place the cursor at the end of the field's text.
     */
    private boolean mCountryCodeFocused = false;
    private boolean mNationalNumberFocused = true;
    private int mCountryCodeSelection = 0;
    private int mNationalNumberSelection = 0;

    private KBListenerLayout mKBListenerLayout;
    /**
     * Request code sent with the RECEIVE_SMS permission request in onStart.
     */
    private static final int PERMISSIONS_REQUEST_RECEIVE_SMS = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the country tables once so the regions and codes lookups used below can find
        // entries; the check keeps a recreated fragment from loading them again.
        if (!CountryCode.getInstance().isInitialized()) CountryCode.getInstance().init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_your_phone, container, false);

        mRegisterWithPhoneView = (TextView) view.findViewById(R.id.register_with_phone_view);
        // The underline flag is ORed in so the view's other paint flags are kept.
        mRegisterWithPhoneView.setPaintFlags(mRegisterWithPhoneView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mRegisterWithPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                // Only a RegistrationActivity host can switch fragments here; in any other host
                // the tap does nothing.
                if (act instanceof RegistrationActivity) {
                    ((RegistrationActivity) act).showRegistrationFragment(false);
                }
            }
        });

        mKBListenerLayout = (KBListenerLayout) view.findViewById(R.id.kblistener_layout);
        mKBListenerLayout.setListener(this);

        mTermsOfUseView = (TextView) view.findViewById(R.id.registration_terms_of_use);
        mTermsOfUseView.setText(Html.fromHtml(getContext().getString(R.string.registration_terms_of_use)));

        // Without a LinkMovementMethod the links parsed from the HTML string would render but not
        // respond to taps.
        mTermsOfUseView.setMovementMethod(new LinkMovementMethod());

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.phone_your_phone);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.options_your_phone);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_done) {
                    verify();
                }
                // Returns false even after verify runs, so the listener reports the click as not
                // consumed.
                return false;
            }
        });

        mProgressView = (FrameLayout) view.findViewById(R.id.progress_view);
        mProgressView.setVisibility(View.GONE);

        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });

        mChooseACountryEditText = (EditText) view.findViewById(R.id.choose_a_country_view);
        mChooseACountryEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on the initial touch, so one tap opens the picker once rather than
                // again on move and up events; returning false lets the EditText still handle the
                // touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChooseACountryActivity.class);
                    // if there is saved country, scroll to it
                    if (mCurrentCountry != null)
                        intent.putExtra("scroll_to_region", mCurrentCountry.region);
                    if (D)
                        Log.d(LOG_TAG, "mCurrentCountry " + ((mCurrentCountry == null) ? -1 : mCurrentCountry.region));
                    // The chosen country comes back in onActivityResult under GET_COUNTRY.
                    startActivityForResult(intent, GET_COUNTRY);
                }
                return false;
            }
        });

        mCountryCodeEditText = (EditText) view.findViewById(R.id.country_code_view);
        mNationalNumberView = (EditText) view.findViewById(R.id.national_number_view);

        // Fields start empty and are then filled from saved state, launch extras, the bound
        // country or the controller's model further down.
        mCountryCodeEditText.setText("");
        mNationalNumberView.setText("");
        mChooseACountryEditText.setText("");

        mCountryCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done in the code field, a number CountryCode accepts is submitted at once;
                // otherwise, if Utils.checkString accepts the code, the keyboard moves to the
                // national number field with its cursor at the end. The action is consumed either
                // way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String country_code = mCountryCodeEditText.getText().toString();
                    String national_number = mNationalNumberView.getText().toString();
                    if (CountryCode.getInstance().isNumberValid(country_code, national_number)) verify();
                    else if (Utils.checkString(country_code)) {
                        Utils.hideInputMethod(mCountryCodeEditText);
                        Utils.showInputMethod(mNationalNumberView);
                        mNationalNumberView.setSelection(mNationalNumberView.getText().length());
                    }
                    return true;
                }
                return false;
            }
        });

        mNationalNumberView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verify();
                    return true;
                }
                return false;
            }
        });

        // The watcher is attached here but detached around bindCountry at the end of this method,
        // because the codes map holds one country per code and would replace the chosen region.
        mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);

        // Country sources in priority order: saved state, then launch extras carrying both
        // country_region and national_number, then the device's current country. Saved state is
        // rebuilt from the same four keys onSaveInstanceState writes.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("country_region")) {
                mCurrentCountry = new Country();
                mCurrentCountry.region = savedInstanceState.getString("country_region");
                mCurrentCountry.localizedName = savedInstanceState.getString("country_localized_name");
                mCurrentCountry.name = savedInstanceState.getString("country_name");
                mCurrentCountry.code = savedInstanceState.getInt("country_code");
            }
        } else if ((getActivity().getIntent() != null)
                && (getActivity().getIntent().getExtras() != null)
                && getActivity().getIntent().getExtras().containsKey("country_region")
                && getActivity().getIntent().getExtras().containsKey("national_number")
                ) {
            // The launch number is always prefilled, but its region is used only when the regions
            // map contains it; otherwise the device default below applies.
            String country_region = getActivity().getIntent().getExtras().getString("country_region");
            String national_number = getActivity().getIntent().getExtras().getString("national_number");
            mNationalNumberView.setText(national_number);
            if (CountryCode.getInstance().getRegionsMap() != null
                    && CountryCode.getInstance().getRegionsMap().containsKey(country_region))

                mCurrentCountry = CountryCode.getInstance().getRegionsMap().get(country_region);
        }
        if (mCurrentCountry == null) {
            mCurrentCountry = CountryCode.getInstance().getCurrentCountryInfo();
        }
        if (D) Log.d(LOG_TAG, "oncreateView mCurrentCountry " + ((mCurrentCountry == null) ? -1 : mCurrentCountry.region));

        mCaptchaEdit = (EditText) view.findViewById(R.id.registration_captcha_edit);
        mCaptchaEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verify();
                    return true;
                }
                return false;
            }
        });
        mCaptchaError = (TextView) view.findViewById(R.id.registration_captcha_error);
        mCaptchaGroup = (ViewGroup) view.findViewById(R.id.registration_captcha_group);
        mPhoneGroup = (ViewGroup) view.findViewById(R.id.phone_group);
        mCaptcha = (ImageView) view.findViewById(R.id.registration_captcha);
        // The captcha group starts hidden; onChange decides later whether it is needed.
        setCaptchaVisible(false);

        View refresh = view.findViewById(R.id.registration_captcha_refresh);
        refresh.setOnClickListener(mOnRefreshCaptchaClickListener);

        mCountryCodeEditText.removeTextChangedListener(mCountryCodeWatcher);
        bindCountry(mCurrentCountry);
        mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);

        // Cursor positions default to the end of each field's current text.
        mCountryCodeSelection = mCountryCodeEditText.getText().toString().length();
        mNationalNumberSelection = mNationalNumberView.getText().toString().length();

        // A bound code moves focus to the national number field, an empty code keeps it on the
        // code field; e.g. a bound code "44" has length 2, so the number field gets focus with its
        // cursor at the end.
        if (mCountryCodeEditText.getText().toString().length() > 0) {
            mNationalNumberFocused = true;
            mCountryCodeFocused = false;
            mNationalNumberView.setSelection(mNationalNumberSelection);
        } else {
            mNationalNumberFocused = false;
            mCountryCodeFocused = true;
            mCountryCodeEditText.setSelection(mCountryCodeSelection);
        }

        // Saved focus overrides these defaults: the field that had focus gets its saved cursor and
        // the other field's selection is reset to 0, which the runnable treats as end of text.
        // With neither saved as focused, the defaults stay.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_IS_CODE_FOCUSED)) {
                mNationalNumberFocused = false;
                mCountryCodeFocused = true;
                mCountryCodeSelection = savedInstanceState.getInt(KEY_CODE_SELECTION);
                mNationalNumberSelection = 0;
            } else if (savedInstanceState.getBoolean(KEY_IS_PHONE_NUMBER_FOCUSED)) {
                mNationalNumberFocused = true;
                mCountryCodeFocused = false;
                mNationalNumberSelection = savedInstanceState.getInt(KEY_NUMBER_SELECTION);
                mCountryCodeSelection = 0;
            }

            // Replays the controller's current model so a captcha or error state shown before
            // recreation is rebuilt; a null model simply leaves the phone group visible and the
            // captcha hidden.
            RegistrationResponseModel model =
                    GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()))
                            .getModel();
            onChange(model);
        } else if (GClientRegistrationController.getInstance(null).getModel() != null) {
            if (Utils.checkString(GClientRegistrationController.getInstance(null).getModel().countryCode) &&
                    Utils.checkString(GClientRegistrationController.getInstance(null).getModel().nationalNumber)) {
                mCountryCodeEditText.setText(GClientRegistrationController.getInstance(null).getModel().countryCode);
                mNationalNumberView.setText(GClientRegistrationController.getInstance(null).getModel().nationalNumber);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (D) Log.d(LOG_TAG, "onSaveInstanceState mCurrentCountry " + ((mCurrentCountry == null) ? -1 : mCurrentCountry.region));
        // Country fields use the keys onCreateView reads; the view-dependent keys are skipped when
        // the views were never created.
        if (mCurrentCountry != null) {
            outState.putString("country_region", mCurrentCountry.region);
            outState.putString("country_localized_name", mCurrentCountry.localizedName);
            outState.putString("country_name", mCurrentCountry.name);
            outState.putInt("country_code", mCurrentCountry.code);
        }
        if (mCountryCodeEditText != null) {
            outState.putBoolean(KEY_IS_CODE_FOCUSED, mCountryCodeEditText.isFocused());
            outState.putInt(KEY_CODE_SELECTION, mCountryCodeEditText.getSelectionStart());
        }
        if (mNationalNumberView != null) {
            outState.putBoolean(KEY_IS_PHONE_NUMBER_FOCUSED, mNationalNumberView.isFocused());
            outState.putInt(KEY_NUMBER_SELECTION, mNationalNumberView.getSelectionStart());
        }
    }

    /**
     * Showing cancels any pending focus runnable so it cannot pull focus back to the phone fields;
     * the focus, text reset and keyboard steps run only on the change from hidden, so repeated
     * onChange calls do not wipe a captcha answer being typed.
     */
    private void setCaptchaVisible(boolean visible) {
        if (visible) {
            mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
            if (mCaptchaGroup.getVisibility() != View.VISIBLE) {
                mCaptchaGroup.setVisibility(View.VISIBLE);
                mCountryCodeEditText.clearFocus();
                mNationalNumberView.clearFocus();
                mCaptchaEdit.requestFocus();
                mCaptchaEdit.setText("");
                Utils.showInputMethod(mCaptchaEdit);
            }
        } else {
            // Hiding likewise acts only on a change, hiding the keyboard once.
            if (mCaptchaGroup.getVisibility() != View.GONE) {
                mCaptchaGroup.setVisibility(View.GONE);
                Utils.hideInputMethod(mCaptchaEdit);
            }
        }
    }

    /**
     * On becoming visible, the focus flags are picked from whether a code is present;
     * showInputMethod runs on every visible call, even when the group was already shown, so each
     * onChange without a captcha refocuses the phone fields unless the progress overlay is up.
     */
    private void setPhoneVisible(boolean visible) {
        if (visible) {
            if (mPhoneGroup.getVisibility() != View.VISIBLE) {
                mPhoneGroup.setVisibility(View.VISIBLE);
                if (mCountryCodeEditText.getText().length() == 0) {
                    mCountryCodeFocused = true;
                    mNationalNumberFocused = false;
                } else {
                    mCountryCodeFocused = false;
                    mNationalNumberFocused = true;
                    mNationalNumberView.setSelection(mNationalNumberView.getText().length());
                }
            }
            showInputMethod();
        } else {
            if (mPhoneGroup.getVisibility() != View.GONE) {
                mPhoneGroup.setVisibility(View.GONE);
                Utils.hideInputMethod(mCountryCodeEditText);
                Utils.hideInputMethod(mNationalNumberView);
            }
        }
        // The link back to the other registration screen is shown only together with the phone
        // group.
        mRegisterWithPhoneView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static final int GET_COUNTRY = 1;

    /**
     * Only a number CountryCode accepts is sent: the keyboard is hidden and the progress overlay
     * shown first, and subscribing before initPhoneVisible ensures this fragment is listening when
     * the controller reports. The captcha field's current text is always passed along.
     */
    private void verify() {
        final String country_code = mCountryCodeEditText.getText().toString();
        final String national_number = mNationalNumberView.getText().toString();

        if (CountryCode.getInstance().isNumberValid(country_code, national_number)) {
            hideInputMethod();
            mProgressView.setVisibility(View.VISIBLE);
            GClientRegistrationController.getInstance(null);
            subscribe();
            GClientRegistrationController.getInstance(null).initPhoneVerify(country_code, national_number, mCaptchaEdit.getText().toString());
        } else {
            // Any exception while showing the invalid-number dialog is ignored, so the tap then
            // has no visible effect.
            try {
                VMessageBoxDialog.newInstance(
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.phone_invalid_phone_number),
                        VMessageBoxDialog.DialogType.ERROR)
                        .show(getChildFragmentManager(), "invalid_phone_number");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Joins the two fields with no separator, e.g. "44" and "2071234567" give "442071234567".
     */
    private String getPhone() {
        return mCountryCodeEditText.getText().toString() + mNationalNumberView.getText().toString();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the focus chosen in onCreateView and raises the keyboard once the view exists.
        showInputMethod();
    }

    private void hideInputMethod() {
        Utils.hideInputMethod(mCountryCodeEditText);
        Utils.hideInputMethod(mNationalNumberView);
    }

    /**
     * The Handler binds to the looper of the thread creating the fragment and carries the delayed
     * focus run.
     */
    private Handler mInputMethodHandler = new Handler();
    private Runnable mInputMethodRunnable = new Runnable() {
        @Override
        public void run() {
            // The code field's cursor goes to the saved position clamped to its text length, or to
            // the end when that value is not positive; e.g. a saved 5 with text "44" gives 2.
            if (mCountryCodeFocused) {
                mCountryCodeEditText.setSelection(mCountryCodeSelection > 0 ? Math.min(mCountryCodeSelection, mCountryCodeEditText.getText().length()) : mCountryCodeEditText.getText().length());
                mCountryCodeEditText.requestFocus();
                Utils.showInputMethod(mCountryCodeEditText);
            } else if (mNationalNumberFocused) {
                // The number field's saved position is not clamped; an out-of-range value throws
                // and is caught, leaving the old cursor before focus and keyboard are requested.
                try {
                    mNationalNumberView.setSelection(mNationalNumberSelection > 0 ? mNationalNumberSelection : mNationalNumberView.getText().length());
                } catch (Exception e) {
                }
                mNationalNumberView.requestFocus();
                Utils.showInputMethod(mNationalNumberView);
            }
        }
    };

    /**
     * Runs the focus step now and once more after 300 ms, first cancelling any earlier pending run
     * so only one delayed run is queued; while the progress overlay is visible nothing runs or is
     * queued.
     */
    private void showInputMethod() {
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
        if (mProgressView.getVisibility() != View.VISIBLE) {
            mInputMethodRunnable.run();
            mInputMethodHandler.postDelayed(mInputMethodRunnable, 300);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending run and snapshots focus and cursors so a later showInputMethod
        // restores them; a -1 from getSelectionStart is not positive, so the runnable falls back
        // to end of text.
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
        mCountryCodeFocused = mCountryCodeEditText.isFocused();
        mNationalNumberFocused = mNationalNumberView.isFocused();
        mCountryCodeSelection = mCountryCodeEditText.getSelectionStart();
        mNationalNumberSelection = mNationalNumberView.getSelectionStart();
    }

    /**
     * Writes the code and localized name without any lookup, so a region picked from several
     * sharing one code stays chosen; it also calls showInputMethod.
     */
    private void bindCountry(Country country) {
        mCountryCodeEditText.setText(String.valueOf(country.code));
        mChooseACountryEditText.setText(country.localizedName);
        showInputMethod();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled, so a cancelled picker keeps the current country;
        // the country is rebuilt from the same four keys used for saved state.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_COUNTRY:
                    mCurrentCountry = new Country();
                    mCurrentCountry.region = data.getExtras().getString("country_region");
                    mCurrentCountry.localizedName = data.getExtras().getString("country_localized_name");
                    mCurrentCountry.name = data.getExtras().getString("country_name");
                    mCurrentCountry.code = data.getExtras().getInt("country_code");
                    mCountryCodeEditText.removeTextChangedListener(mCountryCodeWatcher);
                    bindCountry(mCurrentCountry);
                    mCountryCodeEditText.addTextChangedListener(mCountryCodeWatcher);
                    // After a pick the user continues with the national number, so focus and
                    // keyboard go there.
                    mNationalNumberView.requestFocus();
                    Utils.showInputMethod(mNationalNumberView);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscription is paired with unsubscribe in onStop; the RECEIVE_SMS permission is
        // requested on every start.
        subscribe();
        requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSIONS_REQUEST_RECEIVE_SMS);
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the model already carries a received code on resume, a RegistrationActivity host
        // stores the phone and moves straight to code entry, and any other host finishes.
        mNationalNumberView.setInputType(InputType.TYPE_CLASS_PHONE);
        RegistrationResponseModel model = GClientRegistrationController.getInstance(null).getModel();
        if ((model != null) && Utils.checkString(model.receivedCode)) {
            if (getActivity() instanceof RegistrationActivity) {
                Settings.getInstance().setRegistrationPhone(getPhone());
                ((RegistrationActivity) getActivity()).enterVerificationCode(getPhone());
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Registers this fragment with the controller instance obtained with the stored referral
     * params; verify also calls this before each request.
     */
    private void subscribe() {
        GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()))
                .addChangeListener(this);
    }

    private void unsubscribe() {
        GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()))
                .removeChangeListener(this);
    }

    @Override
    public void onChange(RegistrationResponseModel model) {
        boolean hasCaptcha = false;
        if (model != null && !model.inExecution) {
            mProgressView.setVisibility(View.GONE);
            if (model.step.equals(RegistrationResponseModel.RegStep.rsInitPhoneVerify)) {
                if (model.isSuccessResult()) {
                    if (getActivity() instanceof RegistrationActivity) {
                        Settings.getInstance().setRegistrationPhone(getPhone());
                        ((RegistrationActivity) getActivity()).enterVerificationCode(getPhone());
                    } else {
                        // The host may already be gone when the update arrives, so finish is
                        // skipped then.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                } else if (Utils.checkString(model.directError)) {
                    if (model.useCaptcha) {
                        hasCaptcha = true;
                        // The captcha group is shown even without a bitmap, keeping whatever image
                        // it held.
                        if (model.captchaBitmap != null) mCaptcha.setImageBitmap(model.captchaBitmap);
                    } else {
                        if (isResumed()) {
                            VMessageBoxDialog.newInstance(
                                    getResources().getString(R.string.app_name),
                                    model.directError,
                                    VMessageBoxDialog.DialogType.ERROR)
                                    .show(getChildFragmentManager(), "error_phone_number");
                        }
                    }
                }
            }
        }

        // After each call exactly one of the phone and captcha groups is visible.
        setPhoneVisible(!hasCaptcha);
        setCaptchaVisible(hasCaptcha);
    }

    /**
     * Asks the controller for a new captcha; an IOException is only printed, leaving the current
     * image in place.
     */
    private View.OnClickListener mOnRefreshCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()))
                        .reloadCaptcha();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void beforeKeyboard(boolean shown, int height) {
    }

    @Override
    public void onRegistrationSuccess() {
    }

    /**
     * Maps a typed country code to a country through the codes map, which holds one country per
     * code.
     */
    private TextWatcher mCountryCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String country_code = mCountryCodeEditText.getText().toString();
            // An empty code shows the choose-a-country prompt and leaves mCurrentCountry
            // unchanged.
            if (Utils.checkString(country_code)) {
                mCurrentCountry = null;
                // A code that fails to parse, such as one too long for an int, or has no entry
                // leaves mCurrentCountry null, and the field then shows the invalid-code label.
                try {
                    if (CountryCode.getInstance().getCodesMap() != null)
                        mCurrentCountry = CountryCode.getInstance().getCodesMap().get(Integer.parseInt(country_code));
                } catch (Exception ignored) {
                }
                if (mCurrentCountry == null) {
                    mChooseACountryEditText.setText(R.string.phone_invalid_country_code);
                } else {
                    // On a match the name is shown and focus moves on to the national number
                    // field.
                    mChooseACountryEditText.setText(mCurrentCountry.localizedName);
                    mNationalNumberView.requestFocus();
                    Utils.showInputMethod(mNationalNumberView);
                }
            } else {
                mChooseACountryEditText.setText(R.string.phone_choose_a_country);
            }
            if (D) Log.d(LOG_TAG, "afterTextChanged " + ((mCurrentCountry == null) ? -1 : mCurrentCountry.region));
        }
    };
}
