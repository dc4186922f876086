package com.belmedex.client.fragments;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.Const.Status;
import com.belmedex.client.CoreEntityActivityInterface;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.ContactSecurityActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.FileManagerActivity;
import com.belmedex.client.activities.FileOpenDialogActivity;
import com.belmedex.client.activities.FileSaveDialogActivity;
import com.belmedex.client.activities.GalleryImageEditorActivity;
import com.belmedex.client.activities.GalleryPhotosBrowserActivity;
import com.belmedex.client.activities.GroupChatInfoActivity;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.activities.OpenContactActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.activities.RecordInfoActivity;
import com.belmedex.client.activities.VideoEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.dialogs.BurningModeDialog;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatMessageMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VAudioRecorder;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.utils.AnimationUtils;
import com.belmedex.client.utils.Dialogs;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.GmsUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCContactPage;
import com.belmedex.client.utils.core.VCHistoryView;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.BotMessageKeyboardView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;
import com.belmedex.client.widgets.DialerPadWidget;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for showing Dialogs
 */
public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener, Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    private static final boolean D = false;
    private static final String LOG_TAG = "DialogFragment";
    /**
     * Keys for the saved-state bundle. onSaveInstanceState and onCreateView write and read these
     * same keys as string literals rather than through the constants, so changing a key here also
     * means changing the literal in both of those methods.
     */
    private static final String IS_CPACTIONS_VISIBLE = "is_cpactions_visible";
    private static final String IS_SMILES_VISIBLE = "is_smiles_visible";
    private static final String IS_KEYBOARD_VISIBLE = "is_keyboard_visible";
    private static final String IS_AUDIORECORDER_VISIBLE = "is_audio_recorder_visible";
    private static final String LAST_VID = "last_vid";
    private static final String LAST_EVENT_VER = "last_event_ver";
    private static final String READ_EVENT_VER = "read_event_ver";
    private static final String LAST_VISIBLE_RECORD_GUID = "last_visible_record_guid";
    private static final String LAST_VISIBLE_RECORD_POSITION = "last_visible_record_position";
    private static final String LAST_RECORD_GUID = "last_record_guid";
    private static final String CLOSABLE = "closable";
    //request codes
    private static final int INVITE_TO_CHAT = 8;
    /**
     * Activity request codes for startActivityForResult. onActivityResult tells results apart only
     * by these values, so each one it switches on must stay unique within this group.
     * REQUEST_VIDEO_GALLERY_PERMISSIONS and REQUEST_VIDEO_PERMISSIONS are the exception: they are
     * passed to ActivityCompat.requestPermissions, not to startActivityForResult.
     */
    public static final int GET_CONTACT_DIALOG_REQUEST_CODE = 6;
    private static final int REQUEST_PLACE_PICKER = 7;
    private static final int TAKE_PHONECONTACT_REQUEST_CODE = 5;
    private static final int TAKE_PICTURE_REQUEST_CODE = 4;
    private static final int FORWARD_DIALOG_REQUEST_CODE = 10;
    private static final int ASK_QUESTION_REQUEST = 9;
    private static final int SAVE_DIALOG_REQUEST_CODE = 1;
    private static final int SEND_EDITED_PHOTO_REQUEST_CODE = 11;
    private static final int FORUM_USERS = 12;
    private static final int FORWARD_ALL_DIALOG_REQUEST_CODE = 13;
    private static final int MENTION_MEMBER = 14;
    private static final int FORWARD_RECORDS_REQUEST_CODE = 15;
    private static final int REQUEST_VIDEO_GALLERY_PERMISSIONS = 16;
    private static final int REQUEST_VIDEO_PERMISSIONS = 17;
    private static final int VIDEO_CAPTURE_REQUEST = 18;
    private static final int TAKE_FILE_REQUEST_CODE = 3;
    private static final int TAKE_PHOTO_REQUEST_CODE = 2;
    /**
     * Milliseconds onResume waits before running resumePrivate when VEnvironment.isPhone() is
     * false. On phones the runnable runs synchronously inside onResume.
     */
    private static final int RESUME_DELAY = 200;
    /**
     * Milliseconds the floating date label stays up after scrolling goes idle before
     * mHideDateRunnable slides it away. Any new scroll before then cancels the pending hide.
     */
    private static final int HIDE_DATE_DELAY = 900;
    private static final int MIN_EDITOR_LINES = 1;
    private static final int MAX_EDITOR_LINES = 5;
    private static final String CURRENT_PHOTO_PATH = "current_photo_path";
    /**
     * Every entry must be granted, as checked by hasPermissionsGranted, before captureVideo starts
     * the camera. Otherwise captureVideo requests them under REQUEST_VIDEO_PERMISSIONS instead.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Storage-only set that sendVideo checks before asking the host to open the video gallery.
     */
    private static final String[] VIDEO_GALLERY_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    //delay in milliseconds for showing typing message
    private static int PEER_IS_TYPING_MSG_DELAY = 2000;
    /**
     * Built by phoneContacts only when the picked phone contact has more than one number. It is
     * dismissed by mOnPhoneClickListener after a choice and by onPause.
     */
    private AlertDialog mPhoneSelectionDialog;
    /**
     * Vids waiting to be inserted into the editor as contact mentions. They are held here while
     * the fragment is not resumed, then consumed and set back to null by tryToInsertContacts or
     * resumePrivate.
     */
    public ArrayList<String> mContactsToInsert;
    /**
     * Display name of the picked phone contact. It is used both as the title of the number
     * selection dialog and as the text written before the chosen number.
     */
    public String mSelectPhoneDialogTitle;
    /**
     * Numbers read from the contacts provider for TAKE_PHONECONTACT_REQUEST_CODE. phoneContacts
     * consumes them on the next resume and then sets this field to null, so they are inserted only
     * once.
     */
    public ArrayList<PhoneListAdapter.Phone> mPhoneNumbers;
    /**
     * A single pending mention, the one-contact counterpart of mContactsToInsert, filled by
     * tryToInsertContact and consumed the same way.
     */
    public String mNickToInsert, mVidToInsert;
    /**
     * Last blacklist flag drawn in the toolbar. Together with mLastStatus, mLastNickname and
     * mLastLogin it lets updateStatusInfo skip redrawing when nothing changed.
     */
    private boolean mLastIsInBlacklist;
    private DialerPadWidget mDialerPad;
    /**
     * mAvatarLoader is taken from the host activity in onStart and is only given and removed a
     * listener here. The chat avatar and file preview loaders are created in onCreate and
     * destroyed in onDestroy.
     */
    private ImageLoader mAvatarLoader, mChatAvatarLoader, mFilePreviewLoader;
    /**
     * Output path returned by Utils.takePhoto. It is kept across recreation through the saved
     * state, read back for TAKE_PHOTO_REQUEST_CODE, and then set to an empty string.
     */
    private String mCurrentPhotoPath;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Lazily inflated by toggleAudioRecorderPopup and added to mViewContainer. setContact removes
     * it and sets it to null when the conversation changes.
     */
    private AudioRecorderView mAudioRecorderView;
    /**
     * Fed every touch on the list by onInterceptTouchEvent. Its RecyclerViewOnGestureListener
     * enters selection mode on long press and toggles selections on taps.
     */
    private GestureDetectorCompat mGestureDetector;
    /**
     * Pixel size for the toolbar letter tile, read from toolbar_contact_avatar_width in
     * trySetUpActionBarHeader.
     */
    private int mAvatarSize;
    private TextView mDataNotEncryptedText;
    private Toolbar mActionBarToolbar;
    private ImageView mToolbarAvatarView, mToolbarNavigationView;
    private TextView mToolbarLoginTextView, mToolbarNicknameTextView, mDateView;
    /**
     * Path of the temporary file the camera is asked to record into. It is reset to null at the
     * start of each captureVideo call and read back for VIDEO_CAPTURE_REQUEST.
     */
    private String mVideoFilePath;
    /**
     * Menu items for the toolbar menu
     */
    private MenuItem mShowDeletedRecordsItem, mContactInfoItem, mContactCallItem, mContactFinishCallItem, mContactVideoCallItem, mPhoneCallItem, mPhoneDialerItem,
            mContactSecurityItem, mContactNotificationsItem, mMessagesBurningItem, mShowHistoryItem, mClearDialogItem, mDeleteHistoryItem,
            mContactVoiceConferenceItem, mContactVideoConferenceItem, mGroupChatUserListItem, mGroupChatInviteItem;
    /**
     * Contextual action bar items, created in initToolbarsMenu and matched by reference in
     * cabListener. They stay null until mInitToolbarsMenuRunnable has run.
     */
    private MenuItem mCABInfoItem, mCABCopyItem, mCABQuoteItem, mCABForwardItem, mCABAddReminderItem, mCABEditItem, mCABDeleteItem;
    /**
     * Created first in onCreateView and replaced by a new instance in each openContact. Every new
     * instance needs its listener and both image loaders set again, which openContact does before
     * attaching it.
     */
    private ContactPageAdapter mContactPageAdapter;
    /**
     * mFileName is the source path that saveFileTo copies once the save dialog returns a folder.
     * mFileNameForGallery keeps the path across a storage permission request, so the permission
     * callback can finish the gallery save.
     */
    private String mFileName, mFileNameForGallery;
    private View mStatusView;
    /**
     * The send and voice-mail buttons are shown alternately by updateButtons, depending on whether
     * the editor holds text.
     */
    private ImageView mVoiceMailButton, mSmileButton, mSendButton, mButtonBold, mButtonItalic, mButtonUnderline, mButtonStrike;
    /**
     * Lazily inflated by toggleCPActionsPopup. Its buttons are pruned by updateCPActions to fit
     * the contact type.
     */
    private ContactPageActionsView mCPActionsView;
    private ImageView mCPActionsButton, mFormatButton;
    /**
     * Container that the smiles, actions, audio recorder, dialer pad and bot keyboard views are
     * added to as children.
     */
    private FrameLayout mViewContainer;
    private RecyclerView mContactPageRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private Toolbar mCABToolbar;//CAB is a Contextual Action Bar
    private SmilesView mSmilesView;
    private KBListenerLayout mKBListenerLayout;
    private BotMessageKeyboardView mBotMessageKeyboardView;
    /**
     * Dialog view
     */
    private DialogFragmentView mView;
    /**
     * A WeakReference, so the host listener can be collected independently of this fragment.
     * Callers check both the reference and get() for null before posting work to it.
     */
    private WeakReference<DialogListener> mDialogListener;
    private ChatFileMenuDialog mChatFileMenuDialog; // send file dialog menu
    private ChatMessageMenuDialog mChatMessageMenuDialog;
    private NotificationsDialog mNotificationsDialog;
    private ChatPasswordMenuDialog mChatPasswordMenuDialog;
    /**
     * Cached contact for mVid, filled lazily by getContact. onDataChange refreshes it when the
     * contact list changes, and openContact and resumePrivate reload it.
     */
    private VContactList.ContactItem mContact;
    /**
     * Forum id of a pending join request. onDataChange refreshes the list once the contact list
     * contains this id and then clears it. onStop also clears it.
     */
    private String mTryingJoinToForum;
    /**
     * Chooses between the close icon and the back arrow for the toolbar navigation view.
     */
    private boolean mClosable;
    /**
     * Baseline for the "new events" counter. It is set to the contact's last_event_ver minus one
     * when the scroll-down button first appears. For example, last_event_ver 40 gives 39, and a
     * later last_event_ver of 43 makes addRecord show 43 - 39 = 4.
     */
    private int mReadEventVer;

    /**
     * Set once resumePrivate has started. onPause reads it: while it is false the resume work is
     * still only scheduled, so onPause cancels it and skips saving state.
     */
    private boolean mInResumePrivate;

    /**
     * Callbacks into the host that open screens outside this fragment. showPhoneMenu receives the
     * number taken from a tel: link rather than a contact id.
     */
    public interface DialogListener {
        void showVideoGallery(String vid);

        void showContactMenu(String vid);

        void showPhoneMenu(String vid);
    }

  /**
   * Id of the conversation shown. The value "News" makes getContact and getContactPage read from
   * VCheckNews instead of the contact list and page store.
   */
  private String mVid = "";
  /**
   * Read and last event versions restored from saved state. openContact and resumePrivate copy
   * them into the adapter only when both are above zero.
   */
  private int mContactReadEventVer = -1;
  private int mContactLastEventVer = -1;
  /**
   * Adapter position of the last visible row when state was last saved, or -1 when unknown.
   * resumePrivate restores the scroll position only when it is above 1.
   */
  private int mLastVisiblePosition = -1;
  private String mLastVisibleRecordGuid = "";
  private String mLastRecordGuid = "";
  /**
   * True until the user scrolls. While it is true, prepended history scrolls to unread messages or
   * the end, and resumePrivate scrolls to the newest record instead of showing the scroll-down
   * button.
   */
  private boolean mScrollToEnd = true;
  /**
   * Panel flags. The toggle methods set one of the smiles, actions and audio recorder flags and
   * clear the other two, and beforeKeyboard clears all three when the keyboard opens, so at most
   * one panel is flagged at a time.
   */
  private boolean mIsCPActionsVisible = false;
  private boolean mIsCPActionsRotated = false;
  private boolean mIsSmilesVisible = false;
  private boolean mIsKeyboardVisible = false;
  private boolean mIsAudioRecorderVisible = false;
  /**
   * Reloads the toolbar avatar when the avatar loader reports a newly cached image for this
   * conversation's vid. Images for other vids are ignored.
   */
  private ImageLoader.OnImageLoadedListener mImageAddedToCache =  new ImageLoader.OnImageLoadedListener() {
    @Override
    public void imageAddedToCache(String vid) {
      if (mVid != null && mVid.equals(vid)) {
        VContactList.ContactItem contact = getContact();
        if (contact != null) {
          loadAvatar(mToolbarAvatarView, contact.vid, contact.private_avatar_exists);
        }
      }
    }
  };

  private Handler mInitToolbarsMenuHandler = new Handler();
  private boolean mIsMenuInitialized = false;
  /**
   * Posted from onCreateView, so the toolbar items are added after the view tree is built. Until
   * it runs, mIsMenuInitialized stays false, and updateOptionsMenu and updateMediaConferenceButton
   * return without touching the still-null items.
   */
  private Runnable mInitToolbarsMenuRunnable = new Runnable() {
    @Override
    public void run() {
      initToolbarsMenu();
      // The flag must be set before updateOptionsMenu is called, because that method returns at
      // once while it is false.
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

  private final int REQUEST_FOR_AUDIO_CONF_PERMISSIONS = 10;
  private final int REQUEST_FOR_VIDEO_CONF_PERMISSIONS = 11;
  private final int REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS = 12;
  private final int REQUEST_GALLERY_STORAGE_PERMISSIONS = 13;
  /**
   * Distance in pixels the date label slides. It is computed once on the first non-idle scroll as
   * Android.sActionBarSize + 16.
   */
  float pos = 0;
  private Handler mHideDateHandler = new Handler();
  /**
   * Slides the date label back by pos and fades it out. On API levels below HONEYCOMB_MR1, where
   * View.animate() is not available, it just hides the label.
   */
  private Runnable mHideDateRunnable = new Runnable() {
    @Override
    public void run() {
      if (mDateView != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
          mDateView.animate().translationY(- pos).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              // Visibility becomes GONE only when the animation ends, so the fade stays visible
              // while it runs.
              mDateView.setVisibility(View.GONE);
            }
          });
        } else {
          mDateView.setVisibility(View.GONE);
        }
      }
    }
  };

  /**
   * Drives the floating date label and the scroll-down button. Any scroll state change clears
   * mScrollToEnd, so once the user has touched the list, newly loaded history no longer forces a
   * jump to the end.
   */
  private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      mScrollToEnd = false;
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        // Idle schedules the hide. The other states show the label below, but only when it already
        // has text.
        mHideDateHandler.postDelayed(mHideDateRunnable, HIDE_DATE_DELAY);
      } else {
        // pos is computed lazily because Android.sActionBarSize is read at the first scroll, not
        // at construction.
        if (pos == 0) {
          pos = Android.sActionBarSize;
          pos += 16;
        }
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
          // Cancelling the pending hide keeps the label up while scrolling continues after a short
          // idle moment.
          mHideDateHandler.removeCallbacks(mHideDateRunnable);
        }
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mContactPageRecyclerView.getLayoutManager();
      int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
      // Moving up with the first visible row at position 20 or less asks for older records.
      // readMore ignores the call while a load is already running, so repeated scroll events do
      // not stack requests.
      if (dy < 0) { // scrolling up
        if (firstVisibleItemPosition <= 20) {
          readMore();
        }
      }

      int lastVisibleItemIndex = linearLayoutManager.findLastVisibleItemPosition();
      if (mContactPageAdapter != null) {
        // Record index is adapter position minus one throughout this class, as in
        // updateRecyclerViewState, getLastVisibleGUID and the context menu, while resumePrivate
        // adds one to go back.
        VHistoryRecord item = mContactPageAdapter.getRecordByIndex(firstVisibleItemPosition - 1);
        if (item != null && item.date_dd_mm_y != null) {
          CharSequence s = mDateView.getText();
          // The label text is set only when it changes, avoiding a relayout on every scroll pixel.
          if (!item.date_dd_mm_y.equals(s)) {
            mDateView.setText(item.date_dd_mm_y);
          }
        }

        // Reaching the last adapter item hides the scroll-down button.
        if (lastVisibleItemIndex >= mContactPageAdapter.getItemCount() - 1) {
          mView.hideScrollDownButton();
        } else {
          // mReadEventVer is captured only on the transition from hidden to shown, so the
          // new-events count in addRecord counts from the moment the user left the bottom.
          if (!mView.isScrollDownButtonVisible() && getContact() != null) {
            mReadEventVer = getContact().last_event_ver - 1;
          }
          mView.showScrollDownButton();
        }
      }
    }
  };

  /**
   * Handles the contextual action bar. Edit, Copy, Quote, Info and fallback items end selection
   * mode at once. Forward leaves it open until forwardRecordsTo runs on the activity result, and
   * Delete ends it only when the confirmation is accepted.
   */
  Toolbar.OnMenuItemClickListener cabListener = new Toolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      if (item == null) {
        return false;
      }
      if (mCABEditItem.equals(item)) {
        // Edit acts only when exactly one record is selected. An incoming record shows a toast and
        // returns false without leaving selection mode.
        if (mContactPageAdapter != null && mContactPageAdapter.getSelectedItemCount() == 1 && mContactPageAdapter.getSelectedRecords() != null) {
          VHistoryRecord record = mContactPageAdapter.getSelectedRecords().iterator().next();
          if (record != null) {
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
        // The selected guids go to the contact picker. The selection stays visible until the
        // result arrives.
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
      // Toggles between the single format button and the row of bold, italic, underline and strike
      // buttons.
      setButtonsVisible(!isButtonsVisible());
    }
  };
  private Handler mUpdateMembersHandler = new Handler();
  /**
   * Builds the group chat subtitle from the member count. When page.membersCount already equals
   * the current count, the cached page.membersTitle is reused; -1 means nothing is cached yet.
   */
  private Runnable mUpdateMembersRunnable = new Runnable() {
    @Override
    public void run() {
      VContactPage page = DialogFragment.this.getContactPage();
      if (page != null && DialogFragment.this.getContact() != null && DialogFragment.this.getContact().is_forum) {
        // A null forumUsers list counts as zero members.
        int members = page.forumUsers == null ? 0 : page.forumUsers.size();
        String membersTitle;
        if (page.membersCount != -1 && page.membersCount == members) {
          membersTitle = page.membersTitle;
        } else {
          // Worked cases: 1 gives last digit 1 and chat_member_d. 3 gives chat_members_2_3_4_d. 13
          // has last digit 3 but falls in 10..20, so chat_members_d. 22 gives last digit 2 and
          // chat_members_2_3_4_d. 0 and 25 give chat_members_d.
          int pluralForm = members;
          if (pluralForm >= 10) {
            pluralForm = pluralForm % 10;
          }
          int lastDigit = pluralForm;
          if (lastDigit > 4 || lastDigit == 0 || (members >= 10 && members <= 20)) {
            pluralForm = R.string.chat_members_d;
          } else {
            if (lastDigit > 1) {
              pluralForm = R.string.chat_members_2_3_4_d;
            } else {
              pluralForm = R.string.chat_member_d;
            }
          }
          // After this branch, pluralForm holds a string resource id, not a count. It is formatted
          // with the real member count.
          membersTitle = String.format(Locale.getDefault(), getString(pluralForm), members);
          // The title and count are cached on the shared page object, so later runs with the same
          // count skip the formatting.
          page.membersTitle = membersTitle;
          page.membersCount = members;
        }
        setLogin(membersTitle);
      }
    }
  };
  /**
   * Buttons of the expandable actions panel. Each maps onto the same method the toolbar or bottom
   * sheet uses, so the behaviour is the same from every entry point.
   */
  ContactPageActionsView.OnContactPageButtonClickListener mCPActionsListener = new ContactPageActionsView.OnContactPageButtonClickListener() {
    @Override
    public void onMessagesBurning() {
      // The listener ignores its View argument, so passing null is enough to reuse it.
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
      // result comes back with ASK_QUESTION_REQUEST.
      RecordEditorActivity.mRecord = null;
      RecordEditorActivity.mVid = null;
      intent.putExtra("ask_question", "ask_question");
      startActivityForResult(intent, ASK_QUESTION_REQUEST);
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
  /**
   * When burning is enabled globally, the account security screen opens instead of the per-contact
   * dialog. Otherwise BurningModeDialog reports a period, where 0 turns burning off and any other
   * value turns it on with that period.
   */
  private View.OnClickListener mAutoDeleteMessagesActionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (Utils.isGlobalMessagesBurningEnabled()) {
        VAccountSecurity.showAccountSecurity();

      } else {

        BurningModeDialog burningModeDialog = new BurningModeDialog();
        burningModeDialog.setContact(getContact(), false);
        burningModeDialog.setListener(new BurningModeDialog.OnBurningModeSetListener() {
          @Override
          public void updateBurningPeriod(int period) {
            setBurningMode(period != 0, period);
          }
        });
        burningModeDialog.show(getActivity().getSupportFragmentManager(), "BurningModeDialog");
      }
    }
  };
  private Handler mResumeHandler = new Handler();
  /**
   * Sets mInResumePrivate before resumePrivate runs, so an onPause arriving after this point saves
   * state instead of just cancelling.
   */
  private Runnable mResumeRunnable = new Runnable() {
    @Override
    public void run() {
      mInResumePrivate = true;
      resumePrivate();
    }
  };

  /**
   * Unread index captured by scrollToUnreadMessages for its delayed runnable. It is -1 until the
   * first time an unread index is found.
   */
  private int indexToScroll = -1;
  /**
   * Inserts "<display name> [<number>] " into the editor for the tapped number. The dialog is
   * dismissed even when the tapped item is not a phone entry.
   */
  private AdapterView.OnItemClickListener mOnPhoneClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (parent instanceof ListView) {
        ListView listView = (ListView) parent;
        if (listView.getAdapter() instanceof PhoneListAdapter) {
          PhoneListAdapter adapter = ((PhoneListAdapter)listView.getAdapter());
          PhoneListAdapter.Phone phone = adapter.getItem(position);
          if (phone != null) {
            insertMessageText(mSelectPhoneDialogTitle + " [" +
                    phone.mNumber + "] ");

          }
        }
      }
      if (mPhoneSelectionDialog != null) {
        mPhoneSelectionDialog.dismiss();
      }
    }
  };
  /**
   * Last subtitle shown. setLogin compares against it so repeated calls with the same text do not
   * restart the expand or collapse animation.
   */
  private CharSequence mPreviousLogin = "";
  private int mLastStatus = -1;
  private String mLastNickname = "";
  private String mLastLogin = "";

  /**
   * Fragments need a public no-argument constructor. newInstance fills mVid and the other fields
   * directly instead of through arguments, so after the system recreates the fragment mVid is back
   * to "" and onCreateView restores it from the saved state.
   */
  public DialogFragment() {
  }

  /**
   * Feeds records from the news checker through addRecord, the same path as ciAddRecord commands.
   * It is registered in openContact and removed in closeContact and onDestroy.
   */
  private VCheckNews.Listener mNewsListener = new VCheckNews.Listener() {
    @Override
    public void onNewsReceived(final VHistoryRecord record) {
      DialogFragment.this.addRecord(record);
    }
    @Override
    public void onRecentContactChanged(VContactList.ContactItem contact) {
    }
  };
  /**
   * Opens the host's contact menu after hiding the keyboard. The 300 ms delay applies only when
   * mIsKeyboardVisible is set.
   */
  private View.OnClickListener mCPActionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mDialogListener != null && mDialogListener.get() != null) {
        // The haptic feedback fires before the delay, so the press is acknowledged even while the
        // menu waits for the keyboard.
        mCPActionsButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        DialogFragment.this.hideKeyboard();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            mDialogListener.get().showContactMenu(mVid);
          }
        }, mIsKeyboardVisible ? 300 : 0);
      }
    }
  };

  /**
   * Each dial pad key sends a ciAnswer command for this conversation with the key caption in
   * dialer_button_code.
   */
  private DialerPadWidget.ViewListener mDialerPadListener = new DialerPadWidget.ViewListener() {

    @Override
    public void onButtonPressed(String caption) {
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
  /**
   * Actions from the single-record popup menu opened by onRecordClicked. Forward and delete act on
   * this record plus any records still selected in the adapter.
   */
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

      // Bot records copy their bot text instead of the rendered record. An incoming bot message
      // copies its message text, an outgoing reply copies the localized "you pressed the button"
      // text followed by the quoted button caption, and any other record copies the recordToText
      // result.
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
      ArrayList<String> guids = getSelectedRecordsArray();
      guids.add(record.guid);
      doDeleteRecords(guids);
    }
  };
  /**
   * Callbacks from list rows. Most return immediately while the contextual action bar is visible,
   * so taps in selection mode only change the selection.
   */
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
      // An authorisation value of 5 first puts the contact in blacklist mode and is then sent as
      // 3.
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
      // Both the file name and the encrypted name are needed by every branch below, so a missing
      // one stops the click.
      if (file_name == null || isEncrypted == null) {
        return;
      }
      // Plain images open in the image viewer. Other files are either decrypted into the decrypted-files
      // root with no target name, or opened after decryption.
      if (Utils.isImage(file_name) && !forwardToExear) {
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
      // forwardToAll is passed both as export_required and as external. When it is true, the file
      // is first decrypted with tag mVid + "_share", and dispatchCommand calls shareFile again
      // with export_required false once ciFileDecrypted arrives.
      shareFile(file_name, is_encrypted, server_id, forwardToAll, forwardToAll);
    }

    @Override
    public void onFileSaveToGallery(String file_name, String is_encrypted, String server_id, boolean forwardToAll) {
      // When forwardToAll is true the file is decrypted first and saved through the mVid +
      // "_gallery" branch of dispatchCommand. Otherwise the path is saved directly.
      saveToGallery(file_name, is_encrypted, server_id, forwardToAll);
    }

    @Override
    public void onFileRemove(String is_encrypted, String server_id) {
      Utils.removeFile(DialogFragment.this.getActivity(), is_encrypted, server_id, mVid, false);
    }

    @Override
    public void onFileSaveAs(String file_name, String is_encrypted, String server_id, boolean forwardToAll) {
      // Same two-step scheme as sharing, using the mVid + "_saveas" tag when decryption is needed.
      saveAs(file_name, is_encrypted, server_id, forwardToAll);
    }

    @Override
    public void onForumJoin(String forum_id, String forum_access_code, String secret_id, String forum_name) {
      if (DialogFragment.this.isInCABMode()) {
        return;
      }
      // Remembered so onDataChange can refresh the list once the forum appears in the contact
      // list, changing how the join row is drawn.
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
      startActivityForResult(forwardIntent, FORWARD_DIALOG_REQUEST_CODE);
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
      // tel: links go to the host's phone menu when an account exists. The number is the text
      // after the four-character prefix, so "tel:12345" becomes "12345". Any other link opens with
      // ACTION_VIEW.
      if (url.startsWith("tel:") && VCAccount.getAccount() != null) {
        if (mDialogListener != null && mDialogListener.get() != null) {
          DialogFragment.this.hideKeyboard();
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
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
      startActivityForResult(intent, FORWARD_ALL_DIALOG_REQUEST_CODE);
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
      // Finds the forum user whose vid matches the tapped avatar and inserts a mention of them,
      // using their forum nickname and the vid without its protocol part.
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

    // Opens the per-record menu. Ask and SMS records show their spannable content as plain text,
    // and other types show recordToText output.
    @Override
    public void onRecordClicked(VHistoryRecord record) {
      if (DialogFragment.this.isInCABMode() || record == null) {
        return;
      }
      mChatMessageMenuDialog = new ChatMessageMenuDialog();
      mChatMessageMenuDialog.setListener(mChatMessageMenuListener);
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
      // The menu reports back through mAdapterListener itself. onCreateView sets the listener
      // again on a restored dialog found by its tag, because a dialog recreated by the fragment
      // manager comes back without it.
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
      // Same reattachment scheme as the password menu, keyed by the "ChatFileMenuDialog" tag.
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
      // Unlike the outer showHistory, which goes through ActivityController, this opens
      // HistoryActivity directly with new-task, clear-top and reorder-to-front flags.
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
   * Throttle for typing notifications. sendPeerIsTyping clears it when it sends, and
   * mPeerIsTypingMsgRefreshDone sets it again PEER_IS_TYPING_MSG_DELAY ms later. For example,
   * keystrokes at 0, 500 and 2100 ms send at 0 and 2100 only.
   */
  private boolean mPeerIsTypingMsgDelayEnd = true;
  private final Runnable mPeerIsTypingMsgRefreshDone = new Runnable() {
    public void run() {
      mPeerIsTypingMsgDelayEnd = true;
    }
  };
  private Handler mUpdateCallControlsHandler = new Handler();
  /**
   * Runs debounced by updateCallControls. It shows the active-calls bar when any call exists or a
   * media conference runs on this page, then toggles the call items for contacts that are neither
   * phone nor news entries.
   */
  private Runnable mUpdateCallControlsRunnable = new Runnable() {
    @Override
    public void run() {
      int callsCount = VCCalls.getCallsCount();
      if (callsCount > 0 || (DialogFragment.this.getContactPage() != null && DialogFragment.this.getContactPage().is_media_conference_running)) {
        mView.getActiveCalls().setVisibility(View.VISIBLE);
      } else {
        mView.getActiveCalls().setVisibility(View.GONE);
      }
      if (DialogFragment.this.getContact() == null || DialogFragment.this.getContact().is_phone || DialogFragment.this.getContact().is_news) {
        return;
      }
      boolean inCall = false;
      // Group chats read calling mode from the contact item, and other contacts read it from the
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
      // Each item is changed only when its current visibility disagrees with the call state. For
      // example, a visible call item while inCall is true is hidden, and nothing is touched when
      // it is already hidden.
      if (mContactCallItem != null && mContactCallItem.isVisible() == inCall) {
        mContactCallItem.setVisible(!inCall);
      }
      if (mContactFinishCallItem != null && mContactFinishCallItem.isVisible() != inCall) {
        mContactFinishCallItem.setVisible(inCall);
      }

      if (mContactVideoCallItem != null && mContactVideoCallItem.isVisible() == inCall) {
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

  /**
   * Cached page for mVid, filled lazily by getContactPage. It is set to null wherever mVid changes
   * or a conversation is opened, so the next read fetches the right page.
   */
  private VContactPage mContactPage = null;

  /**
   * Entries of the bottom sheet, handed out by getOnMoreItemClickListener. They route to the same
   * methods as the actions panel.
   */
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
      // Same setup as the actions-view "ask" entry, with the same request code.
      RecordEditorActivity.mRecord = null;
      RecordEditorActivity.mVid = null;
      intent.putExtra("ask_question", "ask_question");
      startActivityForResult(intent, ASK_QUESTION_REQUEST);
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


  /**
   * Format buttons only forward the press to the editor. The editor reports the resulting style
   * back through mEditorListener, which sets each button's selected state.
   */
  private View.OnClickListener mFormatButtonsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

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
      // Any non-empty text asks to send a typing notification, which sendPeerIsTyping throttles.
      // The send and voice-mail buttons switch on Utils.checkString of the text.
      if (!text.isEmpty()) {
        sendPeerIsTyping();
      }
      updateButtons(Utils.checkString(text));
    }
  };

    /**
     * Looks up the contact when the fragment is created, from VCheckNews for "News" and from the
     * contact list otherwise. mContactPage is left null so the page is fetched on first use.
     */
    public static DialogFragment newInstance(String vid, boolean closable) {
        DialogFragment fragment = new DialogFragment();
        fragment.mVid = vid;
        fragment.mContactPage = null;
        if ("News".equals(vid)) {
            fragment.mContact = VDataStore.getInstance().obtainObject(VCheckNews.class).getRecentContact();
        } else {
            fragment.mContact = VDataStore.getInstance().obtainObject(VContactList.class).getContact(vid);
        }
        fragment.mClosable = closable;
        return fragment;
    }

    public void setDialogListener(DialogListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener itself for it to
        // stay reachable.
        mDialogListener = new WeakReference<>(listener);
    }

    public void doEditVideo(GalleryItemData itemData) {
        Intent intent = new Intent(getActivity(), VideoEditorActivity.class);
        intent.putExtra(
                "video_file_path", itemData.filePath);

        intent.putExtra("video_receiver", mVid);
        startActivity(intent);
    }

    private void requestVideoPermissions() {
        ActivityCompat.requestPermissions(getActivity(),
                VIDEO_PERMISSIONS,
                REQUEST_VIDEO_PERMISSIONS);
    };

    /**
     * Clears the previous path first, so a failed file creation leaves mVideoFilePath null and
     * onActivityResult skips the editor.
     */
    public void captureVideo() {
        mVideoFilePath = null;
        if (hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            File file= FilesUtils.getTmpOutputMediaFile(2, getActivity());
            if (null != file) {
                mVideoFilePath = file.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // From Android 7 file: URIs may not be handed to other apps, so a FileProvider
                // content URI with a read grant is used. The authority string must match the
                // provider declared in the app manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            "com.belmedex.client",
                            file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                }
                // VIDEO_CAPTURE_REQUEST and REQUEST_VIDEO_PERMISSIONS are how the results of this
                // capture and its permission request are told apart.
                startActivityForResult(intent, VIDEO_CAPTURE_REQUEST);
            }
        } else {
            requestVideoPermissions();
        }
    }

    public String getVIDStr() {
        return mVid;
    }

    public void setScrollToEnd(boolean scrollToEnd) {
        mScrollToEnd = scrollToEnd;
    }

    /**
     * The icon is refreshed immediately, so changing the flag on a visible fragment updates the
     * toolbar.
     */
    public void setClosable(boolean closable) {
        mClosable = closable;
        updateToolbarIcon();
    }


    private void sendVideo() {
        // Without storage permission the request is made under REQUEST_VIDEO_GALLERY_PERMISSIONS
        // and the gallery is not opened on this call.
        if (!hasPermissionsGranted(VIDEO_GALLERY_PERMISSIONS)) {

            ActivityCompat.requestPermissions(getActivity(), VIDEO_GALLERY_PERMISSIONS, REQUEST_VIDEO_GALLERY_PERMISSIONS);
            return;
        }


        if (!(mDialogListener == null) && !(mDialogListener.get() == null)) {

            mCPActionsButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            hideKeyboard();
            Handler h = new Handler();
            // Give the keyboard time to hide before opening the gallery
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDialogListener.get().showVideoGallery(mVid);
                }
            }, mIsKeyboardVisible ? 300L : 0);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Display metrics sized from the default display feed the preview loader. Both loaders
        // fade images in when they are created.
        super.onCreate(savedInstanceState);
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mChatAvatarLoader = ImageLoaderUtils.createChatAvatarThumbLoader(getContext(), getActivity().getSupportFragmentManager(), "ChatAvatarCacheTag", -1, Android.sChatAvatarSize);

        if (mChatAvatarLoader != null) {
            mChatAvatarLoader.setImageFadeIn(true);
        }
        mFilePreviewLoader = ImageLoaderUtils.createContactPagePreviewLoader(getContext(), getActivity().getSupportFragmentManager(), "ContactPageFragment", mDisplayMetrics);
        if (mFilePreviewLoader != null) {
            mFilePreviewLoader.setImageFadeIn(true);
        }

    }

    /**
     * News shows the launcher icon. Other contacts get a letter tile at once, which is then
     * replaced by the loaded avatar when one exists and the avatar loader is available.
     */
    private void showAvatar() {
        VContactList.ContactItem item = getContact();
        if (item != null && mToolbarAvatarView != null) {
            mToolbarAvatarView.clearColorFilter();
            if (item.is_news) {
                mToolbarAvatarView.setImageDrawable(null);
                mToolbarAvatarView.setImageResource(R.mipmap.ic_launcher);
            } else {
                mToolbarAvatarView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(getContext(), mContact.formatNickName(), mContact.getLogin(),
                        mAvatarSize, mAvatarSize, mContact.is_phone ? LetterTileDrawable.Type.Phone : LetterTileDrawable.Type.Letter));
                // Avatar loading applies only to simple contacts and group chats with a public or
                // private avatar. Phone entries keep the phone tile.
                if ((item.isSimpleContact() || item.is_forum) && (item.avatar_exists || item.private_avatar_exists) && mAvatarLoader != null) {
                    loadAvatar(mToolbarAvatarView, item.vid, item.private_avatar_exists);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the whole view tree in code and wires every control. The adapter created here is
        // attached in onViewCreated, and the toolbar menu is filled later by the posted runnable.
        mView = new DialogFragmentView(getContext());
        mView.setListener(this);
        mViewContainer = mView.getViewContainer();

        mDateView = mView.getDateView();
        mDateView.setVisibility(View.GONE);

        // The new-messages button jumps to the last item and hides itself. An exception from an
        // uninitialised adapter is printed, not thrown.
        mView.getNewMessagesView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.hideScrollDownButton();
                try {
                    mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mView.hideScrollDownButton();

        mView.getActiveCalls().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalls();
            }
        });


        mActionBarToolbar = mView.getToolbar();
        mCABToolbar = mView.getCABToolbar();
        mCABToolbar.setVisibility(View.GONE);
        // Removing before posting leaves at most one pending menu setup.
        mInitToolbarsMenuHandler.removeCallbacks(mInitToolbarsMenuRunnable);
        mInitToolbarsMenuHandler.post(mInitToolbarsMenuRunnable);

        mSwipeRefreshWidget = mView.getSwipeRefreshView();
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        mView.getMessageView().setText("", true);
        mView.getMessageView().setOnStateListener(mEditorListener);
        // Editor height depends on the screen: one line on phones in landscape, up to three on
        // tablets in landscape, and up to five in portrait.
        if (Android.isLandscape()) {
            if (VEnvironment.isPhone()) {
                mView.getMessageView().setEditorMinMaxLines(1, 1);
            } else {
                mView.getMessageView().setEditorMinMaxLines(1, 3);
            }
        } else {
            mView.getMessageView().setEditorMinMaxLines(1, 5);
        }
        mView.getMessageView().setHint(getString(R.string.contactpage_hint));
        if (VEnvironment.isPhone() && Android.isLandscape()) {
            mView.getMessageView().setEditorMaxHeight(Android.dpToSz(52));
        }

        mButtonBold = mView.getFormatBold();
        mButtonItalic = mView.getFormatItalic();
        mButtonUnderline = mView.getFormatUnderline();
        mButtonStrike = mView.getFormatStrikethrough();
        mView.getHideFormatIcons().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsVisible(false);
            }
        });
        mButtonBold.setOnClickListener(mFormatButtonsClickListener);
        mButtonItalic.setOnClickListener(mFormatButtonsClickListener);
        mButtonUnderline.setOnClickListener(mFormatButtonsClickListener);
        mButtonStrike.setOnClickListener(mFormatButtonsClickListener);

        mFormatButton = mView.getFormatView();
        mFormatButton.setOnClickListener(mFormatButtonClickListener);

        mSendButton = mView.getSendButton();
        mSendButton.setOnClickListener(this);
        mSendButton.setOnLongClickListener(this);
        // The send button starts hidden; updateButtons shows it once there is text.
        mSendButton.setVisibility(View.GONE);

        mVoiceMailButton = mView.getVoiceMailView();
        mVoiceMailButton.setOnClickListener(this);
        mVoiceMailButton.setVisibility(View.VISIBLE);

        mSmileButton = mView.getSmileView();
        mSmileButton.setOnClickListener(this);

        mContactPageRecyclerView = mView.getRecyclerView();

        // When Utils.hasHoneycomb() is false, image loading pauses while the list is settling
        // after a fling and resumes in any other state.
        if (!Utils.hasHoneycomb()) {
            mContactPageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (mFilePreviewLoader != null) {
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            mFilePreviewLoader.setPauseWork(true);
                        } else {
                            mFilePreviewLoader.setPauseWork(false);
                        }
                    }
                    if (mChatAvatarLoader != null) {
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            mChatAvatarLoader.setPauseWork(true);
                        } else {
                            mChatAvatarLoader.setPauseWork(false);
                        }
                    }
                }
            });
        }

        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // editor. Predictive item animations are turned off.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mContactPageRecyclerView.setLayoutAnimation(null);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(false);
        mContactPageRecyclerView.setLayoutManager(layoutManager);

        mContactPageRecyclerView.setHasFixedSize(false);

        mContactPageAdapter = new ContactPageAdapter(getContext(), getVIDStr(), getContact() != null && getContact().is_forum, false, false, Settings.isOldSchoolChatStyle());
        mContactPageAdapter.setListener(mAdapterListener);
        mDataNotEncryptedText = mView.getDataNotEncryptedView();
        if (mDataNotEncryptedText != null) {
            mDataNotEncryptedText.setOnClickListener(this);
            // The touch listener only swaps the pressed background and returns false, so the click
            // still reaches onClick, which starts the subscription upgrade.
            mDataNotEncryptedText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.paper_white_pressed));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.paper_white));
                            break;
                        default:
                            break;
                    }

                    return false;
                }
            });
            updateDataNotEncryptedVisibility();
        }
        mView.getSendPhotoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        mCPActionsButton = mView.getCPActionsView();
        mCPActionsButton.setOnClickListener(mCPActionsClickListener);
        mView.getSendFilesView().setOnClickListener(mFilesClickListener);
        mView.getShowContactFilesView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactFiles();
            }
        });

        mView.getSendImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeImage();
            }
        });

        ImageView sendVideoView = mView.getSendVideoView();
        sendVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVideo();
            }
        });
        // The send-video button is shown only from API 21.
        sendVideoView.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);

        mView.getLocationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachLocation();
            }
        });

        clearMessageView();


        mGestureDetector = new GestureDetectorCompat(getActivity(), new RecyclerViewOnGestureListener());
        mContactPageRecyclerView.addOnItemTouchListener(this);
        mContactPageRecyclerView.addOnScrollListener(mOnScrollListener);
        trySetUpActionBarHeader();

        // Saved state is restored only when no contact id has been set
        if (savedInstanceState != null && (mVid == null || mVid.isEmpty())) {
            // The position and event fields are reset first, so a key missing from the bundle
            // leaves -1 or an empty string rather than a value from a previous conversation.
            mLastVisiblePosition = -1;
            mLastVisibleRecordGuid = "";
            mLastRecordGuid = "";

            mContactPage = null;
            mContactReadEventVer = -1;
            mContactLastEventVer = -1;
            if (savedInstanceState.containsKey("current_photo_path")) {
                mCurrentPhotoPath = savedInstanceState.getString("current_photo_path");
            }

            if (savedInstanceState.containsKey("last_visible_record_position")) {
                mLastVisiblePosition = savedInstanceState.getInt("last_visible_record_position");
            }

            if (savedInstanceState.containsKey("read_event_ver")) {
                mContactReadEventVer = savedInstanceState.getInt("read_event_ver");
            }

            if (savedInstanceState.containsKey("last_event_ver")) {
                mContactLastEventVer = savedInstanceState.getInt("last_event_ver");
            }

            if (savedInstanceState.containsKey("last_visible_record_guid")) {
                mLastVisibleRecordGuid = savedInstanceState.getString("last_visible_record_guid");
            }

            if (savedInstanceState.containsKey("last_record_guid")) {
                mLastRecordGuid = savedInstanceState.getString("last_record_guid");
            }

            if (savedInstanceState.containsKey("last_vid")) {
                // The saved vid replaces the empty one, which is how a recreated fragment knows
                // its conversation.
                mVid = savedInstanceState.getString("last_vid");
            }

            if (savedInstanceState.containsKey("closable")) {
                mClosable = savedInstanceState.getBoolean("closable");
            }

            if (savedInstanceState.containsKey("is_smiles_visible")) {
                mIsSmilesVisible = savedInstanceState.getBoolean("is_smiles_visible");
            }

            if (savedInstanceState.containsKey("is_keyboard_visible")) {
                mIsKeyboardVisible = savedInstanceState.getBoolean("is_keyboard_visible");
            }

            if (savedInstanceState.containsKey("is_audio_recorder_visible")) {
                mIsAudioRecorderVisible = savedInstanceState.getBoolean("is_audio_recorder_visible");
            }

            if (savedInstanceState.containsKey("is_cpactions_visible")) {
                mIsCPActionsVisible = savedInstanceState.getBoolean("is_cpactions_visible");
            }

        }

        // Dialog fragments recreated by the fragment manager come back without their listener, so
        // the file and password menus found by tag are pointed at mAdapterListener again.
        if (savedInstanceState != null) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("ChatFileMenuDialog");
            if (f instanceof ChatFileMenuDialog) {
                ((ChatFileMenuDialog) f).setListener(mAdapterListener);
            }
            f = getActivity().getSupportFragmentManager().findFragmentByTag("ChatPasswordMenuDialog");
            if (f instanceof ChatPasswordMenuDialog) {
                ((ChatPasswordMenuDialog) f).setListener(mAdapterListener);
            }
        }

        return mView;
    }

    /**
     * Returns true only when every entry is granted, and also for an empty array.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Adds every toolbar and selection-mode item in code. The order of the add calls is the order
     * of the menus, and items added without setShowAsAction go to the overflow. Ends with
     * updateMenu so the deleted-records check mark matches the page.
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
        // Forward stays on the bar when Android.sDisplayWidth is above 480 and otherwise shows
        // only if there is room.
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
        // Checkable so onMenuItemClick can read and flip its state to decide whether deleted
        // records are shown.
        mShowDeletedRecordsItem.setCheckable(true);


        updateMenu();
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached here rather than in onCreateView. openContact later swaps in a
        // fresh adapter for each conversation.
        mContactPageRecyclerView.setAdapter(mContactPageAdapter);

        UIUtils.initRecyclerViewAnimator(mContactPageRecyclerView);
    }

    /**
     * Hidden unless the subscription leaves local files or history unencrypted. Files encrypted
     * but history not gives history_not_encrypted. Files unencrypted, with or without history,
     * gives data_not_encrypted.
     */
    private void updateDataNotEncryptedVisibility()
    {
        VSubscriptions subscriptions = VDataStore.getInstance().obtainObject(VSubscriptions.class);
        mDataNotEncryptedText.setVisibility(View.GONE);
        if(subscriptions!=null && subscriptions.subscription!=null && (!subscriptions.subscription.encrypt_local_fs_enabled || !subscriptions.subscription.encrypt_local_history_enabled)) {
            mDataNotEncryptedText.setVisibility(View.VISIBLE);
            if(!subscriptions.subscription.encrypt_local_history_enabled && subscriptions.subscription.encrypt_local_fs_enabled)
                mDataNotEncryptedText.setText(R.string.history_not_encrypted);
            else
                mDataNotEncryptedText.setText(R.string.data_not_encrypted);
        }
    }

    private void bindPeerTyping()
    {
        // On a phone in landscape with the keyboard or any panel open, the typing line is cleared
        // instead of filled.
        boolean hideAllExceptTyping = (VEnvironment.isPhone()
                && Android.isLandscape()
                && (mIsKeyboardVisible || mIsAudioRecorderVisible || mIsSmilesVisible || mIsCPActionsVisible)
        );

        if(!hideAllExceptTyping) {

            try {
                if ((getContactPage() == null) || (getContact() == null))
                	return;

                String peerTyping = null;
                // A simple contact uses its own nickname. A group chat prefers the several-people
                // string and falls back to a single typer. The text stays null when neither is
                // set, and setTyping still receives the flag.
                if (getContactPage().peerTyping) {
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
        // The position and guids are refreshed from the live list first, so the saved values
        // reflect the current scroll.
        updateRecyclerViewState();
        outState.putString("current_photo_path", mCurrentPhotoPath);
        outState.putInt("last_visible_record_position", mLastVisiblePosition);
        if(mContactPageAdapter!=null) {
            // The event versions saved are the adapter's, not the fragment's fields, because the
            // adapter may have advanced them while reading.
            outState.putInt("read_event_ver", mContactPageAdapter.mContactReadEventVer);
            outState.putInt("last_event_ver", mContactPageAdapter.mContactLastEventVer);
        }
        outState.putString("last_visible_record_guid", mLastVisibleRecordGuid);
        outState.putString("last_record_guid", mLastRecordGuid);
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
            // The guid is taken for the record under the last visible row, using the
            // position-minus-one index. An empty string means no record there.
            mLastVisiblePosition = ((LinearLayoutManager)mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
            VHistoryRecord record = mContactPageAdapter.getRecordByIndex(mLastVisiblePosition - 1);
            mLastVisibleRecordGuid = record == null ? "": record.guid;
            mLastRecordGuid = mContactPageAdapter.getLastGuid();
        }
    }

    /**
     * Also sets this fragment as the toolbar's item click listener. mToolbarNavigationView is
     * expected to exist whenever mActionBarToolbar does, since trySetUpActionBarHeader sets both.
     */
    private void updateToolbarIcon()
    {
        int id = mClosable ? R.drawable.vector_ic_close: R.drawable.vector_ic_arrow_back_24dp;
        if(mActionBarToolbar!=null) {
            mToolbarNavigationView.setImageResource(id);
            mActionBarToolbar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Refreshes menu visibility, then the header views, then the icon, and wires the selection
     * toolbar's menu and back arrow.
     */
    private void initToolBar() {
        updateOptionsMenu(false);
        fillViews();
        updateToolbarIcon();
        if (mCABToolbar != null) {
            mCABToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mCABToolbar.setOnMenuItemClickListener(cabListener);

            mCABToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCABMode();
                }
            });
        }
    }

    /**
     * Joins the text of each selected record with CRLF. recordToText gets true when more than one
     * record is selected.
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
     * Guids of the selected records in the adapter's iteration order. The list is empty when
     * nothing is selected or there is no adapter.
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
     * Inserts one quote per record. A null record stops the loop, and records with no presentable
     * content or with no contact list available are skipped.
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
            // The quoted author starts as the login from created_by and becomes the contact's
            // nickname when that contact is in the list.
            String userName = rVid.getLogin();
            VContactList.ContactItem contact = contactList.getContact(r.created_by);
            if(contact != null) userName = contact.formatNickName();

            String message = "";

            // Bot records quote their bot text, like the copy action, instead of the spannable
            // content.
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
     * Only the first record is used. The read-confirmation details are requested before the info
     * screen opens, so that screen can show them.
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
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.forward));
        // The guids travel as the "RECORDS" extra and come back in the result, where
        // forwardRecordsTo reads them.
        intent.putStringArrayListExtra("RECORDS", records);
        // FORWARD_RECORDS_REQUEST_CODE marks forward results; keep it distinct from the codes
        // used by the attach actions here.
        startActivityForResult(intent, FORWARD_RECORDS_REQUEST_CODE);
    }

    private void doDeleteRecords(final ArrayList<String> guids){
        // An empty list shows no dialog. On OK one ciDelete command is sent per guid, and
        // selection mode then ends.
        if(guids.size() > 0) {
            AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.confirmation);
            builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_delete_records)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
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
     * Restores the normal toolbar and clears the adapter selection. Each step is skipped when its
     * object does not exist yet.
     */
    private void finishCABMode(){
        if(mActionBarToolbar != null)
            mActionBarToolbar.setVisibility(View.VISIBLE);
        if(mCABToolbar!= null)
            mCABToolbar.setVisibility(View.GONE);
        if(mContactPageAdapter != null)
            mContactPageAdapter.clearSelections();
    }

    /**
     * Opens the file manager for this conversation, started through the context rather than for a
     * result.
     */
    private void showContactFiles(){
        Intent intent = new Intent(getContext(),
                FileManagerActivity.class);
        intent.putExtra("vid", mVid);
        getContext().startActivity(intent);
    }

    /**
     * Opens the image viewer for this conversation at the given file.
     */
    private void showContactImages(String filename, String guid, String serverId){
        Intent intent = new Intent(getContext(),
                ContactImagesActivity.class);
        intent.putExtra("vid", mVid);
        intent.putExtra("filename", filename);
        intent.putExtra("guid", guid);
        intent.putExtra("serverId", serverId);
        getContext().startActivity(intent);
    }

    /**
     * After a grant, onRequestPermissionsResult calls takePhoto again for the camera request id.
     */
    private void takePhoto(){
        if (!UtilsPermissions.Camera.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Camera.requestPermissions(getActivity());
            return;
        }
        // The path is kept and saved in onSaveInstanceState, so it survives recreation while the
        // camera is open.
        mCurrentPhotoPath = Utils.takePhoto(getActivity(), this, TAKE_PHOTO_REQUEST_CODE);
    }

    private void takeImage(){
        // The draft is stored before leaving, so getLastEditedText can restore it on return.
        saveLastEditedText();
        // Storage is checked only on API 16 and up. The request uses
        // REQUEST_GALLERY_STORAGE_PERMISSIONS, unlike the other permission requests here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
                UtilsPermissions.Storage.requestPermissions(getActivity(), REQUEST_GALLERY_STORAGE_PERMISSIONS);
                return;
            }
        try {
            Intent intent = new Intent(getActivity().getApplicationContext(), GalleryPhotosBrowserActivity.class);
            intent.putExtra("NicknameReceiver", getCurrentNickname());
            // TAKE_PICTURE_REQUEST_CODE marks gallery results.
            startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    private void attachLocation(){
        // After a grant, the location branch of onRequestPermissionsResult calls attachLocation
        // again.
        if(!UtilsPermissions.Location.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Location.requestPermissions(getActivity());
            return;
        }

        // REQUEST_PLACE_PICKER marks place picker results.
        GmsUtils.showPlacePicker(this, REQUEST_PLACE_PICKER);
    }

    /**
     * Returns an empty string when the contact list or contact is missing.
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

    /**
     * Multi-select picker limited to simple contacts. The chosen vids come back as "VIDS" and are
     * inserted as mentions.
     */
    public void takeBelmeDexContact(){
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.putExtra("ACTIVITY_LABEL", getActivity().getResources().getString(R.string.select_contacts));
        intent.putExtra("USE_CHECK_ICON", true);
        intent.putExtra("only_simple_contacts", "only_simple_contacts");
        // GET_CONTACT_DIALOG_REQUEST_CODE marks contact-selection results.
        startActivityForResult(intent, GET_CONTACT_DIALOG_REQUEST_CODE);
    }

    public void takeFile() {
        if(!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }

        Intent intent = new Intent(getContext(), FileOpenDialogActivity.class);
        // TAKE_FILE_REQUEST_CODE marks file results.
        startActivityForResult(intent, TAKE_FILE_REQUEST_CODE);
    }

    public void takePhoneContact(){
        if(!UtilsPermissions.Contacts.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Contacts.requestPermissions(getActivity());
            return;
        }

        // Unlike takeImage, the draft is saved only after permission is confirmed.
        saveLastEditedText();
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, TAKE_PHONECONTACT_REQUEST_CODE);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch goes to the gesture detector.
        mGestureDetector.onTouchEvent(e);
        return false; // pass to a recyclerView behavior
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Branches are tested in order, so if two request codes share a value, the earlier branch
        // handles it. Most branches retry the action that asked when all permissions were granted,
        // and show a missing-permission error otherwise.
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
        else if (requestCode == REQUEST_CODE_WRITE_TO_GALLERY) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                Utils.saveToGallery(getContext(), mFileNameForGallery);
            else
                UtilsPermissions.Storage.showMissingPermissionError(getActivity());
        }
        else if (requestCode == UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS) {
            // call(false) and videoCall(false) still check permissions themselves, so a partial
            // grant does not start the call.
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                call(false);
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_call_permission);
        } else if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                videoCall(false);
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_video_call_permission);
        } else if (requestCode == REQUEST_FOR_AUDIO_CONF_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                voiceConference();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_audio_conference_permission);
        } else if (requestCode == REQUEST_FOR_VIDEO_CONF_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                videoConference();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_video_conference_permission);
        }
        else if (requestCode == UtilsPermissions.Microphone.requestId()) {
            // A denied microphone request shows no error; the recorder just stays closed.
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                toggleAudioRecorderPopup();
        } else if (requestCode == REQUEST_GALLERY_STORAGE_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults))
                takeImage();
            else
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(), R.string.request_storage_permission);
        } else if (requestCode == UtilsPermissions.REQUEST_MEDIA_CONFERENCE_PERMISSIONS) {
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
        // Commands are ignored until both a conversation and an adapter exist. History commands
        // are further filtered to those whose complexEndPart equals mVid.
        if (mVid == null || mContactPageAdapter == null)
            return;

        if (command instanceof Command.VHistoryViewCommand) {
            Command.VHistoryViewCommand historyViewCommand =
                    (Command.VHistoryViewCommand) command;
            if (historyViewCommand.complexEndPart.equals(mVid)) {
                if (historyViewCommand.commandId == Command.CommandId.ciClear) {
                    mContactPageAdapter.setData(null);

                } else if (historyViewCommand.commandId == Command.CommandId.ciAddRecord) {
                    VHistoryRecord hr = historyViewCommand.record;
                    VCHistoryView.updateRecordFlags(historyViewCommand.record);
                    addRecord(hr);

                    checkForBotMessage();
                } else if (historyViewCommand.commandId == Command.CommandId.ciUpdateRecord) {
                    mContactPageAdapter.updateRecord(historyViewCommand.record);

                    checkForBotMessage(); //for bot keyboard
                } else if (historyViewCommand.commandId == Command.CommandId.CiUpdateRecordsFlags) {
                    mContactPageAdapter.updateRecordsFlags(historyViewCommand.records_flags);

                } else if (historyViewCommand.commandId == Command.CommandId.ciPrepend) {
                    // Counted before prepending: an adapter with at most two items is treated as
                    // empty, so the first page of history always scrolls.
                    boolean scrollDown = mContactPageAdapter.getItemCount() <= 2;
                    for (VHistoryRecord r : historyViewCommand.records) {
                        // Fills missing day strings, so the floating date label has text for these
                        // records.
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
                // Decryption results are routed by tag. The plain vid opens the file, the
                // "_gallery", "_share" and "_saveas" suffixes finish those actions, and any other
                // tag updates the matching row in the adapter.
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
        // Both positions are read before the record is added. For example, 50 items with row 49
        // visible means the user was at the bottom, so the list follows the new record.
        int lastVisiblePosition = ((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int lastItemPosition = mContactPageAdapter.getItemCount();
        mContactPageAdapter.addRecord(historyRecord);
        if (lastItemPosition - 1 == lastVisiblePosition) {
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
        } else if (lastVisiblePosition == mContactPageAdapter.getItemCount() - 2) {
            // While selection mode is on the list does not move; the button and counter appear
            // instead.
            if (mCABToolbar.getVisibility() == View.VISIBLE) {
                mView.showScrollDownButton();
                mView.setNewEvents(getContact().last_event_ver - mReadEventVer);
            } else {
                mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
            }
        } else {
            mView.showScrollDownButton();
            // The counter is the contact's current last_event_ver minus the baseline captured when
            // the button appeared.
            mView.setNewEvents(getContact().last_event_ver - mReadEventVer);
        }
    }

    @Override
    public void beforeKeyboard(boolean kbShown, int kbHeight) {
        // Only a positive height is stored. The panels use it as their height, so they replace the
        // keyboard without changing the layout.
        if (kbHeight > 0) {
            Android.setKeyboardHeight(kbHeight);
        }
        mIsKeyboardVisible = kbShown;
        // Opening the keyboard clears all panel flags and hides the panels. Closing it shows the
        // panels, where each show method uses its own flag, so only the flagged panel becomes
        // visible.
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

        // On a phone in landscape the encryption banner and typing line return only when nothing
        // is open, and the banner is hidden otherwise.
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

    /**
     * Sets a fresh listener on every call. Recording start and stop are tied to mVid at the time
     * of the call.
     */
    private void showAudioRecorder() {
        if (mAudioRecorderView != null) {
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
        // The bot keyboard view is created once and then only rebound, so a newer keyboard message
        // replaces the old buttons.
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

    /**
     * The buttons are pruned before showing, so they match the current contact type.
     */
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
            // The activity's touch interceptor is turned on while smiles are shown and off when
            // they are hidden.
            if(getActivity() instanceof  DialogActivity)
                ((DialogActivity)getActivity()).setTouchEventInterceptorEnabled(mIsSmilesVisible);
            mSmilesView.setVisibility(mIsSmilesVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

    private void updateSmilesButtonImage() {
        // While smiles are open the button shows a keyboard icon, and pressing it switches back to
        // the keyboard through toggleSmilesPopup.
        mSmileButton.setImageResource(mIsSmilesVisible ? R.drawable.vector_ic_keyboard_black_24dp : R.drawable.smile_outline);
    }

    private void usersList() {
        // Does nothing until the page and its forum user list are loaded.
        if (getContactPage() == null || getContactPage().forumUsers == null)
            return;
        Intent intent = new Intent(getActivity(), GroupChatInfoActivity.class);
        intent.putExtra("group_chat_vid", getVIDStr());
        // FORUM_USERS is an activity request code, a separate channel from the permission
        // request code of the same value.
        startActivityForResult(intent, FORUM_USERS);
    }

    private void doMention() {
        if (getContactPage() == null || getContactPage().forumUsers == null)
            return;
        Intent intent = new Intent(getActivity(), GroupChatInfoActivity.class);
        intent.putExtra("group_chat_vid", getVIDStr());
        // The same screen opens in mention mode; the picked members return under MENTION_MEMBER.
        intent.putExtra("mention_member", true);
        // MENTION_MEMBER marks the result as a member picked for a mention.
        DialogFragment.this.startActivityForResult(intent, MENTION_MEMBER);
    }

    public void contactInfo() {
        // Sends ciShowContactInfo only when the contact is known.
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

    /**
     * Debounced to 300 ms, so several page updates in a row recompute the members line once.
     */
    private void updateMembersInfo() {
        if (getContactPage() == null || getContact() == null)
            return;

        if (getContact().is_forum) {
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
        // Asks only for contacts present in the contact map, with the nickname in the question.
        // ciClearHistory is sent only on OK.
        if(vContactList.contacts.containsKey(mVid))
        {
            VContactList.ContactItem item = vContactList.contacts.get(mVid);
            if(item != null){
                String message = String.format(getString(R.string.are_you_sure_delete_all_history_s),
                        item.formatNickName());

                VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(getString(R.string.confirmation), message, VMessageBoxDialog.DialogType.QUESTION);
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
        // Sends ciShowSecurity before opening the security screen, so the screen can find the
        // requested data.
        Command.VContactPageCommand command =
                new Command.VContactPageCommand(
                        Command.CommandId.ciShowSecurity, mVid);
        CommandDispatcher.getInstance().sendCommand(command);
        Intent data = new Intent(getActivity(), ContactSecurityActivity.class);
        data.putExtra("VID", mVid);
        startActivity(data);
    }

    private void voiceConference() {
        if(getContact() != null) {
            // No permission check is made while a call is already active. Otherwise the request is
            // made with REQUEST_FOR_AUDIO_CONF_PERMISSIONS and the conference starts from the
            // permission callback.
            if (!getContact().calling_mode) {
                if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
                    UtilsPermissions.AudioCall.requestPermissions(getActivity(), REQUEST_FOR_AUDIO_CONF_PERMISSIONS);
                    return;
                }
            }
        }
        // Also reached when getContact() is null.
        VCContact.audioConference(getContext(), getContact());
    }

    private void videoConference() {
        if(getContact() != null) {
            // During a call the video conference UI is shown instead of starting a new conference.
            if (getContact().calling_mode) {
                Command.VPVideoConferenceCallCommand conferenceCallCommand =
                        new Command.VPVideoConferenceCallCommand(Command.CommandId.ciShowVideoConferenceUI, null);
                CommandDispatcher.getInstance().sendCommand(conferenceCallCommand);
            } else {
                if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity())) {
                    // REQUEST_FOR_VIDEO_CONF_PERMISSIONS is matched in onRequestPermissionsResult,
                    // which calls this method again once permissions are granted.
                    UtilsPermissions.VideoCall.requestPermissions(getActivity(), REQUEST_FOR_VIDEO_CONF_PERMISSIONS);
                    return;
                }
                VCContact.videoConference(getContext(), getContact().vid);
            }
        }
    }

    /**
     * Sends the burning flag and period for this conversation. The reply arrives as data changes,
     * not as a return value.
     */
    void setBurningMode(boolean enabled, int notFollowedInSeconds) {
        Command.VContactCommand command =
                new Command.VContactCommand(Command.CommandId.ciSetBurningMode,mVid);
        command.burning_mode = enabled;
        command.burning_period = notFollowedInSeconds;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public void setContact(String vid) {
        // A null or null-valued vid is ignored. The subtitle is cleared in every other case.
        if (vid == null || VID.fromString(vid).isNull()) {
            return;
        }
        setLogin(null);

        // On a visible fragment a different vid switches at once: the old conversation is closed,
        // the panels are removed and dropped, the panel and keyboard flags are reset, and the new
        // one is opened.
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

            updateSmilesButtonImage();
            updateCPActionsButtonImage();

            return;
        }

        // On a hidden fragment only the vid and cache change. The scroll fields of the old
        // conversation are cleared, and resumePrivate opens the new one later.
        if (mVid != null && !mVid.equals(vid)) {
            mLastVisiblePosition = -1;
            mLastVisibleRecordGuid = "";
        }
        mVid = vid;
        mContactPage = null;
    }

    private void closeContact() {
        // Closing news marks it read and stops listening. Other conversations store their draft
        // and clear the scroll and event fields, so they do not carry into the next one.
        if (getContact() != null && getContact().is_news) {
            VDataStore.getInstance().obtainObject(VCheckNews.class).markAllRead();
            VDataStore.getInstance().obtainObject(VCheckNews.class).removeListener(mNewsListener);
            onActivate(false);
        } else {
            onActivate(false);
            saveLastEditedText();
            mLastVisiblePosition = -1;
            mLastVisibleRecordGuid = null;
            mLastRecordGuid = null;
            mContactReadEventVer = -1;
            mContactLastEventVer = -1;
            mContactPage = null;
        }
    }

    private void openContact() {
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        mContact = contactList.getContact(mVid);

        // A vid with no contact finishes the host activity.
        if (mContact == null) {
            if (getActivity() != null) getActivity().finish();
            return;
        }

        if (mContact.is_forum) {
            setLogin(getString(R.string.tap_here_for_group_info));
        }

        if (mContact.is_news) {
            VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
            checkNews.addListener(mNewsListener);
        }

        mContactPage = null;

        // A fresh adapter is made per conversation. Saved event versions are copied only when both
        // are above zero, and the listener and loaders are set before it is attached.
        mContactPageAdapter = new ContactPageAdapter(getContext(), mVid, getContact() != null && getContact().is_forum, false, false, Settings.isOldSchoolChatStyle());

        if (mContactReadEventVer > 0 && mContactLastEventVer > 0) {
            mContactPageAdapter.mContactReadEventVer = mContactReadEventVer;
            mContactPageAdapter.mContactLastEventVer = mContactLastEventVer;
        }

        mContactPageAdapter.setListener(mAdapterListener);
        mContactPageAdapter.setImageLoader(mFilePreviewLoader);
        mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);
        mContactPageRecyclerView.setAdapter(mContactPageAdapter);

        // Order matters: activate, restore the draft, fill the toolbar, then bind the current page
        // with recordsUpdated true so its records load.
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
        // The avatar loader comes from the host activity, if it provides one.
        if (getActivity() instanceof ImageLoader.ImageLoaderControlListener) {
            mAvatarLoader = ((ImageLoader.ImageLoaderControlListener) getActivity()).getImageLoader();
            if (mAvatarLoader != null) mAvatarLoader.addListener(mImageAddedToCache);
        }
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VHistoryViewCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VTempFileLoaderCommand.class, this);

        // forceDefault hides every contact-specific item until resumePrivate calls
        // updateOptionsMenu(false) for the actual contact.
        updateOptionsMenu(true);
        mView.getMessageView().setOnStateListener(mEditorListener);
        mView.updateBackground();
    }

    @Override
    public void onStop() {
        // Undoes every registration made in onStart and cancels the debounced runnables, so none
        // of them runs against a stopped fragment.
        super.onStop();
        if (mAvatarLoader != null) mAvatarLoader.removeListener(mImageAddedToCache);

        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VHistoryViewCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VTempFileLoaderCommand.class, this);

        mTryingJoinToForum = null;

        mUpdateMembersHandler.removeCallbacks(mUpdateMembersRunnable);
        mUpdateCallControlsHandler.removeCallbacks(mUpdateCallControlsRunnable);

        // The message, password and notification dialogs close on stop. The file menu is closed
        // only in onDestroy.
        destroyDialogs();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContact() != null && getContact().is_news) {
            VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
            checkNews.removeListener(mNewsListener);
        }

        // A menu setup still pending is cancelled, and the editor listeners are removed before the
        // adapter, dialer pad, recorder and the two owned loaders are destroyed.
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
        // The editor is emptied first, so a conversation without a draft does not show the
        // previous one's text.
        mView.getMessageView().setText("", true);
        VContactPage contactPage = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
        if (contactPage != null && contactPage.lastText != null) {
            // The listener is detached while restoring, so callbacks raised by restoreState do not
            // reach mEditorListener, which would send a typing notification. The buttons are
            // updated directly afterwards.
            mView.getMessageView().setOnStateListener(null);
            mView.getMessageView().restoreState(contactPage.lastText);
            mView.getMessageView().setOnStateListener(mEditorListener);
            updateButtons(!mView.getMessageView().isEmpty());
        }
    }

    public void phoneContacts() {
        if (mPhoneNumbers != null) {
            // Several numbers open a selection dialog, and a single non-null number is inserted
            // directly as "<name> [<number>] ". The list is cleared either way, so it is handled
            // only once.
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

        // Loaders paused in onPause are resumed and handed to the current adapter.
        ImageLoaderUtils.resume(mFilePreviewLoader);
        ImageLoaderUtils.resume(mChatAvatarLoader);

        if (mContactPageAdapter != null) {
            mContactPageAdapter.setImageLoader(mFilePreviewLoader);
            mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);
        }

        // A fresh open happens when there is no page, the page is in history mode, or no visible
        // record guid was saved. Otherwise the existing conversation is refreshed and its scroll
        // position restored.
        if (getContactPage() == null || getContactPage().historyMode || !Utils.checkString(mLastVisibleRecordGuid)) {

            openContact();

            if (mView.getMessageView() != null) {
                // The keyboard is hidden before pending mentions are inserted.
                Utils.hideInputMethod(mView.getMessageView().getTextView());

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

            // The records are reloaded from the history view. Comparing the newest guid before and
            // after shows whether records arrived while the fragment was away.
            VHistoryView historyView = VDataStore.getInstance().obtainObject(VHistoryView.class, mVid);

            if (historyView != null && mContactPageAdapter != null && Utils.checkString(mLastRecordGuid)) {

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
                    // The button is shown only when the user is not at the bottom and no scroll to
                    // the end was requested. In every other case the list jumps to the newest
                    // record.
                    if(((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition() != mContactPageAdapter.getItemCount() - 1 && !mScrollToEnd) {
                        mView.showScrollDownButton();
                    }
                    else {
                        mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
                    }
                    mScrollToEnd = false;
                }

                if (mLastVisiblePosition > 1) {
                    String newGuid = getLastVisibleGUID();
                    if (Utils.checkString(mLastVisibleRecordGuid) && !mLastVisibleRecordGuid.equals(newGuid)) {
                        int index = mContactPageAdapter.getRecordIndexByGuid(mLastVisibleRecordGuid);
                        if (index >= 0) {
                            // Adding one turns the record index back into an adapter position.
                            mContactPageRecyclerView.scrollToPosition(index + 1);
                        }
                    }
                }

            }
        }


        // Runs on every resume, so numbers picked in the contacts app are inserted as soon as the
        // fragment returns.
        phoneContacts();

        updateToolbarIcon();


        updateCPActions();
    }

    private void scrollToUnreadMessages(boolean noScroll) {
        // An unread index above zero scrolls there after 100 ms, 16 pixels from the top. Otherwise
        // the list goes to the end unless noScroll is true; bind passes true so a data refresh
        // does not move the list.
        int unreadMessagesIndex = mContactPageAdapter.unreadMessagesIndex();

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
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount() - 1);
        }
    }

    private String getLastVisibleGUID() {
        int position = ((LinearLayoutManager) mContactPageRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // Same position-minus-one convention. An empty string means no record under the last
        // visible row.
        VHistoryRecord record = mContactPageAdapter.getRecordByIndex(position - 1);
        return record == null ? "" : record.guid;
    }
    @Override
    public void onResume() {
        super.onResume();


        mView.updateBackground();

        // The keyboard is reopened if it was open before.
        if (mIsKeyboardVisible) {
            Utils.showInputMethod(mView.getMessageView().getTextView());
        }
        else {
            mView.getMessageView().clearEditorFocus();
            Utils.hideInputMethod(mView.getMessageView().getTextView());

            // A flag still set while its view is null means the fragment was recreated. Clearing
            // the flag and toggling rebuilds the panel, and the toggle sets the flag again.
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

        // On phones resumePrivate runs before onResume returns. Other devices wait RESUME_DELAY
        // ms, and onPause cancels the wait if it comes first.
        if (VEnvironment.isPhone())
            mResumeRunnable.run();
        else
            mResumeHandler.postDelayed(mResumeRunnable, RESUME_DELAY);


        ProximitySensorManager.disable();

    }

    @Override
    public void onPause() {
        super.onPause();

        // When resumePrivate never started, cancelling it is enough, since there is no state to
        // save yet.
        if(!mInResumePrivate){
            mResumeHandler.removeCallbacks(mResumeRunnable);
            return;
        }

        updateRecyclerViewState();

        // The draft is saved and the page deactivated when there is no view or the view is shown.
        // Image loading pauses until the next resume.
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

        // A media conference flagged on either the contact or the page opens the conference, and
        // anything else opens the calls UI.
        if (contactList != null && contactList.getContact(mVid) != null && contactList.getContact(mVid).is_media_conference_running)
            mediaCall = true;

        boolean pageMediaCall = false;

        if (getContactPage() != null && getContactPage().is_media_conference_running)
            pageMediaCall = true;

        if (mediaCall || pageMediaCall)
            runMediaConference();
        else {
            VCalls vCalls = VDataStore.getInstance().obtainObject(VCalls.class);

            if (vCalls != null) {
                VCCalls.showCallsUI();
            }
        }
    }

    private void runMediaConference() {
        // After a grant, onRequestPermissionsResult calls runMediaConference again.
        if (!UtilsPermissions.MediaConferenceCall.hasAllPermissionsGranted(getActivity()))
            UtilsPermissions.MediaConferenceCall.requestPermissions(getActivity());
        else
            VCContactPage.openMediaConference(mVid);
    }

    private void saveLastEditedText() {
        // The draft is stored on the cached page object, and getLastEditedText later reads it from
        // the same store. Nothing is saved before the page is loaded.
        if (mContactPage != null && mView.getMessageView() != null) {
            mContactPage.lastText = mView.getMessageView().getState();
        }
    }

    private void trySetUpActionBarHeader() {
        if (mActionBarToolbar != null ) {
            int iconId = mClosable ? R.drawable.vector_ic_close : R.drawable.vector_ic_arrow_back_24dp;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflates the custom header into the toolbar and keeps references to its login,
            // nickname, avatar and navigation views for later updates.
            View view = inflater.inflate(R.layout.actionbar_contact_info, mActionBarToolbar, false);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            mActionBarToolbar.addView(view, layout);

            View layout_nickname = mActionBarToolbar.findViewById(R.id.nickname_layout);
            if ( layout_nickname != null ) {
                layout_nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Tapping the name opens the member list for group chats and contact info
						// for everything else.
						if ( getContact() != null && getContact().is_forum )
							usersList();
						else
							contactInfo();
                    }
                });
            }

            mToolbarLoginTextView = (TextView) mActionBarToolbar.findViewById(R.id.login);
            mToolbarNicknameTextView = (TextView) mActionBarToolbar.findViewById(R.id.nickname);
            // Adding 0.5 before the cast rounds the dimension to the nearest pixel, so 40.6
            // becomes 41.
            mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.toolbar_contact_avatar_width) + 0.5);
            mToolbarAvatarView = (ImageView) mActionBarToolbar.findViewById(R.id.avatar);
            mToolbarNavigationView = (ImageView) mActionBarToolbar.findViewById(R.id.navigation_icon_view);
            mToolbarNavigationView.setClickable(true);
            mToolbarNavigationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Both the navigation icon and the avatar close the conversation: inside a
                    // messenger parent the fragment is removed, otherwise the activity handles
                    // back.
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

    private void setNickname(CharSequence nickname, boolean isInBlackList) {
        if ( mToolbarNicknameTextView != null ) {
            int paintFlags = mToolbarNicknameTextView.getPaintFlags();
            // Blacklisted contacts get strike-through. Otherwise the flag is cleared, so a contact
            // removed from the blacklist is drawn normally again.
            if (isInBlackList)
                paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
            else
                paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
            mToolbarNicknameTextView.setText(nickname);
            mToolbarNicknameTextView.setPaintFlags(paintFlags);
        }
    }

    private void setLogin(CharSequence login) {
        // Acts only on a real change. For example, null then null is skipped, "a" then "a" is
        // skipped, and null then "a" or "a" then null runs. mPreviousLogin moves only when the
        // text view exists.
        if ( (mPreviousLogin != null || login != null) && (mPreviousLogin == null || !mPreviousLogin.equals(login)) ) {
            if ( mToolbarLoginTextView != null ) {
                mPreviousLogin = login;
                // Non-empty text expands the line if hidden, and null or empty collapses it.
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

        // Nothing happens until the menu exists.
        if (!mIsMenuInitialized)
            return;

        boolean allowContact = true;
        boolean allowForum = false;
        boolean allowPhone = false;
        VContactList.ContactItem contact = getContact();
        // Group chats allow call, notifications, clearing, history, user list, info and security.
        // Phone entries allow phone call, dialer, clearing and history. News allows none. Other
        // contacts get everything except the phone, user-list and finish-call items.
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

        if (forceDefault) {
            allowContact = false;
            allowForum = false;
            allowPhone = false;
        }

        // Invite and finish-call are hidden here. The debounced call controls run then sets the
        // call items from the live call state.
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
            // The editor is hidden for phone and news entries, which accept no typed messages.
            mView.setEditorVisible(!contact.is_phone && !getContact().is_news);
            updateStatusInfo();
            showAvatar();
        }
    }

    private void loadAvatar(ImageView imageView, String loginName, boolean sharpRounded) {
        // The image is loaded for mContact, with the fixed string "contactlist" passed to the
        // loader.
        if (mAvatarLoader != null)
            mAvatarLoader.loadContactImage("contactlist", mContact, imageView, sharpRounded);
    }

    private void updateStatusInfo() {

        // Without an activity, resources and colours cannot be read, so nothing is updated.
        if (getActivity() == null) //fragment has not yet been added to or is already removed from an activity
            return;


        if ( mStatusView == null && mActionBarToolbar != null )
            mStatusView = mActionBarToolbar.findViewById(R.id.status);

        int newVisibility = View.GONE;
        VContactList.ContactItem contact = getContact();
        if ( contact != null ) {
            // The subtitle depends on the type: a members line for group chats, nothing for news,
            // and last-seen for simple contacts once the page is loaded and the contact is not
            // online.
            if ( contact.is_forum )
                updateMembersInfo();
            else if ( contact.is_news )
                setLogin(null);
            else if (  contact.isSimpleContact() && mContactPage != null ) {
                // The status indicator is shown only for statuses BUSY to ONLINE. The last-seen
                // line is not shown while ONLINE.
                if (contact.status >= Status.BUSY && contact.status <= Status.ONLINE)
                    newVisibility = View.VISIBLE;

                if (mContactPage.is_last_seen_visible && contact.status != Status.ONLINE)
                    setLogin(VCContactPage.getLastSeenText(mContactPage, getContext()));
                else
                    setLogin(null);
            } else
                setLogin(null);

            if (mStatusView != null)
                mStatusView.setVisibility(newVisibility);

            StatusInformation statusInfo = StatusInformation.getStatusInfo(contact.status);
            if (statusInfo != null) {
                // The nickname and status colour are redrawn only when status, nickname, login or
                // blacklist state changed since the last draw.
                if ( contact.status != mLastStatus || contact.nick == null || !contact.nick.equals(mLastNickname) || contact.login == null || !contact.login.equals(mLastLogin) || mLastIsInBlacklist != contact.blacklist  ) {
                    mLastStatus = contact.status;
                    mLastNickname = contact.nick;
                    mLastLogin = contact.login;
                    mLastIsInBlacklist = contact.blacklist;

                    setNickname(contact.nick, contact.blacklist);

                    if (mStatusView != null) {
                        // The status dot colour is applied only to ordinary contacts.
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
        // Applies only to the conversation list, reading the record at position minus one.
        if (info != null && mContactPageAdapter != null && view == mContactPageRecyclerView) {
            final VHistoryRecord record = (VHistoryRecord) mContactPageAdapter.getItem(info.position - 1);
            if ( record == null )
                return;

            getActivity().getMenuInflater().inflate(R.menu.dialog_context, menu);

            // Deleted records lose delete and edit. Edit remains only for own ask or SMS records.
            if ( record.deleted ) {
                menu.removeItem(R.id.menu_dialog_delete);
                menu.removeItem(R.id.menu_dialog_edit);
            }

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

            // The header is "<name> - HH:mm:ss dd MMM" using the device locale. The name is the
            // sender for incoming records and the account's own nickname for outgoing ones.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss dd MMM", Locale.getDefault());
            String title = String.format("%s - %s", contactName, dateFormatter.format(record.datetime));
            if ( record.burning_enabled ) {
                Calendar calendar  = Calendar.getInstance();
                // burning_time is read as seconds and multiplied by 1000L as a long, because
                // values in the billions would overflow int arithmetic.
                calendar.setTimeInMillis(record.burning_time * 1000L);
                title += "\n" + getResources().getString(R.string.auto_delete) + " " + dateFormatter.format(calendar.getTime());
            }
            menu.setHeaderTitle(title);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Fragments in the same activity all receive context item callbacks, so this one ignores
        // them while not user-visible.
        if ( !getUserVisibleHint() )
            return false;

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
                    // The preview falls back to the record title when there is no text, and is cut
                    // to 20 characters plus "...".
                    if ( !Utils.checkString(recordText) ) {
                        recordText = delRec.getTitle(getActivity());
                    }

                    if ( Utils.checkString(recordText) && recordText.length() > 20 ) {
                        recordText = recordText.substring(0, 20).concat("...");
                    }

                    String msgFormat = getString(R.string.are_you_sure_delete_record_s);
                    String delText = String.format(msgFormat, recordText);
                    alert.setMessage(Html.fromHtml(delText));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
                        if ( record.incoming ) {
                            Toast.makeText( getActivity(), R.string.notalloweditincommsg, Toast.LENGTH_SHORT).show();
                            // Incoming records cannot be edited. The toast is shown and false lets
                            // other handlers see the item.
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

        // The list scrolls to the end first. The editor listener is detached so clearing the text
        // sends no typing notification. Only non-blank text is sent, but the stored draft and the
        // editor are cleared either way.
        if (v == mSendButton && mVid != null) {
            mContactPageRecyclerView.scrollToPosition(mContactPageAdapter.getItemCount()-1);
            mView.getMessageView().setOnStateListener(null);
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
            // Shows the voice-mail button again, since the editor is now empty.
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

    /**
     * Every selection change rebuilds the selection toolbar, so its items and count stay in step.
     */
    private void toggleSelection(int position) {
        mContactPageAdapter.toggleSelection(position);
        updateCABToolbarMenu();
    }

    private void updateCABToolbarMenu() {

        int selectedItemCount = mContactPageAdapter.getSelectedItemCount();
        Menu menu = mCABToolbar.getMenu();
        // An empty selection ends selection mode.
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
        // One pass over the selection computes the flags that decide the items: all SMS, any not
        // deleted, any own record not deleted, and all outgoing. A null record counts as not all
        // SMS.
        for ( VHistoryRecord record : vHistoryRecords ) {
            if ( record == null ) {
                allTextMessages = false;
                continue;
            }

            if ( record.type != VHistoryRecord.VTypeRecord.VSmsRecord ) {
                allTextMessages = false;
            }

            if ( !record.deleted )
                nonDeleted = true;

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

        // News allows neither delete nor forward. Elsewhere delete needs at least one record not
        // yet deleted.
        if ( getContact().is_news ) {
            mCABDeleteItem.setVisible(false);
            mCABForwardItem.setVisible(false);
        } else {
            mCABDeleteItem.setVisible(nonDeleted);
            mCABForwardItem.setVisible(true);
        }

        // Info needs exactly one record not deleted, in a group chat, with read-confirmation lists
        // supported and a known sequence number.
        mCABInfoItem.setVisible(nonDeleted && vHistoryRecords.size() == 1 && getContact() != null && getContact().is_forum && VCAccount.isReadConfirmationsListSupported() && lastSeqNum >= 0);

        VHistoryRecord record = vHistoryRecords.size() == 1 ? vHistoryRecords.iterator().next() : null;
        // only own, not deleted text or question messages can be edited
        mCABEditItem.setVisible(record != null && allOutgoing && hasEditableOutgoing && (record.type == VHistoryRecord.VTypeRecord.VSmsRecord || record.type == VHistoryRecord.VTypeRecord.VAskRecord));
        mCABQuoteItem.setVisible(allTextMessages);

        // The title is the selection count.
        mCABToolbar.setTitle(String.format("%d", selectedItemCount));
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on send turns the editor text into a question for this conversation and
        // clears the draft and editor.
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

    @Override
    public void onDataChange(Object data)
    {

        if (data instanceof VContactPage) {
            VContactPage dt = (VContactPage)data;
            // recordsUpdated is cleared after binding, so the same record change is not bound
            // again when the page is delivered for another reason.
            bind(dt, dt.recordsUpdated);

            dt.recordsUpdated = false;
        }
        else if ((data instanceof VAudioRecorder) && (mAudioRecorderView != null)) {
            mAudioRecorderView.bind((VAudioRecorder)data);
        }
        else if (data instanceof VAudioPlayer) {
            // The player is hidden first and shown again only when visible, and showing it closes
            // the recorder.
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
            // The contact is reloaded, so status and call state use current values.
            mContact = VDataStore.getInstance().obtainObject(VContactList.class).getContact(mVid);
            updateStatusInfo();
            VContactList contacts = (VContactList) data;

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
     * Call items have three states: news has none, an active call shows only finish-call, and
     * otherwise call is shown with video only for simple contacts.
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

    @Override
    public boolean onFragmentBackPressed()
    {
        // Back closes one thing at a time, in this order: format row, smiles, actions panel,
        // recorder, audio player, selection mode, editing. Returns true when something was closed
        // and false so the host handles back.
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
     * opens. The editor's result comes back under SEND_EDITED_PHOTO_REQUEST_CODE.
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
        startActivityForResult(intent, SEND_EDITED_PHOTO_REQUEST_CODE);
    }

    /**
     * When resumed the vids are inserted now. Otherwise they wait in mContactsToInsert until
     * resumePrivate.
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
     * Same rule as tryToInsertContacts for a single mention.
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
        // A result of Activity.RESULT_CANCELED is ignored. Every other code is dispatched
        // by request code, and super still runs either way.
        if (resultCode == Activity.RESULT_CANCELED)
        {

        }
        else {
            switch (requestCode) {

                case SAVE_DIALOG_REQUEST_CODE:
                    // The save dialog returns a folder, and the remembered mFileName is copied
                    // into it.
                    saveFileTo(data.getStringExtra("RESULT_PATH"));
                    break;

                // Camera request photo
                case TAKE_PHOTO_REQUEST_CODE:
                    // The captured photo goes to the editor, and the path is cleared so it is used
                    // once.
                    openPhotoEditor(mCurrentPhotoPath);
                    mCurrentPhotoPath = "";
                    break;

                // Dialog send files - gallery
                case TAKE_FILE_REQUEST_CODE:
                    sendFiles(data.getStringArrayListExtra("RESULT_PATH"));
                    break;
                // VImageEditor send files
                case TAKE_PICTURE_REQUEST_CODE:
                    sendFiles(data.getStringArrayListExtra("ResultFilesList"));
                    break;

                case TAKE_PHONECONTACT_REQUEST_CODE: {
                    ContentResolver cr = getActivity().getContentResolver();
                    // The picked contact's numbers are stored and inserted by phoneContacts on the
                    // next resume. The cursor is closed here.
                    Cursor cursor = cr.query(data.getData(), null, null, null, null);
                    Utils.PhoneContactInfo phoneContactInfo = Utils.getContactPhoneNumbers(cursor, getActivity());

                    if (phoneContactInfo != null && phoneContactInfo.mNumbers != null) {
                        mPhoneNumbers = phoneContactInfo.mNumbers;
                        mSelectPhoneDialogTitle = phoneContactInfo.mDisplayName;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                }
                case GET_CONTACT_DIALOG_REQUEST_CODE: {
                    ArrayList<String> vids = new ArrayList<String>();
                    // "VIDS" is optional, and a missing extra gives an empty list, which inserts
                    // nothing.
                    if (data.getExtras().containsKey("VIDS"))
                    {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    tryToInsertContacts(vids);
                }
                break;

                // Add location
                case REQUEST_PLACE_PICKER: {
                    String place = GmsUtils.placeToMessage(this, data);
                    if (Utils.checkString(place)) {
                        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciSend, mVid);
                        cmd.content = place;
                        CommandDispatcher.getInstance().sendCommand(cmd);
                    }

                } break;

                // Invite user to forum
                case INVITE_TO_CHAT:
                {
                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS"))
                    {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    inviteUserToForum(vids);
                }
                break;

                case ASK_QUESTION_REQUEST:
                {
                    // The edited question text is sent for this conversation.
                    String question = data.getStringExtra("question");
                    VCContactPage.askQuestion(mVid, question);

                } break;

                // share file with another contacts
                case FORWARD_DIALOG_REQUEST_CODE:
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
                case SEND_EDITED_PHOTO_REQUEST_CODE: {
                    if (data == null)
                        break;
                    GalleryImageEditorActivity.cleanupPreviewFiles(getContext());
                    // Cancellation 1 means nothing is sent. ReducePhotoStatus defaults to true
                    // when missing, and the preview files are cleaned up either way.
                    int cancellation = data.getIntExtra("Cancellation", 0);
                    if (cancellation != 1) {
                        GalleryImageEditorActivity.SelectedFiles sFiles = data.getParcelableExtra("SelectedFiles");
                        boolean isReduce = data.getBooleanExtra("ReducePhotoStatus", true);
                        ArrayList<String> res = sFiles.getSelectedFilesResult(isReduce, getContext());
                        if (!res.isEmpty())
                            sendFiles(res);
                    }
                }
                break;

                case FORWARD_RECORDS_REQUEST_CODE: {
                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS"))
                        vids.addAll(data.getStringArrayListExtra("VIDS"));

                    ArrayList<String> records = new ArrayList<String>();
                    // The forwarded guids come back unchanged from doForwardRecords.
                    records.addAll(data.getStringArrayListExtra("RECORDS"));

                    forwardRecordsTo(vids, records);
                } break;

                case FORUM_USERS: {
                    // type vid for add name to message
                    String vidStr = data.getStringExtra("add_name_to_message_vid");
                    // The mention uses the vid string without its protocol and the nickname
                    // returned by the member screen.
                    VID vid = VID.fromString(vidStr);
                    vid.setProtocol(null);
                    tryToInsertContact(VID.fromString(vidStr).toString(true), data.getStringExtra("add_name_to_message_nickname"));
                }
                break;

                case FORWARD_ALL_DIALOG_REQUEST_CODE:

                    ArrayList<String> vids = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS")) {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    // The file list string goes to each chosen receiver by forwardFilesTo.
                    forwardFilesTo(vids, data.getStringExtra("FILES"));
                    break;

                case MENTION_MEMBER: {

                    ArrayList<String> vidsSelected = new ArrayList<String>();
                    if (data.getExtras().containsKey("VIDS")) {
                        vidsSelected.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    tryToInsertContacts(vidsSelected);

                } break;

                case VIDEO_CAPTURE_REQUEST: // Video request

                    // The editor opens only when the camera actually wrote the file at the stored
                    // path.
                    String filePath = mVideoFilePath;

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

        // Selection mode ends when the forward is sent, since cabListener kept it open for the
        // picker.
        finishCABMode();

        VCHistoryView.forwardRecords(getVIDStr(), contacts, records);
    }

    private void forwardFilesTo(ArrayList<String> contacts, String files)
    {
        // Blank receivers are skipped, and each other receiver gets its own forward call.
        for (String to : contacts)
        {
            if (Utils.checkString(to))
            {
                VCHistoryView.forwardFilesTo(getVIDStr(), files, to);
            }
        }
    }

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
        // All chosen paths go in one ciSendFiles command for this conversation.
        Command.VContactPageCommand cmd = new Command.VContactPageCommand(Command.CommandId.ciSendFiles, mVid);
        cmd.files = filesList;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public void toggleShowDialerPad() {
        // Inflated hidden on first use, so the toggle below shows it on the first call.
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

    public void onActivate(boolean active)
    {
        // News only switches the news checker's active state. A missing contact finishes the host
        // activity.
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
        // Registers this fragment as data listener again on every activation or deactivation.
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
            // Activation sends both a page and a contact ciActivate. Deactivation sends only the
            // page command with active false.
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
        // Inserts at the editor cursor and focuses the editor.
        mView.getMessageView().insertText(text);
        mView.getMessageView().requestEditorFocus();
    }

    public void insertContacts(ArrayList<String> vids)
    {
        String nickname;
        if (vids != null && vids.size() > 0)
        {
            VContactPage page = VDataStore.getInstance().obtainObject(VContactPage.class, mVid);

            for ( String vid : vids)
            {
                // Nickname lookup order: the contact list name, then the matching forum member's
                // nickname, then the login from the vid. A single space follows the last mention.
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

    public void insertContact(String vid, String name, boolean addSpace)
    {
        String nickname = name;
        VContactList list = VDataStore.getInstance().obtainObject(VContactList.class);

        if (list != null)
        {
            VContactList.ContactItem contact = list.getContact(vid);

            // A non-blank name passed in wins, and the contact list nickname is used only when the
            // name is blank.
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
        // Runs for every page delivery. The menu check, deleted-records flag, call controls and
        // members line always refresh, and records are replaced only when recordsUpdated is true
        // and the page belongs to mVid.
        if (dt == null || mContactPageAdapter == null) {
            Logger.debug(LOG_TAG, ">>> dbg bind(): VContactPage parameter is null!");
        } else {
            updateMenu();

            // The HIDE_DELETED_RECORDS bit of presentation_mode drives both this adapter flag and
            // the menu check state in updateMenu. Keep the two tests identical.
            mContactPageAdapter.setCanShowDeleted((dt.presentation_mode & VContactPage.HIDE_DELETED_RECORDS) == 0);

            updateCallControls();
            updateMembersInfo();

            if (mVid != null) {
                if (getContact() != null && mVid.equals(dt.vid)) {
                    mContactPageAdapter.setImageLoader(mFilePreviewLoader);
                    mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);

                    mContactPageAdapter.setIsGroupChat(getContact().is_forum);

                    if (recordsUpdated) {
                        // Set mContactPageAdapter data (HistoryRecords)
                        mContactPageAdapter.setData(dt.records);

                        // Update scroll position.
                        scrollToUnreadMessages(true);
                    }

                    bindPeerTyping();
                    setLoading(dt.pageLoading, dt.showShowHistoryButton);

                    mView.setEditorVisible(!getContact().is_phone && !getContact().is_news);
                }
            } else {
                Logger.debug(LOG_TAG, ">>> dbg bind(): mVid member is null!");
            }
        }

        // The bot keyboard is rechecked whenever records changed, even when the page was not
        // bound.
        if (recordsUpdated)
            checkForBotMessage();

    }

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
        // Keeps the check mark in step with the page's presentation mode.
        if (getContactPage() != null && mShowDeletedRecordsItem != null)
        {
            mShowDeletedRecordsItem.setChecked((getContactPage().presentation_mode & VContactPage.HIDE_DELETED_RECORDS) == 0);
        }
    }

    private void saveFileTo(String folder)
    {
        if (mFileName == null)
            return;

        final File fileSrc = new File(mFileName);
        // The folder is joined to the file name with no separator added, so the folder returned by
        // the save dialog must end with one. For example, "/x/" and "a.pdf" give "/x/a.pdf".
        final File fileDst = new File(folder + fileSrc.getName());
        // The context is taken before the task starts. The copy runs off the main thread, and the
        // result toast runs on it.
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

    private void setLoading(boolean isLoading, boolean igonrePending) {
        if (mContactPageAdapter != null) {
            // The adapter's loading row and the pull-to-refresh spinner are set together.
            mContactPageAdapter.setLoading(isLoading, igonrePending);
            mSwipeRefreshWidget.setRefreshing(isLoading);
        }
    }

    private void setEditingMode(String uid, boolean editing) {
        // The record and vid go to the editor through its static fields. Only editing true with a
        // known guid opens it.
        VHistoryRecord record = mContactPageAdapter.getRecordByGuid(uid);
        if (editing && record != null) {
            Intent intent = new Intent(getActivity(), RecordEditorActivity.class);
            RecordEditorActivity.mRecord = record;
            RecordEditorActivity.mVid = mVid;
            startActivity(intent);
        }
    }

    private void inviteToChat() {
        // Multi-select picker of simple contacts for this group chat. The chosen vids return under
        // INVITE_TO_CHAT.
        Intent acitivyIntent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        acitivyIntent.putExtra("ACTIVITY_LABEL", (getActivity().getResources().getString(R.string.invite_users_to_chat)));
        acitivyIntent.putExtra("only_simple_contacts", "only_simple_contacts");
        acitivyIntent.putExtra("group_chat", mVid);
        acitivyIntent.putExtra("USE_CHECK_ICON", true);
        // INVITE_TO_CHAT identifies the result of the invite picker.
        startActivityForResult(acitivyIntent, INVITE_TO_CHAT);
    }

    private void updateCPActions() {
        if (getContact() != null && mCPActionsView != null) {
            // Simple contacts lose user list and invite. Other types lose user list, conferences
            // and question, and those that are not group chats also lose account security. Phones
            // lose press-and-talk and history in both cases.
            if (getContact().isSimpleContact()) {
                mCPActionsView.removeUserList();
                mCPActionsView.removeInviteToChat();
                if (VEnvironment.isPhone()) {
                    mCPActionsView.removePressAndTalk();
                    mCPActionsView.removeHistory();
                }
                // The burning title changes between the single-contact and group-chat texts.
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
        // Inflated hidden on first use and added to the container.
        if (mCPActionsView == null) {
            mCPActionsView = (ContactPageActionsView) LayoutInflater.from(getActivity()).inflate(R.layout.view_contactpage_more_buttons, null);
            mCPActionsView.setVisibility(View.GONE);
            mCPActionsView.setListener(mCPActionsListener);
            updateCPActions();
            mViewContainer.addView(mCPActionsView);
        }

        // Opens when the keyboard is up or the panel is closed, and closes otherwise. Opening sets
        // this flag, clears the other two and sizes the panel to the keyboard height.
        if (mIsKeyboardVisible || !mIsCPActionsVisible) {
            mIsCPActionsVisible = true;
            mIsSmilesVisible = false;
            mIsAudioRecorderVisible = false;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Android.getKeyboardHeight());
            mCPActionsView.setLayoutParams(layout);
            // With the keyboard up, hiding it lets the keyboard callback show the panel. Without
            // it, beforeKeyboard(false) is called directly to reach the same code.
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
        // After a grant, onRequestPermissionsResult calls this toggle again.
        if (!UtilsPermissions.Microphone.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Microphone.requestPermissions(getActivity());
            return;
        }

        if (mAudioRecorderView == null) {
            mAudioRecorderView = (AudioRecorderView) LayoutInflater.from(getActivity()).inflate(R.layout.view_audiorecorder, null);
            mAudioRecorderView.setVisibility(View.GONE);
            mViewContainer.addView(mAudioRecorderView);
        }

        // Same open and close rule as the actions panel, with the microphone flag.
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
        // Inflated on first use. Its smiles and backspace go straight to the editor.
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
            // Closing smiles returns to the keyboard instead of just hiding the panel.
            mIsSmilesVisible = false;
            mView.getMessageView().requestEditorFocus();
            Utils.showInputMethod(mView.getMessageView().getTextView());
        }
    }

    private void showDecryptedFile(String fileName, String guid, String server_id, boolean external) {
        // OGG or WAV files play through a ciPlay command, images open in the viewer, and anything
        // else opens in an external app.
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
        // Without export, the path is saved at once, or after a storage grant through
        // mFileNameForGallery. With export, the file is first decrypted with tag mVid + "_gallery"
        // and comes back through dispatchCommand.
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
                VFileManager.decryptFile(dir,
                        null,
                        guid,
                        "",
                        mVid + "_gallery");
            }
        }
    }

    private void shareFile(String name, String filePath, String guid, boolean export_required, boolean external) {
        // Without export, the file is offered through the share chooser as any type. With export,
        // it is decrypted first with tag mVid + "_share".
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
        // mFileName and open the save dialog with SAVE_DIALOG_REQUEST_CODE.
        if (!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }
        if (!export_required) {
            mFileName = filePath;
            Intent acitivyIntent = new Intent(getActivity().getApplicationContext(), FileSaveDialogActivity.class);
            startActivityForResult(acitivyIntent, SAVE_DIALOG_REQUEST_CODE);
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
        if (mPeerIsTypingMsgDelayEnd && mVid != null) {
            mPeerIsTypingMsgDelayEnd = false;
            Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciTyping, mVid);
            CommandDispatcher.getInstance().sendCommand(command);
            // Only one re-enable is pending at a time, and it is scheduled only when a
            // notification was actually sent.
            mPeerIsTypingMsgHandler.removeCallbacks(mPeerIsTypingMsgRefreshDone);
            mPeerIsTypingMsgHandler.postDelayed(mPeerIsTypingMsgRefreshDone, PEER_IS_TYPING_MSG_DELAY);
        }
    }

    private void updateButtons(boolean hasText) {
        // Text shows send and hides voice-mail and the recorder. No text restores voice-mail.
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
        // permissionOk skips the check. onMenuItemClick passes the page's callingMode, so during a
        // call the item goes straight to audioCall without a permission check.
        if (!permissionOk && !UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
            return;
        }
        VCContact.audioCall(getContext(), getContact());
    }

    private void updateCallControls() {
        // Debounced to 150 ms, so several refreshes in a row run the controls update once.
        mUpdateCallControlsHandler.removeCallbacks(mUpdateCallControlsRunnable);
        mUpdateCallControlsHandler.postDelayed(mUpdateCallControlsRunnable, 150);
    }

    private void videoCall(boolean callingMode) {
        // During a call the video call UI is shown. Otherwise video permissions are checked first
        // and the call is started.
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
        // Selection mode is tracked only through the visibility of the selection toolbar.
        return mCABToolbar != null && mCABToolbar.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;
        // Items are matched by reference to the fields set in initToolbarsMenu. Call, finish-call
        // and phone call share one path, which reads the page's calling mode.
        if (menuItem.equals(mPhoneCallItem) || menuItem.equals(mContactCallItem) || menuItem.equals(mContactFinishCallItem)) {
            VContactPage contactPage = getContactPage();
            if (contactPage != null) {
                call(contactPage.callingMode);
            }
            result = true;
        } else if (menuItem.equals(mContactVideoCallItem)) {
            VContactPage contactPage = getContactPage();
            if (contactPage != null) {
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
            // Toggles the check, then tells the adapter and the page. The page receives the
            // inverse because it stores a hide flag.
            boolean canShowDeleted = !mShowDeletedRecordsItem.isChecked();
            mContactPageAdapter.setCanShowDeleted(canShowDeleted);
            mShowDeletedRecordsItem.setChecked(canShowDeleted);
            VCContactPage.setHideDeletedRecords(mVid, !mShowDeletedRecordsItem.isChecked());
            result = true;
        }
        // Unhandled items fall back to onOptionsItemSelected.
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    protected void inviteUserToForum(ArrayList<String> inventedVids) {
        // All given vids are copied into one ciInviteToForum command.
        if (inventedVids != null && getContact() != null) {
            if (inventedVids.size() == 1) {
                VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                if (contactList != null && contactList.getContact(inventedVids.get(0)) != null) {
                    contactList.getContact(inventedVids.get(0));
                }
            }
            Command.VContactPageCommand sendNewContactInvite =
                    new Command.VContactPageCommand(Command.CommandId.ciInviteToForum, mVid);
            sendNewContactInvite.vids = new ArrayList<>();
            sendNewContactInvite.vids.addAll(inventedVids);
            CommandDispatcher.getInstance().sendCommand(sendNewContactInvite);
        }
    }

    public void hideKeyboard() {
        // Hides the soft keyboard from the editor's text view, when there is one.
        if (mView.getMessageView() != null) {
            Utils.hideInputMethod(mView.getMessageView().getTextView());
        }
    }

    /**
     * Permission request code for the gallery save, matched in onRequestPermissionsResult, where a
     * grant saves mFileNameForGallery.
     */
    private static final int REQUEST_CODE_WRITE_TO_GALLERY = 12;

    Fragment getFragment() {
        return this;
    }

    /**
     * Long press enters selection mode and selects the row. Later single taps toggle rows while
     * the selection toolbar is shown.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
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
                // A long press while already selecting is ignored, so it does not reselect the
                // same row.
                if (mCABToolbar.getVisibility() == View.VISIBLE) {
                    return;
                }
                mActionBarToolbar.setVisibility(View.GONE);
                mCABToolbar.setVisibility(View.VISIBLE);
                // The normal toolbar is swapped for the selection toolbar and the adapter enters
                // selection mode before the first row is toggled.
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
        // Loads older records only when the page does not ask for the history button and nothing
        // is loading. Otherwise the pull-to-refresh spinner is stopped so it does not spin with no
        // request.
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
        if (VDataStore.getInstance() == null) {
            return null;
        }
        // Loaded once and cached. Only a null result is retried on later calls, and it is logged
        // each time.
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
        // Same lazy cache as getContact, reset by every conversation change.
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
        // The single format button and the row of format buttons are never shown together. Opening
        // the row refreshes the buttons from the editor's current styles.
        if (pVisible) {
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

    /**
     * Lets the host wire the bottom sheet to this fragment's actions.
     */
    public DialogBottomSheetView.Listener getOnMoreItemClickListener() {
        return mOnMoreItemClickListener;
    }
}
