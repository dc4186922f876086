package com.belmedex.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;

/**
 * Content of MainActivity for the core entity "vsplashscreen": the logo shown while the core starts,
 * until the core shows the start or open-profile dialog.
 */
public class SplashScreenFragment extends Fragment {

    public SplashScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }
}
