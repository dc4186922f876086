package com.belmedex.client.utils.cache;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.utils.Utils;

import java.util.UUID;

/**
 * Static cache of display metrics and theme values. The metrics start from the system resources
 * when the class loads, so sizes can be computed before any activity exists; init refreshes
 * everything from each activity as it is created (a rotation or a theme change recreates it).
 */
public class Android {

    public static final int BLUE_COLOR = 0xFF1E88E5;
    public static final int BLUE_COLOR_88 = 0x881E88E5;

    public static float sDensity;
    public static int sDisplayWidth;
    public static int sDisplayHeight;
    public static int sStatusBarHeight;
    public static int sActionBarSize;
    public static int sChatAvatarSize;
    public static int sChatMessagesTextSize = 16;
    public static int sSelectableItemBackground;
    public static boolean sIsDarkTheme;
    public static boolean sIsAllowScreenshotIsSet;

    private static boolean sHasTwoPanes;
    private static int sLinkColor = 0xFF039BE5;
    private static int sTextColor = 0xDE000000;
    private static int sKeyboardHeight;

    static {
        setMetrics(Resources.getSystem().getDisplayMetrics());
    }

    private Android() {
    }

    private static void setMetrics(DisplayMetrics metrics) {
        sDensity = metrics.density;
        sDisplayWidth = metrics.widthPixels;
        sDisplayHeight = metrics.heightPixels;
        sChatAvatarSize = dpToSz(36);
    }

    public static void init(Activity activity) {
        Resources res = activity.getResources();
        setMetrics(res.getDisplayMetrics());

        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        sStatusBarHeight = statusBarId > 0 ? res.getDimensionPixelSize(statusBarId) : dpToSz(24);

        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            sActionBarSize = TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics());
        else
            sActionBarSize = dpToSz(56);
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true))
            sSelectableItemBackground = value.resourceId;

        sIsDarkTheme = res.getBoolean(R.bool.is_dark_theme);
        sHasTwoPanes = res.getBoolean(R.bool.messenger_has_two_panes);
        sLinkColor = ContextCompat.getColor(activity, R.color.light_blue);
        sTextColor = ContextCompat.getColor(activity, R.color.text_color_primary);

        if (Settings.getInstance() != null) {
            sChatMessagesTextSize = Settings.chatMessagesTextSize();
            sIsAllowScreenshotIsSet = Settings.getInstance().getBoolean("allow_sc", false);
        }

        ChatResources.init(activity, sIsDarkTheme);
    }

    public static int dpToSz(int dp) {
        return (int) (dp * sDensity + 0.5f);
    }

    public static float dpToSzF(int dp) {
        return dp * sDensity;
    }

    public static int dpToSzf(float dp) {
        return (int) (dp * sDensity + 0.5f);
    }

    /**
     * Pixels for a size in sp, so the user's font scale applies.
     */
    public static float getTextSize(Resources res, int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static int getThemeAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    public static int getLinkColor() {
        return sLinkColor;
    }

    public static int getTextColor() {
        return sTextColor;
    }

    public static boolean isLandscape() {
        return sDisplayWidth > sDisplayHeight;
    }

    public static int getDisplayWidth() {
        return sDisplayWidth;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * With two panes the contact list takes a third of the width and the chat the rest.
     */
    public static int getContactListWidth() {
        return sHasTwoPanes ? sDisplayWidth / 3 : sDisplayWidth;
    }

    public static int getChatWidth() {
        return sHasTwoPanes ? sDisplayWidth - getContactListWidth() : sDisplayWidth;
    }

    /**
     * Chat image previews are 3:2, two thirds of the chat width and at most 280 dp wide.
     */
    public static Utils.Size getChatImageSize() {
        Utils.Size size = new Utils.Size();
        size.width = Math.min(getChatWidth() * 2 / 3, dpToSz(280));
        size.height = size.width * 2 / 3;
        return size;
    }

    /**
     * Width of a gallery thumbnail column.
     */
    public static int getColumnWidth() {
        return dpToSz(120);
    }

    public static int getContactListAvatarSize() {
        return dpToSz(40);
    }

    /**
     * The last keyboard height measured, or 240 dp before one has been measured.
     */
    public static int getKeyboardHeight() {
        return sKeyboardHeight > 0 ? sKeyboardHeight : dpToSz(240);
    }

    public static void setKeyboardHeight(int height) {
        sKeyboardHeight = height;
    }

    public static String getStrUUID() {
        return UUID.randomUUID().toString();
    }
}
