/*
 * Lets the user edit the rich text of an existing chat or history record, or compose a new
 * question, and sends the result back. The record to edit arrives through the static fields
 * mRecord and mVid, which the caller must set before starting the activity. onCreate picks the
 * record type from mVid and loads the content. The save button sends an edit command through
 * CommandDispatcher and clears both statics. In ask-question mode the text is returned to the
 * caller as a result extra instead. The activity also manages a formatting panel, a smiley panel
 * sized to the last known keyboard height, and contact insertion through activity results, and it
 * keeps keyboard and smiley visibility in step through the beforeKeyboard callback and the saved
 * instance state.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.vedittext.EditTextViewState;
import com.belmedex.client.views.vedittext.VEditTextView;

import java.util.ArrayList;

/**
 * Implements the keyboard listener so that KBListenerLayout calls beforeKeyboard each time the
 * soft keyboard appears or disappears.
 */
public class RecordEditorActivity extends BaseActivity implements KBListenerLayout.OnKBLayoutChangesListener {
    private static final boolean D = false;
    private static final String LOG_TAG = RecordEditorActivity.class.getSimpleName();

    /**
     * Bundle key for the editor's parcelable state, written in onSaveInstanceState and read back
     * in onCreate.
     */
    public final static String LAST_TEXT_DATA = "last_text_data";
    private final static String IS_SMILES_VISIBLE = "is_smiles_visible";
    private final static String IS_KEYBOARD_VISIBLE = "is_keyboard_visible";
    /**
     * Request codes tell the two pickers apart in onActivityResult, so they must stay distinct.
     */
    private final static int TAKE_PHONECONTACT_REQUEST_CODE = 241;
    public final static int GET_CONTACT_DIALOG_REQUEST_CODE = 242;

    /**
     * Static, so it survives activity recreation. Outside ask mode onStart finishes the activity
     * when it is null. The save handler clears it, and so does onDestroy when mClose is set.
     */
    public static VHistoryRecord mRecord;
    /**
     * A non-null value makes onCreate treat the record as a chat record and is sent with the edit
     * command. Only the save handler resets it.
     */
    public static String mVid;
    private View mMainLayout;
    private View mFormatButton;
    private LinearLayout mFormatButtonsPanel;
    private VEditTextView mEditText;
    private ImageView mButtonFormatBack;
    private ImageView mButtonBold;
    private ImageView mButtonItalic;
    private ImageView mButtonUnderline;
    private ImageView mButtonStrike;
    private ImageView mButtonInsertSmile;
    private View mButtonInsertPhoneContact;
    private View mButtonInsertBelmedexContact;
    /**
     * Set only by the home menu item and by back press, so onDestroy clears mRecord on those
     * exits. It stays false when the activity is destroyed for recreation, so the record survives
     * a rotation.
     */
    private boolean mClose;
    /**
     * Starts as true so the first onResume moves the cursor to the end, focuses the editor and
     * opens the keyboard.
     */
    private boolean mIsKeyboardVisible = true;
    private boolean mIsSmilesVisible = false;
    private KBListenerLayout mKBListenerLayout;
    private FrameLayout mViewContainer;
    private SmilesView mSmilesView;

    private Toolbar mToolbar;

    /**
     * Used only for the animated hide of the formatting panel. The panel stays VISIBLE until the
     * animation ends, so isButtonsVisible keeps returning true during the slide-out.
     */
    private Animation.AnimationListener onButtonsGoneAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (null == mFormatButtonsPanel) {
                return;
            }
            mFormatButtonsPanel.setVisibility(View.GONE);
            mFormatButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    enum RecordType {
        UNKNOWN,
        CHAT_RECORD,
        HISTORY_RECORD,
    }
    /**
     * Set once in onCreate from mVid, so UNKNOWN is only seen before onCreate has run.
     */
    private RecordType recordType = RecordType.UNKNOWN;

    /**
     * Only the presence of the "ask_question" extra key matters; its value is ignored. Without
     * that key and without a record there is nothing to edit, so the activity closes.
     */
    @Override
    public void onStart() {
        super.onStart();
        boolean isAskQuestion = false;
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey("ask_question")) {
            isAskQuestion = true;
        }
        if (!isAskQuestion) {
            if (mRecord == null)
                finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClose)
            mRecord = null;
    }

    /**
     * The home item sets mClose before finishing so the static record is released. The formatting
     * item flips the panel using the same animated path as the format button.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                mClose = true;
                finish();
                return true;
            }
            case R.id.menu_editor_button_undo: {
                mEditText.undo();
                return true;
            }
            case R.id.menu_editor_button_redo: {
                mEditText.redo();
                return true;
            }
            case R.id.menu_editor_button_formatting_toolbar: {
                changeEditorToolbarVisibility(!isButtonsVisible());
                return true;
            }
        }
        return false;
    }

    /**
     * Each press undoes one layer, in order: first the formatting panel closes, then the smiley
     * panel, and only then does the activity close with mClose set.
     */
    @Override
    public void onBackPressed() {
        if (mEditText != null && isButtonsVisible()) {
            setButtonsVisible(false, false);
            return;
        }
        if (mIsSmilesVisible) {
            hideSmiles();
            // hideSmiles only changes the view, so the flag and the button icon are updated here
            // by hand.
            mIsSmilesVisible = false;
            updateSmilesButtonImage();
            return;
        }
        super.onBackPressed();
        mClose = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isAskQuestion = false;
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey("ask_question")) {
            isAskQuestion = true;
        }

        setContentView(R.layout.activity_history_record_editor);
        mMainLayout = findViewById(R.id.main_layout);
        mKBListenerLayout = (KBListenerLayout)findViewById(R.id.kblistener_layout);
        mKBListenerLayout.setListener(this);
        mViewContainer = (FrameLayout) findViewById(R.id.view_container);

        // The record type is fixed here. A chat record is recognised only by a non-null mVid set
        // by the caller.
        if (mVid != null) {
            recordType = RecordType.CHAT_RECORD;
        }
        else {
            recordType = RecordType.HISTORY_RECORD;
        }

        mEditText = (VEditTextView) findViewById(R.id.content);
        mEditText.setOnStateListener(mEditorListener);
        // A colour int of 0 is fully transparent, which lets the layout background show through
        // the editor.
        mEditText.setEditorBackgroundColor(0);

        mFormatButton = findViewById(R.id.format_button);
        mFormatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsVisible(!isButtonsVisible(), false);
            }
        });

        //Buttons
        mFormatButtonsPanel = (LinearLayout) findViewById(R.id.format_text_panel);

        mButtonFormatBack = (ImageView) findViewById(R.id.button_arrow_back);
        mButtonBold = (ImageView) findViewById(R.id.button_bold);
        mButtonItalic = (ImageView) findViewById(R.id.button_italic);
        mButtonUnderline = (ImageView) findViewById(R.id.button_underline);
        mButtonStrike = (ImageView) findViewById(R.id.button_strikethrough);
        mButtonInsertSmile = (ImageView) findViewById(R.id.smiles_button);
        mButtonInsertPhoneContact = findViewById(R.id.phone_contact_button);
        mButtonInsertBelmedexContact = findViewById(R.id.contact_button);

        // The style buttons act on touch release through mButtonsTouchListener instead of click
        // listeners.
        mButtonBold.setOnTouchListener(mButtonsTouchListener);
        mButtonItalic.setOnTouchListener(mButtonsTouchListener);
        mButtonUnderline.setOnTouchListener(mButtonsTouchListener);
        mButtonStrike.setOnTouchListener(mButtonsTouchListener);

        mButtonFormatBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsVisible(false, false);
            }
        });

        mButtonInsertSmile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSmilesPopup();
            }
        });

        mButtonInsertPhoneContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                takePhoneContact();
            }
        });
        mButtonInsertBelmedexContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                takeBelmeDexContact();
            }
        });

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title reflects the mode. The navigation icon finishes without setting mClose, so
        // onDestroy leaves mRecord in place on that path.
        mToolbar.setTitle(isAskQuestion ? R.string.contactpage_ask_question : R.string.edit_message);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mToolbar.inflateMenu(R.menu.options_record_editor);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toolbar menu clicks go through onOptionsItemSelected, so both entry points
                // behave the same, and the click always counts as handled.
                onOptionsItemSelected(item);
                return true;
            }
        });

        // On a fresh start the text comes from mRecord. On recreation the saved editor state is
        // used even if mRecord is still set, so edits the user has not saved are kept.
        EditTextViewState data = null;
        if (savedInstanceState != null) {
            data = savedInstanceState.getParcelable(LAST_TEXT_DATA);
        }
        if (savedInstanceState == null && mRecord != null) {
            mEditText.setText(mRecord.getSpannablePresentContent(getActivity(), false), true);
        } else if (data != null) {
            mEditText.restoreState(data);
        }

        // Restores the smiley and keyboard flags so onResume and the keyboard callback rebuild the
        // same panel state after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_SMILES_VISIBLE)) {
                mIsSmilesVisible = savedInstanceState.getBoolean(IS_SMILES_VISIBLE);
            }
            if (savedInstanceState.containsKey(IS_KEYBOARD_VISIBLE)) {
                mIsKeyboardVisible = savedInstanceState.getBoolean(IS_KEYBOARD_VISIBLE);
            }
        }

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the record is missing, the handler returns before any command is sent and the
                // activity stays open.
                if (mRecord == null) {
                    Log.e(LOG_TAG, "no record!");
                    return;
                }
                // An UNKNOWN type sends nothing but still falls through to clearing the statics
                // and finishing.
                switch (recordType) {
                    case UNKNOWN:
                        Log.e(LOG_TAG, "unknown record type!");
                        break;
                    case CHAT_RECORD:
                        // A chat edit is addressed by mVid plus the record guid. A history edit
                        // below needs only the guid.
                        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciEdit, mVid);
                        cmd.guid = mRecord.guid;
                        cmd.vtext = mEditText.getRecordElements();
                        CommandDispatcher.getInstance().sendCommand(cmd);
                        break;
                    case HISTORY_RECORD:
                        Command.VHistoryCommand editCmd = new Command.VHistoryCommand(Command.CommandId.ciEdit);
                        editCmd.guid = mRecord.guid;
                        editCmd.vtext = mEditText.getRecordElements();
                        CommandDispatcher.getInstance().sendCommand(editCmd);
                        break;
                }

                // Clearing the statics here stops a later launch from reopening the record that
                // was just saved.
                mRecord = null;
                mVid = null;
                getActivity().finish();
            }
        });

        findViewById(R.id.ask_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask mode returns the editor text's toString() under "question" with RESULT_OK.
                // Cancel returns RESULT_CANCELED with an empty intent.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("question", mEditText.getText().toString());
                getActivity().setResult(RESULT_OK, returnIntent);
                getActivity().finish();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                getActivity().setResult(RESULT_CANCELED, returnIntent);
                getActivity().finish();
            }
        });

        // Exactly one of the save and ask buttons is shown, depending on the ask_question extra.
        findViewById(R.id.save_button).setVisibility(!isAskQuestion ? View.VISIBLE : View.GONE);
        findViewById(R.id.ask_button).setVisibility(isAskQuestion ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the editor state together with both visibility flags so that onCreate can restore
        // all three.
        outState.putParcelable(LAST_TEXT_DATA, mEditText.getState());
        outState.putBoolean(IS_SMILES_VISIBLE, mIsSmilesVisible);
        outState.putBoolean(IS_KEYBOARD_VISIBLE, mIsKeyboardVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the smiley panel replaced the keyboard, so resuming does not pop the
        // keyboard over it.
        if (mIsKeyboardVisible) {
            mEditText.mEditor.setSelection(mEditText.mEditor.getText().length());
            mEditText.requestEditorFocus();
            Utils.showInputMethod(mEditText.getTextView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled, so data is expected to be present for
        // both request codes.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case TAKE_PHONECONTACT_REQUEST_CODE:
                    // Queries the picked contact URI. The cursor is closed after its phone numbers
                    // are read and inserted.
                    Cursor c = getActivity().getContentResolver()
                            .query(data.getData(), null, null, null, null);
                    if (c != null) {
                        Utils.PhoneContactInfo phones = Utils.getContactPhoneNumbers(c, getActivity());
                        mEditText.insertPhoneContact(phones);
                        c.close();
                    }
                    break;
                case GET_CONTACT_DIALOG_REQUEST_CODE: {
                    // The picker returns a list of vids under "VIDS". The list stays empty when
                    // that key is absent, and then nothing is inserted.
                    ArrayList<String> resultVid = new ArrayList<>();
                    if (data.getExtras().containsKey("VIDS")) {
                        resultVid.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    // Insert all vids to current edited text
                    VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                    if (contactList != null) {
                        // Each vid is looked up in the cached contact list, and vids with no entry
                        // are skipped. A space follows each inserted contact, so picking two
                        // contacts inserts contact, space, contact, space.
                        for (String vid : resultVid) {
                            VContactList.ContactItem item = contactList.getContact(vid);
                            if (null == item) {
                                continue;
                            }
                            mEditText.insertBelmeDexContact(vid, item.formatNickName());
                            mEditText.insertText(" ");
                        }
                    }
                    break;
                }
            }


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void changeEditorToolbarVisibility(boolean isVisible) {
        setButtonsVisible(isVisible, false);
    }

    // region insert smily

    private void toggleSmilesPopup() {
        // The smiley view is inflated once and then reused. It is added hidden, and its smiley and
        // backspace actions go straight to the editor.
        if(mSmilesView == null) {
            mSmilesView = (SmilesView) LayoutInflater.from(getActivity()).inflate(R.layout.smile_popup_view, null);
            mSmilesView.setActionListener(new SmilesView.SmilePopupActionListener() {
                @Override
                public void onSmile(String smile) {
                    mEditText.insertSmiley(smile);
                }

                @Override
                public void onBackspace() {
                    mEditText.pressBackspace();
                }
            });
            mSmilesView.setVisibility(View.GONE);
            mViewContainer.addView(mSmilesView);
        }

        // Hides only when the panel is showing in place of the keyboard: the flag is cleared and
        // the keyboard is requested, and beforeKeyboard(true, …) then hides the view. Every other
        // case shows the panel.
        if(!mIsKeyboardVisible && mIsSmilesVisible) {
            //hide
            mIsSmilesVisible = false;
            mEditText.requestEditorFocus();
            Utils.showInputMethod(mEditText.getTextView());
        } else {
            //show
            mIsSmilesVisible = true;
            // The panel takes the last stored keyboard height, so it fills exactly the space the
            // keyboard used.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        Android.getKeyboardHeight());
            mSmilesView.setLayoutParams(layoutParams);
            // If the keyboard is up, hiding it makes the layout call beforeKeyboard(false, h),
            // which shows the panel because the flag is now true. If the keyboard is already down,
            // no callback will come, so the method is called directly.
            if (mIsKeyboardVisible) {
                Utils.hideInputMethod(mEditText.getTextView());
            } else {
                beforeKeyboard(false, Android.getKeyboardHeight());
            }
        }
    }

    // endregion

    // region insert phone contacts
    private void takePhoneContact() {
        // Without permission this only asks for it, and the user must tap again after granting it
        // to open the picker.
        if (!UtilsPermissions.Contacts.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Contacts.requestPermissions(getActivity());
        } else {
            Intent addContact =  new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(addContact, TAKE_PHONECONTACT_REQUEST_CODE);
        }
    }
    // endregion

    // region insert BelmeDex contact
    private void takeBelmeDexContact() {
        // Opens the in-app contact list in selection mode. Its result is handled under
        // GET_CONTACT_DIALOG_REQUEST_CODE.
        Intent i = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        i.putExtra("ACTIVITY_LABEL",getActivity().getResources().getString(R.string.insert_contacts));
        i.putExtra("USE_CHECK_ICON", true);
        i.putExtra("only_simple_contacts", "only_simple_contacts");
        startActivityForResult(i, GET_CONTACT_DIALOG_REQUEST_CODE);
    }
    // endregion insert BelmeDex contact

    private View.OnTouchListener mButtonsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Only the release of a touch toggles a style. Other actions return false and are not
            // consumed.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return false;

            switch (view.getId()) {
                case R.id.button_bold:
                    mEditText.pressBoldButton();
                    return true;
                case R.id.button_italic:
                    mEditText.pressItalicButton();
                    return true;
                case R.id.button_strikethrough:
                    mEditText.pressStrikeButton();
                    return true;
                case R.id.button_underline:
                    mEditText.pressUnderlineButton();
                    return true;
            }
            return false;
        }
    };

    /**
     * Keeps each style button's selected state in step with the style at the editor's cursor. The
     * null checks cover callbacks that arrive before the buttons are bound.
     */
    private VEditTextView.OnStateListener mEditorListener = new VEditTextView.OnStateListener() {
        @Override
        public void onFocusChanged(boolean isFocus) {
        }

        @Override
        public void onTextChanged(String contentHtml) {
        }

        @Override
        public void onBoldStyleSet(boolean isSet) {
            if (mButtonBold != null)
                mButtonBold.setSelected(isSet);
        }

        @Override
        public void onItalicStyleSet(boolean isSet) {
            if (mButtonItalic != null)
                mButtonItalic.setSelected(isSet);
        }

        @Override
        public void onUnderlineStyleSet(boolean isSet) {
            if (mButtonUnderline != null)
                mButtonUnderline.setSelected(isSet);
        }

        @Override
        public void onStrikeStyleSet(boolean isSet) {
            if (mButtonStrike != null)
                mButtonStrike.setSelected(isSet);
        }

        @Override
        public void onUndoEnabled(boolean isEnable) {
        }

        @Override
        public void onRedoEnabled(boolean isEnable) {
        }

        // Tapping the editor always brings back focus and the keyboard, which also closes the
        // smiley panel through beforeKeyboard.
        @Override
        public void onEditorClick() {
            mEditText.requestEditorFocus();
            Utils.showInputMethod(mEditText.getTextView());
        }
    };

    /**
     * Does nothing if the panel was never bound. Showing swaps the views at once and then
     * animates. An animated hide leaves both views unchanged until onButtonsGoneAnimation swaps
     * them back.
     */
    private void setButtonsVisible(final boolean visible, boolean immediate) {

        if (null == mFormatButtonsPanel) {
            return;
        }

        if (visible) {
            mFormatButton.setVisibility(View.GONE);
            mFormatButtonsPanel.setVisibility(View.VISIBLE);
            // Refreshes the style buttons' selected states as the panel appears.
            mEditText.updateButtonsStatus();
            if (!immediate) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.editor_buttons_show_to_right);
                mFormatButtonsPanel.startAnimation(anim);
            }
        } else {
            if (!immediate) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.editor_buttons_hide_to_left);
                anim.setAnimationListener(onButtonsGoneAnimation);
                mFormatButtonsPanel.startAnimation(anim);
            } else {
                mFormatButtonsPanel.setVisibility(View.GONE);
                mFormatButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts the panel as visible while its hide animation is still running, because its
     * visibility changes only when the animation ends.
     */
    private boolean isButtonsVisible() {
        return !(null == mFormatButtonsPanel) && mFormatButtonsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * While the smiley panel is shown, the button shows a keyboard icon to switch back; otherwise
     * it shows the smiley outline.
     */
    private void updateSmilesButtonImage() {
        mButtonInsertSmile.setImageResource(mIsSmilesVisible
                ? R.drawable.vector_ic_keyboard_black_24dp
                : R.drawable.smile_outline
        );

    }

    private void hideSmiles() {
        if(null != mSmilesView) {
            mSmilesView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the panel only when mIsSmilesVisible is set, so a keyboard hide that was not started
     * by the smiley button leaves it hidden.
     */
    private void showSmiles() {
        if(null != mSmilesView) {
            mSmilesView.setVisibility(mIsSmilesVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void beforeKeyboard(boolean visible, int keyboardHeight) {
        // Only positive heights are stored, so a hide event reporting 0 keeps the last real height
        // for sizing the smiley panel.
        if (keyboardHeight > 0) {
            Android.setKeyboardHeight(keyboardHeight);
        }
        mIsKeyboardVisible = visible;
        // The keyboard and the smiley panel never show together. A keyboard appearing clears the
        // smiley flag, and a keyboard disappearing reveals the panel only if the flag was set.
        if(mIsKeyboardVisible) {
            mIsSmilesVisible = false;
            if(mSmilesView != null) {
                hideSmiles();
            }
        } else {
            if(mSmilesView != null) {
                showSmiles();
            }
        }
        // Asks the listener layout to re-measure so the container fits the panel or keyboard that
        // is now showing.
        mKBListenerLayout.requestLayout();
        updateSmilesButtonImage();
    }

    @Override
    public String getBelmedexEntity() {
        return "RecordEditorActivity";
    }
}
