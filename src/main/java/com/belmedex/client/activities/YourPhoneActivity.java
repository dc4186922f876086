/*
 * Shows YourPhoneFragment inside R.id.parent_layout, locks the screen to portrait on non-tablets,
 * and switches to a floating window when shouldBeFloatingWindow says so.
 */
package com.belmedex.client.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.fragments.YourPhoneFragment;

public class YourPhoneActivity extends BaseActivity {

    private static String YOUR_PHONE_FRAGMENT_TAG = "your_phone_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate.
        if (!VEnvironment.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_phone);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            showYourPhoneFragment();
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();

    }

    /**
     * Replaces whatever is in parent_layout with a new fragment under YOUR_PHONE_FRAGMENT_TAG, so
     * it can be found later by that tag.
     */
    public void showYourPhoneFragment() {
        YourPhoneFragment yourPhoneFragment = new YourPhoneFragment();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.parent_layout, yourPhoneFragment,
                YOUR_PHONE_FRAGMENT_TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // On the back stack when it replaces a shown fragment, so Back first reverses this
        // replace before leaving the activity.
        if (getSupportFragmentManager().findFragmentById(R.id.parent_layout) != null)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public String getBelmedexEntity() {
        return YourPhoneActivity.class.getSimpleName();
    }
}
