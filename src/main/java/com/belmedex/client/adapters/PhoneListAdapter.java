/*
 * Adapts a list of Phone values to rows of the platform's one-line list item, each row showing a
 * number's text. Phone holds a single nullable number string, which is all it writes to and reads
 * back from a Parcel. The constructor takes a null item list as an empty list and a null inflater
 * as the one obtained from the context.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of a phone contact's numbers, for the phone selection dialog (Dialogs): one row per number.
 */
public class PhoneListAdapter extends ArrayAdapter<PhoneListAdapter.Phone> {

    /**
     * One phone number. Parcelable, because the list of numbers is kept in saved instance state.
     */
    public static class Phone implements Parcelable {
        public String mNumber;

        public Phone() {
        }

        public Phone(String number) {
            mNumber = number;
        }

        /**
         * Reads back the one string that writeToParcel writes; if fields are added, reads must
         * stay in the same order as the writes.
         */
        protected Phone(Parcel in) {
            mNumber = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mNumber);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Phone> CREATOR = new Creator<Phone>() {
            @Override
            public Phone createFromParcel(Parcel in) {
                return new Phone(in);
            }

            @Override
            public Phone[] newArray(int size) {
                return new Phone[size];
            }
        };

        @Override
        public String toString() {
            // A null number becomes empty text, so a row never shows the word null.
            return mNumber != null ? mNumber : "";
        }
    }

    private final LayoutInflater mInflater;

    public PhoneListAdapter(Context context, LayoutInflater inflater, ArrayList<Phone> items) {
        // A null item list is swapped for an empty one, so the adapter starts with zero rows.
        super(context, android.R.layout.simple_list_item_1, items != null ? items : new ArrayList<Phone>());
        mInflater = inflater != null ? inflater : LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; only when none is given is a new one inflated,
        // unattached, since the list view adds it itself.
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // A null item gives an empty row rather than a failure.
        Phone phone = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(phone != null ? phone.toString() : "");
        return view;
    }
}
