/*
 * Shows a browsable virtual file tree fed by a shared file-manager model. Navigation requests go
 * out through VCFileManager, and replies come back through onDataChange, which hands the folder
 * listing to the inner adapter and rebuilds the breadcrumb bar. Encrypted files are decrypted
 * asynchronously: the result arrives as a command whose tag picks the next step (share, save-as,
 * open, or refresh a thumbnail). The list switches between grid and list layouts, and each switch
 * also rebuilds, after a short delay, the two image loaders whose cache tags and thumbnail sizes
 * depend on the layout. Listeners are registered in onStart and removed in onStop, and the path,
 * show-all flag and layout are saved across recreation.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.FileSaveDialogActivity;
import com.belmedex.client.adapters.FileManagerFileActionsAdapter;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryRecord.FSItemTypes;
import com.belmedex.client.model.VHistoryRecord.FSStates;
import com.belmedex.client.model.VHistoryRecord.VFSItem;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCFileManager;
import com.belmedex.client.widgets.SimpleListPopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Four callbacks drive the screen. Data-store changes deliver folder listings and single-file
 * updates. Command dispatch delivers decryption results. Adapter-view item clicks open entries.
 * Back presses first close the search bar, then climb one folder, and only then let the host
 * handle the press.
 */
public class FileManagerFragment extends Fragment implements VDataChangeListener, AdapterView.OnItemClickListener, OnBackPressed, CommandSubscriber {
    /**
     * Computed once when the class loads; it gates only the verbose Log.d calls and changes no
     * behaviour.
     */
    private final static boolean DEBUG = VEnvironment.isDebuggable();
    private static final String LOG_TAG = "FileManagerFragment";
    /**
     * Tag attached to decrypt requests made in order to open a file; dispatchCommand matches it to
     * open the decrypted copy rather than update a thumbnail or share or save it.
     */
    private static final String ENCRYPTED_TAG = "filemanager";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;

    /**
     * Posts createImageLoaders on the main thread; setRecyclerViewLayoutManager removes and
     * re-posts the same runnable, so only the latest scheduled rebuild runs.
     */
    private Handler mCreateImageLoadersHandler = new Handler();
    private Runnable mCreateImageLoadersRunnable = new Runnable() {
        @Override
        public void run() {
            createImageLoaders();
        }
    };

    /**
     * Loader for contact avatars shown on folder rows; it is replaced whenever the layout changes,
     * so holders null-check it before use.
     */
    private ImageLoader mImageLoader;
    /**
     * Loader for image file previews; like the avatar loader, it is rebuilt per layout and may be
     * null between rebuilds.
     */
    private ImageLoader mFileThumbLoader;

    private RecyclerView.LayoutManager mLayoutManager;
    private FileManagerAdapter mFileManagerAdapter;
    private MenuItem mLayoutMenuItem;
    private MenuItem mShowAllFilesItem;
    /**
     * Last known virtual path. onDataChange overwrites it with the model's path, and
     * showAllFilesForCurrentPath uses it when asking for the all-files view.
     */
    private String mCurrentPath;
    /**
     * Maps a single raw folder name to a display name. FolderViewHolder.bind and putPath fill it,
     * and setSpinnerPath reads it to label each breadcrumb part.
     */
    private HashMap<String, String> mPathNicks = new HashMap<>();

    /**
     * Top of the navigable tree. setSpinnerPath splits paths relative to it, and
     * onFragmentBackPressed won't climb to a path that is not longer than it.
     */
    private String mRootPath;

    /**
     * When restored as true, onStart asks for the all-files view instead of a plain folder
     * listing.
     */
    private boolean mShowAllFiles = false;
    private LinearLayout mLoadingLayout;
    private LinearLayout mPathLayout;
    private HorizontalScrollView mPathLayoutScroll;
    private EditText mFilterEditText;
    private ImageView mClearSearchStringButton;
    private Toolbar mSearchToolbar;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Current layout mode; isGridLayout reads it to pick item XML, thumbnail sizes, cache tags and
     * avatar tile size.
     */
    private LayoutManagerType mCurrentLayoutManagerType;

    private static final String ROOT_PATH_KEY = "ROOT_PATH_KEY";
    private static final String LAYOUT_MANAGER_KEY = "LAYOUT_MANAGER_KEY";
    /**
     * Settings key that stores the layout as an enum ordinal, so the choice persists across
     * fragment instances. The bundle keys around it persist only across recreation of the same
     * screen.
     */
    private static final String LAYOUT_MANAGER_SETTINGS_KEY = "FM_LAYOUT_MANAGER";
    private static final String LAST_PATH_KEY = "LAST_PATH_KEY";
    private static final String SHOW_ALL_FILES_KEY = "SHOW_ALL_FILES_KEY";
    /**
     * Grid column count. It defaults to 2 and onCreateView replaces it with screen width divided
     * by grid item width, using integer division; for example 1080 px / 320 px gives 3 columns.
     */
    private int mColumnCount = 2;
    /**
     * Cache tag for the preview loader in list layout. dispatchCommand also uses it to match
     * decrypted-file commands, and applies them only while list layout is active.
     */
    private static final String ENCRYPTED_TAG_LIST = "FileManagerFragmentThumbCacheTag";
    /**
     * Grid counterpart of the list cache tag; decrypted-file commands carrying it update the
     * adapter only while grid layout is active.
     */
    private static final String ENCRYPTED_TAG_GRID = "FileManagerFragmentThumbGridCacheTag";
    /**
     * Request code for the directory picker opened by onFileSaveAs; onActivityResult answers it
     * with saveFileTo.
     */
    private static final int SAVE_DIALOG_REQUEST_CODE = 241;
    /**
     * Request code for the contact picker opened by onFileResend; onActivityResult answers it by
     * sending one resend command per chosen contact.
     */
    private static final int RESEND_DIALOG_REQUEST_CODE = 242;
    /**
     * Local path of the unencrypted file waiting for the save dialog. saveFileTo copies it once a
     * directory comes back, and does nothing while it is null.
     */
    private String mFileName;


    /**
     * The root path is stored on the field, not in fragment arguments. onSaveInstanceState writes
     * it under ROOT_PATH_KEY, and onCreateView reads it back from there after recreation.
     */
    public static FileManagerFragment newInstance(String rootPath) {
        FileManagerFragment fragment = new FileManagerFragment();
        fragment.mRootPath = rootPath;
        if (fragment.mRootPath == null)
            fragment.mRootPath = rootPath;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(LOG_TAG, "onCreateView " + (savedInstanceState == null));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filemanager, container, false);
        // Column count follows the screen width. Both values are checked for being positive so
        // that a zero width can't cause a division by zero; if either check fails, the default of
        // 2 stays.
        int wScreen = Android.getScreenWidth(getActivity());
        int wItem = getActivity().getResources().getDimensionPixelSize(R.dimen.item_thumb_grid_width);
        if (wScreen > 0 && wItem > 0) {
            mColumnCount = wScreen / wItem;
        }

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);

        // The arrow goes through the activity's back handling instead of finishing directly.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Second toolbar holding the filter field. It starts hidden, and showSearch and
        // hideSearchToolbar swap it with the main toolbar.
        mSearchToolbar = (Toolbar) rootView.findViewById(R.id.search_toolbar);
        mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mSearchToolbar.setVisibility(View.GONE);

        // Leaving search through its arrow also clears the filter text, which restores the
        // unfiltered list.
        mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSearchToolbar();
            }
        });

        mClearSearchStringButton = (ImageView) mSearchToolbar.findViewById(R.id.clear_places);
        // Setting empty text fires afterTextChanged, which clears the adapter filter, so every
        // item shows again.
        mClearSearchStringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFilterEditText.setText("");
                mClearSearchStringButton.setVisibility(View.GONE);

            }
        });
        mClearSearchStringButton.setVisibility(View.GONE);
        mFilterEditText = (EditText) mSearchToolbar.findViewById(R.id.contact_filter);
        mFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mFileManagerAdapter != null) {
                    final String searchString = editable.toString();
                    mFileManagerAdapter.setFilterForItems(searchString);
                }
                mClearSearchStringButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });


        mPathLayout = (LinearLayout) rootView.findViewById(R.id.group_container);
        mPathLayoutScroll = (HorizontalScrollView) rootView.findViewById(R.id.group_container_scroll);

        // The show-all item starts hidden; onDataChange later syncs its checked state with the
        // model's all-files flag.
        mToolbar.inflateMenu(R.menu.options_filemanager);
        if (mToolbar.getMenu() != null) {
            mShowAllFilesItem = mToolbar.getMenu().findItem(R.id.menu_files_show_all);
            if (mShowAllFilesItem != null) mShowAllFilesItem.setVisible(false);
        }
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.files_recyclerview);
        UIUtils.initRecyclerViewAnimator(mRecyclerView);
        this.registerForContextMenu(mRecyclerView);

        // Reads the stored layout ordinal, defaulting to grid. An out-of-range value falls back to
        // list; for example, 0 gives grid, 1 gives list and 5 gives list.
        int currentLayoutType = Settings.getInstance().getInt(LAYOUT_MANAGER_SETTINGS_KEY, LayoutManagerType.GRID_LAYOUT_MANAGER.ordinal());
        if (currentLayoutType >= 0 && currentLayoutType < LayoutManagerType.values().length)
            mCurrentLayoutManagerType = LayoutManagerType.values()[currentLayoutType];
        else mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // Saved state overrides both the stored setting and the root path set by newInstance. A
        // fresh start begins at the root with show-all off.
        if (savedInstanceState != null) {
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState.getSerializable(LAYOUT_MANAGER_KEY);
            mCurrentPath = savedInstanceState.getString(LAST_PATH_KEY);
            mShowAllFiles = savedInstanceState.getBoolean(SHOW_ALL_FILES_KEY);
            mRootPath = savedInstanceState.getString(ROOT_PATH_KEY);
            if (DEBUG) Log.d(LOG_TAG, "onCreateView mCurrentPath=" + mCurrentPath + " showall " + mShowAllFiles);
        } else {
            mShowAllFiles = false;
            mCurrentPath = mRootPath;
        }

        // The adapter starts empty, with a null path and null files, and is filled when
        // onDataChange receives a listing.
        mFileManagerAdapter = new FileManagerAdapter(getActivity(), null, null, mShowAllFiles);

        mRecyclerView.setHasFixedSize(false);

        // The layout menu item must be found before updateLayoutIcon can set its icon; until then
        // the call changes nothing.
        if (mToolbar.getMenu() != null) {
            mLayoutMenuItem = mToolbar.getMenu().findItem(R.id.menu_files_change_layout);
            updateLayoutIcon();
        }

        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_indicator_layout);
        mLoadingLayout.setVisibility(View.GONE);

        // This post is queued behind the current message. onViewCreated runs right after this
        // method returns and, through setRecyclerViewLayoutManager, removes it and schedules the
        // rebuild again 400 ms later.
        mCreateImageLoadersHandler.post(mCreateImageLoadersRunnable);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager is applied once the view exists. This also attaches the adapter and
        // persists the layout choice.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mFileManagerAdapter != null) {
            mCurrentPath = mFileManagerAdapter.getVirtualPath();
            mShowAllFiles = mFileManagerAdapter.isAllFiles();
        }
        if (DEBUG) Log.d(LOG_TAG, "onSaveInstanceState " + mCurrentPath + " " + mShowAllFiles);
        savedInstanceState.putSerializable(LAYOUT_MANAGER_KEY, mCurrentLayoutManagerType);
        savedInstanceState.putString(LAST_PATH_KEY, mCurrentPath);
        savedInstanceState.putBoolean(SHOW_ALL_FILES_KEY, mShowAllFiles);
        savedInstanceState.putString(ROOT_PATH_KEY, mRootPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Pauses and destroys both loaders before creating new ones, because the thumbnail size and
     * cache tag differ between grid and list. Each new loader calls notifyDataSetChanged whenever
     * an image enters its cache, so visible rows bind again and pick up the image.
     */
    private void createImageLoaders() {
        int imageSize;
        if (isGridLayout())
            imageSize = getResources().getDimensionPixelSize(R.dimen.item_thumb_grid_height);
        else
            imageSize = getResources().getDimensionPixelSize(R.dimen.item_thumb_size_list);

        ImageLoaderUtils.pause(mImageLoader);
        ImageLoaderUtils.pause(mFileThumbLoader);
        ImageLoaderUtils.destroy(mImageLoader);
        ImageLoaderUtils.destroy(mFileThumbLoader);

        mImageLoader = ImageLoaderUtils.createContactThumbLoader(
                getContext(),
                getActivity().getSupportFragmentManager(),
                isGridLayout() ? "ContactListGridCacheTag" : "ContactListCacheTag",
                isGridLayout() ? R.drawable.vector_profile_contact_outline_bg_48dp : R.drawable.vector_profile_contact_outline_bg_128dp,
                imageSize
        );
        // Creation may return null; holders check the loader fields before loading, so a null
        // loader just leaves the placeholder icon.
        if (mImageLoader != null) {
            mImageLoader.addListener(new ImageLoader.OnImageLoadedListener() {
                @Override
                public void imageAddedToCache(String cacheKey) {
                    mFileManagerAdapter.notifyDataSetChanged();
                }
            });
        }

        mFileThumbLoader = ImageLoaderUtils.createFilePreviewLoader(
                getContext(),
                getActivity().getSupportFragmentManager(),
                isGridLayout() ? ENCRYPTED_TAG_GRID : ENCRYPTED_TAG_LIST,
                imageSize
        );
        if (mFileThumbLoader != null) {
            mFileThumbLoader.addListener(new ImageLoader.OnImageLoadedListener() {
                @Override
                public void imageAddedToCache(String cacheKey) {
                    mFileManagerAdapter.notifyDataSetChanged();
                }
            });
        }

        ImageLoaderUtils.resume(mImageLoader);
        ImageLoaderUtils.resume(mFileThumbLoader);

        // A full refresh makes rows bound before the rebuild use the new loaders.
        mFileManagerAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps between grid and list while keeping the first fully visible item in view; the cast
     * works for both modes because GridLayoutManager extends LinearLayoutManager. The decoration
     * and padding are removed first, so repeated switches never stack decorations, and only grid
     * mode adds them back.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mRecyclerView.removeItemDecoration(mGridItemDecoraton);
        mRecyclerView.setPadding(0, 0, 0, 0);

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(getActivity(), mColumnCount);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                mRecyclerView.addItemDecoration(mGridItemDecoraton);
                // The 2 dp padding plus the 2 dp offset from the decoration gives items 4 dp from
                // the edges, the same as the 2 + 2 dp gap between neighbours.
                mRecyclerView.setPadding(Android.dpToSz(2), Android.dpToSz(2), Android.dpToSz(2), Android.dpToSz(2));

                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        // Stored on every switch so the next fragment opens in the same layout.
        Settings.getInstance().setInt(LAYOUT_MANAGER_SETTINGS_KEY, mCurrentLayoutManagerType.ordinal());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
        // Setting the adapter again discards the existing item views, so onCreateViewHolder
        // inflates the XML for the new mode.
        if (mFileManagerAdapter != null) {
            mRecyclerView.setAdapter(mFileManagerAdapter);
        }
        updateLayoutIcon();
        mCreateImageLoadersHandler.removeCallbacks(mCreateImageLoadersRunnable);
        // Rebuilds the loaders 400 ms after the last call; rapid toggles cancel the earlier
        // schedules, so only one rebuild runs.
        mCreateImageLoadersHandler.postDelayed(mCreateImageLoadersRunnable, 400);



    }

    private boolean isGridLayout() {
        return mCurrentLayoutManagerType == LayoutManagerType.GRID_LAYOUT_MANAGER;
    }

    /**
     * Routes decryption results by tag. For guid "g", tag "g_share" shares the file and "g_saveas"
     * opens the save dialog. The open tag shows an image in the contact viewer when a vid exists,
     * and otherwise opens the file externally. The grid or list cache tag updates the adapter only
     * if that layout is current, so results for the other layout are ignored. Results with an
     * empty file path or guid are dropped.
     */
    @Override
    public void dispatchCommand(Command.CommandBase vcmd) {
        if (vcmd instanceof Command.VFSEncryptedManagerCommand) {
            Command.VFSEncryptedManagerCommand command = (Command.VFSEncryptedManagerCommand) vcmd;
            if (command.commandId == Command.CommandId.ciFileDecrypted) {
                if (Utils.checkString(command.decrypted_file) && Utils.checkString(command.file_guid)) {
                    if ((command.file_guid + "_share").equals(command.tag)) {
                        // The decrypted copy is plain, so isEncrypted false makes onFileShare send
                        // the share intent instead of decrypting again.
                        onFileShare(command.decrypted_file, command.file_guid, false, true);
                    } else if ((command.file_guid + "_saveas").equals(command.tag)) {
                        // The same follow-up for save-as: passing false skips decryption and goes
                        // straight to the directory picker.
                        onFileSaveAs(command.decrypted_file, command.file_guid, false);
                    } else if (ENCRYPTED_TAG.equals(command.tag)) {

                        if (Utils.isImage(command.decrypted_file) && !TextUtils.isEmpty(getVid())) {
                            showContactImages(getVid(), command.decrypted_file, command.file_guid, command.server_id);
                        } else {
                            FilesUtils.openExternal(getActivity(), command.decrypted_file, true);
                        }

                    } else {

                        if (ENCRYPTED_TAG_GRID.equals(command.tag) && isGridLayout() && mFileManagerAdapter != null) {
                            mFileManagerAdapter.fileDecrypted(command.file_guid, command.decrypted_file);
                        }

                        if (ENCRYPTED_TAG_LIST.equals(command.tag) && !isGridLayout() && mFileManagerAdapter != null) {
                            mFileManagerAdapter.fileDecrypted(command.file_guid, command.decrypted_file);
                        }
                    }
                }
            }
        }
    }

    /**
     * The icon shows the mode a tap would switch to: the grid icon while in list mode, and the
     * list icon while in grid mode.
     */
    public void updateLayoutIcon() {
        final int newIconResId = mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER ?
                R.drawable.vector_ic_view_module :
                R.drawable.vector_ic_view_list;
        if (mLayoutMenuItem != null)
            mLayoutMenuItem.setIcon(newIconResId);
    }

    /**
     * Handles taps on the toolbar menu. For the transfers item it calls FilesUtils.showRecentFiles
     * directly, while onOptionsItemSelected sends a navigate command for the same id.
     */
    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_files_change_layout:
                    changeLayout();
                    return true;
                case R.id.menu_files_show_all:
                    showAllFilesForCurrentPath();
                    return true;
                case R.id.menu_files_search:
                    showSearch();
                    return true;

                case R.id.menu_id_transfers:
                    FilesUtils.showRecentFiles();
                    return true;
            }
            return false;
        }
    };

    /**
     * Swaps the main toolbar for the search toolbar, then focuses the filter field and opens the
     * keyboard on it.
     */
    public void showSearch() {
        mToolbar.setVisibility(View.GONE);
        mSearchToolbar.setVisibility(View.VISIBLE);
        mFilterEditText.requestFocus();
        Utils.showInputMethod(mFilterEditText);
    }

    /**
     * Swaps the toolbars back and hides the keyboard. Clearing the text resets the adapter filter
     * through the text watcher.
     */
    public void hideSearchToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
        mSearchToolbar.setVisibility(View.GONE);
        Utils.hideInputMethod(mFilterEditText);
        mFilterEditText.setText("");

    }

    /**
     * The home item finishes the hosting activity and then broadcasts a close command. The other
     * items match the toolbar listener, except that transfers navigates through a command.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();

                Command.VFileManagerCommand closeCommand = new Command.VFileManagerCommand(Command.CommandId.ciClose);
                CommandDispatcher.getInstance().sendCommand(closeCommand);
                return true;
            case R.id.menu_files_change_layout:
                changeLayout();
                return true;
            case R.id.menu_files_show_all:
                showAllFilesForCurrentPath();
                return true;
            case R.id.menu_files_search:
                showSearch();
                return true;
            case R.id.menu_id_transfers:
                Command.VApplicationControllerCommand command = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
                command.target = "vrecentfiles";
                CommandDispatcher.getInstance().sendCommand(command);
                return true;
        }
        return false;
    }

    /**
     * Flips between the two layout modes and applies the result, which also persists it and
     * rebuilds the loaders.
     */
    public void changeLayout() {
        mCurrentLayoutManagerType = (mCurrentLayoutManagerType ==
                LayoutManagerType.LINEAR_LAYOUT_MANAGER) ?
                LayoutManagerType.GRID_LAYOUT_MANAGER :
                LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
    }

    /**
     * Registers for model changes and decryption results, then asks for the saved path or the
     * root. It ends by passing the current model to onDataChange, because setPath returns early
     * when the requested path is already the model's path, and the list would otherwise stay
     * empty.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) Log.d(LOG_TAG, "onStart " + mCurrentPath + " " + mShowAllFiles);

        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);

        if (mCurrentPath == null)
            mCurrentPath = mRootPath;

        setSpinnerPath(mCurrentPath);
        if (mShowAllFiles)
            showAllFilesForCurrentPath();
        else
            setPath(mCurrentPath);

        onDataChange(VCFileManager.getFileManager());


    }

    /**
     * Registers a display name for one path part; the key must be a single folder name, because
     * setSpinnerPath looks up parts one at a time.
     */
    public void putPath(String path, String name) {
        if (mPathNicks == null) mPathNicks = new HashMap<>();
        mPathNicks.put(path, name);
    }

    /**
     * Rebuilds the breadcrumb from scratch with one clickable view per non-empty part. Each view's
     * tag is the path accumulated so far, and clicking it calls setPath with that tag; for
     * example, parts "contacts" and "x" give tags "/contacts" and "/contacts/x".
     */
    private void setSpinnerPath(String currentPath) {

        String[] pathParts = FilesUtils.pathToArray(mRootPath, currentPath);

        mPathLayout.removeAllViews();
        String currentPartPath = "";
        if (DEBUG) Log.d(LOG_TAG, "setSpinnerPath " + currentPath + " sz = " + pathParts.length);
        for (String part : pathParts) {

            if (part == null || part.length() == 0) {
                continue;
            }
            currentPartPath += "/" + part;
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_path_part, null);
            final TextView textPathView = (TextView) itemView.findViewById(R.id.path_textview);

            // A part equal to the root path gets the files label; other parts use a known display
            // name, or fall back to the raw part.
            if (part.equals(mRootPath)) {
                textPathView.setText(R.string.mmenu_item_files);
            } else if (mPathNicks.containsKey(part)) {
                textPathView.setText(mPathNicks.get(part));
            } else {
                textPathView.setText(part);
            }


            View layout = itemView.findViewById(R.id.main_layout);
            layout.setTag(currentPartPath);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof String)
                        setPath((String) view.getTag());
                }
            });
            mPathLayout.addView(itemView);
        }
        // The scroll is delayed by 50 ms so the new parts are laid out first; scrolling to the
        // right end then keeps the deepest part visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPathLayoutScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 50);

    }

    /**
     * Dismisses an open actions popup and cancels a pending loader rebuild. It then unregisters
     * both listeners, mirroring what onStart registers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mFileManagerAdapter != null) {
            if (mFileManagerAdapter.mFileActionListPopup != null)
                mFileManagerAdapter.mFileActionListPopup.dismiss();
        }
        mCreateImageLoadersHandler.removeCallbacks(mCreateImageLoadersRunnable);
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs are ignored. A save result carries the chosen directory under
        // RESULT_PATH. A resend result carries the chosen contact ids under VIDS.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case SAVE_DIALOG_REQUEST_CODE: {
                    String resultDirectoryPath = data.getStringExtra("RESULT_PATH");
                    saveFileTo(resultDirectoryPath);
                }
                break;
                case RESEND_DIALOG_REQUEST_CODE:
                    VAccount vAccount = VDataStore.getInstance().obtainObject(VAccount.class);
                    ArrayList<String> recepients = new ArrayList<>();
                    if (data.getExtras().containsKey("VIDS")) {
                        recepients.addAll(data.getStringArrayListExtra("VIDS"));
                    }
                    // One resend command is sent per selected contact, each carrying FILE_GUID
                    // from the result. Nothing is sent unless the stored account has a vid.
                    if (null != vAccount && null != vAccount.vid) {
                        for (String receiver : recepients) {
                            Command.VContactCommand vcmd = new Command.VContactCommand(Command.CommandId.ciResendFile, receiver);
                            vcmd.guid = data.getStringExtra("FILE_GUID");
                            CommandDispatcher.getInstance().sendCommand(vcmd);
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the remembered file on a background thread and shows a success or error toast. The
     * destination is the directory string and the file name joined directly, so the directory must
     * end with a separator; for example, "/sdcard/Download/" plus "a.pdf" gives
     * "/sdcard/Download/a.pdf".
     */
    private void saveFileTo(final String selectedDirectoryPath) {
        if (mFileName == null) {
            return;
        }


        final File fileSrc = new File(mFileName);
        final File fileDst = new File(selectedDirectoryPath + fileSrc.getName());
        // The context is captured before the task starts so that onPostExecute can show the toast
        // with it.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                try {
                    if (DEBUG) Log.d(LOG_TAG, "fileSrc: " + fileSrc + "; fileDst: " + fileDst);
                    Utils.copyFile(fileSrc, fileDst);
                    return true;
                } catch (IOException error) {
                    Logger.error("copyFileTask", "error copy file", error);
                }
                return false;
            }

            protected void onPostExecute(Boolean success) {
                Utils.showToastCentered(context, success ? R.string.file_save_succes : R.string.file_save_error);
            }
        }.execute();


    }


    @Override
    public void onDataChange(Object obj) {
        if (obj instanceof VFileManager) {
            setLoading(false);
            VFileManager vFileManager = (VFileManager) obj;

            if (!vFileManager.updateFile && vFileManager.virtual_path != null) {
                mShowAllFilesItem.setChecked(vFileManager.is_all_files);
                mFileManagerAdapter.setFiles(vFileManager.virtual_path, vFileManager.files, vFileManager.is_all_files);
                mCurrentPath = vFileManager.virtual_path;
                setSpinnerPath(vFileManager.virtual_path);
            } else if (vFileManager.updateFile) {
                mFileManagerAdapter.updateFile(vFileManager.file);
            }
        }
    }


    /**
     * The spinner appears only if a listing takes longer than the 200 ms delay that setPath
     * schedules; setLoading(false) cancels it.
     */
    private Handler mShowLoadingHandler = new Handler();
    private Runnable mShowLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            setLoading(true);
        }
    };

    /**
     * While loading, the list is made INVISIBLE so its space stays reserved, and the search,
     * show-all, layout and transfers items are disabled so nothing is requested mid-load.
     */
    private void setLoading(boolean isLoading) {
        if (!isLoading) {
            mShowLoadingHandler.removeCallbacks(mShowLoadingRunnable);
        }
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }
        if (mToolbar != null && mToolbar.getMenu() != null) {
            if (mToolbar.getMenu().findItem(R.id.menu_files_search) != null)
                mToolbar.getMenu().findItem(R.id.menu_files_search).setEnabled(!isLoading);
            if (mToolbar.getMenu().findItem(R.id.menu_files_show_all) != null)
                mToolbar.getMenu().findItem(R.id.menu_files_show_all).setEnabled(!isLoading);
            if (mToolbar.getMenu().findItem(R.id.menu_files_change_layout) != null)
                mToolbar.getMenu().findItem(R.id.menu_files_change_layout).setEnabled(!isLoading);
            if (mToolbar.getMenu().findItem(R.id.menu_id_transfers) != null)
                mToolbar.getMenu().findItem(R.id.menu_id_transfers).setEnabled(!isLoading);
        }
    }

    /**
     * Asks the model for a folder. It ignores null, does nothing before the adapter or model
     * exists, and does nothing when the path is already current. In that last case no new listing
     * arrives, so onStart passes the model to onDataChange itself.
     */
    public void setPath(String virtual_path) {


        if (virtual_path == null) {
            return;
        }

        // Collapses runs of slashes; it loops because one replace pass can leave new pairs. For
        // example, "a///b" becomes "a//b" and then "a/b".
        while (virtual_path.contains("//")) {
            virtual_path = virtual_path.replace("//", "/");
        }
        if (mFileManagerAdapter == null)
            return;

        // no file manager yet, or this is current folder. do nothing
        if (VCFileManager.getFileManager() == null || virtual_path.equals(VCFileManager.getFileManager().virtual_path))
            return;
        if (DEBUG) Log.d(LOG_TAG, "setPath " + virtual_path);
        // Schedules the loading spinner after 200 ms; onDataChange cancels it if the listing
        // arrives first.
        mShowLoadingHandler.removeCallbacks(mShowLoadingRunnable);
        mShowLoadingHandler.postDelayed(mShowLoadingRunnable, 200);

        // The slash count is the length minus the length without slashes. Under "/contacts/", four
        // or more slashes request the all-files view instead of a listing; for example,
        // "/contacts/x" has 2 slashes and "/contacts/x/y/z" has 4.
        if (virtual_path.startsWith("/contacts/") && (virtual_path.length() -
                virtual_path.replace("/", "").length() >= 4)) {
            VCFileManager.showAllFiles(virtual_path);
        } else {
            VCFileManager.setPath(virtual_path);
        }

    }

    /**
     * If the adapter already shows all files and the restored flag is off, this returns to the
     * normal listing of the same path. Otherwise it asks for all files under mCurrentPath.
     */
    public void showAllFilesForCurrentPath() {
        if (mFileManagerAdapter.isAllFiles() && !mShowAllFiles) {
            setPath(mFileManagerAdapter.getVirtualPath());
        } else {
            VCFileManager.showAllFiles(mCurrentPath);
        }
    }

    /**
     * Acts only when the reporting view is the list. A directory is opened by joining its name to
     * the adapter path. A synced file is opened directly or decrypted with the open tag, and an
     * unsynced file is downloaded.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (view == mRecyclerView) {
            final VFSItem item = mFileManagerAdapter.getItem(i);
            if (item != null && item.type == FSItemTypes.TYPE_DIR.ordinal()) {
                setPath(mFileManagerAdapter.getVirtualPath() + "/" + item.name);
            } else if (item != null && item.type == FSItemTypes.TYPE_FILE.ordinal()) {
                if (item.getState() == FSStates.STATE_SYNCHED && item.localPath != null) {
                    if (!item.is_encrypted) {
                        FilesUtils.openExternal(getActivity(), item.localPath, false);
                    } else {
                        VFileManager.decryptFile(
                                FilesUtils.getRootForDecryptedFiles(getActivity()),
                                null, item.guid, item.server_id, ENCRYPTED_TAG);
                    }

                } else {
                    VCFileManager.downloadFile(item);
                }
            }
        }
    }

    /**
     * Opens the contact image viewer with the contact id, file name, guid and server id as extras.
     */
    private void showContactImages(String vid, String filename, String guid, String serverId) {
        Intent intent = new Intent(getContext(), ContactImagesActivity.class);
        intent.putExtra("vid", vid);
        intent.putExtra("filename", filename);
        intent.putExtra("guid", guid);
        intent.putExtra("serverId", serverId);
        getContext().startActivity(intent);
    }

    /**
     * Reads the "vid" extra from the host activity's intent and converts it with toString. It
     * returns null when there is no activity, intent, extras or value; callers use the image
     * viewer only when the result is non-empty.
     */
    private String getVid() {
        String v = null;
        if (getActivity() != null &&
                getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey("vid") &&
                getActivity().getIntent().getExtras().get("vid") != null) {

            v = getActivity().getIntent().getExtras().get("vid").toString();
        }
        return v;
    }

    /**
     * Handles taps on list rows. A directory opens by joining its name to the adapter path;
     * setPath collapses any doubled slash. A synced file with a local path opens; images go to the
     * contact viewer when a vid exists. Anything else starts a download.
     */
    public void fileClicked(final VFSItem item) {
        if (item != null && item.type == FSItemTypes.TYPE_DIR.ordinal()) {
            setPath(mFileManagerAdapter.getVirtualPath() + "/" + item.name);
        } else if (item != null && item.type == FSItemTypes.TYPE_FILE.ordinal()) {
            if (item.getState() == FSStates.STATE_SYNCHED && item.localPath != null) {
                if (!item.is_encrypted) {
                    if (Utils.isImage(item.name) && !TextUtils.isEmpty(getVid())) {
                        showContactImages(getVid(), item.name, item.guid, item.server_id);
                    } else {
                        FilesUtils.openExternal(getActivity(), item.localPath, false);
                    }
                } else {

                    // if item is already decrypted
                    // need to check if file is exist
                    if (item.decrypted_file != null &&
                            new File(item.decrypted_file).exists()) {
                        if (Utils.isImage(item.name) && !TextUtils.isEmpty(getVid())) {
                            showContactImages(getVid(), item.name, item.guid, item.server_id);
                        } else {
                            FilesUtils.openExternal(getActivity(), item.decrypted_file, true);
                        }

                    } else {
                        item.decrypted_file = null;
                        VFileManager.decryptFile(
                                FilesUtils.getRootForDecryptedFiles(getActivity()),
                                null, item.guid, item.server_id, ENCRYPTED_TAG);
                    }
                }

            } else {
                VCFileManager.downloadFile(item);
            }
        }
    }

    /**
     * Resumes loading in both loaders; onPause pauses them, so no images load while the fragment
     * is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) Log.d(LOG_TAG, "onResume");
        ImageLoaderUtils.resume(mImageLoader);
        ImageLoaderUtils.resume(mFileThumbLoader);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) Log.d(LOG_TAG, "onPause");
        ImageLoaderUtils.pause(mImageLoader);
        ImageLoaderUtils.pause(mFileThumbLoader);
    }

    /**
     * Releases both loaders when the fragment is destroyed; createImageLoaders also destroys the
     * previous ones on every rebuild.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Log.d(LOG_TAG, "onDestroy");
        ImageLoaderUtils.destroy(mImageLoader);
        ImageLoaderUtils.destroy(mFileThumbLoader);
    }

    public String getTitle() {
        return "";
    }

    /**
     * Returns true when it handled the press. An open search bar is closed first. Otherwise, when
     * the path is longer than the root and differs from it, the last part is dropped; for example,
     * "/contacts/x/" has its trailing slash trimmed to "/contacts/x" and is then cut to
     * "/contacts", and "/x" becomes "" and then "/". Returning false leaves the press to the host.
     */
    public boolean onFragmentBackPressed() {
        if (mSearchToolbar.getVisibility() == View.VISIBLE) {
            hideSearchToolbar();
            return true;
        }

        if (mFileManagerAdapter.getVirtualPath() != null &&
                !mFileManagerAdapter.getVirtualPath().equals(mRootPath) &&
                mRootPath.length() < mFileManagerAdapter.getVirtualPath().length()) {
            String newPath = mFileManagerAdapter.getVirtualPath().replace("\\", "/");
            while (newPath.endsWith("/") && !newPath.equals("/")) {
                newPath = newPath.substring(0, newPath.length() - 1);
            }

            newPath = newPath.substring(0, newPath.lastIndexOf('/'));
            if (newPath.length() == 0) newPath = "/";

            setPath(newPath);
            return true;
        }
        return false;
    }

    /**
     * Passes the file's local path to Utils.saveToGallery with the activity.
     */
    public void onFileSaveToGallery(final String fileName) {
        Utils.saveToGallery(getActivity(), fileName);
    }

    /**
     * Shares a plain file through a chooser, using an any-type ACTION_SEND with a content URI from
     * FilesUtils.getUriForFile. An encrypted file is first decrypted with tag guid plus "_share",
     * and dispatchCommand calls back here with isEncrypted false once the copy exists.
     */
    public void onFileShare(String fileName, String guid, boolean isEncrypted, boolean AfterDecrypt) {
        if (!isEncrypted) {
            // Send intent with available apps to share file.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, FilesUtils.getUriForFile(getContext(), fileName));
            getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share)));
        } else {
            // decrypt file and wait for result
            VFileManager.decryptFile(
                    FilesUtils.getRootForDecryptedFiles(getActivity()), null,
                    guid, "", guid + "_share");
        }

    }

    /**
     * Needs storage permissions. Without them it only requests them and returns, so the user must
     * repeat the action. A plain file is remembered and the directory picker opens, and its result
     * reaches saveFileTo. An encrypted file is decrypted first with tag guid plus "_saveas".
     */
    public void onFileSaveAs(String fileName, String guid, boolean isEncrypted) {
        if (!UtilsPermissions.Storage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.Storage.requestPermissions(getActivity());
            return;
        }

        if (!isEncrypted) {
            mFileName = fileName;
            startActivityForResult(new Intent(getActivity().getApplicationContext(), FileSaveDialogActivity.class), SAVE_DIALOG_REQUEST_CODE);
        } else {
            VFileManager.decryptFile(
                    FilesUtils.getRootForDecryptedFiles(getActivity()),
                    null, guid, "", guid + "_saveas");
        }

    }

    /**
     * Opens the contact picker for a result, passing the file guid and name. onActivityResult
     * reads FILE_GUID and VIDS back from the returned data.
     */
    public void onFileResend(String fileName, String guid) {
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("started_for", "select_file_receiver");
        intent.putExtra("ACTIVITY_LABEL", getResources().getString(R.string.resend_to_contact));
        intent.putExtra("FILE_GUID", guid);
        intent.putExtra("FILE_NAME", fileName);
        startActivityForResult(intent, RESEND_DIALOG_REQUEST_CODE);
    }


    /**
     * Adds the same spacing on all four sides of each item, so neighbours end up twice the spacing
     * apart; with 2 dp that gives a 4 dp gap.
     */
    public class GridItemDecoration extends RecyclerView.ItemDecoration {

        private int mItemSpacing;

        public GridItemDecoration(int spacingPx) {
            mItemSpacing = spacingPx;
        }

        public GridItemDecoration(@NonNull Context context, @DimenRes int spacingRes) {
            this(context.getResources().getDimensionPixelSize(spacingRes));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemSpacing, mItemSpacing, mItemSpacing, mItemSpacing);
        }
    }

    /**
     * One instance per fragment, so setRecyclerViewLayoutManager can remove exactly the decoration
     * it added before adding it again.
     */
    private RecyclerView.ItemDecoration mGridItemDecoraton = new GridItemDecoration(Android.dpToSz(2));

    /**
     * Keeps two lists. mFilesBeforeFilter holds every item of the latest listing, sorted, and
     * mFiles holds the sorted subset matching the filter. Positions, counts and updates all refer
     * to mFiles.
     */
    public class FileManagerAdapter extends RecyclerView.Adapter<FileManagerAdapter.ViewHolder> {

        /**
         * Common base so onBindViewHolder can bind folder and file rows the same way.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void bind(VFSItem item);

        }


        /**
         * Row for a directory. A tap passes the bound item to fileClicked, and fsItem stays null
         * until bind runs.
         */
        public class FolderViewHolder extends ViewHolder {

            protected VFSItem fsItem;
            public final TextView folderName;
            public final ImageView folderLogo;
            public final ImageView folderLogoAvatar;

            public FolderViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileClicked(fsItem);
                    }
                });
                fsItem = null;
                folderName = (TextView) itemView.findViewById(R.id.folder_textview);
                folderLogo = (ImageView) itemView.findViewById(R.id.folder_icon);
                folderLogoAvatar = (ImageView) itemView.findViewById(R.id.folder_icon_avatar);

            }

            /**
             * Resets to the plain folder icon first, because holders are recycled. A display name
             * also goes into mPathNicks for the breadcrumb. A linked contact shows a letter tile
             * (144 dp in grid, 48 dp in list), which a loaded avatar then replaces when one exists
             * and the contact is not a forum.
             */
            public void bind(final VFSItem item) {
                fsItem = item;
                if (fsItem != null) {

                    folderLogo.setVisibility(View.VISIBLE);
                    folderLogoAvatar.setVisibility(View.GONE);


                    if (fsItem.visible_name != null) {
                        folderName.setText(fsItem.visible_name);
                        if (mPathNicks != null)
                            mPathNicks.put(fsItem.name, fsItem.visible_name);
                        if (item.contact != null) {
                            int letterSize = Android.dpToSz(isGridLayout() ? 144 : 48);

                            Drawable avatar = LetterTileDrawable.createLetterTileDrawable(
                                    getContext(),
                                    item.contact.formatNickName(),
                                    item.contact.getLogin(),
                                    letterSize, letterSize,
                                    LetterTileDrawable.Type.Letter);
                            if (isGridLayout())
                                ((LetterTileDrawable) avatar).setLetterToTileRatio(0.3f);
                            folderLogoAvatar.setImageDrawable(avatar);

                            if (!item.contact.is_forum && mImageLoader != null && (item.contact.avatar_exists || item.contact.private_avatar_exists)) {
                                mImageLoader.loadContactImage(isGridLayout() ? "contactlist_grid" : "contactlist", item.contact, folderLogoAvatar, item.contact.private_avatar_exists);
                            }

                            folderLogo.setVisibility(View.GONE);
                            folderLogoAvatar.setVisibility(View.VISIBLE);

                        }
                    } else {
                        folderName.setText(fsItem.name);

                    }
                }

            }


        }

        /**
         * Row for a file, with its name, a detail line, an icon or thumbnail, an actions button
         * and transfer controls.
         */
        public class FileViewHolder extends ViewHolder {

            public VFSItem fsItem;
            public final TextView name;
            public final TextView creationTime;
            public final ImageView imageView;
            public final ImageView fileThumbView;
            public final View fileActionsButton;

            public final ImageView cancelButton;
            public final ImageView continueButton;
            public final ImageView pauseButton;
            public final ProgressBar fileStatus;

            public FileViewHolder(View v) {
                super(v);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fileClicked(fsItem);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " longClicked.");
                        return false;
                    }
                });
                fsItem = null;

                name = (TextView) v.findViewById(R.id.filename_textview);
                imageView = (ImageView) v.findViewById(R.id.file_icon);
                fileThumbView = (ImageView) v.findViewById(R.id.icon_thumb);
                creationTime = (TextView) v.findViewById(R.id.creationtime_textview);
                fileActionsButton = v.findViewById(R.id.file_item_actions);


                fileStatus = (ProgressBar) v.findViewById(R.id.file_status);
                cancelButton = (ImageView) v.findViewById(R.id.cancel_download_button);
                continueButton = (ImageView) v.findViewById(R.id.continue_download_button);
                pauseButton = (ImageView) v.findViewById(R.id.pause_download_button);

                cancelButton.setClickable(true);
                continueButton.setClickable(true);
                pauseButton.setClickable(true);

            }

            /**
             * The cancel button is always hidden. The progress bar, continue and pause follow the
             * flag, and bind then shows only one of continue or pause.
             */
            private void setDownloadViewVisible(boolean value) {
                fileStatus.setVisibility(value ? View.VISIBLE : View.GONE);
                cancelButton.setVisibility(View.GONE);
                continueButton.setVisibility(value ? View.VISIBLE : View.GONE);
                pauseButton.setVisibility(value ? View.VISIBLE : View.GONE);
            }


            /**
             * Builds a Bundle describing the item and stores it as the tag of the transfer buttons
             * and the actions button; their shared listeners read the tag at click time to know
             * which file they act on.
             */
            public void bind(VFSItem item) {

                this.fsItem = item;
                final Bundle bundle = new Bundle();

                // Tags are cleared and transfer controls hidden before anything else, so a
                // recycled holder never shows the previous item's state.
                cancelButton.setTag(null);
                continueButton.setTag(null);
                pauseButton.setTag(null);
                setDownloadViewVisible(false);

                if (fsItem != null) {
                    if (fsItem != null) {
                        bundle.putBoolean("IS_ENCRYPTED", fsItem == null || fsItem.is_encrypted);
                        bundle.putString("KEY_FILENAME", fsItem.localPath);
                        bundle.putString("KEY_SHORT_FILENAME", fsItem.name);
                        bundle.putString("KEY_GUID", fsItem.guid);
                        // Uses the same condition fileClicked uses to open a file: the item is
                        // synced and has a local path. The thumbnail, icon tint and action menu
                        // depend on it.
                        bundle.putBoolean("FILE_SYNCHED", fsItem.getState() == FSStates.STATE_SYNCHED && fsItem.localPath != null);

                        cancelButton.setTag(bundle);
                        pauseButton.setTag(bundle);
                        continueButton.setTag(bundle);

                        cancelButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (view.getTag() != null) {
                                    Bundle tag = (Bundle) view.getTag();
                                    VCFileManager.cancelDownload(
                                            tag.getString("KEY_GUID"),
                                            tag.getString("KEY_SERVERID"),
                                            tag.getString("KEY_CREATORFSGUID")
                                    );
                                }
                            }
                        });

                        continueButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Bundle tag = (Bundle) view.getTag();
                                VCFileManager.continueDownload(
                                        tag.getString("KEY_GUID"),
                                        tag.getString("KEY_SERVERID"),
                                        tag.getString("KEY_CREATORFSGUID")
                                );
                            }
                        });

                        pauseButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Bundle tag = (Bundle) view.getTag();
                                VCFileManager.pauseDownload(
                                        tag.getString("KEY_GUID"),
                                        tag.getString("KEY_SERVERID"),
                                        tag.getString("KEY_CREATORFSGUID")
                                );
                            }
                        });


                        name.setText(fsItem.name);
                        // The detail line is the creation time and the formatted size separated by
                        // four spaces; during a transfer it is replaced by a progress text.
                        String sz = Utils.timeToNumericString(fsItem.creation_time) + "    " + Utils.formatSize(fsItem.size);
                        creationTime.setText(sz);
                        // Directories hide the actions button with INVISIBLE, so the space it
                        // takes stays in the row layout.
                        fileActionsButton.setVisibility(fsItem.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal() ? View.INVISIBLE : View.VISIBLE);
                        setDownloadViewVisible(fsItem.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal());
                        fileActionsButton.setOnClickListener(mFileActionsClickListener);
                        fileActionsButton.setTag(bundle);

                        // Colour filter and visibility are reset because a recycled view may carry
                        // a tint or thumbnail from another item.
                        imageView.clearColorFilter();
                        imageView.setVisibility(View.VISIBLE);
                        fileThumbView.setVisibility(View.GONE);
                        if (fsItem.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal()) {
                            imageView.setImageResource(R.drawable.vector_folder_outline);
                            creationTime.setVisibility(View.GONE);
                        } else {
                            creationTime.setVisibility(View.VISIBLE);

                            // An image with a synced local file shows a loaded preview when a
                            // loader exists. Without a loader its icon is tinted with the primary
                            // colour, and an image that isn't synced gets the secondary colour.
                            if (Utils.isImage(fsItem.name)) {
                                imageView.setImageResource(R.drawable.vector_image_outline);

                                if (bundle.getBoolean("FILE_SYNCHED")) {
                                    boolean processed = false;
                                    if (mFileThumbLoader != null) {
                                        imageView.setVisibility(View.GONE);
                                        fileThumbView.setVisibility(View.VISIBLE);

                                        mFileThumbLoader.loadFilePreview(isGridLayout() ? "grid_preview" : "list_preview", item, fileThumbView);
                                        processed = true;
                                    }
                                    if (!processed)
                                        imageView.setColorFilter(
                                                mContext.getResources().getColor(R.color.primary_color),
                                                PorterDuff.Mode.SRC_IN
                                        );
                                } else {
                                    imageView.setColorFilter(
                                            mContext.getResources().getColor(R.color.text_color_secondary),
                                            PorterDuff.Mode.SRC_IN
                                    );
                                }
                            } else {
                                // Non-image files always use the generic icon, tinted primary when
                                // synced and secondary otherwise.
                                imageView.setImageResource(R.drawable.vector_file_outline);

                                if (bundle.getBoolean("FILE_SYNCHED")) {
                                    imageView.setColorFilter(
                                            mContext.getResources().getColor(R.color.primary_color),
                                            PorterDuff.Mode.SRC_IN
                                    );

                                } else {
                                    imageView.setColorFilter(
                                            mContext.getResources().getColor(R.color.text_color_secondary),
                                            PorterDuff.Mode.SRC_IN
                                    );

                                }
                            }

                            // Pending or active uploads and downloads show the transfer controls:
                            // continue when paused, pause otherwise. The bar's maximum is the size
                            // and its progress the transferred amount; for example, 524288 of
                            // 1048576 bytes shows half full.
                            if (fsItem != null && (
                                    fsItem.getState() == FSStates.STATE_DOWNLOADING ||
                                            fsItem.getState() == FSStates.STATE_UPLOADING ||
                                            fsItem.getState() == FSStates.STATE_UPLOAD_PENDING ||
                                            fsItem.getState() == FSStates.STATE_DOWNLOAD_PENDING

                                )) {

                                setDownloadViewVisible(true);

                                boolean isPaused = fsItem.is_paused;

                                continueButton.setVisibility(isPaused ? View.VISIBLE : View.GONE);
                                pauseButton.setVisibility(isPaused ? View.GONE : View.VISIBLE);
                                fileStatus.setMax((int) fsItem.size);
                                fileStatus.setProgress((int) fsItem.progress);

                                try {

                                    fileStatus.setMax((int) fsItem.size);
                                    fileStatus.setProgress((int) fsItem.progress);
                                    // Replaces the time and size line with the formatted
                                    // transferred amount and total joined by a slash.
                                    String progress = String.format("%s/%s", Utils.formatSize(fsItem.progress), Utils.formatSize(fsItem.size));
                                    creationTime.setText(progress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                setDownloadViewVisible(false);
                            }

                        }
                    }
                }
            }


        }

        private static final String TAG = "FileManagerAdapter";
        /**
         * View types; getItemViewType returns the folder type for directories and for missing
         * positions.
         */
        private final int FOLDER_VIEW_TYPE = 0;
        private final int FILE_VIEW_TYPE = 1;

        private ArrayList<VFSItem> mFiles;
        private ArrayList<VFSItem> mFilesBeforeFilter;
        private Context mContext;

        private String mVirtualPath;
        private String mItemsFilter;
        private boolean mIsAllFiles;
        private SimpleListPopupWindow mFileActionListPopup;

        /**
         * setFiles runs before mContext is set. It calls the fragment's setLoading, which checks
         * each view for null, so it works before onCreateView has found them all.
         */
        public FileManagerAdapter(Context context, String virtualPath, ArrayList<VFSItem> files, boolean isAllFiles) {
            setFiles(virtualPath, files, isAllFiles);
            mContext = context;
        }


        /**
         * Rebuilds the displayed list from the unfiltered one in its existing sorted order; an
         * empty filter shows every non-null item.
         */
        public void setFilterForItems(String text) {
            mItemsFilter = text;
            mFiles = new ArrayList<>();
            if (mFilesBeforeFilter != null) {
                for (VFSItem item : mFilesBeforeFilter) {
                    if (item != null)
                        if (isItemMatchToFilter(item))
                            mFiles.add(item);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring match on the display name when there is one, otherwise on the
         * raw name; for example, "doc" matches "MyDoc.pdf". A null or empty filter matches
         * everything, and with a non-empty filter a null item fails.
         */
        boolean isItemMatchToFilter(VFSItem item) {
            if (mItemsFilter != null && mItemsFilter.length() > 0 && item != null) {
                if ((item.visible_name != null && item.visible_name.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault())))
                        ||
                        (item.visible_name == null && (item.name != null && item.name.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()))))
                        )
                    return true;
            } else {
                return true;
            }
            return false;
        }

        public String getVirtualPath() {
            return mVirtualPath;
        }

        /**
         * Directories get the folder type and other items the file type; a null item or
         * out-of-range position also gets the folder type.
         */
        @Override
        public int getItemViewType(int position) {
            VFSItem item = getItem(position);
            if (item != null) {
                if (item.type == VHistoryRecord.FSItemTypes.TYPE_DIR.ordinal())
                    return FOLDER_VIEW_TYPE;
                return FILE_VIEW_TYPE;
            }
            return FOLDER_VIEW_TYPE;
        }

        /**
         * The item XML depends on the current layout mode, which is why a layout switch must
         * produce fresh holders.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;

            if (viewType == FOLDER_VIEW_TYPE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(isGridLayout() ? R.layout.item_folder_grid : R.layout.item_folder_list, parent, false);
                holder = new FolderViewHolder(v);
            } else if (FILE_VIEW_TYPE == viewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(isGridLayout() ? R.layout.item_file_grid : R.layout.item_file_list, parent, false);
                holder = new FileViewHolder(v);
            }
            return holder;
        }

        /**
         * Returns null for a null list or out-of-range position instead of throwing, so callers
         * check the result.
         */
        VFSItem getItem(int position) {

            if (mFiles != null && position >= 0 && position < mFiles.size())
                return mFiles.get(position);
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null)
                return;
            if (mFiles == null) return;
            final VFSItem item = mFiles.get(position);

            if (item != null) {
                holder.bind(item);
            }
        }

        @Override
        public int getItemCount() {
            return mFiles == null ? 0 : mFiles.size();
        }

        /**
         * Replaces both lists, re-applies the current filter and sorts both lists with the same
         * comparator. The loading state is shown while it runs and cleared at the end, and a null
         * file list leaves both lists empty.
         */
        public void setFiles(String virtualPath, ArrayList<VFSItem> files, boolean isAllFiles) {
            setLoading(true);
            mVirtualPath = virtualPath;
            mIsAllFiles = isAllFiles;
            mFiles = new ArrayList<>();
            mFilesBeforeFilter = new ArrayList<>();

            if (files != null) {
                VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                // Contact enrichment happens only for the exact path "/contacts"; deeper paths
                // keep raw names.
                boolean isAllContacts = (virtualPath != null && virtualPath.equals("/contacts"));
                for (VFSItem item : files) {
                    if (isAllContacts && contactList != null && item != null) {
                        // Clears any contact left from an earlier listing before looking the item
                        // name up again.
                        item.contact = null;
                        VContactList.ContactItem contactItem = contactList.getContactWithHidden(item.name);
                        // files of hidden, not visible contacts are not shown
                        if (contactItem != null && contactItem.is_contact_hidden && !contactItem.is_contact_visible)
                            continue;

                        if (contactItem != null) {
                            item.visible_name = contactItem.formatNickName();
                            item.contact = contactItem;
                        } else {
                            // If the plain name finds no contact, the lookup is retried with a
                            // fixed prefix added to the name; a match supplies the display name
                            // and contact.
                            contactItem = contactList.getContact("vipolef:" + item.name);
                            if (contactItem != null) {
                                item.visible_name = contactItem.formatNickName();
                                item.contact = contactItem;
                            }
                        }
                    }
                    if (isItemMatchToFilter(item))
                        mFiles.add(item);
                    mFilesBeforeFilter.add(item);
                }
                Collections.sort(mFiles, new FilesUtils.FilesComparator());
                Collections.sort(mFilesBeforeFilter, new FilesUtils.FilesComparator());
            }
            notifyDataSetChanged();
            setLoading(false);
        }

        /**
         * Searches only the displayed list and replaces the first item with the same guid with the
         * new object, then refreshes that row alone. An update for an item outside the current
         * filter changes nothing.
         */
        public void updateFile(VFSItem newfile) {
            int pos = -1;
            boolean updated = false;
            if (mFiles != null) {
                for (int i = 0; i < mFiles.size(); i++) {
                    VFSItem item = mFiles.get(i);
                    if (item.guid != null && item.guid.equals(newfile.guid)) {
                        mFiles.set(i, newfile);
                        pos = i;
                        updated = true;
                        break;
                    }
                }
            }
            if (updated) {
                notifyItemChanged(pos);
            }
        }

        /**
         * Stores the decrypted path on the first item with a matching guid and refreshes its row.
         * Both lists hold the same objects, so the path stays after the filter changes. An empty
         * path stops at the match without changing anything.
         */
        public void fileDecrypted(final String file_guid, String decrypted_file) {
            boolean updated = false;
            int pos = -1;
            if (mFiles != null) {
                for (int i = 0; i < mFiles.size(); i++) {
                    VFSItem item = mFiles.get(i);
                    if (item.guid != null && item.guid.equals(file_guid)) {
                        if (Utils.checkString(decrypted_file)) {
                            item.decrypted_file = decrypted_file;
                            pos = i;
                            updated = true;
                        }
                        break;
                    }
                }
            }
            if (updated) {
                notifyItemChanged(pos);
            }
        }

        public boolean isAllFiles() {
            return mIsAllFiles;
        }

        /**
         * Opens the actions popup for the tapped file. A missing tag or missing local filename
         * means no popup. The actions adapter is built from the local filename and the synced
         * flag, and the button stays the anchor so the menu handler can read its tag.
         */
        private View.OnClickListener mFileActionsClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getTag() == null) {
                    return;
                }
                if (((Bundle) v.getTag()).getString("KEY_FILENAME") == null)
                    return;
                final Bundle bundle = (Bundle) v.getTag();
                new File(bundle.getString("KEY_FILENAME"));

                mFileActionListPopup = new SimpleListPopupWindow(mContext, null, "");
                mFileActionListPopup.setAdapter(new FileManagerFileActionsAdapter(mContext, bundle.getString("KEY_FILENAME"), bundle.getBoolean("FILE_SYNCHED")));
                mFileActionListPopup.setOnItemClickListener(mFileActionsMenu);
                mFileActionListPopup.setAnchorView(v);
                mFileActionListPopup.showList();
            }
        };


        /**
         * Reads the Bundle from the popup's anchor view and runs the chosen action. Removing a
         * file on the server also drops it from the list right away, without waiting for a new
         * listing.
         */
        private SimpleListPopupWindow.OnItemClickListener mFileActionsMenu = new SimpleListPopupWindow.OnItemClickListener() {
            public void onItemClick(View adapter, int position) {
                View anchorView = mFileActionListPopup.getAnchorView();
                if (anchorView.getTag() != null) {
                    final Bundle bundle = (Bundle) anchorView.getTag();
                    FileManagerFileActionsAdapter filesActionsAdapatr = (FileManagerFileActionsAdapter) mFileActionListPopup.getAdapter();
                    switch (filesActionsAdapatr.getItem(position).key) {
                        case FileManagerFileActionsAdapter.ACTION_SAVE_TO_GALLERY:
                            onFileSaveToGallery(bundle.getString("KEY_FILENAME"));
                            break;

                        case FileManagerFileActionsAdapter.ACTION_SHARE:
                            onFileShare(bundle.getString("KEY_FILENAME"), bundle.getString("KEY_GUID"), bundle.getBoolean("IS_ENCRYPTED"), bundle.getBoolean("IS_ENCRYPTED"));
                            break;

                        case FileManagerFileActionsAdapter.ACTION_SAVEAS:
                            onFileSaveAs(bundle.getString("KEY_FILENAME"), bundle.getString("KEY_GUID"), bundle.getBoolean("IS_ENCRYPTED"));
                            break;

                        case FileManagerFileActionsAdapter.ACTION_RESEND_TO_CONTACT:
                            onFileResend(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                            break;

                        case FileManagerFileActionsAdapter.ACTION_REMOVE_LOCAL:
                            VCFileManager.removeLocalFile(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                            break;
                        case FileManagerFileActionsAdapter.ACTION_REMOVE_REMOTE:
                            VCFileManager.removeFileOnServer(bundle.getString("KEY_SHORT_FILENAME"), bundle.getString("KEY_GUID"));
                            removeItemFromList(bundle.getString("KEY_GUID"));
                            break;
                    }
                }
            }

            // Removes the first item in the displayed list whose guid matches, from both lists,
            // and returns at once, so the loop never continues after the list has changed.
            private void removeItemFromList(String guid) {
                for (VFSItem item : mFiles) {
                    if (item.guid.equals(guid)) {
                        if (mFilesBeforeFilter != null)
                            mFilesBeforeFilter.remove(item);
                        mFiles.remove(item);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }

        };
    }

}
