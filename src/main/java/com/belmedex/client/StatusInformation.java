/*
 * Ties each presence status value to its label string, icon and color resource ids, held in a
 * static TreeMap keyed by status that is built on first lookup. getStatusInfo builds the table
 * once under the class lock and returns null for any status not in it. StatusAdapter feeds a
 * spinner from a fixed list of status values in display order and looks each one up through
 * getStatusInfo. It shows the connecting statuses in the closed spinner but hides them in the
 * dropdown.
 */
package com.belmedex.client;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.Const.Status;
import com.belmedex.client.widgets.SimpleSpinner.SpinnerItem;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * getStatusInfo hands out the same instance on every call, so writing one of these public fields
 * changes it for all callers.
 */
public class StatusInformation implements SpinnerItem {
    public int status;
    public int stringId;
    /**
     * Served as the large icon by getDrawableResId; contactIconId below is the small one from
     * getSmallDrawableResId.
     */
    public int selfIconId;
    public int contactIconId;
    public int colorId;
    public int notificationIconId;

    public StatusInformation(int status, int stringId, int selfIconId, int contactIconId, int notificationIconId, int colorId){
        this.status = status;
        this.stringId = stringId;
        this.selfIconId = selfIconId;
        this.contactIconId = contactIconId;
        this.notificationIconId = notificationIconId;
        this.colorId = colorId;
    }

    private static TreeMap<Integer, StatusInformation> mStatuses;
    /**
     * Synchronized on the class, so concurrent first calls build the table only once; every later
     * call still takes the lock and then finds the map non-null.
     */
    private static synchronized void initStatuses() {
        if(mStatuses == null) {
            mStatuses = new TreeMap<Integer, StatusInformation>();
            // UNKNOWN and QUESTION share the same icons and offline color; only their label
            // strings differ.
            mStatuses.put(Status.UNKNOWN, new StatusInformation(Status.UNKNOWN, R.string.unknown, R.drawable.status_unknown, R.drawable.status_unknown_small, R.drawable.ic_stat_offline, R.color.cStatusOffline));
            mStatuses.put(Status.QUESTION, new StatusInformation(Status.QUESTION, R.string.question, R.drawable.status_unknown, R.drawable.status_unknown_small, R.drawable.ic_stat_offline, R.color.cStatusOffline));
            mStatuses.put(Status.OFFLINE, new StatusInformation(Status.OFFLINE, R.string.offline, R.drawable.status_offline, R.drawable.status_offline_small, R.drawable.ic_stat_offline, R.color.cStatusOffline));
            mStatuses.put(Status.CONNECTING, new StatusInformation(Status.CONNECTING, R.string.connecting, R.drawable.status_connecting, R.drawable.status_connecting_small, R.drawable.ic_stat_offline, R.color.cStatusOffline));
            mStatuses.put(Status.BUSY, new StatusInformation(Status.BUSY, R.string.busy, R.drawable.status_busy, R.drawable.status_busy_small, R.drawable.ic_stat_busy, R.color.cStatusBusy));
            mStatuses.put(Status.EXTENDED_AWAY, new StatusInformation(Status.EXTENDED_AWAY, R.string.xa, R.drawable.status_xa, R.drawable.status_xa_small, R.drawable.ic_stat_xa, R.color.cStatusExtAway));
            mStatuses.put(Status.AWAY, new StatusInformation(Status.AWAY, R.string.away, R.drawable.status_away, R.drawable.status_away_small, R.drawable.ic_stat_away, R.color.cStatusAway));
            mStatuses.put(Status.ONLINE, new StatusInformation(Status.ONLINE, R.string.online, R.drawable.status_online, R.drawable.status_online_small, R.drawable.ic_stat_online, R.color.cStatusOnline));

            // Keys are sparse, so no other value maps to an entry. The TreeMap orders by key, so
            // INVISIBLE_CONNECTING being added last has no effect.
            mStatuses.put(Status.SUSPENDED, new StatusInformation(Status.SUSPENDED, R.string.suspended, R.drawable.status_offline, R.drawable.status_offline_small, R.drawable.ic_stat_offline, R.color.cStatusOffline));
            // SYNCHRONIZING and STARTING reuse the online icons and color, so in the UI they
            // differ from ONLINE only by their text.
            mStatuses.put(Status.SYNCHRONIZING, new StatusInformation(Status.SYNCHRONIZING, R.string.synchronizing, R.drawable.status_online, R.drawable.status_online_small, R.drawable.ic_stat_online, R.color.cStatusOnline));
            mStatuses.put(Status.STARTING, new StatusInformation(Status.STARTING, R.string.starting, R.drawable.status_online, R.drawable.status_online_small, R.drawable.ic_stat_online, R.color.cStatusOnline));

            mStatuses.put(Status.VISIBILITY_NORMAL, new StatusInformation(Status.VISIBILITY_NORMAL, R.string.visibility_normal, R.drawable.status_online, R.drawable.status_online_small, R.drawable.ic_stat_online, R.color.cStatusOnline));
            mStatuses.put(Status.VISIBILITY_VISIBLE, new StatusInformation(Status.VISIBILITY_VISIBLE, R.string.visibility_visible, R.drawable.status_online, R.drawable.status_online_small, R.drawable.ic_stat_online, R.color.cStatusOnline));
            mStatuses.put(Status.VISIBILITY_INVISIBLE, new StatusInformation(Status.VISIBILITY_INVISIBLE, R.string.visibility_invisible, R.drawable.status_invisible, R.drawable.status_invisible_small, R.drawable.ic_stat_online, R.color.cStatusOnline));
            mStatuses.put(Status.INVISIBLE_CONNECTING, new StatusInformation(Status.INVISIBLE_CONNECTING, R.string.connecting, R.drawable.status_invisible_connecting, R.drawable.status_invisible_connecting_small, R.drawable.ic_stat_online, R.color.cStatusOnline));
        }
    }

    /**
     * Returns null for any status not put into the table above; the adapter's view methods check
     * for that null.
     */
    public static StatusInformation getStatusInfo(int status) {
        initStatuses();
        return mStatuses.get(status);
    }


    @Override
    public int getTextResId() {
        return stringId;
    }

    @Override
    public int getDrawableResId() {
        return selfIconId;
    }

    public int getSmallDrawableResId() {
        return contactIconId;
    }

    public int getColorResId() {
        return colorId;
    }


    public static class StatusAdapter extends BaseAdapter {

        private Context mContext;

        public StatusAdapter(Context context) {
            mContext = context;
        }

        /**
         * Static, so every adapter instance shares one list, filled once by the static block.
         */
        private static ArrayList<Integer> mItems = new ArrayList<Integer>(); //spinner order, not sorted by status value

        static {
            // With this order, ONLINE is at position 0, BUSY at 3, OFFLINE at 4,
            // VISIBILITY_INVISIBLE at 5, CONNECTING at 6 and INVISIBLE_CONNECTING at 7.
            mItems.add(Status.ONLINE);
            mItems.add(Status.AWAY);
            mItems.add(Status.EXTENDED_AWAY);
            mItems.add(Status.BUSY);

            mItems.add(Status.OFFLINE);
            mItems.add(Status.VISIBILITY_INVISIBLE);

            mItems.add(Status.CONNECTING);
            mItems.add(Status.INVISIBLE_CONNECTING);
        }

        /**
         * Starts from OFFLINE's index and replaces it when the status is in the list: AWAY gives
         * 1, while a status missing from the list logs an error and gives 4.
         */
        public static int getStatusIndex(int status) {
            int selectedIndex = mItems.indexOf(Status.OFFLINE);
            if(mItems.contains(status))
                selectedIndex = mItems.indexOf(status);
            else
                Log.e("status", "invalid status");


            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomDropDownView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SpinnerItem getItem(int position) {
            // May return null when a listed status has no entry in the table.
            return StatusInformation.getStatusInfo(mItems.get(position));
        }

        public StatusInformation getStatusInformation(int position) {
            return StatusInformation.getStatusInfo(mItems.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so ids follow list order, not status values.
            return position;
        }

        /**
         * The connecting statuses CONNECTING and INVISIBLE_CONNECTING stay in mItems, so the
         * closed spinner can show them. In the dropdown they become a zero-height GONE view and
         * cannot be picked. Other rows are inflated fresh rather than taken from convertView, since
         * a recycled view may be one of those hidden TextViews.
         */
        public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
            View row;

            //hide connecting statuses
            if (position == mItems.indexOf(Status.CONNECTING) ||
                    position == mItems.indexOf(Status.INVISIBLE_CONNECTING)) {
                TextView hidden = new TextView(mContext);
                hidden.setHeight(0);
                hidden.setVisibility(View.GONE);
                return hidden;
            }


            // Inflated with a null parent, so the layout_* attributes on the row's root are not
            // applied.
            row = LayoutInflater.from(mContext).inflate(R.layout.status_spinner_row_dropdown, null);
            SpinnerItem item = getItem(position);
            if (item != null) {
                TextView label = (TextView) row.findViewById(R.id.status_label);
                label.setText(item.getTextResId());
                ImageView icon = (ImageView) row.findViewById(R.id.status_icon);
                icon.setImageResource(item.getDrawableResId());


            }

            return row;
        }

        /**
         * Unlike the dropdown, this reuses convertView and sets only the icon, so the closed
         * spinner shows no label text.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.status_spinner_row_view, null);
            SpinnerItem item = getItem(position);
            if (item != null) {
                ImageView icon = (ImageView) convertView.findViewById(R.id.status_icon);
                icon.setImageResource(item.getDrawableResId());


            }

            return convertView;
        }
    }
}
