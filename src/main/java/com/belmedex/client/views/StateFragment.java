package com.belmedex.client.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Headless fragment kept across configuration changes; mObject carries any state its owner hands
 * it between one instance of the owner and the next.
 */
public class StateFragment extends Fragment {

    public Object mObject;

    public StateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Returns the fragment added under tag, adding a new one first when there is none.
     */
    public static StateFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        StateFragment fragment = (StateFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new StateFragment();
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }
}
