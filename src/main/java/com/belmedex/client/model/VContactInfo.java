/*
 * Stores one contact's details: its id, name, nick and vcard, plus custom overrides of each.
 * construct binds the object to an identity string. dispatchCommand accepts only commands whose
 * complexEndPart equals that identity, copies their fields and calls notifyChanged. Commands never
 * touch the *_saved_state fields; only resetSavedState clears them.
 */
package com.belmedex.client.model;

import android.graphics.Bitmap;

import com.belmedex.client.Command;
import com.belmedex.client.Command.VContactInfoCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.utils.Utils;

public class VContactInfo extends VObject {

    public VID vid;
    public VAccountName name;
    public String nick;
    public VCard vcard;
    public byte[] avatar;

    public boolean is_custom_avatar;
    public byte[] customAvatar;
    public VAccountName customName;
    public String customNick;
    public VCard customVCard;

    public VCard	custom_vcard_saved_state;
    public VAccountName custom_name_saved_state;
    public String custom_nick_saved_state;
    public Bitmap  avatar_saved_state;
    public boolean use_saved_avatar = false;

    /**
     * Sets every saved-state field to null and turns off use_saved_avatar.
     */
    public void resetSavedState() {
        custom_name_saved_state = null;
        custom_nick_saved_state = null;
        custom_vcard_saved_state = null;
        avatar_saved_state = null;
        use_saved_avatar = false;
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        VContactInfoCommand cc = (VContactInfoCommand) command;
        // mIdent comes from construct, so construct must run first; commands for other identities
        // return here.
        if (!cc.complexEndPart.equals(mIdent)) {
            return;
        }
        if (cc.commandId == Command.CommandId.ciUpdate) {
            // Only ciUpdate is handled, and it leaves the avatar and customAvatar bytes untouched.
            vid = VID.fromString(cc.vid);
            name = cc.name;
            nick = cc.nick;
            vcard = cc.vcard;
            is_custom_avatar = cc.is_custom_avatar;
            customName = cc.custom_name;
            customNick = cc.custom_nick;
            customVCard = cc.custom_vcard;

            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{ VContactInfoCommand.class };
    }

    private String mIdent;
    @Override
    protected void construct(VProxyServiceCommand command) {
        // The same extra string is parsed into vid and kept raw as the match key for later
        // commands.
        vid = VID.fromString(command.extra);
        mIdent = command.extra;
    }

    @Override
    public String getSelector() {
        return vid.toString(true);
    }

    /**
     * Falls back to the login part of vid when Utils.checkString rejects the nick.
     */
    public String formatNickName() {
        if (!Utils.checkString(nick)) {
            return vid.getLogin();
        }
        return nick;
    }

    /**
     * Falls back to the login, not to the regular nick, when the custom nick is rejected.
     */
    public String formatCustomNickName() {
        if (!Utils.checkString(customNick)) {
            return vid.getLogin();
        }
        return customNick;
    }
}
