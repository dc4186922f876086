/*
 * Holds process-wide facts about the running app and device: the debuggable flag, a private data
 * folder path, the package version and form-factor checks. A caller runs init with a Context and
 * registers the instance with setInstance, and the static accessors then read that one shared
 * instance. Accessors that check for a missing instance fall back to fixed defaults. The version,
 * SW600, XLarge and Large accessors use the instance directly and need setInstance to have run.
 * getAndroidInfoString gathers model, form factor, display size and density into one JSON string.
 */
package com.belmedex.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VEnvironment {

    public static final boolean isWhiteLabel = false;
    private static final String TAG = "BelmedexEnvironment";
    /**
     * Shared instance read by every static accessor; it stays null until setInstance is called,
     * and init alone does not set it.
     */
    public static VEnvironment sInstance;
    private String mPathToBelmedexFolder;
    private boolean mIsDebuggable;
    /**
     * Context kept from init; the resource-based form-factor checks and the display queries all go
     * through it.
     */
    private Context mContext;
    private String mBelmedexVersion;
    private int mBelmedexVersionCode;

    /**
     * Lookup table from lowercased device model to brand, read only by isTabletWithEarpiece.
     */
    static final HashMap<String, String> mTabletsWithEarPiece = new HashMap<>();
    static {
        mTabletsWithEarPiece.put("c6833", "sony");
    }

    /**
     * Fills every field from the given Context, copies the translation files into the files
     * directory, then returns this so the call can be chained into setInstance.
     */
    public VEnvironment init(Context context) {

        this.mContext = context;

        // Debuggable comes from the installed package's application flags, so it follows the
        // manifest rather than any constant in this class.
        this.mIsDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Keeps a trailing slash so callers can append a file name directly: the files dir
        // followed by "/.belmedex/".
        this.mPathToBelmedexFolder = context.getFilesDir().getAbsolutePath() + "/.belmedex/";

        // Getting version
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo pinfo = manager.getPackageInfo(context.getPackageName(), 0);
            this.mBelmedexVersion = pinfo.versionName;
            this.mBelmedexVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version name stays null and the code stays 0, and init
            // still goes on to copy translations.
            Logger.error(TAG, "", e);
        }

        copyTranslationFiles(context);

        return this;
    }

    /**
     * Copies nine .qm files from assets into <filesDir>/translation/, rebuilding the same target
     * path for each call; what happens when a file already exists is left to
     * Utils.copyAssetsToFile.
     */
    private void copyTranslationFiles(Context context) {
        Utils.copyAssetsToFile(context.getAssets(), "qt_ru.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_ru.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_en.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_es.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_it.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_de.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_fr.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_pt.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

        Utils.copyAssetsToFile(context.getAssets(), "vipoleclient_uz.qm",
                context.getFilesDir().getAbsolutePath().concat("/translation/"));

    }

    public static void setInstance(VEnvironment instance) {
        sInstance = instance;
    }

    public static VEnvironment getInstance() {
        return sInstance;
    }

    public static boolean isDebuggable() {
        // With no instance set, this reports not debuggable instead of failing.
        return getInstance() != null ? getInstance().mIsDebuggable : false;
    }

    public static String getPathToBelmedexFolder() {
        // With no instance set, the path is the empty string.
        return getInstance() != null ? getInstance().mPathToBelmedexFolder : "";
    }

    public static String getBelmedexVersion() {
        // Unlike isDebuggable there is no null check, so this and getBelmedexVersionCode need
        // setInstance to have been called first.
        return getInstance().mBelmedexVersion;
    }

    public static int getBelmedexVersionCode() {
        return getInstance().mBelmedexVersionCode;
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static boolean isTabletWithEarpiece() {
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        // The model is lowercased before the lookup and the brand is compared ignoring case. With
        // the single entry, only model "c6833" with brand "sony" in any case matches. Unknown
        // models return false because containsKey fails first.
        return mTabletsWithEarPiece.containsKey(model.toLowerCase())
                && brand.equalsIgnoreCase(mTabletsWithEarPiece.get(model.toLowerCase()));
    }

    public static boolean isPhone() {

        // Each link is checked so that a call before init, or with no resources, falls back to
        // treating the device as a phone.
        if (getInstance() != null && getInstance().mContext != null && getInstance().mContext.getResources() != null) {
            return getInstance().mContext.getResources().getBoolean(R.bool.isPhone);
        }

        return true;
    }

    public static boolean isTablet() {

        // Under the same missing-instance conditions this falls back to false, the opposite
        // default from isPhone.
        if (getInstance() != null && getInstance().mContext != null && getInstance().mContext.getResources() != null) {
            return getInstance().mContext.getResources().getBoolean(R.bool.isTablet);
        }

        return false;
    }

    public static boolean isSW600Tablet() {
        // Reads a boolean resource directly, so it needs an initialised instance that holds a
        // Context.
        return getInstance().mContext.getResources().getBoolean(R.bool.isSW600Tablet);
    }

    public static boolean isSW720Tablet() {
        boolean isSW720 = false;
        try {
            // Uses the configuration's smallest width in dp rather than a resource flag: 800 gives
            // true and 600 gives false. Any exception, such as one from a missing instance, is
            // printed and the method returns false.
            return getInstance().mContext.getResources().getConfiguration().smallestScreenWidthDp >= 720;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSW720;
    }

    public static boolean isXLargeTablet() {
        return getInstance().mContext.getResources().getBoolean(R.bool.isXLargeTablet);
    }

    public static boolean isLargeTablet() {
        return getInstance().mContext.getResources().getBoolean(R.bool.isLargeTablet);
    }

    public static boolean isFloatingWindow() {
        // Anything not reported as a phone counts as a floating window; with no instance isPhone
        // is true, so this returns false.
        return !isPhone();
    }

    //-------------------------------------------------------------------------------------------
    // Display.getSize() is available from API level 13; older versions fall back to the
    // deprecated getWidth() and getHeight().
    //-------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    public static String getAndroidInfoString() {
        // Keys are added one at a time. If any step throws, the catches below log it and the JSON
        // built so far is still returned, possibly without form-factor, display or density.
        JSONObject result = new JSONObject();
        try {
            isSW720Tablet();
            result.put("model", android.os.Build.MODEL);
            result.put("brand", android.os.Build.BRAND);
            result.put("manufacturer", android.os.Build.MANUFACTURER);
            result.put("is_tablet_with_earpiece", VEnvironment.isTabletWithEarpiece());
            String formFactor = "phone";
            // Checks run in a fixed order and the first true one wins, so a device whose SW600 and
            // SW720 checks are both true is reported as sw600_tablet. If none is true, the value
            // stays phone.
            if (VEnvironment.isSW600Tablet()) {
                formFactor = "sw600_tablet";
            } else if (VEnvironment.isSW720Tablet()) {
                formFactor = "sw720_tablet";
            } else if (VEnvironment.isLargeTablet()) {
                formFactor = "large_tablet";
            } else if (VEnvironment.isXLargeTablet()) {
                formFactor = "x_large_tablet";
            } else if (VEnvironment.isTablet()) {
                formFactor = "tablet";
            }

            if (VEnvironment.isDebuggable()) {
                Logger.info(TAG, "Form factor is " + formFactor);
            }

            result.put("form-factor", formFactor);

            Display display = ((WindowManager) getInstance().mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                // Size is written as width/height, so a 1080 by 1920 display gives "1080/1920".
                result.put("display", String.format("%d/%d", size.x, size.y));
            } else {
                result.put("display", String.format("%d/%d", display.getWidth(), display.getHeight()));
            }

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getInstance().mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Density is stored as a string holding the dpi value, such as "480", not as a JSON
            // number.
            result.put("density", String.format("%d", metrics.densityDpi));
        } catch (JSONException ex) {
            Logger.error(TAG, "", ex);
        } catch (Exception ex) {
            Logger.error(TAG, "", ex);
        }
        return result.toString();
    }

}
