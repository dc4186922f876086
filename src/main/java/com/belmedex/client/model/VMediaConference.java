/*
 * Mirrors one media conference and its participants from three kinds of command: conference
 * updates, participant create, update and destroy, and peer video resolution changes. Participants
 * are kept in a map keyed by id. Numeric states from commands are turned into
 * MediaConferenceParticipantState by ordinal, and values out of range fall back to a default.
 * After each dispatched command VCCalls.updateIcon and notifyChanged are called, and destroy also
 * refreshes the icon. getStateName maps a state to a string resource for display.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VMediaConferenceCommand;
import com.belmedex.client.Command.VMediaConferenceParticipantUICommand;
import com.belmedex.client.Command.VPVideoConferenceCallCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.R;
import com.belmedex.client.utils.core.VCCalls;

import java.util.HashMap;

public class VMediaConference extends VObject {

    private final boolean D = false;
    public static String LOG_TAG = "VMediaConference";


    public String title;
    public String conference_id;
    public long start_time;
    /**
     * Together with status, set from the command's ordinal, with StateIdle when the value is out
     * of range.
     */
    public MediaConferenceParticipantState self_state;
    public MediaConferenceParticipantState status;
    public boolean hold;
    public boolean is_moderator;

    /**
     * Snapshot of one participant; width and height are set only by resolution-change commands or
     * carried over by ciUpdate, and are 0 until then.
     */
    public static class VMediaConferenceParticipant {
        public MediaConferenceParticipantState state;
        public String id;
        public String user;
        public String session_id;
        public String conference_id;
        public boolean is_moderator_of_the_conference;
        public boolean is_moderator;
        public boolean is_owner;;
        public String display_name;
        public String display_state;
        public int width;
        public int height;

        public VMediaConferenceParticipant(){
            state = MediaConferenceParticipantState.StateIdle;
            width = 0; height = 0;
        }

        /**
         * Copies every field from p, so p must not be null.
         */
        public void copy(VMediaConferenceParticipant p) {
            id = p.id;
            user = p.user;
            session_id = p.session_id;
            conference_id = p.conference_id;
            state = p.state;
            is_moderator_of_the_conference = p.is_moderator_of_the_conference;
            is_moderator = p.is_moderator;
            is_owner = p.is_owner;
            display_name = p.display_name;
            display_state = p.display_state;
            width = p.width;
            height = p.height;
        }

    }

    /**
     * Keyed by participant id; a ciCreate for an id that already exists replaces the entry, and
     * its width and height go back to 0.
     */
    public HashMap<String, VMediaConferenceParticipant> participants;

    public VMediaConference() {
        participants = new HashMap<String, VMediaConferenceParticipant>();
    }

    /**
     * The order matters because commands carry ordinals, e.g. 3 means StateActive; StateAll (4)
     * has no display name of its own.
     */
    public enum MediaConferenceParticipantState {
        StateIdle,
        StatePassive,
        StateRequested,
        StateActive,
        StateAll;
    }

    /**
     * StateAll and null map to conference_idle, the same as StateIdle.
     */
    public static int getStateName(MediaConferenceParticipantState state) {
        int conference_state_name = R.string.conference_idle;
        if (state == MediaConferenceParticipantState.StateIdle)
            conference_state_name = R.string.conference_idle;
        else if (state == MediaConferenceParticipantState.StatePassive)
            conference_state_name = R.string.conference_listening;
        else if (state == MediaConferenceParticipantState.StateRequested)
            conference_state_name = R.string.conference_requesting;
        else if (state == MediaConferenceParticipantState.StateActive)
            conference_state_name = R.string.conference_on_air;
        else {
            conference_state_name = R.string.conference_idle;
        }
        return conference_state_name;
    }


    /**
     * Returns null for a null command. A participant state out of range defaults to StateActive,
     * e.g. -1 or 7 gives StateActive while 1 gives StatePassive; width and height stay 0.
     */
    private VMediaConferenceParticipant participant(VMediaConferenceParticipantUICommand c) {
        VMediaConferenceParticipant p = null;
        if(c != null) {
            p = new VMediaConferenceParticipant();
            p.id = c.id;
            p.user = c.user;
            p.session_id = c.session_id;
            p.conference_id = c.conference_id;
            p.state = MediaConferenceParticipantState.StateActive;
            if((c.state >= 0) && (c.state < MediaConferenceParticipantState.values().length))
                p.state = MediaConferenceParticipantState.values()[c.state];
            p.is_moderator_of_the_conference = c.is_moderator_of_the_conference;
            p.is_moderator = c.is_moderator;
            p.is_owner = c.is_owner;
            p.display_name = c.display_name;
            p.display_state = c.display_state;
        }
        return p;
    }
    @Override
    public void dispatchCommand(CommandBase command) {
        if (command instanceof VMediaConferenceParticipantUICommand) {
            VMediaConferenceParticipantUICommand c = (VMediaConferenceParticipantUICommand) command;
            if (c.commandId == CommandId.ciCreate) {
                VMediaConferenceParticipant p = participant(c);
                participants.put(p.id, p);
            } else if (c.commandId == CommandId.ciUpdate) {
                // The entry is rebuilt from the command; width and height stored earlier are
                // carried over.
                VMediaConferenceParticipant old = participants.remove(c.id);
                VMediaConferenceParticipant p = participant(c);
                if (old != null) { p.width = old.width; p.height = old.height; }
                participants.put(p.id, p);
            } else if (c.commandId == CommandId.ciDestroy) {
                participants.remove(c.id);
            }

        } else if (command instanceof VMediaConferenceCommand) {
            VMediaConferenceCommand c = (VMediaConferenceCommand) command;
            // Only ciUpdate changes the conference fields, but other ids still reach updateIcon
            // and notifyChanged.
            if (c.commandId == CommandId.ciUpdate) {
                title = c.title;
                conference_id = c.conference_id;
                start_time = c.start_time;

                // E.g. a self_state of 5 or -1 gives StateIdle.
                self_state = MediaConferenceParticipantState.StateIdle;
                if((c.self_state >= 0) && (c.self_state < MediaConferenceParticipantState.values().length))
                    self_state = MediaConferenceParticipantState.values()[c.self_state];
                status = MediaConferenceParticipantState.StateIdle;
                if((c.status >= 0) && (c.status < MediaConferenceParticipantState.values().length))
                    status = MediaConferenceParticipantState.values()[c.status];

                hold = c.hold;
                is_moderator = c.is_moderator;
            }
        } else if(command instanceof VPVideoConferenceCallCommand) {
            VPVideoConferenceCallCommand c = (VPVideoConferenceCallCommand) command;
            if(c.commandId == CommandId.ciPeerVideoResolutionChanged) {
                // The resolution is stored only for a participant already in the map; unknown peer
                // ids are ignored.
                if(c.peer_id != null) {
                    VMediaConferenceParticipant cp = participants.get(c.peer_id);
                    if(cp != null) {
                        cp.width = c.width;
                        cp.height = c.height;
                    }
                }
            }
        }
        // Runs after every command routed here, even one that changed nothing.
        VCCalls.updateIcon();
        notifyChanged();
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{VMediaConferenceCommand.class, VMediaConferenceParticipantUICommand.class, VPVideoConferenceCallCommand.class};
    }

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    protected void destroy() {
        super.destroy();
        // The icon is refreshed after super.destroy has run.
        VCCalls.updateIcon();
    }

}
