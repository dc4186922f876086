/*
 * Keeps the start or setup dialog state from VStartDialogCommand updates. Each ciUpdate copies
 * message, description, progress and edit flags. It then turns the numeric state into a State
 * value, kept in two ways: state follows every valid value, while page follows only states that
 * show an input page.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;

public class VStartDialog extends VObject {

    /**
     * cmd.state is read as an ordinal of this enum, so the constant order must match the values
     * sent in commands.
     */
    public enum State {
        STATE_SELECT_SERVER,
        STATE_ENTER_LOGIN,
        STATE_LOOKUP_SERVER,
        STATE_ENTER_CODE,
        STATE_AUTOCONFIG,
        STATE_ERROR,
        STATE_DONE,
        STATE_RESET_DEFAULT_PARAMETERS,
        STATE_LOAD_CONFIG_FILE,
        STATE_LOAD_LOCAL_CONFIG_FILE,
        STATE_LOAD_REMOTE_CONFIG_FILE
    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VStartDialogCommand) {
            VStartDialogCommand cmd = (VStartDialogCommand)nextCommand;
            if (cmd.commandId.equals(CommandId.ciUpdate)) {
                enable_error_message = cmd.enable_error_message;
                error_message = cmd.error_message;
                enable_description = cmd.enable_description;
                description = cmd.description;
                enable_progress = cmd.enable_progress;
                progress = cmd.progress;
                is_editable = cmd.is_editable;
                // page moves only for the listed input states. AUTOCONFIG, ERROR, DONE and
                // RESET_DEFAULT_PARAMETERS leave the previous page shown. For example, state 5
                // (STATE_ERROR) sets state to STATE_ERROR but keeps page unchanged.
                if (cmd.state == State.STATE_SELECT_SERVER.ordinal() ||
                        cmd.state == State.STATE_ENTER_LOGIN.ordinal() ||
                        cmd.state == State.STATE_LOOKUP_SERVER.ordinal() ||
                        cmd.state == State.STATE_ENTER_CODE.ordinal() ||
                        cmd.state == State.STATE_LOAD_CONFIG_FILE.ordinal() ||
                        cmd.state == State.STATE_LOAD_LOCAL_CONFIG_FILE.ordinal() ||
                        cmd.state == State.STATE_LOAD_REMOTE_CONFIG_FILE.ordinal()) {
                    page = State.values()[cmd.state];
                }
                // The range check keeps an unknown number from throwing. An out-of-range value
                // leaves state at its previous value.
                if (cmd.state >= 0 && cmd.state < State.values().length)
                    state = State.values()[cmd.state];
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VStartDialogCommand.class
        };
    }

    //from update command

    public boolean enable_error_message = false;

    public String error_message;

    public boolean enable_description = false;

    public String description;

    public boolean enable_progress = false;

    public String progress;

    public boolean is_editable = true;

    /**
     * The input page last shown. It is separate from state so that transient states do not replace
     * it.
     */
    public State page = State.STATE_SELECT_SERVER;

    public State state = State.STATE_SELECT_SERVER;
}
