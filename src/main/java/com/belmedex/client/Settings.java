package com.belmedex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belmedex.client.utils.SPUtils;
import com.belmedex.client.utils.cache.Android;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the default SharedPreferences beside SettingsNotifications. Each
 * setter writes with apply() and swallows exceptions. A secret phrase is stored only encrypted
 * with the SPUtils key pair: the "saved" slot keeps it across runs, the "cached" slot only until
 * the app closes.
 */
public class Settings {
    private static final String KEY_OLD_SCHOOL_CHAT_STYLE = "key_old_school_chat_style";
    private static final String KEY_CHAT_MESSAGES_TEXT_SIZE = "key_chat_messages_text_size";
    private static final String KEY_CAN_PROCESS_PUSH_NOTIFICATIONS = "key_can_process_push_notifications";
    private static final String KEY_PROCESS_PUSH_NOTIFICATIONS = "key_process_push_notifications";
    private static final String KEY_CAN_CACHE_SECRET_PHRASE = "key_can_cache_secret_phrase";
    private static final String KEY_SAVE_SECRET = "key_save_secret";
    private static final String KEY_SAVED_SECRET = "key_saved_secret";
    private static final String KEY_CACHED_SECRET = "key_cached_secret";
    private static final String KEY_ADD_CONTACT_COUNTER = "key_add_contact_counter";
    private static final String KEY_LAUNCH_COUNTER = "key_launch_counter";
    private static final String KEY_CONTACTS_TAB = "key_contacts_tab";
    private static final String KEY_IS_APP_RUNNING = "key_is_app_running";
    private static final String KEY_IS_APP_LOCKED = "key_is_app_locked";
    private static final String KEY_REGISTRATION_PHONE = "key_registration_phone";
    private static final String KEY_REGISTRATION_VID = "key_registration_vid";
    private static final String KEY_AVATARS_CACHE_ENABLED = "key_avatars_cache_enabled";
    private static final String KEY_IMAGES_CACHE_ENABLED = "key_images_cache_enabled";
    private static final String KEY_COOKIE = "key_cookie";
    private static final String KEY_DARK_THEME = "is_dark_default_theme";

    private static final int DEFAULT_CHAT_MESSAGES_TEXT_SIZE = 16;

    private static Settings sInstance;
    private SharedPreferences mPreferences;

    private Settings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null until tryInit has run.
     */
    public static Settings getInstance() {
        return sInstance;
    }

    /**
     * Only the first call creates the instance; later contexts are ignored.
     */
    public static synchronized void tryInit(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new Settings(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static boolean isDarkTheme() {
        return getInstance().getBoolean(KEY_DARK_THEME, false);
    }

    public static boolean isOldSchoolChatStyle() {
        return getInstance().getBoolean(KEY_OLD_SCHOOL_CHAT_STYLE, false);
    }

    public static void setOldSchoolChatStyle(boolean oldSchool) {
        getInstance().setBoolean(KEY_OLD_SCHOOL_CHAT_STYLE, oldSchool);
    }

    public static int chatMessagesTextSize() {
        return getInstance().getInt(KEY_CHAT_MESSAGES_TEXT_SIZE, DEFAULT_CHAT_MESSAGES_TEXT_SIZE);
    }

    /**
     * Also updates the size the chat views read, so open chats use it on their next bind.
     */
    public static void setChatMessagesTextSize(int size) {
        getInstance().setInt(KEY_CHAT_MESSAGES_TEXT_SIZE, size);
        Android.sChatMessagesTextSize = size;
    }

    /**
     * The user's switch for handling pushes at all; on by default.
     */
    public static boolean canProcessPushNotifications() {
        return getInstance().getBoolean(KEY_CAN_PROCESS_PUSH_NOTIFICATIONS, true);
    }

    public static void setCanProcessPushNotifications(boolean can) {
        getInstance().setBoolean(KEY_CAN_PROCESS_PUSH_NOTIFICATIONS, can);
    }

    /**
     * Set while a received push still waits to be processed.
     */
    public static boolean processPushNotifications() {
        return getInstance().getBoolean(KEY_PROCESS_PUSH_NOTIFICATIONS, false);
    }

    public static void setProcessPushNotifications(boolean process) {
        getInstance().setBoolean(KEY_PROCESS_PUSH_NOTIFICATIONS, process);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        try {
            mPreferences.edit().putBoolean(key, value).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        try {
            mPreferences.edit().putInt(key, value).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        try {
            mPreferences.edit().putLong(key, value).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        try {
            mPreferences.edit().putString(key, value).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stored as a JSON array string. An absent or unreadable value gives an empty list.
     */
    public ArrayList<String> getStringArray(String key) {
        ArrayList<String> result = new ArrayList<String>();
        String stored = mPreferences.getString(key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++)
                    result.add(array.getString(i));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public void setStringArray(String key, ArrayList<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values)
                array.put(value);
        }
        setString(key, array.toString());
    }

    /**
     * The cached secret lives only until the app closes.
     */
    public void beforeAppClose() {
        try {
            mPreferences.edit().remove(KEY_CACHED_SECRET).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean canCacheSecretPhrase() {
        return getBoolean(KEY_CAN_CACHE_SECRET_PHRASE, false);
    }

    public void setCanCacheSecretPhrase(boolean can) {
        setBoolean(KEY_CAN_CACHE_SECRET_PHRASE, can);
    }

    /**
     * Encrypts with the SPUtils key pair, creating it on first use. Null when the key store is
     * not available or the input is empty.
     */
    public String encrypt(String input) {
        SPUtils.getInstance().createKeysIfNeeded();
        return SPUtils.getInstance().encrypt(input);
    }

    /**
     * True when encrypted is the encryption of plain. The padding is randomized, so the stored
     * value is decrypted and compared rather than plain encrypted again.
     */
    public boolean checkEncrypted(String plain, String encrypted) {
        if (TextUtils.isEmpty(plain) || TextUtils.isEmpty(encrypted))
            return false;
        return plain.equals(SPUtils.getInstance().decrypt(encrypted));
    }

    /**
     * Drops both the saved and the cached secret.
     */
    public void clearSavingSecret() {
        try {
            mPreferences.edit().remove(KEY_SAVED_SECRET).remove(KEY_CACHED_SECRET).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getAddContactCounter() {
        return getInt(KEY_ADD_CONTACT_COUNTER, 0);
    }

    public void incAddContactCounter() {
        setInt(KEY_ADD_CONTACT_COUNTER, getAddContactCounter() + 1);
    }

    public int getLaunchCounter() {
        return getInt(KEY_LAUNCH_COUNTER, 0);
    }

    public void incLaunchCounter() {
        setInt(KEY_LAUNCH_COUNTER, getLaunchCounter() + 1);
    }

    public int getContactsTab() {
        return getInt(KEY_CONTACTS_TAB, 0);
    }

    public void setContactsTab(int tab) {
        setInt(KEY_CONTACTS_TAB, tab);
    }

    public boolean getIsAppRunning() {
        return getBoolean(KEY_IS_APP_RUNNING, false);
    }

    public void setKeyIsAppRunning(boolean running) {
        setBoolean(KEY_IS_APP_RUNNING, running);
    }

    public boolean getKeyIsAppLocked() {
        return getBoolean(KEY_IS_APP_LOCKED, false);
    }

    public void setIsAppLocked(boolean locked) {
        setBoolean(KEY_IS_APP_LOCKED, locked);
    }

    public String getRegistrationPhone() {
        return getString(KEY_REGISTRATION_PHONE, "");
    }

    public void setRegistrationPhone(String phone) {
        setString(KEY_REGISTRATION_PHONE, phone);
    }

    public String getRegistrationVid() {
        return getString(KEY_REGISTRATION_VID, "");
    }

    public void setRegistrationVid(String vid) {
        setString(KEY_REGISTRATION_VID, vid);
    }

    public boolean getSaveSecret() {
        return getBoolean(KEY_SAVE_SECRET, false);
    }

    public void setSaveSecret(boolean save) {
        setBoolean(KEY_SAVE_SECRET, save);
    }

    /**
     * The saved secret when there is one, otherwise the cached one; null when neither is stored
     * or it cannot be decrypted.
     */
    public String getSecret() {
        String stored = getString(KEY_SAVED_SECRET, null);
        if (TextUtils.isEmpty(stored))
            stored = getString(KEY_CACHED_SECRET, null);
        if (TextUtils.isEmpty(stored))
            return null;
        return SPUtils.getInstance().decrypt(stored);
    }

    /**
     * cache selects the slot: true for the cached secret, false for the saved one. An empty
     * secret, or one that cannot be encrypted, empties the slot.
     */
    public void setSecret(boolean cache, String secret) {
        String key = cache ? KEY_CACHED_SECRET : KEY_SAVED_SECRET;
        String encrypted = TextUtils.isEmpty(secret) ? null : encrypt(secret);
        try {
            if (encrypted == null)
                mPreferences.edit().remove(key).apply();
            else
                mPreferences.edit().putString(key, encrypted).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isSecretSaved() {
        return !TextUtils.isEmpty(getString(KEY_SAVED_SECRET, null));
    }

    public boolean isAvatarsCacheEnabled() {
        return getBoolean(KEY_AVATARS_CACHE_ENABLED, true);
    }

    public void setAvatarsCacheEnabled(boolean enabled) {
        setBoolean(KEY_AVATARS_CACHE_ENABLED, enabled);
    }

    public boolean isImagesCacheEnabled() {
        return getBoolean(KEY_IMAGES_CACHE_ENABLED, true);
    }

    public void setImagesCacheEnabled(boolean enabled) {
        setBoolean(KEY_IMAGES_CACHE_ENABLED, enabled);
    }

    /**
     * The registration site's session cookie comes as a list of "v=..." values; they are stored
     * joined with "; ". Null empties the value.
     */
    public void saveCookie(Object cookie) {
        String value = null;
        if (cookie instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object part : (List) cookie) {
                if (sb.length() > 0)
                    sb.append("; ");
                sb.append(part);
            }
            value = sb.toString();
        } else if (cookie != null) {
            value = cookie.toString();
        }
        setString(KEY_COOKIE, value);
    }
}
