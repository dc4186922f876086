package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.FileSaveDialogActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import java.util.ArrayList;

public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener
        , RecyclerView.OnItemTouchListener, Toolbar.OnMenuItemClickListener, CommandSubscriber,
        ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    private static final String LOG_TAG;
    private static int PEER_IS_TYPING_MSG_DELAY;
    private VContactPage mContactPage;
    private VContactList.ContactItem mContact;

    private String mVid;

    private DialogFragmentView mView;
    private RecyclerView mContactPageRecyclerView;
    private ImageView mSendButton;
    private ImageView mFormatButton;
    private ImageView mVoiceMailButton;
    private SmilesView mSmilesView;
    private ContactPageActionsView mCPActionsView;
    private AudioRecorderView mAudioRecorderView;
    private FrameLayout mViewContainer;
    private Toolbar mCABToolbar;
    private Toolbar mActionBarToolbar;

    private String mFileName;

    private boolean mIsCPActionsVisible;
    private boolean mIsSmilesVisible;
    private boolean mIsKeyboardVisible;
    private boolean mIsAudioRecorderVisible;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private ContactPageAdapter mContactPageAdapter;
    private DialogBottomSheetView.Listener mOnMoreItemClickListener;
    private String mTryingJoinToForum;
    private NotificationsDialog mNotificationsDialog;
    private View.OnClickListener mAutoDeleteMessagesActionsClickListener;
    ContactPageActionsView.OnContactPageButtonClickListener mCPActionsListener;

    private MenuItem mPhoneCallItem;
    private MenuItem mPhoneDialerItem;
    private MenuItem mContactCallItem;
    private MenuItem mContactFinishCallItem;
    private MenuItem mContactVideoCallItem;
    private MenuItem mContactInfoItem;
    private MenuItem mContactSecurityItem;
    private MenuItem mContactVoiceConferenceItem;
    private MenuItem mContactVideoConferenceItem;
    private MenuItem mContactNotificationsItem;
    private MenuItem mGroupChatUserListItem;
    private MenuItem mGroupChatInviteItem;
    private MenuItem mMessagesBurningItem;
    private MenuItem mShowHistoryItem;
    private MenuItem mDeleteHistoryItem;
    private MenuItem mClearDialogItem;
    private MenuItem mShowDeletedRecordsItem;
    private boolean mPeerIsTypingMsgDelayEnd;
    private Handler mPeerIsTypingMsgHandler;
    private final Runnable mPeerIsTypingMsgRefreshDone;

    /**
     * When there is no adapter yet, this does nothing at all, and that includes leaving the
     * refresh indicator as it is.
     */
    private void setLoading(boolean isLoading, boolean igonrePending) {
        if (mContactPageAdapter != null) {
            mContactPageAdapter.setLoading(isLoading, igonrePending);
            mSwipeRefreshWidget.setRefreshing(isLoading);
        }
    }

    private void setEditingMode(String uid, boolean editing) {
        VHistoryRecord record = mContactPageAdapter.getRecordByGuid(uid);
        if (editing && record != null) {
            Intent intent = new Intent(getActivity(), RecordEditorActivity.class);
            // The record and vid reach the editor through static fields, not intent extras, so
            // they must be set before startActivity. Nothing opens unless editing is requested and
            // the guid matches a record.
            RecordEditorActivity.mRecord = record;
            RecordEditorActivity.mVid = mVid;
            startActivity(intent);
        }
    }

    private void inviteToChat() {
        Intent acitivyIntent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        acitivyIntent.putExtra("ACTIVITY_LABEL", (getActivity().getResources().getString(R.string.invite_users_to_chat)));
        acitivyIntent.putExtra("only_simple_contacts", "only_simple_contacts");
        acitivyIntent.putExtra("group_chat", mVid);
        acitivyIntent.putExtra("USE_CHECK_ICON", true);
        // Request code 8 identifies the result of the invite picker.
        startActivityForResult(acitivyIntent, 8);
    }

    /**
     * Entries are removed by contact type. On phones, press-and-talk and history are dropped for
     * both types. The auto-delete title uses different wording for simple contacts and group
     * chats.
     */
    private void updateCPActions() {
        if (getContact() != null && mCPActionsView != null) {
            if (getContact().isSimpleContact()) {
                mCPActionsView.removeUserList();
                mCPActionsView.removeInviteToChat();
                if (VEnvironment.isPhone()) {
                    mCPActionsView.removePressAndTalk();
                    mCPActionsView.removeHistory();
                }
                if (mCPActionsView.getMessagesBurningTitle() != null) {
                    mCPActionsView.getMessagesBurningTitle().setText(R.string.menu_auto_delete_messages);
                }
            } else {
                mCPActionsView.removeUserList();
                mCPActionsView.removeConferences();
                mCPActionsView.removeQuestion();
                if (!getContact().is_forum) {
                    mCPActionsView.removeAccountSecurity();
                }
                if (VEnvironment.isPhone()) {
                    mCPActionsView.removePressAndTalk();
                    mCPActionsView.removeHistory();
                }
                if (mCPActionsView.getMessagesBurningTitle() != null) {
                    mCPActionsView.getMessagesBurningTitle().setText(R.string.menu_auto_delete_messages_group_chats);
                }
            }
        }
    }

    private void updateCPActionsButtonImage() {
    }

    private void toggleCPActionsPopup() {
        if (mCPActionsView == null) {
            // The panel is inflated once and reused. Its listener and the entries for this contact
            // type are set before it joins the container, and it starts GONE until it is toggled.
            mCPActionsView = (ContactPageActionsView) LayoutInflater.from(getActivity()).inflate(R.layout.view_contactpage_more_buttons, null);
            mCPActionsView.setVisibility(View.GONE);
            mCPActionsView.setListener(mCPActionsListener);
            updateCPActions();
            mViewContainer.addView(mCPActionsView);
        }

        // The panel opens when the keyboard is up, even if its flag is already true, because it
        // takes the keyboard's place. Its height is set to the keyboard height so the layout above
        // does not move. Showing one panel clears the other two panel flags, so at most one is
        // marked visible.
        if (mIsKeyboardVisible || !mIsCPActionsVisible) {
            mIsCPActionsVisible = true;
            mIsSmilesVisible = false;
            mIsAudioRecorderVisible = false;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mCPActionsView.setLayoutParams(layout);
            // With the keyboard up, the keyboard is hidden and the panel takes its space.
            // Otherwise the space is prepared through beforeKeyboard with the same height.
            if (mIsKeyboardVisible) {
                Utils.hideInputMethod(mView.getMessageView().getTextView());
            } else {
                beforeKeyboard(false, Android.getKeyboardHeight());
            }
        } else {
            mIsCPActionsVisible = false;
            hideCPActions();
            updateCPActionsButtonImage();
        }
    }

    private void toggleAudioRecorderPopup() {
        // Without microphone permission this only requests it and returns. Panel state and flags
        // stay unchanged, so nothing is inflated yet.
        if (!UtilsPermissions.Microphone.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Microphone.requestPermissions(getActivity());
            return;
        }

        if (mAudioRecorderView == null) {
            mAudioRecorderView = (AudioRecorderView) LayoutInflater.from(getActivity()).inflate(R.layout.view_audiorecorder, null);
            mAudioRecorderView.setVisibility(View.GONE);
            mViewContainer.addView(mAudioRecorderView);
        }

        // Same rule as the other panels: opening the recorder clears the smiles and actions flags,
        // and its height follows the keyboard height.
        if (mIsKeyboardVisible || !mIsAudioRecorderVisible) {
            mIsAudioRecorderVisible = true;
            mIsSmilesVisible = false;
            mIsCPActionsVisible = false;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mAudioRecorderView.setLayoutParams(layout);
            if (mIsKeyboardVisible) {
                Utils.hideInputMethod(mView.getMessageView().getTextView());
            } else {
                beforeKeyboard(false, Android.getKeyboardHeight());
            }
        } else {
            mIsAudioRecorderVisible = false;
            hideAudioRecorder();
        }
    }

    private void toggleSmilesPopup() {
        if (mSmilesView == null) {
            mSmilesView = (SmilesView) LayoutInflater.from(getActivity()).inflate(R.layout.smile_popup_view, null);

            mSmilesView.setActionListener(new SmilesView.SmilePopupActionListener() {
                @Override
                public void onSmile(String smile) {
                    mView.getMessageView().insertSmiley(smile);
                }

                @Override
                public void onBackspace() {
                    mView.getMessageView().pressBackspace();
                }
            });

            mSmilesView.setVisibility(View.GONE);
            mViewContainer.addView(mSmilesView);
        }

        // Opening smiles clears the other two panel flags. Closing it does not just hide the
        // panel; it returns focus to the editor and brings the keyboard back.
        if (mIsKeyboardVisible || !mIsSmilesVisible) {
            mIsSmilesVisible = true;
            mIsCPActionsVisible = false;
            mIsAudioRecorderVisible = false;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mSmilesView.setLayoutParams(layout);
            if (mIsKeyboardVisible) {
                Utils.hideInputMethod(mView.getMessageView().getTextView());
            } else {
                beforeKeyboard(false, Android.getKeyboardHeight());
            }
        } else {
            mIsSmilesVisible = false;
            mView.getMessageView().requestEditorFocus();
            Utils.showInputMethod(mView.getMessageView().getTextView());
        }
    }

    private void showDecryptedFile(String fileName, String guid, String server_id, boolean external) {
        // Audio is checked before images. Ogg/wav files go to in-app playback by guid and server
        // id, images go to the image viewer, and anything else is opened by an external app.
        if (Utils.isOggOrWav(fileName)) {
            Command.VContactPageCommand playAudio = new Command.VContactPageCommand(Command.CommandId.ciPlay, mVid);
            playAudio.guid = guid;
            playAudio.server_id = server_id;
            CommandDispatcher.getInstance().sendCommand(playAudio);
        } else if (Utils.isImage(fileName)) {
            showContactImages(fileName, guid, server_id);
        } else {
            FilesUtils.openExternal(getActivity(), fileName, external);
        }
    }

    private void saveToGallery(String name, String filePath, String guid, boolean export_required) {
        // The gallery path is cleared on every call. It stays set only while the storage
        // permission request with REQUEST_CODE_WRITE_TO_GALLERY is pending, and it is cleared
        // again after a direct save.
        mFileNameForGallery = null;
        if (!export_required) {
            mFileNameForGallery = filePath;
            if (mFileNameForGallery == null) {
                return;
            }
            if (!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
                UtilsPermissions.Storage.requestPermissions(getActivity(), REQUEST_CODE_WRITE_TO_GALLERY);
                return;
            }
            Utils.saveToGallery(getActivity(), mFileNameForGallery);
            mFileNameForGallery = null;
        } else {
            if (mVid != null) {
                String dir = FilesUtils.getRootForDecryptedFiles(getActivity());
                // Files that need export are decrypted first. The last argument tags the request
                // with the vid plus a suffix, and _gallery, _share and _saveas keep the three
                // paths apart.
                VFileManager.decryptFile(dir,
                        null,
                        guid,
                        "",
                        mVid + "_gallery");
            }
        }
    }

    private void shareFile(String name, String filePath, String guid, boolean export_required, boolean external) {
        if (!export_required) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FilesUtils.getUriForFile(getContext(), filePath));
            getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share)));
        } else {
            if (mVid != null) {
                String dir = FilesUtils.getRootForDecryptedFiles(getActivity());
                VFileManager.decryptFile(dir,
                        null,
                        guid,
                        "",
                        mVid + "_share");
            }
        }
    }

    private void saveAs(String name, String filePath, String guid, boolean export_required) {
        // Save-as checks storage permission before both branches. Plain files keep their path in
        // mFileName and open the save dialog with request code 1.
        if (!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }
        if (!export_required) {
            mFileName = filePath;
            Intent acitivyIntent = new Intent(getActivity().getApplicationContext(), FileSaveDialogActivity.class);
            startActivityForResult(acitivyIntent, 1);
        } else {
            if (mVid != null) {
                String dir = FilesUtils.getRootForDecryptedFiles(getActivity());
                VFileManager.decryptFile(dir,
                        null,
                        guid,
                        "",
                        mVid + "_saveas");
            }
        }
    }

    private void subscribeForContactList(String tryingJoinToForum) {
        mTryingJoinToForum = tryingJoinToForum;
    }

    // Sends the typing notification at most once per delay interval.
    private void sendPeerIsTyping() {
        // The flag is cleared before the command is sent, so a re-entrant call cannot send twice.
        // Removing the pending refresh before posting it again keeps only one refresh queued, and
        // the delay window restarts from this send.
        if (mPeerIsTypingMsgDelayEnd && mVid != null) {
            mPeerIsTypingMsgDelayEnd = false;
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciTyping, mVid);
            CommandDispatcher.getInstance().sendCommand(command);
            mPeerIsTypingMsgHandler.removeCallbacks(mPeerIsTypingMsgRefreshDone);
            mPeerIsTypingMsgHandler.postDelayed(mPeerIsTypingMsgRefreshDone, PEER_IS_TYPING_MSG_DELAY);
        }
    }

    private void updateButtons(boolean hasText) {
        // Send and voice mail are mutually exclusive. Typing text also hides an open recorder
        // panel.
        mSendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        mVoiceMailButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
        if (hasText && mAudioRecorderView != null) {
            mAudioRecorderView.setVisibility(View.GONE);
        }
    }

    private void clearMessageView() {
        if (mView.getMessageView() != null) {
            mView.getMessageView().setText("", true);
        }
    }

    private void call(boolean permissionOk) {
        if (!permissionOk && !UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
            return;
        }
        VCContact.audioCall(getContext(), getContact());
    }

    private Handler mUpdateCallControlsHandler;
    private Runnable mUpdateCallControlsRunnable;

    private void updateCallControls() {
        // This debounces: calls closer together than 150 ms collapse into one run, 150 ms after
        // the last call. For example, calls at 0, 50 and 100 ms produce a single run at 250 ms.
        mUpdateCallControlsHandler.removeCallbacks(mUpdateCallControlsRunnable);
        mUpdateCallControlsHandler.postDelayed(mUpdateCallControlsRunnable, 150);
    }

    private void videoCall(boolean callingMode) {
        if (callingMode) {
            Command.VPVideoCallCommand videoCall = new Command.VPVideoCallCommand(Command.CommandId.ciShowVideoCallUI, mVid);
            CommandDispatcher.getInstance().sendCommand(videoCall);
        } else {
            if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity())) {
                UtilsPermissions.VideoCall.requestPermissions(getActivity());
                return;
            }
            VCContact.videoCall(getContext(), mVid);
        }
    }

    private boolean isInCABMode() {
        return mCABToolbar != null && mCABToolbar.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;
        // All three call items share one path. callingMode is passed as permissionOk, so during a
        // call the permission check is skipped. Without a contact page the item is still consumed.
        if (menuItem.equals(mPhoneCallItem) || menuItem.equals(mContactCallItem) || menuItem.equals(mContactFinishCallItem)) {
            VContactPage contactPage = getContactPage();
            if (contactPage != null) {
                call(contactPage.callingMode);
            }
            result = true;
        } else if (menuItem.equals(mContactVideoCallItem)) {
            VContactPage contactPage = getContactPage();
            if (contactPage != null) {
                // In calling mode this shows the existing video call UI instead of starting a new
                // call.
                videoCall(contactPage.callingMode);
            }
            result = true;
        } else if (menuItem.equals(mGroupChatInviteItem)) {
            inviteToChat();
            result = true;
        } else if (menuItem.equals(mPhoneDialerItem)) {
            toggleShowDialerPad();
            result = true;
        } else if (menuItem.equals(mMessagesBurningItem)) {
            // The listener receives a null view here, so it must not depend on its argument.
            mAutoDeleteMessagesActionsClickListener.onClick(null);
            result = true;
        } else if (menuItem.equals(mShowHistoryItem)) {
            showHistory();
            result = true;
        } else if (menuItem.equals(mDeleteHistoryItem)) {
            deleteHistory();
            result = true;
        } else if (menuItem.equals(mContactInfoItem)) {
            contactInfo();
            result = true;
        } else if (menuItem.equals(mContactSecurityItem)) {
            showSecurity();
            result = true;
        } else if (menuItem.equals(mClearDialogItem)) {
            clearDialog();
            result = true;
        } else if (menuItem.equals(mShowHistoryItem)) {
            showHistory();
            result = true;
        } else if (menuItem.equals(mGroupChatUserListItem)) {
            usersList();
            result = true;
        } else if (menuItem.equals(mContactNotificationsItem)) {
            mNotificationsDialog = VCContact.setNotificationMode(getActivity().getSupportFragmentManager(), getContact());
            result = true;
        } else if (menuItem.equals(mContactVoiceConferenceItem)) {
            voiceConference();
            result = true;
        } else if (menuItem.equals(mContactVideoConferenceItem)) {
            videoConference();
            result = true;
        } else if (menuItem.equals(mShowDeletedRecordsItem)) {
            // Three things are kept in step: the adapter filter, the checkbox, and the stored
            // setting, which holds the inverse (hide deleted).
            boolean canShowDeleted = !mShowDeletedRecordsItem.isChecked();
            mContactPageAdapter.setCanShowDeleted(canShowDeleted);
            mShowDeletedRecordsItem.setChecked(canShowDeleted);
            VCContactPage.setHideDeletedRecords(mVid, !mShowDeletedRecordsItem.isChecked());
            result = true;
        }
        // Items not matched above fall back to the default handling.
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    protected void inviteUserToForum(ArrayList<String> inventedVids) {
        if (inventedVids != null && getContact() != null) {
            if (inventedVids.size() == 1) {
                VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                if (contactList != null && contactList.getContact(inventedVids.get(0)) != null) {
                    contactList.getContact(inventedVids.get(0));
                }
            }
            Command.VContactPageCommand sendNewContactInvite =
                    new Command.VContactPageCommand(Command.CommandId.ciInviteToForum, mVid);
            // The vids are copied into a new list, so the command does not share the caller's
            // list.
            sendNewContactInvite.vids = new ArrayList<>();
            sendNewContactInvite.vids.addAll(inventedVids);
            CommandDispatcher.getInstance().sendCommand(sendNewContactInvite);
        }
    }

    public void hideKeyboard() {
        if (mView.getMessageView() != null) {
            Utils.hideInputMethod(mView.getMessageView().getTextView());
        }
    }

    private static final int REQUEST_CODE_WRITE_TO_GALLERY = 12;
    private String mFileNameForGallery;

    Fragment getFragment() {
        return this;
    }

    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // In selection mode a tap toggles the row under it. A tap outside any row falls
            // through to default handling.
            if (isInCABMode()) {
                View child = mContactPageRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = mContactPageRecyclerView.getChildAdapterPosition(child);
                    toggleSelection(position);
                    return true;
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (isInCABMode()) {
                return;
            }
            super.onShowPress(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = mContactPageRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                // A long press enters selection mode only once. Further long presses while it is
                // active are ignored and select nothing. Entering swaps the toolbars, switches the
                // adapter to selection mode and selects the pressed row.
                if (mCABToolbar.getVisibility() == View.VISIBLE) {
                    return;
                }
                mActionBarToolbar.setVisibility(View.GONE);
                mCABToolbar.setVisibility(View.VISIBLE);
                mContactPageAdapter.setCabMode(true);
                child.performHapticFeedback(0);
                int position =
                        mContactPageRecyclerView.getChildAdapterPosition(child);
                toggleSelection(position);
            }
            super.onLongPress(e);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void readMore() {
        VContactPage page = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
        // More history is requested only when the page exists, no show-history button is present
        // and no load is running. Otherwise the spinner is stopped so a swipe does not leave it
        // spinning.
        if (page != null && !page.showShowHistoryButton && !mContactPageAdapter.isLoading()) {
            setLoading(true, false);
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciReadMore, mVid);
            CommandDispatcher.getInstance().sendCommand(command);
        } else {
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        readMore();
    }

    private VContactList.ContactItem getContact() {
        // Returns null before the data store exists.
        if (VDataStore.getInstance() == null) {
            return null;
        }
        // The first non-null lookup is cached. A null result is logged and not cached, so the next
        // call looks the contact up again. The "News" vid resolves through VCheckNews, not the
        // contact list.
        if (mContact == null) {
            if ("News".equals(mVid)) {
                VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
                mContact = checkNews.getRecentContact();
            } else {
                mContact = VDataStore.getInstance().obtainObject(VContactList.class).getContact(mVid);
            }
        }
        if (mContact == null) {
            Log.e(LOG_TAG, "contact is null "
                    + mVid);
        }
        return mContact;
    }

    private void voiceMail() {
        toggleAudioRecorderPopup();
    }

    private VContactPage getContactPage() {
        if (mVid == null) {
            return null;
        }
        // The page is cached the same way as the contact, and "News" again resolves through
        // VCheckNews. A null vid always yields null.
        if (mContactPage == null) {
            if ("News".equals(mVid)) {
                VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
                mContactPage = checkNews.getContactPage();
            } else {
                mContactPage = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
            }
        }
        return mContactPage;
    }

    private void setButtonsVisible(boolean pVisible) {
        if (pVisible) {
            // While the format bar is shown, its toggle button is hidden, and the bar's button
            // states are refreshed to match the text.
            mFormatButton.setVisibility(View.GONE);
            mView.setFormatButtonsVisible(true);
            mView.getMessageView().updateButtonsStatus();
        } else {
            mView.setFormatButtonsVisible(false);
            mFormatButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isButtonsVisible() {
        return mView.isFormatButtonsVisible();
    }

    public DialogBottomSheetView.Listener getOnMoreItemClickListener() {
        return mOnMoreItemClickListener;
    }

    public interface DialogListener {
        void showContactMenu(String contact);

        void showPhoneMenu(String phone);

        void showVideoGallery(String pContact);
    }

}
