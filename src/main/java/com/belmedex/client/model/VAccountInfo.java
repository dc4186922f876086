/*
 * Holds the user's own profile details (name, nick, vcard and avatar flags), copied from
 * account-info commands. Only ciUpdate changes them and notifies observers. The *_saved_state
 * fields and use_saved_avatar hold a second copy of each value next to the live one.
 * resetSavedState clears them together.
 */
package com.belmedex.client.model;

import android.graphics.Bitmap;

import com.belmedex.client.Command;
import com.belmedex.client.utils.Utils;

/**
 * Self owner account info
 */
public class VAccountInfo extends VObject{

    /**
     * Not set by dispatchCommand; it is filled by other code.
     */
    public Bitmap avatar;

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // Cast without an instanceof check, so this relies on only the subscribed
        // VAccountInfoCommand class being delivered here.
        Command.VAccountInfoCommand commandTyped = (Command.VAccountInfoCommand)command;
        if(commandTyped.commandId == Command.CommandId.ciUpdate)
        {
            this.name = commandTyped.name;
            this.vid = VID.fromString(commandTyped.vid);
            this.nick = commandTyped.nick;
            this.vcard = commandTyped.vcard;
            this.avatar_exists = commandTyped.avatar_exists;
            this.avatar_id = commandTyped.avatar_id;
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] { Command.VAccountInfoCommand.class};
    }

    /**
     * Unlike VAccount.formatNickName there is no null check on vid, so an empty nick before the
     * first update dereferences a null vid.
     */
    public String formatNickName() {
        if (!Utils.checkString(nick)) {
            return vid.getLogin();
        } else {
            return nick;
        }
    }

    /**
     * Drops every saved copy and turns use_saved_avatar off, so only the live fields remain.
     */
    public void resetSavedState() {
        nick_saved_state = null;
        name_saved_state= null;
        vcard_saved_state = null;
        avatar_saved_state = null;
        use_saved_avatar = false;
    }
    public VAccountName name;
    public VAccountName name_saved_state;
    public VID vid;
    public String nick;
    public String nick_saved_state;
    public VCard vcard;
    public VCard vcard_saved_state;
    public boolean avatar_exists;
    public int avatar_id;
    public Bitmap avatar_saved_state;
    public boolean use_saved_avatar = false;

}
