/*
 * Edits the UDP port range used for calls and sends it as a ciSetUdpPortRangeOptions command when
 * OK is pressed. Initial values come from the arguments built by newInstance, and any saved
 * instance state overrides them. Both sets are loaded into a UdpPortRangeView, which holds the
 * values while the dialog is open. The OK handler and onSaveInstanceState read the view the same
 * way, turning any port text that is not a valid int into 0.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.views.UdpPortRangeView;

public class UdpPortRangeDialog extends DialogFragment {

    public final static String TAG = "UdpPortRangeDialog";

    /**
     * Bundle keys shared by the arguments and the saved instance state.
     */
    public final static String KEY_TITLE = "KEY_TITLE";
    public final static String KEY_USE_DEFAULT = "KEY_USE_DEFAULT";
    public final static String KEY_MIN_PORT = "KEY_MIN_PORT";
    public final static String KEY_MAX_PORT = "KEY_MAX_PORT";

    /**
     * Created in onCreateDialog; onSaveInstanceState reads from it as well.
     */
    private UdpPortRangeView mPortrangeView;

    public static UdpPortRangeDialog newInstance (boolean useDefault, int minPort, int maxPort) {
        UdpPortRangeDialog dialog = new UdpPortRangeDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_DEFAULT, useDefault);
        args.putInt(KEY_MIN_PORT, minPort);
        args.putInt(KEY_MAX_PORT, maxPort);
        dialog.setArguments(args);
        return dialog;
    }

    public UdpPortRangeDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.udp_port_range_for_calls);

        mPortrangeView = (UdpPortRangeView) getActivity().getLayoutInflater().inflate(R.layout.view_udp_ports_range, null);

        // The arguments are loaded only when all three keys are present.
        if (getArguments().containsKey(KEY_USE_DEFAULT) && getArguments().containsKey(KEY_MIN_PORT) && getArguments().containsKey(KEY_MAX_PORT))
            mPortrangeView._init(getArguments().getBoolean(KEY_USE_DEFAULT), getArguments().getInt(KEY_MIN_PORT), getArguments().getInt(KEY_MAX_PORT));

        // Runs after the arguments, so a recreated dialog shows the values saved in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            mPortrangeView.init(savedInstanceState.getBoolean(KEY_USE_DEFAULT), savedInstanceState.getInt(KEY_MIN_PORT), savedInstanceState.getInt(KEY_MAX_PORT));

        builder.setView(mPortrangeView);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Replacing the positive button's listener after show bypasses the automatic
                // dismissal of builder buttons; this handler only builds and sends the command.
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Command.VOptionsCommand c = new Command.VOptionsCommand(Command.CommandId.ciSetUdpPortRangeOptions);
                        c.network_options = new Command.VOptionsCommand.VNetworkOptions();
                        c.network_options.is_default_port_range = mPortrangeView.useDefault();

                        try {
                            // For example, "5000" becomes 5000, while empty text or a number too
                            // large for an int throws and becomes 0.
                            c.network_options.min_port = Integer.parseInt(mPortrangeView.minPort());
                        } catch (NumberFormatException e) {
                            c.network_options.min_port = 0;
                        }

                        try {
                            c.network_options.max_port = Integer.parseInt(mPortrangeView.maxPort());
                        } catch (NumberFormatException e) {
                            c.network_options.max_port = 0;
                        }

                        // Sent through the single shared dispatcher instance.
                        CommandDispatcher.getInstance().sendCommand(c);
                    }
                });
            }
        });

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same fallback to 0 as the OK handler, so a restored view shows 0 wherever the
        // text was not a valid int.
        outState.putBoolean(KEY_USE_DEFAULT, mPortrangeView.useDefault());
        try {
            outState.putInt(KEY_MIN_PORT, Integer.parseInt(mPortrangeView.minPort()));
        } catch (NumberFormatException e) {
            outState.putInt(KEY_MIN_PORT, 0);
        }

        try {
            outState.putInt(KEY_MAX_PORT, Integer.parseInt(mPortrangeView.maxPort()));
        } catch (NumberFormatException e) {
            outState.putInt(KEY_MAX_PORT, 0);
        }
    }
}
