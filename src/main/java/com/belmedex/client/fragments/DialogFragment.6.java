package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatMessageMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;
import com.belmedex.client.utils.Dialogs;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;
import com.belmedex.client.widgets.DialerPadWidget;
import java.util.ArrayList;

public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener, Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    // Dialogs

    private ChatFileMenuDialog mChatFileMenuDialog;
    private ChatMessageMenuDialog mChatMessageMenuDialog;
    private ChatPasswordMenuDialog mChatPasswordMenuDialog;
    private NotificationsDialog mNotificationsDialog;

    private VContactList.ContactItem mContact;

    private RecyclerView mContactPageRecyclerView;
    private ContactPageAdapter mContactPageAdapter;

    private int mContactReadEventVer, mContactLastEventVer;
    private boolean mScrollToEnd;
    private String mLastVisibleRecordGuid;
    private String mLastRecordGuid;
    private int mLastVisiblePosition;
    private VContactPage mContactPage;

    private int indexToScroll;

    private ImageLoader mAvatarLoader;
    private ImageLoader mFilePreviewLoader;
    private ImageLoader mChatAvatarLoader;

    private String mVid;
    public String mNickToInsert;
    public String mVidToInsert;
    public ArrayList<String> mContactsToInsert;

    private SmilesView mSmilesView;
    private ContactPageActionsView mCPActionsView;
    private AudioRecorderView mAudioRecorderView;
    private DialerPadWidget mDialerPad;

    private DialogFragmentView mView;

    private boolean mIsKeyboardVisible, mIsSmilesVisible, mIsCPActionsVisible, mIsAudioRecorderVisible;


    private String mTryingJoinToForum;

    private ImageLoader.OnImageLoadedListener mImageAddedToCache;

    private Handler mInitToolbarsMenuHandler;
    private Runnable mInitToolbarsMenuRunnable;
    private Handler mUpdateMembersHandler;
    private Runnable mUpdateMembersRunnable;
    private Handler mResumeHandler;
    private Runnable mResumeRunnable;
    private Handler mUpdateCallControlsHandler;
    private Runnable mUpdateCallControlsRunnable;

    private AdapterView.OnItemClickListener mOnPhoneClickListener;
    private VCheckNews.Listener mNewsListener;
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener;
    private VEditTextView.OnStateListener mEditorListener;

    private void openContact() {
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        mContact = contactList.getContact(mVid);

        // Without a contact there is nothing to show, so the hosting activity is closed.
        if (mContact == null) {
            if (getActivity() != null) getActivity().finish();
            return;
        }

        if (mContact.is_forum) {
            setLogin(getString(R.string.tap_here_for_group_info));
        }

        if (mContact.is_news) {
            VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
            // This listener is removed in onDestroy under the same is_news check.
            checkNews.addListener(mNewsListener);
        }

        mContactPage = null;

        mContactPageAdapter = new ContactPageAdapter(getContext(), mVid, getContact() != null && getContact().is_forum, false, false, Settings.isOldSchoolChatStyle());

        if (mContactReadEventVer > 0 && mContactLastEventVer > 0) {
            mContactPageAdapter.mContactReadEventVer = mContactReadEventVer;
            mContactPageAdapter.mContactLastEventVer = mContactLastEventVer;
        }

        mContactPageAdapter.setListener(mAdapterListener);
        mContactPageAdapter.setImageLoader(mFilePreviewLoader);
        mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);
        mContactPageRecyclerView.setAdapter(mContactPageAdapter);

        onActivate(true);
        getLastEditedText();
        initToolBar();
        bind(getContactPage(), true);


        if (mDialerPad != null) {
            mDialerPad.setVisibility(View.GONE);
        }

        updateOptionsMenu(false);
        updateCallControls();
    }


    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof ImageLoader.ImageLoaderControlListener) {
            mAvatarLoader = ((ImageLoader.ImageLoaderControlListener) getActivity()).getImageLoader();
            if (mAvatarLoader != null) mAvatarLoader.addListener(mImageAddedToCache);
        }
        // Every registration made here is undone in onStop.
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VHistoryViewCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VTempFileLoaderCommand.class, this);

        updateOptionsMenu(true);
        mView.getMessageView().setOnStateListener(mEditorListener);
        mView.updateBackground();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAvatarLoader != null) mAvatarLoader.removeListener(mImageAddedToCache);

        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VHistoryViewCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VTempFileLoaderCommand.class, this);

        mTryingJoinToForum = null;

        // Pending member and call-control updates are cancelled so they do not run while stopped.
        mUpdateMembersHandler.removeCallbacks(mUpdateMembersRunnable);
        mUpdateCallControlsHandler.removeCallbacks(mUpdateCallControlsRunnable);

        // Menus are dismissed on stop. The file menu dialog stays until onDestroy.
        destroyDialogs();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContact() != null && getContact().is_news) {
            VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
            checkNews.removeListener(mNewsListener);
        }

        mInitToolbarsMenuHandler.removeCallbacks(mInitToolbarsMenuRunnable);

        if (mView != null && mView.getMessageView() != null) {
            mView.getMessageView().setOnClickListener(null);
            mView.getMessageView().setOnFocusChangeListener(null);
            mView.getMessageView().setOnStateListener(null);
        }

        if (mContactPageAdapter != null) mContactPageAdapter.destroy();

        if (mDialerPad != null) {
            mDialerPad.destroy();
        }

        if (mAudioRecorderView != null) {
            mAudioRecorderView.destroy();
        }

        ImageLoaderUtils.destroy(mFilePreviewLoader);
        ImageLoaderUtils.destroy(mChatAvatarLoader);

        if (mChatFileMenuDialog != null) {
            // dismissAllowingStateLoss is used because the fragment's state may already be saved
            // by now.
            mChatFileMenuDialog.dismissAllowingStateLoss();
            mChatFileMenuDialog = null;
        }
    }

    private void destroyDialogs() {


        if (mChatMessageMenuDialog != null) {
            mChatMessageMenuDialog.dismissAllowingStateLoss();
            mChatMessageMenuDialog = null;
        }

        if (mChatPasswordMenuDialog != null) {
            mChatPasswordMenuDialog.dismissAllowingStateLoss();
            mChatPasswordMenuDialog = null;
        }

        if (mNotificationsDialog != null) {
            mNotificationsDialog.dismissAllowingStateLoss();
            mNotificationsDialog = null;
        }
    }


    private void getLastEditedText() {
        if (mVid == null) return;
        // The editor is cleared first so a draft from another contact does not remain when this
        // one has none saved.
        mView.getMessageView().setText("", true);
        VContactPage contactPage = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
        if (contactPage != null && contactPage.lastText != null) {
            // The editor listener is detached during the restore so restoring state fires no state
            // callbacks. The buttons are then updated directly.
            mView.getMessageView().setOnStateListener(null);
            mView.getMessageView().restoreState(contactPage.lastText);
            mView.getMessageView().setOnStateListener(mEditorListener);
            updateButtons(!mView.getMessageView().isEmpty());
        }
    }

    public String mSelectPhoneDialogTitle;
    public ArrayList<PhoneListAdapter.Phone> mPhoneNumbers;
    private AlertDialog mPhoneSelectionDialog;

    /**
     * Two or more numbers open a picker. Exactly one is inserted directly as "title [number] ",
     * and an empty list does nothing. The list is cleared afterwards so each request is handled
     * once.
     */
    public void phoneContacts() {
        if (mPhoneNumbers != null) {
            if (mPhoneNumbers.size() > 1) {
                mPhoneSelectionDialog = Dialogs.createPhoneSelectionDialog(getActivity()
                        , getActivity().getLayoutInflater()
                        , mSelectPhoneDialogTitle
                        , mPhoneNumbers
                        , mOnPhoneClickListener);
                mPhoneSelectionDialog.show();
            } else if (mPhoneNumbers.size() == 1 && mPhoneNumbers.get(0) != null) {
                insertMessageText(mSelectPhoneDialogTitle + " [" + mPhoneNumbers.get(0).mNumber + "] ");
            }

            mPhoneNumbers = null;
        }
    }

    private void resumePrivate() {

        ImageLoaderUtils.resume(mFilePreviewLoader);
        ImageLoaderUtils.resume(mChatAvatarLoader);

        if (mContactPageAdapter != null) {
            mContactPageAdapter.setImageLoader(mFilePreviewLoader);
            mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);
        }

        // A full reopen happens when there is no page yet, the page is in history mode, or no
        // visible record was saved. Otherwise the existing adapter is reused and refilled with the
        // current records.
        if (getContactPage() == null || getContactPage().historyMode || !Utils.checkString(mLastVisibleRecordGuid)) {

            openContact();

            if (mView.getMessageView() != null) {
                Utils.hideInputMethod(mView.getMessageView().getTextView());

                // Pending contact inserts are applied once and then cleared in both branches.
                if (mVidToInsert != null)
                    insertContact(mVidToInsert, mNickToInsert, true);
                if (mContactsToInsert != null)
                    insertContacts(mContactsToInsert);
                mVidToInsert = null;
                mNickToInsert = null;
                mContactsToInsert = null;
            }

            mView.hideScrollDownButton();

            getActivity().supportInvalidateOptionsMenu();
        } else {

            mContact = VDataStore.getInstance().obtainObject(VContactList.class).getContact(mVid);

            initToolBar();
            getLastEditedText();
            updateOptionsMenu(false);
            updateCallControls();

            if (mVidToInsert != null)
                insertContact(mVidToInsert, mNickToInsert, true);
            if (mContactsToInsert != null)
                insertContacts(mContactsToInsert);
            mVidToInsert = null;
            mNickToInsert = null;
            mContactsToInsert = null;
            onActivate(true);

            VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, mVid);

            if (historyView != null && mContactPageAdapter != null && Utils.checkString(mLastRecordGuid)) {

                // Saved read/last event versions are applied only when both are positive, matching
                // openContact.
                if (mContactReadEventVer > 0 && mContactLastEventVer > 0) {
                    mContactPageAdapter.mContactReadEventVer = mContactReadEventVer;
                    mContactPageAdapter.mContactLastEventVer = mContactLastEventVer;
                }

                String lastGuid = mLastRecordGuid;

                mContactPageAdapter.setIsGroupChat(getContact() != null && getContact().is_forum);
                mContactPageAdapter.setData(historyView.records);
                String newLastGuid = mContactPageAdapter.getLastGuid();

                // new records arrived since the last visit
                if (Utils.checkString(lastGuid) && Utils.checkString(newLastGuid) && !lastGuid.equals(newLastGuid)) {
                    // If the user was not on the last item (e.g. 50 items, last visible 47) and no
                    // scroll to end was requested, the scroll-down button is offered instead of
                    // jumping. mScrollToEnd is consumed either way.
                    if(((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition() != mContactPageAdapter.getItemCount() - 1 && !mScrollToEnd) {
                        mView.showScrollDownButton();
                    }
                    else {
                        mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
                    }
                    mScrollToEnd = false;
                }

                // The saved position is restored only when it was past the first two rows and a
                // different record is now last visible.
                if (mLastVisiblePosition > 1) {
                    String newGuid = getLastVisibleGUID();
                    if (Utils.checkString(mLastVisibleRecordGuid) && !mLastVisibleRecordGuid.equals(newGuid)) {
                        int index = mContactPageAdapter.getRecordIndexByGuid(mLastVisibleRecordGuid);
                        if (index >= 0) {
                            // This is the inverse of getLastVisibleGUID: record index 4 maps back
                            // to list position 5.
                            mContactPageRecyclerView.scrollToPosition(index + 1);
                        }
                    }
                }

            }
        }


        phoneContacts();

        updateToolbarIcon();


        updateCPActions();
    }

    private void scrollToUnreadMessages(boolean noScroll) {
        int unreadMessagesIndex = mContactPageAdapter.unreadMessagesIndex();

        // An index of 0 counts as no unread marker. The scroll is posted 100 ms later and placed
        // 16 pixels from the top.
        if (unreadMessagesIndex > 0) {
            indexToScroll = unreadMessagesIndex;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int i = indexToScroll;
                    if (i <= 0) i = mContactPageAdapter.unreadMessagesIndex();
                    if (i > 0) {
                        ((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).scrollToPositionWithOffset(indexToScroll, 16);
                    } else {
                        mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
                    }
                }
            }, 100);
        } else if (!noScroll) {
            // With no unread marker the list jumps to the last item unless noScroll is set.
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Adapter positions are one ahead of record indexes, so the record is read at position - 1.
     * For example, last visible position 5 gives record index 4. Returns "" when no record is
     * there.
     */
    private String getLastVisibleGUID() {
        int position = ((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        VHistoryRecord record = mContactPageAdapter.getRecordByIndex(position - 1);
        return record == null ? "" : record.guid;
    }

    private boolean mInResumePrivate;
    @Override
    public void onResume() {
        super.onResume();


        mView.updateBackground();

        if (mIsKeyboardVisible) {
            Utils.showInputMethod(mView.getMessageView().getTextView());
        }
        else {
            mView.getMessageView().clearEditorFocus();
            Utils.hideInputMethod(mView.getMessageView().getTextView());

            // The popup was recorded as open but its view no longer exists. The flag is reset
            // before toggling so the toggle starts from the closed state.
            if (mIsSmilesVisible && mSmilesView == null)  {
                mIsSmilesVisible = false;
                toggleSmilesPopup();
            }
            if (mIsAudioRecorderVisible && mAudioRecorderView == null) {
                mIsAudioRecorderVisible = false;
                toggleAudioRecorderPopup();
            }
            if (mIsCPActionsVisible && mCPActionsView == null)  {
                mIsCPActionsVisible = false;
                toggleCPActionsPopup();
            }

        }
        mInResumePrivate = false;

        // On phones the resume work runs at once. On other devices it is posted 200 ms later, and
        // onPause cancels it if the fragment pauses first.
        if (VEnvironment.isPhone())
            mResumeRunnable.run();
        else
            mResumeHandler.postDelayed(mResumeRunnable, 200);


        ProximitySensorManager.disable();

    }

    @Override
    public void onPause() {
        super.onPause();

        // mInResumePrivate is cleared in onResume. While it is still false, the pending resume
        // runnable is cancelled and nothing is saved or paused, so the draft and scroll state stay
        // as they were.
        if(!mInResumePrivate){
            mResumeHandler.removeCallbacks(mResumeRunnable);
            return;
        }

        updateRecyclerViewState();

        // This work runs only when the fragment view is absent or actually shown.
        if (getView() == null || getView().isShown()) {

            saveLastEditedText();
            onActivate(false);

            if (mPhoneSelectionDialog != null)
                mPhoneSelectionDialog.dismiss();

            ImageLoaderUtils.pause(mFilePreviewLoader);
            ImageLoaderUtils.pause(mChatAvatarLoader);
        }
    }

    private void showCalls() {
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        boolean mediaCall = false;

        if (contactList != null && contactList.getContact(mVid) != null && contactList.getContact(mVid).is_media_conference_running)
            mediaCall = true;

        boolean mediaCall2 = false;

        if (getContactPage() != null && getContactPage().is_media_conference_running)
            mediaCall2 = true;

        // A conference flag on either the contact or its page opens the conference. Otherwise the
        // general calls UI is shown if call data exists.
        if (mediaCall || mediaCall2)
            runMediaConference();
        else {
            VCalls vCalls = (VCalls) VDataStore.getInstance().obtainObject(VCalls.class);

            if (vCalls != null) {
                VCCalls.showCallsUI();
            }
        }
    }

    private void runMediaConference() {
        // When permissions are missing, only the request is made; the conference is not opened in
        // this call.
        if (!UtilsPermissions.MediaConferenceCall.hasAllPermissionsGranted(getActivity()))
            UtilsPermissions.MediaConferenceCall.requestPermissions(getActivity());
        else
            VCContactPage.openMediaConference(mVid);
    }

    private void saveLastEditedText() {
        // The draft is saved only when a page is bound and the editor exists.
        if (mContactPage != null && mView.getMessageView() != null) {
            mContactPage.lastText = mView.getMessageView().getState();
        }
    }
}
