/*
 * Stand-in for an unserved third-party library (the Fabric Crashlytics SDK), written from its
 * callers: only log and logException, which SendReportActivity calls. Nothing is sent anywhere;
 * what it is given is kept in the device log (android.util.Log) under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a line of text. */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** Records a non-fatal exception with its stack trace. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
