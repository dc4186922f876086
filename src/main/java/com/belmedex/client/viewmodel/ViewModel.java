package com.belmedex.client.viewmodel;

import android.view.MenuItem;
import android.view.View;

/**
 * Base of the call screen view models. The host activity puts the model in its view's tag and
 * forwards its lifecycle, context menu and permission results to it.
 */
public abstract class ViewModel {

    public abstract View getView();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    /**
     * Called when the view leaves the window, so the model can stop what onStart began.
     */
    public abstract void onDetachedFromWindow();

    public abstract void onContextItemSelected(MenuItem menuItem);

    public abstract void permissionGranted(int requestCode);

    public abstract void permissionDenied(int requestCode);
}
