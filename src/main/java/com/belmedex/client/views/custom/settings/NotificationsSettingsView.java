/*
 * Shows and edits notification preferences as a LinearLayout. It inflates its layout, copies
 * stored values from SettingsNotifications into switches and summary texts, and saves each switch
 * change through one shared onClick handler. Tapping a row container forwards the tap to that
 * row's switch with performClick. Choices that need a picker (ringtones, light colour,
 * do-not-disturb time) are handed to a Listener, and the host can send the results back through
 * handleRingtone, handleNotificationPicked, updateLight and setDontInterruptUntil. A Handler
 * refreshes the do-not-disturb summary every 30 seconds while an end time is set, and on Android O
 * and later most app-level rows are swapped for links to the system notification-channel settings.
 */
package com.belmedex.client.views.custom.settings;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.NotificationController;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.SettingsNotifications;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NotificationsSettingsView extends LinearLayout implements View.OnClickListener {
    private static final String LOG_TAG = "NotificationSettings";

    /**
     * Refresh period, in milliseconds, for the do-not-disturb summary: 30_000 is 30 seconds, so
     * the shown state can trail the real expiry by up to about that long.
     */
    private static final int UPDATE_UNTIL_DELAY = 30_000;

    /**
     * Switches whose checked state onClick writes back to settings. The row layouts kept as fields
     * are the ones that updateSoundControls or the click wiring in init need again later.
     */
    private SwitchCompat mAppIconSwitch;
    private SwitchCompat mMessagePreviewSwitch;
    private SwitchCompat mGroupChatsMessagePreviewSwitch;
    private SwitchCompat mTransfersSwitch;
    private TextView mLightSummary;
    private TextView mDontInterruptSummary;
    private SwitchCompat mWakeScreenSwitch;
    private SwitchCompat mChatsSoundSwitch;
    private SwitchCompat mChatsVibrateSwitch;
    private SwitchCompat mOutgoingSoundSwitch;
    private FrameLayout mUseSystemSoundForChatsLayout;
    private TextView mChatsSystemSoundSummary;
    private SwitchCompat mUseSystemSoundForChatsSwitch;
    private FrameLayout mCanProcessPushNotificationsLayout;
    private SwitchCompat mCanProcessPushNotificationsSwitch;
    private SwitchCompat mCallsSoundSwitch;
    private FrameLayout mCallsVibrateLayout;
    private SwitchCompat mCallsVibrateSwitch;
    private FrameLayout mUseSystemSoundForCallsLayout;
    private TextView mCallsSystemSoundSummary;
    private SwitchCompat mCallsSystemSoundSwitch;

    /**
     * Host callbacks. This may be null, and every use checks it first, so picker rows and the
     * close button do nothing until setListener is called.
     */
    private Listener mListener;

    private SettingsNotifications mSettings;

    /**
     * URI string of a chosen call sound. When it is null or empty, the summary falls back to the
     * system's actual default ringtone. It is also passed to the listener as the current choice.
     */
    private String mCustomRingtone;
    /**
     * Same role as mCustomRingtone, but for the chat notification sound; it falls back to the
     * system default notification sound.
     */
    private String mCustomNotification;

    /**
     * Maps each light option to its string resource for the light summary; init fills it.
     */
    private HashMap<SettingsNotifications.Light, Integer> mLightStrings = new HashMap<>();

    /**
     * new Handler() binds to the looper of the thread that constructs this view, so the refresh
     * runnable runs on that thread.
     */
    private Handler mDontInterruptUntilHandler = new Handler();
    /**
     * Refreshes the summary, then reposts itself only while a positive end time is stored.
     * updateDontInterruptUntil resets the stored value to 0 once the end time is less than a
     * second away, so the loop stops by itself.
     */
    private Runnable mDontInterruptUntilRunnable = new Runnable() {
        @Override
        public void run() {
            updateDontInterruptUntil();

            // Removing pending copies first keeps at most one refresh queued, even when
            // setDontInterruptUntil has already posted one.
            mDontInterruptUntilHandler.removeCallbacks(mDontInterruptUntilRunnable);
            if (mSettings.getDontInterruptUntil() > 0) {
                mDontInterruptUntilHandler.postDelayed(mDontInterruptUntilRunnable, UPDATE_UNTIL_DELAY);
            }
        }
    };


    public NotificationsSettingsView(Context context) {
        super(context);
        init();
    }

    /**
     * The order matters: views must be found before readSettings fills them, and
     * updateSoundControls must run after readSettings because it reads the switches' loaded
     * checked states.
     */
    private void init() {
        mLightStrings = new HashMap<>();
        mLightStrings.put(SettingsNotifications.Light.None, R.string.notifications_light_none);
        mLightStrings.put(SettingsNotifications.Light.White, R.string.notifications_light_white);
        mLightStrings.put(SettingsNotifications.Light.Red, R.string.notifications_light_red);
        mLightStrings.put(SettingsNotifications.Light.Yellow, R.string.notifications_light_yellow);
        mLightStrings.put(SettingsNotifications.Light.Green, R.string.notifications_light_green);
        mLightStrings.put(SettingsNotifications.Light.Cyan, R.string.notifications_light_cyan);
        mLightStrings.put(SettingsNotifications.Light.Blue, R.string.notifications_light_blue);
        mLightStrings.put(SettingsNotifications.Light.Purple, R.string.notifications_light_purple);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so the returned view is this view.
        View view = inflater.inflate(R.layout.view_notification_settings, this);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_close);
        toolbar.setTitle(R.string.notifications);
        toolbar.setContentInsetsAbsolute(Android.dpToSz(80), 0);

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon only notifies the host; dismissing the view is left to the
                // listener.
                if (mListener != null) mListener.close();
            }
        });

        FrameLayout appIconLayout = view.findViewById(R.id.app_icon_layout);
        mAppIconSwitch = view.findViewById(R.id.show_app_icon_switch);
        FrameLayout messagePreviewLayout = view.findViewById(R.id.message_preview_layout);
        FrameLayout groupChatsMessagePreviewLayout = view.findViewById(R.id.group_chats_message_preview_layout);
        mMessagePreviewSwitch = view.findViewById(R.id.message_preview_switch);
        mGroupChatsMessagePreviewSwitch = view.findViewById(R.id.group_chats_message_preview_switch);
        FrameLayout transfersLayout = view.findViewById(R.id.transfers_layout);
        mTransfersSwitch = view.findViewById(R.id.transfers_switch);
        FrameLayout lightLayout = view.findViewById(R.id.light_layout);
        mLightSummary = view.findViewById(R.id.notifications_light_summary_view);
        FrameLayout dontInterruptLayout = view.findViewById(R.id.notifications_dont_interrupt_layout);
        mDontInterruptSummary = view.findViewById(R.id.notifications_dont_interrupt_summary_view);
        FrameLayout wakeScreenLayout = view.findViewById(R.id.wake_screen_layout);
        mWakeScreenSwitch = view.findViewById(R.id.wake_screen_switch);
        FrameLayout chatsSoundLayout = view.findViewById(R.id.chats_sound_layout);
        mChatsSoundSwitch = view.findViewById(R.id.chats_sound_switch);
        FrameLayout chatsVibrateLayout = view.findViewById(R.id.chats_vibrate_layout);
        mChatsVibrateSwitch = view.findViewById(R.id.chats_vibrate_switch);
        FrameLayout outgoingSoundLayout = view.findViewById(R.id.outgoing_sound_layout);
        mOutgoingSoundSwitch = view.findViewById(R.id.outgoing_sound_switch);
        mUseSystemSoundForChatsLayout = view.findViewById(R.id.use_system_sound_for_chats_layout);
        mChatsSystemSoundSummary = view.findViewById(R.id.chats_system_sound_summary_view);
        mUseSystemSoundForChatsSwitch = view.findViewById(R.id.chats_system_sound_switch);
        FrameLayout callsSoundLayout = view.findViewById(R.id.calls_sound_layout);
        mCallsSoundSwitch = view.findViewById(R.id.calls_sound_switch);
        mCallsVibrateLayout = view.findViewById(R.id.calls_vibrate_layout);
        mCallsVibrateSwitch = view.findViewById(R.id.calls_vibrate_switch);
        mUseSystemSoundForCallsLayout = view.findViewById(R.id.use_system_sound_for_calls_layout);
        mCallsSystemSoundSummary = view.findViewById(R.id.calls_system_sound_summary_view);
        mCallsSystemSoundSwitch = view.findViewById(R.id.calls_system_sound_switch);


        mCanProcessPushNotificationsSwitch = view.findViewById(R.id.push_notifications_switch);
        mCanProcessPushNotificationsLayout = view.findViewById(R.id.push_notifications_layout);

        // Every later read and write of notification preferences in this view goes through this
        // one object, except the push-notification flag, which goes through static Settings.
        mSettings = new SettingsNotifications(getContext());

        readSettings();

        // Forwarding a row tap with performClick toggles the switch and fires its OnClickListener,
        // which is this view. The save logic therefore lives only in onClick.
        appIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppIconSwitch.performClick();
            }
        });

        messagePreviewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mMessagePreviewSwitch.performClick();
            }
        });

        groupChatsMessagePreviewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGroupChatsMessagePreviewSwitch.performClick();
            }
        });

        transfersLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mTransfersSwitch.performClick();
            }
        });

        lightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLight();
            }
        });

        // This only asks the host for a time. The stored value and summary change only when the
        // host later calls setDontInterruptUntil.
        dontInterruptLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.getDontInterruptTime();
                }
            }
        });

        wakeScreenLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWakeScreenSwitch.performClick();
            }
        });

        chatsSoundLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatsSoundSwitch.performClick();
            }
        });

        chatsVibrateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatsVibrateSwitch.performClick();
            }
        });

        outgoingSoundLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOutgoingSoundSwitch.performClick();
            }
        });

        mCanProcessPushNotificationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCanProcessPushNotificationsSwitch.performClick();
            }
        });

        // The system-sound rows open a picker instead of toggling. updateSoundControls makes them
        // clickable only while both the sound switch and the system-sound switch for that category
        // are on.
        mUseSystemSoundForChatsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSystemSoundForChats();
            }
        });

        callsSoundLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallsSoundSwitch.performClick();
            }
        });

        mCallsVibrateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallsVibrateSwitch.performClick();
            }
        });

        mUseSystemSoundForCallsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSystemSoundForCalls();
            }
        });

        // All switches share this listener, and onClick tells them apart by view id.
        mAppIconSwitch.setOnClickListener(this);
        mMessagePreviewSwitch.setOnClickListener(this);
        mGroupChatsMessagePreviewSwitch.setOnClickListener(this);
        mTransfersSwitch.setOnClickListener(this);
        mWakeScreenSwitch.setOnClickListener(this);
        mChatsSoundSwitch.setOnClickListener(this);
        mChatsVibrateSwitch.setOnClickListener(this);
        mOutgoingSoundSwitch.setOnClickListener(this);
        mUseSystemSoundForChatsSwitch.setOnClickListener(this);
        mCanProcessPushNotificationsSwitch.setOnClickListener(this);
        mCallsSoundSwitch.setOnClickListener(this);
        mCallsVibrateSwitch.setOnClickListener(this);
        mCallsSystemSoundSwitch.setOnClickListener(this);

        updateSoundControls();
        updateVibrateControls();

        // Starts the refresh loop. If no end time is stored, the first run finds 0 and does not
        // repost.
        mDontInterruptUntilHandler.removeCallbacks(mDontInterruptUntilRunnable);
        mDontInterruptUntilHandler.postDelayed(mDontInterruptUntilRunnable, UPDATE_UNTIL_DELAY);

        // Below Android O, the rows tied to notification channels and the group-chat section are
        // hidden. From O on, the app-level rows for transfers, light, do-not-disturb, wake screen,
        // chat sound, vibration, system sound and push handling are hidden instead, and two rows
        // open the system settings of a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            view.findViewById(R.id.more_private_chats_settings_layout).setVisibility(View.GONE);
            view.findViewById(R.id.notifications_settings_group_chats_title_view).setVisibility(View.GONE);
            view.findViewById(R.id.group_chats_message_preview_layout).setVisibility(View.GONE);
            view.findViewById(R.id.more_group_chats_settings_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.transfers_layout).setVisibility(View.GONE);
            view.findViewById(R.id.light_layout).setVisibility(View.GONE);
            view.findViewById(R.id.notifications_dont_interrupt_layout).setVisibility(View.GONE);
            view.findViewById(R.id.wake_screen_layout).setVisibility(View.GONE);
            view.findViewById(R.id.chats_sound_layout).setVisibility(View.GONE);
            view.findViewById(R.id.chats_vibrate_layout).setVisibility(View.GONE);
            view.findViewById(R.id.use_system_sound_for_chats_layout).setVisibility(View.GONE);
            view.findViewById(R.id.push_notifications_layout).setVisibility(View.GONE);

            view.findViewById(R.id.more_private_chats_settings_layout).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getLastController returns a weak reference, and both the reference
                            // and what it points to may be null. In that case no channel id is
                            // available and the tap is ignored.
                            WeakReference<NotificationController> controllerRef = NotificationController.getLastController();
                            NotificationController controller = controllerRef != null ? controllerRef.get() : null;
                            if (controller == null) return;
                            // The action and extras are the platform's
                            // channel-notification-settings intent, given as string literals. The
                            // channel id comes from the controller, so this row opens the
                            // private-chats channel.
                            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                            intent.putExtra("android.provider.extra.CHANNEL_ID",
                                    controller.getPrivateChatsChannelId());
                            getContext().startActivity(intent);
                        }
                    }
            );

            view.findViewById(R.id.more_group_chats_settings_layout).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WeakReference<NotificationController> controllerRef = NotificationController.getLastController();
                            NotificationController controller = controllerRef != null ? controllerRef.get() : null;
                            if (controller == null) return;
                            // Same intent as the private-chats row, but with the group-chats
                            // channel id.
                            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                            intent.putExtra("android.provider.extra.CHANNEL_ID",
                                    controller.getGroupChatsChannelId());
                            getContext().startActivity(intent);
                        }
                    }
            );
        }
    }

    /**
     * Copies stored values into the UI. setChecked does not fire the click listeners, so nothing
     * is written back here.
     */
    private void readSettings() {
        mAppIconSwitch.setChecked(mSettings.isShowAppIconSet());

        mCustomRingtone = mSettings.getCallsSystemSoundUri();
        mCustomNotification = mSettings.getNotificationsSystemSoundUri();
        mMessagePreviewSwitch.setChecked(mSettings.isMessagePreviewEnabled());
        mGroupChatsMessagePreviewSwitch.setChecked(mSettings.isGroupChatsMessagePreviewEnabled());
        mTransfersSwitch.setChecked(mSettings.isTransfersEnabled());
        mWakeScreenSwitch.setChecked(mSettings.isWakeScreenOnNotificationEnabled());
        mChatsSoundSwitch.setChecked(mSettings.isNotificationsSoundEnabled());
        mChatsVibrateSwitch.setChecked(mSettings.isNotificationsVibrateEnabled());
        mOutgoingSoundSwitch.setChecked(mSettings.isNotificationsOutgoingSoundEnabled());
        mUseSystemSoundForChatsSwitch.setChecked(mSettings.isNotificationsSystemSoundEnabled());
        // Read from static Settings rather than mSettings, and onClick writes it back the same
        // way.
        mCanProcessPushNotificationsSwitch.setChecked(Settings.canProcessPushNotifications());
        mCallsSoundSwitch.setChecked(mSettings.isCallsSoundEnabled());
        mCallsVibrateSwitch.setChecked(mSettings.isCallsVibrateEnabled());
        mCallsSystemSoundSwitch.setChecked(mSettings.isCallsSystemSoundEnabled());

        // Example: if no custom chat sound is stored, the summary shows the title of the system's
        // actual default notification sound. If the system reports no default, the summary is an
        // empty string.
        if (!TextUtils.isEmpty(mCustomNotification)) {
            mChatsSystemSoundSummary.setText(getRingtoneTitle(mCustomNotification));
        } else {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
            String title = "";
            if (uri != null) {
                title = getRingtoneTitle(uri.toString());
            }
            mChatsSystemSoundSummary.setText(title);
        }

        if (!TextUtils.isEmpty(mCustomRingtone)) {
            mCallsSystemSoundSummary.setText(getRingtoneTitle(mCustomRingtone));
        } else {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
            String title = "";
            if (uri != null) {
                title = getRingtoneTitle(uri.toString());
            }
            mCallsSystemSoundSummary.setText(title);
        }

        updateLightSummary();
        // This also clears an end time stored in settings that has already passed, as a side
        // effect.
        updateDontInterruptUntil();
    }

    private void updateVibrateControls() {

    }

    /**
     * Example: chat sound on and system sound off leaves the system-sound switch enabled but its
     * row not clickable, so no picker opens. Chat sound off disables the switch, whatever its
     * checked state. Calls follow the same rule with their own pair of switches.
     */
    private void updateSoundControls() {
        boolean soundChatsState = mChatsSoundSwitch.isChecked();
        boolean soundCallsState = mCallsSoundSwitch.isChecked();
        boolean systemSoundChatsState = mUseSystemSoundForChatsSwitch.isChecked();
        boolean systemSoundCallsState = mCallsSystemSoundSwitch.isChecked();

        mUseSystemSoundForChatsLayout.setClickable(systemSoundChatsState && soundChatsState);
        mUseSystemSoundForChatsSwitch.setEnabled(soundChatsState);

        mUseSystemSoundForCallsLayout.setClickable(systemSoundCallsState && soundCallsState);
        mCallsSystemSoundSwitch.setEnabled(soundCallsState);
    }

    /**
     * Parses the stored string and asks RingtoneManager for the sound. If no Ringtone is returned,
     * it falls back to the fixed text "Silent".
     */
    private String getRingtoneTitle(String uri) {
        Uri ringtoneUri = Uri.parse(uri);
        Ringtone ringtoneSound = RingtoneManager.getRingtone(getContext(), ringtoneUri);

        if (ringtoneSound != null)
            return ringtoneSound.getTitle(getContext());

        return "Silent";
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Each case saves the clicked switch's new checked state. The sound-related cases also
     * recompute which controls depend on it via updateSoundControls.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show_app_icon_switch:
                mSettings.setShowAppIcon(mAppIconSwitch.isChecked());
                // Toggling the app icon also asks the most recent NotificationController, if it is
                // still alive, to update the system icon, so the change shows without waiting for
                // the next notification.
                WeakReference<NotificationController> notificationController = NotificationController.getLastController();
                if (notificationController != null && notificationController.get() != null) {
                    notificationController.get().updateSystemIcon();
                }
                break;
            case R.id.message_preview_switch:
                mSettings.setMessagePreviewEnabled(mMessagePreviewSwitch.isChecked());
                break;
            case R.id.group_chats_message_preview_switch:
                mSettings.setGroupChatsMessagePreviewEnabled(mGroupChatsMessagePreviewSwitch.isChecked());
                break;
            case R.id.transfers_switch:
                mSettings.setTransfersEnabled(mTransfersSwitch.isChecked());
                break;
            case R.id.wake_screen_switch:
                mSettings.setWakeScreenOnNotificationEnabled(mWakeScreenSwitch.isChecked());
                break;
            case R.id.chats_sound_switch:
                mSettings.setChatsSoundEnabled(mChatsSoundSwitch.isChecked());
                updateSoundControls();
                break;
            case R.id.chats_vibrate_switch:
                mSettings.setChatsVibrateEnabled(mChatsVibrateSwitch.isChecked());
                break;
            case R.id.outgoing_sound_switch:
                mSettings.setNotificationsOutgoingSoundEnabled(mOutgoingSoundSwitch.isChecked());
                break;
            case R.id.chats_system_sound_switch:
                mSettings.setChatsSystemSoundEnabled(mUseSystemSoundForChatsSwitch.isChecked());
                updateSoundControls();
                break;
            case R.id.push_notifications_switch:
                // Stored through static Settings, the same place readSettings reads it from.
                Settings.setCanProcessPushNotifications(mCanProcessPushNotificationsSwitch.isChecked());
                break;
            case R.id.calls_sound_switch:
                mSettings.setCallsSoundEnabled(mCallsSoundSwitch.isChecked());
                updateSoundControls();
                break;
            case R.id.calls_vibrate_switch:
                mSettings.setCallsVibrateEnabled(mCallsVibrateSwitch.isChecked());
                break;
            case R.id.calls_system_sound_switch:
                mSettings.setCallsSystemSoundEnabled(mCallsSystemSoundSwitch.isChecked());
                updateSoundControls();
                break;
        }
    }

    private void setSystemSoundForCalls() {
        // Passes the current custom call sound, which may be null, so the host's picker can start
        // from it.
        if (mListener != null) mListener.getRingtone(mCustomRingtone);
    }

    private void setSystemSoundForChats() {
        // Like setSystemSoundForCalls, but for the chat notification sound.
        if (mListener != null) mListener.getNotificationRingtone(mCustomNotification);
    }

    private void setLight() {
        if (mListener != null) mListener.getLight();
    }

    /**
     * If the stored light has no entry in the map, for example a null value, the summary shows the
     * white-light string.
     */
    private void updateLightSummary() {
        SettingsNotifications.Light light = mSettings.getLight();
        if (mLightStrings.containsKey(light)) {
            mLightSummary.setText(mLightStrings.get(light));
        } else {
            mLightSummary.setText(R.string.notifications_light_white);
        }
    }

    /**
     * Entry point for the light chosen through Listener.getLight: it saves the choice, then
     * refreshes the summary text.
     */
    public void updateLight(SettingsNotifications.Light light) {
        mSettings.setLight(light);
        updateLightSummary();
    }

    /**
     * A non-null URI that RingtoneManager.isDefault does not treat as the default is kept as the
     * custom call sound. A null or default URI clears it, and the summary shows the system's
     * actual default ringtone, or is empty if there is none. The result is saved either way, null
     * included.
     */
    public void handleRingtone(Uri ringtoneUri) {
        if (ringtoneUri != null && !RingtoneManager.isDefault(ringtoneUri)) {
            mCallsSystemSoundSummary.setText(getRingtoneTitle(ringtoneUri.toString()));
            mCustomRingtone = ringtoneUri.toString();
        } else {
            mCustomRingtone = null;

            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
            mCallsSystemSoundSummary.setText(defaultUri != null ? getRingtoneTitle(defaultUri.toString()) : "");
        }
        mSettings.setCallsSystemSoundUri(mCustomRingtone);
    }

    /**
     * Same rules as handleRingtone, applied to the chat notification sound and the system default
     * notification sound.
     */
    public void handleNotificationPicked(Uri ringtoneUri) {
        if (ringtoneUri != null && !RingtoneManager.isDefault(ringtoneUri)) {
            mCustomNotification = ringtoneUri.toString();
            mChatsSystemSoundSummary.setText(getRingtoneTitle(mCustomNotification));
        } else {
            mCustomNotification = null;
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
            mChatsSystemSoundSummary.setText(defaultUri != null ? getRingtoneTitle(defaultUri.toString()) : "");
        }
        mSettings.setNotificationsSystemSoundUri(mCustomNotification);
    }

    /**
     * Takes the end time in milliseconds on the same clock as Date.getTime(), saves it, refreshes
     * the summary right away and restarts the 30-second loop so the next check is a full period
     * later.
     */
    public void setDontInterruptUntil(long time) {
        mSettings.setDontInterruptUntil(time);
        updateDontInterruptUntil();
        mDontInterruptUntilHandler.removeCallbacks(mDontInterruptUntilRunnable);
        mDontInterruptUntilHandler.postDelayed(mDontInterruptUntilRunnable, UPDATE_UNTIL_DELAY);
    }

    /**
     * Example: an end time 500 ms from now gives a difference under 1000, so the summary shows the
     * disabled text and 0 is stored, which also ends the refresh loop. An end time at 14:30 shows
     * the notifications_until text followed by "14:30" on a 24-hour device, or "2:30 PM" in an
     * English 12-hour locale.
     */
    private void updateDontInterruptUntil() {
        Date date = new Date();
        long interruptUntil = mSettings.getDontInterruptUntil();
        // A 1-second margin treats end times that are almost reached, or already past, as expired.
        if (interruptUntil - date.getTime() < 1000) {
            mDontInterruptSummary.setText(R.string.notifications_dont_interrupt_disabled);
            mSettings.setDontInterruptUntil(0);
        } else {
            date.setTime(interruptUntil);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            SimpleDateFormat timeFormat;
            // Follows the device's 12- or 24-hour setting, with the default locale supplying the
            // AM/PM marker.
            if (DateFormat.is24HourFormat(getContext())) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            String summary = String.format("%s %s", getContext().getString(R.string.notifications_until), timeFormat.format(date));
            mDontInterruptSummary.setText(summary);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending refresh so the handler no longer runs this view's runnable after
        // detach. The loop is only posted again by init or setDontInterruptUntil.
        mDontInterruptUntilHandler.removeCallbacks(mDontInterruptUntilRunnable);
    }

    /**
     * Requests from this view to its host. The get methods ask the host to collect a choice, and
     * the results can be fed back through handleRingtone, handleNotificationPicked,
     * setDontInterruptUntil and updateLight.
     */
    public interface Listener {
        void close();
        void getRingtone(String uri);
        void getNotificationRingtone(String uri);
        void getDontInterruptTime();
        void getLight();
    }
}
