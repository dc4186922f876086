/*
 * Holds the state of the new-profile dialog as the latest VNewProfileDialogCommand describes it.
 * Every such command overwrites the identity, key, algorithm and folder fields. Its id then
 * decides whether state, status text or the stored secret phrase is updated. Observers are
 * notified afterwards.
 */
package com.belmedex.client.model;

import android.text.TextUtils;

import com.belmedex.client.Command;
import com.belmedex.client.Settings;
import com.belmedex.client.utils.SPUtils;
import com.belmedex.client.utils.core.VCAccount;

public class VNewProfile extends VObject {

    public VID vid;
    public String key;
    public String ca;
    public String secret;
    public String salg;
    public String aalg;
    public int aalgKeySize;
    public String halg;
    public String profileFolder;
    public boolean profileFolderEenabled;
    public boolean changeKeysMode;
    public Command.VNewProfileDialogCommand.Status status;
    public String description;
    public String target;

    public Command.VNewProfileDialogCommand.State state;

    @Override
    public void dispatchCommand(Command.CommandBase cmd) {
        if (cmd instanceof Command.VNewProfileDialogCommand) {
            Command.VNewProfileDialogCommand cv = (Command.VNewProfileDialogCommand) cmd;
            // These fields are copied from every command before its id is examined, whatever that
            // id is.
            vid = VID.fromString(cv.vid);
            key = cv.key;
            ca = cv.ca;
            secret = cv.secret;
            salg = cv.salg;
            aalg = cv.aalg;
            aalgKeySize = cv.aalg_key_size;
            halg = cv.halg;
            profileFolder = cv.profile_folder;
            profileFolderEenabled = cv.profile_folder_enabled;
            if (cv.commandId == Command.CommandId.ciState) {
                state = cv.state;
                // Once a change_keys state is seen, changeKeysMode stays true, since nothing here
                // sets it back to false.
                if (state == Command.VNewProfileDialogCommand.State.change_keys) {
                    changeKeysMode = true;
                }
            } else if (cv.commandId == Command.CommandId.ciSetStatus) {
                status = cv.status;
                description = cv.description;
            } else if (cv.commandId == Command.CommandId.CiUpdatePs) {
                // A null secret returns early, so observers are not notified even though the
                // fields above were already copied.
                if (cv.secret == null) {
                    return;
                }
                // Where the secret goes depends on settings: it is saved directly when saving is
                // enabled, cached only when SPUtils is available and caching is allowed, and
                // otherwise the stored secret is overwritten with an empty value.
                if (!TextUtils.isEmpty(cv.secret.trim())) {
                    if (Settings.getInstance().getSaveSecret()) {
                        Settings.getInstance().setSecret(false, cv.secret);
                    } else if (SPUtils.isAvailable()) {
                        if (Settings.getInstance().canCacheSecretPhrase()) {
                            Settings.getInstance().setSecret(true, cv.secret);
                        }
                    } else {
                        Settings.getInstance().setSecret(false, "");
                    }

                    // The account receives the encrypted form, while the account security object
                    // receives the plain secret.
                    if (VCAccount.getAccount() != null)
                        VCAccount.getAccount().eps = Settings.getInstance().encrypt(cv.secret);
                    VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
                    if (security != null) {
                        security.secret = cv.secret;
                    }
                }
                // The command's secret is blanked after use, including when it was only
                // whitespace.
                cv.secret = "";
            }
            notifyChanged();
        }
    }


    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{Command.VNewProfileDialogCommand.class};
    }

    @Override
    public void construct(Command.VProxyServiceCommand command) {

    }
}
