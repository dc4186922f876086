/*
 * Shows file storage and cache options from an inflated layout and keeps them in step with the
 * stored VOptions and Settings. Each row tap is forwarded to its switch through performClick, so
 * both row taps and direct switch taps reach onClick, which dispatches by switch id. Auto-download
 * and roaming changes are sent as a command and written into the stored VOptions. The encryption
 * toggle and the network type choice go to the Listener. The two cache switches update Settings
 * and delete cached files when turned off. bind reloads the controls from stored state; it runs at
 * init and after each auto-load change.
 */
package com.belmedex.client.views.custom.settings;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.cache.Android;

import java.util.HashMap;

public class FileStorageSettingsView extends LinearLayout implements View.OnClickListener {

    /**
     * setNetworkType is called when the network type row is tapped, and
     * enableFileStorageEncryption receives the encryption switch's new checked state.
     */
    public interface Listener {
        void close();

        void setNetworkType();

        void enableFileStorageEncryption(boolean encrypt);
    }

    private SwitchCompat mEncryptedFileStorageSwitch;
    private SwitchCompat mShowImagesInChatsSwitch;
    private SwitchCompat mShowAvatarsSwitch;
    private SwitchCompat mAutoDownloadFilesSwitch;
    private FrameLayout mNetworkTypeLayout;
    private TextView mNetworkTypeSummary;
    private FrameLayout mRoamingLayout;
    private SwitchCompat mRoamingSwitch;
    private Listener mListener;

    /**
     * Maps an AutoLoadNetworkType ordinal to its summary string resource; it is filled once in the
     * static block below, and a stored type with no entry gets no summary change.
     */
    public static final HashMap<Integer, Integer> sNetworkTypeSummary = new HashMap<>();

    static {
        sNetworkTypeSummary.put(Command.VOptionsCommand.VFileStorageOptions.AutoLoadNetworkType.WIFI_ONLY.ordinal(),
                R.string.options_files_auto_load_files_over_wifi_only);
        sNetworkTypeSummary.put(Command.VOptionsCommand.VFileStorageOptions.AutoLoadNetworkType.WIFI_OR_CELLULAR_NETWORK.ordinal(),
                R.string.options_files_auto_load_files_over_wifi_or_cellular_network);
    }

    public FileStorageSettingsView(Context context) {
        super(context);
        init();
    }

    private void init() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_file_storage_settings, this);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_close);
        toolbar.setTitle(R.string.options_file_storage_options);
        toolbar.setContentInsetsAbsolute(Android.dpToSz(80), 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.close();
            }
        });

        FrameLayout encryptedLayout = (FrameLayout) v.findViewById(R.id.encrypted_file_storage_layout);
        encryptedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the switch and then calls its click listener (this view),
                // so a row tap and a direct switch tap take the same path into onClick.
                mEncryptedFileStorageSwitch.performClick();
            }
        });
        mEncryptedFileStorageSwitch = (SwitchCompat) v.findViewById(R.id.encrypted_file_storage_switch);
        mEncryptedFileStorageSwitch.setOnClickListener(this);

        RelativeLayout imagesInChatsLayout = (RelativeLayout) v.findViewById(R.id.show_images_in_chats_layout);
        imagesInChatsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowImagesInChatsSwitch.performClick();
            }
        });
        mShowImagesInChatsSwitch = (SwitchCompat) v.findViewById(R.id.show_images_in_chats_switch);
        mShowImagesInChatsSwitch.setOnClickListener(this);

        FrameLayout avatarsLayout = (FrameLayout) v.findViewById(R.id.show_avatars_layout);
        avatarsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowAvatarsSwitch.performClick();
            }
        });
        mShowAvatarsSwitch = (SwitchCompat) v.findViewById(R.id.show_avatars_switch);
        mShowAvatarsSwitch.setOnClickListener(this);

        FrameLayout autoDownloadFilesLayout = (FrameLayout) v.findViewById(R.id.auto_download_files_layout);
        autoDownloadFilesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoDownloadFilesSwitch.performClick();
            }
        });
        mAutoDownloadFilesSwitch = (SwitchCompat) v.findViewById(R.id.auto_download_files_switch);
        mAutoDownloadFilesSwitch.setOnClickListener(this);

        mNetworkTypeLayout = (FrameLayout) v.findViewById(R.id.network_type_layout);
        mNetworkTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tells the listener; the network type itself is stored later, through
                // setAutoloadFilesOptions.
                if (mListener != null)
                    mListener.setNetworkType();
            }
        });
        mNetworkTypeSummary = (TextView) v.findViewById(R.id.network_type_summary);

        mRoamingLayout = (FrameLayout) v.findViewById(R.id.roaming_layout);
        mRoamingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoamingSwitch.performClick();
            }
        });
        mRoamingSwitch = (SwitchCompat) v.findViewById(R.id.roaming_switch);
        mRoamingSwitch.setOnClickListener(this);

        // Runs after every field is assigned, since bind touches all the switches.
        bind();
    }

    /**
     * Reads VOptions from the data store; if it or its file storage options are missing, only the
     * two cache switches are refreshed. setChecked here does not reach onClick, because this view
     * listens for clicks rather than checked changes, so bind never sends a command.
     */
    public void bind() {
        VOptions options = VDataStore.getInstance().obtainObject(VOptions.class);
        if (options != null && options.file_storage_options != null) {
            mEncryptedFileStorageSwitch.setChecked(options.file_storage_options.fs_encrypted);
            mAutoDownloadFilesSwitch.setChecked(options.file_storage_options.autoload_files);
            mRoamingSwitch.setChecked(options.file_storage_options.autoload_files_when_roaming);
            // Unknown network type values keep whatever summary text was shown before.
            if (sNetworkTypeSummary.containsKey(options.file_storage_options.autoload_files_network_type)) {
                mNetworkTypeSummary.setText(sNetworkTypeSummary.get(options.file_storage_options.autoload_files_network_type));
            }
            // The network type and roaming rows are usable only while auto-download is on.
            mNetworkTypeLayout.setEnabled(mAutoDownloadFilesSwitch.isChecked());
            mRoamingLayout.setEnabled(mAutoDownloadFilesSwitch.isChecked());
            mRoamingSwitch.setEnabled(mAutoDownloadFilesSwitch.isChecked());
        }
        mShowImagesInChatsSwitch.setChecked(Settings.getInstance().isImagesCacheEnabled());
        mShowAvatarsSwitch.setChecked(Settings.getInstance().isAvatarsCacheEnabled());
    }

    /**
     * Turns the switch off without reaching onClick, so the listener is not called again.
     */
    public void uncheckEncrypted() {
        mEncryptedFileStorageSwitch.setChecked(false);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Turning the images option off also deletes the previews cache; turning it on only sets the
     * flag.
     */
    private void enableImagesCache(boolean enabled) {
        Settings.getInstance().setImagesCacheEnabled(enabled);

        if (!enabled) {
            ImageCache.removeFilesFromCache(getContext(), "previews_cache");
        }
    }

    /**
     * Turning avatars off deletes three thumbnail and image caches; turning it on only sets the
     * flag.
     */
    private void enableAvatarsCache(boolean enabled) {
        Settings.getInstance().setAvatarsCacheEnabled(enabled);

        if (!enabled) {
            ImageCache.removeFilesFromCache(getContext(), "contacts_thumbnails_cache");
            ImageCache.removeFilesFromCache(getContext(), "phone_contacts_thumbnails_cache");
            ImageCache.removeFilesFromCache(getContext(), "contacts_images_cache");
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.auto_download_files_switch:
                // -1 keeps the stored network type. The enabled states are reapplied here as well,
                // so the rows follow the switch even when VOptions is missing and bind is skipped.
                setAutoloadFilesOptions(-1);
                mNetworkTypeLayout.setEnabled(mAutoDownloadFilesSwitch.isChecked());
                mRoamingLayout.setEnabled(mAutoDownloadFilesSwitch.isChecked());
                mRoamingSwitch.setEnabled(mAutoDownloadFilesSwitch.isChecked());
                break;
            case R.id.roaming_switch:
                setAutoloadFilesOptions(-1);
                break;
            case R.id.encrypted_file_storage_switch:
                // Only the listener acts on this toggle; the switch stays in its new state unless
                // uncheckEncrypted or bind resets it.
                if (mListener != null)
                    mListener.enableFileStorageEncryption(mEncryptedFileStorageSwitch.isChecked());
                break;
            case R.id.show_images_in_chats_switch:
                enableImagesCache(mShowImagesInChatsSwitch.isChecked());
                break;
            case R.id.show_avatars_switch:
                enableAvatarsCache(mShowAvatarsSwitch.isChecked());
                break;
        }
    }

    // A negative network type keeps the currently stored one
    public void setAutoloadFilesOptions(int newAutoloadFilesNetworkType) {
        // Sends both switch states and the network type as one ciSetAutoLoadFilesOptions command,
        // then mirrors the same values into the stored VOptions and calls bind. For example,
        // passing 1 sends and stores 1, while passing -1 resends the type already stored. Nothing
        // is sent or stored when the options are missing.
        VOptions options = VDataStore.getInstance().obtainObject(VOptions.class);
        if (options != null && options.file_storage_options != null) {
            Command.VOptionsCommand command = new Command.VOptionsCommand(Command.CommandId.ciSetAutoLoadFilesOptions);
            command.file_storage_options = new Command.VOptionsCommand.VFileStorageOptions();
            command.file_storage_options.autoload_files = mAutoDownloadFilesSwitch.isChecked();
            command.file_storage_options.autoload_files_when_roaming = mRoamingSwitch.isChecked();
            command.file_storage_options.autoload_files_network_type = newAutoloadFilesNetworkType < 0 ?
                    options.file_storage_options.autoload_files_network_type :
                    newAutoloadFilesNetworkType;
            CommandDispatcher.getInstance().sendCommand(command);

            // The store is read again and the values are written into that object, so bind reads
            // them back from the same place.
            VOptions vOptions = VDataStore.getInstance().obtainObject(VOptions.class);
            vOptions.file_storage_options.autoload_files_network_type =
                    newAutoloadFilesNetworkType < 0 ?
                            options.file_storage_options.autoload_files_network_type :
                            newAutoloadFilesNetworkType;
            vOptions.file_storage_options.autoload_files = mAutoDownloadFilesSwitch.isChecked();
            vOptions.file_storage_options.autoload_files_when_roaming = mRoamingSwitch.isChecked();
            // Refreshes the summary text and the enabled states from the values just written.
            bind();
        }
    }
}
