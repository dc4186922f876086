/*
 * Edits one note, a title plus a rich-text body. Initial values come from newInstance fields, the
 * host activity's intent extras or saved state. Changes are found by comparing the current title
 * and text with their starting values and by checking the editor's undo history. Saving sends a
 * command through CommandDispatcher and shows a saving indicator. The indicator stays until a
 * VDataStore callback (onDataChange while started, or onResume) reports the updated or added
 * record, which updateData then loads into the editor. The fragment also drives a formatting
 * panel, toolbar editor items, a smiley panel that takes the keyboard's place, and contact
 * insertion through an activity result.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;
import com.belmedex.client.model.VMemories;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.vedittext.EditTextViewState;
import com.belmedex.client.views.vedittext.VEditTextView;

import java.util.ArrayList;

/**
 * Receives store changes through VDataChangeListener between onStart and onStop, and keyboard show
 * and hide reports from KBListenerLayout through beforeKeyboard.
 */
public class NoteEditorFragment extends Fragment implements VDataChangeListener, KBListenerLayout.OnKBLayoutChangesListener {

    private static final String LOG_TAG = "NoteEditorFragment";
    private static final boolean D = false;

    /**
     * Request code passed to startActivityForResult for the contact picker and matched again in
     * onActivityResult.
     */
    private static final int INSERT_BELMEDEX_CONTACT = 1;
    /**
     * Keys used only in the saved instance state bundle, to carry the smiley panel and keyboard
     * flags across recreation.
     */
    private static final String IS_SMILES_VISIBLE = "is_smiles_visible";
    private static final String IS_KEYBOARD_VISIBLE = "is_keyboard_visible";

    /**
     * Keys read from the host activity's intent extras in onCreateView; they are public so the
     * launching code can fill them.
     */
    public static final String NOTE_GUID = "note_guid";
    public static final String NOTE_VID = "note_vid";
    public static final String NOTE_TITLE = "note_title";
    public static final String NOTE_LID = "note_lid";
    public static final String NOTE_GID = "note_gid";
    public static final String NOTE_DATA = "note_data";

    /**
     * Stored as a byte, where any nonzero value means the formatting panel was shown; it is read
     * from both the intent extras and the saved state.
     */
    public static final String NOTE_BUTTONS_VISIBILITY = "buttons_visibility";
    /**
     * These keys carry the in-progress title and the editor state; LAST_NOTE_DATA holds a
     * Parcelable EditTextViewState, not a string.
     */
    public static final String LAST_NOTE_TITLE = "last_note_title";
    public static final String LAST_NOTE_VID = "last_note_vid";
    public static final String LAST_NOTE_DATA = "last_note_text";

    /**
     * Stays empty until the store reports an added record; bind(VHistoryView) adopts an added
     * record only while Utils.checkString(getGuid()) is false.
     */
    public String mGuid = "";
    public String mVid = "";
    public String mTitle = "";
    /**
     * Initial body; when it is null and no saved editor state exists, the editor is left empty.
     */
    public CharSequence mData = null;

    /**
     * Text baseline for isNoteChanged; it is set only in onCreateView from the NOTE_DATA extra.
     */
    public String mLastDataText = "";
    /**
     * Start at -1, but onCreateView overwrites both with Bundle.getInt whenever extras exist,
     * which yields 0 for an absent key.
     */
    public int mLid = -1;
    public int mGid = -1;

    private FrameLayout          mViewContainer;
    private EditText             mNoteTitleEditor;
    private VEditTextView      mNoteEditor;
    /**
     * When set, mLastData is restored in preference to mData, and mLastTitle replaces mTitle in
     * the title field.
     */
    public EditTextViewState mLastData;
    public String              mLastTitle;

    /**
     * Its visibility doubles as the saving flag read by isInSavingMode.
     */
    private LinearLayout        mSavingIndicatorLayout;
    /**
     * The visibility of this panel is the only state behind isButtonsVisible.
     */
    private LinearLayout        mFormatButtonsPanel;
    private View                mButtonsSeparator;
    private ImageView mButtonBold;
    private ImageView mButtonItalic;
    private ImageView mButtonUnderline;
    private ImageView mButtonStrike;
    private ImageView  mButtonInsertContact;
    private ImageView  mButtonInsertSmile;
    private KBListenerLayout    mKBListenerLayout;

    private SmilesView           mSmilesView;

    private Toolbar              mToolbar;
    private MenuItem             mEditorUndoButton;
    private MenuItem             mEditorRedoButton;
    private MenuItem             mEditorToolbarButton;
    private MenuItem             mEditorInsertSmiles;
    private MenuItem             mEditorInsertContact;
    private ImageButton          mFormatTextButton;

    /**
     * mIsKeyboardVisible is written by beforeKeyboard; mIsSmilesVisible records whether the smiley
     * panel should occupy the keyboard's area.
     */
    private boolean              mIsKeyboardVisible = false;
    private boolean              mIsSmilesVisible = false;

    /**
     * The values live only in fields, not in fragment arguments, so after the system recreates the
     * fragment they come from the intent extras and the saved state instead.
     */
    public static NoteEditorFragment newInstance(String guid, String vid, String title, CharSequence data, int lid, int gid) {
        NoteEditorFragment fragment = new NoteEditorFragment();
        fragment.mTitle = title;
        fragment.mData = data;
        fragment.mGuid = guid;
        fragment.mVid = vid;
        fragment.mLid = lid;
        fragment.mGid = gid;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar's own click listener forwards to onOptionsItemSelected, so the same switch
        // handles both the toolbar and the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_note_editor, container, false);
        mFormatButtonsPanel = view.findViewById(R.id.format_text_panel);

        // Extras from the host intent override the newInstance values; getString gives null for an
        // absent key, and isNoteChanged treats a null title as "".
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            mGuid = bundle.getString(NoteEditorFragment.NOTE_GUID);
            mVid = bundle.getString(NoteEditorFragment.NOTE_VID);
            mTitle = bundle.getString(NoteEditorFragment.NOTE_TITLE);
            if (bundle.containsKey(NoteEditorFragment.NOTE_DATA)) {
                mData = bundle.getCharSequence(NoteEditorFragment.NOTE_DATA);
                if (mData != null){
                    // This is the only place the text baseline is set, so later updateData calls
                    // leave it as it was first loaded.
                    mLastDataText = mData.toString();
                }
            }
            mLid = bundle.getInt(NoteEditorFragment.NOTE_LID);
            mGid = bundle.getInt(NoteEditorFragment.NOTE_GID);
            if (bundle.containsKey(NoteEditorFragment.LAST_NOTE_TITLE)) {
                mLastTitle = bundle.getString(NoteEditorFragment.LAST_NOTE_TITLE);
            }
            if (bundle.containsKey(NoteEditorFragment.LAST_NOTE_DATA)) {
                mLastData = bundle.getParcelable(NoteEditorFragment.LAST_NOTE_DATA);
            }
            if (bundle.containsKey(NoteEditorFragment.NOTE_BUTTONS_VISIBILITY)) {
                final byte byteState = bundle.getByte(NoteEditorFragment.NOTE_BUTTONS_VISIBILITY);
                if (byteState != 0) {
                    setButtonsVisible(true, true);
                }
            }
        }

        mKBListenerLayout = view.findViewById(R.id.kblistener_layout);
        // Routes keyboard visibility reports to beforeKeyboard, which drives the smiley panel.
        mKBListenerLayout.setListener(this);

        mViewContainer = view.findViewById(R.id.view_container);

        mSavingIndicatorLayout = view.findViewById(R.id.saving_indicator_layout);

        mNoteTitleEditor = (EditText) view.findViewById(R.id.note_title_editor);
        mNoteEditor = (VEditTextView) view.findViewById(R.id.note_editor);
        mNoteEditor.setEditorBackgroundColor(Color.TRANSPARENT);
        mNoteEditor.setFocusableInTouchMode(true);
        mNoteEditor.setHint(getResources().getString(R.string.note));
        // The listener mirrors the editor's bold, italic, underline and strike state onto the
        // format buttons' selected state.
        mNoteEditor.setOnStateListener(mEditorListener);
        mNoteEditor.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        mButtonBold = view.findViewById(R.id.button_bold);
        mButtonItalic = view.findViewById(R.id.button_italic);
        mButtonUnderline = view.findViewById(R.id.button_underline);
        mButtonStrike = view.findViewById(R.id.button_strikethrough);
        mButtonsSeparator = view.findViewById(R.id.buttons_separator);
        mButtonInsertContact = view.findViewById(R.id.button_contact);
        mButtonInsertSmile = view.findViewById(R.id.button_smile);

        // The four style buttons share one touch listener, which dispatches on the view id.
        mButtonBold.setOnTouchListener(mButtonsTouchListener);
        mButtonItalic.setOnTouchListener(mButtonsTouchListener);
        mButtonUnderline.setOnTouchListener(mButtonsTouchListener);
        mButtonStrike.setOnTouchListener(mButtonsTouchListener);

        mButtonsSeparator.setVisibility(View.VISIBLE);
        mButtonInsertContact.setVisibility(View.VISIBLE);
        mButtonInsertSmile.setVisibility(View.VISIBLE);

        mButtonInsertContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequestForBelmeDexContact();
            }
        });

        mButtonInsertSmile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSmilesPopup();
            }
        });

        // Focusing the title hides the formatting panel and the editor-only menu items; leaving
        // the title shows those items again.
        mNoteTitleEditor.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    changeEditorToolbarVisibility(false);
                }
                changeEditorButtonsVisible(!hasFocus);
            }
        });

        // The field is filled from mTitle here and the cursor is placed at the end; a mLastTitle
        // below may replace this text.
        mNoteTitleEditor.setText(mTitle);
        if (mNoteTitleEditor.getText() != null) {
            mNoteTitleEditor.setSelection(mNoteTitleEditor.getText().length());
        }

        // Saved state restores the editor text but keeps the change baseline in mLastDataText, so
        // edits made before recreation still count as changes.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(NoteEditorFragment.LAST_NOTE_TITLE))
                mLastTitle = savedInstanceState.getString(NoteEditorFragment.LAST_NOTE_TITLE);
            if (savedInstanceState.containsKey(NoteEditorFragment.LAST_NOTE_DATA)) {
                mLastData = savedInstanceState.getParcelable(NoteEditorFragment.LAST_NOTE_DATA);
            }
        }
        // Precedence is saved or intent draft first: mLastTitle over mTitle, and a full editor
        // state mLastData over plain mData.
        if (mLastTitle != null)
            mNoteTitleEditor.setText(mLastTitle);
        if (mLastData != null)
            mNoteEditor.restoreState(mLastData);
        else if (mData != null)
            mNoteEditor.setText(mData, true);

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mToolbar.inflateMenu(R.menu.options_note_editor);
        // Always returns true, so every toolbar item counts as handled even when the switch in
        // onOptionsItemSelected matches nothing.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                return true;
            }
        });

        // Cached menu items toggled by changeEditorButtonsVisible, which null-checks each one in
        // case an item is missing from the menu.
        mEditorToolbarButton = mToolbar.getMenu().findItem(R.id.menu_editor_button_formatting_toolbar);
        mEditorUndoButton = mToolbar.getMenu().findItem(R.id.menu_editor_button_undo);
        mEditorRedoButton = mToolbar.getMenu().findItem(R.id.menu_editor_button_redo);
        mEditorInsertSmiles = mToolbar.getMenu().findItem(R.id.menu_editor_button_insert_smile);
        mEditorInsertContact = mToolbar.getMenu().findItem(R.id.menu_editor_button_insert_contact);

        mFormatTextButton = view.findViewById(R.id.text_format_button);
        mFormatTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while the title has focus, matching the formatting-toolbar menu item,
                // because title focus keeps the panel hidden.
                if (!mNoteTitleEditor.isFocused()) {
                    changeEditorToolbarVisibility(!isButtonsVisible());
                }
            }
        });

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_SMILES_VISIBLE)) {
                mIsSmilesVisible = savedInstanceState.getBoolean(IS_SMILES_VISIBLE);
            }
            if (savedInstanceState.containsKey(IS_KEYBOARD_VISIBLE)) {
                mIsKeyboardVisible = savedInstanceState.getBoolean(IS_KEYBOARD_VISIBLE);
            }
            // getByte returns 0 for a missing key, so an absent entry leaves the panel hidden.
            if (savedInstanceState.getByte(NoteEditorFragment.NOTE_BUTTONS_VISIBILITY) != 0) {
                setButtonsVisible(true, true);
            }
        }

        // A fresh view starts out of saving mode, so isInSavingMode is false until save() runs.
        setSavingMode(false);
        return view;
    }

    public void setSavingMode(boolean savingMode) {
        mSavingIndicatorLayout.setVisibility(savingMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDataChange(Object data) {
        VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VMemories/");
        VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);

        if (data == historyView) {
            bind((VHistoryView) data);
        } else if (data == memories) {
            bind((VMemories) data);
        }
    }

    /**
     * Consumes the one-shot recordUpdate and addRecord flags. It acts only in saving mode: an
     * update is applied when its guid matches this note, and an add is applied when this note has
     * no guid yet. Example: a new note saves with guid "", the store then reports recordForAdd
     * with guid "g1", and this editor takes "g1" and the record's fields.
     */
    void bind(VHistoryView historyView) {
        if (historyView == null)
            return;

        // The flag is cleared before the checks, so an update seen while not saving is dropped and
        // is not reapplied at the next onResume.
        if (historyView.recordUpdate) {
            historyView.recordUpdate = false;
            if (historyView.recordToUpdate != null) {
                // Requiring saving mode keeps store refreshes from overwriting text the user is
                // still editing.
                if (isInSavingMode() && historyView.recordToUpdate.guid.equals(getGuid())) {
                    // Reads the record back from the view by guid instead of using recordToUpdate
                    // directly; a null result still ends saving mode below.
                    VHistoryRecord record = historyView.getRecord(historyView.recordToUpdate.guid);
                    if (record != null) {
                        // When content is empty but text is not, the text is copied into content
                        // on the stored record itself, so getClearTextContent has something to
                        // return.
                        if (record.content != null &&
                            record.text != null &&
                            record.content.isEmpty() &&
                            !record.text.isEmpty()) {
                            record.content = record.text;
                        }
                        updateData(record.vid, record.title, record.getClearTextContent(getActivity()), record.lid, record.gid);
                    }
                    // Saving mode ends for a matching guid even when the record could not be
                    // found.
                    setSavingMode(false);
                }
            }
        }

        if (historyView.addRecord) {
            historyView.addRecord = false;
            if (historyView.recordForAdd != null) {
                // Only an editor without a guid claims an added record, so an editor for an
                // existing note ignores adds.
                if (isInSavingMode() && !Utils.checkString(getGuid())) {
                    if (historyView.recordForAdd.content != null &&
                        historyView.recordForAdd.text != null &&
                        historyView.recordForAdd.content.isEmpty() &&
                        !historyView.recordForAdd.text.isEmpty()) {
                        historyView.recordForAdd.content = historyView.recordForAdd.text;
                    }

                    // Adopting the guid makes later saves address the same record and stops this
                    // branch from claiming further adds.
                    mGuid = historyView.recordForAdd.guid;

                    updateData(historyView.recordForAdd.vid,
                            historyView.recordForAdd.title,
                            historyView.recordForAdd.getClearTextContent(getActivity()),
                            historyView.recordForAdd.lid, historyView.recordForAdd.gid);
                    setSavingMode(false);
                }
            }
        }
    }

    /**
     * The first back press only closes the formatting panel. Otherwise a changed note asks for
     * confirmation, and an unchanged one drops the VMemories draft and finishes. With no editor
     * view it goes straight to finishing.
     */
    public void onBackPressed() {
        if (mNoteEditor != null) {
            if (isButtonsVisible()) {
                setButtonsVisible(false, false);
                return;
            } else {
                if (isNoteChanged()) {
                    AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.confirmation);
                    builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forceBackPressed();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return;
                }
            }
        }

        // Clears the draft that onSaveInstanceState may have copied into VMemories.
        VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);
        if (memories != null) {
            memories.removeLastData();
        }

        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with removal in onStop; changes reported while stopped are
        // caught up by the bind in onResume.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    /**
     * The same exit as an unchanged note. Activity.finish does not destroy synchronously, so
     * clearing the draft afterwards still runs.
     */
    void forceBackPressed() {
        getActivity().finish();
        VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);
        if (memories != null) {
            memories.removeLastData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putString(NoteEditorFragment.LAST_NOTE_TITLE, getTitle());
        state.putParcelable(NoteEditorFragment.LAST_NOTE_DATA, mNoteEditor.getState());
        // Written as 1 or 0 to match the byte check in onCreateView.
        state.putByte(NoteEditorFragment.NOTE_BUTTONS_VISIBILITY, (byte)(isButtonsVisible() ? 1 : 0));

        state.putBoolean(IS_SMILES_VISIBLE, mIsSmilesVisible);
        state.putBoolean(IS_KEYBOARD_VISIBLE, mIsKeyboardVisible);

        VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);
        if (memories != null) {
            if (isNoteChanged()) {
                memories.mLastEditedGuid = mGuid;
                memories.mLastEditedVid = mVid;
                memories.mLastEditedTitle = mTitle;
                // toString keeps only the plain characters; the formatted state goes separately
                // into mLastData.
                memories.mLastEditedData = getText().toString();

                memories.mLastTitle = getTitle();
                memories.mLastData = mNoteEditor.getState();

                memories.mLastEditedLid = mLid;
                memories.mLastEditedGid = mGid;
            } else {
                memories.removeLastData();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            // Saves only a changed note, then finishes at once without waiting for the store
            // callback that would end saving mode.
            case R.id.menu_save: {
                if (isNoteChanged())
                    save();
                VMemories memories = VDataStore.getInstance().obtainObject(VMemories.class);
                if (memories != null) {
                    memories.removeLastData();
                }
                getActivity().finish();
                return true;
            }

            case R.id.menu_share: {
                share();
            } return true;

            case R.id.menu_editor_button_undo: {
                mNoteEditor.undo();
            } return true;
            case R.id.menu_editor_button_redo: {
                mNoteEditor.redo();
            } return true;
            // Uses the same title-focus guard as the floating format button.
            case R.id.menu_editor_button_formatting_toolbar: {
                if (!mNoteTitleEditor.isFocused()) {
                    changeEditorToolbarVisibility(!isButtonsVisible());
                }
            } return true;
            case R.id.menu_editor_button_insert_contact: {
                doRequestForBelmeDexContact();
            }return true;
            case R.id.menu_editor_button_insert_smile: {
                toggleSmilesPopup();
            } return true;
        }
        return false;
    }

    /**
     * toString on the span-carrying text drops formatting. Example: title "Shop" and body "milk"
     * share as "Shop\nmilk".
     */
    private void share() {
        String body = getTitle() + "\n" + mNoteEditor.getText();

        ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .setText(body)
                .startChooser();
    }

    /**
     * The command carries the current title, the editor's record elements and the note ids; for a
     * new note the guid is still empty, and the store's later addRecord report hands this editor
     * its guid.
     */
    private void save() {
        if (mNoteEditor == null)
            return;

        setSavingMode(true);

        Command.VMemoriesCommand command = new Command.VMemoriesCommand(Command.CommandId.ciSave);
        command.title = getTitle();
        command.vtext = mNoteEditor.getRecordElements();
        command.guid = getGuid();
        command.lid = getLid();
        command.gid = getGid();

        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Compares the title and plain text with their baselines; any undo history then forces true.
     * Example: the title and text match their baselines after bold was applied, so both string
     * checks pass, but the history is not empty and the note counts as changed. A formatting-only
     * change shows up only through the history.
     */
    private boolean isNoteChanged() {
        String title = (getTitle() == null) ? "" : getTitle();
        String dataTitle = (mTitle == null) ? "" : mTitle;
        String dataText = getText().toString();
        String dataInitText = (mLastDataText == null) ? "" : mLastDataText;

        boolean changed = false;
        changed = !title.equals(dataTitle);
        if (!changed) {
            changed = !dataText.equals(dataInitText);
        }
        if (!mNoteEditor.isHistoryEmpty()) {
            changed = true;
        }
        return changed;
    }

    /**
     * Refreshes lid and gid from the store for this note, leaving the title and editor untouched.
     */
    void bind(VMemories memories) {
        if (memories != null && memories.record != null) {
            // Records whose guid fails Utils.checkString or differs from this note's guid are
            // ignored.
            if (Utils.checkString(memories.record.guid)) {
                if (memories.record.guid.equals(getGuid())) {
                    mLid = memories.record.lid;
                    mGid = memories.record.gid;
                }
            }
        }
    }

    public boolean isInSavingMode() {
        return mSavingIndicatorLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns "" before the view exists so callers can compare without a null check.
     */
    public String getTitle() {
        return (mNoteTitleEditor != null) ? mNoteTitleEditor.getText().toString() : "";
    }

    /**
     * Before the view exists it returns a new empty Editable, so toString() on the result is
     * always safe.
     */
    public Spannable getText() {
        if (mNoteEditor == null) {
            return Editable.Factory.getInstance().newEditable("");
        }
        return mNoteEditor.getText();
    }

    public void setText(String message) {
        if (mNoteEditor != null) {
            mNoteEditor.setText(message, true);
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public int getLid() {
        return mLid;
    }

    public int getGid() {
        return mGid;
    }

    @Override
    public void onResume() {
        super.onResume();
        VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VMemories/");
        bind(historyView);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved in onSaveInstanceState
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case INSERT_BELMEDEX_CONTACT: {
                    ArrayList<String> vidList = new ArrayList<String>();
                    // Without a VIDS extra the list stays empty and nothing is inserted.
                    if (data.getExtras().containsKey("VIDS")) {
                        vidList.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                    if (contactList != null) {
                        for (String vid : vidList) {
                            VContactList.ContactItem contact = contactList.getContact(vid);
                            if (contact != null) {
                                mNoteEditor.insertBelmeDexContact(vid, contact.formatNickName());
                                mNoteEditor.insertText(" ");
                            }
                        }
                    }
                } break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getVid() {
        return mVid;
    }

    /**
     * Replaces the title, the body and the ids with the stored values, and sets mLastTitle and
     * mLastData so a later recreation restores them. The title baseline mTitle moves too, but the
     * text baseline mLastDataText does not.
     */
    public void updateData(String vid, String title, String text, int lid, int gid) {
        mTitle = title;
        mLastTitle = mTitle;
        mData = text;
        mLastData = new EditTextViewState(text);
        mVid = vid;
        mLid = lid;
        mGid = gid;
        mNoteTitleEditor.setText(mTitle);
        if (mNoteTitleEditor.getText() != null) {
            mNoteTitleEditor.setSelection(mNoteTitleEditor.getText().length());
        }

        mNoteEditor.restoreState(mLastData);
    }

    /**
     * setOnStateListener is called before the buttons are looked up, so each style callback
     * null-checks its button.
     */
    private VEditTextView.OnStateListener mEditorListener = new VEditTextView.OnStateListener() {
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

        // The remaining callbacks do nothing in this fragment.
        @Override
        public void onTextChanged(String text) {
        }

        @Override
        public void onFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onUndoEnabled(boolean enabled) {
        }

        @Override
        public void onRedoEnabled(boolean enabled) {
        }

        @Override
        public void onEditorClick() {
        }
    };

    /**
     * Calls setButtonsVisible with animation only when the requested state differs, so repeated
     * calls do not restart the animation.
     */
    private void changeEditorToolbarVisibility(boolean visible) {
        if (visible != isButtonsVisible()) {
            setButtonsVisible(visible, false);
        }
    }

    /**
     * The result returns to onActivityResult under INSERT_BELMEDEX_CONTACT and carries the chosen
     * ids in the VIDS extra.
     */
    private void doRequestForBelmeDexContact() {
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.putExtra("only_simple_contacts", "only_simple_contacts");
        intent.putExtra("USE_CHECK_ICON", true);
        intent.putExtra("ACTIVITY_LABEL", getString(R.string.select_contacts));
        startActivityForResult(intent, INSERT_BELMEDEX_CONTACT);
    }

    /**
     * The panel is inflated once and added hidden to mViewContainer. If it is showing and the
     * keyboard is hidden, the keyboard comes back. If the keyboard is showing, it is hidden so the
     * panel can take its place. If neither is showing, the panel is shown directly.
     */
    private void toggleSmilesPopup() {
        if (mSmilesView == null) {
            mSmilesView = (SmilesView) LayoutInflater.from(getActivity()).inflate(R.layout.smile_popup_view, null);
            mSmilesView.setActionListener(new SmilesView.SmilePopupActionListener() {
                @Override
                public void onSmile(String text) {
                    mNoteEditor.insertSmiley(text);
                }
                @Override
                public void onBackspace() { mNoteEditor.pressBackspace(); }
            });

            mSmilesView.setVisibility(View.GONE);
            mViewContainer.addView(mSmilesView);
        }

        // Switches back to typing: focus and the input method return to the editor.
        if (!mIsKeyboardVisible && mIsSmilesVisible) {
            mIsSmilesVisible = false;
            mNoteEditor.requestEditorFocus();
            Utils.showInputMethod(mNoteEditor.getTextView());
            setSmilesButtonIconDefault();
        } else {
            mIsSmilesVisible = true;
            // The panel uses the last reported keyboard height, so swapping between the two keeps
            // the editor's size the same.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mSmilesView.setLayoutParams(layoutParams);

            if (mIsKeyboardVisible) {
                // The panel itself appears when beforeKeyboard later reports the keyboard as
                // hidden; showSmiles then sets the keyboard icon.
                Utils.hideInputMethod(mNoteEditor.getTextView());
                setSmilesButtonIconDefault();
            } else {
                // Reuses the keyboard-hidden path with the stored height, which marks the keyboard
                // hidden and shows the panel because mIsSmilesVisible is already true.
                beforeKeyboard(false, Android.getKeyboardHeight());
                setSmilesButtonIconKeyboard();
            }
        }
    }

    /**
     * Shows or hides the editor-only toolbar items together; the floating format button appears
     * only on phones and only when visible is true.
     */
    private void changeEditorButtonsVisible(boolean visible) {
        if (mEditorUndoButton != null) {
            mEditorUndoButton.setVisible(visible);
        }
        if (mEditorRedoButton != null) {
            mEditorRedoButton.setVisible(visible);
        }
        if (mEditorToolbarButton != null) {
            mEditorToolbarButton.setVisible(visible);
        }
        if (mEditorInsertSmiles != null) {
            mEditorInsertSmiles.setVisible(visible);
        }
        if (mEditorInsertContact != null) {
            mEditorInsertContact.setVisible(visible);
        }

        mFormatTextButton.setVisibility(VEnvironment.isPhone() && visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The panel is set GONE only when the hide animation ends, so isButtonsVisible stays true
     * while it plays.
     */
    private Animation.AnimationListener onButtonsGoneAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mFormatButtonsPanel == null)
                return;
            mFormatButtonsPanel.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Showing sets VISIBLE at once and refreshes the button states from the editor; hiding without
     * animation sets GONE at once, otherwise onButtonsGoneAnimation does it later.
     */
    private void setButtonsVisible(boolean value, boolean noAnimation) {
        if (mFormatButtonsPanel == null)
            return;

        if (value) {
            mFormatButtonsPanel.setVisibility(View.VISIBLE);
            mNoteEditor.updateButtonsStatus();
            if (!noAnimation) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.editor_buttons_show);
                mFormatButtonsPanel.startAnimation(animation);
            }
        } else {
            if (!noAnimation) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.editor_buttons_hide);
                animation.setAnimationListener(onButtonsGoneAnimation);
                mFormatButtonsPanel.startAnimation(animation);
            } else
                mFormatButtonsPanel.setVisibility(View.GONE);
        }
    }

    private boolean isButtonsVisible() {
        if (mFormatButtonsPanel != null)
            return mFormatButtonsPanel.getVisibility() == View.VISIBLE;
        return false;
    }

    private View.OnTouchListener mButtonsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()) {
                // The style acts on finger release and consumes that event; any other action or
                // view id returns false.
                case MotionEvent.ACTION_UP: {
                    switch (view.getId()){
                        case R.id.button_bold: mNoteEditor.pressBoldButton(); return true;
                        case R.id.button_italic: mNoteEditor.pressItalicButton(); return true;
                        case R.id.button_underline: mNoteEditor.pressUnderlineButton(); return true;
                        case R.id.button_strikethrough: mNoteEditor.pressStrikeButton(); return true;
                    }
                } break;
            }
            return false;
        }
    };

    private void setSmilesButtonIconKeyboard() {
        mButtonInsertSmile.setImageResource(R.drawable.vector_ic_keyboard_black_24dp);
    }

    private void setSmilesButtonIconDefault() {
        mButtonInsertSmile.setImageResource(R.drawable.smile_outline);
    }

    /**
     * Hides the panel and resets the icon, but leaves mIsSmilesVisible for the caller to manage.
     */
    private void hideSmiles() {
        if (mSmilesView != null) {
            mSmilesView.setVisibility(View.GONE);
            setSmilesButtonIconDefault();
        }
    }

    /**
     * Shows the panel only when mIsSmilesVisible is set, and switches the icon to the keyboard
     * icon so the next tap brings the keyboard back.
     */
    private void showSmiles() {
        if (mSmilesView != null) {
            mSmilesView.setVisibility(mIsSmilesVisible ? View.VISIBLE : View.GONE);
            if (mIsSmilesVisible) {
                setSmilesButtonIconKeyboard();
            }
        }
    }

    /**
     * A positive height is stored for sizing the smiley panel. A keyboard that appears always
     * closes the panel and clears its flag; a keyboard that hides reveals the panel only if it was
     * requested.
     */
    @Override
    public void beforeKeyboard(boolean show, int keyboardHeight) {
        if (keyboardHeight > 0) {
            Android.setKeyboardHeight(keyboardHeight);
        }

        mIsKeyboardVisible = show;

        if (show) {
            mIsSmilesVisible = false;
            if (mSmilesView != null) {
                hideSmiles();
            }
        } else {
            if (mSmilesView != null) {
                showSmiles();
            }
        }
        // Asks the listening layout to measure again after the panel's visibility may have
        // changed.
        mKBListenerLayout.requestLayout();
    }
}
