/*
 * Shows one page of message history in a RecyclerView and turns the user's actions on its rows
 * into commands sent through the CommandDispatcher singleton. The adapter built in onViewCreated
 * reports taps, downloads, answers and file-menu choices through mAdapterListener. Each handler
 * picks its command type from mVid: a VContactPageCommand keyed by mVid on a contact page, or a
 * VHistoryCommand when mVid is null or empty and the page shows all history. Encrypted files are
 * decrypted under a tag built from the page number, and the result returns through
 * dispatchCommand, which only arrives between onStart and onStop. Scroll position and direction
 * decide when the owning HistoryActivity's HistoryFragment is asked to turn to the previous or
 * next page.
 */
package com.belmedex.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VContactCommand;
import com.belmedex.client.Command.VContactPageCommand;
import com.belmedex.client.Command.VFSEncryptedManagerCommand;
import com.belmedex.client.Command.VHistoryCommand;
import com.belmedex.client.Command.VHistoryNavigationCommand;
import com.belmedex.client.Command.VHistoryViewCommand;
import com.belmedex.client.Command.VTempFileLoaderCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.FileSaveDialogActivity;
import com.belmedex.client.activities.HistoryActivity;
import com.belmedex.client.activities.OpenContactActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.dialogs.ChatFileMenuDialog;
import com.belmedex.client.dialogs.ChatPasswordMenuDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCHistoryView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryPageFragment extends Fragment implements CommandSubscriber {
    /**
     * Evaluated once from VEnvironment.isDebuggable(); every Log.d call below except the one in
     * turnPage runs only when it is true.
     */
    private static final boolean D = VEnvironment.isDebuggable();
    public static final String ARG_PAGE = "page";
    public static final String ARG_VID = "vid";
    public static final String ARG_SHOW_LOGINS = "showlogins";
    protected ContactPageAdapter mAdapter;
    private TextView mDateView;
    /**
     * Milliseconds the floating date label stays after scrolling stops before mHideDateRunnable
     * fades it out.
     */
    private static final int HIDE_DATE_DELAY = 900;
    /**
     * The three dialog request codes must differ from each other, since onActivityResult tells the
     * results apart by this value alone.
     */
    private static final int RESEND_DIALOG_REQUEST_CODE = 242;
    private static final int FORWARD_DIALOG_REQUEST_CODE = 243;
    private static final String LOG_TAG = "HistoryPageFragment";
    /**
     * Prefix of the tag given to VFileManager.decryptFile; the page number and an optional suffix
     * are appended, so page 3 uses "history3" to view, "history3_gallery", "history3_share" and
     * "history3_saveas", and dispatchCommand routes the result by exact match.
     */
    private static final String ENCRYPTED_TAG = "history";

    private static final int SAVE_DIALOG_REQUEST_CODE = 241;
    /**
     * mFileName holds the source path from saveAs until the save dialog returns;
     * mFileNameForGallery holds the path across a storage permission request.
     */
    private String mFileName, mFileNameForGallery;

    /**
     * Kept so onDestroy can dismiss whichever file or password menu dialog this page last opened.
     */
    private ChatFileMenuDialog mChatFileMenuDialog;
    private ChatPasswordMenuDialog mChatPasswordMenuDialog;

    /**
     * Values of mScrollAtEndStatus: UP or DOWN records a jump made by code that the next idle
     * scroll state turns into mIsScrollUp; NONE means no such jump is pending.
     */
    private final int SCROLL_STATUS_NONE = 0, SCROLL_STATUS_UP = 1, SCROLL_STATUS_DOWN = 2;

    /**
     * Request code matched in onRequestPermissionsResult to finish a deferred save to the gallery.
     */
    private final int REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS = 12;

    /**
     * Copy of the last non-null list given to setData; null means the page is still loading and
     * only the loading layout is shown.
     */
    private ArrayList<VHistoryRecord> mRecords;
    private RecyclerView mRecyclerView;
    private ProgressBar mLoadingIndicator;
    private LinearLayout mLoadingLayout;
    private LinearLayoutManager mLayoutManager;
    private int mPageNumber;
    private String mVid;
    public boolean mShowLogins = false;
    /**
     * Guid of the record the context menu applies to; onContextItemSelected does nothing and
     * returns false while it is null.
     */
    private String mContextMenuGuid;
    /**
     * True when the last onScrolled had a nonzero dy; the idle handler turns no page while it is
     * set and clears it on every idle state.
     */
    private boolean mIsScrolled;
    /**
     * Direction of the last scroll (true for up or no vertical movement); decides whether reaching
     * an edge turns to the previous or the next page.
     */
    private boolean mIsScrollUp;
    /**
     * Set by toBack or toFront so that every later setData repeats that jump; toBackAuto clears
     * both.
     */
    private boolean mScrollToLastOnLoad;
    private boolean mScrollToFrontOnLoad;
    /**
     * True while the last completely visible row is at or past the final record, so setData keeps
     * the list pinned to the bottom when records are added.
     */
    private boolean mAutoScrollAtBack = true;
    private int mScrollAtEndStatus = SCROLL_STATUS_NONE;
    /**
     * Public flag that onCreate resets to false; nothing in this class sets it to true.
     */
    public boolean mRequestForHistoryRecordsSend;

    public String getVid() {
        return mVid;
    }

    /**
     * Stores page, contact vid and login visibility; a null or empty vid puts the page in
     * all-history mode. When the adapter already exists the values are pushed to it at once,
     * otherwise onViewCreated reads mVid when it builds the adapter, so set must be called before
     * the view is created for the adapter to get the right contact.
     */
    public void set(int pageNumber, String vid, boolean showLogins) {
        mPageNumber = pageNumber;
        mVid = vid;
        mShowLogins = showLogins;
        if (mAdapter != null) {
            mAdapter.setIsAllHistory(mVid == null || mVid.length() == 0);
            mAdapter.setListener(mAdapterListener);
            mAdapter.setShowLogins(mShowLogins);
        }
    }

    /**
     * Returns true, meaning the back press was handled, only while the adapter is in editing mode;
     * setEditingMode with needOpenEditor false opens no editor.
     */
    public boolean back() {
        if (mAdapter != null && mAdapter.isEditingMode()) {
            setEditingMode("", false);
            return true;
        }
        return false;
    }

    /**
     * Pushes the flag to the adapter only when it changes, so repeated calls with the same value
     * cost nothing.
     */
    public void setShowLogins(boolean flag) {
        if (mShowLogins != flag) {
            mShowLogins = flag;
            if (mAdapter != null) {
                mAdapter.setShowLogins(flag);
            }
        }
    }

    /**
     * mAdapter is dereferenced without a null check, so updateRecord and addRecord must not run
     * before onViewCreated.
     */
    public void updateRecord(VHistoryRecord record) {
        mAdapter.updateRecord(record);
    }

    public void addRecord(VHistoryRecord record) {
        mAdapter.addRecord(record);
    }

    public void clearSelection() {
        if (mRecyclerView != null && mAdapter != null) {
            mAdapter.clearSelections();
        }
    }

    /**
     * Converts the record's list index into an adapter position by adding one, e.g. a record at
     * index 4 is scrolled to and selected at position 5; any earlier selection is cleared first,
     * and the new visible range is reported to the core afterwards.
     */
    public void jumpToRecord(String recordGuid) {
        if (recordGuid != null && mAdapter != null && mRecyclerView != null) {
            int position = mAdapter.getRecordIndexByGuid(recordGuid);
            if (D) {
                Log.d(LOG_TAG, "jumpToRecord " + position);
            }
            mAdapter.clearSelections();
            if (mRecyclerView != null && mAdapter != null) {
                position++;
                mRecyclerView.scrollToPosition(position);
                mAdapter.toggleSelection(position);
            }

            updateVisibleGuidsInfo();
        }
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so page data has to
     * arrive later through set.
     */
    public HistoryPageFragment() {
        super();
        if (D) {
            Log.d(LOG_TAG, "HistoryPageFragment()");
        }
        mShowLogins = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.d(LOG_TAG, "onCreate()");
        // Reset on every creation so a recreated page starts with the flag cleared.
        mRequestForHistoryRecordsSend = false;
    }

    /**
     * Builds the list view in its loading state: the list stays hidden and the loading layout
     * visible until setData receives a non-null list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_history_page, container, false);
        mDateView = (TextView) rootView.findViewById(R.id.date_view);
        mDateView.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.history_list);
        // Change animations are turned off so a row updated in place through updateRecord is
        // redrawn without the cross-fade; before API 14 the animator is removed entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            RecyclerView.ItemAnimator itemAnimator = mRecyclerView
                    .getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                mRecyclerView.setItemAnimator(itemAnimator);
            }
        } else {
            mRecyclerView.setItemAnimator(null);
        }
        mRecyclerView.setOnScrollListener(mOnScrollListener);
        mRecyclerView.setHasFixedSize(false);

        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_indicator_layout);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        // After recreation the fragment manager restores open menu dialogs by tag, but not their
        // listener, so mAdapterListener is attached to them again; the tags must match those used
        // in showFileContextMenu and showPasswordContextMenu.
        if (savedInstanceState != null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ChatFileMenuDialog");
            if (fragment instanceof ChatFileMenuDialog) {
                ((ChatFileMenuDialog) fragment).setListener(mAdapterListener);
            }
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ChatPasswordMenuDialog");
            if (fragment instanceof ChatPasswordMenuDialog) {
                ((ChatPasswordMenuDialog) fragment).setListener(mAdapterListener);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // stackFromEnd makes the list fill from the bottom, so a short history sits against the
        // bottom edge next to the newest records.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // A page counts as a forum only when it has a vid and that contact is flagged is_forum;
        // all-history pages are never forums.
        boolean isForum = false;
        if (Utils.checkString(mVid)) {
            VContactList.ContactItem contactItem = VCContactList.getContact(mVid);
            isForum = (contactItem != null) && contactItem.is_forum;
        }
        mAdapter = new ContactPageAdapter(getContext(), mVid, isForum, true,
                mVid == null || mVid.length() == 0, Settings.isOldSchoolChatStyle());
        mAdapter.setListener(mAdapterListener);
        mRecyclerView.setAdapter(mAdapter);
        // Image and avatar loaders are shared from the parent fragment when it provides them;
        // otherwise the adapter keeps whatever loaders it has by default.
        if (getParentFragment() instanceof ImageLoader.ImageLoaderControlListener) {
            mAdapter.setImageLoader(((ImageLoader.ImageLoaderControlListener) getParentFragment()).getImageLoader());
            mAdapter.setChatAvatarLoader(((ImageLoader.ImageLoaderControlListener) getParentFragment()).getChatAvatarLoader());
        }

        // The list must be registered so long presses raise the context menu that
        // createContextMenu fills and onContextItemSelected handles.
        registerForContextMenu(mRecyclerView);
    }


    /**
     * Marks the next programmatic scroll as downward, so the next idle state sets mIsScrollUp to
     * false.
     */
    public void setPageChangedStatus() {
        mScrollAtEndStatus = SCROLL_STATUS_DOWN;
    }

    /**
     * Pixel distance the date label slides down: the action bar height plus 16 raw pixels,
     * computed on the first scroll and reused; 0 means not yet computed. With a 112 px action bar
     * it becomes 128.
     */
    float pos = 0;
    private Handler mHideDateHandler = new Handler();
    /**
     * Slides the label back up by pos while fading it to transparent and hides it when the
     * animation ends; before API 12, where View.animate is missing, it is hidden at once.
     */
    private Runnable mHideDateRunnable = new Runnable() {

        @Override
        public void run() {
            if (mDateView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    mDateView.animate().translationY(-pos).alpha(0.f).setListener(new AnimatorListenerAdapter() {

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

    /**
     * Completes a gallery save that saveToGallery deferred because storage permission was missing;
     * other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                Utils.saveToGallery(getContext(), mFileNameForGallery);
            } else {
                UtilsPermissions.Storage.showMissingPermissionError(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A null list means loading: it shows the loading layout, hides the list and leaves the
     * adapter's data unchanged. A non-null list is copied so the caller can change its own list
     * later without touching the adapter. After the data is set, a pending toFront or toBack jump
     * is repeated; otherwise the list follows new records only when the user was already at the
     * bottom and the previous list was non-empty. Example: 20 records shown, 21 arrive, bottom in
     * view, so toBackAuto scrolls to position 22.
     */
    public void setData(ArrayList<VHistoryRecord> records) {
        int currentSize = 0;
        if (D) {
            Log.d(LOG_TAG, "setData " + (records == null ? 0 : records.size()) + "; " + (mAdapter == null) + "; records==null - " + (records == null) + "; vid - " + mVid);
        }
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(records == null ? View.VISIBLE : View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(records != null ? View.VISIBLE : View.GONE);
        }

        // The old size is read before mRecords is replaced, since the auto-scroll test compares it
        // with the new size.
        if (mRecords != null) {
            currentSize = mRecords.size();
        }
        if (records != null) {
            mRecords = new ArrayList<VHistoryRecord>();
            mRecords.addAll(records);
            if (mAdapter != null) {
                mAdapter.setCanShowDeleted(false);
                mAdapter.setData(mRecords);
            }
        } else {
            mRecords = null;
        }
        // Cleared before the jumps, which set their own direction; toFront sets it back to true.
        mIsScrollUp = false;
        if (mScrollToFrontOnLoad) {
            toFront();
        }
        if (mScrollToLastOnLoad) {
            toBack();
        }
        // currentSize greater than zero keeps the first load from auto-scrolling, and an unchanged
        // size means nothing new arrived to follow.
        if (mAutoScrollAtBack && !mScrollToFrontOnLoad && !mScrollToLastOnLoad && currentSize > 0 &&
                mRecords != null && mRecords.size() != currentSize) {
            toBackAuto();
        }
    }

    /**
     * Direction of the last scroll or jump, read by the owning fragment.
     */
    public boolean getCurrentScrollToUp() {
        return mIsScrollUp;
    }

    public int getScrollAtEndStatus() {
        return mScrollAtEndStatus;
    }

    public void setScrollToUp(boolean scrollToUp) {
        mIsScrollUp = scrollToUp;
    }

    public void setScrollStatus(int status) {
        mScrollAtEndStatus = status;
    }

    /**
     * Reports the first and last completely visible records to the core as a ciVisibleRecords
     * command keyed by getComplexEndPart. A position of -1, when no row is completely visible, or
     * any position that getItem maps to null leaves that guid unset.
     */
    public void updateVisibleGuidsInfo() {
        if (mRecyclerView != null && mAdapter != null) {
            VHistoryRecord first = null;
            VHistoryRecord last = null;
            int firstVisibleIndex = -1;
            int lastVisibleIndex = -1;
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            }
            first = (VHistoryRecord) mAdapter.getItem(firstVisibleIndex);
            last = (VHistoryRecord) mAdapter.getItem(lastVisibleIndex);

            VHistoryViewCommand command = new VHistoryViewCommand(CommandId.ciVisibleRecords, getComplexEndPart());
            if (first != null) {
                mAdapter.getRecordIndexByGuid(first.guid);
                command.first_visible_guid = first.guid;
            }
            if (last != null) {
                command.last_visible_guid = last.guid;
            }
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }


    /**
     * dismissAllowingStateLoss is used because onDestroy can run after the activity state was
     * saved, when a plain dismiss would throw.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (D) Log.d(LOG_TAG, "onDestroy");

        if (mChatFileMenuDialog != null) {
            mChatFileMenuDialog.dismissAllowingStateLoss();
            mChatFileMenuDialog = null;
        }
        if (mChatPasswordMenuDialog != null) {
            mChatPasswordMenuDialog.dismissAllowingStateLoss();
            mChatPasswordMenuDialog = null;
        }
    }

    /**
     * Re-applies the stored records so visibility and any pending toFront or toBack jump are
     * restored after the page returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (D) {
            Log.d(LOG_TAG, "onResume " + (mRecords == null ? 0 : mRecords.size()) + "; page - " + getPageNumber());
        }
        setData(mRecords);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Subscriptions live only between onStart and onStop, so decrypt results and record updates
     * that arrive while the page is stopped are not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        CommandDispatcher.getInstance().subscribe(VHistoryViewCommand.class,
                this);
        CommandDispatcher.getInstance().subscribe(VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().subscribe(VTempFileLoaderCommand.class, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandDispatcher.getInstance().unsubscribe(VHistoryViewCommand.class,
                this);
        CommandDispatcher.getInstance().unsubscribe(VFSEncryptedManagerCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(VTempFileLoaderCommand.class, this);
    }

    /**
     * Key that identifies this page to the core: the contact vid, or a fixed all-history key when
     * there is no vid; dispatchCommand accepts VHistoryViewCommand updates only when their
     * complexEndPart equals it.
     */
    public String getComplexEndPart() {
        if (Utils.checkString(mVid)) {
            return mVid;
        }
        return "belmedex::VHistory/";
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int page) {
        mPageNumber = page;
    }

    /**
     * Passes the record to RecordEditorActivity through its static fields, which must be assigned
     * before startActivity; nothing happens when the guid matches no record or needOpenEditor is
     * false.
     */
    private void setEditingMode(String guid, boolean needOpenEditor) {
        VHistoryRecord record = mAdapter.getRecordByGuid(guid);
        if (needOpenEditor && record != null) {
            Intent intent = new Intent(getActivity(), RecordEditorActivity.class);
            RecordEditorActivity.mRecord = record;
            RecordEditorActivity.mVid = null;
            startActivity(intent);
        }
    }

    /**
     * Unlike getComplexEndPart this returns null in all-history mode; the VHistoryCommand paths
     * use it as their target.
     */
    public String getComplexEndPartForHistory() {
        if (mVid != null && !mVid.isEmpty())
            return mVid;
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers do nothing.
        if (resultCode != Activity.RESULT_CANCELED) {
            // Each case reads extras from data, so a result that is not cancelled must carry an
            // Intent.
            VAccount account;
            switch (requestCode) {
                case SAVE_DIALOG_REQUEST_CODE:
                    saveFileTo(data.getStringExtra("RESULT_PATH"));
                    break;
                // Sends one ciResendFile command per chosen contact, all with the same FILE_GUID;
                // with no VIDS extra or no account object nothing is sent.
                case RESEND_DIALOG_REQUEST_CODE:
                    account = VDataStore.getInstance().obtainObject(VAccount.class);
                    ArrayList<String> vids = new ArrayList<>();
                    Bundle bundle = data.getExtras();
                    if (bundle.containsKey("VIDS")) {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    if (account != null) {
                        for (String vid : vids) {
                            VContactCommand command = new VContactCommand(
                                    CommandId.ciResendFile, vid);
                            command.guid = data.getStringExtra("FILE_GUID");
                            CommandDispatcher.getInstance().sendCommand(command);
                        }
                    }
                    break;
                // Forwarding asks for confirmation first; SERVER_ID and RECORD_GUID come back as
                // extras of the result.
                case FORWARD_DIALOG_REQUEST_CODE:
                    vids = new ArrayList<>();
                    bundle = data.getExtras();
                    if (bundle.containsKey("VIDS")) {
                        vids.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    forwardFileTo(vids,
                            data.getStringExtra("SERVER_ID"),
                            data.getStringExtra("RECORD_GUID"));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On OK, forwards the file to each receiver with a non-empty vid through VCHistoryView, using
     * this page's key as the source; an empty receiver list shows the dialog but sends nothing.
     */
    private void forwardFileTo(final ArrayList<String> receivers, final String serverID, final String recordGuid) {
        if (D) {
            Log.d(LOG_TAG, "forwardFileTo: receivers - " + receivers + ";serverID - " + serverID + "; recordGuid - " + recordGuid);
        }
        AlertDialog.Builder builder = new VAlertDialogBuilder(getContext());
        builder.setTitle(R.string.confirmation);
        builder.setMessage(
                Html.fromHtml(getString(R.string.do_you_want_resend_file_to_contacts)));
        builder.setPositiveButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (String receiver : receivers) {
                    if (Utils.checkString(receiver)) {
                        VCHistoryView.forwardFileTo(getComplexEndPart(), serverID, recordGuid, receiver);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * The target path is the directory string plus the source file name joined directly, so the
     * directory must end with a separator, e.g. "/storage/Download/" and "a.pdf". The copy runs on
     * a background thread and the toast reporting success or failure is shown from onPostExecute
     * on the UI thread; mFileName must have been set by saveAs before the save dialog was opened.
     */
    private void saveFileTo(String directory) {
        final File fileSrc = new File(mFileName);
        final File fileDst = new File(directory + fileSrc.getName());
        final Context context = getActivity();
        (new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... args) {
                try {
                    Utils.copyFile(fileSrc, fileDst);
                    return true;
                } catch (IOException exc) {
                    Logger.error("copyFileTask", "error copy file", exc);
                }

                return false;
            }

            protected void onPostExecute(Boolean value) {
                Utils.showToastCentered(context,
                        value ? R.string.file_save_succes
                                : R.string.file_save_error);
            }
        }).execute();
    }


    /**
     * Receives row actions from the adapter and from the two menu dialogs; most handlers send a
     * VContactPageCommand keyed by mVid on a contact page and a VHistoryCommand otherwise.
     */
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener = new ContactPageAdapter.ContactPageAdapterListener() {

        @Override
        public void showNews(int newsId) {
            VCheckNews.showNews(getActivity(), newsId);
        }

        @Override
        public void openUrl(String url) {
            Utils.openBrowser(getActivity().getApplicationContext(), url);
        }

        @Override
        public void copyToClipboard(String text) {
            Utils.copyToClipboard(getActivity(), text);
        }

        @Override
        public void addPasswordRecord(VPasswordManager.Record record) {
            PasswordsFragment.addPasswordRecord(getActivity(), record);
        }

        @Override
        public void forwardFile(String fileName, String recordGuid, String serverId) {
            if (D) {
                Log.d(LOG_TAG, "forwardFile " + recordGuid + "; serverID - " + serverId);
            }
            Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.forward));
            intent.putExtra("SERVER_ID", serverId);
            intent.putExtra("FILE_NAME", fileName);
            intent.putExtra("RECORD_GUID", recordGuid);
            startActivityForResult(intent, FORWARD_DIALOG_REQUEST_CODE);
        }

        @Override
        public void onForumOpen(String vid, String id, String key, String name) {
            ActivityController.getInstance().ShowContactPage(vid);
        }

        @Override
        public void avatarClicked(String vid) {

        }

        @Override
        public void forwardAllClickListener(String recordGuid) {

        }

        @Override
        public void onRecordClicked(VHistoryRecord record) {

        }

        @Override
        public void requestAuthorisationClicked(VHistoryRecord record) {

        }

        @Override
        public void loadMore() {

        }

        @Override
        public void resendClicked(VHistoryRecord record) {

        }

        @Override
        public void showHistory() {

        }

        // Sends the answer only when the record is still in the adapter; the guid names the
        // question record.
        @Override
        public void askClickListener(String recordGuid, int answer) {
            VHistoryRecord record = mAdapter.getRecordByGuid(recordGuid);
            if (record != null) {
                if (mVid != null && !mVid.isEmpty()) {
                    VContactPageCommand command = new VContactPageCommand(CommandId.ciAnswer, mVid);
                    command.guid = recordGuid;
                    command.answer = answer;
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    VHistoryCommand command = new VHistoryCommand(CommandId.ciAnswer, getComplexEndPartForHistory());
                    command.guid = recordGuid;
                    command.answer = answer;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }

        @Override
        public void authClickListener(String recordGuid, int auth) {
            final VHistoryRecord record = mAdapter.getRecordByGuid(recordGuid);
            if (record != null) {
                // AUTH_BLACKLIST also blacklists the record's creator and is then sent to the core
                // as AUTH_IGNORE.
                if (auth == AuthStatuses.AUTH_BLACKLIST) {
                    VCContact.setBlackListMode(record.created_by, true);
                    auth = AuthStatuses.AUTH_IGNORE;
                }
                if (mVid != null && !mVid.isEmpty()) {
                    VContactPageCommand command = new VContactPageCommand(CommandId.ciAuth, mVid);
                    command.guid = recordGuid;
                    command.auth = auth;
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    VHistoryCommand command = new VHistoryCommand(CommandId.ciAuth, getComplexEndPartForHistory());
                    command.guid = recordGuid;
                    command.auth = auth;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }

        // Sends ciDownloadAll or ciDownload only for a record present in the adapter. The second
        // argument goes into server_id and the third into creator_fs_id; the same mapping is used
        // by the pause, continue and cancel handlers.
        @Override
        public void downloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId, boolean downloadAll) {
            VHistoryRecord record = mAdapter.getRecordByGuid(fileGuid);
            if (record != null) {
                if (mVid != null && !mVid.isEmpty()) {
                    VContactPageCommand command = new VContactPageCommand(downloadAll ?
                            CommandId.ciDownloadAll : CommandId.ciDownload, mVid);
                    command.guid = fileGuid;
                    command.server_id = fsManagerForEncryptedGuid;
                    command.creator_fs_id = serverId;
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    VHistoryCommand command = new VHistoryCommand(downloadAll ?
                            CommandId.ciDownloadAll : CommandId.ciDownload, getComplexEndPartForHistory());
                    command.guid = fileGuid;
                    command.server_id = fsManagerForEncryptedGuid;
                    command.creator_fs_id = serverId;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }

        // Unlike download and cancel, pause and continue do not check that the record is in the
        // adapter before sending.
        @Override
        public void pauseDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId) {
            if (mVid != null && !mVid.isEmpty()) {
                VContactPageCommand command = new VContactPageCommand(CommandId.ciPauseDownload, mVid);
                command.guid = fileGuid;
                command.server_id = fsManagerForEncryptedGuid;
                command.creator_fs_id = serverId;
                CommandDispatcher.getInstance().sendCommand(command);
            } else {
                VHistoryCommand command = new VHistoryCommand(CommandId.ciPauseDownload, mVid);
                command.guid = fileGuid;
                command.server_id = fsManagerForEncryptedGuid;
                command.creator_fs_id = serverId;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }

        @Override
        public void continueDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId) {
            if (mVid != null && !mVid.isEmpty()) {
                VContactPageCommand command = new VContactPageCommand(CommandId.ciContinueDownload, mVid);
                command.guid = fileGuid;
                command.server_id = fsManagerForEncryptedGuid;
                command.creator_fs_id = serverId;
                CommandDispatcher.getInstance().sendCommand(command);
            } else {
                VHistoryCommand command = new VHistoryCommand(CommandId.ciContinueDownload, mVid);
                command.guid = fileGuid;
                command.server_id = fsManagerForEncryptedGuid;
                command.creator_fs_id = serverId;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }

        @Override
        public void cancelDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId) {
            VHistoryRecord record = mAdapter.getRecordByGuid(fileGuid);
            if (record != null) {
                if (mVid != null && !mVid.isEmpty()) {
                    VContactPageCommand command = new VContactPageCommand(CommandId.ciCancelDownload, mVid);
                    command.guid = fileGuid;
                    command.server_id = fsManagerForEncryptedGuid;
                    command.creator_fs_id = serverId;
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    VHistoryCommand command = new VHistoryCommand(CommandId.ciCancelDownload, getComplexEndPartForHistory());
                    command.guid = fileGuid;
                    command.server_id = fsManagerForEncryptedGuid;
                    command.creator_fs_id = serverId;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }

        // The call command carries only command_code; the record guid is used to check that the
        // record exists but is not sent.
        @Override
        public void callClickListener(String recordGuid, int command_code) {
            VHistoryRecord record = mAdapter.getRecordByGuid(recordGuid);
            if (record != null) {
                if (mVid != null && !mVid.isEmpty()) {
                    VContactPageCommand command = new VContactPageCommand(CommandId.ciCall, mVid);
                    command.command_code = command_code;
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    VHistoryCommand command = new VHistoryCommand(CommandId.ciCall, getComplexEndPartForHistory());
                    command.command_code = command_code;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            }
        }

        // wasEncrypted is passed for both flags; shareFile decides from the first whether to
        // decrypt before sharing.
        @Override
        public void onFileSend(String serverId, String path, String recordGuid, boolean wasEncrypted) {
            shareFile(serverId, path, recordGuid, wasEncrypted, wasEncrypted);
        }

        @Override
        public void onFileSaveToGallery(String serverId, String path, String recordGuid, boolean wasEncrypted) {
            saveToGallery(serverId, path, recordGuid, wasEncrypted);
        }


        // Needs both a path and a guid; the last argument of removeFile is true only in
        // all-history mode.
        @Override
        public void onFileRemove(String path, String recordGuid) {
            if (path != null && recordGuid != null) {
                if (mVid != null && !mVid.isEmpty()) {
                    Utils.removeFile(getActivity(), path, recordGuid, mVid, false);
                } else {
                    Utils.removeFile(getActivity(), path, recordGuid, getComplexEndPartForHistory(), true);
                }
            }
        }

        @Override
        public void onFileSaveAs(String serverId, String path, String recordGuid, boolean wasEncrypted) {
            saveAs(serverId, path, recordGuid, wasEncrypted);
        }


        // Joining is sent only from a contact page; the vid argument becomes forum_id and the id
        // argument forum_access_code.
        @Override
        public void onForumJoin(String vid, String id, String key, String name) {
            if (mVid != null && !mVid.isEmpty()) {
                VContactPageCommand command = new VContactPageCommand(CommandId.ciJoinForum, mVid);
                command.forum_key = key;
                command.forum_id = vid;
                command.forum_name = name;
                command.forum_access_code = id;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }
        // The dialog is stored for dismissal in onDestroy and shown under the tag that
        // onCreateView uses to reattach the listener after recreation.
        @Override
        public void showPasswordContextMenu(VHistoryRecord record) {

            mChatPasswordMenuDialog = new ChatPasswordMenuDialog();
            mChatPasswordMenuDialog.setListener(mAdapterListener);
            mChatPasswordMenuDialog.bind(record.title, record.url, record.login, record.password);
            mChatPasswordMenuDialog.show(getActivity().getSupportFragmentManager(), "ChatPasswordMenuDialog");
        }

        // Same pattern as the password menu: stored for onDestroy, tagged for listener
        // reattachment, with the file details bound before showing.
        @Override
        public void showFileContextMenu(String recordGuid, String path, String serverId, boolean wasEncrypted, boolean imageForGallery) {
            mChatFileMenuDialog = new ChatFileMenuDialog();
            mChatFileMenuDialog.setListener(mAdapterListener);
            mChatFileMenuDialog.bind(recordGuid, path, serverId, wasEncrypted, imageForGallery);
            mChatFileMenuDialog.show(getActivity().getSupportFragmentManager(), "ChatFileMenuDialog");

        }

        // Plain links go to any app that handles ACTION_VIEW; the app's own protocol links open in
        // OpenContactActivity with the URL as intent data.
        @Override
        public void handleLink(String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        @Override
        public void handleSelfProtocolLink(String url) {
            Intent contactIntent = new Intent(getContext(), OpenContactActivity.class);
            contactIntent.setData(Uri.parse(url));
            startActivity(contactIntent);
        }

        @Override
        public void handleVMLink(String url) {
            Utils.openVideoMost(getActivity(), url);
        }

        // Ogg and wav files are played by the core instead of opened. Encrypted files are first
        // decrypted under the tag "history" plus the page number, and the result returns through
        // dispatchCommand to showDecryptedFile; unencrypted files are shown at once.
        @Override
        public void fileClickListener(VHistoryRecord record, String creatorFsGuid, String path, String recordGuid, String creatorFsId, boolean wasEncrypted) {
            if (Utils.isOggOrWav(path)) {
                if (Utils.checkString(mVid)) {
                    VContactPageCommand command = new VContactPageCommand(CommandId.ciPlay, mVid);
                    command.guid = recordGuid;
                    CommandDispatcher.getInstance().sendCommand(command);

                } else {
                    VHistoryNavigationCommand command = new VHistoryNavigationCommand(CommandId.ciPlay, getComplexEndPart());
                    command.guid = recordGuid;
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            } else {
                if (wasEncrypted) {
                    VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, recordGuid, creatorFsId, ENCRYPTED_TAG + mPageNumber);
                } else {
                    showDecryptedFile(path, recordGuid, creatorFsId, false);
                }
            }
        }
    };

    /**
     * Works in two phases. An encrypted file is only sent for decryption with the "_gallery"
     * suffix, and dispatchCommand calls this method again with the decrypted path and wasEncrypted
     * false. An unencrypted file is saved at once when storage permission is held; otherwise its
     * path is kept in mFileNameForGallery until onRequestPermissionsResult finishes the save.
     * Encrypted files are decrypted only when mVid is not null.
     */
    private void saveToGallery(String serverId, String path, String recordGuid, boolean wasEncrypted) {
        if (D) Log.d(LOG_TAG, "onFileSaveToGallery " + path);
        mFileNameForGallery = null;
        if (!wasEncrypted) {
            mFileNameForGallery = path;
            if (mFileNameForGallery == null) {
                return;
            }
            if (UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
                Utils.saveToGallery(getActivity(), mFileNameForGallery);
                mFileNameForGallery = null;
            } else {
                UtilsPermissions.Storage.requestPermissions(getActivity(), REQUEST_FOR_SAVE_TO_GALLERY_PERMISSIONS);
            }
        } else if (mVid != null) {
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, recordGuid, "", ENCRYPTED_TAG + mPageNumber + "_gallery");
        }
    }

    /**
     * An unencrypted file is offered to other apps through ACTION_SEND with a URI from FilesUtils
     * and a chooser; an encrypted one is decrypted with the "_share" suffix and comes back here
     * through dispatchCommand.
     */
    private void shareFile(String serverId, String path, String recordGuid, boolean wasEncrypted, boolean decryptedForSharing) {
        if (!wasEncrypted) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("*/*");
            Uri sharedUri = FilesUtils.getUriForFile(getContext(), path);
            intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share)));
        } else if (mVid != null) {
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, recordGuid, "", ENCRYPTED_TAG + mPageNumber + "_share");
        }
    }

    /**
     * Without storage permission it only requests it and returns, so the user has to choose Save
     * as again after granting. An unencrypted path is kept in mFileName and the folder picker
     * opens; its result reaches saveFileTo through onActivityResult. An encrypted file is
     * decrypted with the "_saveas" suffix first.
     */
    private void saveAs(String serverId, String path, String recordGuid, boolean wasEncrypted) {

        if (!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }
        if (!wasEncrypted) {
            mFileName = path;
            Intent intent = new Intent(getActivity()
                    .getApplicationContext(), FileSaveDialogActivity.class);
            startActivityForResult(intent, SAVE_DIALOG_REQUEST_CODE);
        } else if (mVid != null) {
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, recordGuid, "", ENCRYPTED_TAG + mPageNumber + "_saveas");
        }
    }

    /**
     * Builds the long-press menu for one record: the contact item shows only for incoming records,
     * deleted records lose delete and edit, and edit stays only for outgoing ask or SMS records.
     * The header is the sender's nickname and the time, e.g. "Name - 14:05:09 03 Mar".
     */
    public void createContextMenu(ContextMenu menu, VHistoryRecord record) {

        if (record != null) {
            getActivity().getMenuInflater().inflate(R.menu.dialog_context,
                    menu);

            MenuItem item = menu.findItem(R.id.menu_contact_page);
            item.setVisible(record.incoming);
            if (record.deleted) {
                menu.removeItem(R.id.menu_dialog_delete);
                menu.removeItem(R.id.menu_dialog_edit);
            }
            if (record.incoming || (record.type != VHistoryRecord.VTypeRecord.VAskRecord && record.type != VHistoryRecord.VTypeRecord.VSmsRecord)) {
                menu.removeItem(R.id.menu_dialog_edit);
            }

            String caption = "";
            if (record.incoming) {
                VContactList contactList = VDataStore.getInstance()
                        .obtainObject(VContactList.class);
                VContactList.ContactItem contact = contactList.getContact(record.created_by);
                if (contact != null) {
                    caption = contact.formatNickName();
                }
            } else {
                VAccount account = VDataStore.getInstance()
                        .obtainObject(VAccount.class);
                caption = account.formatNickName();
            }
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd MMM", Locale.getDefault());
            String title = String.format("%s - %s", caption,
                    formatter.format(record.datetime));
            // burning_time is in seconds and is multiplied by 1000L so the arithmetic is done in
            // long milliseconds; 90 becomes 90000.
            if (record.burning_enabled) {
                Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(record.burning_time * 1000L);
                title += "\n" + getResources().getString(R.string.auto_delete)
                        + " " + formatter.format(calendar.getTime());
            }
            menu.setHeaderTitle(title);
        }
    }

    /**
     * Returns false when this page is not the visible one, leaving the selection to another
     * fragment, since context item events can reach every fragment of the activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        int pos = 0;
        if (mAdapterListener != null && mAdapter != null
                && mContextMenuGuid != null) {
            final VHistoryRecord record = mAdapter
                    .getRecordByGuid(mContextMenuGuid);
            if (record != null) {
                switch (item.getItemId()) {
                    // Opens a dialog with the other party: the creator of an incoming record, the
                    // receiver of an outgoing one; nothing opens when that contact is not in the
                    // list.
                    case R.id.menu_contact_page: {
                        VDataStore store = VDataStore.getInstance();
                        VContactList contactList = store
                                .obtainObject(VContactList.class);
                        if (contactList != null && record != null) {
                            VContactList.ContactItem contact = null;
                            if (record.incoming)
                                contact = contactList
                                        .getContact(record.created_by);
                            else
                                contact = contactList.getContact(record.receiver);
                            if (contact != null) {
                                Intent intent = new Intent(getActivity(),
                                        DialogActivity.class);
                                intent.putExtra("vid", contact.vid);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                    return true;
                    // Edit is refused for incoming messages with a toast and returns false.
                    case R.id.menu_dialog_edit:
                        if (record.incoming) {
                            Toast.makeText(getActivity(), R.string.notalloweditincommsg, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        setEditingMode(record.guid, true);
                        return true;

                    // Walks every adapter position, converts only the record items to text, and
                    // puts a CRLF before each, so the copied text starts with a line break.
                    case R.id.menu_dialog_copy_all: {
                        StringBuilder builder = new StringBuilder();
                        while (pos < mAdapter.getItemCount()) {
                            Object data = mAdapter.getItem(pos);
                            if (data instanceof VHistoryRecord) {
                                String current = mAdapter.recordToText(getActivity(), (VHistoryRecord) data, true);
                                builder.append("\r\n");
                                builder.append(current);
                            }
                            pos++;
                        }
                        Utils.copyToClipboard(getActivity(), builder.toString());
                    }
                    return true;
                    case R.id.menu_dialog_copy: {
                        String clipboardData = mAdapter.recordToText(getActivity(), record, false);
                        Utils.copyToClipboard(getActivity(), clipboardData);
                    }
                    return true;
                    // The confirmation quotes the record's clear text, or its title when that is
                    // empty, cut to 20 characters plus "..." (a 25-character text shows its first
                    // 20). The delete command is sent only when the user presses OK.
                    case R.id.menu_dialog_delete:

                        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.confirmation);
                        String prefix = record.getClearTextContent(getActivity());
                        if (!Utils.checkString(prefix)) {
                            prefix = record.getTitle(getActivity());
                        }
                        if (Utils.checkString(prefix) && prefix.length() > 20) {
                            prefix = prefix.substring(0, 20) + "...";
                        }
                        builder.setMessage(Html
                                .fromHtml(String
                                        .format(
                                                getString(R.string.are_you_sure_delete_record_s),
                                                prefix)));
                        builder.setPositiveButton(R.string.ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mVid != null && !mVid.isEmpty()) {
                                    VContactPageCommand command = new VContactPageCommand(
                                            CommandId.ciDelete, mVid);
                                    command.guid = record.guid;
                                    CommandDispatcher.getInstance().sendCommand(
                                            command);
                                } else {
                                    VHistoryCommand command = new VHistoryCommand(
                                            CommandId.ciDelete, getComplexEndPartForHistory());
                                    command.guid = record.guid;
                                    CommandDispatcher.getInstance().sendCommand(
                                            command);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }

        return false;
    }

    /**
     * Audio is played through a core command, an image on a contact page opens in
     * ContactImagesActivity with the other images of that contact, and every other file is opened
     * by an external app with wasEncrypted passed on.
     */
    private void showDecryptedFile(String path, String recordGuid, String serverId, boolean wasEncrypted) {
        if (D) Log.d(LOG_TAG, "filesystem wasEncrypted - " + wasEncrypted + "; " + path);

        if (Utils.isOggOrWav(path)) {
            if (Utils.checkString(mVid)) {
                VContactPageCommand command = new VContactPageCommand(CommandId.ciPlay, mVid);
                command.guid = recordGuid;
                CommandDispatcher.getInstance().sendCommand(command);

            } else {
                VHistoryNavigationCommand command = new VHistoryNavigationCommand(CommandId.ciPlay, getComplexEndPart());
                command.guid = recordGuid;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        } else {
            if (Utils.isImage(path) && Utils.checkString(mVid)) {
                showContactImages(mVid, path, recordGuid, serverId);
            } else {
                FilesUtils.openExternal(getActivity(), path, wasEncrypted);
            }
        }
    }

    private void showContactImages(String vid, String path, String recordGuid, String filesystemGuid) {
        Intent intent = new Intent(getContext(), ContactImagesActivity.class);
        intent.putExtra("vid", vid);
        intent.putExtra("filename", path);
        intent.putExtra("guid", recordGuid);
        intent.putExtra("serverId", filesystemGuid);
        getContext().startActivity(intent);
    }


    /**
     * Routes the subscribed commands: record updates only when they target this page's key;
     * decrypt results by exact tag match, so "history1" never matches "history12"; and content
     * previews to the adapter.
     */
    @Override
    public void dispatchCommand(CommandBase command) {
        if (command instanceof VHistoryViewCommand) {
            VHistoryViewCommand curCommand = (VHistoryViewCommand) command;
            if (getComplexEndPart().equals(curCommand.complexEndPart)) {
                if (curCommand.commandId == CommandId.ciUpdateRecord) {
                    mAdapter.updateRecord(curCommand.record);
                } else if (curCommand.commandId == CommandId.CiUpdateRecordsFlags) {
                    mAdapter.updateRecordsFlags(curCommand.records_flags);
                }
            }
        } else if (command instanceof VFSEncryptedManagerCommand) {
            if (D) Log.d(LOG_TAG, "Command.VFSEncryptedManagerCommand");
            VFSEncryptedManagerCommand curCommand = (VFSEncryptedManagerCommand) command;
            if (curCommand.commandId == CommandId.ciFileDecrypted) {
                // The plain tag was set by fileClickListener; the suffixed tags return to
                // saveToGallery, shareFile or saveAs with wasEncrypted false so they act on the
                // decrypted copy. Any other tag, including another page's, is handed to the
                // adapter.
                if ((ENCRYPTED_TAG + mPageNumber).equals(curCommand.tag)) {
                    if (D) Log.d(LOG_TAG, "fileDecrypted " + curCommand.history_record_guid);
                    if (Utils.checkString(curCommand.decrypted_file) && Utils.checkString(curCommand.file_guid)) {
                        showDecryptedFile(curCommand.decrypted_file,
                                curCommand.file_guid, curCommand.server_id, true);
                    }
                } else if ((ENCRYPTED_TAG + mPageNumber + "_gallery").equals(curCommand.tag)) {
                    this.saveToGallery("", curCommand.decrypted_file, curCommand.file_guid, false);
                } else if ((ENCRYPTED_TAG + mPageNumber + "_share").equals(curCommand.tag)) {
                    this.shareFile("", curCommand.decrypted_file, curCommand.file_guid, false, true);
                } else if ((ENCRYPTED_TAG + mPageNumber + "_saveas").equals(curCommand.tag)) {
                    this.saveAs("", curCommand.decrypted_file, curCommand.file_guid, false);
                } else {
                    mAdapter.fileDecrypted(curCommand.history_record_guid, curCommand.file_guid, curCommand.decrypted_file);
                }
            }
        } else if (command instanceof VTempFileLoaderCommand) {
            if (D) Log.d(LOG_TAG, "Command.VTempFileLoaderCommand");
            VTempFileLoaderCommand curCommand = (VTempFileLoaderCommand) command;
            if (curCommand.commandId == CommandId.ciFileContentPreview) {
                mAdapter.contentPreviewLoaded(curCommand.record_guid, curCommand.creator_fs_guid, curCommand.filename);
            }
        }


    }


    /**
     * Scrolls to the first position and sets the flags so each later setData repeats the jump
     * until toBack or toBackAuto clears them.
     */
    public void toFront() {
        mScrollToFrontOnLoad = true;
        mScrollToLastOnLoad = false;
        mIsScrollUp = true;
        mScrollAtEndStatus = SCROLL_STATUS_UP;
        if (mRecords != null && mRecyclerView != null) {
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPosition(0);

        }
    }

    /**
     * Position mRecords.size() + 1 is the one the idle handler treats as the end of the list; with
     * 30 records it scrolls to 31.
     */
    public void toBack() {
        mScrollToFrontOnLoad = false;
        mScrollToLastOnLoad = true;
        mIsScrollUp = false;
        mScrollAtEndStatus = SCROLL_STATUS_DOWN;
        if (mRecords != null && mRecyclerView != null) {
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPosition(mRecords.size() + 1);
        }
    }

    /**
     * Same scroll as toBack but clears both load flags, so the jump is not repeated by the next
     * setData.
     */
    private void toBackAuto() {
        mScrollToFrontOnLoad = false;
        mScrollToLastOnLoad = false;
        mIsScrollUp = false;
        mScrollAtEndStatus = SCROLL_STATUS_DOWN;
        if (mRecords != null && mRecyclerView != null) {
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPosition(mRecords.size() + 1);
        }
    }

    /**
     * Shows the date label while the list moves and hides it after it stops, and turns the page
     * when the list comes to rest at its top or bottom edge.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mHideDateHandler.postDelayed(mHideDateRunnable,
                        HIDE_DATE_DELAY);
            } else {
                // pos is computed once from the theme's action bar height; if the attribute does
                // not resolve it stays 0 and is tried again on the next scroll.
                if (pos == 0) {
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = getActivity().getTheme();
                    if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                        pos = TypedValue.complexToDimensionPixelSize(typedValue.data,
                                getResources().getDisplayMetrics());
                        pos += 16;
                    }
                }

                // The label is shown only once onScrolled has given it text; cancelling the
                // pending hide keeps it up while scrolling continues.
                if ((mDateView != null) && mDateView.getText().length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        mDateView.animate().translationY(pos).alpha(1f).setListener(new AnimatorListenerAdapter() {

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

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (mRecyclerView != null && mRecords != null) {
                    // A pending jump direction from toFront, toBack or setPageChangedStatus
                    // overrides the direction of the last scroll event once, then is cleared.
                    if (mScrollAtEndStatus != SCROLL_STATUS_NONE) {
                        mIsScrollUp = mScrollAtEndStatus == SCROLL_STATUS_UP;
                        mScrollAtEndStatus = SCROLL_STATUS_NONE;
                    }
                    LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    // Turning back needs the first or second position completely visible; turning
                    // forward needs the end position, e.g. 31 with 30 records. The direction is
                    // flipped after a turn, and no turn happens while the last scroll event still
                    // moved the list.
                    if (mIsScrollUp) {
                        if ((lm.findFirstCompletelyVisibleItemPosition() == 1 || lm.findFirstCompletelyVisibleItemPosition() == 0) && !mIsScrolled) {
                            turnPage(-1);
                            mIsScrollUp = false;
                        }
                    } else {
                        if ((lm.findLastCompletelyVisibleItemPosition() == mRecords.size() + 1) && !mIsScrolled) {
                            turnPage(1);
                            mIsScrollUp = true;
                        }
                    }
                    mIsScrolled = false;
                }
            }
        }

        // Asks the HistoryActivity's current HistoryFragment to turn the page; any exception,
        // including a null fragment, is caught and logged, and no other activity gets a page turn.
        public void turnPage(int direction) {
            try {
                if (getActivity() instanceof HistoryActivity) {
                    HistoryFragment historyFragment = ((HistoryActivity) getActivity()).getCurrentHistoryFragment();
                    historyFragment.turnPage(direction);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "failed to attach " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The adapter position is one above the record index, so the label shows the date of
            // the record at firstVisible - 1; its formatted date is cached on the record after the
            // first use.
            int firstVisible = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (mAdapter != null) {
                VHistoryRecord record = mAdapter.getRecordByIndex(firstVisible - 1);
                if (record != null) {
                    if (record.date_dd_mm_y == null) {
                        record.date_dd_mm_y = ContactPageAdapter.dateToString(record.date);
                    }
                    mDateView.setText(record.date_dd_mm_y);
                }
            }

            // dy of 0 counts as upward; a pending jump status is cleared once the user scrolls in
            // the same direction the jump went.
            mIsScrolled = dy != 0;
            mIsScrollUp = dy <= 0;
            if (mScrollAtEndStatus != SCROLL_STATUS_NONE &&
                    ((mScrollAtEndStatus == SCROLL_STATUS_DOWN && !mIsScrollUp) || (mScrollAtEndStatus == SCROLL_STATUS_UP && mIsScrollUp))) {
                mScrollAtEndStatus = SCROLL_STATUS_NONE;
            }
            // With 30 records, a last completely visible position of 30 or 31 keeps auto-scroll on
            // for the next setData.
            if (mRecyclerView != null && mRecords != null) {
                LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                mAutoScrollAtBack = lm.findLastCompletelyVisibleItemPosition() >= mRecords.size();
            }
        }
    };

}
