package com.belmedex.client.fragments;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ContactSecurityActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.GroupChatInfoActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.utils.core.VCHistoryView;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.BotMessageKeyboardView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;

public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        RecyclerView.OnItemTouchListener,
        Toolbar.OnMenuItemClickListener,
        CommandSubscriber,
        ActivityCompat.OnRequestPermissionsResultCallback,
        DialogFragmentView.OnKBLayoutChangesListener {

    private DialogFragmentView mView;
	private ContactPageActionsView mCPActionsView;
    private String mVid;
    private String mLastRecordGuid;
    private ContactPageAdapter mContactPageAdapter;
    private RecyclerView mContactPageRecyclerView;
    private GestureDetectorCompat mGestureDetector;
    private boolean mScrollToEnd;
    private VCheckNews.Listener mNewsListener;
    private VContactPage mContactPage;
    private String mFileNameForGallery;
    private Handler mUpdateMembersHandler;
    private Runnable mUpdateMembersRunnable;
    private Toolbar mCABToolbar;
    private int mContactReadEventVer;
    private int mContactLastEventVer;
    private int mReadEventVer;
    private int mLastVisiblePosition;
    private String mLastVisibleRecordGuid;
    private SmilesView mSmilesView;
    private ImageView mSmileButton;
    private FrameLayout mViewContainer;
    private boolean mIsSmilesVisible;
    private boolean mIsCPActionsVisible;
    private boolean mIsKeyboardVisible;
    private boolean mIsAudioRecorderVisible;
    private AudioRecorderView mAudioRecorderView;
	private BotMessageKeyboardView mBotMessageKeyboardView;
    private TextView mDataNotEncryptedText;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector only observes touches. Returning false leaves scrolling and item clicks to
        // the RecyclerView.
        mGestureDetector.onTouchEvent(e);
        return false; // pass to a recyclerView behavior
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == UtilsPermissions.Camera.requestId()) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                takePhoto();
            else
                UtilsPermissions.Camera.showMissingPermissionError(getActivity());
        } else if (requestCode == UtilsPermissions.Location.requestId()) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                attachLocation();
            else
                UtilsPermissions.Location.showMissingPermissionError(getActivity());
        }
        else if (requestCode == UtilsPermissions.Contacts.requestId()) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                takePhoneContact();
            else
                UtilsPermissions.Contacts.showMissingPermissionError(getActivity());
        }
        else if (requestCode == 12) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                Utils.saveToGallery(getContext(), mFileNameForGallery);
            else
                UtilsPermissions.Storage.showMissingPermissionError(getActivity());
        }
        else if (requestCode == 6) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                call(false);
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_call_permission);
        } else if (requestCode == 7) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                videoCall(false);
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_video_call_permission);
        } else if (requestCode == 10) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                voiceConference();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_conference_permission);
        } else if (requestCode == 11) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                videoConference();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_video_conference_permission);
        }
        else if (requestCode == UtilsPermissions.Microphone.requestId()) {
            // A denied microphone request shows no error; the recorder just stays closed.
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                toggleAudioRecorderPopup();
        } else if (requestCode == 13) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                takeImage();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_storage_permission);
        } else if (requestCode == 8) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                runMediaConference();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_conference_permission);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // Commands can arrive while no contact is bound or before the adapter exists; they are
        // dropped then.
        if (mVid == null || mContactPageAdapter == null)
            return;

        if (command instanceof Command.VHistoryViewCommand) {
            Command.VHistoryViewCommand historyViewCommand =
                    (Command.VHistoryViewCommand) command;
            // Only history commands for the open contact are applied.
            if (historyViewCommand.complexEndPart.equals(mVid)) {
                if (historyViewCommand.commandId == Command.CommandId.ciClear) {
                    mContactPageAdapter.setData(null);

                } else if (historyViewCommand.commandId == Command.CommandId.ciAddRecord) {
                    VHistoryRecord hr = historyViewCommand.record;
                    // Flags are set on the same object that is then added, so the adapter sees the
                    // updated flags.
                    VCHistoryView.updateRecordFlags(historyViewCommand.record);
                    addRecord(hr);

                    checkForBotMessage();
                } else if (historyViewCommand.commandId == Command.CommandId.ciUpdateRecord) {
                    mContactPageAdapter.updateRecord(historyViewCommand.record);

                    checkForBotMessage(); //for bot keyboard
                } else if (historyViewCommand.commandId == Command.CommandId.CiUpdateRecordsFlags) {
                    mContactPageAdapter.updateRecordsFlags(historyViewCommand.records_flags);

                } else if (historyViewCommand.commandId == Command.CommandId.ciPrepend) {
                    // Read before prepending: two items or fewer means the page was practically
                    // empty, so the view jumps to the unread messages instead of keeping its
                    // place.
                    boolean scrollDown = mContactPageAdapter.getItemCount() <= 2;
                    for (VHistoryRecord r : historyViewCommand.records) {
                        // Records without a day string get one here, before they reach the
                        // adapter.
                        if (r.date_dd_mm_y == null)
                            r.date_dd_mm_y = ContactPageAdapter.dateToString(r.date);
                    }
                    mContactPageAdapter.prepend(historyViewCommand.records);

                    if (scrollDown || mScrollToEnd) {
                        scrollToUnreadMessages(false);
                    }

                    checkForBotMessage(); //for bot keyboard
                }
            }
        } else if (command instanceof Command.VFSEncryptedManagerCommand) {
            Command.VFSEncryptedManagerCommand fsCommand =
                    (Command.VFSEncryptedManagerCommand) command;
            if (fsCommand.commandId == Command.CommandId.ciFileDecrypted) {
                // The tag routes the decrypted file. The bare vid opens it, and the "_gallery",
                // "_share" and "_saveas" suffixes pick the follow-up action. Any other tag is
                // treated as a preview for a history row in the adapter.
                if (mVid.equals(fsCommand.tag)) {
                    if (Utils.checkString(fsCommand.decrypted_file)
                            && Utils.checkString(fsCommand.file_guid))
                        showDecryptedFile(fsCommand.decrypted_file, fsCommand.file_guid, fsCommand.server_id, true);
                } else if ((mVid + "_gallery").equals(fsCommand.tag)) {
                    saveToGallery("", fsCommand.decrypted_file, fsCommand.file_guid, false);
                } else if ((mVid + "_share").equals(fsCommand.tag)) {
                    shareFile("", fsCommand.decrypted_file, fsCommand.file_guid, false, true);
                } else if ((mVid + "_saveas").equals(fsCommand.tag)) {
                    saveAs("", fsCommand.decrypted_file, fsCommand.file_guid, false);
                } else {
                    mContactPageAdapter.fileDecrypted(fsCommand.history_record_guid, fsCommand.file_guid, fsCommand.decrypted_file);
                }
            }

        } else if (command instanceof Command.VTempFileLoaderCommand) {
            Command.VTempFileLoaderCommand fsCommand =
                    (Command.VTempFileLoaderCommand) command;
            if (fsCommand.commandId == Command.CommandId.ciFileContentPreview) {
                mContactPageAdapter.contentPreviewLoaded(fsCommand.record_guid, fsCommand.creator_fs_guid, fsCommand.filename);
            }

        }
    }

    private void addRecord(VHistoryRecord historyRecord) {
        int lastVisiblePosition = ((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int lastItemPosition = mContactPageAdapter.getItemCount();
        mContactPageAdapter.addRecord(historyRecord);
        // The item count is read before the insert, so this matches when the old last row was on
        // screen. With 10 rows and row 9 visible, the list follows the new message to the end.
        if (lastItemPosition - 1 == lastVisiblePosition) {
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
        } else if (lastVisiblePosition == mContactPageAdapter.getItemCount() - 2) {
            // While the selection toolbar is shown the list is not moved. The unread badge shows
            // the gap between the contact's last event version and mReadEventVer, e.g. 57 - 54 =
            // 3.
            if (mCABToolbar.getVisibility() == View.VISIBLE) {
                mView.showScrollDownButton();
                mView.setNewEvents(getContact().last_event_ver - mReadEventVer);
            } else {
                mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
            }
        } else {
            mView.showScrollDownButton();
            mView.setNewEvents(getContact().last_event_ver - mReadEventVer);
        }
    }

    @Override
    public void beforeKeyboard(boolean kbShown, int kbHeight) {
        // A zero height, which comes with a hidden keyboard, is not stored, so the last measured
        // height is kept.
        if (kbHeight > 0) {
            Android.setKeyboardHeight(kbHeight);
        }
        mIsKeyboardVisible = kbShown;
        // Showing the keyboard clears every panel flag. When it hides, only panels whose flag was
        // set again meanwhile reappear.
        if (kbShown) {
            mIsAudioRecorderVisible = false;
            mIsCPActionsVisible = false;
            mIsSmilesVisible = false;
            if (mAudioRecorderView != null)
                hideAudioRecorder();
            if (mSmilesView != null)
                hideSmiles();
            if (mCPActionsView != null)
                hideCPActions();
        } else {
            if (mAudioRecorderView != null)
                showAudioRecorder();
            if (mSmilesView != null)
                showSmiles();
            if (mCPActionsView != null)
                showCPActions();
        }

        // On a landscape phone the not-encrypted banner is shown only when no keyboard or panel
        // takes up the screen.
        if(VEnvironment.isPhone() && Android.isLandscape()){
            if(!mIsKeyboardVisible && !mIsAudioRecorderVisible && !mIsSmilesVisible && !mIsCPActionsVisible) {
                updateDataNotEncryptedVisibility();
                bindPeerTyping();
            }else
                mDataNotEncryptedText.setVisibility(View.GONE);
        }

        updateSmilesButtonImage();
        updateCPActionsButtonImage();
    }

    private void hideAudioRecorder() {
        if (mAudioRecorderView != null)
            mAudioRecorderView.setVisibility(View.GONE);
    }

    private void showAudioRecorder() {
        if (mAudioRecorderView != null) {
            // The listener is set on every show. Its callbacks read mVid when they run, so they
            // use the contact open at that moment.
            mAudioRecorderView.setListener(new AudioRecorderView.AudioRecorderViewListener() {
                @Override
                public void stop() {
                    VCContactPage.stopAudioRecorder(mVid);
                }

                @Override
                public void cancel() {
                    VCContactPage.cancelAudioRecorder();
                }

                @Override
                public void start(int recordType) {
                    VCContactPage.startAudioRecorder(
                            mVid, recordType);
                }
            });
            mAudioRecorderView.setVisibility(mIsAudioRecorderVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

	private void showBotKeyboard(VHistoryRecord historyRecord){
        // The bot keyboard is created and added to the container once, then rebound for each
        // record.
        if(mBotMessageKeyboardView == null){
            mBotMessageKeyboardView = new BotMessageKeyboardView(getContext());
            mViewContainer.addView(mBotMessageKeyboardView);
        }
        mBotMessageKeyboardView.bind(mVid, historyRecord);
	}

    private void hideCPActions() {
        if (mCPActionsView != null)
            mCPActionsView.setVisibility(View.GONE);
    }

    private void showCPActions() {
        if (mCPActionsView != null) {
            updateCPActions();
            mCPActionsView.setVisibility(mIsCPActionsVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

    private void hideSmiles() {
        if (mSmilesView != null)
            mSmilesView.setVisibility(View.GONE);
    }

    private void showSmiles() {
        if (mSmilesView != null) {
            // The host's touch interceptor is on only while smiles are visible, and only when the
            // host is a DialogActivity.
            if(getActivity() instanceof  DialogActivity)
                ((DialogActivity)getActivity()).setTouchEventInterceptorEnabled(mIsSmilesVisible);
            mSmilesView.setVisibility(mIsSmilesVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

    private void updateSmilesButtonImage() {
        mSmileButton.setImageResource(mIsSmilesVisible ? R.drawable.vector_ic_keyboard_black_24dp : R.drawable.smile_outline);
    }

    private void usersList() {
        if (getContactPage() == null || getContactPage().forumUsers == null)
            return;
        Intent intent = new Intent(getActivity(), GroupChatInfoActivity.class);
        intent.putExtra("group_chat_vid", getVIDStr());
        // Request code 12 here is for an activity result, a separate channel from the permission
        // request code 12.
        startActivityForResult(intent, 12);
    }

    private void doMention() {
        if (getContactPage() == null || getContactPage().forumUsers == null)
            return;
        Intent intent = new Intent(getActivity(), GroupChatInfoActivity.class);
        intent.putExtra("group_chat_vid", getVIDStr());
        intent.putExtra("mention_member", true);
        // Code 14 marks the result as a member picked for a mention.
        DialogFragment.this.startActivityForResult(intent, 14);
    }

    public void contactInfo() {
        if (getContact() != null) {
            Command.VContactPageCommand command =
                    new Command.VContactPageCommand(Command.CommandId.ciShowContactInfo, mVid);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    public void clearDialog() {
        if (mVid != null)
            VCContactPage.clearPage(mVid);
    }

    private void updateMembersInfo() {
        if (getContactPage() == null || getContact() == null)
            return;

        if (getContact().is_forum) {
            // Removing the pending run first makes calls within 300 ms collapse into one members
            // update. Only forum contacts get it.
            mUpdateMembersHandler.removeCallbacks(mUpdateMembersRunnable);
            mUpdateMembersHandler.postDelayed(mUpdateMembersRunnable, 300);
        }
    }

    public void showHistory(){
        ActivityController.getInstance().showHistory(mVid);
    }

    public void deleteHistory()
    {
        VContactList vContactList = VDataStore.getInstance().obtainObject(VContactList.class);
        if(vContactList.contacts.containsKey(mVid))
        {
            VContactList.ContactItem item = vContactList.contacts.get(mVid);
            if(item != null){
                String message = String.format(getString(R.string.are_you_sure_delete_all_history_s),
                        item.formatNickName());

                VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(getString(R.string.confirmation), message, VMessageBoxDialog.DialogType.QUESTION);
                // The history is cleared only after the user confirms in the dialog.
                dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Command.VContactCommand command =
                                new Command.VContactCommand(Command.CommandId.ciClearHistory, mVid);
                        CommandDispatcher.getInstance().sendCommand(command);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
            }
        }
    }

    private void showSecurity(){
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(
                        Command.CommandId.ciShowSecurity, mVid);
        // The contact page is told about the security view before the security activity starts.
        CommandDispatcher.getInstance().sendCommand(command);
        Intent data = new Intent(getActivity(), ContactSecurityActivity.class);
        data.putExtra("VID", mVid);
        startActivity(data);
    }

    private void voiceConference() {
        if(getContact() != null) {
            // No permission check is made while a call is already active. Otherwise the request is
            // made with code 10 and the conference starts from the permission callback.
            if (!getContact().calling_mode) {
                if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
                    UtilsPermissions.AudioCall.requestPermissions(getActivity(), 10);
                    return;
                }
            }
        }
        VCContact.audioConference(getContext(), getContact());
    }

    private void videoConference() {
        if(getContact() != null) {
            // With a call already active, the existing video conference UI is brought up instead
            // of starting a new conference.
            if (getContact().calling_mode) {
                Command.VPVideoConferenceCallCommand conferenceCallCommand =
                        new Command.VPVideoConferenceCallCommand(Command.CommandId.ciShowVideoConferenceUI, null);
                CommandDispatcher.getInstance().sendCommand(conferenceCallCommand);
            } else {
                if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity())) {
                    // Code 11 is matched in onRequestPermissionsResult, which calls this method
                    // again once permissions are granted.
                    UtilsPermissions.VideoCall.requestPermissions(getActivity(), 11);
                    return;
                }
                VCContact.videoConference(getContext(), getContact().vid);
            }
        }
    }

    /**
     * notFollowedInSeconds is sent as the burning period in seconds.
     */
    void setBurningMode(boolean enabled, int notFollowedInSeconds) {
        Command.VContactCommand command =
                new Command.VContactCommand(Command.CommandId.ciSetBurningMode,mVid);
        command.burning_mode = enabled;
        command.burning_period = notFollowedInSeconds;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public void setContact(String vid) {
        // A null vid string or a vid that parses to a null VID leaves the current contact
        // unchanged.
        if (vid == null || VID.fromString(vid).isNull()) {
            return;
        }
        setLogin(null);

        // When the view is on screen the switch happens at once. Panels belong to the previous
        // contact, so they are removed and their flags cleared before the new contact opens.
        if (getView() != null && getView().isShown()) {
            finishCABMode();

            if (!vid.equals(mVid)) {
                closeContact();

                mVid = vid;
                mContactPage = null;

                if(mViewContainer != null){
                    if(mCPActionsView != null)
                        mViewContainer.removeView(mCPActionsView);
                    if(mSmilesView != null)
                        mViewContainer.removeView(mSmilesView);
                    if(mAudioRecorderView != null)
                        mViewContainer.removeView(mAudioRecorderView);
                    mCPActionsView = null;
                    mSmilesView = null;
                    mAudioRecorderView = null;
                }
                mIsAudioRecorderVisible = false;
                mIsSmilesVisible = false;
                mIsCPActionsVisible = false;
                mIsKeyboardVisible = false;
                openContact();
            }

            // Runs for the same vid as well, so the buttons match the current panel flags.
            updateSmilesButtonImage();
            updateCPActionsButtonImage();

            return;
        }

        // With the view not shown, only the vid is stored. The saved scroll position is reset only
        // when the contact actually changes.
        if (mVid != null && !mVid.equals(vid)) {
            mLastVisiblePosition = -1;
            mLastVisibleRecordGuid = "";
        }
        mVid = vid;
        mContactPage = null;
    }

    private void closeContact() {
        // The news contact marks everything read and detaches its listener. It skips the draft
        // save and state reset that other contacts get.
        if (getContact() != null && getContact().is_news) {
            VDataStore.getInstance().obtainObject(VCheckNews.class).markAllRead();
            VDataStore.getInstance().obtainObject(VCheckNews.class).removeListener(mNewsListener);
            onActivate(false);
        } else {
            onActivate(false);
            saveLastEditedText();
            // Scroll memory and event versions are reset to -1 and null so nothing from this
            // contact carries over to the next.
            mLastVisiblePosition = -1;
            mLastVisibleRecordGuid = null;
            mLastRecordGuid = null;
            mContactReadEventVer = -1;
            mContactLastEventVer = -1;
            mContactPage = null;
        }
    }

}
