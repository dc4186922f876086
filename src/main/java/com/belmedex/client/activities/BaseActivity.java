/*
 * Every lifecycle step re-syncs this activity with ActivityController under the key from
 * getBelmedexEntity(): onCreate, onStart and onResume register it, and onPause, onStop and
 * onDestroy unregister it. Theme syncing runs after each resume. checkTheme compares the stored
 * flag with Settings and with the R.bool.is_dark_theme resource. On a mismatch it posts mRunnable,
 * which calls applyTheme and recreates the activity. Subclasses can also call the
 * setupFloatingWindow helpers to show the activity as a sized, dimmed floating window.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.belmedex.client.ActivityController;
import com.belmedex.client.CoreEntityActivityInterface;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.cache.Android;

/**
 * Base for the app's activities. It keeps the activity registered with ActivityController under
 * getBelmedexEntity(), and recreates the activity when the dark-theme setting no longer matches the
 * theme in use.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements CoreEntityActivityInterface {
    private static final String LOG_TAG = BaseActivity.class.getSimpleName() + "1";

    private final boolean mDebug = false;
    /**
     * The theme this instance was built with. It is read from Settings in the constructor and
     * overwritten by checkTheme just before a recreate is scheduled.
     */
    private boolean mIsDarkTheme = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the pending recreate. onPause and onStop remove it, so no recreate fires once the
     * activity has left the foreground.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            applyTheme();
        }
    };

    static {
        // Static block, so it runs once when the class loads, before any subclass inflates vector
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public BaseActivity() {
        // Runs in the constructor, before onCreate, so the first inflation already uses the night
        // mode chosen in Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mIsDarkTheme = Settings.isDarkTheme();
            AppCompatDelegate.setDefaultNightMode(mIsDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Android.init(this);
        // Registration is repeated in onStart and onResume because onPause and onStop unregister,
        // so coming back to the foreground has to add the activity again.
        ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityController.unregisterActivity(getBelmedexEntity());
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
    }

    @Override
    public void onStop() {
        // Exceptions from the superclass are swallowed here, so the unregister and callback
        // removal below still run.
        try {
            super.onStop();
        }catch (Exception e){

        }
        ActivityController.unregisterActivity(getBelmedexEntity());

        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivityController.checkAndRegisterActivity(getBelmedexEntity(), this);
    }

    /**
     * Sets both the process-wide default and this delegate's local night mode, then rebuilds the
     * activity so its resources load in the new mode.
     */
    private void applyTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AppCompatDelegate.setDefaultNightMode(mIsDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            getDelegate().setLocalNightMode(mIsDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

            recreate();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        checkTheme();
    }

    private void checkTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean forceRecreate = false;
            boolean isDark = Settings.isDarkTheme();
            // Recreates when Settings changed since this instance was built, or when the resource
            // value disagrees with the flag. Example: flag false, Settings true recreates in dark
            // mode. Flag false, Settings false, resource true recreates with night mode forced
            // off.
            forceRecreate = mIsDarkTheme != isDark || mIsDarkTheme != getResources().getBoolean(R.bool.is_dark_theme);

            if (forceRecreate) {
                mIsDarkTheme = isDark;

                // Removing first leaves at most one recreate pending across repeated onPostResume
                // calls. The 10 ms delay moves recreate() out of the resume callback.
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 10);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mRunnable);

        ActivityController.unregisterActivity(getBelmedexEntity());
    }

    @Override
    public void doFinishActivity(String entity) {
        finish();
    }

    /**
     * Subclasses call this to decide whether to run setupFloatingWindow.
     */
    protected boolean shouldBeFloatingWindow() {
        return VEnvironment.isFloatingWindow();
    }

    protected int floatingWindowWidth() {
        // Width is the display width less Android.dpToSz(128). If Android.getDisplayWidth()
        // reports 0, the subscriptions_floating_width dimension is used instead.
        if (Android.getDisplayWidth() != 0)
            return Android.getDisplayWidth() - Android.dpToSz(128);
        else
            return getResources().getDimensionPixelSize(R.dimen.subscriptions_floating_width);
    }

    protected int floatingWindowHeight() {
        // Height uses the resources' display metrics rather than the Android helper, less
        // Android.dpToSz(16), with the subscriptions_floating_height dimension as the zero
        // fallback.
        if (getResources().getDisplayMetrics().heightPixels != 0)
            return getResources().getDisplayMetrics().heightPixels - Android.dpToSz(16);
        else
            return getResources().getDimensionPixelSize(R.dimen.subscriptions_floating_height);
    }

    protected void setupFloatingWindow() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = floatingWindowWidth();

        attributes.height = floatingWindowHeight();

        attributes.alpha = 1.0f;
        attributes.dimAmount = 0.7f;
        // Assigns rather than ORs, so every other window flag is cleared and only FLAG_DIM_BEHIND
        // remains, dimming content behind at 0.7.
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(attributes);
    }

    /**
     * Same as the no-argument variant, but with caller-supplied pixel sizes in place of the
     * computed ones.
     */
    protected void setupFloatingWindow(int w, int h) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = w;

        attributes.height = h;

        attributes.alpha = 1.0f;
        attributes.dimAmount = 0.7f;
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(attributes);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
