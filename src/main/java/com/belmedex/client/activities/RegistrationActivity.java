/*
 * Runs a sign-up flow inside one container, replacing the registration, phone, verification-code
 * and activation fragments and pushing each change onto the back stack. Fragment changes must not
 * be committed once state has been saved. While mAfterSaveInstance marks that window, a
 * registration or verification request is stored in a flag instead. restoreState replays it from
 * onCreate, onStart and onResume. Back navigation steps from verification to phone to
 * registration. Leaving activation, or overriding it, returns the registration login to the caller
 * with RESULT_OK.
 */
package com.belmedex.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.belmedex.client.App;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.fragments.ActivateAccountFragment;
import com.belmedex.client.fragments.RegistrationFragment;
import com.belmedex.client.fragments.VerificationCodeFragment;
import com.belmedex.client.fragments.YourPhoneFragment;
import com.belmedex.client.utils.CountryCode;

public class RegistrationActivity extends AppCompatActivity {
    private static final String LOG_TAG = RegistrationActivity.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Set by onSaveInstanceState and cleared in onCreate and at the end of restoreState. While it
     * is true, showRegistrationFragment(true) and enterVerificationCode record a flag instead of
     * committing.
     */
    private boolean mAfterSaveInstance = true;
    /**
     * Tags let fragments be found again later. onActivityResult looks up the registration fragment
     * by its tag.
     */
    private static String REGISTRATION_FRAGMENT_TAG = "registration_fragment";
    private static String SIGNUP_WITH_FRAGMENT_TAG = "signup_with_fragment";
    private static String YOUR_PHONE_FRAGMENT_TAG = "your_phone_fragment";

    /**
     * Pending requests recorded while state is saved. restoreState checks the registration flag
     * before the verification flag.
     */
    private boolean mShowRegistrationFragment = false;
    private boolean mShowVerificationFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //init sms receiver app instance
        if (App.sApp != null) {
            if (App.sApp.get() != null)
                App.sApp.get().initSmsReceiver();
        }

        //set portrait orientation
        if(!VEnvironment.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.activity_registration);

        // Runs only on a fresh start, because a recreated activity gets its fragments back from
        // the saved state. Passing false frees old registration data and skips country-code setup.
        if (savedInstanceState == null) {
            showRegistrationFragment(false);
        }
        // Cleared before restoreState so that a replayed request commits instead of being deferred
        // again.
        mAfterSaveInstance = false;
        restoreState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        restoreState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreState();
    }

    /**
     * Replays at most one deferred request, with registration taking priority and an empty code
     * passed for verification. It then clears both flags and mAfterSaveInstance.
     */
    private void restoreState() {
        Log.d(LOG_TAG, "restoreState " + mShowRegistrationFragment + "; " + mShowVerificationFragment);
        if (mShowRegistrationFragment) {
            showRegistrationFragment(true);
        }
        else if (mShowVerificationFragment) {
            enterVerificationCode("");
        }
        mShowRegistrationFragment = false;
        mShowVerificationFragment = false;
        mAfterSaveInstance = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on, the guarded show methods defer their fragment changes until restoreState
        // runs.
        mAfterSaveInstance = true;
    }

    /**
     * Shows the phone-entry fragment under its tag on the back stack. Unlike the registration and
     * verification paths, it has no saved-state check.
     */
    public void showYourPhoneFragment() {
        try {
            YourPhoneFragment yourPhoneFragment = new YourPhoneFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.parent_layout, yourPhoneFragment, YOUR_PHONE_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }catch (Exception e){}
    }

    /**
     * With create true it starts a new registration with country codes initialised, and defers
     * while state is saved. With create false it frees the controller's registration data and is
     * never deferred. Both the fresh start and the back step from the phone screen use false.
     */
    public void showRegistrationFragment(boolean create) {
        try {
            if (create && mAfterSaveInstance) {
                mShowRegistrationFragment = true;
                return;
            }
            //init country codes when creating, otherwise drop the old registration data
            if (create) {
                CountryCode.getInstance().init();
            } else {
                GClientRegistrationController.getInstance(null).free();
            }

            RegistrationFragment registrationFragment = RegistrationFragment.createInstance(create);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.parent_layout, registrationFragment, REGISTRATION_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }catch (Exception e){}
    }

    public void showActivateFragment(String message, boolean override) {
        try {
            // With override true the activation screen is skipped: the activity finishes with the
            // registration login as its result. With false the activation fragment shows the
            // message.
            if (override) {
                Intent data = new Intent();
                data.putExtra("registration_login", Settings.getInstance().getRegistrationVid());
                setResult(RESULT_OK, data);
                finish();
            } else {
                ActivateAccountFragment activateAccountFragment = new ActivateAccountFragment();
                activateAccountFragment.setMessage(message);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.parent_layout, activateAccountFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
                // The keyboard is hidden through the focused view's window token. When nothing has
                // focus this step is skipped.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        // Decides by the fragment currently in the container rather than popping the back stack.
        // Each back step pushes a new fragment instead.
        Fragment parentFragment = getSupportFragmentManager().findFragmentById(R.id.parent_layout);

        if (parentFragment != null && parentFragment.isVisible()) {
            // Leaving the activation screen counts as success and returns the same
            // "registration_login" extra as the override path.
            if (parentFragment instanceof ActivateAccountFragment) {
                Intent data = new Intent();
                data.putExtra("registration_login", Settings.getInstance().getRegistrationVid());
                setResult(RESULT_OK, data);
                finish();
            } else if (parentFragment instanceof VerificationCodeFragment) {
                showYourPhoneFragment();
            } else if (parentFragment instanceof YourPhoneFragment) {
                showRegistrationFragment(false);
            } else {
                // The registration screen, or any other fragment, closes the activity with
                // whatever result has already been set.
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is passed on only to the registration fragment found by tag. If that fragment
        // is not in the manager, the result is dropped.
        Fragment registrationFragment = getSupportFragmentManager().findFragmentByTag(REGISTRATION_FRAGMENT_TAG);
        if (registrationFragment != null) {
            registrationFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void enterVerificationCode(String code) {
        try {
            Log.d(LOG_TAG, "enterVerificationCode " + mAfterSaveInstance);
            if (mAfterSaveInstance) {
                // Clearing the registration flag makes restoreState, which checks registration
                // first, replay this verification request.
                mShowRegistrationFragment = false;
                mShowVerificationFragment = true;
                return;
            }
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            VerificationCodeFragment verificationCodeFragment = new VerificationCodeFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added without a tag, so onBackPressed recognises it only by its type.
            transaction.replace(R.id.parent_layout, verificationCodeFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }catch (Exception e){}
    }
}
