package com.belmedex.client.fragments;
import android.Manifest;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.adapters.PhoneListAdapter;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatMessageMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.BotMessageKeyboardView;
import com.belmedex.client.views.ContactPageActionsView;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.SmilesView;
import com.belmedex.client.views.custom.DialogBottomSheetView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;
import com.belmedex.client.widgets.DialerPadWidget;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment for showing Dialogs
 */
public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener, Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    private static final boolean D = false;
    private static final String LOG_TAG = "DialogFragment";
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
    private static final int RESUME_DELAY = 200;
    private static final int HIDE_DATE_DELAY = 900;
    /**
     * MIN_EDITOR_LINES must stay at or below MAX_EDITOR_LINES.
     */
    private static final int MIN_EDITOR_LINES = 1;
    private static final int MAX_EDITOR_LINES = 5;
    private static final String CURRENT_PHOTO_PATH = "current_photo_path";
    /**
     * Recording needs the camera and the microphone as well as storage. Each entry must also be
     * declared in the app manifest, or Android denies the runtime request.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Picking from the gallery only touches storage. This is the two storage entries of
     * VIDEO_PERMISSIONS, without camera or audio.
     */
    private static final String[] VIDEO_GALLERY_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * These four request codes are final instance fields with no initializer, so every constructor
     * must assign each exactly once. Their values must not collide with the static request codes
     * below, or two results could not be told apart.
     */
    private final int REQUEST_FOR_AUDIO_CONF_PERMISSIONS;
    private final int REQUEST_FOR_VIDEO_CONF_PERMISSIONS;
    private final int REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS;
    private final int REQUEST_GALLERY_STORAGE_PERMISSIONS;
    //delay in milliseconds for showing typing message
    private static int PEER_IS_TYPING_MSG_DELAY = 2000;
    private AlertDialog mPhoneSelectionDialog;
    public ArrayList<String> mContactsToInsert;
    public String mSelectPhoneDialogTitle;
    public ArrayList<PhoneListAdapter.Phone> mPhoneNumbers;
    public String mNickToInsert, mVidToInsert;
    private boolean mLastIsInBlacklist;
    private DialerPadWidget mDialerPad;
    private ImageLoader mAvatarLoader, mChatAvatarLoader, mFilePreviewLoader;
    private String mCurrentPhotoPath;
    private DisplayMetrics mDisplayMetrics;
    private AudioRecorderView mAudioRecorderView;
    private GestureDetectorCompat mGestureDetector;
    private int mAvatarSize;
    private TextView mDataNotEncryptedText;
    private Toolbar mActionBarToolbar;
    private ImageView mToolbarAvatarView, mToolbarNavigationView;
    private TextView mToolbarLoginTextView, mToolbarNicknameTextView, mDateView;
    private String mVideoFilePath;
    /**
     * Menu items for the toolbar menu
     */
    private MenuItem mShowDeletedRecordsItem, mContactInfoItem, mContactCallItem, mContactFinishCallItem, mContactVideoCallItem, mPhoneCallItem, mPhoneDialerItem,
            mContactSecurityItem, mContactNotificationsItem, mMessagesBurningItem, mShowHistoryItem, mClearDialogItem, mDeleteHistoryItem,
            mContactVoiceConferenceItem, mContactVideoConferenceItem, mGroupChatUserListItem, mGroupChatInviteItem;
    private MenuItem mCABInfoItem, mCABCopyItem, mCABQuoteItem, mCABForwardItem, mCABAddReminderItem, mCABEditItem, mCABDeleteItem;
    private ContactPageAdapter mContactPageAdapter;
    private String mFileName, mFileNameForGallery;
    private View mStatusView;
    private ImageView mVoiceMailButton, mSmileButton, mSendButton, mButtonBold, mButtonItalic, mButtonUnderline, mButtonStrike;
    private ContactPageActionsView mCPActionsView;
    private ImageView mCPActionsButton, mFormatButton;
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
     * Held weakly so this fragment does not keep its host alive. get() can return null once the
     * host is collected, so every call through it needs a null check.
     */
    private WeakReference<DialogListener> mDialogListener;
    private ChatFileMenuDialog mChatFileMenuDialog; // send file dialog menu
    private ChatMessageMenuDialog mChatMessageMenuDialog;
    private NotificationsDialog mNotificationsDialog;
    private ChatPasswordMenuDialog mChatPasswordMenuDialog;
    private VContactList.ContactItem mContact;
    private String mVid, mTryingJoinToForum;
    private boolean mClosable;
    private int mReadEventVer;
    private int mContactReadEventVer, mContactLastEventVer, mLastVisiblePosition;
    private String mLastVisibleRecordGuid, mLastRecordGuid;
    private boolean mScrollToEnd;
    private boolean mIsCPActionsVisible, mIsCPActionsRotated, mIsSmilesVisible, mIsKeyboardVisible, mIsAudioRecorderVisible;
    private ImageLoader.OnImageLoadedListener mImageAddedToCache;
    private Handler mInitToolbarsMenuHandler;
    private boolean mIsMenuInitialized;
    private Runnable mInitToolbarsMenuRunnable;
    private View.OnClickListener mFilesClickListener;
    float pos;

    /**
     * A Handler keeps a posted Runnable until it runs or is removed. The same holds for the other
     * Handler and Runnable pairs in this class.
     */
    private Handler mHideDateHandler;
    private Runnable mHideDateRunnable;

    private RecyclerView.OnScrollListener mOnScrollListener;

    Toolbar.OnMenuItemClickListener cabListener;

    private boolean mInResumePrivate;
    private Handler mResumeHandler;
    private Runnable mResumeRunnable;
    private int indexToScroll;

    private AdapterView.OnItemClickListener mOnPhoneClickListener;

    private CharSequence mPreviousLogin;
    private int mLastStatus;
    private String mLastNickname, mLastLogin;

    private VCheckNews.Listener mNewsListener;
    private View.OnClickListener mCPActionsClickListener;
    private DialerPadWidget.ViewListener mDialerPadListener;
    private ChatMessageMenuDialog.Listener mChatMessageMenuListener;
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener;
    private Handler mPeerIsTypingMsgHandler;
    private boolean mPeerIsTypingMsgDelayEnd;
    /**
     * Final with no initializer, so the constructor must assign it before the fragment can be
     * used.
     */
    private final Runnable mPeerIsTypingMsgRefreshDone;

    private Runnable mUpdateMembersRunnable;
    private Handler mUpdateMembersHandler;
    private VContactPage mContactPage;
    private Handler mUpdateCallControlsHandler;
    private Runnable mUpdateCallControlsRunnable;
    private View.OnClickListener mFormatButtonsClickListener;
    private VEditTextView.OnStateListener mEditorListener;
    private View.OnClickListener mFormatButtonClickListener;
    private DialogBottomSheetView.Listener mOnMoreItemClickListener;
    private View.OnClickListener mAutoDeleteMessagesActionsClickListener;

    /**
     * Each callback receives the vid of the contact the dialog is showing.
     */
    public interface DialogListener {
        void showVideoGallery(String vid);

        void showContactMenu(String vid);

        void showPhoneMenu(String vid);
    }

    ContactPageActionsView.OnContactPageButtonClickListener mCPActionsListener;
}
