/*
 * Handles an activation link. The intent's data URI is passed to the shared registration
 * controller, and the activation view is redrawn from the controller's model whenever the
 * controller reports a change. Without a data URI the activity finishes at once. The view's
 * buttons retry activation with the same URL, start a new registration, or return to the launch
 * screen; the last two finish this activity first.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.views.RegistrationActivationView;

import java.util.Map;

public class RegistrationActivateActivity extends AppCompatActivity {

    private RegistrationActivationView mContentView;
    private GClientRegistrationController mRegController;

    private RegistrationActivationView.ViewListener mFormListener = new RegistrationActivationView.ViewListener() {
        @Override
        public void onRegistrationClick() {
            finish();
            startActivity(new Intent(RegistrationActivateActivity.this, RegistrationActivity.class));
        }

        @Override
        public void onRetryClick() {
            mRegController.activate(mActivationUrl);
        }

        @Override
        public void onLoginClick() {
            finish();
            Intent intent = new Intent(RegistrationActivateActivity.this, AppLaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    private GClientRegistrationController.OnRegistrationChangeListener mRegListener =
            new GClientRegistrationController.OnRegistrationChangeListener() {
                @Override
                public void onChange(RegistrationResponseModel model) {
                    mContentView.bind(model);
                }

                @Override
                public void onRegistrationSuccess() {

                }
            };
    private String mActivationUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null
                || getIntent().getData() == null) {
            finish();
        } else {
            mContentView = (RegistrationActivationView) View.inflate(this, R.layout.registartion_activation_page, null);
            mContentView.setViewListener(mFormListener);

            // Kept so onRetryClick can repeat activation with the same URL.
            mActivationUrl = getIntent().getData().toString();

            Map<String, String> referralParams = null;

            // Referral parameters are optional: any exception leaves them null, and getInstance is
            // still called with that null.
            try {
                referralParams = VCampaignTrackingReceiver.retrieveReferralParams(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mRegController = GClientRegistrationController.getInstance(referralParams);
            mRegController.addChangeListener(mRegListener);
            // Activation starts only on a fresh launch; after the activity is recreated, the
            // controller's existing model is shown instead.
            if (savedInstanceState == null) {
                mRegController.activate(mActivationUrl);
            }
            mContentView.bind(mRegController.getModel());

            setContentView(mContentView);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * mRegController is null when onCreate finished early. The listener is removed before being
     * added again because onCreate has already added it before the first onStart. Rebinding shows
     * any model change made while the activity was stopped.
     */
    public void onStart() {
        super.onStart();
        if (mRegController != null) {
            mRegController.removeChangeListener(mRegListener);
            mRegController.addChangeListener(mRegListener);
            mContentView.bind(mRegController.getModel());
        }
    }

    public void onStop() {
        super.onStop();
        // Detaches the listener that onCreate or onStart added.
        mRegController.removeChangeListener(mRegListener);
    }
}
