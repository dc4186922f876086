/*
 * Edits a record's rich text and then either sends the edit as a command or returns the typed text
 * as a question result. onCreateView wires the format, smiley, contact, toolbar and action
 * buttons, and fills the editor from RecordEditorActivity.mRecord on first creation or from saved
 * state on recreation. The static RecordEditorActivity.mVid and mRecord are shared state: mVid
 * picks a chat or history edit command, and both are cleared after saving. The flags
 * mIsKeyboardVisible and mIsSmilesVisible track which input panel shows; beforeKeyboard updates
 * them and onSaveInstanceState keeps them. Contact pickers report back through onActivityResult,
 * which inserts phone numbers or contact nicknames into the editor.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.vedittext.EditTextViewState;
import com.belmedex.client.views.vedittext.VEditTextView;

import java.util.ArrayList;

/**
 * Implements the KBListenerLayout listener so keyboard show and hide reports arrive in
 * beforeKeyboard.
 */
public class RecordEditorFragment extends Fragment implements KBListenerLayout.OnKBLayoutChangesListener{

    private final static boolean D = false;
    private static final String LOG_TAG = RecordEditorFragment.class.getSimpleName();

    /**
     * These request codes tell the two picker results apart in onActivityResult.
     */
    private static final int TAKE_PHONECONTACT_REQUEST_CODE = 241;
    public static final int GET_CONTACT_DIALOG_REQUEST_CODE = 242;

    private ImageView mButtonBold;
    private ImageView mButtonItalic;
    private ImageView mButtonUnderline;
    private ImageView mButtonStrike;
    private View mFormatButton;
    private LinearLayout mFormatButtonsPanel;
    private ImageView mButtonFormatBack;

    /**
     * Set by beforeKeyboard, saved in onSaveInstanceState and restored in onCreateView; onResume
     * reopens the keyboard when it is true.
     */
    private boolean mIsKeyboardVisible = false;
    /**
     * Cleared whenever beforeKeyboard reports the keyboard showing, and read by showSmiles and
     * updateSmilesButtonImage.
     */
    private boolean mIsSmilesVisible = false;
    private ImageView mButtonInsertSmile;
    private View mMainLayout;
    private Toolbar mToolbar;
    private KBListenerLayout mKBListenerLayout;
    private FrameLayout mViewContainer;
    private View mButtonInsertPhoneContact;
    private View mButtonInsertBelmedexContact;

    /**
     * UNKNOWN is only the initial value; onCreateView always replaces it with CHAT_RECORD or
     * HISTORY_RECORD.
     */
    enum RecordType {
        UNKNOWN,
        CHAT_RECORD,
        HISTORY_RECORD
    }

    private RecordType recordType = RecordType.UNKNOWN;

    private VEditTextView mEditText;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView.
     */
    public static final String LAST_TEXT_DATA = "last_text_data";
    private static final String IS_SMILES_VISIBLE = "is_smiles_visible";
    private static final String IS_KEYBOARD_VISIBLE = "is_keyboard_visible";
    /**
     * Inflated lazily on the first smiley button tap and null before that, so hideSmiles and
     * showSmiles check it first.
     */
    private SmilesView mSmilesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the presence of the ask_question extra key matters, not its value; it picks the
        // toolbar title and swaps the save button for the ask button.
        boolean askQuestionMode = false;
        if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("ask_question"))
            askQuestionMode = true;
        final View view = inflater.inflate(R.layout.fragment_history_record_editor, container, false);

        mMainLayout = view.findViewById(R.id.main_layout);
        mKBListenerLayout = (KBListenerLayout)view.findViewById(R.id.kblistener_layout);
        mKBListenerLayout.setListener(this);
        mViewContainer = (FrameLayout) view.findViewById(R.id.view_container);

        // A non-null static mVid marks a chat record, which decides which command the save button
        // builds.
        recordType = RecordEditorActivity.mVid != null ? RecordType.CHAT_RECORD : RecordType.HISTORY_RECORD;

        mEditText = (VEditTextView) view.findViewById(R.id.content);
        // The listener mirrors the editor's current styles into the selected state of the style
        // buttons.
        mEditText.setOnStateListener(mEditorListener);
        mEditText.setEditorBackgroundColor(Color.TRANSPARENT);

        mFormatButton = (View) view.findViewById(R.id.format_button);
        mFormatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the formatting panel with animation, the same path the menu item and the
                // back arrow use.
                setButtonsVisible(!isButtonsVisible(), false);
            }
        });

        mFormatButtonsPanel = (LinearLayout) view.findViewById(R.id.format_text_panel);
        mButtonFormatBack = (ImageView) view.findViewById(R.id.button_arrow_back);
        mButtonBold = (ImageView) view.findViewById(R.id.button_bold);
        mButtonItalic = (ImageView) view.findViewById(R.id.button_italic);
        mButtonUnderline = (ImageView) view.findViewById(R.id.button_underline);
        mButtonStrike = (ImageView) view.findViewById(R.id.button_strikethrough);
        mButtonInsertSmile = (ImageView) view.findViewById(R.id.smiles_button);
        mButtonInsertPhoneContact = view.findViewById(R.id.phone_contact_button);
        mButtonInsertBelmedexContact = view.findViewById(R.id.contact_button);

        /**
         * listeners
         */
        mButtonBold.setOnTouchListener(mButtonsTouchListener);
        // Bold, italic, underline and strike all share one touch listener, which dispatches on the
        // view id.
        mButtonItalic.setOnTouchListener(mButtonsTouchListener);
        mButtonUnderline.setOnTouchListener(mButtonsTouchListener);
        mButtonStrike.setOnTouchListener(mButtonsTouchListener);

        mButtonFormatBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsVisible(false, false);
            }
        });

        mButtonInsertSmile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSmilesPopup();
            }
        });

        mButtonInsertPhoneContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoneContact();
            }
        });

        mButtonInsertBelmedexContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeBelmeDexContact();
            }
        });

        mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
        mToolbar.setTitle(askQuestionMode?R.string.contactpage_ask_question:R.string.edit_message);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The toolbar is used on its own, so its menu clicks are routed by hand to
        // onOptionsItemSelected; the click counts as handled even for ids that method does not
        // match.
        mToolbar.inflateMenu(R.menu.options_record_editor);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                return true;
            }
        });

        // State saved under LAST_TEXT_DATA wins on recreation, while mRecord's content loads only
        // on first creation. With no saved state and a null mRecord, or saved state missing the
        // key, the editor starts empty.
        EditTextViewState lastData = null;

        if (savedInstanceState!= null) {
            lastData = savedInstanceState.getParcelable(LAST_TEXT_DATA);
        }

        //Here we check if this fragment has been just created(first time) or it is 'restoring' it's state.
        if (savedInstanceState == null && RecordEditorActivity.mRecord != null) {
            //Fist time creating the view: initializing fields from the RecordEditorActivity.mRecord
            mEditText.setText(RecordEditorActivity.mRecord.getSpannablePresentContent(getActivity(),false), true);
        } else if (lastData != null) {
            //restoring the last edit text data
            mEditText.restoreState(lastData);
        }

        //try to get last input mode (keybord or smiles)
        if(savedInstanceState != null) {
            // Keys are checked first so absent entries leave both flags at their false defaults.
            if (savedInstanceState.containsKey(IS_SMILES_VISIBLE))
                mIsSmilesVisible = savedInstanceState.getBoolean(IS_SMILES_VISIBLE);
            if (savedInstanceState.containsKey(IS_KEYBOARD_VISIBLE))
                mIsKeyboardVisible = savedInstanceState.getBoolean(IS_KEYBOARD_VISIBLE);
        }

        // Saving needs a non-null mRecord; otherwise it only logs and the activity stays open. On
        // success the command is sent, both statics are cleared so a later launch starts fresh,
        // and the activity finishes.
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (RecordEditorActivity.mRecord == null) {
                    Log.e(LOG_TAG, "no record!");
                } else {
                    switch (recordType) {
                        case UNKNOWN:
                            Log.e(LOG_TAG, "unknown record type!");
                            break;
                        case CHAT_RECORD: {
                            // The chat edit targets mVid and names the record by its guid; vtext
                            // carries the editor's structured elements rather than plain text.
                            Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciEdit, RecordEditorActivity.mVid);
                            cmd.guid = RecordEditorActivity.mRecord.guid;
                            cmd.vtext = mEditText.getRecordElements();
                            CommandDispatcher.getInstance().sendCommand(cmd);
                            break;
                        }
                        case HISTORY_RECORD: {
                            Command.VHistoryCommand cmd = new Command.VHistoryCommand(Command.CommandId.ciEdit);
                            cmd.guid = RecordEditorActivity.mRecord.guid;
                            cmd.vtext = mEditText.getRecordElements();
                            CommandDispatcher.getInstance().sendCommand(cmd);
                            break;
                        }
                    }
                    // Cleared after any record type, including the UNKNOWN branch that sends
                    // nothing.
                    RecordEditorActivity.mRecord = null;
                    RecordEditorActivity.mVid = null;
                    getActivity().finish();
                }
            }
        });
        // Returns the text as a plain string (toString drops any spans) under the "question" extra
        // with RESULT_OK.
        view.findViewById(R.id.ask_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("question", mEditText.getText().toString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        // Cancel sets RESULT_CANCELED with an empty intent, which onActivityResult callers can
        // tell apart from the ask result.
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });
        // Exactly one of save and ask is visible; cancel shows in both modes.
        view.findViewById(R.id.save_button).setVisibility(askQuestionMode?View.GONE:View.VISIBLE);
        view.findViewById(R.id.ask_button).setVisibility(askQuestionMode?View.VISIBLE:View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The editor state and both input-mode flags are stored so onCreateView can rebuild the
        // same screen after recreation.
        outState.putParcelable(LAST_TEXT_DATA, mEditText.getState());
        outState.putBoolean(IS_SMILES_VISIBLE,mIsSmilesVisible);
        outState.putBoolean(IS_KEYBOARD_VISIBLE,mIsKeyboardVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.menu_editor_button_redo:
                mEditText.redo();
                done = true;
                break;
            case R.id.menu_editor_button_undo:
                mEditText.undo();
                done = true;
                break;
            case R.id.menu_editor_button_formatting_toolbar:
                changeEditorToolbarVisibility(!isButtonsVisible());
                done = true;
                break;
        }
        return done;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Since the flag is restored in onCreateView, the keyboard comes back after recreation as
        // well as after a plain pause.
        if (mIsKeyboardVisible) {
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled, and data is read without a null check.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case TAKE_PHONECONTACT_REQUEST_CODE:
                    // The picked contact's URI is queried and the cursor handed to
                    // Utils.getContactPhoneNumbers; a null cursor inserts nothing, and the cursor
                    // is closed after use.
                    Cursor cCursor = getActivity().getContentResolver().query(data.getData(),
                            null, null, null, null);
                    if(cCursor != null){
                        mEditText.insertPhoneContact(Utils.getContactPhoneNumbers(cCursor,getActivity()));
                        cCursor.close();
                    }
                    break;
                case GET_CONTACT_DIALOG_REQUEST_CODE:
                    ArrayList<String> receivers = new ArrayList<>();

                    // Without a VIDS extra the receiver list stays empty and nothing is inserted.
                    if (data.getExtras().containsKey("VIDS")) {
                        receivers.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    VDataStore dataStore = VDataStore.getInstance();
                    VContactList contactList = dataStore.obtainObject(VContactList.class);
                    // Ids unknown to the stored contact list are skipped. For example, with VIDS
                    // [a, b] where only b is known, one contact token for b is inserted, followed
                    // by one space.
                    if (contactList != null)
                       for (String receiver: receivers){
                            VContactList.ContactItem contact = contactList.getContact(receiver);
                           if (contact != null) {
                               mEditText.insertBelmeDexContact(receiver, contact.formatNickName());
                               mEditText.insertText(" ");
                           }
                       }
                    break;
            }
        }
        // The superclass sees every result, canceled ones included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the press closed something: first the formatting panel (animated),
     * otherwise the smiley panel. Returns false when neither was open.
     */
    public boolean onBackPressed() {
        boolean retVal = true;

        if(mEditText != null && isButtonsVisible()) {
            setButtonsVisible(false, false);
        } else if (mIsSmilesVisible) {
            hideSmiles();
            // The flag is cleared after hiding so the icon update below shows the smiley icon
            // again.
            mIsSmilesVisible = false;
            updateSmilesButtonImage();
        } else {
            retVal = false;
        }
        return retVal;
    }


    //////////////////////////////////////////////////
    //// PRIVATE METHODS
    //////////////////////////////////////////////////

    private Animation.AnimationListener onButtonsGoneAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mFormatButtonsPanel != null) {
                mFormatButtonsPanel.setVisibility(View.GONE);
                mFormatButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };


    /**
     * Always animates, since noAnim is passed as false.
     */
    private void changeEditorToolbarVisibility(boolean isVisible) {
        setButtonsVisible(isVisible, false);
    }

    /**
     * Three cases. With the keyboard hidden and the panel closed, the panel opens sized to the
     * keyboard. With the keyboard hidden and the panel open, the flag is cleared and the keyboard
     * is requested. With the keyboard showing, the flag is set and the keyboard is hidden, but the
     * panel itself only appears when a later beforeKeyboard(false, ...) call runs showSmiles.
     */
    private void toggleSmilesPopup() {
        if (mSmilesView == null) {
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

        //if keyboard is hidden
        if (!mIsKeyboardVisible) {
            if (!mIsSmilesVisible) {
                //show smiles popup
                mIsSmilesVisible = true;
                // The height comes from the last positive value beforeKeyboard stored, so the
                // panel takes the keyboard's place. For example, after a 750 px keyboard report
                // the panel is full width and 750 px tall.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
                mSmilesView.setLayoutParams(params);
                // Calling beforeKeyboard directly with visible false and the flag now set makes
                // showSmiles reveal the panel, then relays out and swaps the icon.
                beforeKeyboard(false, Android.getKeyboardHeight());
            } else {
                //hide smiles and show keyboard
                mIsSmilesVisible = false;
                mEditText.requestEditorFocus();
                Utils.showInputMethod(mEditText.getTextView());
            }
        } else {
            mIsSmilesVisible = true;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mSmilesView.setLayoutParams(params);
            Utils.hideInputMethod(mEditText.getTextView());
        }
    }

    /**
     * Without contact permissions it only requests them and returns; nothing here retries the pick
     * afterwards.
     */
    private void takePhoneContact(){
        if (!UtilsPermissions.Contacts.hasAllPermissionsGranted(getActivity()))
        {
            UtilsPermissions.Contacts.requestPermissions(getActivity());
            return;
        }
        // Opens the system contact picker; its result arrives under
        // TAKE_PHONECONTACT_REQUEST_CODE.
        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactIntent, TAKE_PHONECONTACT_REQUEST_CODE);
    }

    private void takeBelmeDexContact(){
        // The selection comes back as the VIDS string list under GET_CONTACT_DIALOG_REQUEST_CODE.
        Intent gcIntent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        gcIntent.putExtra("ACTIVITY_LABEL", getActivity().getResources().getString(R.string.insert_contacts));
        gcIntent.putExtra("USE_CHECK_ICON", true);
        gcIntent.putExtra("only_simple_contacts", "only_simple_contacts");
        startActivityForResult(gcIntent, GET_CONTACT_DIALOG_REQUEST_CODE);
    }

    /**
     * Showing is immediate: the panel becomes visible, button states are refreshed through
     * updateButtonsStatus, and it optionally slides in. Hiding with animation leaves GONE to
     * onButtonsGoneAnimation, while hiding without it applies at once. A null panel makes this a
     * no-op, and every caller here passes noAnim false.
     */
    private void setButtonsVisible(boolean status, boolean noAnim) {
        if (mFormatButtonsPanel != null) {
            if (status) {
                mFormatButton.setVisibility(View.GONE);
                mFormatButtonsPanel.setVisibility(View.VISIBLE);
                mEditText.updateButtonsStatus();
                if (!noAnim) {
                    Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.editor_buttons_show_to_right);
                    mFormatButtonsPanel.startAnimation(a);
                }
            } else if (!noAnim) {
                Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.editor_buttons_hide_to_left);
                a.setAnimationListener(onButtonsGoneAnimation);
                mFormatButtonsPanel.startAnimation(a);
            } else {
                mFormatButtonsPanel.setVisibility(View.GONE);
                mFormatButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stays true while the hide animation runs, because GONE is set only when it ends.
     */
    private boolean isButtonsVisible() {
        return (mFormatButtonsPanel != null && mFormatButtonsPanel.getVisibility() == View.VISIBLE);
    }


    /**
     * The icon follows the flag rather than the panel's real visibility: a keyboard icon while
     * smileys are flagged, the smile outline otherwise.
     */
    private void updateSmilesButtonImage () {
        mButtonInsertSmile.setImageResource(mIsSmilesVisible ? R.drawable.vector_ic_keyboard_black_24dp : R.drawable.smile_outline);
    }

    private void hideSmiles() {
        if (mSmilesView != null) {
            mSmilesView.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the flag, so it can also hide the panel when the flag is false.
     */
    private void showSmiles() {
        if (mSmilesView != null) {
            mSmilesView.setVisibility(mIsSmilesVisible ? View.VISIBLE : View.GONE);
        }
    }

    //////////////////////////////////////////////////
    //// KBListenerLayout Interface
    //////////////////////////////////////////////////

    @Override
    public void beforeKeyboard(boolean visible, int keyboardHeight) {
        // Only positive heights are stored, so a hide report with 0 keeps the last size. For
        // example, show with 750 stores 750, and a later hide with 0 leaves 750 for sizing the
        // smiley panel.
        if (keyboardHeight > 0) {
            Android.setKeyboardHeight(keyboardHeight);
        }

        // A shown keyboard always closes the smiley panel and clears its flag; a hidden keyboard
        // reveals the panel only if the flag is set.
        mIsKeyboardVisible = visible;
        if (mIsKeyboardVisible) {
            mIsSmilesVisible = false;
            if (mSmilesView != null) {
                hideSmiles();
            }
        } else {
            if (mSmilesView != null) {
                showSmiles();
            }
        }

        // Relayout lets the container re-measure after the panel's visibility changes.
        mKBListenerLayout.requestLayout();
        updateSmilesButtonImage();
    }

    //////////////////////////////////////////////////
    //// LISTENERS
    //////////////////////////////////////////////////

    private View.OnTouchListener mButtonsTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean done = false;
            // Each tap fires a style toggle once, on ACTION_UP; other actions return false and are
            // left to the view's default handling.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (view.getId()) {

                    case R.id.button_bold:
                        mEditText.pressBoldButton();
                        done = true;
                        break;
                    case R.id.button_italic:
                        mEditText.pressItalicButton();
                        done = true;
                        break;
                    case R.id.button_strikethrough:
                        mEditText.pressStrikeButton();
                        done = true;
                        break;
                    case R.id.button_underline:
                        mEditText.pressUnderlineButton();
                        done = true;
                        break;

                }
            }
            return done;
        }
    };


    /**
     * Editor callbacks: style changes set the matching button's selected state, guarded against
     * views not yet looked up, and an editor tap focuses it and shows the keyboard.
     */
    private VEditTextView.OnStateListener mEditorListener = new VEditTextView.OnStateListener() {

        @Override
        public void onTextChanged(String text) {}

        @Override
        public void onFocusChanged(boolean hasFocus) {}

        @Override
        public void onEditorClick() {
            mEditText.requestEditorFocus();
            Utils.showInputMethod(mEditText.getTextView());
        }

        @Override
        public void onBoldStyleSet(boolean isSet) {
            if (mButtonBold != null) {
                mButtonBold.setSelected(isSet);
            }
        }

        @Override
        public void onItalicStyleSet(boolean isSet) {
            if (mButtonItalic != null) {
                mButtonItalic.setSelected(isSet);
            }
        }

        @Override
        public void onUnderlineStyleSet(boolean isSet) {
            if (mButtonUnderline != null) {
                mButtonUnderline.setSelected(isSet);
            }
        }

        @Override
        public void onStrikeStyleSet(boolean isSet) {
            if (mButtonStrike != null) {
                mButtonStrike.setSelected(isSet);
            }
        }

        // Undo and redo availability changes are ignored, so the menu items call undo and redo
        // regardless of state.
        @Override
        public void onUndoEnabled(boolean enabled) {

        }

        @Override
        public void onRedoEnabled(boolean enabled) {

        }

    };

}
