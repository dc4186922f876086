package com.belmedex.client.fragments;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.AnimationUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chat screen for one contact page identified by mVid. It draws the toolbar header, the options
 * and context menus and the multi-select (CAB) toolbar for history records, and sends send,
 * delete, edit and question commands through CommandDispatcher.
 */
public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener,
                                                        Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    private static final String LOG_TAG = DialogFragment.class.getSimpleName();

    private DialogFragmentView mView;
    private ContactPageAdapter mContactPageAdapter;
    private VContactPage mContactPage;
    private VContactList.ContactItem mContact;
    private VEditTextView.OnStateListener mEditorListener;

    private ImageView mVoiceMailButton;
    private ImageView mSendButton;
    private ImageView mSmileButton;

    private Toolbar mCABToolbar;
    private MenuItem mCABForwardItem;
    private MenuItem mCABEditItem;
    private MenuItem mCABQuoteItem;
    private MenuItem mCABDeleteItem;
    private MenuItem mCABInfoItem;

    private ImageLoader mAvatarLoader;
    private int mAvatarSize;

    private String mVid;

    private RecyclerView mContactPageRecyclerView;

    private TextView mToolbarNicknameTextView;
    private View mStatusView;
    private MenuItem mShowHistoryItem;
    private MenuItem mDeleteHistoryItem;
    private MenuItem mClearDialogItem;
    private MenuItem mContactInfoItem;
    private MenuItem mGroupChatInviteItem;
    private MenuItem mGroupChatUserListItem;
    private MenuItem mPhoneDialerItem;
    private MenuItem mPhoneCallItem;
    private MenuItem mContactCallItem;
    private MenuItem mContactFinishCallItem;
    private MenuItem mContactNotificationsItem;
    private MenuItem mContactVideoCallItem;
    private MenuItem mContactVoiceConferenceItem;
    private MenuItem mContactVideoConferenceItem;
    private MenuItem mContactSecurityItem;
    private MenuItem mMessagesBurningItem;

    private boolean mClosable;
    private Toolbar mActionBarToolbar;
    private ImageView mToolbarNavigationView;
    private ImageView mToolbarAvatarView;
    private TextView mToolbarLoginTextView;
    private CharSequence mPreviousLogin;

    private String mLastNickname;
    private int mLastStatus;
    private String mLastLogin;
    private boolean mIsMenuInitialized;

    private boolean mLastIsInBlacklist;
    private TextView mDataNotEncryptedText;

    /**
     * Each call inflates and adds another header view to the toolbar, so it must run only once per
     * toolbar. It does nothing until mActionBarToolbar is set.
     */
    private void trySetUpActionBarHeader() {
        if (mActionBarToolbar != null ) {
            int iconId = mClosable ? R.drawable.vector_ic_close : R.drawable.vector_ic_arrow_back_24dp;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.actionbar_contact_info, mActionBarToolbar, false);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            mActionBarToolbar.addView(view, layout);

            View layout_nickname = mActionBarToolbar.findViewById(R.id.nickname_layout);
            if ( layout_nickname != null ) {
                layout_nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Tapping the title opens the member list for group chats (is_forum) and
						// contact info for every other contact.
						if ( getContact() != null && getContact().is_forum )
							usersList();
						else
							contactInfo();
                    }
                });
            }

            mToolbarLoginTextView = (TextView) mActionBarToolbar.findViewById(R.id.login);
            mToolbarNicknameTextView = (TextView) mActionBarToolbar.findViewById(R.id.nickname);
            // Adding 0.5 before the int cast rounds the dimension to the nearest pixel, so 39.6
            // becomes 40 rather than 39.
            mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.toolbar_contact_avatar_width) + 0.5);
            mToolbarAvatarView = (ImageView) mActionBarToolbar.findViewById(R.id.avatar);
            mToolbarNavigationView = (ImageView) mActionBarToolbar.findViewById(R.id.navigation_icon_view);
            mToolbarNavigationView.setClickable(true);
            mToolbarNavigationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // When nested in VMessengerFragment the parent removes this fragment.
                    // Otherwise the activity handles it as a back press. The avatar listener below
                    // repeats this, so both controls close the dialog the same way.
                    if ( getParentFragment() instanceof VMessengerFragment ) {
                        VMessengerFragment vMessengerFragment = (VMessengerFragment) getParentFragment();
                        vMessengerFragment.removeDialogFragment();
                    } else {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }
            });
            mToolbarAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if ( getParentFragment() instanceof VMessengerFragment ) {
                        VMessengerFragment vMessengerFragment = (VMessengerFragment) getParentFragment();
                        vMessengerFragment.removeDialogFragment();
                    } else {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }
            });
            mToolbarNavigationView.setImageResource(iconId);
        }
    }

    /**
     * Only the strike-through bit is switched, so other paint flags on the view are kept.
     * Blacklisted contacts are shown struck through.
     */
    private void setNickname(CharSequence nickname, boolean isInBlackList) {
        if ( mToolbarNicknameTextView != null ) {
            int paintFlags = mToolbarNicknameTextView.getPaintFlags();
            if (isInBlackList)
                paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
            else
                paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
            mToolbarNicknameTextView.setText(nickname);
            mToolbarNicknameTextView.setPaintFlags(paintFlags);
        }
    }

    private void setLogin(CharSequence login) {
        // Acts only on a real change: null followed by null is skipped, as is the same text again.
        // mPreviousLogin is updated only once the text view exists, so a value set before the
        // header is built is applied again later. A null or empty login collapses the line instead
        // of showing blank text.
        if ( (mPreviousLogin != null || login != null) && (mPreviousLogin == null || !mPreviousLogin.equals(login)) ) {
            if ( mToolbarLoginTextView != null ) {
                mPreviousLogin = login;
                if (login != null && login.length() > 0) {
                    mToolbarLoginTextView.setText(login);
                    mToolbarLoginTextView.clearAnimation();
                    if (mToolbarLoginTextView.getVisibility() != View.VISIBLE) {
                        AnimationUtils.expand(mToolbarLoginTextView);
                    }
                } else {
                    mToolbarLoginTextView.setText("");
                    mToolbarLoginTextView.clearAnimation();
                    if (android.view.View.GONE != mToolbarLoginTextView.getVisibility()) {
                        AnimationUtils.collapse(mToolbarLoginTextView);
                    }
                }
            }
        }
    }

    public void updateOptionsMenu(boolean forceDefault) {

        // The menu item fields stay null until the menu has been created, so the method must
        // return before touching them.
        if (!mIsMenuInitialized)
            return;

        // The contact kind is checked in the order forum, phone, news. A news contact leaves all
        // three flags false, which hides most items.
        boolean allowContact = true;
        boolean allowForum = false;
        boolean allowPhone = false;
        VContactList.ContactItem contact = getContact();
        if (contact != null) {
            if (contact.is_forum) {
                allowContact = false;
                allowForum = true;
            } else if ( contact.is_phone ) {
                allowContact = false;
                allowPhone = true;
            } else if ( contact.is_news ) {
                allowContact = false;
            }
        }

        // forceDefault overrides the contact kind and hides every contact-specific item.
        if (forceDefault) {
            allowContact = false;
            allowForum = false;
            allowPhone = false;
        }

        mGroupChatInviteItem.setVisible(false);
        mPhoneCallItem.setVisible(allowPhone);
        mPhoneDialerItem.setVisible(allowPhone);
        mContactFinishCallItem.setVisible(false);
        mContactCallItem.setVisible(allowContact || allowForum);
        mContactVideoCallItem.setVisible(allowContact);
        mContactVoiceConferenceItem.setVisible(allowContact);
        mContactVideoConferenceItem.setVisible(allowContact);
        mContactNotificationsItem.setVisible(allowContact || allowForum);

        mClearDialogItem.setVisible(allowContact || allowPhone || allowForum);
        mMessagesBurningItem.setVisible(allowContact);
        mShowHistoryItem.setVisible(allowContact || allowPhone || allowForum);
        mDeleteHistoryItem.setVisible(allowContact || allowPhone || allowForum);
        mGroupChatUserListItem.setVisible(allowForum);
        mContactInfoItem.setVisible(allowContact || allowForum);
        mContactSecurityItem.setVisible(allowContact || allowForum);

        mMessagesBurningItem.setTitle(allowForum ? R.string.menu_auto_delete_messages_group_chats : R.string.menu_auto_delete_messages);

        updateCallControls();
    }

    private void fillViews() {

        VContactList.ContactItem contact = getContact();
        if (contact != null) {
            mView.hideAudioPlayer();
            // Phone and news contacts are read-only here, so the message editor is hidden for
            // them.
            mView.setEditorVisible(!contact.is_phone && !getContact().is_news);
            updateStatusInfo();
            showAvatar();
        }
    }

    private void loadAvatar(ImageView imageView, String loginName, boolean sharpRounded) {
        if (mAvatarLoader != null)
            mAvatarLoader.loadContactImage("contactlist", mContact, imageView, sharpRounded);
    }

    private void updateStatusInfo() {

        if (getActivity() == null) //fragment has not yet been added to or is already removed from an activity
            return;


        // The status view is looked up lazily because the header may be built after the first
        // status update.
        if ( mStatusView == null && mActionBarToolbar != null )
            mStatusView = mActionBarToolbar.findViewById(R.id.status);

        int newVisibility = View.GONE;
        VContactList.ContactItem contact = getContact();
        if ( contact != null ) {
            if ( contact.is_forum )
                updateMembersInfo();
            else if ( contact.is_news )
                setLogin(null);
            else if (  contact.isSimpleContact() && mContactPage != null ) {
                // The status indicator is shown only for status values 4 to 7. The last-seen line
                // is not shown at status 7.
                if (contact.status >= 4 && contact.status <= 7)
                    newVisibility = View.VISIBLE;

                if (mContactPage.is_last_seen_visible && contact.status != 7)
                    setLogin(VCContactPage.getLastSeenText(mContactPage, getContext()));
                else
                    setLogin(null);
            } else
                setLogin(null);

            if (mStatusView != null)
                mStatusView.setVisibility(newVisibility);

            StatusInformation statusInfo = StatusInformation.getStatusInfo(contact.status);
            if (statusInfo != null) {
                // The mLast* fields cache what was drawn last, so the nickname and status drawable
                // are redrawn only on a change. A null nick or login always counts as a change.
                if ( contact.status != mLastStatus || contact.nick == null || !contact.nick.equals(mLastNickname) || contact.login == null || !contact.login.equals(mLastLogin) || mLastIsInBlacklist != contact.blacklist  ) {
                    mLastStatus = contact.status;
                    mLastNickname = contact.nick;
                    mLastLogin = contact.login;
                    mLastIsInBlacklist = contact.blacklist;

                    setNickname(contact.nick, contact.blacklist);

                    if (mStatusView != null) {
                        if (!contact.is_forum && !contact.is_phone && !contact.is_news) {
                            GradientDrawable background = UIUtils.getStatusDrawable(ContextCompat.getColor(getContext(), statusInfo.getColorResId()), ContextCompat.getColor(getContext(), R.color.primary_color));
                            mStatusView.setBackgroundDrawable(background);
                        }
                    }
                }
            }
        } else if (mStatusView != null) {
            mStatusView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info)
    {
        super.onCreateContextMenu(menu, view, menu_info);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu_info;
        if (info != null && mContactPageAdapter != null && view == mContactPageRecyclerView) {
            // Records are indexed one below the context-menu position. onContextItemSelected uses
            // the same offset, and the two must stay in step. A null record means no menu is
            // shown.
            final VHistoryRecord record = (VHistoryRecord) mContactPageAdapter.getItem(info.position - 1);
            if ( record == null )
                return;

            getActivity().getMenuInflater().inflate(R.menu.dialog_context, menu);

            // Deleted records can be neither deleted nor edited again.
            if ( record.deleted ) {
                menu.removeItem(R.id.menu_dialog_delete);
                menu.removeItem(R.id.menu_dialog_edit);
            }

            // Only outgoing question (VAskRecord) and text (VSmsRecord) records keep the edit
            // item.
            if ( record.incoming || (record.type != VHistoryRecord.VTypeRecord.VAskRecord && record.type != VHistoryRecord.VTypeRecord.VSmsRecord) )
                menu.removeItem(R.id.menu_dialog_edit);

            String contactName = "";
            if (record.incoming) {
                VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                VContactList.ContactItem contact = contactList.getContact(record.created_by);
                if (contact != null) {
                    contactName = contact.formatNickName();
                }
            } else {
                VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                contactName = account.formatNickName();
            }

            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss dd MMM", Locale.getDefault());
            String title = String.format("%s - %s", contactName, dateFormatter.format(record.datetime));
            if ( record.burning_enabled ) {
                Calendar calendar  = Calendar.getInstance();
                // burning_time is in seconds. The 1000L keeps the product in long, because a
                // current epoch value such as 1,700,000,000 times 1000 overflows int.
                calendar.setTimeInMillis(record.burning_time * 1000L);
                TimeZone timeZone = TimeZone.getDefault();
                calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                title += "\n" + getResources().getString(R.string.auto_delete) + " " + dateFormatter.format(calendar.getTime());
            }
            menu.setHeaderTitle(title);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context item callbacks go to every attached fragment, so a fragment that is not visible
        // declines and lets the visible one handle the item.
        if ( !getUserVisibleHint() )
            return false;

        // Menus that carry no adapter position are not ours to handle.
        if ( !(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) )
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_dialog_delete: {

                if ( mContactPageAdapter != null ) {

                    final VHistoryRecord delRec = (VHistoryRecord) mContactPageAdapter.getItem(info.position - 1);
                    if ( delRec == null )
                        return true;

                    AlertDialog.Builder alert = new VAlertDialogBuilder(getActivity());
                    alert.setTitle(R.string.confirmation);
                    String recordText = delRec.getClearTextContent(getActivity());
                    // An empty clear-text body falls back to the record title, so the prompt still
                    // names something.
                    if ( !Utils.checkString(recordText) ) {
                        recordText = delRec.getTitle(getActivity());
                    }

                    // Long previews are cut to 20 characters plus "...". A 25-character message
                    // shows its first 20 characters followed by the ellipsis.
                    if ( Utils.checkString(recordText) && recordText.length() > 20 ) {
                        recordText = recordText.substring(0, 20).concat("...");
                    }

                    String msgFormat = getString(R.string.are_you_sure_delete_record_s);
                    String delText = String.format(msgFormat, recordText);
                    alert.setMessage(Html.fromHtml(delText));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletion goes through the command dispatcher by record guid. The
                            // record is not removed from the adapter here.
                            Command.VContactPageCommand vcmd = new Command.VContactPageCommand(Command.CommandId.ciDelete, mVid);
                            vcmd.guid = delRec.guid;
                            CommandDispatcher.getInstance().sendCommand(vcmd);
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
                return true;
            }

            case R.id.menu_dialog_edit: {

                if ( mContactPageAdapter != null ) {
                    VHistoryRecord record = (VHistoryRecord) mContactPageAdapter.getItem(info.position - 1);
                    if ( record != null ) {
                        // Incoming messages cannot be edited. A toast explains this and the item
                        // is reported as not handled.
                        if ( record.incoming ) {
                            Toast.makeText( getActivity(), R.string.notalloweditincommsg, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        setEditingMode(record.guid, true);
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The removal is addressed to this page (mVid) and names the member by both its vid and
     * userId.
     */
    private void removeForumUser(VForumUser vForumUser) {

        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciRemoveUserFromForum, mVid);
        cmd.vid = vForumUser.vid;
        cmd.user_id = vForumUser.userId;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // The list is scrolled to the last item first so the new message will be in view.
        if (v == mSendButton && mVid != null) {
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount()-1);
            // The state listener is detached while the editor is cleared and reattached
            // afterwards, so clearing the text fires no editor state callbacks.
            mView.getMessageView().setOnStateListener(null);
            // Only non-blank text is sent, but the saved draft and the editor are cleared either
            // way.
            if (Utils.checkString(mView.getMessageView().getText().toString()))
            {
                Command.VContactPageCommand vcmd = new Command.VContactPageCommand(Command.CommandId.ciSend, mVid);
                vcmd.vtext = mView.getMessageView().getRecordElements();
                CommandDispatcher.getInstance().sendCommand(vcmd);
                mView.getMessageView().setText("", true);
            }
            VContactPage contactPage = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
            if (contactPage != null)
                contactPage.lastText = null;
            mView.getMessageView().setText("", true);
            mView.getMessageView().setOnStateListener(mEditorListener);
            updateButtons(false);
        }

        else if (v == mVoiceMailButton ) {
            toggleAudioRecorderPopup();
        }

        else if (v == mSmileButton ){
            toggleSmilesPopup();
        }

        else if ( v == mDataNotEncryptedText ) {
            Utils.upgradeSubscriptions();
        }
    }

    private void toggleSelection(int position) {
        mContactPageAdapter.toggleSelection(position);
        updateCABToolbarMenu();
    }

    private void updateCABToolbarMenu() {

        // Deselecting the last record, or having no menu, ends selection mode instead of showing
        // an empty toolbar.
        int selectedItemCount = mContactPageAdapter.getSelectedItemCount();
        Menu menu = mCABToolbar.getMenu();
        if ( selectedItemCount == 0 || menu == null) {
            Log.d(LOG_TAG, "clicked updateCABToolbarMenu finishCABMode");

            finishCABMode();
            return;
        }

        Collection<VHistoryRecord> vHistoryRecords = mContactPageAdapter.getSelectedRecords();
        String owner = null;
        boolean allOutgoing = true;
        boolean nonDeleted = false;
        int lastSeqNum = -1;
        boolean hasEditableOutgoing = false;
        boolean allTextMessages = true;
        for ( VHistoryRecord record : vHistoryRecords ) {
            // A null entry still counts as selected, but it disables quoting because it cannot be
            // a text message.
            if ( record == null ) {
                allTextMessages = false;
                continue;
            }

            if ( record.type != VHistoryRecord.VTypeRecord.VSmsRecord ) {
                allTextMessages = false;
            }

            if ( !record.deleted )
                nonDeleted = true;

            // lastSeqNum ends as the seqnum of the last record iterated. The info item is shown
            // only for a single selection, so there it is that record's own seqnum.
            lastSeqNum = record.seqnum;
            if ( !record.incoming ) {
                if ( !record.deleted )
                    hasEditableOutgoing = true;
            } else {
                if ( owner == null )
                    owner = record.created_by;
                else
                    owner.equals(record.created_by);
                allOutgoing = false;
            }
        }

        // News pages allow neither deleting nor forwarding records.
        if ( getContact().is_news ) {
            mCABDeleteItem.setVisible(false);
            mCABForwardItem.setVisible(false);
        } else {
            mCABDeleteItem.setVisible(nonDeleted);
            mCABForwardItem.setVisible(true);
        }

        // Read-confirmation info needs exactly one non-deleted record in a group chat with a valid
        // seqnum, and server support for the list.
        mCABInfoItem.setVisible(nonDeleted && vHistoryRecords.size() == 1 && getContact() != null && getContact().is_forum && VCAccount.isReadConfirmationsListSupported() && lastSeqNum >= 0);

        VHistoryRecord record = vHistoryRecords.size() == 1 ? vHistoryRecords.iterator().next() : null;
        // only own, not deleted text or question messages can be edited
        mCABEditItem.setVisible(record != null && allOutgoing && hasEditableOutgoing && (record.type == VHistoryRecord.VTypeRecord.VSmsRecord || record.type == VHistoryRecord.VTypeRecord.VAskRecord));
        // Quoting is offered only when every selected record is a plain text message.
        mCABQuoteItem.setVisible(allTextMessages);

        mCABToolbar.setTitle(String.format("%d", selectedItemCount));
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on send posts the text as a question instead of a normal message. The
        // listener is detached in the same way as for a normal send.
        if (v == mSendButton) {
            mView.getMessageView().setOnStateListener(null);
            VCContactPage.askQuestion(mVid, mView.getMessageView().getText().toString());
            VContactPage contactPage = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
            if ( contactPage != null )
                contactPage.lastText = null;
            clearMessageView();
            mView.getMessageView().setOnStateListener(mEditorListener);
            updateButtons(false);

            return true;
        }
        return false;
    }

}
