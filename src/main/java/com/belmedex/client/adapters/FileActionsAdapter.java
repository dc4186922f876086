/*
 * Supplies a fixed menu of file actions to a list view. The constructor builds the entries once
 * from its flags, and each row shows only the entry's label string. getItemId returns the entry's
 * action code rather than its position, so a click handler can switch on the ACTION_ constants.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;

import java.util.ArrayList;

public class FileActionsAdapter extends BaseAdapter {


    private ArrayList<Item> mItems = new ArrayList<Item>();
    private Context mContext;
    /**
     * Action codes returned by getItemId; with all flags set the order is forward 163, save to
     * gallery 160, share 161, save as 162, remove 164.
     */
    public static final int ACTION_FORWARD = 163;
    public static final int ACTION_SAVE_TO_GALLERY = 160;
    public static final int ACTION_REMOVE = 164;
    public static final int ACTION_SEND = 161;
    public static final int ACTION_SAVEAS = 162;


    /**
     * Forward is always first. With forwardOnly it is the only entry. Otherwise remove appears
     * when canRemove is set or the build is debuggable.
     */
    public FileActionsAdapter(Context context, boolean canSaveToGallery, boolean canRemove, boolean forwardOnly) {

        mContext = context;

        mItems.add(new Item(ACTION_FORWARD, R.string.forward));

        if (!forwardOnly) {
            if (canSaveToGallery) {
                mItems.add(new Item(ACTION_SAVE_TO_GALLERY, R.string.save_to_gallery));
            }

            mItems.add(new Item(ACTION_SEND, R.string.share));
            mItems.add(new Item(ACTION_SAVEAS, R.string.saveto));

            if (canRemove || VEnvironment.isDebuggable())
                mItems.add(new Item(ACTION_REMOVE, R.string.remove));
        }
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
        // Returns the action code, not the position; with forwardOnly, position 0 yields 163.
        return getItem(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given; only its label text changes.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        Item i = getItem(position);
        if (i != null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(i.labelId);
        }

        return convertView;
    }

    /**
     * Pairs an action code with the string resource shown for it.
     */
    public static class Item {
        public int key;
        public int labelId;

        public Item(int key, int label) {
            this.key = key;
            labelId = label;

        }
    }

}
