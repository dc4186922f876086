/*
 * Preloads chat drawables into two static SparseArrays keyed by resource id: a theme-dependent set
 * (message bubbles, status icons, send button) and a theme-independent set (toolbar, attach menu,
 * reply marker and the like). The static block fills the two id lists, and init must run with a
 * Context before getDrawable can return anything. getDrawable searches the theme-independent cache
 * first, then the themed one. On a miss it logs and returns null.
 */
package com.belmedex.client.utils.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.belmedex.client.R;

import java.util.ArrayList;

public class ChatResources {

    private static final String LOG_TAG = "ChatResources";
    /**
     * Drawables for sIds, loaded once and then kept.
     */
    private static SparseArray sCache;
    /**
     * Drawables for sThemeIds, rebuilt whenever init is called with a different theme flag.
     */
    private static SparseArray sThemeCache;
    private static boolean sIsDarkTheme;
    /**
     * Each list holds only distinct ids, because add skips repeats; bchat_icon is added twice to
     * sIds but stored once. The two lists share no id, so lookup order in getDrawable does not
     * change the result.
     */
    private static ArrayList<Integer> sThemeIds = new ArrayList<>();
    private static ArrayList<Integer> sIds = new ArrayList<>();

    static {
        //Chat
        //// messages
        //////// text incoming + photo text - second message in "bubble"
        add(sThemeIds, R.drawable.msg_bubble_incoming_same_group);
        //////// text incoming + photo text - one message
        add(sThemeIds, R.drawable.msg_bubble_incoming);
        //////// text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing_same_group);
        //////// photo text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing);
        //////// selected text incoming
        add(sThemeIds, R.drawable.msg_bubble_incoming_same_group_selected);
        //////// selected photo text incoming
        add(sThemeIds, R.drawable.msg_bubble_incoming_selected);
        //////// selected text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing_same_group_selected);
        //////// selected photo text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing_selected);
        //////// press text incoming
        add(sThemeIds, R.drawable.msg_bubble_incoming_same_group_pressed);
        //////// press  photo text incoming
        add(sThemeIds, R.drawable.msg_bubble_incoming_pressed);
        //////// press text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing_same_group_pressed);
        //////// press photo text outgoing
        add(sThemeIds, R.drawable.msg_bubble_outgoing_pressed);
        //////// message status
        add(sThemeIds, R.drawable.vector_chat_read_24dp);
        add(sThemeIds, R.drawable.vector_chat_sent_24dp);
        add(sThemeIds, R.drawable.vector_chat_visibility);
        //////// send message button
        add(sThemeIds, R.drawable.vector_chat_send_24dp);

        //// tool bar
        add(sIds, R.drawable.ic_more_vert_black);

        //// date
        add(sIds, R.drawable.item_history_date_background);

        add(sIds, R.drawable.bchat_icon);

        //// attach menu
        //////// file
        add(sIds, R.drawable.vector_file_outline_copy);
        add(sIds, R.drawable.speaker_outline);
        add(sIds, R.drawable.vector_image_outline);
        //////// Upload
        add(sIds, R.drawable.ic_file_upload_white);
        //////// Download
        add(sIds, R.drawable.ic_file_download_white);
        add(sIds, R.drawable.vector_burning_outline);
        add(sIds, R.drawable.vector_edit_outline);
        //////// Call
        add(sIds, R.drawable.vector_call_outline);
        //////// question
        add(sIds, R.drawable.vector_ask_question_outline);
        //////// encryption
        add(sIds, R.drawable.vector_key_outline);
        add(sIds, R.drawable.bchat_icon);
        //////// event
        add(sIds, R.drawable.vector_calendar_outline);
        //////// contact
        add(sIds, R.drawable.vector_user_plus_outline);
        //////// group
        add(sIds, R.drawable.vector_group_chat_outline);
        //////// reply marker
        add(sIds, R.drawable.vector_ic_reply_24dp);
        add(sIds, R.drawable.circular_gray_bg);
        add(sIds, R.drawable.rectangle_radius8_gray);
        add(sIds, R.drawable.ic_clear_black);
    }

    private ChatResources() {
    }

    /**
     * A null list is ignored. The duplicate check is a linear contains, which is cheap enough for
     * lists of this size.
     */
    private static void add(ArrayList<Integer> list, int resource) {
        if (list != null && !list.contains(resource)) list.add(resource);
    }

    /**
     * initTheme runs before initNotTheme and tests sCache, so on the first call sCache is still
     * null and the themed set is always loaded. That holds even when the flag matches the initial
     * false. A null context leaves both caches as they were.
     */
    public static void init(Context context, boolean isDarkTheme) {
        initTheme(context, isDarkTheme);
        initNotTheme(context);
    }

    private static void initNotTheme(Context context) {
        // Returns early once sCache holds anything, so a later call with another Context never
        // reloads these drawables.
        if (context == null || (sCache != null && sCache.size() > 0)) return;
        sCache = loadDrawables(context, sIds);
    }

    private static void initTheme(Context context, boolean isDarkTheme) {
        if (context == null) return;
        // Reload example: init(ctx, true) followed by init(ctx, true) skips this load, while a
        // later init(ctx, false) replaces sThemeCache. The flag is recorded only after the load
        // finishes.
        if (sIsDarkTheme != isDarkTheme || sCache == null || sCache.size() <= 0) {
            sThemeCache = loadDrawables(context, sThemeIds);
            sIsDarkTheme = isDarkTheme;
        }
    }

    /**
     * A null list gives an empty array. Each Drawable is stored under its id, so every getDrawable
     * call for that id returns the same instance.
     */
    private static SparseArray loadDrawables(Context context, ArrayList<Integer> resources) {
        SparseArray result = new SparseArray();
        if (resources != null) for (int resource : resources)
            result.put(resource, ContextCompat.getDrawable(context, resource));
        return result;
    }

    /**
     * Returns null until init has run, and for any id in neither list.
     */
    public static Drawable getDrawable(int resource) {
        Drawable result = null;
        if (sCache != null) result = (Drawable) sCache.get(resource, null);
        if (result == null && sThemeCache != null) result = (Drawable) sThemeCache.get(resource, null);
        if (result == null) Log.d(LOG_TAG, "resourse not cached " + resource);
        return result;
    }
}
