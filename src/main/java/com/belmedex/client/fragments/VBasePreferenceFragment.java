package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Preference screen on top of the support Fragment: the framework PreferenceFragment only lives in
 * the framework fragment manager. The PreferenceManager calls that PreferenceFragment makes itself
 * are not public, so they are reached by reflection. Subclasses add their screen in onCreate with
 * addPreferencesFromResource and look rows up with findPreference.
 */
public abstract class VBasePreferenceFragment extends Fragment implements OnBackPressed {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = newPreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        mList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The screen is laid over the settings list in the same container, so it takes the
        // window's background instead of showing the rows under it.
        android.util.TypedValue background = new android.util.TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true)) {
            mList.setBackgroundResource(background.resourceId);
        }
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class[]{});
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class[]{});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class[]{});
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        Object changed = invoke("setPreferences", new Class[]{PreferenceScreen.class}, screen);
        if (changed instanceof Boolean && (Boolean) changed && screen != null) {
            bindPreferences();
        }
    }

    /**
     * Inflates the given XML resource and adds the preference hierarchy to the current screen.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        if (mPreferenceManager == null) {
            return;
        }
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    public Preference findPreference(CharSequence key) {
        if (mPreferenceManager == null) {
            return null;
        }
        return mPreferenceManager.findPreference(key);
    }

    @Override
    public boolean onFragmentBackPressed() {
        return false;
    }

    /**
     * Binds the screen to the list once the view exists; a screen set earlier is bound from
     * onActivityCreated.
     */
    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null) {
            screen.bind(mList);
        }
    }

    private static PreferenceManager newPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            return c.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        if (mPreferenceManager == null) {
            return null;
        }
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
