/*
 * Displays the outcome of a registration-activation request and lets the user register, log in or
 * retry. The view is inflated from XML: onFinishInflate looks up the child widgets and wires their
 * clicks to an optional ViewListener. The caller then drives the display through bind with a
 * RegistrationResponseModel, or through setProgressing. Both methods switch child visibilities so
 * that only the controls matching the current state show. A status panel reports progress and
 * errors.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.widgets.StatusPanel;

public class RegistrationActivationView extends LinearLayout {

    private Button mRegistrationButton;
    private Button mLoginButton;
    private Button mRetryButton;
    private TextView mMyAccount;
    private TextView mResultMessage;
    private StatusPanel mStatusPan;

    private ViewListener mViewListener;

    /**
     * Only the XML-inflation constructor exists. Child widgets are not available yet at this
     * point, so their lookup waits until onFinishInflate.
     */
    public RegistrationActivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener may stay null. Button clicks are then ignored, because each click handler
     * checks for null.
     */
    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Three states are handled. While the request runs (inExecution), only the status panel shows,
     * with progress text. On executionError, the retry button and the status panel show the error
     * text. Otherwise the status panel hides and the result message shows. A success result shows
     * login and my-account and hides registration; any other result does the reverse. If both
     * flags are true, the error text set second replaces the progress text.
     */
    public void bind(RegistrationResponseModel model) {
        // My-account starts hidden in every state. It becomes visible again only in the success
        // branch below.
        mMyAccount.setVisibility(View.GONE);
        mRetryButton.setVisibility(model.executionError ? View.VISIBLE : View.GONE);
        mLoginButton.setVisibility((model.executionError || model.inExecution) ? View.GONE : View.VISIBLE);
        mResultMessage.setVisibility((model.executionError || model.inExecution) ? View.GONE : View.VISIBLE);
        mRegistrationButton.setVisibility((model.executionError || model.inExecution) ? View.GONE : View.VISIBLE);
        mStatusPan.setVisibility((model.executionError || model.inExecution) ? View.VISIBLE : View.GONE);
        if (model.inExecution) {
            mStatusPan.setProgress(R.string.execution_request_to_app_com);
        }
        if (model.executionError) {
            mStatusPan.setError(R.string.error_request_to_app_com);
        } else if (!model.inExecution) {
            // A resource id of 0 means the model has no message, so the previous text stays in
            // place. When an id is present, its string is parsed as HTML so its links render.
            if (model.getResultMessageResId() != 0) {
                mResultMessage.setText(Html.fromHtml(getContext().getString(model.getResultMessageResId())));
            }
            // An ALREADY_ACTIVATED result counts as success too. It therefore shows the same login
            // and my-account controls as a fresh activation.
            boolean isSuccessResult = model.isSuccessResult() || "ALREADY_ACTIVATED".equals(model.result);
            mLoginButton.setVisibility(isSuccessResult ? View.VISIBLE : View.GONE);
            mMyAccount.setVisibility(isSuccessResult ? View.VISIBLE : View.GONE);
            mRegistrationButton.setVisibility(isSuccessResult ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * Matches the layout bind produces for inExecution, but uses a literal progress string instead
     * of a resource.
     */
    public void setProgressing() {
        mRetryButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.GONE);
        mResultMessage.setVisibility(View.GONE);
        mRegistrationButton.setVisibility(View.GONE);
        mStatusPan.setVisibility(View.VISIBLE);
        mMyAccount.setVisibility(View.GONE);
        mStatusPan.setProgress("Progress...");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookups and wiring are skipped, so the fields stay null there
        // and bind must not be called.
        if (!isInEditMode()) {
            mResultMessage          = (TextView) findViewById(R.id.registration_activation_result);
            mRegistrationButton     = (Button) findViewById(R.id.registration_activation_register);
            mLoginButton            = (Button) findViewById(R.id.registration_activation_login);
            mRetryButton            = (Button) findViewById(R.id.registration_activation_retry);
            mMyAccount              = (TextView) findViewById(R.id.registration_activation_myaccount);
            mStatusPan              = (StatusPanel) findViewById(R.id.registration_activation_status);
            // LinkMovementMethod makes the links in the HTML-formatted text clickable. Without it
            // they would render but not respond to taps.
            mResultMessage.setMovementMethod(new LinkMovementMethod());
            mMyAccount.setText(Html.fromHtml(getContext().getString(R.string.my_account_on_site)));
            mMyAccount.setMovementMethod(new LinkMovementMethod());
            
            mRegistrationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mViewListener != null) {
                        mViewListener.onRegistrationClick();
                    }
                }
            });
            
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mViewListener != null) {
                        mViewListener.onLoginClick();
                    }
                }
            });
            
            mRetryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mViewListener != null) {
                        mViewListener.onRetryClick();
                    }
                }
            });
        }
    }

    /**
     * Receives the three button clicks. It is called only while it is set.
     */
    public interface ViewListener {
        void onRegistrationClick();
        void onLoginClick();
        void onRetryClick();
    }
}
