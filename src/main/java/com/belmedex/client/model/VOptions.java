package com.belmedex.client.model;

import com.belmedex.client.Command.*;
import com.belmedex.client.Command.VOptionsCommand.VFileStorageOptions;
import com.belmedex.client.Command.VOptionsCommand.VNetworkOptions;
import com.belmedex.client.Command.VOptionsCommand.VProxyOptions;

/**
 * Model of the options screen. ciUpdate replaces every field with what the command carries.
 * hide_server_options_dialog and hide_udp_port_range_dialog are raised by their commands and
 * cleared by any other one.
 */
public class VOptions extends VObject {

    /**
     * Ordinal = the engine's integer sync_period and the index in R.array.sync_periods.
     */
    public enum SyncPeriod {
        PERIOD_1_MONTH,
        PERIOD_3_MONTH,
        PERIOD_6_MONTH,
        PERIOD_YEAR,
        PERIOD_ALL
    }

    //from update command

    public String build_number;
    public String debug_modules;
    public int debug_level;
    public SyncPeriod sync_period = SyncPeriod.PERIOD_1_MONTH;
    public VNetworkOptions network_options;
    public VProxyOptions proxy_options;
    public VFileStorageOptions file_storage_options;

    public boolean hide_server_options_dialog = false;
    public boolean hide_udp_port_range_dialog = false;

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VOptionsCommand) {
            VOptionsCommand cmd = (VOptionsCommand) nextCommand;
            hide_server_options_dialog = cmd.commandId == CommandId.ciHideServerOptionsDialog;
            hide_udp_port_range_dialog = cmd.commandId == CommandId.ciHideUdpPortRangeDialog;
            if (cmd.commandId == CommandId.ciUpdate) {
                build_number = cmd.build_number;
                debug_modules = cmd.debug_modules;
                debug_level = cmd.debug_level;
                // An out-of-range period keeps the previous one.
                if (cmd.sync_period >= 0 && cmd.sync_period < SyncPeriod.values().length)
                    sync_period = SyncPeriod.values()[cmd.sync_period];
                network_options = cmd.network_options;
                proxy_options = cmd.proxy_options;
                file_storage_options = cmd.file_storage_options;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VOptionsCommand.class
        };
    }
}
