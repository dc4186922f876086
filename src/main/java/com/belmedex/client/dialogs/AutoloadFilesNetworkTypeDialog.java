/*
 * Lets the user choose which network type allows automatic file loading, offering two radio
 * buttons mapped to AutoLoadNetworkType ordinals. The host passes the current ordinal through
 * setNetworkType, either before or after the dialog is built. It receives the chosen ordinal
 * through OnNetworkTypeSetListener when OK is pressed.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belmedex.client.Command;
import com.belmedex.client.R;

import java.util.HashMap;
import java.util.Map;

public class AutoloadFilesNetworkTypeDialog extends DialogFragment {

    /**
     * Maps each radio button id to the ordinal reported to the listener. bind searches it in
     * reverse to find the button for a stored ordinal.
     */
    public static final HashMap<Integer, Integer> mNetworkType = new HashMap<Integer, Integer>();

    static {
        mNetworkType.put(R.id.wifi_only, Command.VOptionsCommand.VFileStorageOptions.AutoLoadNetworkType.WIFI_ONLY.ordinal());
        mNetworkType.put(R.id.wifi_or_cellural, Command.VOptionsCommand.VFileStorageOptions.AutoLoadNetworkType.WIFI_OR_CELLULAR_NETWORK.ordinal());
    }

    public interface OnNetworkTypeSetListener {
        void updateNetwork(int index);
    }

    private OnNetworkTypeSetListener mListener;
    private RadioGroup mGroup;

    public void setListener(OnNetworkTypeSetListener mListener) {
        this.mListener = mListener;
    }

    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.options_files_auto_load_files_network_type);
        builder.setCancelable(true);
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_autoload_files_network_type, null);
        mGroup = (RadioGroup) rootView.findViewById(R.id.network_type_group);

        builder.setView(rootView);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedRadioButtonId returns -1 when nothing is checked. That id is not in
                // the map, so the listener is not called.
                int resId = mGroup.getCheckedRadioButtonId();
                if (mListener != null && mNetworkType.containsKey(resId)) {
                    mListener.updateNetwork(mNetworkType.get(resId));
                }
            }
        });
        bind();
        return builder.create();
    }

    /**
     * Stored ordinal to preselect; it is not kept across recreation.
     */
    private int mDefaultNetworkType;

    public void setNetworkType(int defaultType) {
        mDefaultNetworkType = defaultType;
        bind();
    }

    /**
     * Does nothing until onCreateDialog has inflated the group. If no entry matches the ordinal,
     * resId stays -1, the resId > 0 test skips it, and no button is checked.
     */
    private void bind() {
        if (mGroup != null) {
            int resId = -1;
            for (Map.Entry<Integer, Integer> e : mNetworkType.entrySet()) {
                if (mDefaultNetworkType == e.getValue()) {
                    resId = e.getKey();
                    break;
                }
            }
            if (resId > 0) {
                View v = mGroup.findViewById(resId);
                if (v instanceof RadioButton) {
                    ((RadioButton) v).setChecked(true);
                }
            }
        }
    }
}
