/*
 * Drives a multi-step profile-creation screen inflated from XML. The steps are generating keys by
 * dragging on a touch panel, entering and repeating a secret, waiting while the profile is
 * created, and entering the current secret when keys are changed. onFinishInflate looks up the
 * child views and wires their listeners. init() registers the view with the VDataStore singleton
 * and binds the current VNewProfile, and every later onDataChange rebinds it. bind switches the
 * visible stub only when the state differs from lastState, then setButtonsEnable recomputes Next
 * and Back. User actions go out through ViewListener; most callbacks call it without a null check,
 * so it must be set before the user interacts, and destroy() unregisters the view.
 */
package com.belmedex.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belmedex.client.Command.VNewProfileDialogCommand.State;
import com.belmedex.client.Command.VNewProfileDialogCommand.Status;
import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNewProfile;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.widgets.StatusPanel;

import java.util.Random;

public class NewProfileView extends RelativeLayout implements VDataChangeListener {

    private static final String LOG_TAG = "NewProfileView";
    private final boolean debug = false;
    private Toolbar mToolbar;
    private Context mContext;
    private TextView mBtnBack;
    private TextView mBtnNext;
    private TextView mTxtHint;
    private View mGenKeyStub;
    private View mEnterSecretStub;
    private View mCreatingProfileStub;
    private TextView mTouchPanel;
    private ImageView mImageDrag;
    private ProgressBar mProgress;
    private EditText mEdSecret;
    private EditText mEdRepeatSecret;
    private EditText mEdActualPrivateSecret;
    private View mEnterActualSecretStub;
    /**
     * Because lastState starts as none, the first bind with any other non-null state runs the
     * switch.
     */
    private State lastState = State.none;
    private StatusPanel mStatusPan;
    private ScrollView mScrollView;
    private ViewListener viewListener;
    private TextView mOnceSet;

    /**
     * Each move or scroll event adds one progress step and prepends five random hex strings to the
     * panel text. With the maximum set to 35 and progress reset to 0, 35 events fill the bar and
     * the 36th event finishes: it removes this listener, shows the done text and hides the bar.
     */
    private View.OnTouchListener mGenKeyTouchPanelListener = new View.OnTouchListener() {
        @Override @SuppressLint("DefaultLocale")
        public boolean onTouch(View v, MotionEvent event) {
            // This runs on every event so the enclosing scroll container does not take the drag as
            // a scroll.
            mTouchPanel.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
                if (mProgress.getMax() <= mProgress.getProgress()){
                    mTouchPanel.setOnTouchListener(null);
                    mTouchPanel.setText(Html.fromHtml(getResources().getString(R.string.keys_were_generated)));
                    mTouchPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // INVISIBLE rather than GONE is the exact signal setButtonsEnable checks to
                    // enable Next in generate_keys.
                    mProgress.setVisibility(View.INVISIBLE);
                    mImageDrag.setVisibility(View.GONE);
                    mTxtHint.setVisibility(View.GONE);
                    setButtonsEnable(VDataStore.getInstance().obtainObject(VNewProfile.class));
                } else {
                    mTouchPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    mImageDrag.setVisibility(View.GONE);
                    mTxtHint.setVisibility(View.GONE);
                    mProgress.setProgress(mProgress.getProgress() + 1);
                    StringBuffer keyBuffer = new StringBuffer();
                    for(int i = 0; i < 5; i++) {
                        Random r = new Random();
                        long number = r.nextLong();
                        // %X prints the whole long as hex; a negative value prints as its
                        // two's-complement 16 digits.
                        keyBuffer.append(String.format("%01X", number).toUpperCase());
                    }
                    // The new chunk goes in front of the existing text, so the latest output
                    // appears first.
                    keyBuffer.append(mTouchPanel.getText().toString());
                    mTouchPanel.setText(keyBuffer);
                }
            }
            return true;
        }
    };

    /**
     * Both secret fields share this watcher, so a change in either field sends the pair to the
     * listener for comparison.
     */
    private TextWatcher mSecretWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override public void afterTextChanged(Editable s) {
            viewListener.checkSecret(mEdSecret.getText().toString(), mEdRepeatSecret.getText().toString());
        }
    };

    /**
     * Typing the current secret re-runs the button rules, which in change_keys ask
     * viewListener.checkActualSecret.
     */
    private TextWatcher mActualSecretWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override public void afterTextChanged(Editable s) {
            setButtonsEnable(VDataStore.getInstance().obtainObject(VNewProfile.class));
        }
    };

    public NewProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * mTxtHint is non-null only after onFinishInflate, when mToolbar has also been found. The
     * toolbar is hidden only in landscape, while the keyboard is up.
     */
    public void beforeKeyboard(boolean show) {
        if (mOnceSet != null) {
            mOnceSet.setVisibility(show ? GONE : VISIBLE);
        }
        if (mTxtHint != null && Android.isLandscape()) {
            mToolbar.setVisibility(show ? GONE : VISIBLE);
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview, no lookups or listeners are set up, so every field stays
        // null there.
        if (isInEditMode()) return;
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.generate_private_keys);
        mTxtHint = (TextView)findViewById(R.id.newprofile_hint);
        mStatusPan = (StatusPanel)findViewById(R.id.newprofile_status);
        mBtnNext = (TextView)findViewById(R.id.newprofile_next);
        mBtnBack = (TextView)findViewById(R.id.newprofile_back);
        mGenKeyStub = findViewById(R.id.newprofile_stub_genkeys);
        mEnterSecretStub = findViewById(R.id.newprofile_stub_entersecret);
        mCreatingProfileStub = findViewById(R.id.newprofile_stub_creatingprofile);
	    mEnterActualSecretStub = findViewById(R.id.newprofile_stub_enteractualsecret);
        mTouchPanel = (TextView)findViewById(R.id.generate_keys_touchpanel);
        mImageDrag = (ImageView)findViewById(R.id.generate_keys_image_drag);
        mProgress = (ProgressBar)findViewById(R.id.generate_keys_progress);
        mEdSecret = (EditText)findViewById(R.id.newprofile_secret1);
        mEdRepeatSecret = (EditText)findViewById(R.id.newprofile_secret2);
	    mEdActualPrivateSecret = (EditText)findViewById(R.id.newprofile_actualsecret);
        mScrollView = (ScrollView)findViewById(R.id.newprofile_scroll);
	    
        mBtnNext.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	            viewListener.onNext();
	        }
        });
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	            viewListener.onBack();
	        }
        });
        mEdSecret.addTextChangedListener(mSecretWatcher);
        mEdRepeatSecret.addTextChangedListener(mSecretWatcher);
        mEdActualPrivateSecret.addTextChangedListener(mActualSecretWatcher);
        mOnceSet = (TextView)findViewById(R.id.once_set_view);
        // The key-generation step therefore needs 35 drag events before it can complete.
        mProgress.setMax(35);
    }

    public void init() {
        // init() tolerates a missing store, but destroy() assumes one exists.
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().setOnDataCacheListener(this);
            this.bind(VDataStore.getInstance().obtainObject(VNewProfile.class));
        }
    }

    public void destroy() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Changes to other object types in the store are ignored.
     */
    @Override public void onDataChange(Object object) {
        if (object instanceof VNewProfile) {
            bind((VNewProfile)object);
        }
    }

    /**
     * A profile without a vid is ignored entirely, including its status. The status panel shows
     * only when the description passes Utils.checkString, and it shows in error style when the
     * status is error.
     */
    private void bind(VNewProfile profile) {
        if (profile == null) return;
        if(getContext() == null) return;
        if (profile.vid == null) return;
        if (profile.status != null && profile.status != Status.invisible) {
            mStatusPan.setVisibility(Utils.checkString(profile.description) ? View.VISIBLE : View.GONE);
	        if (profile.status == Status.error){
                mStatusPan.setError(profile.description);
            } else {
                mStatusPan.setStatic(profile.description);
	        }
        } else {
            mStatusPan.setStatic("");
            mStatusPan.setVisibility(View.GONE);
        }

        // Steps switch only on a state change, so repeated rebinds do not clear the secret fields
        // or reset the key progress.
        if (profile.state != null && profile.state != lastState) {

            switch (profile.state) {
                case select_mode:
                    // Entering select_mode immediately fires the Next click handler, which calls
                    // viewListener.onNext() without user input.
                    mBtnNext.performClick();
                    break;
                case generate_keys:
                    mToolbar = (Toolbar) findViewById(R.id.toolbar);
                    mToolbar.setTitle(R.string.generate_private_keys);
                    mTxtHint.setText(Html.fromHtml(getContext().getString(R.string.newprofile_hint_gen_keys_new)));
	                mEnterActualSecretStub.setVisibility(View.GONE);
                    mGenKeyStub.setVisibility(View.VISIBLE);
                    mEnterSecretStub.setVisibility(View.GONE);
                    mCreatingProfileStub.setVisibility(View.GONE);
                    // This lets the drag on the touch panel reach it instead of scrolling the
                    // page.
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                    mTouchPanel.setOnTouchListener(mGenKeyTouchPanelListener);
                    mTouchPanel.setText("");
                    // Restarting this step resets the progress and re-attaches the touch listener,
                    // so generation begins again from 0.
                    mProgress.setProgress(0);
                    mProgress.setVisibility(View.VISIBLE);
                    mImageDrag.setVisibility(View.VISIBLE);
                    mTxtHint.setVisibility(View.VISIBLE);
                    hideSoftKeybosrd();
                    break;
                case enter_secret:
                    mToolbar = (Toolbar) findViewById(R.id.toolbar);
                    mToolbar.setTitle(R.string.create_secret_phrase);
                    mTxtHint.setVisibility(View.VISIBLE);
                    mTxtHint.setText(Html.fromHtml(getContext().getString(R.string.newprofile_hint_enter_secret_new)));
					mEnterActualSecretStub.setVisibility(View.GONE);                    
                    mGenKeyStub.setVisibility(View.GONE);
                    mEnterSecretStub.setVisibility(View.VISIBLE);
                    mCreatingProfileStub.setVisibility(View.GONE);
                    mEdSecret.setText("");
                    mEdRepeatSecret.setText("");
                    // Focus goes to the repeat field and then to the first field, so the first
                    // secret field ends up focused.
                    mEdRepeatSecret.requestFocus();
                    mEdSecret.requestFocus();
                    break;
	            case creating_profile:
                    mToolbar = (Toolbar) findViewById(R.id.toolbar);
                    mToolbar.setTitle(R.string.generating_app_profile);
                    hideSoftKeybosrd();
                    mTxtHint.setText("");
					mEnterActualSecretStub.setVisibility(View.GONE);                    
                    mGenKeyStub.setVisibility(View.GONE);
                    mEnterSecretStub.setVisibility(View.GONE);
                    mCreatingProfileStub.setVisibility(View.VISIBLE);
                    break;

                case change_keys:
                    mTxtHint.setVisibility(View.VISIBLE);
                    mToolbar = (Toolbar) findViewById(R.id.toolbar);
                    mToolbar.setTitle(R.string.private_secret);
                    mTxtHint.setText(R.string.enter_actual_private_secret_to_continue);
					mEnterActualSecretStub.setVisibility(View.VISIBLE);
                    mGenKeyStub.setVisibility(View.GONE);
                    mEnterSecretStub.setVisibility(View.GONE);
                    mCreatingProfileStub.setVisibility(View.GONE);
                    mEdActualPrivateSecret.requestFocus();
                    break;
                default:
            }
            // lastState is recorded even for states without a case, such as fatal_error, so their
            // next rebind is skipped as well.
            lastState = profile.state;
        }
        // Buttons are recomputed on every bind, even when the state has not changed.
        setButtonsEnable(profile);
    }

    /**
     * Hides the keyboard from all three inputs; any failure is swallowed so a step switch is never
     * interrupted.
     */
    private void hideSoftKeybosrd() {
        try {
            Utils.hideInputMethod(mEdActualPrivateSecret);
            Utils.hideInputMethod(mEdRepeatSecret);
            Utils.hideInputMethod(mEdSecret);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Next is enabled per state. In generate_keys it stays off until the touch listener has hidden
     * the progress bar. In enter_secret it needs a secret that passes Utils.checkString. In
     * change_keys only viewListener.checkActualSecret decides, and the error status is not
     * consulted. If the state is null, Next keeps its previous enabled flag.
     */
    private void setButtonsEnable(VNewProfile profile) {
        boolean isError = profile.status == Status.error;
        if (profile.state != null) {
            switch (profile.state) {
                case select_mode:
                    mBtnNext.setEnabled(!isError);
                    mBtnBack.setText(R.string.cancel);
                    break;
                case generate_keys:
                    mBtnNext.setEnabled(!isError && mProgress.getVisibility() == View.INVISIBLE);
                    // Back reads back when keys are being changed and cancel for a new profile.
                    mBtnBack.setText(profile.changeKeysMode ? R.string.back : R.string.cancel);
                break;
                case enter_secret:
                    mBtnNext.setEnabled(!isError && Utils.checkString(getSecret()));
                    mBtnBack.setText(R.string.back);
                    break;
                case creating_profile:
                    mBtnNext.setEnabled(false);
                    mBtnBack.setText(R.string.back);
                    break;
                case fatal_error:
                    mBtnNext.setEnabled(false);
                    mBtnBack.setText(R.string.cancel);
                    break;
                case change_keys:
					boolean enableNext = viewListener != null && viewListener.checkActualSecret(getActualPrivateSecret());
					mBtnNext.setEnabled(enableNext);
					mBtnBack.setText(R.string.cancel);
                    break;
                default:
                    mBtnNext.setEnabled(!isError);
            }
        }
        // The text color is refreshed from the final enabled flag in every case, including a null
        // state.
        mBtnNext.setTextColor(Android.getColor(getContext(), mBtnNext.isEnabled() ? R.color.primary_color : R.color.tint_757575));
    }

    public String getSecret() {
        return mEdSecret.getText().toString();
    }

    public String getActualPrivateSecret() {
	    return mEdActualPrivateSecret.getText().toString();
    }

    /**
     * Outgoing callbacks: checkSecret receives both typed secrets, checkActualSecret's result
     * gates Next in change_keys, and onNext/onBack receive the button clicks.
     */
    public interface ViewListener {
        void checkSecret(String secret, String repeatSecret);
        boolean checkActualSecret(String secret);
        void onNext();
        void onBack();
    }
}
