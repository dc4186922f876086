/*
 * Mirrors the user's own security settings (key and security change locks, auto-logout, lock and
 * unlock code, fake mode, secret and grouped sub-settings). These come from ciUpdate commands,
 * which overwrite every field at once and then notify observers. Other command ids are ignored
 * without notification. showAccountSecurity is a static helper that asks the application
 * controller to navigate to the security screen.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;

/**
 * Self owner account security settings
 */
public class VAccountSecurity extends VObject{

    public boolean changeKeysForbidden;
    public boolean changeSecurityForbidden;
    public boolean autoLogoutInactivityEnabled;
    public int autoLogoutInactivityPeriod;
    public boolean autoLogoutOfflineEnabled;
    public int autoLogoutOfflinePeriod;
    public String unlockFastCode;
    public int unlockCodeType;
    public boolean lockInactivityEnabled;
    /**
     * Both flags stay false until the first ciUpdate copies them from the command.
     */
    public boolean sc_is_password = false;
    public boolean is_check_certificates_supported = false;
    public int lockInactivityPeriod;
    public int fakeMode;
    public String secret;
    /**
     * The nested holders carry raw int modes. Their meanings are not defined in this class.
     */
    public static class ReadConfirmationSettings {
        public int read_confirmation_mode;
    }
    public static class PasswordManagerSettings {
        public int passwordmanager_mode;
    }

    public static class HideIPSettings {
        public int hide_ip_mode;
    }
    public static class BurningModeSettings {
        public int burning_mode_period;
        public int force_burning_mode;
    }
    public static class ContactListSettings {
        public int contactlist_add_mode;
        public String contactlist_add_question;
        public String contactlist_add_answer;
        public int contactlist_rx_events;
    }
    /**
     * These five objects are taken by reference from the command and stay null until an update
     * provides them.
     */
    public ContactListSettings contactlist_settings;
    public BurningModeSettings burning_mode_settings;
    public HideIPSettings hide_ip_settings;
    public PasswordManagerSettings passwordmanager_settings;
    public ReadConfirmationSettings read_confirmation_settings;

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // Cast without an instanceof check, so only VAccountSecurityCommand may be delivered here,
        // as declared by getCommandsSubscribe.
        Command.VAccountSecurityCommand commandTyped = (Command.VAccountSecurityCommand)command;
        // Every field is replaced, so a value missing from the command overwrites the stored one
        // with the command's default.
        if(commandTyped.commandId == Command.CommandId.ciUpdate)
        {
            this.changeKeysForbidden = commandTyped.change_keys_forbidden;
            this.changeSecurityForbidden = commandTyped.change_security_forbidden;

            this.autoLogoutInactivityEnabled = commandTyped.autologout_inactivity_enabled;
            this.autoLogoutInactivityPeriod = commandTyped.autologout_inactivity_period;
            this.autoLogoutOfflineEnabled = commandTyped.autologout_offline_enabled;
            this.autoLogoutOfflinePeriod = commandTyped.autologout_offline_period;

            this.unlockFastCode = commandTyped.unlock_fast_code;
            this.unlockCodeType = commandTyped.unlock_code_type;

            this.lockInactivityEnabled = commandTyped.lock_inactivity_enabled;
            this.sc_is_password = commandTyped.sc_is_password;
            this.is_check_certificates_supported = commandTyped.is_check_certificates_supported;
            this.lockInactivityPeriod = commandTyped.lock_inactivity_period;
            this.fakeMode = commandTyped.fake_mode;

            this.secret = commandTyped.secret;
            this.contactlist_settings = commandTyped.contactlist_settings;
            this.burning_mode_settings = commandTyped.burning_mode_settings;
            this.hide_ip_settings = commandTyped.hide_ip_settings;
            this.passwordmanager_settings = commandTyped.passwordmanager_settings;
            this.read_confirmation_settings = commandTyped.read_confirmation_settings;
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] { Command.VAccountSecurityCommand.class};
    }

    /**
     * Builds a ciNavigate command whose target string selects the screen, and hands it to the
     * shared CommandDispatcher.
     */
    public static void showAccountSecurity() {
        Command.VApplicationControllerCommand showAccountSecurityCommand = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        showAccountSecurityCommand.target = "vaccountsecurity";
        CommandDispatcher.getInstance().sendCommand(showAccountSecurityCommand);
    }
}
