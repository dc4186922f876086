/*
 * Lists the files found under the decrypted-files root, sorted by name, and opens a file
 * externally when its row is tapped. The list is re-read in `onStart` each time the screen becomes
 * visible, so changes made while the user was elsewhere appear on return. The toolbar's delete
 * item removes every decrypted file through `FilesUtils` and closes the screen.
 * `DecryptedFilesAdapter` keeps its own sorted copy of the list it is given, and each row holder
 * reports its bound `FileInfo` back to `fileClicked`.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DecryptedFilesActivity extends BaseActivity {

    private static final String LOG_TAG = "DecryptedFiles";
    private static final boolean D = VEnvironment.isDebuggable();

    private RecyclerView mRrecyclerView;
    private DecryptedFilesAdapter mDecryptedFilesAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_decrypted_files);
        if (!VEnvironment.isPhone()) {
            setupFloatingWindow();
        }

        mRrecyclerView = (RecyclerView) findViewById(R.id.decryptedfiles_list);
        UIUtils.initRecyclerViewAnimator(mRrecyclerView);
        // The adapter is created here but attached in `onPostCreate`. It has no files until
        // `onStart` calls `bind`.
        mDecryptedFilesAdapter = new DecryptedFilesAdapter();
        mRrecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.decrypted_files_title);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.inflateMenu(R.menu.options_decrypted_files);
        toolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mRrecyclerView.setAdapter(mDecryptedFilesAdapter);
    }


    /**
     * Only the delete item is consumed here. Any other item returns false and is left to other
     * handlers.
     */
    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_delete_decrypted_files) {
                removeAllDecryptedFiles();
                return true;
            }
            return false;
        }
    };

    /**
     * The activity finishes right after deletion instead of refreshing, so the list is never shown
     * for files that were just removed.
     */
    private void removeAllDecryptedFiles() {
        FilesUtils.removeDecryptedFiles(DecryptedFilesActivity.this);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reading in `onStart` rather than `onCreate` also refreshes the list after returning
        // from the external viewer.
        bind();
    }

    private void bind() {
        // The file list is gathered on the calling thread, which is the main thread, because
        // `onStart` calls this method.
        ArrayList<FilesUtils.FileInfo> files = FilesUtils.getAllFiles(FilesUtils.getRootForDecryptedFiles(this));
        mDecryptedFilesAdapter.setFiles(files);
    }

    private void fileClicked(FilesUtils.FileInfo info) {
        if (info != null) {
            // Rows bound to null info are ignored on tap.
            FilesUtils.openExternal(this, info.path, true);
        }
    }

    @Override
    public String getBelmedexEntity() {
        // This screen reports no entity name, unlike the other activities, which return a class or
        // tag name.
        return null;
    }

    public class DecryptedFilesAdapter extends RecyclerView.Adapter<DecryptedFilesAdapter.FileViewHolder> {

        private static final String TAG = "DecryptedFilesAdapter";

        private ArrayList<FilesUtils.FileInfo> mFiles;

        /**
         * The only view type. `getItemViewType` always returns it, so `onCreateViewHolder` always
         * inflates a row.
         */
        private final int FILE_VIEW_TYPE = 1;

        public DecryptedFilesAdapter() {

        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            FileViewHolder viewHolder = null;
            if (FILE_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_decrypted_file, parent, false);
                viewHolder = new FileViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {

            if (holder == null) return;
            if (mFiles == null) return;

            FilesUtils.FileInfo item = getItem(position);
            if (item != null) {
                holder.bind(item);
            }
        }

        FilesUtils.FileInfo getItem(int position) {
            return (mFiles != null && position >= 0 && position < mFiles.size()) ? mFiles.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return mFiles == null ? 0 : mFiles.size();
        }

        /**
         * The method copies the given list and sorts the copy, so the caller's list order is left
         * as it was. Null input shows an empty list.
         */
        public void setFiles(ArrayList<FilesUtils.FileInfo> files) {
            this.mFiles = new ArrayList<FilesUtils.FileInfo>();
            if (files != null) {
                this.mFiles.addAll(files);
                Collections.sort(this.mFiles, new FilesComparator());
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return FILE_VIEW_TYPE;
        }

        /**
         * Orders files by name with `String.compareTo`, which is case-sensitive. For example,
         * "B.pdf" sorts before "a.pdf" because uppercase letters have lower code points. Null
         * files or names compare as equal to anything.
         */
        public class FilesComparator implements Comparator<FilesUtils.FileInfo> {
            @Override
            public int compare(FilesUtils.FileInfo fi1, FilesUtils.FileInfo fi2) {
                if (fi1 == null || fi2 == null) return 0;
                if (fi1.name == null || fi2.name == null) return 0;
                return fi1.name.compareTo(fi2.name);
            }
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {

            private final TextView mFileNameView;
            private final TextView mFileSizeView;
            private FilesUtils.FileInfo mInfo;

            public FileViewHolder(View itemView) {
                super(itemView);

                // The click reads `mInfo` at click time, so a recycled holder opens the file it
                // was last bound to.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileClicked(mInfo);
                    }
                });

                mFileNameView = (TextView) itemView.findViewById(R.id.file_name_view);
                mFileSizeView = (TextView) itemView.findViewById(R.id.size_textview);
            }

            public void bind(FilesUtils.FileInfo info) {
                this.mInfo = info;

                mFileNameView.setText(mInfo == null ? "" : mInfo .name);
                // `Utils.formatSize` turns the raw size into the displayed text.
                mFileSizeView.setText(mInfo == null ? "" : Utils.formatSize(mInfo.size));
            }
        }
    }

}
