/*
 * Screen where the user types the verification code for the registration phone held in Settings,
 * sends it to the shared registration controller, and mirrors the controller's model in its views.
 * onCreate gets the controller, and onCreateView wires the toolbar, keyboard action and button to
 * verify(), restores saved values and draws the current model through bind(). Between onStart and
 * onStop the fragment listens for model changes. Both onStart and onChange call checkCode, so a
 * code already held by the model is filled in and submitted without typing. A successful change at
 * the phone-verify step hands off to the registration activity; any other change is drawn again.
 */
package com.belmedex.client.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.receiver.SmsReceiver;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.StatusPanel;

import java.io.IOException;
import java.util.Locale;

public class VerificationCodeFragment extends Fragment implements GClientRegistrationController.OnRegistrationChangeListener {

    private static final String LOG_TAG = VerificationCodeFragment.class.getSimpleName();
    /**
     * Gates the debug logging in bind and onChange.
     */
    private static final boolean D = VEnvironment.isDebuggable();

    /**
     * Bundle key for the typed code; the other saved values use inline string keys.
     */
    protected static final String VERIFICATION_CODE = "verification_code";

    private ViewGroup mCaptchaGroup;
    private ImageView mCaptcha;
    private EditText mCaptchaEditText;
    private static final int GET_PHONE_NUMBER = 2;
    private TextView mError;
    private EditText mVerificationCodeView;
    private Toolbar mToolbar;
    private Button mVerifyButton;
    private TextView mVerificationTitleView;
    /**
     * Carries the delayed focus request; callbacks are removed in onPause so the keyboard is not
     * forced open after the fragment leaves the foreground.
     */
    private Handler mInputMethodHandler = new Handler();
    private FrameLayout mProgressView;
    private StatusPanel mStatusPan;
    private SmsReceiver mSmsReceiver;
    /**
     * These three values are only written to and read from the saved-state bundle, so they survive
     * recreation.
     */
    private String mRegion;
    private int mCountryCode;
    private String mNationalNumber;
    private GClientRegistrationController mRegController;

    /**
     * Focuses the code field and opens the keyboard; posted 300 ms after the view is created.
     */
    private Runnable mInputMethodRunnable = new Runnable() {
        @Override
        public void run() {
            mVerificationCodeView.requestFocus();
            Utils.showInputMethod(mVerificationCodeView);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same getInstance call with the same referral params is repeated in verify.
        mRegController = GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verification_code, container, false);

        // Read before the views are set up so the title can show the number with a leading "+".
        final String phone = Settings.getInstance().getRegistrationPhone();

        mCaptchaEditText = (EditText) rootView.findViewById(R.id.registration_captcha_edit);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.options_your_phone);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_done) {
                    verify();
                }
                // Returning false reports the menu click as not consumed, even after verify() has
                // run.
                return false;
            }
        });

        mVerificationCodeView = (EditText) rootView.findViewById(R.id.verification_code);
        mVerificationCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits and is consumed; other editor actions fall through
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verify();
                    return true;
                }
                return false;
            }
        });
        mVerificationTitleView = (TextView) rootView.findViewById(R.id.verification_title_view);
        mVerifyButton = (Button) rootView.findViewById(R.id.verify_button);
        mVerifyButton.setOnClickListener(mOnVerifyClickListener);

        mProgressView = (FrameLayout) rootView.findViewById(R.id.progress_view);
        // Starts hidden; bind() at the end of this method sets the real state from the model.
        mProgressView.setVisibility(View.GONE);
        mStatusPan = (StatusPanel) rootView.findViewById(R.id.registration_status);

        mCaptchaGroup = (ViewGroup) rootView.findViewById(R.id.registration_captcha_group);
        mCaptcha = (ImageView) rootView.findViewById(R.id.registration_captcha);
        ImageButton captchaReload = (ImageButton) rootView.findViewById(R.id.registration_captcha_refresh);
        captchaReload.setOnClickListener(mOnRefreshCaptchaClickListener);
        mError = (TextView) rootView.findViewById(R.id.registration_error);

        // Each value is restored only if its key is present; on first creation the fields keep
        // null or 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(VERIFICATION_CODE)) {
                mVerificationCodeView.setText(savedInstanceState.getString(VERIFICATION_CODE));
            }

            if (savedInstanceState.containsKey("country_region")) {
                mRegion = savedInstanceState.getString("country_region");
            }

            if (savedInstanceState.containsKey("country_code")) {
                mCountryCode = savedInstanceState.getInt("country_code");
            }

            if (savedInstanceState.containsKey("national_number")) {
                mNationalNumber = savedInstanceState.getString("national_number");
            }
        }

        // Example: a stored phone "123456" becomes "+123456" and is placed into the localized
        // title format; an unusable phone hides the title.
        if (Utils.checkString(phone)) {
            String formattedPhone = "+" + phone;
            mVerificationTitleView.setText(String.format(Locale.getDefault(),
                    getResources().getString(R.string.enter_the_4_digit_verification_code_s), formattedPhone));
            mVerificationTitleView.setVisibility(View.VISIBLE);
        } else {
            mVerificationTitleView.setVisibility(View.GONE);
        }


        mToolbar.setTitle(R.string.phone_verification);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // bind reads model fields without a null check, so the controller must already hold a
        // model here.
        bind(mRegController.getModel());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Any exception while writing is only printed, which can leave the bundle with some keys
        // missing.
        try {

            outState.putString(VERIFICATION_CODE, mVerificationCodeView.getText().toString());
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
        // Removing first keeps at most one focus request pending when the view is recreated.
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
        mInputMethodHandler.postDelayed(mInputMethodRunnable, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        mInputMethodHandler.removeCallbacks(mInputMethodRunnable);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Listening only while started; the checkCode call picks up a code that reached the model
        // while the fragment was stopped.
        mRegController.addChangeListener(this);

        checkCode();

    }

    // Fills in a code already received by the controller and submits it.
    private boolean checkCode() {
        // Needs a non-empty receivedCode and created views; if the views are not ready the code
        // stays in the model for a later call. performClick runs verify() at once through
        // mOnVerifyClickListener. receivedCode is then cleared so the next onChange does not
        // submit it again. Returns true only when a code was submitted.
        if (null != mRegController.getModel() && Utils.checkString(mRegController.getModel().receivedCode)) {
            if (mVerificationCodeView != null) {
                mVerificationCodeView.setText(mRegController.getModel().receivedCode);
                mVerificationCodeView.setSelection(mRegController.getModel().receivedCode.length());
                if (mVerifyButton != null) {
                    mVerifyButton.performClick();
                    mRegController.getModel().receivedCode = null;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with addChangeListener in onStart, so no changes reach a stopped fragment.
        mRegController.removeChangeListener(this);
    }

    private View.OnClickListener mOnRefreshCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRefreshCaptcha();
        }
    };
    /**
     * Field initializers run when the fragment is constructed, so both listeners exist before
     * onCreateView attaches them.
     */
    private View.OnClickListener mOnVerifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {verify();}
    };

    public void onRefreshCaptcha() {
        try {
            mRegController.reloadCaptcha();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every affected view from the model on each call. Example: with inExecution true the
     * button is disabled, the progress view and status panel are shown with the progress text, and
     * the error line is made invisible. The captcha group is hidden first and shown again only
     * when directError is non-empty, executionError is false and useCaptcha is set.
     */
    public void bind(RegistrationResponseModel model) {
        if (D) Log.d(LOG_TAG, "bind " + model.directError);
        mCaptchaGroup.setVisibility(View.GONE);
        mVerifyButton.setEnabled(!model.inExecution);
        mProgressView.setVisibility(model.inExecution ? View.VISIBLE : View.GONE);
        if (!model.inExecution) {
            Utils.showInputMethod(mVerificationCodeView);
        }

        mStatusPan.setVisibility(model.executionError || model.inExecution ? View.VISIBLE : View.GONE);
        // INVISIBLE instead of GONE keeps the error line's space, so the layout does not shift
        // when an error appears.
        mError.setVisibility((Utils.checkString(model.directError) && !model.inExecution ? View.VISIBLE : View.INVISIBLE));
        if (model.inExecution) {
            mStatusPan.setProgress(R.string.execution_request_to_app_com);
        }
        // executionError wins: when it is set, directError text and the captcha are not shown.
        if (model.executionError) {
            mStatusPan.setError(R.string.error_request_to_app_com);
        } else {
            if (Utils.checkString(model.directError)) {
                mError.setText(model.directError);
                mError.setTextColor(Color.RED);
                mError.setGravity(Gravity.CENTER);
                mError.setTypeface(null, Typeface.NORMAL);
                // If captchaBitmap is null the group is shown with whatever image was set before.
                if (model.useCaptcha) {
                    mCaptchaGroup.setVisibility(View.VISIBLE);
                    if (model.captchaBitmap != null) {
                        mCaptcha.setImageBitmap(model.captchaBitmap);
                    }
                }
            }
        }
    }

    /**
     * A null error hides the view. Otherwise a non-zero resource id is preferred over the plain
     * message text.
     */
    private void showError(TextView txtView, RegistrationResponseModel.FieldError fieldError) {
        txtView.setVisibility(fieldError != null ? View.VISIBLE : View.GONE);
        if (fieldError != null) {
            if (fieldError.getMessageResId() != 0) {
                txtView.setText(fieldError.getMessageResId());
            } else {
                txtView.setText(fieldError.message);
            }
        }
    }

    private void verify() {
        String verificationCode = mVerificationCodeView.getText().toString();
        // An empty code does nothing. For a non-empty one, progress is shown and the button
        // disabled before the controller answers, and a later bind() undoes this once the model is
        // no longer in execution.
        if (Utils.checkString(verificationCode)) {
            Utils.hideInputMethod(mVerificationCodeView);
            mProgressView.setVisibility(View.VISIBLE);
            mVerifyButton.setEnabled(false);
            // The captcha text is sent even while the captcha group is hidden, in which case it
            // may be empty.
            GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext()))
                    .phoneVerify(verificationCode, mCaptchaEditText.getText().toString());
        }
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onChange(RegistrationResponseModel model) {
        if (model != null) {
            // If a waiting code was just submitted, this change is not drawn; verify() has already
            // switched to the progress state.
            if (checkCode()) return;

            // A successful status at the phone-verify step moves on only when hosted by
            // RegistrationActivity; under any other host the model is drawn by bind() below.
            if (model.status && model.step == RegistrationResponseModel.RegStep.rsPhoneVerify) {
                if (D) Log.d(LOG_TAG, "onChange: '" + model.isSuccessResult() + "'; '" + model.directError + "'");
                if (getActivity() instanceof RegistrationActivity) {
                    ((RegistrationActivity)getActivity()).showRegistrationFragment(true); // проверка прошла, но моджет быть ошибка повторной регистрации
                return;
                }
            }
            bind(model);
        }
    }

}
