/*
 * Keeps the signed-in user's own account state, fed by commands. dispatchCommand takes the two
 * command classes listed by getCommandsSubscribe, copies their fields into public members and then
 * calls notifyChanged so observers can refresh. An update whose full id string differs from the
 * stored one also re-sends the push token, updates the current profile in FCMMessages and
 * re-initialises the chats notification channel. The phrase carried by an update is kept only in
 * encrypted form. Connections of the same account from elsewhere are kept in a list that grows and
 * shrinks by connection id.
 */
package com.belmedex.client.model;

import android.support.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.belmedex.client.Command;
import com.belmedex.client.FbInstanceIDService;
import com.belmedex.client.NotificationController;
import com.belmedex.client.Settings;
import com.belmedex.client.fcmmessages.FCMMessages;
import com.belmedex.client.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VAccount extends VObject{

    public static final String CAN_KEEP_SECRET_PHRASE_LOCALLY = "can_keep_secret_phrase_locally";

    public VID vid;
    public String vid_md5_hash;
    public String vidFullId;
    public String nickname;
    public String build_number;
    public boolean avatar_exists;
    public int avatar_id;
    public int status;
    public int visibility;

    /**
     * Keyed by permission_id and replaced as a whole by setPermissions.
     */
    public HashMap<String, ProfilePermission> profilePermissions = new HashMap<>();
    public ArrayList<SelfConnection> selfConnections = new ArrayList<>();

    public String eps; // encrypted phrase
    /**
     * hashCode of the last plain phrase that was encrypted into eps; -1 until the first phrase
     * arrives.
     */
    public int hps = -1;
    public static boolean sLocked;
    public boolean isSipEnabled = false;

    public void setIsSipEnabled(boolean isSupported) {
        isSipEnabled = isSupported;
    }

    public static class ProfilePermission {
        public String permission_id;
        public boolean enabled;
        public String error;

    }
    public static class SelfConnection {
        public SelfConnection(String connectionId, String resource, String ip) {
            this.connectionId = connectionId;
            this.resource = resource;
            this.ip = ip;
        }

        public String connectionId;
        public String resource;
        public String ip;
    }

    /**
     * A new map is built rather than the old one cleared, so a reference to the previous map held
     * elsewhere keeps its old contents. A null list leaves the map empty, null entries are
     * skipped, and for two entries with the same permission_id the later one wins.
     */
    public void setPermissions(ArrayList<ProfilePermission> profilePermissions) {
        this.profilePermissions = new HashMap<>();
        if(profilePermissions != null) {
            for (ProfilePermission permission : profilePermissions) {
                if (permission != null)
                    this.profilePermissions.put(permission.permission_id, permission);
            }
        }
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VSelfAccountCommand) {
            Command.VSelfAccountCommand commandTyped = (Command.VSelfAccountCommand)command;
            switch (commandTyped.commandId) {
                case ciUpdate: {
                    // Compared before vidFullId is overwritten, because after the assignment below
                    // the two would always be equal.
                    boolean vidChanged = !Utils.isStringsEquals(vidFullId, commandTyped.vid);
                    this.vid = VID.fromString(commandTyped.vid);
                    this.vid_md5_hash = commandTyped.vid_md5_hash;
                    this.vidFullId = commandTyped.vid;
                    this.nickname = commandTyped.nickname;
                    this.build_number = commandTyped.build_number;
                    // If the phrase fails Utils.checkString, eps and hps keep their previous
                    // values.
                    if(Utils.checkString(commandTyped.ps)) {
                        // The plain phrase is never stored; comparing hashes avoids running
                        // Settings encryption again when the same phrase comes back in every
                        // update.
                        int hash = commandTyped.ps.hashCode();
                        if (hash != hps) {
                            this.eps = Settings.getInstance().encrypt(commandTyped.ps);
                            hps = hash;
                        }
                    }
                    this.avatar_id = commandTyped.avatar_id;
                    this.avatar_exists = commandTyped.avatar_exists;
                    this.server_features = commandTyped.server_features;
                    // Runs after every field is assigned, so selfVidChanged sees the new
                    // vid_md5_hash.
                    if(vidChanged) {
                        selfVidChanged();
                    }
                    break;
                }
                case ciConnectDetected: {
                    // There is no duplicate check, so the same id detected twice appears twice in
                    // the list.
                    selfConnections.add(new SelfConnection(commandTyped.id, commandTyped.resource, commandTyped.ip));
                    break;
                }
                case ciConnectRemoved: {
                    // Only the first entry with a matching id is removed. If no entry matches, the
                    // list is left unchanged.
                    for(int i = 0; i < selfConnections.size(); i++) {
                        if(selfConnections.get(i).connectionId.equals(commandTyped.id)) {
                            selfConnections.remove(i);
                            break;
                        }
                    }
                    break;
                }
            }
            // Fires for any self-account command id, including ids that no case handles.
            notifyChanged();
        } else if(command instanceof Command.VSelfStatusCommand) {
            Command.VSelfStatusCommand commandTyped = (Command.VSelfStatusCommand)command;
            // Status and visibility change only on ciUpdate, but observers are notified for any
            // status command.
            if(commandTyped.commandId == Command.CommandId.ciUpdate) {
                this.status = commandTyped.status;
                this.visibility = commandTyped.visibility;
            }
            notifyChanged();
        }
    }

    /**
     * The token is sent only when it is non-null and non-empty. The profile update and channel
     * setup still run without a token. The notification controller is held weakly, and if it has
     * been collected the channel step is skipped.
     */
    private void selfVidChanged() {
        if(FirebaseInstanceId.getInstance() != null) {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && !token.isEmpty()) {
                FbInstanceIDService.sendRegistrationToServer(token);
            }
            FCMMessages.getInstance().updateCurrentProfile(vid_md5_hash);
            WeakReference<NotificationController> weakNotificationController = NotificationController.getLastController();
            NotificationController nc = weakNotificationController != null ? weakNotificationController.get() : null;
            if (nc != null) {
                nc.initChatsChannel();
            }
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {Command.VSelfAccountCommand.class, Command.VSelfStatusCommand.class};
    }

    @Override
    public void construct(Command.VProxyServiceCommand command) {

    }

    /**
     * Never returns null: "" is returned when vid is null or when its login is null.
     */
    @NonNull
    public String getLogin() {
        String vidStr = vid == null ? "" : vid.getLogin();
        return vidStr == null ? "" : vidStr;
    }

    /**
     * Falls back to the login when the nickname fails Utils.checkString. If vid is also null, the
     * nickname itself is returned, which may be null or empty.
     */
    public String formatNickName() {
        if (!Utils.checkString(nickname)) {
            return vid != null? vid.getLogin() : nickname;
        } else {
            return nickname;
        }
    }

    /**
     * All flags are false until the first update replaces the whole object with the command's
     * server_features.
     */
    public static class ServerFeatures {
        public boolean is_read_confirmations_list_supported = false;
        public boolean is_contact_request_auto_accept = false;
        public boolean is_dont_show_in_recent_supported = false;
    }
    public ServerFeatures server_features = new ServerFeatures();
}
