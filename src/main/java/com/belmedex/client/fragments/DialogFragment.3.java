package com.belmedex.client.fragments;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.VideoEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;
import com.belmedex.client.views.vedittext.VEditTextView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Chat screen for one contact, identified by mVid. It serves as the listener for its own views,
 * toolbars, list touches, permission results and keyboard layout changes.
 */
public class DialogFragment extends Fragment implements VDataChangeListener, OnBackPressed, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener, Toolbar.OnMenuItemClickListener, CommandSubscriber, ActivityCompat.OnRequestPermissionsResultCallback, DialogFragmentView.OnKBLayoutChangesListener {

    /**
     * The vid "News" takes its contact from the news check instead of the contact list; any other
     * vid is looked up in the contact list. The contact page starts empty and is filled later.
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

    public static interface DialogListener {
        void showContactMenu(String vid);

        void showPhoneMenu(String vid);

        void showVideoGallery(String vid);
    }

    private static final String[] VIDEO_PERMISSIONS;

    private static final String[] VIDEO_GALLERY_PERMISSIONS;

    private Toolbar mActionBarToolbar;
    private ImageLoader mAvatarLoader;
    private int mAvatarSize;
    private ImageView mButtonBold;
    private ImageView mButtonItalic;
    private ImageView mButtonStrike;
    private ImageView mButtonUnderline;
    private Toolbar mCABToolbar;
    private ImageView mCPActionsButton;
    private ImageLoader mChatAvatarLoader;
    private VContactList.ContactItem mContact;
    private ContactPageAdapter mContactPageAdapter;
    private RecyclerView mContactPageRecyclerView;
    private String mCurrentPhotoPath;
    private TextView mDataNotEncryptedText;
    private TextView mDateView;
    private WeakReference<DialogListener> mDialogListener;
    private DisplayMetrics mDisplayMetrics;
    private ImageLoader mFilePreviewLoader;
    private ImageView mFormatButton;
    private GestureDetectorCompat mGestureDetector;
    private ImageView mSendButton;
    private ImageView mSmileButton;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private ImageView mToolbarAvatarView;
    private String mVideoFilePath;
    private DialogFragmentView mView;
    private FrameLayout mViewContainer;
    private ImageView mVoiceMailButton;
    private String mVid;
    private boolean mClosable;
    private int mContactReadEventVer;
    private int mContactLastEventVer;
    private int mLastVisiblePosition;
    private String mLastVisibleRecordGuid;
    private String mLastRecordGuid;
    private boolean mScrollToEnd;
    private boolean mIsCPActionsVisible;
    private boolean mIsSmilesVisible;
    private boolean mIsKeyboardVisible;
    private boolean mIsAudioRecorderVisible;
    private Handler mInitToolbarsMenuHandler;
    private Runnable mInitToolbarsMenuRunnable;
    private View.OnClickListener mFilesClickListener;
    private RecyclerView.OnScrollListener mOnScrollListener;
    private View.OnClickListener mFormatButtonClickListener;
    private View.OnClickListener mCPActionsClickListener;
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener;
    private VContactPage mContactPage;
    private View.OnClickListener mFormatButtonsClickListener;
    private VEditTextView.OnStateListener mEditorListener;

    /**
     * Only a weak reference is kept, so callers must hold the listener themselves or callbacks
     * silently stop once it is collected.
     */
    public void setDialogListener(DialogListener listener) {
        mDialogListener = new WeakReference<>(listener);
    }

    /**
     * The editor receives the clip path and this chat's vid as extras, so the edited video goes to
     * this contact.
     */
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
                17);
    };

    public void captureVideo() {
        // Cleared first so a denied permission or a failed file creation leaves no stale path from
        // an earlier capture.
        mVideoFilePath = null;
        if (hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            File file= FilesUtils.getTmpOutputMediaFile(2, getActivity());
            if (null != file) {
                mVideoFilePath = file.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            "com.belmedex.client",
                            file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                }
                // Result code 18 and the permission request code 17 are how the results of this
                // capture and its permission request are told apart.
                startActivityForResult(intent, 18);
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
     * The toolbar icon is refreshed at once because it reflects whether the chat can be closed.
     */
    public void setClosable(boolean closable) {
        mClosable = closable;
        updateToolbarIcon();
    }


    private void sendVideo() {
        // Without permission this call only asks for it and returns; the gallery opens only on a
        // later tap once permission is granted.
        if (!hasPermissionsGranted(VIDEO_GALLERY_PERMISSIONS)) {

            ActivityCompat.requestPermissions(getActivity(), VIDEO_GALLERY_PERMISSIONS, 16);
            return;
        }


        // The listener is held weakly, so it is checked before any feedback or keyboard change
        // happens.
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
        super.onCreate(savedInstanceState);
        // The screen metrics are read before the loaders are built because the preview loader is
        // sized from them.
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mChatAvatarLoader = ImageLoaderUtils.createChatAvatarThumbLoader(getContext(), getActivity().getSupportFragmentManager(), "ChatAvatarCacheTag", -1, Android.sChatAvatarSize);

        // Either loader may come back null; every later use checks for that.
        if (mChatAvatarLoader != null) {
            mChatAvatarLoader.setImageFadeIn(true);
        }
        mFilePreviewLoader = ImageLoaderUtils.createContactPagePreviewLoader(getContext(), getActivity().getSupportFragmentManager(), "ContactPageFragment", mDisplayMetrics);
        if (mFilePreviewLoader != null) {
            mFilePreviewLoader.setImageFadeIn(true);
        }

    }

    private void showAvatar() {
        VContactList.ContactItem item = getContact();
        if (item != null && mToolbarAvatarView != null) {
            mToolbarAvatarView.clearColorFilter();
            if (item.is_news) {
                // The drawable is cleared first so no letter tile or loaded avatar left from
                // before stays under the launcher icon.
                mToolbarAvatarView.setImageDrawable(null);
                mToolbarAvatarView.setImageResource(R.mipmap.ic_launcher);
            } else {
                // A letter tile is shown at once as a placeholder; a stored avatar, if any, is
                // loaded over it only for simple contacts and forums.
                mToolbarAvatarView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(getContext(), mContact.formatNickName(), mContact.getLogin(),
                        mAvatarSize, mAvatarSize, mContact.is_phone ? LetterTileDrawable.Type.Phone : LetterTileDrawable.Type.Letter));
                if ((item.isSimpleContact() || item.is_forum) && (item.avatar_exists || item.private_avatar_exists) && mAvatarLoader != null) {
                    loadAvatar(mToolbarAvatarView, item.vid, item.private_avatar_exists);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new DialogFragmentView(getContext());
        mView.setListener(this);
        mViewContainer = mView.getViewContainer();

        mDateView = mView.getDateView();
        // The floating date and the contextual toolbar start hidden and appear only when scrolling
        // or selection needs them.
        mDateView.setVisibility(View.GONE);

        mView.getNewMessagesView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.hideScrollDownButton();
                // Any exception here is only logged, so a tap on the new-messages view cannot
                // crash the screen.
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
        // Any pending run is dropped before posting so a recreated view sets up the toolbar menus
        // once, not once per call.
        mInitToolbarsMenuHandler.removeCallbacks(mInitToolbarsMenuRunnable);
        mInitToolbarsMenuHandler.post(mInitToolbarsMenuRunnable);

        mSwipeRefreshWidget = mView.getSwipeRefreshView();
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        mView.getMessageView().setText("", true);
        mView.getMessageView().setOnStateListener(mEditorListener);
        // Landscape phones get a one-line editor capped at 52 dp, landscape tablets up to 3 lines,
        // portrait up to 5 lines.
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
        // The send button starts hidden and the voice-mail button shown, matching the empty
        // message field cleared below.
        mSendButton.setVisibility(View.GONE);

        mVoiceMailButton = mView.getVoiceMailView();
        mVoiceMailButton.setOnClickListener(this);
        mVoiceMailButton.setVisibility(View.VISIBLE);

        mSmileButton = mView.getSmileView();
        mSmileButton.setOnClickListener(this);

        mContactPageRecyclerView = mView.getRecyclerView();

        // On older systems image loading is paused while a fling settles and resumes on any other
        // scroll state, so decoding does not compete with scrolling.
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

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            // Predictive item animations are turned off; with a bottom-stacked list whose items
            // change size they would animate rows from the wrong place.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mContactPageRecyclerView.setLayoutAnimation(null);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Messages fill the list from the bottom, so a short chat sits just above the input field
        // like the newest end of a longer one.
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(false);

        // Rows differ in height and change as content loads, so the list must re-measure.
        mContactPageRecyclerView.setHasFixedSize(false);

        mContactPageAdapter = new ContactPageAdapter(getContext(), getVIDStr(), getContact() != null && getContact().is_forum, false, false, Settings.isOldSchoolChatStyle());
        mContactPageAdapter.setListener(mAdapterListener);
        mDataNotEncryptedText = mView.getDataNotEncryptedView();
        if (mDataNotEncryptedText != null) {
            mDataNotEncryptedText.setOnClickListener(this);
            mDataNotEncryptedText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.paper_white_pressed));
                            break;
                        case MotionEvent.ACTION_UP:
                            mDataNotEncryptedText.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.paper_white));
                            break;
                        default:
                            break;
                    }

                    // Returning false leaves the event unconsumed, so the click listener set just
                    // above still fires after the pressed colour is shown.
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
        // The video-send action is shown only on Android 5.0 and later.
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
            // Fallbacks of -1 and "" stand for no known position, version or record.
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

        // Dialogs the fragment manager recreates come back without this fragment's adapter
        // listener, so it is attached again whenever there is saved state, even if mVid was
        // already set.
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
     * Stops at the first permission not granted. An empty array counts as all granted.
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
}
