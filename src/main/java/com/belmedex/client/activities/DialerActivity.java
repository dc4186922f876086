/*
 * Hosts the call log and, on request, a dialpad, each in its own fragment container. The call log
 * fragment calls `onShowDialpad` through its listener interface, and that opens the dialpad on the
 * back stack. Permission results are forwarded to whichever fragments are user-visible at that
 * moment.
 */
package com.belmedex.client.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.fragments.CallLogFragment;
import com.belmedex.client.fragments.DialpadFragment;

public class DialerActivity extends BaseActivity
        implements CallLogFragment.OnCallLogFragmentListener {

    private static final String LOG_TAG = "DialerActivity";
    private static final boolean D = VEnvironment.isDebuggable();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_dialer);
        // The call log is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would create a duplicate.
        if (icicle == null) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.calllog_fragment_container, new CallLogFragment(), null).
                    commit();
        }
        // In a floating window the orientation is left free. Otherwise the screen is locked to
        // portrait.
        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onShowDialpad() {

        DialpadFragment fragment = new DialpadFragment();
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        // Each request replaces whatever dialpad is in the container. Adding to the back stack
        // lets Back pop the dialpad and leave the call log on screen.
        transaction.replace(R.id.dialpad_fragment_container, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public String getBelmedexEntity() {
        return LOG_TAG;
    }


    /**
     * Dispatches the permission results to the user visible fragments.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean handled = false;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback &&
                    fragment.getUserVisibleHint()) {
                ((ActivityCompat.OnRequestPermissionsResultCallback) fragment).
                        onRequestPermissionsResult(requestCode, permissions, grantResults);
                handled = true;
                // Don't break: every user visible fragment gets the result.
            }
        }
        // The result goes to the base implementation only when no visible fragment accepted it.
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
