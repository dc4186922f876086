/*
 * Builds one page of a welcome tour, with a picture, a title and a message. newInstance packs an
 * image resource id and two strings into the fragment's arguments, and onCreateView reads them
 * back into the inflated layout's views.
 */
package com.belmedex.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;

/**
 * One page of the welcome tour (StartDialogWelcomeFragment): a picture, a title and a message.
 */
public class TourItemFragment extends Fragment {

    private static final String ARG_IMAGE = "image";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Values go into the arguments bundle instead of fields so the framework can restore them when
     * it recreates the fragment through its empty constructor.
     */
    public static TourItemFragment newInstance(int imageResId, String title, String message) {
        TourItemFragment fragment = new TourItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, imageResId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, so pages
     * should be made with newInstance.
     */
    public TourItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to container to the fragment manager.
        View v = inflater.inflate(R.layout.fragment_tour_item, container, false);
        Bundle args = getArguments();
        // Without arguments, as when made by the plain constructor, the views stay as inflated.
        if (args != null) {
            ((ImageView) v.findViewById(R.id.image)).setImageResource(args.getInt(ARG_IMAGE));
            ((TextView) v.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
            ((TextView) v.findViewById(R.id.message)).setText(args.getString(ARG_MESSAGE));
        }
        return v;
    }
}
