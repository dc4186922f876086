/*
 * Ties an Activity to a core entity name and lets callers finish it.
 */
package com.belmedex.client;

import android.app.Activity;

public interface CoreEntityActivityInterface {    
    public String getBelmedexEntity();
    
    public void doFinishActivity(String belmedexEntity);
    
    public Activity getActivity();
}
