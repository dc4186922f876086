/*
 * Lists page numbers for a page picker. setPagesCount rebuilds the entries, numbered 1 to count,
 * and getView renders each one as the localized page label followed by its number. setPagesCount
 * does not call notifyDataSetChanged itself.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedex.client.R;

import java.util.ArrayList;

public class PagesAdapter extends BaseAdapter {


    private ArrayList<Item> mItems = new ArrayList<Item>();
    private Context mContext;

    public PagesAdapter(Context context) {

        mContext = context;
    }

    public void setPagesCount(int count) {

        mItems.clear();

        // Keys start at 1; a count of zero or less leaves the list empty.
        for (int i = 0; i < count; i++) {
            mItems.add(new Item(i + 1, R.string.Page));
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
        // The page number, one more than the position.
        return getItem(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        Item i = getItem(position);
        if (i != null) {

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(i.labelId);

            // Reads back the resolved label and wraps it with the number and padding; e.g. key 3
            // gives a space, the label, a space, 3 and six trailing spaces.
            tv.setText(" " + tv.getText() + " " + i.key + "      ");
        }

        return convertView;
    }

    public static class Item {
        public int key;
        int labelId;

        public Item(int key, int label) {
            this.key = key;
            labelId = label;

        }
    }

}
