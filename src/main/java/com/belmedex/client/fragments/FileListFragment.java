/*
 * Browses device directories in a list and hands the hosting activity's intent a result under
 * RESULT_PATH: the checked files, a single tapped file, or the current directory, depending on the
 * mode flags. Every navigation goes through getDir, which rebuilds the breadcrumb bar with
 * setSpinnerPath, then lets getDirImpl list the directory, sort folders before files and install a
 * fresh adapter. currentPath, parentPath and mRoot are shared state: mRoot is the level Back stops
 * at and the fallback when a directory cannot be listed. Check marks live in the FileDef entries,
 * are counted by updateOptionsMenu for the Send title, and are saved with the current path across
 * recreation.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class FileListFragment extends ListFragment implements OnBackPressed {
    private static final String LOG_TAG = "FileListFragment";

    /**
     * Guards the debug logging in setSpinnerPath and getDirImpl.
     */
    private static final boolean D = VEnvironment.isDebuggable();

    public static final String TAG = "FileListFragment";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    private static final String SINGLE_FILE_SELECT = "SINGLE_FILE_SELECT";
    private static final String ROOT_PATH = "ROOT_PATH";
    public static final String ROOT = "/";
    private String mRoot = ROOT;
    private ArrayList<FileDef> mFileList;
    private String parentPath = ROOT;
    private String currentPath = ROOT;
    private Toolbar mToolbar;
    /**
     * When true, files are left out of every listing, so only folders appear, and the toolbar
     * shows Select instead of Send.
     */
    private boolean mNoChecking = false;
    /**
     * When non-null, only files whose lower-cased name ends with one of these lower-cased suffixes
     * are listed; null lists every file.
     */
    private String[] formatFilter = null;

    public final static String RESULT_PATH = "RESULT_PATH";
    public final static String START_PATH = "START_PATH";
    public final static String CHECKED_FILES = "CHECKED_FILES";


    /**
     * Maps a directory path to the row tapped when leaving it, so the list can scroll back to that
     * row on returning up.
     */
    private HashMap<String, Integer> lastPositions = new HashMap<>();

    private LinearLayout mPathLayout;
    private HorizontalScrollView mPathLayoutScroll;

    private Listener mListener;
    private MenuItem mSendFilesItem;
    private MenuItem mSelectFilesItem;
    private boolean mSingleFileSelect = false;

    public interface Listener {
        public void onChange();
    }

    public FileListFragment() {
    }


    /**
     * Both flags are also kept in the arguments bundle, so they survive recreation. canSelectDir
     * hides every file, so only directories are listed, and the Select action returns the current
     * directory.
     */
    public static FileListFragment newInstance(boolean canSelectDir, boolean singleFileSelect) {
        final FileListFragment fileListFragment = new FileListFragment();
        final Bundle args = new Bundle();
        fileListFragment.mNoChecking = canSelectDir;
        fileListFragment.mSingleFileSelect = singleFileSelect;
        args.putBoolean(CAN_SELECT_DIR, canSelectDir);
        args.putBoolean(SINGLE_FILE_SELECT, singleFileSelect);
        fileListFragment.setArguments(args);
        return fileListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets the fields directly, but a recreated instance starts from defaults, so
        // the flags are read back from the arguments here.
        if (savedInstanceState != null && getArguments() != null) {
            mNoChecking = getArguments().getBoolean(CAN_SELECT_DIR, mNoChecking);
            mSingleFileSelect = getArguments().getBoolean(SINGLE_FILE_SELECT, mSingleFileSelect);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.file_dialog_main, container, false);


        mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
                getActivity().finish();
            }
        });

        mToolbar.inflateMenu(R.menu.file_dialog_main);
        if (mToolbar.getMenu() !=null) {
            mSendFilesItem = mToolbar.getMenu().findItem(R.id.menu_filedialog_send);
            mSelectFilesItem = mToolbar.getMenu().findItem(R.id.menu_filedialog_select);
            // Send appears only in multi-file mode and Select only in directory mode; single-file
            // mode shows neither, because a tap returns at once.
            mSendFilesItem.setVisible(!mSingleFileSelect && !mNoChecking);
            mSelectFilesItem.setVisible(!mSingleFileSelect && mNoChecking);
        }

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (item == mSendFilesItem) {
                    ArrayList<String> filelist = getSelectedFiles();
                    getActivity().getIntent().putStringArrayListExtra(RESULT_PATH, filelist);
                    getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                    getActivity().finish();

                } else if (item == mSelectFilesItem) {
                    // getPath appends a trailing slash, and stores that form back into
                    // currentPath.
                    getActivity().getIntent().putExtra(RESULT_PATH, getPath());
                    getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                    getActivity().finish();
                    result = true;
                }
                return result;
            }
        });

        mPathLayout = (LinearLayout) inflatedView.findViewById(R.id.group_container);
        mPathLayoutScroll = (HorizontalScrollView) inflatedView.findViewById(R.id.group_container_scroll);
        String path = null;
        ArrayList<String> checkedFiles = null;
        // A restored directory takes priority over the intent. The restored root or the intent's
        // START_PATH becomes mRoot, the level that Back cannot go above.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(START_PATH);
            mRoot = savedInstanceState.getString(ROOT_PATH, mRoot);
            checkedFiles = savedInstanceState.getStringArrayList(CHECKED_FILES);
        } else if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().containsKey(START_PATH)
                && getActivity().getIntent().getExtras().getString(START_PATH) != null) {
            path = mRoot = getActivity().getIntent().getExtras().getString(START_PATH);
        }
        // When Utils.checkString rejects the path, start at the external storage root if storage
        // is mounted. With the allow_visible_cache setting, start in the app's cache directory
        // with "/cache" removed instead, so "/data/x/cache" becomes "/data/x". Either choice
        // becomes mRoot.
        if (!Utils.checkString(path)) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                boolean useVisibleCache = Settings.getInstance().getBoolean("allow_visible_cache", false);
                if (useVisibleCache) {
                    path = getActivity().getCacheDir().getAbsolutePath();
                    path = path.replace("/cache", "");
                }
                mRoot = path;
            }
        }
        // Reached when storage is not mounted: the external storage path is still used, but mRoot
        // keeps its value.
        if (!Utils.checkString(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        getDir(path);
        // Restored paths are matched against each new entry's full path; File.separator is "/" on
        // Android, so these match the strings built by getSelectedFiles.
        if (checkedFiles != null) {
            HashSet<String> checkedFilesMap = new HashSet<>(checkedFiles);
            for (FileDef fileDef : mFileList) {
                fileDef.checked = checkedFilesMap.contains(currentPath + File.separator + fileDef.fileName);
            }
        }
        updateOptionsMenu();
        return inflatedView;
    }

    /**
     * Send is enabled only when something is checked, and its title then carries the count, e.g.
     * "Send (3)".
     */
    private void updateOptionsMenu() {
        if (mSendFilesItem!=null) {
            int cnt = getSelectedFiles().size();
            mSendFilesItem.setEnabled(cnt > 0);
            if (cnt > 0) {
                mSendFilesItem.setTitle(String.format("%s (%s)", getString(R.string.menu_filedialog_send), cnt));
            } else {
                mSendFilesItem.setTitle(R.string.menu_filedialog_send);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current directory is saved under START_PATH, so onCreateView reopens it as the
        // starting path after recreation.
        outState.putString(START_PATH, currentPath);
        outState.putString(ROOT_PATH, mRoot);
        outState.putStringArrayList(CHECKED_FILES, getSelectedFiles());
    }

    /**
     * Builds one breadcrumb per non-empty segment from FilesUtils.pathToArray, tagging each with
     * the path accumulated so far. Segments "storage", "emulated", "0" give tags "/storage",
     * "/storage/emulated" and "/storage/emulated/0", and tapping a crumb opens its tag. A null
     * result leaves the old bar in place. The bar reflects the requested path, even if getDirImpl
     * later falls back to mRoot.
     */
    private void setSpinnerPath(String currentPath) {
        String[] pathParts = FilesUtils.pathToArray(mRoot, currentPath);
        if (pathParts == null) {
            return;
        }
        mPathLayout.removeAllViews();
        String path = "";
        for (String str : pathParts) {
            if (str == null || str.length() == 0)
                continue;
            if (D) Log.d(LOG_TAG, "setSpinnerPath str - '" + str + "'");
            path += ("/" + str);
            View pathView = LayoutInflater.from(getActivity()).inflate(R.layout.item_path_part, null);
            TextView textView = (TextView) pathView.findViewById(R.id.path_textview);
            // A segment equal to the whole mRoot string is labelled with the files title instead
            // of its name.
            if (str.equals(mRoot)) textView.setText(R.string.mmenu_item_files);
            else textView.setText(str);
            View mainLayout = pathView.findViewById(R.id.main_layout);
            mainLayout.setTag(path);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof String)
                        getDir((String) v.getTag());
                }
            });
            mPathLayout.addView(pathView);
        }
        // The 50 ms delay lets the new crumbs be laid out before the bar scrolls to its right end.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mPathLayoutScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 50);
        updateOptionsMenu();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Moves up only while the current path is longer than mRoot and differs from it. Returning
        // false leaves the back press to the host.
        if (!currentPath.equals(mRoot) && mRoot.length() < currentPath.length()) {
            getDir(parentPath);
            return true;
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String location = currentPath + "/" + mFileList.get(position).fileName;
        final File file = new File(location);
        if (file.isDirectory()) {
            if (file.canRead()) {
                // Remembers the tapped row so getDir can restore it when the user comes back up to
                // this directory.
                lastPositions.put(currentPath, position);
                getDir(location);
            } else  {
                // An unreadable folder is not opened; an error dialog names it instead.
                final String message = "[" + file.getName() + "] " + getText(R.string.cant_read_folder);
                VAlertDialogBuilder builder = new VAlertDialogBuilder(getActivity());
                builder.setIcon(R.mipmap.ic_launcher).setMessage(message).setTitle(R.string.err).setPositiveButton("OK", null).show();
            }
        } else if (mSingleFileSelect) {
            ArrayList<String> filelist = new ArrayList<String>();
            filelist.add(currentPath + File.separator + mFileList.get(position).fileName);
            getActivity().getIntent().putStringArrayListExtra(RESULT_PATH, filelist);
            getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
            getActivity().finish();
        } else  {
            // In multi-file mode a tap toggles the check, and the adapter redraws the row with or
            // without its check mark.
            mFileList.get(position).checked = !mFileList.get(position).checked;
            ((FileListAdapter)getListAdapter()).notifyDataSetChanged();
        }
        updateOptionsMenu();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public String getPath() {
        if (!currentPath.endsWith("/")) {
            currentPath = currentPath + "/";
        }
        return currentPath;
    }

    /**
     * Only entries in the current listing count. mFileList is rebuilt on each navigation, so
     * checks do not carry over between directories. Returns an empty list before the first
     * listing.
     */
    public ArrayList<String> getSelectedFiles() {
        ArrayList<String> selection = new ArrayList<String>();
        if (mFileList != null) {
            for (FileDef fileDef : mFileList) {
                if (fileDef.checked) {
                    selection.add(currentPath + "/" + fileDef.fileName);
                }
            }
        }
        return selection;
    }

    /**
     * The length comparison and the lastPositions lookup both use currentPath and parentPath as
     * they were before getDirImpl changes them. Example: at "/a/b" with parentPath "/a", opening
     * "/a" sets lastIsParent, and the row saved for "/a" is selected again.
     */
    private void getDir(String lastPath) {
        if (null!= lastPath && currentPath != null) {
            setSpinnerPath(lastPath);
            boolean lastIsParent = lastPath.length() < currentPath.length();
            Integer lastPposition = lastPositions.get(parentPath);
            getDirImpl(lastPath);
            if (lastPposition != null && lastIsParent) {
                getListView().setSelection(lastPposition);
            }
            updateOptionsMenu();
        }
    }

    /**
     * Rebuilds mFileList for dirPath. If the directory cannot be listed, it falls back to mRoot
     * and clears parentPath. If mRoot cannot be listed either, mFileList stays empty, the old
     * adapter stays in place and the listener is not called.
     */
    private void getDirImpl(String dirPath) {
        if (D) Log.d(LOG_TAG, "getDirImpl dirPath - '" + dirPath + "'");
        mFileList = new ArrayList<FileDef>();
        currentPath = dirPath;
        File f = new File(currentPath);
        File[] files = f.listFiles();
        if (files == null) {
            currentPath = mRoot;
            parentPath = "";
            f = new File(currentPath);
            files = f.listFiles();
        }
        if (files == null) {
            if (D) Log.d(LOG_TAG, "getDirImpl isNull");
            return;
        }

        // At the root, parentPath keeps its previous value, and Back is blocked there by
        // onFragmentBackPressed anyway.
        if (!currentPath.equals(mRoot)) {
            parentPath = f.getParent();
        }
        // Sort
        TreeMap<String, String> dirsMap = new TreeMap<String, String>();
        TreeMap<String, FileInfo> filesMap = new TreeMap<String, FileInfo>();

        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName();
                dirsMap.put(dirName, dirName);
            } else {
                String fileName = file.getName();
                String fileNameLow = fileName.toLowerCase(Locale.getDefault());
                // The suffix check is case-insensitive because both sides are lower-cased with the
                // default locale.
                if (formatFilter != null) {
                    boolean contains = false;
                    for (int i = 0; i < formatFilter.length; i++) {
                        String suffix = formatFilter[i].toLowerCase(Locale.getDefault());
                        if (fileNameLow.endsWith(suffix)) {
                            contains = true;
                            break;
                        }
                    }
                    // Files that match the filter are still dropped in directory mode.
                    if (contains && !mNoChecking) {
                        filesMap.put(fileName, new FileInfo(fileName, Utils.formatSize(file.length())));
                    }
                } else if (!mNoChecking) {
                    filesMap.put(fileName, new FileInfo(fileName, Utils.formatSize(file.length())));
                }
            }
        }

        // tailMap("") covers every key, since the empty string sorts before all others.
        Collection<String> dirsSorted = dirsMap.tailMap("").values();
        for (String item : dirsSorted) {
            addItem(item, "", R.drawable.vector_folder_outline, true);
        }
        Collection<FileInfo> filesSorted = filesMap.tailMap("").values();
        for (FileInfo item : filesSorted) {
            addItem(item.fileName, item.fileSize, R.drawable.vector_file_outline_copy, false);
        }

        // A new adapter is set on every listing, and the listener is told after the list is in
        // place.
        setListAdapter(new FileListAdapter(getActivity(), mFileList));

        if(mListener != null){
            mListener.onChange();
        }
    }

    private void addItem(String fName, String fSize, int imageId, boolean isFolder) {
        mFileList.add(new FileDef(fName, fSize, imageId, isFolder));
    }

    /**
     * One list row. checked is only ever toggled for files, because tapping a directory navigates
     * instead.
     */
    private static class FileDef {
        public String fileName;
        public String fileSize;
        public int imageId;
        public boolean isDir;
        public boolean checked;

        public FileDef(String fn, String fs, int id, boolean idDr){
            fileName = fn;
            fileSize = fs;
            imageId = id;
            isDir = idDr;
        }
    }
    private static class FileInfo {
        public String fileName;
        public String fileSize;

        public FileInfo(String fn, String fs){
            fileName = fn;
            fileSize = fs;
        }
    }


    /**
     * Inflates a new row for each position and draws it from its FileDef.
     */
    private static class FileListAdapter extends ArrayAdapter<FileDef>  {

        private LayoutInflater mInflater;

        public FileListAdapter(Context context, List<FileDef> objects) {
            super(context, R.layout.file_dialog_row, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = mInflater.inflate(R.layout.file_dialog_row, parent, false);
            FileDef fileDef = getItem(position);
            if (fileDef != null) {
                ImageView checked = (ImageView) row.findViewById(R.id.fdrowcheckimage);
                TextView label = (TextView) row.findViewById(R.id.fdrowtext);
                TextView sizelabel = (TextView) row.findViewById(R.id.size_textview);
                ImageView image = (ImageView) row.findViewById(R.id.fdrowimage);
                image.setImageResource(fileDef.imageId);
                int color = image.getContext().getResources().getColor(R.color.primary_color);
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                label.setText(fileDef.fileName);
                sizelabel.setText(fileDef.fileSize);
                // Folders hide their size. A checked file shows the check image and hides its type
                // icon.
                sizelabel.setVisibility(fileDef.isDir ? View.GONE : View.VISIBLE);
                checked.setVisibility((!fileDef.isDir && fileDef.checked) ? View.VISIBLE : View.GONE);
                image.setVisibility(fileDef.checked ? View.GONE : View.VISIBLE);
            }
            return row;

        }
    }
    /**
     * Also writes the flag into the arguments so it survives recreation. It affects the next
     * listing, but menu visibility is only set in onCreateView.
     */
    public void setNoChecking(boolean value) {
        this.mNoChecking = value;
        if (getArguments() != null) {
            getArguments().putBoolean(CAN_SELECT_DIR, value);
        }
    }

}
