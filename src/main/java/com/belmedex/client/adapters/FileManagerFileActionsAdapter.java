/*
 * Builds the action menu for one file in the file manager. The constructor checks whether the file
 * exists locally and is an image, and together with msgDelAllowed decides which entries to add;
 * after that the list is fixed. Rows show each entry's label, and getItemId returns its action
 * code, so clicks can switch on the ACTION_ constants.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class FileManagerFileActionsAdapter extends BaseAdapter {


    private ArrayList<Item> mItems = new ArrayList<Item>();
    private Context mContext;
    private String mFileName;
    /**
     * Action codes returned by getItemId.
     */
    public static final int ACTION_SAVE_TO_GALLERY = 160;
    public static final int ACTION_SHARE = 161;
    public static final int ACTION_SAVEAS = 162;
    public static final int ACTION_RESEND_TO_CONTACT = 163;
    public static final int ACTION_REMOVE_LOCAL = 164;
    public static final int ACTION_REMOVE_REMOTE = 165;


    public FileManagerFileActionsAdapter(Context context, String fileName, boolean msgDelAllowed) {

        mContext = context;
        mFileName = fileName;

        boolean isImage = false;
        boolean isDownloaded = false;

        // new File(null) throws, so a null name is caught here and leaves both flags false, giving
        // only resend and delete-from-server.
        try {

            isDownloaded = new File(mFileName).exists();
            // An image must already be downloaded, and the name must be longer than one character.
            isImage = mFileName != null && mFileName.length() > 1 && isDownloaded && Utils.isImage(mFileName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order: save to gallery, resend, share and save as, delete local, delete from server.
        // Example: a downloaded non-image with msgDelAllowed gives five entries starting with
        // resend; a file not yet downloaded gives only resend and delete from server.
        if (isImage && msgDelAllowed) {
            mItems.add(new Item(ACTION_SAVE_TO_GALLERY, R.string.save_to_gallery));
        }

        mItems.add(new Item(ACTION_RESEND_TO_CONTACT, R.string.resend_to_contact));

        if (mFileName != null && mFileName.length() > 1 && isDownloaded) {
            if (msgDelAllowed) {
                mItems.add(new Item(ACTION_SHARE, R.string.share));
                mItems.add(new Item(ACTION_SAVEAS, R.string.saveto));
            }
        }

        if (isDownloaded) {
            mItems.add(new Item(ACTION_REMOVE_LOCAL, R.string.menu_delete_local));
        }
        // Offered for every file, downloaded or not.
        mItems.add(new Item(ACTION_REMOVE_REMOTE, R.string.menu_delete_from_server));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Action code rather than position.
        return getItem(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        Item i = getItem(position);
        if (i != null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(i.labelId);
        }

        return convertView;
    }

    public static class Item {
        public int key;
        public int labelId;

        public Item(int key, int label) {
            this.key = key;
            labelId = label;

        }
    }

}
