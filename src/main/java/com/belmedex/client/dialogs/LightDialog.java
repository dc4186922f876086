/*
 * Lets the user pick the notification light colour from a radio group; the choice takes effect on
 * tap, with no OK button. The current setting is read from SettingsNotifications and pre-checked,
 * then a change listener maps the tapped radio id back to a Light value, passes it to the listener
 * and closes the dialog.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.belmedex.client.R;
import com.belmedex.client.SettingsNotifications;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class LightDialog extends DialogFragment {
    private RadioGroup mGroup;
    private Listener mListener;
    /**
     * Light to radio id, rebuilt in every onCreateDialog; searched by value when a button is
     * checked.
     */
    private HashMap<SettingsNotifications.Light, Integer> mLights;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mLights = new HashMap<>();
        mLights.put(SettingsNotifications.Light.None, R.id.none_view);
        mLights.put(SettingsNotifications.Light.White, R.id.white_view);
        mLights.put(SettingsNotifications.Light.Red, R.id.red_view);
        mLights.put(SettingsNotifications.Light.Yellow, R.id.yellow_view);
        mLights.put(SettingsNotifications.Light.Green, R.id.green_view);
        mLights.put(SettingsNotifications.Light.Cyan, R.id.cyan_view);
        mLights.put(SettingsNotifications.Light.Blue, R.id.blue_view);
        mLights.put(SettingsNotifications.Light.Purple, R.id.purple_view);

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.notifications_light);
        builder.setCancelable(true);
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_light, null);
        mGroup = (RadioGroup) v.findViewById(R.id.light_group);
        builder.setView(v);

        SettingsNotifications settingsNotifications = new SettingsNotifications(getContext());
        SettingsNotifications.Light selectedLight = settingsNotifications.getLight();
        // Checked before the change listener is attached, so the pre-selection neither reports a
        // light nor dismisses the dialog.
        mGroup.check(mLights.get(selectedLight));

        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if(mListener != null) {
                    // Fallback used when checkedId matches no entry in mLights.
                    SettingsNotifications.Light light = SettingsNotifications.Light.White;
                    // Reverse lookup: checkedId R.id.red_view yields Light.Red.
                    for(Map.Entry<SettingsNotifications.Light, Integer> entry : mLights.entrySet()) {
                        if (entry.getValue() == checkedId) {
                            light = entry.getKey();
                        }
                    }
                    mListener.onLightSelected(light);
                }
                // Closes on any change, whether or not a listener is set.
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaves the setting as it was; only a radio change reports a light.
                dismiss();
            }
        });

        return builder.create();
    }

    public void set(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onLightSelected(SettingsNotifications.Light light);
    }
}
