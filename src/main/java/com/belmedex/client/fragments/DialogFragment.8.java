package com.belmedex.client.fragments;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.CoreEntityActivityInterface;
import com.belmedex.client.R;
import com.belmedex.client.activities.GalleryImageEditorActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.activities.VideoEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VAudioRecorder;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.GmsUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.utils.core.VCHistoryView;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.BotMessageKeyboardView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.widgets.DialerPadWidget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment for one contact's dialog page. It listens for core data changes, handles back presses,
 * menu and touch events, and results from the activities it starts.
 */
public class DialogFragment extends Fragment
        implements
        VDataChangeListener,
        OnBackPressed,
        View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener,
        Toolbar.OnMenuItemClickListener,
        CommandSubscriber,
        ActivityCompat.OnRequestPermissionsResultCallback,
        DialogFragmentView.OnKBLayoutChangesListener
{

    private static final String LOG_TAG;

    private boolean mIsAudioRecorderVisible = false;
    private boolean mIsCPActionsVisible = false;
    private boolean mIsSmilesVisible = false;

    private FrameLayout mViewContainer;
    private DialerPadWidget mDialerPad;
    private String mFileName;
    private String mVideoFilePath;

    private ContactPageAdapter mContactPageAdapter;

    private DialogFragmentView mView;
    private AudioRecorderView mAudioRecorderView;
    private ContactPageActionsView mCPActionsView;
    private BotMessageKeyboardView mBotMessageKeyboardView;
    private SmilesView mSmilesView;
    private Toolbar mCABToolbar;
    private ImageLoader mFilePreviewLoader, mChatAvatarLoader;

    private MenuItem mShowDeletedRecordsItem;

    private MenuItem mContactCallItem;
    private MenuItem mContactFinishCallItem;
    private MenuItem mContactVideoCallItem;
    private String mVid;
    private VContactList.ContactItem mContact;

    private String mTryingJoinToForum;

    private boolean mIsMenuInitialized;
    public String mVidToInsert;
    public String mNickToInsert;
    public ArrayList<String> mContactsToInsert;
    public ArrayList<PhoneListAdapter.Phone> mPhoneNumbers;
    public String mSelectPhoneDialogTitle;
    private String mCurrentPhotoPath;

    @Override
    public void onDataChange(Object data)
    {

        // A contact page change rebinds the view. The recordsUpdated flag is cleared after binding
        // so later changes don't reload the adapter data and jump the scroll position again.
        if (data instanceof VContactPage) {
            VContactPage dt = (VContactPage)data;
            bind(dt, dt.recordsUpdated);

            dt.recordsUpdated = false;
        }
        else if ((data instanceof VAudioRecorder) && (mAudioRecorderView != null)) {
            mAudioRecorderView.bind((VAudioRecorder)data);
        }
        else if (data instanceof VAudioPlayer) {
            // The player is hidden first and shown again only if the new state is visible, so a
            // non-visible state always leaves it hidden. Showing the player also hides the audio
            // recorder.
            mView.hideAudioPlayer();
            VAudioPlayer dt = (VAudioPlayer) data;
            if (dt.visible) {
                mView.showAudioPlayer();
                mView.getAudioPlayer().bind(dt);
                hideAudioRecorder();
            }
        }
        else if (data instanceof VContactList)
        {
            // The contact is read again from the store on every contact list change, so flags like
            // is_news or calling_mode stay current.
            mContact = VDataStore.getInstance().obtainObject(VContactList.class).getContact(mVid);
            updateStatusInfo();
            VContactList contacts = (VContactList) data;

            // A pending forum join ends once that forum shows up in the contact list. The adapter
            // is then refreshed so the page can reflect the joined state.
            if (Utils.checkString(mTryingJoinToForum))
            {
                if (contacts.contacts.containsKey(mTryingJoinToForum))
                {
                    mTryingJoinToForum = null;
                    mContactPageAdapter.notifyDataSetChanged();
                }
            }

            updateMediaConferenceButton();
        }
    }

    /**
     * Call menu items are only touched once the menu exists, since the items are unset before
     * that. Phone contacts leave the items as they are. News contacts hide all call items. A
     * simple contact whose page is in calling mode, or a forum in calling mode, shows only the
     * finish-call item. Otherwise call is shown, and video call only for simple contacts.
     */
    private void updateMediaConferenceButton()
    {
        if (getContact() != null && mIsMenuInitialized) {
            VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
            if (contactList != null) {
                if (contactList.getContact(mVid) != null && !contactList.getContact(mVid).is_phone) {
                    if (getContact().is_news) {
                        mContactCallItem.setVisible(false);
                        mContactVideoCallItem.setVisible(false);
                        mContactFinishCallItem.setVisible(false);
                    } else if (getContact() != null && getContact().isSimpleContact() &&
                            getContactPage() != null && getContactPage().callingMode ||
                            (getContact() != null && getContact().is_forum && getContact().calling_mode)) {
                        mContactCallItem.setVisible(false);
                        mContactVideoCallItem.setVisible(false);
                        mContactFinishCallItem.setVisible(true);
                    } else {
                        mContactCallItem.setVisible(true);
                        mContactVideoCallItem.setVisible(getContact().isSimpleContact());
                        mContactFinishCallItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Each back press closes only the topmost open element, in this order: buttons, smiles,
     * contact page actions, audio recorder, audio player, contextual toolbar, editing mode.
     * Returning false lets the activity handle the press.
     */
    @Override
    public boolean onFragmentBackPressed()
    {
        if (isButtonsVisible()) {
            setButtonsVisible(false);
            return true;
        } else if (mSmilesView != null && mSmilesView.getVisibility() == View.VISIBLE) {
            mSmilesView.setVisibility(View.GONE);
            mIsSmilesVisible = false;
            updateSmilesButtonImage();
            return true;
        }
        else if (mCPActionsView != null && mCPActionsView.getVisibility() == View.VISIBLE) {
            mCPActionsView.setVisibility(View.GONE);
            mIsCPActionsVisible = false;
            updateCPActionsButtonImage();
            return true;
        }
        else if (mAudioRecorderView != null && mAudioRecorderView.getVisibility() == View.VISIBLE) {
            mAudioRecorderView.setVisibility(View.GONE);
            mIsAudioRecorderVisible = false;
            return true;
        } else if (mView.getAudioPlayer() != null && mView.getAudioPlayer().getVisibility() == View.VISIBLE) {
            // Playback is stopped before the player is hidden so audio doesn't keep running
            // unseen.
            mView.getAudioPlayer().stopPlaying();
            mView.hideAudioPlayer();
            return true;
        } else if (mCABToolbar != null && mCABToolbar.getVisibility() == View.VISIBLE) {
            finishCABMode();
            return true;
        } else if (mContactPageAdapter != null && mContactPageAdapter.isEditingMode()) {
            setEditingMode("", false);
            return true;
        }
        return false;
    }

    /**
     * Null or empty names are logged and ignored. If makeSelectedFiles returns null, nothing
     * opens. The editor's result comes back under request code 11.
     */
    private void openPhotoEditor(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            Log.e(LOG_TAG, "FileName is empty!");
            return;
        }
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        GalleryImageEditorActivity.SelectedFiles res =
                GalleryPhotosBrowserActivity.makeSelectedFiles(fileName, context);
        if (res == null) {
            return;
        }
        Intent intent = new Intent(context, GalleryImageEditorActivity.class);
        intent.putExtra("SelectedFiles", res);
        intent.putExtra("HideSelectedImagesView", true);
        String receiverTitle = getCurrentNickname();
        intent.putExtra("NicknameReceiver", receiverTitle);
        startActivityForResult(intent, 11);
    }

    /**
     * When the fragment isn't resumed, the list stays in mContactsToInsert instead of being
     * inserted. After an insert while resumed, the field is cleared.
     */
    private void tryToInsertContacts(ArrayList<String> vids)
    {
        mContactsToInsert = vids;
        if (isResumed())
        {
            if (mContactsToInsert != null)
                insertContacts(mContactsToInsert);
            mContactsToInsert = null;
        }
    }

    /**
     * Same deferral as tryToInsertContacts: the vid and nickname stay in the public fields unless
     * the fragment is resumed. They are cleared after inserting.
     */
    private void tryToInsertContact(String vid, String nickname)
    {
        mVidToInsert = vid;
        mNickToInsert = nickname;
        if (isResumed())
        {
            if (mVidToInsert != null)
                insertContact(mVidToInsert, mNickToInsert, true);
            mVidToInsert = null;
            mNickToInsert = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result code of 0 (Activity.RESULT_CANCELED) is ignored. Every other code is dispatched
        // by request code, and super still runs either way.
        if (resultCode == 0)
        {

        }
        else {
            switch (requestCode) {

                case 1:
                    saveFileTo(data.getStringExtra("RESULT_PATH"));
                    break;

                // Camera request photo
                case 2:
                    // The stored camera path is reset to "" after use. A second result without a
                    // new capture would then log the empty-name error and do nothing.
                    openPhotoEditor(mCurrentPhotoPath);
                    mCurrentPhotoPath = "";
                    break;

                // Dialog send files - gallery
                case 3:
                    sendFiles(data.getStringArrayListExtra("RESULT_PATH"));
                    break;
                // VImageEditor send files
                case 4:
                    sendFiles(data.getStringArrayListExtra("ResultFilesList"));
                    break;

                case 5: {
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cursor = cr.query(data.getData(), null, null, null, null);
                    Utils.PhoneContactInfo phoneContactInfo = Utils.getContactPhoneNumbers(cursor, getActivity());

                    // Numbers and title are replaced only when the picked contact yields numbers.
                    // Otherwise the previous values are kept.
                    if (phoneContactInfo != null && phoneContactInfo.mNumbers != null) {
                        mPhoneNumbers = phoneContactInfo.mNumbers;
                        mSelectPhoneDialogTitle = phoneContactInfo.mDisplayName;
                    }
                    // The cursor is closed once the numbers have been read.
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                }
                case 6: {
                    ArrayList<String> vids = new ArrayList<String>();
                    // A missing "VIDS" extra gives an empty list, so nothing is inserted.
                    if (data.getExtras().containsKey("VIDS"))
                    {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    tryToInsertContacts(vids);
                }
                break;

                // Add location
                case 7: {
                    String place = GmsUtils.placeToMessage(this, data);
                    if (Utils.checkString(place)) {
                        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciSend, mVid);
                        cmd.content = place;
                        CommandDispatcher.getInstance().sendCommand(cmd);
                    }

                } break;

                // Invite user to forum
                case 8:
                {
                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS"))
                    {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    inviteUserToForum(vids);
                }
                break;

                case 9:
                {
                    String question = data.getStringExtra("question");
                    VCContactPage.askQuestion(mVid, question);

                } break;

                // share file with another contacts
                case 10:
                {
                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS"))
                        vids.addAll(data.getStringArrayListExtra("VIDS"));

                    String serverId = data.getStringExtra("SERVER_ID");
                    String recordGuid = data.getStringExtra("RECORD_GUID");
                    forwardFileTo(vids, serverId, recordGuid);
                }
                break;

                // GalleryImageEditorActivity
                case 11: {
                    // Preview files are removed before the result is read. A "Cancellation" value
                    // of 1 sends nothing. ReducePhotoStatus defaults to true, and an empty result
                    // list is not sent.
                    if (data == null)
                        break;
                    GalleryImageEditorActivity.cleanupPreviewFiles(getContext());
                    int cans = data.getIntExtra("Cancellation", 0);
                    if (cans != 1) {
                        GalleryImageEditorActivity.SelectedFiles sFiles = data.getParcelableExtra("SelectedFiles");
                        boolean isReduce = data.getBooleanExtra("ReducePhotoStatus", true);
                        ArrayList<String> res = sFiles.getSelectedFilesResult(isReduce, getContext());
                        if (!res.isEmpty())
                            sendFiles(res);
                    }
                }
                break;

                case 15: {
                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS"))
                        vids.addAll(data.getStringArrayListExtra("VIDS"));

                    ArrayList<String> records = new ArrayList<String>();
                    records.addAll(data.getStringArrayListExtra("RECORDS"));

                    forwardRecordsTo(vids, records);
                } break;

                case 12: {
                    // type vid for add name to message
                    String vidStr = data.getStringExtra("add_name_to_message_vid");
                    VID vid = VID.fromString(vidStr);
                    vid.setProtocol(null);
                    tryToInsertContact(VID.fromString(vidStr).toString(true), data.getStringExtra("add_name_to_message_nickname"));
                }
                break;

                case 13:

                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS")) {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    forwardFilesTo(vids, data.getStringExtra("FILES"));
                    break;

                case 14: {

                    ArrayList<String> vidsSelected = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS")) {
                        vidsSelected.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    tryToInsertContacts(vidsSelected);

                } break;

                case 18: // Video request

                    String filePath = mVideoFilePath;

                    // The video editor opens only if a file exists at the stored path.
                    if (filePath != null)
                    {
                        File video = new File(filePath);

                        if (video.exists())
                        {
                            Intent intent = new Intent(getActivity(), VideoEditorActivity.class);
                            intent.putExtra("video_file_path", mVideoFilePath);
                            intent.putExtra("video_receiver", mVid);
                            startActivity(intent);
                        }
                    }

                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void forwardRecordsTo(ArrayList<String> contacts, ArrayList<String> records)
    {
        if (records == null || contacts == null)
        {
            Log.e(LOG_TAG, "forwardRecordsTo failed - (records == null || receivers == null)");
        }

        // Selection mode ends before forwarding so the contextual toolbar doesn't stay on after
        // records leave.
        finishCABMode();

        VCHistoryView.forwardRecords(getVIDStr(), contacts, records);
    }

    /**
     * One forward command is sent per receiver. Receivers rejected by Utils.checkString are
     * skipped.
     */
    private void forwardFilesTo(ArrayList<String> contacts, String files)
    {
        for (String to : contacts)
        {
            if (Utils.checkString(to))
            {
                VCHistoryView.forwardFilesTo(getVIDStr(), files, to);
            }
        }
    }

    /**
     * Sends the single stored file to each receiver that passes Utils.checkString. Blank entries
     * are skipped.
     */
    private void forwardFileTo(ArrayList<String> vids, String serverId, String recordGuid)
    {
        for (String vid : vids)
        {
            if (Utils.checkString(vid))
            {
                VCHistoryView.forwardFileTo(getVIDStr(), serverId, recordGuid, vid);
            }
        }
    }

    private void sendFiles(ArrayList<String> filesList)
    {
        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciSendFiles, mVid);
        cmd.files = filesList;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    /**
     * The pad is inflated and added hidden only on the first call, and every call then flips its
     * visibility. So the first call shows it.
     */
    public void toggleShowDialerPad() {
        if (mDialerPad == null) {
            mDialerPad = (DialerPadWidget) LayoutInflater.from(getActivity()).inflate(R.layout.widget_dialer_pad, null);
            mDialerPad.setViewListener(mDialerPadListener);
            mDialerPad.setVisibility(View.GONE);
            mViewContainer.addView(mDialerPad);
        }
        if (mDialerPad != null) {
            mDialerPad.setVisibility(mDialerPad.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    private DialerPadWidget.ViewListener mDialerPadListener;

    /**
     * News contacts only toggle the news checker and never send page activation. Without a
     * contact, the hosting activity is finished if still attached.
     */
    public void onActivate(boolean active)
    {
        if (getContact() != null)
        {
            if (getContact().is_news)
            {
                VCheckNews news = VDataStore.getInstance().obtainObject(VCheckNews.class);
                news.setActive(active);
                return;
            }

            sendActivateCommand(active);
        }
        else
        {
            if (getActivity() != null)
            {
                getActivity().finish();
            }
        }
    }

    private void sendActivateCommand(boolean active)
    {
        // This fragment is registered as the store's data cache listener on both activation and
        // deactivation.
        VDataStore.getInstance().setOnDataCacheListener(this);

        // Core Contact Activity Interface
        // ---------------------------------------------------------------------------------------
        if (getActivity() instanceof CoreEntityActivityInterface) {
            // Check and register contact page activity.
            if (active) {
                ActivityController.checkAndRegisterActivity("VContactPage",
                        (CoreEntityActivityInterface) getActivity());
            } else
                ActivityController.unregisterActivity("VContactPage");
        }

        if (mVid != null) {
            Log.d(LOG_TAG, "contactPage sendActivateCommand for mVid " + active);
            // Activation sends both a page and a contact activate command. Deactivation sends only
            // the page command. Neither uses history mode.
            if (active) {
                Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciActivate, mVid);
                cmd.active = true;
                cmd.history_mode = false;
                CommandDispatcher.getInstance().sendCommand(cmd);

                Command.VContactCommand activateContactCmd = new Command.VContactCommand(Command.CommandId.ciActivate, mVid);
                CommandDispatcher.getInstance().sendCommand(activateContactCmd);
            } else {
                Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciActivate, mVid);
                cmd.active = active;
                cmd.history_mode = false;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        }
    }

    public void insertMessageText(String text)
    {
        mView.getMessageView().insertText(text);
        mView.getMessageView().requestEditorFocus();
    }

    /**
     * Each vid gets its nickname from the contact list if present, else from the page's forum
     * users. If neither matches, the login part of the VID is used. Contacts are inserted without
     * spaces between them, and a single space is added after the last. A null or empty list does
     * nothing.
     */
    public void insertContacts(ArrayList<String> vids)
    {
        String nickname;
        if (vids != null && vids.size() > 0)
        {
            VContactPage page = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);

            for ( String vid : vids)
            {
                nickname = VID.fromString(vid).getLogin();

                VContactList.ContactItem contact = VCContactList.getContact(vid);

                if (contact == null)
                {
                    for ( VForumUser fu : page.forumUsers)
                    {
                        if (fu.vid.equals(vid))
                        {
                            nickname = fu.nickname;
                            break;
                        }
                    }
                }
                else
                {
                    nickname = contact.formatNickName();
                }

                insertContact(vid, nickname, false);
            }

            insertMessageText(" ");
        }
    }

    /**
     * A non-blank name passed in always wins. The contact list nickname is used only when the name
     * is blank.
     */
    public void insertContact(String vid, String name, boolean addSpace)
    {
        String nickname = name;
        VContactList list = VDataStore.getInstance().obtainObject(VContactList.class);

        if (list != null)
        {
            VContactList.ContactItem contact = list.getContact(vid);

            if (contact != null && !Utils.checkString(name))
            {
                nickname = contact.formatNickName();
            }
        }

        mView.getMessageView().insertBelmeDexContact(vid, nickname);
        mView.getMessageView().requestEditorFocus();

        if (addSpace)
        {
            insertMessageText(" ");
        }

    }


/********************************* Data Listener ****************************************/

    private void bind(VContactPage dt, boolean recordsUpdated)
    {
        if (dt == null || mContactPageAdapter == null) {
            Logger.debug(LOG_TAG, ">>> dbg bind(): VContactPage parameter is null!");
        } else {
            updateMenu();

            // The 0x200 bit of presentation_mode drives both this adapter flag and the menu check
            // state in updateMenu. Keep the two tests identical.
            mContactPageAdapter.setCanShowDeleted((dt.presentation_mode & 0x200) == 0);

            updateCallControls();
            updateMembersInfo();

            if (mVid != null) {
                // Only a page whose vid matches this fragment's contact is bound. Changes for
                // other pages are left alone.
                if (getContact() != null && mVid.equals(dt.vid)) {
                    mContactPageAdapter.setImageLoader(mFilePreviewLoader);
                    mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);

                    mContactPageAdapter.setIsGroupChat(getContact().is_forum);

                    // Adapter data is replaced, and the list scrolled to unread messages, only
                    // when records actually changed.
                    if (recordsUpdated) {
                        // Set mContactPageAdapter data (HistoryRecords)
                        mContactPageAdapter.setData(dt.records);

                        // Update scroll position.
                        scrollToUnreadMessages(true);
                    }

                    bindPeerTyping();
                    setLoading(dt.pageLoading, dt.showShowHistoryButton);

                    // Phone and news contacts get no message editor.
                    mView.setEditorVisible(!getContact().is_phone && !getContact().is_news);
                }
            } else {
                Logger.debug(LOG_TAG, ">>> dbg bind(): mVid member is null!");
            }
        }

        // The bot keyboard is rechecked whenever records change.
        if (recordsUpdated)
            checkForBotMessage();

    }

    /**
     * A keyboard is shown only when the adapter has more than one item and the last record carries
     * a bot message of type "keyboard". In every other case, any shown keyboard view is removed
     * and dropped.
     */
    private void checkForBotMessage()
    {
        boolean needRemove = true;
        //check for bot keyboard
        if (mContactPageAdapter.getItemCount() > 1) {
            VHistoryRecord lastRecord = mContactPageAdapter.getLastRecord();
            if (null != lastRecord && null != lastRecord.botMessage &&
                    "keyboard".equals(lastRecord.botMessage.type)) {
                //got bot keyboard
                needRemove = false;
                showBotKeyboard(lastRecord);
            }
        }
        //remove keyboard
        if (needRemove && null != mBotMessageKeyboardView) {
            mViewContainer.removeView(mBotMessageKeyboardView);
            mBotMessageKeyboardView = null;
        }
    }

    private void updateMenu()
    {
        if (getContactPage() != null && mShowDeletedRecordsItem != null)
        {
            mShowDeletedRecordsItem.setChecked((getContactPage().presentation_mode & 0x200) == 0);
        }
    }

    /**
     * The folder is joined to the file name without a separator, so it must end with one. For
     * example, "/sdcard/Download/" + "a.jpg" gives "/sdcard/Download/a.jpg". Nothing happens if no
     * file name is stored.
     */
    private void saveFileTo(String folder)
    {
        if (mFileName == null)
            return;

        final File fileSrc = new File(mFileName);
        final File fileDst = new File(folder + fileSrc.getName());
        // The context is captured before the task starts, so the toast uses the activity present
        // at call time.
        final Context context = getActivity();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Utils.copyFile(fileSrc, fileDst);
                } catch (IOException ex) {
                    Logger.error("copyFileTask", "error copy file", ex);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                Utils.showToastCentered(context, res ? R.string.file_save_succes : R.string.file_save_error);
            }
        }.execute();
    }
}
