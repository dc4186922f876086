package com.belmedex.client.fragments;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.FileManagerActivity;
import com.belmedex.client.activities.FileOpenDialogActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.activities.RecordInfoActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.GmsUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * Chat screen for one contact or group identified by mVid. It hosts the message list, a normal
 * toolbar and a separate selection toolbar (CAB), and it starts the attach, forward and info
 * activities.
 */
public class DialogFragment extends Fragment implements VDataChangeListener,
        OnBackPressed,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        RecyclerView.OnItemTouchListener ,
        Toolbar.OnMenuItemClickListener,
        CommandSubscriber,
        ActivityCompat.OnRequestPermissionsResultCallback,
        DialogFragmentView.OnKBLayoutChangesListener
{
    private DialogFragmentView mView;
    private String mVid;
    private boolean mClosable;
    private ImageView mToolbarNavigationView;
    private TextView mDataNotEncryptedText;
    private Toolbar mCABToolbar;
    private Toolbar mActionBarToolbar;
    private MenuItem mPhoneCallItem;
    private MenuItem mPhoneDialerItem;
    private MenuItem mContactCallItem;
    private MenuItem mContactVideoCallItem;
    private MenuItem mContactVoiceConferenceItem;
    private MenuItem mContactVideoConferenceItem;
    private MenuItem mContactFinishCallItem;
    private MenuItem mGroupChatInviteItem;
    private MenuItem mGroupChatUserListItem;
    private MenuItem mClearDialogItem;
    private MenuItem mDeleteHistoryItem;
    private MenuItem mMessagesBurningItem;
    private MenuItem mShowHistoryItem;
    private MenuItem mContactInfoItem;
    private MenuItem mContactSecurityItem;
    private MenuItem mContactNotificationsItem;
    private MenuItem mShowDeletedRecordsItem;
    private MenuItem mCABQuoteItem;
    private MenuItem mCABForwardItem;
    private MenuItem mCABEditItem;
    private MenuItem mCABCopyItem;
    private MenuItem mCABInfoItem;
    private MenuItem mCABDeleteItem;
    private RecyclerView mContactPageRecyclerView;
    private ContactPageAdapter mContactPageAdapter;
    private int mLastVisiblePosition;
    private String mLastVisibleRecordGuid;
    private String mLastRecordGuid;

    private String mCurrentPhotoPath;
    private boolean mIsCPActionsVisible;
    private boolean mIsKeyboardVisible;
    private boolean mIsAudioRecorderVisible;
    private boolean mIsSmilesVisible;

    Toolbar.OnMenuItemClickListener cabListener;


    /**
     * Both toolbars must already be set; neither is null-checked here. Items given
     * SHOW_AS_ACTION_ALWAYS appear as icons, and the rest go to the overflow menu in the order
     * they are added.
     */
    private void initToolbarsMenu()
    {

        mCABToolbar.setTitleMarginEnd(0);
        mCABQuoteItem = mCABToolbar.getMenu().add(R.string.menu_quote_text);
        mCABQuoteItem.setIcon(R.drawable.vector_format_quote);
        MenuItemCompat.setShowAsAction(mCABQuoteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mCABInfoItem = mCABToolbar.getMenu().add(R.string.menu_info_text);
        mCABInfoItem.setIcon(R.drawable.vector_info_outline);
        MenuItemCompat.setShowAsAction(mCABInfoItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mCABForwardItem = mCABToolbar.getMenu().add(R.string.forward);
        mCABForwardItem.setIcon(R.drawable.vector_forward);
        // Forward is forced onto the bar only when Android.sDisplayWidth is above 480; on narrower
        // displays it drops to overflow when space runs out.
        MenuItemCompat.setShowAsAction(mCABForwardItem, Android.sDisplayWidth > 480 ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        mCABCopyItem = mCABToolbar.getMenu().add(R.string.menu_dialog_copy);
        mCABCopyItem.setIcon(R.drawable.vector_copy_outline);
        MenuItemCompat.setShowAsAction(mCABCopyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mCABEditItem = mCABToolbar.getMenu().add(R.string.menu_dialog_edit);
        mCABEditItem.setIcon(R.drawable.vector_edit_outline);
        MenuItemCompat.setShowAsAction(mCABEditItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mCABDeleteItem = mCABToolbar.getMenu().add(R.string.menu_dialog_delete);
        mCABDeleteItem.setIcon(R.drawable.vector_delete_outline);
        MenuItemCompat.setShowAsAction(mCABDeleteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);


        mGroupChatInviteItem = mActionBarToolbar.getMenu().add(R.string.invite_users_to_chat);
        mGroupChatInviteItem.setIcon(R.drawable.vector_user_plus_outline);
        MenuItemCompat.setShowAsAction(mGroupChatInviteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // mPhoneCallItem and mContactCallItem share a title and icon but are separate items, so
        // each can be shown or hidden on its own.
        mPhoneCallItem = mActionBarToolbar.getMenu().add(R.string.call);
        mPhoneCallItem.setIcon(R.drawable.vector_call_outline);
        MenuItemCompat.setShowAsAction(mPhoneCallItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mPhoneDialerItem = mActionBarToolbar.getMenu().add("Keyboard");
        mPhoneDialerItem.setIcon(R.drawable.vector_dialpad_outline);
        MenuItemCompat.setShowAsAction(mPhoneDialerItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mContactFinishCallItem = mActionBarToolbar.getMenu().add(R.string.finish_call);
        mContactFinishCallItem.setIcon(R.drawable.finish_call_outline);
        MenuItemCompat.setShowAsAction(mContactFinishCallItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mContactCallItem = mActionBarToolbar.getMenu().add(R.string.call);
        mContactCallItem.setIcon(R.drawable.vector_call_outline);
        MenuItemCompat.setShowAsAction(mContactCallItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mContactVideoCallItem = mActionBarToolbar.getMenu().add(R.string.video_call);
        mContactVideoCallItem.setIcon(R.drawable.vector_video_call_outline);
        MenuItemCompat.setShowAsAction(mContactVideoCallItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        mContactVoiceConferenceItem = mActionBarToolbar.getMenu().add(R.string.voice_conference);
        mContactVideoConferenceItem = mActionBarToolbar.getMenu().add(R.string.menu_contactlist_videoconf);

        mClearDialogItem = mActionBarToolbar.getMenu().add(R.string.menu_dialog_clear_dialog);
        mMessagesBurningItem = mActionBarToolbar.getMenu().add(R.string.menu_auto_delete_messages);
        mShowHistoryItem = mActionBarToolbar.getMenu().add(R.string.history);
        mDeleteHistoryItem = mActionBarToolbar.getMenu().add(R.string.menu_contactlist_delete_history);

        mGroupChatUserListItem = mActionBarToolbar.getMenu().add(R.string.user_list);
        mContactInfoItem = mActionBarToolbar.getMenu().add(R.string.menu_contactlist_info);
        mContactSecurityItem = mActionBarToolbar.getMenu().add(R.string.menu_contactlist_security);
        mContactNotificationsItem = mActionBarToolbar.getMenu().add(R.string.contact_notifications);

        mShowDeletedRecordsItem = mActionBarToolbar.getMenu().add(R.string.show_deleted_records);
        mShowDeletedRecordsItem.setCheckable(true);


        // Runs last, so every item field is already assigned when it is called.
        updateMenu();
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mContactPageRecyclerView and mContactPageAdapter must be assigned before this point.
        mContactPageRecyclerView.setAdapter(mContactPageAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Fills the list from the bottom, so a short history sits next to the input area with the
        // newest record last.
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(true);
        mContactPageRecyclerView.setLayoutManager(layoutManager);

        UIUtils.initRecyclerViewAnimator(mContactPageRecyclerView);
    }

    private void updateDataNotEncryptedVisibility()
    {
        VSubscriptions subscriptions = VDataStore.getInstance().obtainObject(VSubscriptions.class);
        // Hidden by default; it is shown only when subscription data exists and at least one local
        // encryption flag is off.
        mDataNotEncryptedText.setVisibility(View.GONE);
        if(subscriptions!=null && subscriptions.subscription!=null && (!subscriptions.subscription.encrypt_local_fs_enabled || !subscriptions.subscription.encrypt_local_history_enabled)) {
            mDataNotEncryptedText.setVisibility(View.VISIBLE);
            // The history-only text applies when files are encrypted but history is not. Any case
            // with file encryption off gets the general text.
            if(!subscriptions.subscription.encrypt_local_history_enabled && subscriptions.subscription.encrypt_local_fs_enabled)
                mDataNotEncryptedText.setText(R.string.history_not_encrypted);
            else
                mDataNotEncryptedText.setText(R.string.data_not_encrypted);
        }
    }

    private void bindPeerTyping()
    {
        // On a phone in landscape with the keyboard, recorder, smiles or actions panel open, the
        // typing line is suppressed and cleared with an empty string.
        boolean hideAllExceptTyping = (VEnvironment.isPhone()
                && Android.isLandscape()
                && (mIsKeyboardVisible || mIsAudioRecorderVisible || mIsSmilesVisible || mIsCPActionsVisible)
        );

        if(!hideAllExceptTyping) {

            // Any exception, including getString on a detached fragment, is swallowed and leaves
            // the typing line unchanged.
            try {
                if ((getContactPage() == null) || (getContact() == null))
                	return;

                String peerTyping = null;
                if (getContactPage().peerTyping) {
                    // Simple contacts show their own nickname. Otherwise the plural
                    // peers_are_typing text wins over a single peer_is_typing. If neither is set,
                    // the flag is passed with null text.
                    if (getContact().isSimpleContact()) {
                        peerTyping = String.format(Locale.getDefault(), getString(R.string.is_typing), getContact().formatNickName());
                    } else if (!TextUtils.isEmpty(getContactPage().peers_are_typing)) {
                        peerTyping = String.format(Locale.getDefault(), getString(R.string.are_typing), getContactPage().peers_are_typing);
                    } else if (!TextUtils.isEmpty(getContactPage().peer_is_typing)) {
                        peerTyping = String.format(Locale.getDefault(), getString(R.string.is_typing), getContactPage().peer_is_typing);
                    }
                }
                mContactPageAdapter.setTyping(getContactPage().peerTyping, peerTyping);

            }
            catch (Exception e){}
        }
        else
        {
            mContactPageAdapter.setTyping(false, "");
        }
    }


    /**
     * Saves the list position, the selected photo path and the custom keyboard state to the bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes position and guids first, so the bundle holds the current scroll state and not
        // the last saved one.
        updateRecyclerViewState();
        outState.putString("current_photo_path", mCurrentPhotoPath);
        outState.putInt("last_visible_record_position", mLastVisiblePosition);
        // The event-version keys are written only when the adapter exists, so readers must allow
        // them to be absent.
        if(mContactPageAdapter!=null) {
            outState.putInt("read_event_ver", mContactPageAdapter.mContactReadEventVer);
            outState.putInt("last_event_ver", mContactPageAdapter.mContactLastEventVer);
        }
        outState.putString("last_visible_record_guid", mLastVisibleRecordGuid);
        outState.putString("last_record_guid", mLastRecordGuid);
        // A null vid is stored as an empty string.
        outState.putString("last_vid", mVid != null ? mVid : "");
        outState.putBoolean("closable", mClosable);

        outState.putBoolean("is_smiles_visible", mIsSmilesVisible);
        outState.putBoolean("is_keyboard_visible", mIsKeyboardVisible);
        outState.putBoolean("is_audio_recorder_visible", mIsAudioRecorderVisible);
        outState.putBoolean("is_cpactions_visible", mIsCPActionsVisible);
    }

    /**
     * save current recycler view state (last visible position and record guids)
     */
    private void updateRecyclerViewState() {
        if(mContactPageAdapter != null && mContactPageRecyclerView != null) {
            mLastVisiblePosition = ((LinearLayoutManager)mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
            // Record index is one less than the adapter position; position 10 reads record 9. With
            // no visible item the position is RecyclerView.NO_POSITION (-1), giving index -2.
            VHistoryRecord record = mContactPageAdapter.getRecordByIndex(mLastVisiblePosition - 1);
            // A missing record stores "" rather than null.
            mLastVisibleRecordGuid = record == null ? "": record.guid;
            mLastRecordGuid = mContactPageAdapter.getLastGuid();
        }
    }

    private void updateToolbarIcon()
    {
        int id = mClosable ? R.drawable.vector_ic_close: R.drawable.vector_ic_arrow_back_24dp;
        if(mActionBarToolbar!=null) {
            mToolbarNavigationView.setImageResource(id);
            mActionBarToolbar.setOnMenuItemClickListener(this);
        }
    }

    private void initToolBar() {
        updateOptionsMenu(false);
        fillViews();
        updateToolbarIcon();
        if (mCABToolbar != null) {
            mCABToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mCABToolbar.setOnMenuItemClickListener(cabListener);

            // The CAB back arrow leaves selection mode instead of leaving the screen.
            mCABToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCABMode();
                }
            });
        }
    }

    /**
     * Joins the text of the selected records with CRLF and skips records whose text is null. No
     * selection or no adapter yields "". With more than one record, recordToText is told so.
     */
    private String getSelectedRecords(){
        StringBuilder builder = new StringBuilder();
        if(mContactPageAdapter != null && mContactPageAdapter.getSelectedRecords() != null){
            Collection<VHistoryRecord> records = mContactPageAdapter.getSelectedRecords();
            for(VHistoryRecord r : records){
                String s = mContactPageAdapter.recordToText(getActivity(), r, records.size() > 1);
                if(s != null){
                    if(builder.length() > 0) builder.append("\r\n");
                    builder.append(s);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns the guids of the selected records, or an empty list when there is no adapter.
     */
    private ArrayList<String> getSelectedRecordsArray(){
        ArrayList<String> arr = new ArrayList<>();
        if(mContactPageAdapter != null && mContactPageAdapter.getSelectedRecords() != null){
            for(VHistoryRecord r : mContactPageAdapter.getSelectedRecords()){
                arr.add(r.guid);
            }
        }
        return arr;
    }

    /**
     * A null record ends the loop, so later records are not quoted. Records with no spannable
     * content, or any record when the contact list is unavailable, are skipped.
     */
    private void doQuote(Collection<VHistoryRecord> records){
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        for(VHistoryRecord r : records){
            if(r == null)
                break;
            Spannable spannable = r.getSpannablePresentContent(getContext(), false);
            if(spannable == null) continue;
            if(contactList == null)
                continue;
            VID rVid = VID.fromString(r.created_by);
            // Falls back to the login from the VID when the author is not in the contact list.
            String userName = rVid.getLogin();
            VContactList.ContactItem contact = contactList.getContact(r.created_by);
            if(contact != null) userName = contact.formatNickName();

            String message = "";

            // Bot text on incoming records and the pressed-button reply on outgoing ones replace
            // the spannable. A reply to button OK becomes the resource text followed by "OK" in
            // quotes.
            if (r.incoming && (r.botMessage != null) && (r.botMessage.message != null)) {
                message = r.botMessage.message.text;
            } else if (!r.incoming && (r.botMessageReply != null) && (r.botMessageReply.message != null)) {
                message = getContext().getResources().getString(R.string.you_pressed_the_button) + " \"" + r.botMessageReply.message.button_text + "\"";
            }

            if (!TextUtils.isEmpty(message))
                mView.getMessageView().insertQuote(message, ContactPageAdapter.dateTimeToString(r.datetime), userName, rVid);
            else
                mView.getMessageView().insertQuote(spannable, ContactPageAdapter.dateTimeToString(r.datetime), userName, rVid);
        }

    }

    /**
     * Only the first record is used. Read-confirmation details are requested for its seqnum before
     * the info screen opens.
     */
    private void doShowInfo(Collection<VHistoryRecord> records){
        Iterator<VHistoryRecord> i = records.iterator();
        if(i.hasNext()){
            VHistoryRecord r = i.next();
            if(r != null){
                VCContactPage.getReadConfirmationDetails(mVid, r.seqnum);
                Intent intent = new Intent(getActivity(), RecordInfoActivity.class);
                intent.putExtra("record_guid", r.guid);
                intent.putExtra("record_seqnum", r.seqnum);
                intent.putExtra("vid", mVid);
                startActivity(intent);
            }
        }
    }

    private void doForwardRecords(ArrayList<String> records){
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an AllContactsActivity already in the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.forward));
        intent.putStringArrayListExtra("RECORDS", records);
        // Request code 15 marks forward results; keep it distinct from 2 to 7 used by the attach
        // actions here.
        startActivityForResult(intent, 15);
    }

    private void doDeleteRecords(final ArrayList<String> guids){
        // An empty list shows no dialog and sends nothing.
        if(guids.size() > 0) {
            AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.confirmation);
            builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_delete_records)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Sends one delete command per guid. Selection mode closes only after all of
                    // them are sent.
                    for(String guid : guids) {
                        Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciDelete, mVid);
                        command.guid = guid;
                        CommandDispatcher.getInstance().sendCommand(command);
                    }
                    finishCABMode();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Null-guarded, so it can run before the toolbars or adapter exist. It restores the normal
     * toolbar and drops the selection.
     */
    private void finishCABMode(){
        if(mActionBarToolbar != null)
            mActionBarToolbar.setVisibility(View.VISIBLE);
        if(mCABToolbar!= null)
            mCABToolbar.setVisibility(View.GONE);
        if(mContactPageAdapter != null)
            mContactPageAdapter.clearSelections();
    }

    private void showContactFiles(){
        Intent intent = new Intent(getContext(),
                FileManagerActivity.class);
        intent.putExtra("vid", mVid);
        getContext().startActivity(intent);
    }

    private void showContactImages(String filename, String guid, String serverId){
        Intent intent = new Intent(getContext(),
                ContactImagesActivity.class);
        intent.putExtra("vid", mVid);
        intent.putExtra("filename", filename);
        intent.putExtra("guid", guid);
        intent.putExtra("serverId", serverId);
        getContext().startActivity(intent);
    }

    private void takePhoto(){
        // Without permission it only requests it and returns, so the user has to start the action
        // again once access is granted.
        if (!UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Camera.requestPermissions(getActivity());
            return;
        }
        // The path is kept and saved in onSaveInstanceState, so it survives recreation while the
        // camera is open. Request code 2.
        mCurrentPhotoPath = Utils.takePhoto(getActivity(), this, 2);
    }

    private void takeImage(){
        // The draft text is saved before the permission check, so it is kept even when the method
        // returns early.
        saveLastEditedText();
        // Storage is checked only on API 16 and up. The request uses code 13, unlike the other
        // permission requests here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
                UtilsPermissions.Storage.requestPermissions(getActivity(), 13);
                return;
            }
        try {
            Intent intent = new Intent(getActivity().getApplicationContext(), GalleryPhotosBrowserActivity.class);
            intent.putExtra("NicknameReceiver", getCurrentNickname());
            // Request code 4 marks gallery results.
            startActivityForResult(intent, 4);
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    private void attachLocation(){
        if(!UtilsPermissions.Location.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Location.requestPermissions(getActivity());
            return;
        }

        // Request code 7 marks place picker results.
        GmsUtils.showPlacePicker(this, 7);
    }

    /**
     * Returns "" when the contact list, vid or contact is missing, never null.
     */
    private String getCurrentNickname(){
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        String nickname = "";
        if (contactList != null && mVid != null) {
            VContactList.ContactItem contact = contactList.getContact(mVid);
            if (contact != null)
                nickname = contact.formatNickName();
        }
        return nickname;
    }

    public void takeBelmeDexContact(){
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.putExtra("ACTIVITY_LABEL", getActivity().getResources().getString(R.string.select_contacts));
        intent.putExtra("USE_CHECK_ICON", true);
        // The extra's value repeats its key, so a reader that tests only for the key's presence
        // finds it.
        intent.putExtra("only_simple_contacts", "only_simple_contacts");
        // Request code 6 marks contact-selection results.
        startActivityForResult(intent, 6);
    }

    public void takeFile() {
        if(!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }

        Intent intent = new Intent(getContext(), FileOpenDialogActivity.class);
        // Request code 3 marks file results.
        startActivityForResult(intent, 3);
    }

    public void takePhoneContact(){
        if(!UtilsPermissions.Contacts.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Contacts.requestPermissions(getActivity());
            return;
        }

        // Unlike takeImage, the draft is saved only after permission is confirmed. Request code 5.
        saveLastEditedText();
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 5);
    }


}
