package com.belmedex.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.activities.OpenContactActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.dialogs.BurningModeDialog;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatMessageMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;
import com.belmedex.client.widgets.DialerPadWidget;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Chat screen for a single contact or forum, identified by mVid. It reacts to model data changes,
 * dispatched commands, toolbar and CAB menu clicks, scrolling and keyboard layout changes.
 */
public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener,
    View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener,
    Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback,
     DialogFragmentView.OnKBLayoutChangesListener{

  private DialogFragmentView mView;


  private TextView mDateView;
  private RecyclerView mContactPageRecyclerView;
  private ContactPageAdapter mContactPageAdapter;
  /**
   * Starts as an empty string rather than null.
   */
  private String mVid = "";
  private VContactList.ContactItem mContact;
  public String mSelectPhoneDialogTitle;
  private AlertDialog mPhoneSelectionDialog;
  private ImageView mToolbarAvatarView;
  private ImageView mCPActionsButton;
  private ImageView mButtonBold;
  private ImageView mButtonItalic;
  private ImageView mButtonUnderline;
  private ImageView mButtonStrike;
  private boolean mClosable;
  /**
   * The listener is held weakly; callers check get() for null before use.
   */
  private WeakReference<DialogFragment.DialogListener> mDialogListener;
  private int mReadEventVer;
  /**
   * -1 means the value has not been received yet.
   */
  private int mContactReadEventVer = -1;
  private int mContactLastEventVer = -1;
  private int mLastVisiblePosition = -1;
  private String mLastVisibleRecordGuid = "";
  private String mLastRecordGuid = "";
  private boolean mScrollToEnd = true;
  private boolean mIsCPActionsVisible = false;
  private boolean mIsCPActionsRotated = false;
  private boolean mIsSmilesVisible = false;
  private boolean mIsKeyboardVisible = false;
  private boolean mIsAudioRecorderVisible = false;
  private ImageLoader.OnImageLoadedListener mImageAddedToCache =  new ImageLoader.OnImageLoadedListener() {
    @Override
    public void imageAddedToCache(String vid) {
      // The avatar is reloaded only when the cache event is for this dialog's vid.
      if (mVid != null && mVid.equals(vid)) {
        VContactList.ContactItem contact = getContact();
        if (contact != null) {
          loadAvatar(mToolbarAvatarView, contact.vid, contact.private_avatar_exists);
        }
      }
    }
  };
  // ToolsBars menu
  private MenuItem mCABForwardItem;
  private MenuItem mCABCopyItem;
  private MenuItem mCABQuoteItem;
  private MenuItem mCABInfoItem;
  private MenuItem mCABEditItem;
  private MenuItem mCABDeleteItem;
  private MenuItem mContactCallItem;
  private MenuItem mContactFinishCallItem;
  private MenuItem mContactVideoCallItem;
  private MenuItem mContactVoiceConferenceItem;
  private MenuItem mContactVideoConferenceItem;

  private Handler mInitToolbarsMenuHandler = new Handler();
  private boolean mIsMenuInitialized = false;
  /**
   * The flag is set before updateOptionsMenu runs, so that update sees the menu items as built.
   */
  private Runnable mInitToolbarsMenuRunnable = new Runnable() {
    @Override
    public void run() {
      initToolbarsMenu();
      mIsMenuInitialized = true;
      updateOptionsMenu(false);

      updateMediaConferenceButton();
    }
  };

  // Editor & Buttons
  private View.OnClickListener mFilesClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      takeFile();
    }
  };

  /**
   * Permission request codes 10 to 13 are kept distinct from one another. Activity result codes
   * such as 9, 10 and 13 form a separate namespace.
   */
  private final int REQUEST_FOR_AUDIO_CONF_PERMISSIONS = 10;
  private final int REQUEST_FOR_VIDEO_CONF_PERMISSIONS = 11;
  private final int REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS = 12;
  private final int REQUEST_GALLERY_STORAGE_PERMISSIONS = 13;
  float pos = 0;
  private Handler mHideDateHandler = new Handler();
  private Runnable mHideDateRunnable = new Runnable() {
    @Override
    public void run() {
      if (mDateView != null) {
        // ViewPropertyAnimator needs API 12. Older devices just toggle visibility without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
          // Each call installs a new listener. On hide, the view becomes GONE only after the fade
          // ends.
          mDateView.animate().translationY(- pos).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              mDateView.setVisibility(View.GONE);
            }
          });
        } else {
          mDateView.setVisibility(View.GONE);
        }
      }
    }
  };

  private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      // Any scroll state change, including a drag started by the user, stops automatic scrolling
      // to the end.
      mScrollToEnd = false;
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        // The date label hides 900 ms after scrolling stops. The removeCallbacks call below
        // cancels that pending hide if scrolling resumes first.
        mHideDateHandler.postDelayed(mHideDateRunnable, 900);
      } else {
        // The offset is computed once, on the first scroll: action bar size plus 16. The hide
        // animation then moves the label back by the same amount.
        if (pos == 0) {
          pos = Android.sActionBarSize;
          pos += 16;
        }
        // The date label is shown only once it has text, so an empty label never slides in.
        if (mDateView != null && mDateView.getText().length() > 0) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mDateView.animate().translationY(pos).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mDateView.setVisibility(View.VISIBLE);
              }
            });
          } else {
            mDateView.setVisibility(View.VISIBLE);
          }
          mHideDateHandler.removeCallbacks(mHideDateRunnable);
        }
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mContactPageRecyclerView.getLayoutManager();
      int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
      // Scrolling up with the top row within 20 items of the start asks for older records. This
      // fires on every such scroll event, not once per approach.
      if (dy < 0) { // scrolling up
        if (firstVisibleItemPosition <= 20) {
          readMore();
        }
      }

      int lastVisibleItemIndex = linearLayoutManager.findLastVisibleItemPosition();
      if (mContactPageAdapter != null) {
        // The record for the date label is looked up one index below the first visible adapter
        // position. The label text is replaced only when the date differs.
        VHistoryRecord item = mContactPageAdapter.getRecordByIndex(firstVisibleItemPosition - 1);
        if (item != null && item.date_dd_mm_y != null) {
          CharSequence s = mDateView.getText();
          if (!item.date_dd_mm_y.equals(s)) {
            mDateView.setText(item.date_dd_mm_y);
          }
        }

        // The scroll-down button is hidden only when the last adapter item is visible.
        if (lastVisibleItemIndex >= mContactPageAdapter.getItemCount() - 1) {
          mView.hideScrollDownButton();
        } else {
          // The read mark is captured only when the button first appears, one below the contact's
          // last event version. Later scroll events do not move it while the button stays visible.
          if (!mView.isScrollDownButtonVisible() && getContact() != null) {
            mReadEventVer = getContact().last_event_ver - 1;
          }
          mView.showScrollDownButton();
        }
      }
    }
  };

  Toolbar.OnMenuItemClickListener cabListener = new Toolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      if (item == null) {
        return false;
      }
      // Items are matched by identity against the fields set in initToolbarsMenu. A click that
      // arrives before the menu is built reaches these fields while they are still null.
      if (mCABEditItem.equals(item)) {
        // Editing applies only when exactly one record is selected.
        if (mContactPageAdapter != null && mContactPageAdapter.getSelectedItemCount() == 1 && mContactPageAdapter.getSelectedRecords() != null) {
          VHistoryRecord record = mContactPageAdapter.getSelectedRecords().iterator().next();
          if (record != null) {
            // Incoming records cannot be edited. This path returns false without leaving CAB mode,
            // so the selection remains.
            if (record.incoming) {
              Toast.makeText(getActivity(), R.string.notalloweditincommsg, Toast.LENGTH_SHORT).show();
              return false;
            }
            setEditingMode(record.guid, true);
          }
        }
        finishCABMode();
      } else if (mCABCopyItem.equals(item)) {
        Utils.copyToClipboard(getActivity(), getSelectedRecords());
        finishCABMode();
      } else if (mCABQuoteItem.equals(item)) {
        if (mContactPageAdapter != null && mContactPageAdapter.getSelectedRecords() != null) {
          Collection<VHistoryRecord> records = mContactPageAdapter.getSelectedRecords();
          doQuote(records);
        }
        finishCABMode();
      } else if (mCABInfoItem.equals(item)) {
        if (mContactPageAdapter != null && mContactPageAdapter.getSelectedRecords() != null) {
          Collection<VHistoryRecord> records = mContactPageAdapter.getSelectedRecords();
          doShowInfo(records);
        }
        finishCABMode();
      } else if (mCABForwardItem.equals(item)) {
        // Forward and delete do not call finishCABMode here, unlike the other actions.
        ArrayList<String> guids = getSelectedRecordsArray();
        doForwardRecords(guids);
      } else if (mCABDeleteItem.equals(item)) {
        ArrayList<String> guids = new ArrayList<>();
        if (mContactPageAdapter != null && mContactPageAdapter.getSelectedRecords() != null) {
          for (VHistoryRecord record : mContactPageAdapter.getSelectedRecords()) {
            guids.add(record.guid);
          }
        }
        doDeleteRecords(guids);
      } else {
        finishCABMode();
      }
      return true;
    }
  };

  private View.OnClickListener mFormatButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      setButtonsVisible(!isButtonsVisible());
    }
  };
  private Handler mUpdateMembersHandler = new Handler();
  private Runnable mUpdateMembersRunnable = new Runnable() {
    @Override
    public void run() {
      VContactPage page = DialogFragment.this.getContactPage();
      if (page != null && DialogFragment.this.getContact() != null && DialogFragment.this.getContact().is_forum) {
        int members = page.forumUsers == null ? 0 : page.forumUsers.size();
        String membersTitle;
        // The title is cached on the page and reused only while the cached count matches the
        // current member list size. A membersCount of -1 means no title has been built yet.
        if (page.membersCount != -1 && page.membersCount == members) {
          membersTitle = page.membersTitle;
        } else {
          // The last decimal digit picks the plural form. For example, 21 ends in 1 and is outside
          // 10..20, so it takes the singular form. 3 takes the two-to-four form. 0, 7 and 12 take
          // the general form.
          int members4 = members;
          if (members4 >= 10) {
            members4 = members4 % 10;
          }
          int lastDigit = members4;
          if (lastDigit > 4 || lastDigit == 0 || (members >= 10 && members <= 20)) {
            members4 = R.string.chat_members_d;
          } else {
            if (lastDigit > 1) {
              members4 = R.string.chat_members_2_3_4_d;
            } else {
              members4 = R.string.chat_member_d;
            }
          }
          // After this branch, members4 holds a string resource id, not a count. It is formatted
          // with the real member count.
          membersTitle = String.format(Locale.getDefault(), getString(members4), members);
          page.membersTitle = membersTitle;
          page.membersCount = members;
        }
        setLogin(membersTitle);
      }
    }
  };
  private String mTryingJoinToForum;
  ContactPageActionsView.OnContactPageButtonClickListener mCPActionsListener = new ContactPageActionsView.OnContactPageButtonClickListener() {
    @Override
    public void onMessagesBurning() {
      mAutoDeleteMessagesActionsClickListener.onClick(null);
    }

    @Override
    public void onAccountSecurity() {
      showSecurity();
    }

    @Override
    public void onHistory() {
      showHistory();
    }

    @Override
    public void onPressAndTalk() {
      voiceMail();
    }

    @Override
    public void onInviteToChat() {
      inviteToChat();
    }

    @Override
    public void onUserList() {
      usersList();
    }

    @Override
    public void onAsk() {
      Intent intent = new Intent(DialogFragment.this.getActivity(), RecordEditorActivity.class);
      // The editor's static fields are cleared so it does not reuse a previous record or vid. The
      // result comes back with request code 9.
      RecordEditorActivity.mRecord = null;
      RecordEditorActivity.mVid = null;
      intent.putExtra("ask_question", "ask_question");
      startActivityForResult(intent, 9);
    }

    @Override
    public void onShowFiles() {
      showContactFiles();
    }

    @Override
    public void onSendPhoneContact() {
      takePhoneContact();
    }

    @Override
    public void onSendBelmeDexContact() {
      takeBelmeDexContact();
    }
  };
  private View.OnClickListener mAutoDeleteMessagesActionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // When burning is enabled globally, the account security screen opens instead of the
      // per-contact dialog.
      if (Utils.isGlobalMessagesBurningEnabled()) {
        VAccountSecurity.showAccountSecurity();

      } else {

        BurningModeDialog burningModeDialog = new BurningModeDialog();
        burningModeDialog.setContact(getContact(), false);
        burningModeDialog.setListener(new BurningModeDialog.OnBurningModeSetListener() {
          // A period of 0 turns burning mode off; any other value turns it on with that period.
          @Override
          public void updateBurningPeriod(int period) {
            setBurningMode(period != 0, period);
          }
        });
        burningModeDialog.show(getActivity().getSupportFragmentManager(), "BurningModeDialog");
      }
    }
  };
  private boolean mInResumePrivate;
  private Handler mResumeHandler = new Handler();
  private Runnable mResumeRunnable = new Runnable() {
    @Override
    public void run() {
      // The flag is set before resumePrivate runs, so it can tell it was reached through this
      // deferred post.
      mInResumePrivate = true;
      resumePrivate();
    }
  };

  private int indexToScroll = -1;
  private AdapterView.OnItemClickListener mOnPhoneClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (parent instanceof ListView) {
        ListView listView = (ListView) parent;
        if (listView.getAdapter() instanceof PhoneListAdapter) {
          PhoneListAdapter adapter = ((PhoneListAdapter)listView.getAdapter());
          PhoneListAdapter.Phone phone = adapter.getItem(position);
          if (phone != null) {
            // Inserts the dialog title and the chosen number as "title [number] ".
            insertMessageText(mSelectPhoneDialogTitle + " [" +
                    phone.mNumber + "] ");

          }
        }
      }
      // The dialog is dismissed whether or not a phone entry was found.
      if (mPhoneSelectionDialog != null) {
        mPhoneSelectionDialog.dismiss();
      }
    }
  };
  private CharSequence mPreviousLogin = "";
  private int mLastStatus = -1;
  private String mLastNickname = "";
  private String mLastLogin = "";

  public DialogFragment() {
  }

  private VCheckNews.Listener mNewsListener = new VCheckNews.Listener() {
    @Override
    public void onNewsReceived(final VHistoryRecord record) {
      DialogFragment.this.addRecord(record);
    }
    @Override
    public void onRecentContactChanged(VContactList.ContactItem contact) {
    }
  };
  private View.OnClickListener mCPActionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Nothing happens unless a live listener is attached.
      if (mDialogListener != null && mDialogListener.get() != null) {
        mCPActionsButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        DialogFragment.this.hideKeyboard();
        // The same 300 ms wait as for phone links applies when the keyboard is visible. The weak
        // listener is read again when the delayed task runs.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            mDialogListener.get().showContactMenu(mVid);
          }
        }, mIsKeyboardVisible ? 300 : 0);
      }
    }
  };

  private DialerPadWidget.ViewListener mDialerPadListener = new DialerPadWidget.ViewListener() {

    @Override
    public void onButtonPressed(String caption) {
      // Dialer keys are sent as an answer command that carries the key caption.
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciAnswer,
                      mVid);
      vContactPageCommand.dialer_button_code = caption;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }

    @Override
    public void onValueChange() {
      // do nothing
    }
  };
  private ChatMessageMenuDialog mChatMessageMenuDialog;
  private ChatMessageMenuDialog.Listener mChatMessageMenuListener = new ChatMessageMenuDialog.Listener() {
    @Override
    public void quote(VHistoryRecord record) {
      Collection<VHistoryRecord> records = new ArrayList<>();
      records.add(record);
      doQuote(records);
    }

    @Override
    public void info(VHistoryRecord record) {
      Collection<VHistoryRecord> touched = new ArrayList<>();
      touched.add(record);
      doShowInfo(touched);
    }

    // The record is appended to the current selection. A record that is already selected ends up
    // with its guid listed twice.
    @Override
    public void forward(VHistoryRecord record) {
      ArrayList<String> guids = getSelectedRecordsArray();
      guids.add(record.guid);
      doForwardRecords(guids);
    }

    @Override
    public void copy(VHistoryRecord record) {
      StringBuilder text = new StringBuilder();
      String recordText = mContactPageAdapter.recordToText(getActivity(), record, false);
      if (recordText != null) {
        if (text.length() > 0) {
          text.append("\r\n");
        }
        text.append(recordText);
      }
      String clipboard;

      // An incoming bot message copies its text. An outgoing bot reply copies a "you pressed the
      // button" phrase with the button label. Anything else copies the record text, or an empty
      // string if the adapter returned none.
      String botMessage = (record.incoming && record.botMessage != null && record.botMessage.message != null) ?
                  record.botMessage.message.text : (!record.incoming && record.botMessageReply != null && record.botMessageReply.message != null) ?
                  getContext().getResources().getString(R.string.you_pressed_the_button) + " \"" + record.botMessageReply.message.button_text + "\"" :
                  text.toString();

      clipboard = botMessage;

      Utils.copyToClipboard(getActivity(), clipboard);
    }

    @Override
    public void edit(VHistoryRecord record) {
      if (record != null) {
        if (record.incoming) {
          Toast.makeText(getActivity(), R.string.notalloweditincommsg, Toast.LENGTH_SHORT).show();
          return;
        }
        setEditingMode(record.guid, true);
      }
    }

    @Override
    public void delete(VHistoryRecord record) {
      // Same as forward: the tapped record is added to whatever is already selected.
      ArrayList<String> guids = getSelectedRecordsArray();
      guids.add(record.guid);
      doDeleteRecords(guids);
    }
  };
  private ChatFileMenuDialog mChatFileMenuDialog;

  private ChatPasswordMenuDialog mChatPasswordMenuDialog;
  private ContactPageAdapter.ContactPageAdapterListener mAdapterListener = new ContactPageAdapter.ContactPageAdapterListener() {
    @Override
    public void showNews(int element) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      VCheckNews.showNews(DialogFragment.this.getActivity(), element);
    }

    @Override
    public void askClickListener(String guid, int answer) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciAnswer, mVid);
      command.guid = guid;
      command.answer = answer;
      CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void authClickListener(String guid, int authorised) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      // Value 5 first puts the contact on the black list and is then sent as 3.
      if (authorised == 5) {
        VCContact.setBlackListMode(mVid, true);
        authorised = 3;
      }
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciAuth, mVid);
      vContactPageCommand.guid = guid;
      vContactPageCommand.auth = authorised;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }

    @Override
    public void downloadClickListener(String guid, String server_id, String creator_fs_id,  boolean manual_resume) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand command =
              new Command.VContactPageCommand(manual_resume ? Command.CommandId.ciDownloadAll : Command.CommandId.ciDownload, mVid);
      command.guid = guid;
      command.server_id = server_id;
      command.creator_fs_id = creator_fs_id;
      CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void cancelDownloadClickListener(String guid, String server_id, String creator_fs_id) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciCancelDownload, mVid);
      vContactPageCommand.guid = guid;
      vContactPageCommand.server_id = server_id;
      vContactPageCommand.creator_fs_id = creator_fs_id;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }

    @Override
    public void fileClickListener(VHistoryRecord record, String old_file_name, String file_name, String isEncrypted, String server_id, boolean forwardToExear) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      // A null file name or null encryption value makes the click do nothing.
      if (file_name == null || isEncrypted == null) {
        return;
      }
      // Images open in the image viewer. Other files are either decrypted into the decrypted-files
      // root with no target name, or opened after decryption.
      if (Utils.isImage(file_name)) {
        showContactImages(file_name, isEncrypted, server_id);
      } else {
        if (forwardToExear) {
          if (mVid != null) {
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(DialogFragment.this.getActivity()), null, isEncrypted, server_id, mVid);
          }
        } else {
          showDecryptedFile(file_name, isEncrypted, server_id, false);
        }
      }
    }

    @Override
    public void callClickListener(String destination, int command_code) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciCall, mVid);
      command.command_code = command_code;
      CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void onFileSend(String file_name, String is_encrypted, String server_id, boolean forwardToAll) {
      // forwardToAll is passed for both of the last two parameters.
      shareFile(file_name, is_encrypted, server_id, forwardToAll, forwardToAll);
    }

    @Override
    public void onFileSaveToGallery(String file_name, String is_encrypted, String server_id, boolean forwardToAll) {
      saveToGallery(file_name, is_encrypted, server_id, forwardToAll);
    }

    @Override
    public void onFileRemove(String is_encrypted, String server_id) {
      Utils.removeFile(DialogFragment.this.getActivity(), is_encrypted, server_id, mVid, false);
    }

    @Override
    public void onFileSaveAs(String file_name, String is_encrypted, String server_id, boolean forwardToAll) {
      saveAs(file_name, is_encrypted, server_id, forwardToAll);
    }

    @Override
    public void onForumJoin(String forum_id, String forum_access_code, String secret_id, String forum_name) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      mTryingJoinToForum = forum_id;
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciJoinForum, mVid);
      vContactPageCommand.forum_key = secret_id;
      vContactPageCommand.forum_id = forum_id;
      vContactPageCommand.forum_name = forum_name;
      vContactPageCommand.forum_access_code = forum_access_code;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }

    @Override
    public void openUrl(String url) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Utils.openBrowser(DialogFragment.this.getActivity().getApplicationContext(), url);
    }

    @Override
    public void copyToClipboard(String text) {
      Utils.copyToClipboard(getActivity(), text);
    }

    @Override
    public void addPasswordRecord(VPasswordManager.Record record) {
      Command.VContactCommand vCommand = new Command.VContactCommand(Command.CommandId.CiAddPasswordToPm, mVid);
      vCommand.password_record = record;
      CommandDispatcher.getInstance().sendCommand(vCommand);
    }

    @Override
    public void forwardFile(String file_name, String guid, final String is_encrypted) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Intent forwardIntent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
      forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      forwardIntent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.forward));
      forwardIntent.putExtra("SERVER_ID", is_encrypted);
      forwardIntent.putExtra("FILE_NAME", file_name);
      forwardIntent.putExtra("RECORD_GUID", guid);
      startActivityForResult(forwardIntent, 10);
    }

    @Override
    public void handleSelfProtocolLink(String link) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Intent intent = new Intent(getContext(), OpenContactActivity.class);
      intent.setData(Uri.parse(link));
      startActivity(intent);
    }

    @Override
    public void handleLink(final String url) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      // A tel: link opens the phone menu only when an account exists. Otherwise it falls through
      // to a plain ACTION_VIEW intent.
      if (url.startsWith("tel:") && VCAccount.getAccount() != null) {
        if (mDialogListener != null && mDialogListener.get() != null) {
          DialogFragment.this.hideKeyboard();
          // When the keyboard is open, showing the menu waits 300 ms so the keyboard can close
          // first. The flag is read when the task is posted.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              // The first four characters ("tel:") are dropped, so "tel:+123" becomes "+123".
              mDialogListener.get().showPhoneMenu(url.substring(4, url.length()));
            }
          }, mIsKeyboardVisible ? 300 : 0);
        }
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      }
    }

    @Override
    public void forwardAllClickListener(String icons) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.forward));
      intent.putExtra("FILES", icons);
      startActivityForResult(intent, 13);
    }

    @Override
    public void handleVMLink(String link) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Utils.openVideoMost(DialogFragment.this.getActivity(), link);
    }

    @Override
    public void avatarClicked(String to_vid) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      // Only a member of this forum's user list can be mentioned. Clicks on unknown or empty vids
      // are ignored.
      if (Utils.checkString(to_vid) && getContactPage() != null && getContactPage().forumUsers != null) {
        VForumUser user = null;
        for (VForumUser forumUser : getContactPage().forumUsers) {
          if (forumUser != null && to_vid.equals(forumUser.vid)) {
            user = forumUser;
            break;
          }
        }
        if (user != null) {
          VID vid = VID.fromString(user.vid);
          // The protocol is stripped before the vid is turned into text for insertion.
          vid.setProtocol(null);
          tryToInsertContact(vid.toString(true), user.nickname);
        }
      }
    }

    @Override
    public void resendClicked(VHistoryRecord record) {
      VCContactPage.resendMessage(mContact.vid, record);
    }

    @Override
    public void requestAuthorisationClicked(VHistoryRecord record) {
      VCContactPage.requestAuth(mContact.vid);
    }

    @Override
    public void onRecordClicked(VHistoryRecord record) {
      if (DialogFragment.this.isInCABMode() || record == null) {
        return;
      }
      mChatMessageMenuDialog = new ChatMessageMenuDialog();
      mChatMessageMenuDialog.setListener(mChatMessageMenuListener);
      // Ask and SMS records use their spannable presentation text. All other records use the
      // adapter's plain text.
      String string = record.type == VHistoryRecord.VTypeRecord.VAskRecord || record.type == VHistoryRecord.VTypeRecord.VSmsRecord ?
              record.getSpannablePresentContent(getContext(), true).toString() :
              mContactPageAdapter.recordToText(getActivity(), record, false);
      mChatMessageMenuDialog.bind(getContact(), record, string);
      mChatMessageMenuDialog.show(getActivity().getSupportFragmentManager(), "ChatMessageMenuDialog");
    }

    @Override
    public void showPasswordContextMenu(VHistoryRecord record) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      mChatPasswordMenuDialog = new ChatPasswordMenuDialog();
      mChatPasswordMenuDialog.setListener(mAdapterListener);
      mChatPasswordMenuDialog.bind(record.title, record.url, record.login, record.password);
      mChatPasswordMenuDialog.show(getActivity().getSupportFragmentManager(), "ChatPasswordMenuDialog");
    }

    @Override
    public void onForumOpen(String vid, String nick_name, String avatar_file, String default_status) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      ActivityController.getInstance().ShowContactPage(vid);
    }

    @Override
    public void showFileContextMenu(String file_name, String is_encrypted, String server_id, boolean forward_all, boolean forward_to_external) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      mChatFileMenuDialog = new ChatFileMenuDialog();
      // The file and password menus use the adapter listener, so their actions come back through
      // the callbacks in this class.
      mChatFileMenuDialog.setListener(mAdapterListener);
      mChatFileMenuDialog.bind(file_name, is_encrypted, server_id, forward_all, forward_to_external);
      mChatFileMenuDialog.show(getActivity().getSupportFragmentManager(), "ChatFileMenuDialog");
    }

    @Override
    public void loadMore() {
      DialogFragment.this.readMore();
    }

    @Override
    public void showHistory() {
      Intent intent = new Intent(getActivity(), HistoryActivity.class);
      intent.putExtra("vid", mVid);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getActivity().startActivity(intent);
    }

    @Override
    public void pauseDownloadClickListener(String guid, String server_id, String creator_fs_id) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciPauseDownload, mVid);
      vContactPageCommand.guid = guid;
      vContactPageCommand.server_id = server_id;
      vContactPageCommand.creator_fs_id = creator_fs_id;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }

    @Override
    public void continueDownloadClickListener(String guid, String server_id, String creator_fs_id) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      Command.VContactPageCommand vContactPageCommand =
              new Command.VContactPageCommand(Command.CommandId.ciContinueDownload, mVid);
      vContactPageCommand.guid = guid;
      vContactPageCommand.server_id = server_id;
      vContactPageCommand.creator_fs_id = creator_fs_id;
      CommandDispatcher.getInstance().sendCommand(vContactPageCommand);
    }


  };

  private Handler mPeerIsTypingMsgHandler = new Handler();
  /**
   * Starts open, so the first keystroke can send a typing notice.
   */
  private boolean mPeerIsTypingMsgDelayEnd = true;
  private final Runnable mPeerIsTypingMsgRefreshDone = new Runnable() {
    public void run() {
      // Runs after the posted delay and reopens the gate for the next typing notice.
      mPeerIsTypingMsgDelayEnd = true;
    }
  };
  private Handler mUpdateCallControlsHandler = new Handler();
  private Runnable mUpdateCallControlsRunnable = new Runnable() {
    @Override
    public void run() {
      int callsCount = VCCalls.getCallsCount();
      // The active-calls bar reflects all calls or a running media conference. It is updated
      // before the early return, so phone and news contacts update it too.
      if (callsCount > 0 || (DialogFragment.this.getContactPage() != null && DialogFragment.this.getContactPage().is_media_conference_running)) {
        mView.getActiveCalls().setVisibility(View.VISIBLE);
      } else {
        mView.getActiveCalls().setVisibility(View.GONE);
      }
      // Phone and news contacts have no call menu items to update.
      if (DialogFragment.this.getContact() == null || DialogFragment.this.getContact().is_phone || DialogFragment.this.getContact().is_news) {
        return;
      }
      boolean inCall = false;
      // Forums read the calling state from the contact; other contacts read it from the contact
      // page.
      if (DialogFragment.this.getContact().is_forum) {
        if (DialogFragment.this.getContact() != null) {
          inCall = DialogFragment.this.getContact().calling_mode;
        }
      } else {
        VContactPage contactPage = DialogFragment.this.getContactPage();
        if (contactPage != null) {
          inCall = contactPage.callingMode;
        }
      }
      // Visibility is changed only when it disagrees with the calling state.
      if (mContactCallItem != null && mContactCallItem.isVisible() == inCall) {
        mContactCallItem.setVisible(!inCall);
      }
      if (mContactFinishCallItem != null && mContactFinishCallItem.isVisible() != inCall) {
        mContactFinishCallItem.setVisible(inCall);
      }

      if (mContactVideoCallItem != null && mContactVideoCallItem.isVisible() == inCall) {
        // Video calls and conferences are offered only to simple contacts and only outside a call.
        mContactVideoCallItem.setVisible(!inCall && getContact().isSimpleContact());
      }

      if (mContactVoiceConferenceItem != null && mContactVoiceConferenceItem.isVisible() == inCall) {
        mContactVoiceConferenceItem.setVisible(!inCall && getContact().isSimpleContact());
      }

      if (mContactVideoConferenceItem != null && mContactVideoConferenceItem.isVisible() == inCall) {
        mContactVideoConferenceItem.setVisible(!inCall && getContact().isSimpleContact());
      }
    }
  };

  private VContactPage mContactPage = null;

  private DialogBottomSheetView.Listener mOnMoreItemClickListener = new DialogBottomSheetView.Listener() {
    @Override
    public void inviteUsersToChat() {
      inviteToChat();
    }

    @Override
    public void mentionMember() {
      doMention();
    }

    @Override
    public void showUsersList() {
      usersList();
    }

    @Override
    public void askQuestion() {
      Intent intent = new Intent(getActivity(), RecordEditorActivity.class);
      // Same setup as the actions-view "ask" entry, with request code 9.
      RecordEditorActivity.mRecord = null;
      RecordEditorActivity.mVid = null;
      intent.putExtra("ask_question", "ask_question");
      startActivityForResult(intent, 9);
    }

    @Override
    public void sendPhoneContact() {
      takePhoneContact();
    }

    @Override
    public void sendContact() {
      takeBelmeDexContact();
    }

    @Override
    public void showFiles() {
      showContactFiles();
    }

    @Override
    public void autoDeleteMessages() {
      mAutoDeleteMessagesActionsClickListener.onClick(null);
    }
  };


  private View.OnClickListener mFormatButtonsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // Buttons are matched by identity against the four format button fields.
      if (v == mButtonBold) {
        mView.getMessageView().pressBoldButton();
      } else if (v == mButtonItalic) {
        mView.getMessageView().pressItalicButton();
      } else if (v == mButtonUnderline) {
        mView.getMessageView().pressUnderlineButton();
      } else if (v == mButtonStrike) {
        mView.getMessageView().pressStrikeButton();
      }
    }

  };

  private VEditTextView.OnStateListener mEditorListener = new VEditTextView.OnStateListener() {
    @Override
    public void onFocusChanged(boolean focused) {

    }

    @Override
    public void onBoldStyleSet(boolean style) {
      if (mButtonBold != null) {
        mButtonBold.setSelected(style);
      }
    }

    @Override
    public void onItalicStyleSet(boolean style) {
      if (mButtonItalic != null) {
        mButtonItalic.setSelected(style);
      }
    }

    @Override
    public void onUnderlineStyleSet(boolean style) {
      if (mButtonUnderline != null) {
        mButtonUnderline.setSelected(style);
      }
    }

    @Override
    public void onStrikeStyleSet(boolean style) {
      if (mButtonStrike != null) {
        mButtonStrike.setSelected(style);
      }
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

    @Override
    public void onTextChanged(String text) {
      // A typing notice is sent only for non-empty text. The buttons are updated on every change.
      if (!text.isEmpty()) {
        sendPeerIsTyping();
      }
      updateButtons(Utils.checkString(text));
    }
  };

  /**
   * Implemented by the host. Opens menus and galleries that this fragment does not show itself.
   */
  public interface DialogListener {
    void showPhoneMenu(String phone);

    void showContactMenu(String vid);

    void showVideoGallery(String vid);

  }

}
