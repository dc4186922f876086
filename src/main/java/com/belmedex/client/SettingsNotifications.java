/*
 * Stores notification and call preferences in the app's default SharedPreferences, one key per
 * setting, and maps each Light choice to an ARGB color. Each setter writes with apply(), so the
 * in-memory value changes at once and the disk write happens later; any exception is only printed.
 * Each getter returns a fixed default when its key was never written. The setters for
 * wake-on-notification, both message-preview flags and light then call incChatsChannelVersion and
 * NotificationController.updateChannels, in that order, after the value is stored.
 */
package com.belmedex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

public class SettingsNotifications {
	/**
	 * Static and filled once by the static block below with every Light except None, so
	 * getColorForLight falls back to white for None.
	 */
	private static HashMap<Light, Integer> sLightColors = new HashMap<Light, Integer>();
	public enum Light {
		/**
		 * setLight stores name() and getLight matches on name(), so renaming a constant leaves old
		 * stored values unmatched, and they then read back as White.
		 */
		None, White, Red, Yellow, Green, Cyan, Blue, Purple
	}
	private static final String LOG_TAG = "SettingsNotifications";
	/**
	 * Read once per instance at construction; it gates the debug logging in the URI and volume
	 * methods.
	 */
	private final boolean debug = VEnvironment.isDebuggable();
	private Context mContext;
	private SharedPreferences mPreferences;
    /**
     * These strings are the stored key names; changing one makes a saved value unreachable, and
     * its getter then returns the default.
     */
    private static final String KEY_SOUND = "key_sound";
    private static final String KEY_VIBRATE = "key_vibrate";
    private static final String KEY_CHATS_CHANNEL_VERSION = "key_chats_channel_version";
    private static final String KEY_APP_ICON_CHANNEL_VERSION = "key_app_icon_channel_version";
    private static final String KEY_MESSAGE_PREVIEW = "key_message_preview";
    private static final String KEY_MESSAGE_PREVIEW_IN_GROUP_CHATS = "key_message_preview_in_group_chats";
    private static final String KEY_TRANSFERS = "key_transfers";
    private static final String KEY_NOTIFICATIONS_VOLUME = "key_notifications_volume";
    private static final String KEY_CALLS_VOLUME = "key_calls_volume";
    private static final String KEY_LIGHT_STR = "key_light_str";
    private static final String KEY_CALLS_SYSTEM_SOUND = "key_calls_system_sound";
    private static final String KEY_CALLS_SYSTEM_SOUND_URI = "key_calls_system_sound_uri";
    private static final String KEY_NOTIFICATIONS_SYSTEM_SOUND = "key_notifications_system_sound";
    private static final String KEY_NOTIFICATIONS_SYSTEM_SOUND_URI = "key_notifications_system_sound_uri";
    private static final String KEY_NOTIFICATIONS_OUTGOING_SOUND = "key_notifications_outgoing_sound";
    private static final String KEY_NOTIFICATIONS_SOUND = "key_notifications_sound";
    private static final String KEY_NOTIFICATIONS_VIBRATE = "key_notifications_vibrate";
    private static final String KEY_CALLS_SOUND = "key_calls_sound";
    private static final String KEY_CALLS_VIBRATE = "key_calls_vibrate";
    private static final String KEY_SHOW_APP_ICON = "key_show_app_icon";
    private static final String KEY_DONT_INTERRUPT_UNTIL = "key_dont_interrupt_until";
    private static final String KEY_WAKE_ON_NOTIFICATION = "wake_on_notifications_v1";	
    
	static {
		sLightColors.put(Light.White, Color.WHITE);
		sLightColors.put(Light.Red, Color.RED);
		sLightColors.put(Light.Yellow, Color.YELLOW);
		sLightColors.put(Light.Green, Color.GREEN);
		sLightColors.put(Light.Cyan, Color.CYAN);
		sLightColors.put(Light.Blue, Color.BLUE);
		// There is no purple constant in android.graphics.Color, so this is a literal ARGB int:
		// alpha 0xFF (opaque), red and blue 0x80, green 0.
		sLightColors.put(Light.Purple, 0xFF800080);
	}
	
	/**
	 * Uses the context's default shared preferences, so every instance reads and writes the same
	 * store and sees the others' writes.
	 */
	public SettingsNotifications(Context context){
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	private void incChatsChannelVersion() {
	}
	
	/**
	 * Reads the current value, which defaults to 10, and stores one more, so the first call on a
	 * fresh store writes 11.
	 */
	private void incAppIconChannelVersion() {
		int version = getAppIconChannelVersion();
		try {
			mPreferences.edit().putInt(KEY_APP_ICON_CHANNEL_VERSION, version + 1).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 10 until a version has been stored.
	 */
	public int getAppIconChannelVersion() {
		int version = 10;
		return mPreferences.getInt(KEY_APP_ICON_CHANNEL_VERSION, version);
	}
	
	public int getChatsChannelVersion() {
		int version = 10; 
		return mPreferences.getInt(KEY_CHATS_CHANNEL_VERSION, version);
	}
	
	public void setDontInterruptUntil(long timestamp) {
		try {
			mPreferences.edit().putLong(KEY_DONT_INTERRUPT_UNTIL, timestamp).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when no value was ever set.
	 */
	public long getDontInterruptUntil() {
		return mPreferences.getLong(KEY_DONT_INTERRUPT_UNTIL, 0);		
	}
	
	/**
	 * Defaults to true, so the screen wakes until the user turns this off.
	 */
	public boolean isWakeScreenOnNotificationEnabled() {
		return mPreferences.getBoolean(KEY_WAKE_ON_NOTIFICATION, true);
	}
	
	public void setWakeScreenOnNotificationEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_WAKE_ON_NOTIFICATION, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Runs after the preference write, so the channel update sees the new value.
		incChatsChannelVersion();
		NotificationController.updateChannels();
	}
	
	public boolean isSoundEnabled() {
		return true;
	}
	
	public void setSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setShowAppIcon(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_SHOW_APP_ICON, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isShowAppIconSet() {
		return mPreferences.getBoolean(KEY_SHOW_APP_ICON, true);
	}
	
	public boolean isVibrateEnabled() {
		return true;
	}
	
	public void setVibrateEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_VIBRATE, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setMessagePreviewEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_MESSAGE_PREVIEW, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		incChatsChannelVersion();
		NotificationController.updateChannels();
	}
	
	public void setGroupChatsMessagePreviewEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_MESSAGE_PREVIEW_IN_GROUP_CHATS, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		incChatsChannelVersion();
		NotificationController.updateChannels();
	}
	
	public boolean isTransfersEnabled() {
		return mPreferences.getBoolean(KEY_TRANSFERS, true);
	}
	
	public void setTransfersEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_TRANSFERS, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isMessagePreviewEnabled() {
		return mPreferences.getBoolean(KEY_MESSAGE_PREVIEW, true);
	}
	
	public boolean isGroupChatsMessagePreviewEnabled() {
		return mPreferences.getBoolean(KEY_MESSAGE_PREVIEW_IN_GROUP_CHATS, true);
	}
	
	/**
	 * Stores the string as given, including null.
	 */
	public void setNotificationsSystemSoundUri(String uri) {
		try {
			if(debug)Log.d(LOG_TAG, "trying to set " + uri);
			mPreferences.edit().putString(KEY_NOTIFICATIONS_SYSTEM_SOUND_URI, uri).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when nothing was stored; with debug on, the preference is read
	 * twice, once for the log and once for the result.
	 */
	public String getNotificationsSystemSoundUri() {
		if(debug)Log.d(LOG_TAG, "trying to read " + mPreferences.getString(KEY_NOTIFICATIONS_SYSTEM_SOUND_URI, ""));
		return mPreferences.getString(KEY_NOTIFICATIONS_SYSTEM_SOUND_URI, "");
	}
	
	public void setNotificationsOutgoingSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_NOTIFICATIONS_OUTGOING_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isNotificationsOutgoingSoundEnabled() {
		return mPreferences.getBoolean(KEY_NOTIFICATIONS_OUTGOING_SOUND, true);
	}
	
	/**
	 * Writes the key that isNotificationsSystemSoundEnabled reads, so this setter and that getter
	 * form a pair despite the different names.
	 */
	public void setChatsSystemSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_NOTIFICATIONS_SYSTEM_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Defaults to false, unlike the plain sound and vibrate flags, which default to true.
	 */
	public boolean isNotificationsSystemSoundEnabled() {
		return mPreferences.getBoolean(KEY_NOTIFICATIONS_SYSTEM_SOUND, false);
	}
	
	/**
	 * Pairs with isNotificationsSoundEnabled, as the chats vibrate setter pairs with
	 * isNotificationsVibrateEnabled.
	 */
	public void setChatsSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_NOTIFICATIONS_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isNotificationsSoundEnabled() {
		return mPreferences.getBoolean(KEY_NOTIFICATIONS_SOUND, true);
	}
	
	public void setChatsVibrateEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_NOTIFICATIONS_VIBRATE, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isNotificationsVibrateEnabled() {
		return mPreferences.getBoolean(KEY_NOTIFICATIONS_VIBRATE, true);
	}
	
	public void setCallsSystemSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_CALLS_SYSTEM_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Defaults to false, while calls sound and vibrate default to true.
	 */
	public boolean isCallsSystemSoundEnabled() {
		return mPreferences.getBoolean(KEY_CALLS_SYSTEM_SOUND, false);
	}
	
	public void setCallsSoundEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_CALLS_SOUND, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isCallsSoundEnabled() {
		return mPreferences.getBoolean(KEY_CALLS_SOUND, true);
	}
	
	public void setCallsVibrateEnabled(boolean enabled) {
		try {
			mPreferences.edit().putBoolean(KEY_CALLS_VIBRATE, enabled).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isCallsVibrateEnabled() {
		return mPreferences.getBoolean(KEY_CALLS_VIBRATE, true);
	}
	
	public void setCallsSystemSoundUri(String uri) {
		try {
			mPreferences.edit().putString(KEY_CALLS_SYSTEM_SOUND_URI, uri).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when no URI was stored.
	 */
	public String getCallsSystemSoundUri() {
		return mPreferences.getString(KEY_CALLS_SYSTEM_SOUND_URI, "");
	}
	
	/**
	 * The volume is stored without range checks; getNotificationsVolume returns 100 when nothing
	 * was stored.
	 */
	public void setNotificationsVolume(int volume) {
		if(debug)Log.d(LOG_TAG, "volume setNotificationsVolume " + volume);
		try {
			mPreferences.edit().putInt(KEY_NOTIFICATIONS_VOLUME, volume).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	public int getNotificationsVolume() {
		if(debug)Log.d(LOG_TAG, "volume getNotificationsVolume " + mPreferences.getInt(KEY_NOTIFICATIONS_VOLUME, 100));
		return mPreferences.getInt(KEY_NOTIFICATIONS_VOLUME, 100);
	}
	
	public void setCallsVolume(int volume) {
		try {
			mPreferences.edit().putInt(KEY_CALLS_VOLUME, volume).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 100 until a calls volume has been stored.
	 */
	public int getCallsVolume() {
		return mPreferences.getInt(KEY_CALLS_VOLUME, 100);
	}
	
	
	/**
	 * A null light throws at light.name() inside the try; the catch prints it, nothing is stored,
	 * and the channel update below still runs.
	 */
	public void setLight(Light light) {
		try {
			mPreferences.edit().putString(KEY_LIGHT_STR, light.name()).apply();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		incChatsChannelVersion();
		NotificationController.updateChannels();
	}
	
	public Light getLight() {
		Light defaultL = Light.White;
		// The fallback string matches no constant name, so an unset key falls through the loop to
		// White.
		String lightStr = mPreferences.getString(KEY_LIGHT_STR, "not_a_light");
		
		for(Light l : Light.values()) {
			// The match is exact and case-sensitive: a stored "Cyan" returns Cyan, but "cyan"
			// returns White.
			if(l.name().equals(lightStr)) {
				return l;
			}
		}
		return defaultL;
	}
	
	/**
	 * A null light or None is not a key in the map, so both return Color.WHITE.
	 */
	public static int getColorForLight(Light light) {
		if(sLightColors.containsKey(light)) {
			return sLightColors.get(light);
		}
		return Color.WHITE;
	}
	
}
