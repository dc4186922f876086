/*
 * Shows a sign-up form (login, password, email, optional promo code, captcha), sends it through a
 * GClientRegistrationController and redraws itself from the controller's
 * RegistrationResponseModel. onCreateView builds the views, prefills the promo code from referral
 * parameters, starts a registration session only on a fresh email sign-up, binds the current model
 * and then restores saved field text. Between onStart and onStop the fragment is registered as the
 * controller's change listener, so each onChange goes through bind. The OK button packs the fields
 * into a RegistrationFormModel and keeps it in mLastRegFormData, which onRegistrationSuccess later
 * reads to store the login and pass a message to RegistrationActivity.
 */
package com.belmedex.client.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.widgets.StatusPanel;

import java.io.IOException;
import java.util.Map;

public class RegistrationFragment extends
                                  Fragment
                    implements GClientRegistrationController.OnRegistrationChangeListener,
                               KBListenerLayout.OnKBLayoutChangesListener {

    /**
     * Keys for the saved-instance Bundle, written in onSaveInstanceState and read back in
     * onCreateView; the phone-related entries use inline string keys instead of constants.
     */
    protected static final String CONTACT_LOGIN = "contact_login";
    protected static final String CONTACT_PASSWORD = "contact_password";
    protected static final String CONTACT_EMAIL = "contact_email";
    protected static final String CONTACT_CAPTCHA = "contact_captcha";
    protected static final String CONTACT_PHONE = "contact_phone";
    protected static final String CONTACT_PROMOCODE = "contact_promocode";
    protected static final String SIGNUP_WITH_PHONE = "signup_with_phone";
    protected static final String IS_PROMOCODE_VISIBLE = "is_promocode_visible";
    private static final String LOG_TAG = RegistrationFragment.class.getSimpleName();
    /**
     * Gates the Log.d calls wrapped in "if (D)"; the log in onRegistrationSuccess is not gated.
     */
    private static final boolean D = VEnvironment.isDebuggable();

    /**
     * Holds one submission. The OK listener fills every field except phone, which stays null, and
     * always sets professionalSubscription to false.
     */
    public static class RegistrationFormModel {
        public String login;
        public String password;
        public String phone;
        public String email;
        public String promoCode;
        public boolean professionalSubscription;
        public String captcha;
        public boolean signupWithPhone;
    }

    /**
     * Chooses the mode. When true, the email check on OK is skipped, no session is started in
     * onCreateView, email and terms views are hidden, and bind saves the model's cookie.
     */
    private boolean mSignupWithPhone = false;
    // Focuses the login field and opens the keyboard after a short delay
    private Handler mInputMethodHandler = new Handler();

    private EditText mEmailEdit;
    private EditText mLoginEdit;
    private EditText mPromoCode;
    private EditText mCaptchaEdit;
    private EditText mPasswordEdit;
    private Button mOkButton;
    private ImageView mCaptcha;
    private TextView mError;
    private TextView mCaptchaError;
    private TextView mTermsOfUseView;
    private View mEmailView;
    private View mPasswordGroup;
    private TextView mShowHidePasswordView;
    private ViewGroup mCaptchaGroup;

    /**
     * Request codes compared in onActivityResult; only CHOOSE_ACCOUNT_REQUEST has a handler there.
     */
    private static final int CHOOSE_ACCOUNT_REQUEST = 1;
    private static final int GET_PHONE_NUMBER = 2;
    private TextView mRegisterWithPhoneView;
    /**
     * The region, country code and national number are only written to and read from the
     * saved-instance Bundle in this class.
     */
    private String mRegion;
    private int mCountryCode;
    private String mNationalNumber;
    private StatusPanel mStatusPan;
    /**
     * Set by onOk before the request is sent; while it is null, onRegistrationSuccess returns
     * without doing anything.
     */
    private RegistrationFormModel mLastRegFormData;
    private GClientRegistrationController mRegController;
    private KBListenerLayout mKBListenerLayout;

    /**
     * The mode is kept only in the field, not in fragment arguments, so after recreation it comes
     * back only from the SIGNUP_WITH_PHONE entry of the saved state.
     */
    public static RegistrationFragment createInstance(boolean signupWithPhone) {
        RegistrationFragment fragment = new RegistrationFragment();
        fragment.mSignupWithPhone = signupWithPhone;
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Restored before anything else because the session-start check further down reads
        // mSignupWithPhone before the main restore block runs.
        if (savedInstanceState != null && savedInstanceState.containsKey(SIGNUP_WITH_PHONE)) {
            mSignupWithPhone = savedInstanceState.getBoolean(SIGNUP_WITH_PHONE);
        }

        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        ImageView selectAccount = (ImageView)view.findViewById(R.id.select_account);
        selectAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Lets the user pick a "com.google" account; the chosen name comes back in
                    // onActivityResult and fills the email field. An exception while building or
                    // starting the intent is printed and the click does nothing.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                    startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mKBListenerLayout = (KBListenerLayout) view.findViewById(R.id.kblistener_layout);
        mKBListenerLayout.setListener(this);
        mTermsOfUseView = (TextView) view.findViewById(R.id.registration_terms_of_use);
        // The terms string is parsed as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        mTermsOfUseView.setText(Html.fromHtml(getContext().getString(R.string.registration_terms_of_use)));
        mTermsOfUseView.setMovementMethod(new LinkMovementMethod());

        mRegisterWithPhoneView = (TextView) view.findViewById(R.id.register_with_phone_view);
        mRegisterWithPhoneView.setPaintFlags(mRegisterWithPhoneView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mRegisterWithPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof RegistrationActivity)
                    ((RegistrationActivity) getActivity()).showYourPhoneFragment();
            }
        });
        mRegisterWithPhoneView.setVisibility(View.GONE);

        mEmailView = view.findViewById(R.id.email_view);
        mLoginEdit = (EditText) view.findViewById(R.id.registration_login_edit);
        mPasswordGroup = view.findViewById(R.id.password_group);
        mPasswordEdit = (EditText) view.findViewById(R.id.registration_password_edit);
        mEmailEdit = (EditText) view.findViewById(R.id.registration_email_edit);
        mCaptchaEdit = (EditText) view.findViewById(R.id.registration_captcha_edit);
        mCaptchaError = (TextView) view.findViewById(R.id.registration_captcha_error);
        mCaptchaGroup = (ViewGroup) view.findViewById(R.id.registration_captcha_group);
        mCaptcha = (ImageView) view.findViewById(R.id.registration_captcha);
        ImageButton refresh = (ImageButton) view.findViewById(R.id.registration_captcha_refresh);
        mStatusPan = (StatusPanel)view.findViewById(R.id.registration_status);
        mOkButton = (Button)view.findViewById(R.id.registration_ok_button);

        mError = (TextView) view.findViewById(R.id.registration_error);
        mPromoCode = (EditText) view.findViewById(R.id.registration_promocode_edit);
        // Starts hidden, and the menu item toggles it. A referral "pcode" is still written into it
        // while hidden, and OK submits its text whether or not it is visible.
        mPromoCode.setVisibility(View.GONE);

        // Referral parameters are used twice: "pcode" prefills the promo code, and the whole map
        // goes to GClientRegistrationController.getInstance.
        Map<String, String> params = VCampaignTrackingReceiver.retrieveReferralParams(getContext());

        if (params != null && params.containsKey("pcode")) {
            if (params.get("pcode") != null) {
                mPromoCode.setText(params.get("pcode"));
            }
        }

        refresh.setOnClickListener(mOnRefreshCaptchaClickListener);
        mOkButton.setOnClickListener(mOnOkClickListener);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_registration);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.options_registration);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item != null) {
                    if (item.getItemId() == R.id.menu_promocode) {
                        // Toggles between VISIBLE and GONE, so a hidden field takes no layout
                        // space.
                        mPromoCode.setVisibility(mPromoCode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        return true;
                    } else if (item.getItemId() == R.id.menu_sendrep) {
                        Utils.sendReport(getActivity(), true);
                        return true;
                    }
                }
                return false;
            }
        });

        mRegController = GClientRegistrationController.getInstance(params);
        // A session starts only when the view is first created in email mode; on recreation bind
        // shows whatever state getModel already holds.
        if (savedInstanceState == null && !mSignupWithPhone) {
            mRegController.startRegistrationSession();
        }

        mShowHidePasswordView = (TextView)view.findViewById(R.id.show_hide_password);
        mShowHidePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the password variation flag to choose the new type. With a masked field
                // the flag is set, so the field becomes plain text and the label reads "hide";
                // otherwise it is masked and the label reads "show". The caret end is saved first
                // and put back after the input type changes.
                int affectedSelection = mPasswordEdit.getSelectionEnd();
                if ((mPasswordEdit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowHidePasswordView.setText(R.string.password_show);
                } else {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    mShowHidePasswordView.setText(R.string.password_hide);
                }
                mPasswordEdit.setSelection(affectedSelection);
            }
        });

        //Bind and load previous state
        bind(mRegController.getModel());
        // Runs after bind, so a saved captcha text replaces the empty text bind writes when it
        // shows the captcha.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SIGNUP_WITH_PHONE)) {
                mSignupWithPhone = savedInstanceState.getBoolean(SIGNUP_WITH_PHONE);
            }
            if (savedInstanceState.containsKey(IS_PROMOCODE_VISIBLE)) {
                mPromoCode.setVisibility((savedInstanceState.getBoolean(IS_PROMOCODE_VISIBLE)) ? View.VISIBLE : View.GONE);
            }
            if (savedInstanceState.containsKey(CONTACT_LOGIN)) {
                if (D) Log.d(LOG_TAG, "savedInstanceState.getString(CONTACT_LOGIN) - " + savedInstanceState.getString(CONTACT_LOGIN));
                mLoginEdit.setText(savedInstanceState.getString(CONTACT_LOGIN));
            }
            if (savedInstanceState.containsKey(CONTACT_PASSWORD)) {
                mPasswordEdit.setText(savedInstanceState.getString(CONTACT_PASSWORD));
            }
            if (savedInstanceState.containsKey(CONTACT_EMAIL)) {
                mEmailEdit.setText(savedInstanceState.getString(CONTACT_EMAIL));
            }
            if (savedInstanceState.containsKey(CONTACT_PROMOCODE)) {
                mPromoCode.setText(savedInstanceState.getString(CONTACT_PROMOCODE));
            }
            if (savedInstanceState.containsKey(CONTACT_CAPTCHA)) {
                mCaptchaEdit.setText(savedInstanceState.getString(CONTACT_CAPTCHA));
            }
            if (savedInstanceState.containsKey("country_region"))
                mRegion = savedInstanceState.getString("country_region");
            if (savedInstanceState.containsKey("country_code"))
                mCountryCode = savedInstanceState.getInt("country_code");
            if (savedInstanceState.containsKey("national_number"))
                mNationalNumber = savedInstanceState.getString("national_number");
        }

        // Email and terms views follow the mode here; beforeKeyboard later toggles the terms
        // again.
        mEmailView.setVisibility((!mSignupWithPhone) ? View.VISIBLE : View.GONE);
        mRegisterWithPhoneView.setVisibility((!mSignupWithPhone) ? View.VISIBLE : View.GONE);
        mTermsOfUseView.setVisibility((!mSignupWithPhone) ? View.VISIBLE : View.GONE);
        mRegisterWithPhoneView.setVisibility(View.GONE);
        return view;
    }

    public boolean isSignupWithPhone() {
        return mSignupWithPhone;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If any view field is still null, the resulting exception is printed and every key after
        // the failing put is left out of the Bundle.
        try {
            outState.putBoolean(SIGNUP_WITH_PHONE, mSignupWithPhone);
            outState.putBoolean(IS_PROMOCODE_VISIBLE, (mPromoCode.getVisibility() == View.VISIBLE));
            outState.putString(CONTACT_LOGIN, mLoginEdit.getText().toString());
            outState.putString(CONTACT_PASSWORD, mPasswordEdit.getText().toString());
            outState.putString(CONTACT_EMAIL, mEmailEdit.getText().toString());
            outState.putString(CONTACT_PROMOCODE, mPromoCode.getText().toString());
            outState.putString(CONTACT_CAPTCHA, mCaptchaEdit.getText().toString());
            outState.putString("country_region", mRegion);
            outState.putInt("country_code", mCountryCode);
            outState.putString("national_number", mNationalNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing before posting leaves at most one pending focus request when the view is
        // created again.
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
        mInputMethodHandler.postDelayed(mInputMethodRunnable, 300);
    }

    private Runnable mInputMethodRunnable = new Runnable() {
        @Override
        public void run() {
            // Focuses the login field and opens the keyboard only when the field already holds
            // text, as it does after a restore.
            if (mLoginEdit != null && mLoginEdit.getText().length() != 0) {
                mLoginEdit.requestFocus();
                Utils.showInputMethod(mLoginEdit);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending focus request so it cannot run while the fragment is paused.
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful account pick is handled; the name fills the email field when
        // Utils.checkString accepts it, and other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_ACCOUNT_REQUEST) {
                try {
                    String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (Utils.checkString(authAccount)) {
                        mEmailEdit.setText(authAccount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private View.OnClickListener mOnOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String emailAddress = mEmailEdit.getText().toString();
            // In phone mode the email check is skipped. Otherwise an address that does not match
            // the email pattern shows a status-panel error and nothing is sent.
            if (mSignupWithPhone || isEmailValid(emailAddress)) {
                RegistrationFormModel formData = new RegistrationFormModel();
                formData.signupWithPhone = mSignupWithPhone;
                formData.login = mLoginEdit.getText().toString();
                formData.password = mPasswordEdit.getText().toString();
                formData.email = emailAddress;
                formData.promoCode = mPromoCode.getText().toString();
                formData.professionalSubscription = false;
                formData.captcha = mCaptchaEdit.getText().toString();
                onOk(formData);
            } else {
                mStatusPan.setError(R.string.invalid_email_address);
            }
        }
    };

    /**
     * Listening starts here and the form is rebound at once, so a model change made while the
     * fragment was stopped is still shown.
     */
    @Override
    public void onStart() {
        if (D)
            Log.d(LOG_TAG, "onStart");

        super.onStart();
        mRegController.addChangeListener(this);
        bind(mRegController.getModel());
    }

    @Override
    public void onStop() {
        if (D)
            Log.d(LOG_TAG, "onStop");

        super.onStop();
        // After this the controller no longer calls onChange or onRegistrationSuccess on this
        // fragment until onStart runs again.
        mRegController.removeChangeListener(this);
    }


    private View.OnClickListener mOnRefreshCaptchaClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onRefreshCaptcha();
                }
            };

    /**
     * In captcha mode only the captcha group stays; login, password and email are hidden. Example:
     * showCaptcha false and signupWithPhone true shows login and password but keeps email hidden.
     */
    private void showCaptcha(boolean showCaptcha, boolean signupWithPhone) {
        mCaptchaGroup.setVisibility(showCaptcha ? View.VISIBLE : View.GONE);
        mLoginEdit.setVisibility(showCaptcha ? View.GONE : View.VISIBLE);
        mPasswordGroup.setVisibility(showCaptcha ? View.GONE : View.VISIBLE);
        mEmailView.setVisibility((showCaptcha || signupWithPhone) ? View.GONE : View.VISIBLE);
    }

    /**
     * Redraws the form from the model. With inExecution true, OK is disabled, the status panel
     * shows progress and mError is invisible. With executionError, the panel shows a request
     * error. With a non-empty directError, mError shows it in red and the captcha may appear.
     * directError must be non-null, since equals is called on it.
     */
    public void bind(RegistrationResponseModel model) {
            if (model == null) {
                return;
            }
        if (mSignupWithPhone) {
            // In phone mode every bind, including the ones from onStart and onChange, stores the
            // model's cookie in Settings.
            Settings.getInstance().saveCookie(model.cookie);
        }
        if (D)
            Log.d(LOG_TAG, "bind " + Boolean.toString(model.inExecution));

        mOkButton.setEnabled(!model.inExecution);
        mStatusPan.setVisibility((model.executionError || model.inExecution)
                ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the error line's space, so the layout does not shift
        // when an error appears.
        mError.setVisibility((model.directError.equals("") || model.inExecution) ? View.INVISIBLE : View.VISIBLE);

        if (model.inExecution) {
            mStatusPan.setProgress(R.string.execution_request_to_app_com);
        }

        // Stays false unless a direct error arrives with useCaptcha, so any other model ends with
        // login and password shown again.
        boolean showCaptcha = false;
        if (model.executionError) {
            mStatusPan.setError(R.string.error_request_to_app_com);
        } else if (!model.directError.equals("")) {
            if (D)
                Log.d(LOG_TAG, "error: " + model.directError);
            mError.setText(model.directError);
            mError.setTextColor(Color.RED);
            mError.setGravity(Gravity.CENTER);
            mError.setTypeface(null, Typeface.NORMAL);
            showCaptcha = model.useCaptcha;
            if (showCaptcha) {
                // Clears the captcha input each time a captcha is shown, including on rebinds from
                // onStart.
                mCaptchaEdit.setText("");
                mCaptchaGroup.setVisibility(View.VISIBLE);
                if (model.captchaBitmap != null) {
                    mCaptcha.setImageBitmap(model.captchaBitmap);
                }
                if (model.errors != null) {
                    // All five calls write to the same view. It is hidden first and shown by any
                    // non-null error, and the text comes from the last non-null error.
                    mCaptchaError.setVisibility(View.GONE);
                    showError(mCaptchaError, model.errors.login);
                    showError(mCaptchaError, model.errors.pass);
                    showError(mCaptchaError, model.errors.email);
                    showError(mCaptchaError, model.errors.captcha);
                    showError(mCaptchaError, model.errors.rate);
                }
            }
        }
        showCaptcha(showCaptcha, mSignupWithPhone);
    }

    private boolean isEmailValid(String target) {
        // Uses Android's built-in email pattern on the whole string; an empty string does not
        // match.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Does nothing for a null error. Otherwise it shows the view and uses the string resource when
     * its id is non-zero, and the raw message when the id is 0.
     */
    private void showError(TextView errorTextView, RegistrationResponseModel.FieldError error) {
        if (error != null) {
            errorTextView.setVisibility(View.VISIBLE);
            if (error.getMessageResId() != 0) {
                errorTextView.setText(error.getMessageResId());
            } else {
                errorTextView.setText(error.message);
            }
        }
    }

    @Override
    public void beforeKeyboard(boolean isShown, int keyboardHeight) {
        // Hides the terms while the keyboard is open, and always in phone mode.
        mTermsOfUseView.setVisibility((isShown || mSignupWithPhone) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChange(RegistrationResponseModel model) {
        // Each model change from the controller redraws the whole form through bind.
        bind(model);
    }

    @Override
    public void onRegistrationSuccess() {
        Log.d(LOG_TAG, "onRegistrationSuccess");
        // A success with no submission from this instance is ignored, since the login and email
        // below come from mLastRegFormData.
        if (mLastRegFormData == null) {
            return;
        }

        Settings settings = Settings.getInstance();
        // Stores the submitted login and clears the stored phone values before
        // RegistrationActivity is told to show the activation screen.
        settings.setRegistrationVid(mLastRegFormData.login);
        settings.setRegistrationPhone("");
        settings.setString("phone_cv", "");

        // The success message gets the submitted email text, which in phone mode is whatever the
        // hidden email field holds.
        String msg = String.format(getString(R.string.registration_success),
                mLastRegFormData.email);
        if (getActivity() instanceof RegistrationActivity)
            ((RegistrationActivity)getActivity()).showActivateFragment(msg, mSignupWithPhone);
    }

    public void onOk(RegistrationFormModel regFormData) {
        // Stored before register is called, so a success callback that arrives during or after the
        // call can read the data.
        mLastRegFormData = regFormData;
        mRegController.register(regFormData.signupWithPhone,
                regFormData.login,
                regFormData.password,
                regFormData.phone,
                regFormData.email,
                regFormData.promoCode,
                regFormData.professionalSubscription,
                regFormData.captcha);
    }

    public void onRefreshCaptcha() {
        try {
            // An IOException from reloading is printed and the current captcha image stays as it
            // is.
            mRegController.reloadCaptcha();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
