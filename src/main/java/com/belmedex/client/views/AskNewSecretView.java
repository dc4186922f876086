/*
 * Presents a form that collects either a new secret or a password, depending on the mode given to
 * setMode, and returns the typed text through getSecret. The OK and Cancel buttons forward to the
 * ViewListener, and setDialogMode(true) hides both. In secret mode the view registers with
 * VDataStore and shows any error carried by a VAskNewSecret change in the status panel; destroy
 * unregisters it. beforeKeyboard hides the toolbar in landscape while the soft keyboard is shown.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAskNewSecret;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.widgets.StatusPanel;

/**
 * Asks the user for a new secret or password
 */
public class AskNewSecretView extends RelativeLayout implements VDataChangeListener {

    /**
     * Only acts in landscape: shown true hides the toolbar and false restores it, while portrait
     * keeps it unchanged.
     */
    public void beforeKeyboard(boolean shown) {
        if ((mToolbar != null) && Android.isLandscape()) {
            mToolbar.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    public enum AskNewMode {
        anmSecret, anmPassword
    }

    public interface ViewListener {
        void onOk();
        void onCancel();

    }

    private Toolbar mToolbar;
    private TextView mTvLabel;
    private EditText mEdSecret;
    private StatusPanel mStatus;
    private View mBtOk;
    private View mBtCancel;
    private AskNewMode mode;
    private ViewListener viewListener;

    public AskNewSecretView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mTvLabel = (TextView) findViewById(R.id.asknew_label);
            mEdSecret = (EditText) findViewById(R.id.asknew_secret);
            mStatus = (StatusPanel) findViewById(R.id.asknew_error);
            mBtOk = findViewById(R.id.asknew_accept);
            mBtOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, clicks are ignored.
                    if (viewListener != null)
                        viewListener.onOk();
                }
            });
            mBtCancel = findViewById(R.id.asknew_cancel);
            mBtCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewListener != null)
                        viewListener.onCancel();
                }
            });
        }
    }

    /**
     * Must be called after inflation, because the buttons are only found in onFinishInflate.
     */
    public void setDialogMode(boolean dialogMode) {
        mBtOk.setVisibility(dialogMode ? View.GONE : View.VISIBLE);
        mBtCancel.setVisibility(dialogMode ? View.GONE : View.VISIBLE);
    }

    public void destroy() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }


    public AskNewMode getMode() {
        return mode;
    }

    /**
     * Must follow inflation. Password mode sets the toolbar title but does not register with the
     * store, so VAskNewSecret errors only reach the status panel in secret mode, which keeps the
     * inflated title.
     */
    public void setMode(AskNewMode mode) {
        this.mode = mode;
        if (mode == AskNewMode.anmPassword) {
            mToolbar.setTitle(R.string.enter_password);
            mTvLabel.setText(Html.fromHtml(getResources().getString(R.string.asknew_passwordlabel)));
            mEdSecret.setHint(R.string.password_hint);
        } else {
            mTvLabel.setText(Html.fromHtml(getResources().getString(R.string.asknew_secretlabel)));
            mEdSecret.setHint(R.string.secret_hint);
            VDataStore.getInstance().setOnDataCacheListener(this);
        }
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void onDataChange(Object notifier) {
        if (notifier instanceof VAskNewSecret) {
            VAskNewSecret ns = (VAskNewSecret) notifier;
            // When Utils.checkString accepts the error text it is shown as an error; otherwise the
            // status is reset to empty static text.
            if (Utils.checkString(ns.error)) {
                mStatus.setError(ns.error);
            } else {
                mStatus.setStatic("");
            }
        }
    }

    /**
     * Returns the current field text in either mode.
     */
    public String getSecret() {
        return mEdSecret.getText().toString();
    }
}
