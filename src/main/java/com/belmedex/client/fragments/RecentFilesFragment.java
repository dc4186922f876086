/*
 * Shows the user's recent file transfers in a list and lets them open, share, save, resend, pause,
 * resume or remove each file. When the fragment starts it loads the current files from the
 * VRecentFiles object in VDataStore. While started, it keeps the inner RecentFilesAdapter in step
 * through the onFileAdded, onFileUpdated and onFileRemoved callbacks. Encrypted files are never
 * used directly: an action asks VFileManager to decrypt the file under a tag, and dispatchCommand
 * later receives the ciFileDecrypted command and routes it by that tag to opening, sharing, saving
 * or a thumbnail refresh. Save-as and resend go through activities started for a result, and
 * onActivityResult handles the chosen folder or contacts.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.FileSaveDialogActivity;
import com.belmedex.client.adapters.FileManagerFileActionsAdapter;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VRecentFiles;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCFileManager;
import com.belmedex.client.utils.core.VCRecentFiles;
import com.belmedex.client.widgets.SimpleListPopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class RecentFilesFragment extends Fragment implements VRecentFiles.OnRecentFilesListener, OnBackPressed, CommandSubscriber {
    private static final boolean D = VEnvironment.isDebuggable();
    private static final String LOG_TAG = "RecentFiles";

    /**
     * Decryption tag for files opened by tapping a row; dispatchCommand opens the decrypted file
     * externally when a result arrives with this tag.
     */
    private static final String ENCRYPTED_TAG = "recentfiles";
    /**
     * Tag handed to the thumbnail loader; decrypted results carrying it only record the path on
     * the matching row and redraw it, without opening anything.
     */
    private static final String ENCRYPTED_TAG_LIST = "RecentFilesFragmentThumbCacheTag";

    /**
     * Path of the file waiting to be copied. onFileSaveAs sets it before the folder dialog opens,
     * and saveFileTo reads it once the dialog returns; saveFileTo does nothing while it is null.
     */
    private String mFileName;

    private RecyclerView mRecyclerView;
    private RecentFilesAdapter mRecentFilesAdapter;

    /**
     * Request codes that tell onActivityResult whether a result came from the save-folder dialog
     * or from the contact picker used for resending.
     */
    private static final int SAVE_DIALOG_REQUEST_CODE = 241;
    private static final int RESEND_DIALOG_REQUEST_CODE = 242;
    private ImageLoader  mFileThumbLoader;

    /**
     * Only the clear-transfers item is consumed; any other item returns false so it is not treated
     * as handled.
     */
    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_clear_transfers:
                    VCRecentFiles.clearTransfers();
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recentfiles, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recentfiles_list);

        // disable change animations of the item animator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // With change animations off, the notifyItemChanged calls made on each progress update
            // redraw the row in place instead of cross-fading it; older platforms get no item
            // animator at all.
            RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                mRecyclerView.setItemAnimator(animator);
            }
        } else {
            mRecyclerView.setItemAnimator(null);
        }
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_transfers);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the activity's back handling and then finishes the activity, so the arrow
                // closes the hosting screen even if back handling alone would have kept it open.
                getActivity().onBackPressed();
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.options_recent_files);
        toolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);

        // One thumbnail loader is built per view, using ENCRYPTED_TAG_LIST and the list thumbnail
        // size; onResume, onPause and onDestroy resume, pause and release it through
        // ImageLoaderUtils.
        mFileThumbLoader = ImageLoaderUtils.createFilePreviewLoader(getContext(), getActivity().getSupportFragmentManager(), ENCRYPTED_TAG_LIST,  getActivity().getResources().getDimensionPixelSize(R.dimen.item_thumb_size_list));
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // start with an empty list
        mRecentFilesAdapter = new RecentFilesAdapter(getActivity(), null);
        // The adapter must exist before onStart fills it from VRecentFiles; the fragment lifecycle
        // runs onViewCreated first, so this order holds.
        mRecyclerView.setAdapter(mRecentFilesAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The full current file set is reloaded on every start, so changes made while the fragment
        // was stopped show up through this setFiles call. If the data store has no VRecentFiles
        // yet, the list stays empty and no listener is added.
        VRecentFiles recentFiles = VDataStore.getInstance().obtainObject(VRecentFiles.class);
        if(recentFiles != null) {
            recentFiles.addListener(this);
            mRecentFilesAdapter.setFiles(recentFiles.files.values());

        }
        // The fragment receives decryption results through dispatchCommand only while subscribed,
        // between onStart and onStop.
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoaderUtils.resume(mFileThumbLoader);
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderUtils.pause(mFileThumbLoader);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoaderUtils.destroy(mFileThumbLoader);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes both registrations made in onStart, keeping them paired for each start and stop
        // cycle.
        VRecentFiles recentFiles = VDataStore.getInstance().obtainObject(VRecentFiles.class);
        if(recentFiles != null) {
            recentFiles.removeListener(this);
        }
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A dismissed dialog does nothing. Any other result code counts as a choice.
        if(resultCode != Activity.RESULT_CANCELED) {
            // Both branches read extras from data, so data must be non-null for any result that is
            // not a cancel.
            switch (requestCode) {
                case SAVE_DIALOG_REQUEST_CODE: {
                    // RESULT_PATH is the folder chosen in the dialog; saveFileTo appends the file
                    // name to it.
                    saveFileTo(data.getStringExtra("RESULT_PATH"));
                    break;
                }
                case RESEND_DIALOG_REQUEST_CODE: {
                    // Each chosen contact gets its own ciResendFile command carrying the file
                    // guid; an empty or absent VIDS list sends nothing.
                    VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                    ArrayList<String> contactsVids = new ArrayList<String>();
                    Bundle resultBundle = data.getExtras();

                    if(resultBundle.containsKey("VIDS")){
                        contactsVids.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    // only resend when the account is loaded
                    if(account != null && account.vid != null) {
                        for (String contactsVid : contactsVids) {
                            Command.VContactCommand vContactCommand = new Command.VContactCommand(Command.CommandId.ciResendFile, contactsVid);
                            // FILE_GUID is read from the result intent, so the contact picker must
                            // return the guid that onFileResend passed to it.
                            vContactCommand.guid = data.getStringExtra("FILE_GUID");
                            CommandDispatcher.getInstance().sendCommand(vContactCommand);
                        }
                    }
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the pending file into the chosen folder on a background AsyncTask, then shows a
     * centered success or error toast from onPostExecute on the main thread.
     */
    private void saveFileTo(String dest) {
        if(mFileName == null) {
            return;
        }
        final File fileSrc = new File(mFileName);
        // Folder and name are joined by plain concatenation, so dest must already end with a
        // separator: '/sdcard/Docs/' with 'a.pdf' gives '/sdcard/Docs/a.pdf'.
        final File fileDst = new File(dest + fileSrc.getName());
        // The activity is captured now so the toast still has a context when the task finishes.
        final Context context = getActivity();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Utils.copyFile(fileSrc, fileDst);
                    return true;
                } catch (IOException e) {
                    // An IOException is logged and turned into false, which selects the error
                    // toast.
                    Logger.error("copyFileTask", "error copy file", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Utils.showToastCentered(context, result ? (R.string.file_save_succes) : (R.string.file_save_error));
            }
        };
        task.execute();
    }

    @Override
    public void onFileAdded(VHistoryRecord.VFSItem fsItem) {
        // Callbacks from VRecentFiles; they ignore null input and any event that arrives before
        // the adapter exists.
        if(mRecentFilesAdapter != null && fsItem != null)
            mRecentFilesAdapter.addFile(fsItem);
    }

    @Override
    public void onFileUpdated(VHistoryRecord.VFSItem fsItem) {
        if(mRecentFilesAdapter != null && fsItem != null)
            mRecentFilesAdapter.updateFile(fsItem);
    }

    @Override
    public void onFileRemoved(String guid) {
        if(mRecentFilesAdapter != null && guid != null)
            mRecentFilesAdapter.removeFile(guid);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back presses are never consumed here, so the host handles them normally.
        return false;
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if (command instanceof Command.VFSEncryptedManagerCommand) {
            Command.VFSEncryptedManagerCommand encryptedManagerCommand = (Command.VFSEncryptedManagerCommand) command;
            // Only ciFileDecrypted results with a non-empty decrypted path and guid are handled,
            // and the tag set when decryption was requested picks the action. For guid 'abc', tag
            // 'abc_share' shares and 'abc_saveas' saves. Both pass need_decrypt false, so they act
            // on the decrypted path instead of decrypting again.
            if (encryptedManagerCommand.commandId == Command.CommandId.ciFileDecrypted) {
                if (Utils.checkString(encryptedManagerCommand.decrypted_file) && Utils.checkString(encryptedManagerCommand.file_guid)) {
                    if ((encryptedManagerCommand.file_guid + "_share").equals(encryptedManagerCommand.tag)) {
                        onFileShare(encryptedManagerCommand.decrypted_file, encryptedManagerCommand.file_guid, false, true);
                    } else if ((encryptedManagerCommand.file_guid + "_saveas").equals(encryptedManagerCommand.tag)) {
                        onFileSaveAs(encryptedManagerCommand.decrypted_file, encryptedManagerCommand.file_guid, false);
                    } else if (ENCRYPTED_TAG.equals(encryptedManagerCommand.tag)) {
                        // Decryptions started by fileClicked end here, opening the decrypted copy
                        // with an external app.
                        FilesUtils.openExternal(getActivity(), encryptedManagerCommand.decrypted_file, true);
                    } else if (ENCRYPTED_TAG_LIST.equals(encryptedManagerCommand.tag)) {
                        // Thumbnail decryptions only record the path on the row so it can be
                        // redrawn.
                        if (mRecentFilesAdapter != null)
                            mRecentFilesAdapter.fileDecrypted(encryptedManagerCommand.file_guid, encryptedManagerCommand.decrypted_file);

                    }
                }
            }
        }
    }

    /**
     * Opens a row's file only when it is a fully synced file with a local path; folders and files
     * still transferring do nothing.
     */
    public void fileClicked(VHistoryRecord.VFSItem fsItem) {
        if(fsItem == null) {
            return;
        }
        if(fsItem.type == VHistoryRecord.FSItemTypes.TYPE_FILE.ordinal() && fsItem.getState() == VHistoryRecord.FSStates.STATE_SYNCHED && fsItem.localPath != null) {
            if(!fsItem.is_encrypted) {
                FilesUtils.openExternal(getActivity(), fsItem.localPath, false);
            } else {
                // An earlier decrypted copy is reused while it still exists on disk. Otherwise the
                // stale path is cleared and decryption is requested with ENCRYPTED_TAG, and
                // dispatchCommand opens the file when the result arrives.
                if(fsItem.decrypted_file!= null && new File(fsItem.decrypted_file).exists()) {
                    FilesUtils.openExternal(getActivity(), fsItem.decrypted_file, true);
                } else {
                    fsItem.decrypted_file = null;
                    VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, fsItem.guid, "", ENCRYPTED_TAG);
                }
            }
        }
    }

    public void onFileSaveToGallery(String localPath) {
        Utils.saveToGallery(getActivity(), localPath);
    }

    /**
     * When need_decrypt is true nothing is shared yet: decryption is requested with the tag guid +
     * '_share', and dispatchCommand calls back here with need_decrypt false and the decrypted
     * path. Otherwise the content Uri from FilesUtils is sent through the system chooser with a
     * wildcard type.
     */
    public void onFileShare(String localPath, String fileGuid, boolean need_decrypt, boolean encrypted) {
        if(!need_decrypt) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FilesUtils.getUriForFile(getContext(), localPath));
            getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share)));
        } else {
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, fileGuid, "", fileGuid +"_share");
        }
    }

    public void onFileSaveAs(String localPath, String fileGuid, boolean need_decrypt) {
        //check storage permission
        if(!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }

        if(!need_decrypt) {
            // Remembered for saveFileTo, which runs once the folder dialog returns through
            // onActivityResult.
            mFileName = localPath;
            Intent intent = new Intent(getActivity().getApplicationContext(), FileSaveDialogActivity.class);
            startActivityForResult(intent, SAVE_DIALOG_REQUEST_CODE);
        } else {
            // Same round trip as sharing, but with tag guid + '_saveas', so the decrypted copy
            // comes back into this method.
            VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(getActivity()), null, fileGuid, "", fileGuid + "_saveas");
        }
    }

    /**
     * Opens the contact list in picking mode; the chosen contact ids come back to onActivityResult
     * under RESEND_DIALOG_REQUEST_CODE as the VIDS extra.
     */
    public void onFileResend(String shortFileName, String fileGuid) {
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("started_for", "select_file_receiver");
        intent.putExtra("FILE_GUID", fileGuid);
        intent.putExtra("FILE_NAME", shortFileName);
        startActivityForResult(intent, RESEND_DIALOG_REQUEST_CODE);
    }

    /**
     * Holds the visible transfer rows as a filtered and sorted copy of the files. It builds each
     * row's view state and action menu and applies single-item changes forwarded by the fragment.
     */
    public class RecentFilesAdapter extends RecyclerView.Adapter<RecentFilesAdapter.ViewHolder> {
        private static final String TAG = "RecentFilesAdapter";
        /**
         * When built by setFiles this holds no STATE_NOT_SYNCHED items and follows
         * RecentFilesComparator order; updateFile later replaces items in place without resorting.
         */
        private ArrayList<VHistoryRecord.VFSItem> mFiles;
        private Context mContext;



        /**
         * The only view type; getItemViewType returns it for every position.
         */
        private final int FILE_VIEW_TYPE = 1;

        private SimpleListPopupWindow.OnItemClickListener mFileActionsMenu;
        /**
         * The most recently shown popup; the menu listener reads its anchor view's tag to learn
         * which row was acted on.
         */
        private SimpleListPopupWindow mFileActionListPopup;



        /**
         * Builds a fresh popup for the tapped actions button from the row bundle stored in its
         * tag, and rows without a local path (KEY_FILENAME null) show no menu. The path and
         * FILE_SYNCHED flag are passed to the actions adapter.
         */
        private View.OnClickListener mFileActionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;
                if (v.getTag() != null)
                {
                    bundle = (Bundle) v.getTag();
                    if (bundle.getString("KEY_FILENAME") == null) {
                        return;
                    }
                    else {
                        mFileActionListPopup = new SimpleListPopupWindow(mContext, null, "");
                        mFileActionListPopup.setAdapter(new FileManagerFileActionsAdapter(mContext, bundle.getString("KEY_FILENAME"), bundle.getBoolean("FILE_SYNCHED")));
                        mFileActionListPopup.setOnItemClickListener(mFileActionsMenu);
                        mFileActionListPopup.setAnchorView(v);
                        mFileActionListPopup.showList();
                    }

                }
            }
        };



        public RecentFilesAdapter(Context context, ArrayList<VHistoryRecord.VFSItem> fileList) {
            // setFiles runs before mContext is set; it does not use the context.
            setFiles(fileList);
            mContext = context;



            // Maps the chosen action key to the fragment's handlers, taking path, short name, guid
            // and encryption flag from the bundle on the popup's anchor view.
            mFileActionsMenu = new SimpleListPopupWindow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    View anchorView = mFileActionListPopup.getAnchorView();
                    if (anchorView.getTag() != null)
                    {
                        Bundle bundle = (Bundle) anchorView.getTag();
                        // file action keys: save to gallery, share, save as, resend, remove local, remove on server
                        switch (((FileManagerFileActionsAdapter) mFileActionListPopup.getAdapter()).getItem(position).key) {
                            case FileManagerFileActionsAdapter.ACTION_SAVE_TO_GALLERY:
                                onFileSaveToGallery(bundle.getString("KEY_FILENAME"));
                                break;
                            case FileManagerFileActionsAdapter.ACTION_SHARE:
                                // IS_ENCRYPTED doubles as need_decrypt, so encrypted files are
                                // decrypted first and unencrypted ones are shared straight away.
                                onFileShare(bundle.getString("KEY_FILENAME"), bundle.getString("KEY_GUID"), bundle.getBoolean("IS_ENCRYPTED"), bundle.getBoolean("IS_ENCRYPTED"));
                                break;
                            case FileManagerFileActionsAdapter.ACTION_SAVEAS:
                                // As with sharing, encrypted files go through decryption before
                                // the folder dialog opens.
                                onFileSaveAs(bundle.getString("KEY_FILENAME"), bundle.getString("KEY_GUID"), bundle.getBoolean("IS_ENCRYPTED"));
                                break;
                            case FileManagerFileActionsAdapter.ACTION_RESEND_TO_CONTACT:
                                onFileResend(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                                break;
                            case FileManagerFileActionsAdapter.ACTION_REMOVE_LOCAL:
                                // Local and server removal both identify the file by its short
                                // name and guid.
                                VCFileManager.removeLocalFile(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                                break;
                            case FileManagerFileActionsAdapter.ACTION_REMOVE_REMOTE:
                                VCFileManager.removeFileOnServer(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            // getItemViewType always returns FILE_VIEW_TYPE, so this branch is taken and a
            // FileViewHolder is created for every row.
            if (FILE_VIEW_TYPE == viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
                holder = new FileViewHolder(v);
            }
            return holder;
        }

        /**
         * Returns null for an out-of-range index or a null list instead of throwing.
         */
        VHistoryRecord.VFSItem getItem(int index) {
            if(mFiles != null && index >= 0 && index < mFiles.size()) {
                return mFiles.get(index);
            }
            return null;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }

            if (mFiles == null) {
                return;
            }

            // position comes from RecyclerView and lies within getItemCount; a null item leaves
            // the row as it was last bound.
            VHistoryRecord.VFSItem fsItem = mFiles.get(position);
            if(fsItem != null) {
                holder.bind(fsItem);
            }
        }


        @Override
        public int getItemCount() {
            if (mFiles == null) {
                return 0;
            }
            return mFiles.size();
        }

        /**
         * Caches a row's views and keeps the bound item so that taps can open it.
         */
        public class FileViewHolder extends ViewHolder {

            public final FrameLayout mParentLayout;
            public final TextView name;
            public final ImageView imageView;
            public final ImageView fileThumbView;
            public final TextView creationTime;
            public final View fileActionsButton;
            public final ProgressBar fileStatus;
            public final ImageView cancelButton;
            public final ImageView continueButton;
            public final ImageView pauseButton;

            /**
             * Reset on every bind, so a recycled row acts on its new file.
             */
            public VHistoryRecord.VFSItem fsItem = null;

            public FileViewHolder(View itemView) {

                super(itemView);


                // Opens the file only when the clicked view is the parent_layout FrameLayout,
                // which holds when that layout is the inflated root of item_file_list.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == mParentLayout) {
                            fileClicked(fsItem);
                        }

                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " longClicked.");
                        // Returning false leaves the long press unconsumed; it is only logged.
                        return false;
                    }
                });

                mParentLayout = (FrameLayout) itemView.findViewById(R.id.parent_layout);
                name = (TextView) itemView.findViewById(R.id.filename_textview);
                imageView = (ImageView) itemView.findViewById(R.id.file_icon);
                fileThumbView = (ImageView) itemView.findViewById(R.id.icon_thumb);
                creationTime = (TextView) itemView.findViewById(R.id.creationtime_textview);
                fileActionsButton = itemView.findViewById(R.id.file_item_actions);
                fileStatus = (ProgressBar) itemView.findViewById(R.id.file_status);
                cancelButton = (ImageView) itemView.findViewById(R.id.cancel_download_button);
                continueButton = (ImageView) itemView.findViewById(R.id.continue_download_button);
                pauseButton = (ImageView) itemView.findViewById(R.id.pause_download_button);

                // Listeners and tags for these buttons are attached per row in bind.
                cancelButton.setClickable(true);
                continueButton.setClickable(true);
                pauseButton.setClickable(true);

            }

            /**
             * Shows the progress bar plus the pause and continue buttons, or hides them; the
             * cancel button stays hidden either way. bind then keeps only one of pause or continue
             * visible.
             */
            private void setDownloadViewVisible(boolean availible) {
                fileStatus.setVisibility(availible ? View.VISIBLE : View.GONE);
                cancelButton.setVisibility(View.GONE);
                continueButton.setVisibility(availible ? View.VISIBLE : View.GONE);
                pauseButton.setVisibility(availible ? View.VISIBLE : View.GONE);

            }

            @Override
            public void bind(VHistoryRecord.VFSItem data) {
                fsItem = data;
                // Tags are cleared first so a recycled holder never keeps the previous row's
                // bundle.
                cancelButton.setTag(null);
                continueButton.setTag(null);
                pauseButton.setTag(null);

                if (fsItem != null) {


                    Bundle bundle = new Bundle();
                    VHistoryRecord.VFSItem fileDirSave = fsItem;
                    if (fileDirSave != null) {
                        bundle.putString("KEY_FILENAME", fileDirSave.localPath);
                        bundle.putString("KEY_SHORT_FILENAME", fileDirSave.name);
                        bundle.putString("KEY_GUID", fileDirSave.guid);
                        // A row counts as synced only when its state is STATE_SYNCHED and a local
                        // path exists. This flag decides the thumbnail, the icon tint and
                        // FILE_SYNCHED for the menu.
                        boolean synced = fileDirSave.getState() == VHistoryRecord.FSStates.STATE_SYNCHED && fileDirSave.localPath != null;
                        boolean encrypted = fsItem == null || fsItem.is_encrypted;
                        bundle.putBoolean("FILE_SYNCHED", synced);
                        bundle.putBoolean("IS_ENCRYPTED", encrypted);
                        // One bundle is shared by the three transfer buttons and the actions
                        // button, so each reads the same row data from its tag.
                        cancelButton.setTag(bundle);
                        pauseButton.setTag(bundle);
                        continueButton.setTag(bundle);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (v.getTag() != null) {
                                    Bundle bundle = (Bundle) v.getTag();
                                    VCFileManager.cancelDownload(bundle.getString("KEY_GUID"), bundle.getString("KEY_SERVERID"), bundle.getString("KEY_CREATORFSGUID"));
                                }
                            }
                        });
                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = (Bundle) v.getTag();
                                VCFileManager.continueDownload(bundle.getString("KEY_GUID"), bundle.getString("KEY_SERVERID"), bundle.getString("KEY_CREATORFSGUID"));
                            }
                        });
                        pauseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = (Bundle) v.getTag();
                                VCFileManager.pauseDownload(bundle.getString("KEY_GUID"), bundle.getString("KEY_SERVERID"), bundle.getString("KEY_CREATORFSGUID"));
                            }
                        });

                        name.setText(fsItem.name);
                        String detailInfo = Utils.timeToNumericString(fsItem.creation_time) + "    " + Utils.formatSize(fsItem.size);
                        creationTime.setText(detailInfo);
                        // INVISIBLE rather than GONE keeps the button's space in the layout, so
                        // folder rows line up with file rows.
                        fileActionsButton.setVisibility(fsItem.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal() ? View.INVISIBLE : View.VISIBLE);

                        // First setting for the download controls. For files the transfer-state
                        // check below overwrites it, so in effect it only hides the controls on
                        // folders.
                        setDownloadViewVisible(fsItem.type != VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal());

                        fileActionsButton.setOnClickListener(mFileActionsClickListener);
                        fileActionsButton.setTag(bundle);
                        // Icon state is reset on each bind because a recycled row may still carry
                        // a thumbnail or tint from another file.
                        imageView.clearColorFilter();
                        imageView.setVisibility(View.VISIBLE);
                        fileThumbView.setVisibility(View.GONE);
                        if (fsItem.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal()) {
                            imageView.setImageResource(R.drawable.vector_folder_outline);
                            creationTime.setVisibility(View.GONE);
                        } else {
                            imageView.setImageResource(R.drawable.vector_file_outline);
                            creationTime.setVisibility(View.VISIBLE);
                            if (Utils.isImage(fsItem.name)) {
                                imageView.setImageResource(R.drawable.vector_image_outline);
                                boolean loaded = false;
                                // Synced images with a loader show the thumbnail view instead of
                                // the icon; without a loader the image icon is tinted with the
                                // primary color, and unsynced images are tinted gray.
                                if (synced) {
                                    if (mFileThumbLoader != null) {
                                        imageView.setVisibility(View.GONE);
                                        fileThumbView.setVisibility(View.VISIBLE);
                                        mFileThumbLoader.loadFilePreview("list_preview", data, fileThumbView);
                                        loaded = true;
                                    }
                                    if (!loaded) {
                                        imageView.setColorFilter(mContext.getResources().getColor(R.color.primary_color), PorterDuff.Mode.SRC_IN);
                                    }
                                } else {
                                    imageView.setColorFilter(mContext.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.vector_file_outline);
                                if (synced) {
                                    imageView.setColorFilter(mContext.getResources().getColor(R.color.primary_color), PorterDuff.Mode.SRC_IN);
                                } else {
                                    imageView.setColorFilter(mContext.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                                }

                            }
                            // Any pending or running upload or download shows the controls: paused
                            // items offer continue, others offer pause. Progress is drawn relative
                            // to the file size, so size 2000 with progress 500 fills a quarter of
                            // the bar.
                            if (fsItem != null && (fsItem.getState() == VHistoryRecord.FSStates.STATE_DOWNLOADING ||
                                    fsItem.getState() == VHistoryRecord.FSStates.STATE_UPLOADING ||
                                    fsItem.getState() == VHistoryRecord.FSStates.STATE_UPLOAD_PENDING ||
                                    fsItem.getState() == VHistoryRecord.FSStates.STATE_DOWNLOAD_PENDING)) {
                                setDownloadViewVisible(true);

                                boolean pause = fsItem.is_paused;
                                continueButton.setVisibility(pause ? View.VISIBLE : View.GONE);
                                pauseButton.setVisibility(pause ? View.GONE : View.VISIBLE);

                                fileStatus.setMax((int) fsItem.size);
                                fileStatus.setProgress((int) fsItem.progress);
                            } else {
                                setDownloadViewVisible(false);
                            }

                        }

                    }
                }
            }
        }


        /**
         * Records the decrypted path on the first row whose guid matches and redraws only that
         * row; an empty path or an unknown guid changes nothing.
         */
        public void fileDecrypted(String file_guid, String path) {
            int row = -1;

            if (mFiles != null) {
                for (int i = 0; i < mFiles.size(); i++) {
                    VHistoryRecord.VFSItem item = mFiles.get(i);
                    if (item == null || item.guid == null) continue;

                    if (item.guid.equals(file_guid)) {
                        if(Utils.checkString(path)) {
                            row = i;
                            item.decrypted_file = path;
                        }
                        break;
                    }
                }
            }
            // row stays -1 when nothing matched, and this check then skips the redraw.
            if(row >= 0 && row < getItemCount()) {
                notifyItemChanged(row);
            }
        }

        /**
         * Rebuilds the list from scratch: nulls and STATE_NOT_SYNCHED items are dropped, the rest
         * are sorted with RecentFilesComparator, and the whole list redraws. A null collection
         * gives an empty list.
         */
        public void setFiles(Collection<VHistoryRecord.VFSItem> files) {
            mFiles = new ArrayList<>();
            if (files != null) {
                for (VHistoryRecord.VFSItem item : files) {
                    if(item != null && item.getState() != VHistoryRecord.FSStates.STATE_NOT_SYNCHED) {
                        mFiles.add(item);
                    }
                }
                Collections.sort(mFiles, new FilesUtils.RecentFilesComparator());
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the matching row in place and redraws it, or removes it if the new state is
         * STATE_NOT_SYNCHED. A guid not in the list is ignored, so this never adds a row.
         */
        public void updateFile(VHistoryRecord.VFSItem file) {
            boolean update = false;
            boolean remove = false;
            int position = -1;
            if (mFiles != null && file != null) {
                for (int i = 0; i < mFiles.size(); i++) {
                    VHistoryRecord.VFSItem fsItem = mFiles.get(i);
                    if (fsItem.guid == null) continue;

                    if (fsItem.guid.equals(file.guid)) {
                        VHistoryRecord.FSStates nextState = file.getState();
                        if(nextState != VHistoryRecord.FSStates.STATE_NOT_SYNCHED) {
                            // Stores the passed object itself, and the row keeps its position
                            // rather than being resorted.
                            mFiles.set(i, file);
                            position = i;
                            update = true;
                            break;
                        } else {
                            position = i;
                            remove = true;
                            mFiles.remove(fsItem);
                            break;
                        }

                    }
                }
            }
            if(update) {
                notifyItemChanged(position);
            } else if (remove) {
                notifyItemRemoved(position);
            }
        }

        /**
         * Appends and then rebuilds through setFiles, so the new item is filtered and sorted into
         * place like the rest; a STATE_NOT_SYNCHED item is dropped again.
         */
        public void addFile(VHistoryRecord.VFSItem file) {
            if (mFiles == null) {
                mFiles = new ArrayList<>();
            }

            mFiles.add(file);
            setFiles(mFiles);
        }

        /**
         * Removes the first row with the given guid and redraws the whole list; rows with a null
         * guid are skipped.
         */
        public void removeFile(String guid) {
            boolean remove = false;
            if (mFiles != null) {


                for (int i = 0; i < mFiles.size(); i++) {
                    VHistoryRecord.VFSItem item = mFiles.get(i);
                    if (item.guid == null) continue;

                    if (item.guid.equals(guid)) {
                        remove = true;
                        mFiles.remove(i);
                        break;
                    }
                }
            }
            if(remove) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return FILE_VIEW_TYPE;
        }

        /**
         * Base for row holders, so that onBindViewHolder can call bind without knowing the
         * concrete holder type.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void bind(VHistoryRecord.VFSItem data);
        }
    }
}
