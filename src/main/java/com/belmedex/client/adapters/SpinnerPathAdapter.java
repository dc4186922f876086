/*
 * Turns a path string into breadcrumb segments for a spinner and maps a chosen segment back to the
 * path up to it. setPath normalizes separators, splits the path into mItems and notifies the
 * views. getView and getDropDownView label their rows from those segments, and the drop-down
 * highlights the last segment. Until setPath runs, mItems is null and getCount reports zero.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.belmedex.client.R;

public class SpinnerPathAdapter extends BaseAdapter implements SpinnerAdapter {
    
    private Context mContext;
    private String[] mItems;
    private String mCurrentPath;
    private LayoutInflater mInflater;
    
    public SpinnerPathAdapter(Context c, LayoutInflater inflater) {
        mCurrentPath = new String();
        mContext = c;
        mInflater = inflater;
   
    }

    @Override
    public int getCount() {
        if (mItems != null)
            return mItems.length;
        else
            return 0;
    }

    @Override
    public String getItem(int position) {
        if (position < mItems.length)
            return mItems[position];
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int pos, View convertView, ViewGroup parent) {
        int resId = R.layout.item_spinner_contact_landscape;
        View row;
        if (convertView == null)
            row = mInflater.inflate(resId, null);
        else
            row = convertView;
        
        String data = getItem(pos);
        TextView rowTV = (TextView)row.findViewById(R.id.navigation_item);
        rowTV.setText(data);
         
        return row;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int resId = R.layout.item_spinner_contact_dropdown; 
        View row;
        
        if (convertView == null)
            row = mInflater.inflate(resId, null);
        else
            row = convertView;
        
        String data = getItem(position);
        TextView rowTV = (TextView)row.findViewById(R.id.navigation_item);
        rowTV.setText(data);
        RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.row_layout);
        // The last segment is the current location and gets the primary colour. Other rows are set
        // back to transparent because a recycled row may still carry the highlight.
        if (position == mItems.length - 1) {
            rowLayout.setBackgroundColor(mContext.getResources().getColor(R.color.primary_color));
        } else {
            rowLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        return row; 
    }  
    
    
    public void setPath(String rootDir, String path) {
        if (path == null)
            return;
        
        mCurrentPath = path;
        // Backslashes become slashes before splitting. Each doubled slash is then collapsed once.
        // For example, "\docs\a" becomes "/docs/a", which splits into "", "docs" and "a".
        mCurrentPath = mCurrentPath.replace('\\','/');
        mCurrentPath = mCurrentPath.replaceAll("//", "/");
     
        mItems = mCurrentPath.split("/");
        // A leading slash makes split return an empty first segment, which is replaced with "/" so
        // the root shows as its own row.
        if (mItems.length > 0 && mItems[0].isEmpty())
            mItems[0] = "/";
        notifyDataSetChanged();
    }
    
    /**
     * Joins segments 0 through position with slashes, then collapses runs of slashes. For segments
     * "/", "docs", "a" and position 1, the loop builds "////docs", which becomes "/docs". A
     * position past the last segment returns "/".
     */
    public String getPathForPosition(int position) {
        String path = "/";
        if (position < mItems.length) {
            int i = 0;
            while (i <= position) {
                path = path + "/" + mItems[i];
                i++;
            }
                
        }
        path = path.replaceAll("/+", "/");
        return path;
    }

}
