/*
 * Backs a directory drop-down that shows a blank first row before the supplied directories, so
 * list position n maps to directory n - 1. getItem returns one shared empty Directory for position
 * 0. The closed and open spinner both draw the same layout, with an empty title at position 0 and
 * the directory name elsewhere. setDirectoriesData swaps the list and asks attached views to
 * redraw.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VPasswordManager;

import java.util.ArrayList;

public class PasswordDirectoryAdapter extends BaseAdapter {
    private ArrayList<VPasswordManager.Directory> mDirectories;
    private VPasswordManager.Directory mEmptyDirectory;

    private LayoutInflater mInflater;

    public PasswordDirectoryAdapter(Context c, LayoutInflater inflater, ArrayList<VPasswordManager.Directory> directories) {
        mInflater = inflater;
        mDirectories = directories;
        // The same instance is returned for every position-0 request.
        mEmptyDirectory = new VPasswordManager.Directory();
    }

    public void setDirectoriesData(ArrayList<VPasswordManager.Directory> directories) {
        mDirectories = directories;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        if (mDirectories != null) {
            // The extra one is the leading blank row. With a null list the count is still 1, so
            // the blank row is the only entry.
            return mDirectories.size() + 1;
        }
        return 1;
    }

    @Override
    public VPasswordManager.Directory getItem(int position) {
        // The bound is size() >= position because positions are shifted by one. With three
        // directories, positions 0 to 3 are accepted and position 3 reads index 2. A null list
        // yields null even for position 0.
        if (mDirectories != null && mDirectories.size() >= position && position >= 0) {
            if (position == 0)
                return mEmptyDirectory;
            return mDirectories.get(position - 1);
        }
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        return getDropDownView(pos, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final int resId = R.layout.item_password_directory_dropdown;
        View row;
        String title = "";

        if (convertView == null)
            row = mInflater.inflate(resId, null);
        else
            row = convertView;

        // Position 0 keeps the empty title and never reads mDirectories.
        if (position > 0) {
            title = mDirectories.get(position - 1).name;
        }
        TextView titleTV = (TextView) row.findViewById(R.id.title);
        titleTV.setText(title);

        return row;
    }
}
