package com.belmedex.client.model;

import com.belmedex.client.Command.*;

import java.util.ArrayList;

/**
 * Model of the open profile (login) dialog, filled from VOpenProfileDialogCommand.
 * <ul>
 * <li>update: profiles, mode, id and the server parameters; other strings when present</li>
 * <li>mode: mode</li>
 * <li>state / error: state, err_code and description</li>
 * <li>set_id: id, and raises the one-shot setId flag</li>
 * <li>update_server_parameters: domain, port, ca_folder, certificate, and raises
 * updateServerParameters until the next command</li>
 * </ul>
 * String fields are copied from any command that carries them.
 */
public class VOpenProfile extends VObject {

    /**
     * Ordinal = the engine's integer mode.
     */
    public enum OpenProfileDialogMode {
        NEW_PROFILE,
        SIMPLE_PROFILE,
        SIMPLE_PROFILE_EXISTING,
        KEYED_PROFILE,
        SIMPLE_PROFILE_CHANGE_PASWORD
    }

    /**
     * Constant names are the engine's state strings.
     */
    public enum OpenProfileDialogState {
        idle,
        connecting,
        loading,
        error
    }

    /**
     * Ordinal = the engine's integer err_code.
     */
    public enum OpenProfileDialogErrCode {
        S_ERROR_PASSPHRASE,
        S_ERROR_DB
    }

    public String id;
    /**
     * Set by set_id. The login screen puts id into its field once and clears this flag.
     */
    public boolean setId = false;
    public ArrayList<String> profiles = new ArrayList<String>();
    public OpenProfileDialogMode mode;
    public OpenProfileDialogState state;
    public OpenProfileDialogErrCode errCode;
    public String description;

    public String domain;
    public int port;
    public String ca_folder;
    public String certificate;
    /**
     * Set by update_server_parameters and cleared by every other command, so later notifications
     * don't overwrite server fields the user is editing.
     */
    public boolean updateServerParameters = false;

    public String default_register_url;
    public String default_restore_password_url;

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VOpenProfileDialogCommand) {
            VOpenProfileDialogCommand cmd = (VOpenProfileDialogCommand) nextCommand;
            updateServerParameters = false;

            if (cmd.description != null)
                description = cmd.description;
            if (cmd.default_register_url != null)
                default_register_url = cmd.default_register_url;
            if (cmd.default_restore_password_url != null)
                default_restore_password_url = cmd.default_restore_password_url;
            if (cmd.domain != null)
                domain = cmd.domain;
            if (cmd.ca_folder != null)
                ca_folder = cmd.ca_folder;
            if (cmd.certificate != null)
                certificate = cmd.certificate;
            if (cmd.state != null)
                state = stateFromString(cmd.state);

            if (cmd.commandId == CommandId.ciUpdate) {
                if (cmd.id != null)
                    id = cmd.id;
                profiles = cmd.profiles != null ? cmd.profiles : new ArrayList<String>();
                mode = modeFromInt(cmd.mode);
                port = cmd.port;
            } else if (cmd.commandId == CommandId.ciMode) {
                mode = modeFromInt(cmd.mode);
            } else if (cmd.commandId == CommandId.ciState) {
                errCode = errCodeFromInt(cmd.err_code);
            } else if (cmd.commandId == CommandId.ciError) {
                state = OpenProfileDialogState.error;
                errCode = errCodeFromInt(cmd.err_code);
            } else if (cmd.commandId == CommandId.CiSetId) {
                id = cmd.id != null ? cmd.id : "";
                setId = true;
            } else if (cmd.commandId == CommandId.ciUpdateServerParameters) {
                port = cmd.port;
                updateServerParameters = true;
            }
            notifyChanged();
        }
    }

    /**
     * Out-of-range values give null, which the login screen lays out as NEW_PROFILE.
     */
    private static OpenProfileDialogMode modeFromInt(int value) {
        OpenProfileDialogMode[] values = OpenProfileDialogMode.values();
        return value >= 0 && value < values.length ? values[value] : null;
    }

    private static OpenProfileDialogErrCode errCodeFromInt(int value) {
        OpenProfileDialogErrCode[] values = OpenProfileDialogErrCode.values();
        return value >= 0 && value < values.length ? values[value] : null;
    }

    /**
     * An unknown state string gives null, which the login screen ignores.
     */
    private static OpenProfileDialogState stateFromString(String value) {
        for (OpenProfileDialogState s : OpenProfileDialogState.values()) {
            if (s.name().equals(value))
                return s;
        }
        return null;
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VOpenProfileDialogCommand.class
        };
    }
}
