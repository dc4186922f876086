/*
 * Shows a small menu of actions for a chat file: save to gallery, share and save as. bind records
 * the file's short name, full name, guid and two flags. Each tap hands those values to the
 * ContactPageAdapterListener and then closes the menu. The values are kept in the instance-state
 * bundle so the menu still works after recreation. The listener is not kept and has to be set
 * again by the host.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;

public class ChatFileMenuDialog extends DialogFragment {

    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener;

    private static final String LOG_TAG = "ChatFileMenuDialog";
    private static final String FILE_NAME = "file_name";
    private static final String SHORT_FILE_NAME = "short_file_name";
    private static final String GUID = "guid";
    private static final String CAN_SAVE_TO_GALLERY = "can_save_to_gallery";
    private static final String IS_ENCRYPTED = "id_encrypted";

    private TextView mShare;
    private TextView mSaveTo;
    private TextView mSaveToGallery;
    private View mSaveToGalleryLine;

    /**
     * File data passed unchanged to the listener; set by bind or restored from the bundle.
     */
    private String mFilename;
    private String mShortFileName;
    private String mGuid;
    private boolean mCanSaveToGallery;
    private boolean mIsEncrypted;

    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setCancelable(true);
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_chat_file_menu, null);

        mSaveToGallery = (TextView) rootView.findViewById(R.id.file_save_to_gallery);
        mSaveToGalleryLine = rootView.findViewById(R.id.file_save_to_gallery_line);
        mShare = (TextView) rootView.findViewById(R.id.file_share);
        mSaveTo = (TextView) rootView.findViewById(R.id.file_saveto);

        builder.setView(rootView);

        mSaveToGallery.setClickable(true);
        mShare.setClickable(true);
        mSaveTo.setClickable(true);

        // Each of the three items waits 300 ms after the tap, posted on the tapped view, before
        // calling the listener and dismissing. The dismiss happens even when no listener is set.
        mSaveToGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapterListener != null) {
                            mAdapterListener.onFileSaveToGallery(mShortFileName, mFilename, mGuid, mIsEncrypted);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapterListener != null) {
                            // Share is reported to the listener as onFileSend.
                            mAdapterListener.onFileSend(mShortFileName, mFilename, mGuid, mIsEncrypted);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        mSaveTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapterListener != null) {
                            mAdapterListener.onFileSaveAs(mShortFileName, mFilename, mGuid, mIsEncrypted);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        // Restored before the bind call below, so the saved values replace the empty fields of a
        // recreated fragment.
        if (savedInstanceState != null) {
            mShortFileName = savedInstanceState.getString(SHORT_FILE_NAME);
            mFilename = savedInstanceState.getString(FILE_NAME);
            mGuid = savedInstanceState.getString(GUID);
            mCanSaveToGallery = savedInstanceState.getBoolean(CAN_SAVE_TO_GALLERY);
            mIsEncrypted = savedInstanceState.getBoolean(IS_ENCRYPTED);
        }
        // Applies the stored values to the newly inflated views, which covers a bind call made
        // before the dialog was created.
        bind(mShortFileName, mFilename, mGuid, mCanSaveToGallery, mIsEncrypted);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SHORT_FILE_NAME, mShortFileName);
        outState.putString(FILE_NAME, mFilename);
        outState.putString(GUID, mGuid);
        outState.putBoolean(CAN_SAVE_TO_GALLERY, mCanSaveToGallery);
        outState.putBoolean(IS_ENCRYPTED, mIsEncrypted);
    }

    public void setListener(ContactPageAdapter.ContactPageAdapterListener l) {
        mAdapterListener = l;
    }

    /**
     * May be called before onCreateDialog: the values are stored, and the view update is skipped
     * while mSaveToGallery is null until the bind in onCreateDialog applies it. The gallery item
     * and its separator line are shown only when canSaveToGallery is true. Both views are found
     * together, so the line is non-null whenever the item is.
     */
    public void bind(String shortFileName, String filaname, String guid, boolean canSaveToGallery, boolean isEncrypted) {
        mShortFileName = shortFileName;
        mFilename = filaname;
        mGuid = guid;
        mCanSaveToGallery = canSaveToGallery;
        mIsEncrypted = isEncrypted;
        if (mSaveToGallery != null) {
            mSaveToGallery.setVisibility(mCanSaveToGallery ? View.VISIBLE : View.GONE);
            mSaveToGalleryLine.setVisibility(mCanSaveToGallery ? View.VISIBLE : View.GONE);
        }
    }
}
