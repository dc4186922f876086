/*
 * Hosts the profile login screen as an OpenProfileLoginFragment child under a fixed tag. The child
 * is added when the view is built without one, and again whenever a VOpenProfile with an id
 * arrives from VDataStore while no such child exists. Back presses are forwarded to that child,
 * and data change registration runs from onStart to onStop.
 */
package com.belmedex.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOpenProfile;

/**
 *
 * Fragment hosting the profile login screen.
 *
 * @see com.belmedex.client.model.VOpenProfile
 */
public class OpenProfileFragment extends VBaseFragment implements VDataChangeListener{

    private static final String LOG_TAG = "OpenProfileFragment";
    private boolean D = VEnvironment.isDebuggable();

    private static final String FRAGMENT_TAG_LOGIN = "fragment_login";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.fragment_open_profile, container, false);

        // The login child is added with a back stack entry only when it is not already present.
        if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN) == null) {
            showLoginFragment();
        }

        return inflated;
    }

    @Override
    public boolean onFragmentBackPressed() {
        Fragment wFrg = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
        // A fragment under the tag that is not an OpenProfileLoginFragment is treated as absent,
        // so the back press is not consumed.
        OpenProfileLoginFragment fragment = wFrg instanceof  OpenProfileLoginFragment ? (OpenProfileLoginFragment) wFrg : null;
            if (fragment != null) {
            return fragment.onFragmentBackPressed();
        }
        return false;
    }


    public void showLoginFragment() {
        OpenProfileLoginFragment frg = new OpenProfileLoginFragment();
        FragmentTransaction frgTransaction = getChildFragmentManager().beginTransaction();
        // Replaces whatever occupies container_layout and records a back stack entry in the child
        // fragment manager, so popping that stack removes the login screen.
        frgTransaction.replace(R.id.container_layout, frg, FRAGMENT_TAG_LOGIN);
        frgTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        frgTransaction.addToBackStack(null);
        frgTransaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only while started; profile changes made while stopped are not seen here.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onDataChange(Object data) {
        // Profiles without an id are ignored; one with an id re-adds the login child only when
        // none is present under the tag.
        if (data instanceof VOpenProfile && ((VOpenProfile) data).id != null) {
            Fragment wFrg = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
            OpenProfileLoginFragment fragment = wFrg instanceof  OpenProfileLoginFragment ? (OpenProfileLoginFragment) wFrg : null;
            if(fragment == null)
                showLoginFragment();
        }
    }

}
