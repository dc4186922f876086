/*
 * Part of the engine stand-in (see Engine): audio and video calls and conferences.
 * There are no sound or video devices here, so a call is only the engine's state machine, with the
 * call sounds it asks the app for (Notify.sound: ring, ring back, start, end): the calls screen
 * (vcallsui, its vcallsparticipant rows), the incoming calls screen
 * (vcallsincomingui), the video screens (VCallUI per peer, VConferenceCallUI without a selector)
 * and the group media conference (vmediaconferenceui). The other users are the other profiles of
 * this machine and are not running, so their side is played here: a reachable peer (a profile or a
 * phone number) answers at once, a peer that is already in a call is busy, and a call from another
 * profile arrives through incoming(). A one-to-one call leaves a VCallRecord in the chat, whose
 * call fields (title, call_state, duration, this_resource) are kept here by record guid.
 */
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Calls {

    /** VHistoryRecord.CallState ordinals. */
    static final int STATE_CALLING = 1;
    static final int STATE_BUSY = 2;
    static final int STATE_DECLINED = 3;
    static final int STATE_UNANSWERED = 4;
    static final int STATE_ACTIVE = 5;
    static final int STATE_FINISHED = 7;

    /** VMediaConference.MediaConferenceParticipantState ordinals. */
    static final int MC_PASSIVE = 1;
    static final int MC_REQUESTED = 2;
    static final int MC_ACTIVE = 3;

    /** VContactPage call {command_code} of a call record's buttons (ChatCallUtils). */
    static final int CODE_FINISH = 2;
    static final int CODE_ACCEPT = 3;
    static final int CODE_DECLINE = 5;
    static final int CODE_IGNORE = 6;

    /** One peer of a call: a one-to-one call, a voice conference participant or a ringing request. */
    static final class Call {
        String peer;
        String nick;
        boolean video;
        boolean incoming;
        boolean accepted;
        boolean hold;
        boolean conference;
        /** "Busy" or "Unavailable" when the call was refused. */
        String outcome;
        long start;
        String rec;
        boolean videoUi;
        int mixer;
    }

    /** The call fields of a stored VCallRecord. */
    static final class CallRec {
        int state;
        boolean video;
        String duration = "";
    }

    /** The group media conference of a group chat. */
    static final class Media {
        String chat;
        String id;
        String title;
        long start;
        int self;
        boolean hold;
        boolean moderator;
        Map<String, Integer> states = new LinkedHashMap<>();
    }

    private static final Map<String, Call> sCalls = new LinkedHashMap<>();
    private static final Map<String, Call> sConference = new LinkedHashMap<>();
    private static final Map<String, Call> sRinging = new LinkedHashMap<>();
    /** Group chats whose members were called into the voice conference. */
    private static final Set<String> sConferenceChats = new LinkedHashSet<>();
    private static Media sMedia;
    /** Group chats whose media conference another member started: chat vid to the member's vid. */
    private static final Map<String, String> sMediaStarted = new LinkedHashMap<>();

    private static boolean sCallsUi;
    private static boolean sIncomingUi;
    /** The video conference screen: null when closed, else "voice" or "media". */
    private static String sVideoConference;
    private static int sVideoConferenceMixer;
    private static int sNextMixer = 1;

    private static boolean sConferenceHold;
    private static boolean sMicrophoneMuted;
    private static boolean sSpeakerMuted;
    private static boolean sSpeaker;
    private static String sVoice = "normal";

    private static Map<String, CallRec> sRecords;
    private static File sRecordsRoot;

    private Calls() {
    }

    static void register() {
        Engine.register("vcallsui", Calls::calls);
        Engine.register("vcallsparticipant", Calls::participant);
        Engine.register("vcallsincomingui", Calls::incomingUi);
        Engine.register("VCallUI", Calls::videoCall);
        Engine.register("VConferenceCallUI", Calls::videoConference);
        Engine.register("vmediaconferenceui", Calls::mediaConference);
        Engine.register("vmediaconferenceparticipant", Calls::mediaParticipant);
        Social.alsoAnswer("VContact", (e, r) -> handle(e, r));
        Social.alsoAnswer("VContactPage", (e, r) -> handle(e, r));
        Social.alsoAnswer("vcontactlist", (e, r) -> handle(e, r));
    }

    // ---------------------------------------------------------------------------------------------
    // Entry points of other handlers

    /**
     * The call commands that arrive on keys other handlers own: VContact start_call,
     * start_videocall, finish_call, voice_conference, video_conference; VContactPage call
     * {command_code}, open_mediaconference; vcontactlist start_phone_call {phone};
     * vapplicationcontroller navigate {target:"vcallsui"}. True when the command was one of them.
     */
    static synchronized boolean handle(Engine e, Engine.Request r) {
        if (e.self == null) {
            return false;
        }
        switch (r.key + ":" + r.id) {
            case "VContact:start_call":
                start(e, r.endPart, false);
                return true;
            case "VContact:start_videocall":
                start(e, r.endPart, true);
                return true;
            case "VContact:finish_call":
                finish(e, peer(e, r.endPart));
                return true;
            case "VContact:voice_conference":
                conference(e, r.endPart);
                return true;
            case "VContact:video_conference":
                conference(e, r.endPart);
                if (!sConference.isEmpty()) {
                    showVideoConference(e, "voice");
                }
                return true;
            case "VContactPage:call":
                recordAction(e, peer(e, r.endPart), r.num("command_code"));
                return true;
            case "VContactPage:open_mediaconference":
                openMedia(e, peer(e, r.endPart));
                return true;
            case "vcontactlist:start_phone_call": {
                String phone = r.str("phone").replaceAll("[^0-9+*#]", "");
                if (!phone.isEmpty()) {
                    start(e, "phone:" + phone, false);
                }
                return true;
            }
            case "vapplicationcontroller:navigate":
                return navigate(e, r.str("target"));
            default:
                return false;
        }
    }

    /** vapplicationcontroller:navigate {target:"vcallsui"}: shows the calls screen while there are calls. */
    static synchronized boolean navigate(Engine e, String target) {
        if (!"vcallsui".equals(target)) {
            return false;
        }
        if (!idle()) {
            ensureCallsUi(e);
            e.proxy("show", "vcallsui", null);
        }
        return true;
    }

    /**
     * Another profile of this machine calls the opened one: the request rings on the incoming calls
     * screen and in the chat until it is accepted, declined or ignored. False when it cannot ring
     * (no profile opened, fromVid is not another profile, or it already calls or is in a call).
     */
    public static synchronized boolean incoming(Engine e, String fromVid, boolean video) {
        if (e.self == null) {
            return false;
        }
        String peer = peer(e, fromVid);
        if (peer.equals(e.self.vid()) || Social.profile(e, peer) == null || inCall(peer) || sCalls.containsKey(peer)
                || Social.blocks(e, e.self.vid(), peer)) {
            return false;
        }
        Call c = new Call();
        c.peer = peer;
        c.nick = Social.nick(e, peer);
        c.video = video;
        c.incoming = true;
        sRinging.put(peer, c);
        c.rec = postRecord(e, peer, e.self.vid(), video, STATE_CALLING);
        if (!sIncomingUi) {
            e.proxy("create", "vcallsincomingui", null);
            sIncomingUi = true;
        }
        e.send("vcallsincomingui", "create_element", Engine.obj("peer", peer));
        e.send("vcallsincomingui", "update_element", Engine.obj("peer", peer, "nick", c.nick, "withvideo", video,
                "direct_tunnel", false));
        e.proxy("show", "vcallsincomingui", null);
        Notify.sound(e, "incoming_call", false);
        pageState(e, peer);
        return true;
    }

    /** Places a call from the opened profile (also for vuserinfoview:call with the shown user). */
    static synchronized void start(Engine e, String raw, boolean video) {
        if (e.self == null) {
            return;
        }
        String peer = peer(e, raw);
        if (peer.equals(e.self.vid())) {
            return;
        }
        if (Social.isForum(peer)) {
            // A call to a group chat is its voice conference.
            conference(e, peer);
            return;
        }
        Call c = sCalls.get(peer);
        if (c != null) {
            if (video && c.accepted && !c.video) {
                c.video = true;
                sendParticipant(e, c, "update");
                sendCallsState(e);
                showVideo(e, c);
            }
            ensureCallsUi(e);
            e.proxy("show", "vcallsui", null);
            return;
        }
        c = new Call();
        c.peer = peer;
        c.nick = Social.nick(e, peer);
        c.video = video;
        ensureCallsUi(e);
        sCalls.put(peer, c);
        sendParticipant(e, c, "create");
        sendParticipant(e, c, "update");
        if (inCall(peer)) {
            c.outcome = "Busy";
            c.rec = postRecord(e, e.self.vid(), peer, video, STATE_BUSY);
        } else if (Social.profile(e, peer) != null && !Social.blocks(e, peer, e.self.vid()) || peer.startsWith("phone:")) {
            holdOthers(e, c);
            c.accepted = true;
            c.start = System.currentTimeMillis();
            c.rec = postRecord(e, e.self.vid(), peer, video, STATE_ACTIVE);
        } else {
            c.outcome = "Unavailable";
        }
        // The peer answers at once, or refuses: the ring back ends.
        ringBack(e, c.accepted);
        sendParticipant(e, c, "update");
        sendCallsState(e);
        e.proxy("show", "vcallsui", null);
        if (c.accepted && video) {
            showVideo(e, c);
        }
        pageState(e, peer);
    }

    /** The sounds of a placed call: the ring back, ended by the answer (start) or the refusal (busy). */
    private static void ringBack(Engine e, boolean answered) {
        Notify.sound(e, "outgoing_call", false);
        Notify.stop(e, "outgoing_call");
        Notify.sound(e, answered ? "start_conversation" : "mediacall_busy");
    }

    /** finish_call: hangs up whatever call the opened profile has with vid. */
    private static void finish(Engine e, String vid) {
        if (sCalls.containsKey(vid)) {
            end(e, sCalls.get(vid));
        } else if (sRinging.containsKey(vid)) {
            answer(e, vid, "decline", false);
        } else if (sConference.containsKey(vid)) {
            removeFromConference(e, vid);
        } else if (sConferenceChats.contains(vid)) {
            leaveConference(e);
        } else if (sMedia != null && sMedia.chat.equals(vid)) {
            leaveMedia(e);
        }
    }

    /** The buttons of a call record in the chat with vid. */
    private static void recordAction(Engine e, String vid, int code) {
        switch (code) {
            case CODE_ACCEPT:
                answer(e, vid, "accept", false);
                break;
            case CODE_DECLINE:
                answer(e, vid, "decline", false);
                break;
            case CODE_IGNORE:
                answer(e, vid, "ignore", false);
                break;
            case CODE_FINISH:
                finish(e, vid);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Call state of the chats, for ChatFlow and Social

    /** Whether the opened profile is calling vid (VContactPage and ContactItem calling_mode). */
    static synchronized boolean callingMode(String vid) {
        return sCalls.containsKey(vid) || sRinging.containsKey(vid) || sConference.containsKey(vid)
                || sConferenceChats.contains(vid);
    }

    /** Whether the media conference of group chat vid is running (is_media_conference_running). */
    static synchronized boolean mediaConferenceRunning(String vid) {
        return sMedia != null && sMedia.chat.equals(vid) || sMediaStarted.containsKey(vid);
    }

    /**
     * Another member of group chat chatVid starts its media conference (the other profiles are not
     * running, so this plays their side): the chat shows it running until the opened profile joins.
     */
    public static synchronized boolean mediaStarted(Engine e, String chatVid, String byVid) {
        String chat = peer(e, chatVid);
        String by = peer(e, byVid);
        Social.Forum f = e.self == null || !Social.isForum(chat) ? null : Social.forum(e, chat);
        Social.Member m = Social.member(f, by);
        if (m == null || !m.joined || by.equals(e.self.vid()) || inCall(by) || !Social.canConference(f, by)) {
            return false;
        }
        sMediaStarted.put(chat, by);
        pageState(e, chat);
        return true;
    }

    /** Adds the call fields of a VCallRecord (by its guid) to its wire form; others are left alone. */
    static synchronized void addRecordFields(Engine e, String guid, JsonObject record) {
        CallRec c = records(e).get(guid);
        if (c == null) {
            return;
        }
        boolean incoming = record.has("incoming") && record.get("incoming").getAsBoolean();
        record.addProperty("title", (incoming ? "Incoming " : "Outgoing ") + (c.video ? "video call" : "call"));
        record.addProperty("call_state", c.state);
        record.addProperty("duration", c.duration);
        record.addProperty("this_resource", live(guid));
    }

    // ---------------------------------------------------------------------------------------------
    // vcallsui, vcallsparticipant, vcallsincomingui

    private static synchronized void calls(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "toggle_microphone_mute":
                sMicrophoneMuted = !sMicrophoneMuted;
                sendMutes(e);
                break;
            case "toggle_speaker_mute":
                sSpeakerMuted = !sSpeakerMuted;
                sendMutes(e);
                break;
            case "change_voice":
                sVoice = r.str("voice_mode");
                sendCallsState(e);
                break;
            case "change_output":
                sSpeaker = r.bool("speaker");
                sendCallsState(e);
                break;
            case "conference_hold":
                if (!sConference.isEmpty()) {
                    sConferenceHold = !sConferenceHold;
                    for (Call c : sConference.values()) {
                        c.hold = sConferenceHold;
                        sendParticipant(e, c, "update");
                    }
                    sendCallsState(e);
                }
                break;
            case "conference_leave":
                leaveConference(e);
                break;
            case "hide":
                // Sent when the calls screen closes, and by the app once the last call is gone.
                tidy(e);
                break;
            default:
                // restore_audio: there is no audio here.
                break;
        }
    }

    private static synchronized void participant(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String peer = peer(e, r.endPart.isEmpty() ? r.str("peer") : r.endPart);
        Call c = sCalls.containsKey(peer) ? sCalls.get(peer) : sConference.get(peer);
        if (c == null) {
            return;
        }
        switch (r.id) {
            case "decline":
                if (c.conference) {
                    removeFromConference(e, peer);
                } else {
                    end(e, c);
                }
                break;
            case "hold":
                // A toggle: the calls screen sends the new value, the GSM receiver just asks.
                if (c.accepted) {
                    c.hold = !c.hold;
                    sendParticipant(e, c, "update");
                }
                break;
            default:
                // send_dtmf: the tones go to the peer; nothing changes here.
                break;
        }
    }

    private static synchronized void incomingUi(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "accept":
            case "decline":
            case "ignore":
                answer(e, peer(e, r.str("peer")), r.id, r.bool("withvideo"));
                break;
            case "hide":
                if (sRinging.isEmpty() && sIncomingUi) {
                    e.proxy("destroy", "vcallsincomingui", null);
                    sIncomingUi = false;
                }
                break;
            default:
                break;
        }
    }

    /** Answers the ringing call of peer: accept (as a video call if video), decline or ignore. */
    private static void answer(Engine e, String peer, String how, boolean video) {
        Call c = sRinging.remove(peer);
        if (c == null) {
            return;
        }
        e.send("vcallsincomingui", "destroy_element", Engine.obj("peer", peer));
        Notify.stop(e, "incoming_call");
        if (sRinging.isEmpty() && sIncomingUi) {
            // Clears the incoming screen as the current one, so the calls screen may show.
            e.proxy("destroy", "vcallsincomingui", null);
            sIncomingUi = false;
        }
        if (!"accept".equals(how)) {
            updateRecord(e, c, "decline".equals(how) ? STATE_DECLINED : STATE_UNANSWERED, "");
            pageState(e, peer);
            return;
        }
        c.video = video;
        c.accepted = true;
        c.start = System.currentTimeMillis();
        Notify.sound(e, "start_conversation");
        ensureCallsUi(e);
        holdOthers(e, c);
        sCalls.put(peer, c);
        sendParticipant(e, c, "create");
        sendParticipant(e, c, "update");
        CallRec rec = c.rec == null ? null : records(e).get(c.rec);
        if (rec != null) {
            rec.video = video;
        }
        updateRecord(e, c, STATE_ACTIVE, "");
        sendCallsState(e);
        e.proxy("show", "vcallsui", null);
        if (video) {
            showVideo(e, c);
        }
        pageState(e, peer);
    }

    /** Hangs up a one-to-one call. */
    private static void end(Engine e, Call c) {
        sCalls.remove(c.peer);
        if (c.videoUi) {
            e.proxy("destroy", "VCallUI", c.peer);
            c.videoUi = false;
        }
        e.send(participantTarget(c.peer), "destroy", Engine.obj("peer", c.peer, "inconference", false));
        if (c.accepted) {
            Notify.sound(e, "end_conversation");
            updateRecord(e, c, STATE_FINISHED, duration(c));
        } else if (c.rec != null) {
            updateRecord(e, c, STATE_BUSY, "");
        }
        sendCallsState(e);
        pageState(e, c.peer);
        tidy(e);
    }

    /** Puts the other answered calls on hold when c becomes the active one. */
    private static void holdOthers(Engine e, Call c) {
        for (Call other : sCalls.values()) {
            if (other != c && other.accepted && !other.hold) {
                other.hold = true;
                sendParticipant(e, other, "update");
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Video calls (VCallUI/<peer>)

    private static synchronized void videoCall(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        if (r.endPart.isEmpty()) {
            // VideoConferenceCallActivity closing with an empty vid.
            if ("hide".equals(r.id) && sVideoConference != null) {
                e.proxy("destroy", "VConferenceCallUI", null);
                sVideoConference = null;
            }
            return;
        }
        String peer = peer(e, r.endPart);
        Call c = sCalls.get(peer);
        if (c == null) {
            return;
        }
        switch (r.id) {
            case "show_videocall_ui":
                if (c.accepted) {
                    if (!c.video) {
                        c.video = true;
                        sendParticipant(e, c, "update");
                        sendCallsState(e);
                    }
                    showVideo(e, c);
                }
                break;
            case "get_video_mixer_id":
                if (c.mixer == 0) {
                    c.mixer = sNextMixer++;
                }
                e.send(videoTarget(peer), "video_mixer_id", Engine.obj("mixer_id", c.mixer));
                e.send(videoTarget(peer), "update", Engine.obj("microphone_muted", sMicrophoneMuted,
                        "speaker_muted", sSpeakerMuted));
                break;
            case "finish_call":
                end(e, c);
                break;
            case "hide":
                if (c.videoUi) {
                    e.proxy("destroy", "VCallUI", peer);
                    c.videoUi = false;
                    c.mixer = 0;
                }
                break;
            default:
                // self_video_resolution_changed, self_video_stopped: no one renders the frames.
                break;
        }
    }

    private static void showVideo(Engine e, Call c) {
        if (!c.videoUi) {
            e.proxy("create", "VCallUI", c.peer);
            c.videoUi = true;
        }
        // The flag asks the screen to start the own camera with it.
        e.send("VProxyService", "show", Engine.obj("target", "VCallUI", "extra", c.peer, "extra_flag", true));
    }

    private static String videoTarget(String peer) {
        return "belmedex::VCallUI/" + peer;
    }

    // ---------------------------------------------------------------------------------------------
    // Voice conference (vcallsparticipant with inconference) and its video screen

    /** Calls vid (a contact, or every member of a group chat) into the voice conference. */
    private static void conference(Engine e, String raw) {
        String vid = peer(e, raw);
        List<String> peers = new ArrayList<>();
        if (Social.isForum(vid)) {
            Social.Forum f = Social.forum(e, vid);
            if (f == null || !Social.canConference(f, e.self.vid())) {
                return;
            }
            for (Social.Member m : f.members) {
                if (m.joined) {
                    peers.add(m.vid);
                }
            }
            sConferenceChats.add(vid);
        } else {
            peers.add(vid);
        }
        ensureCallsUi(e);
        int before = sConference.size();
        for (String p : peers) {
            addToConference(e, p);
        }
        if (sConference.isEmpty()) {
            sConferenceChats.remove(vid);
            tidy(e);
            return;
        }
        if (sConference.size() > before) {
            // The peers called answer at once.
            ringBack(e, true);
        }
        sendCallsState(e);
        e.proxy("show", "vcallsui", null);
        if (Social.isForum(vid)) {
            pageState(e, vid);
        }
    }

    private static void addToConference(Engine e, String peer) {
        if (peer.equals(e.self.vid()) || sConference.containsKey(peer)) {
            return;
        }
        Call one = sCalls.get(peer);
        // Busy peers (ringing here or in the media conference) and unknown ones are refused.
        if (one == null && (inCall(peer) || Social.profile(e, peer) == null)) {
            return;
        }
        Call c = new Call();
        c.peer = peer;
        c.nick = Social.nick(e, peer);
        c.conference = true;
        c.accepted = true;
        c.hold = sConferenceHold;
        c.start = one != null && one.accepted ? one.start : System.currentTimeMillis();
        if (one != null && one.accepted) {
            c.rec = one.rec;
            c.video = one.video;
        }
        sConference.put(peer, c);
        sendParticipant(e, c, "create");
        sendParticipant(e, c, "update");
        if (one != null) {
            // The one-to-one call moves into the conference (added first, so the screen stays).
            sCalls.remove(peer);
            if (one.videoUi) {
                e.proxy("destroy", "VCallUI", peer);
            }
            e.send(participantTarget(peer), "destroy", Engine.obj("peer", peer, "inconference", false));
            if (!one.accepted && one.rec != null) {
                updateRecord(e, one, STATE_BUSY, "");
            }
        }
        if ("voice".equals(sVideoConference)) {
            e.send("VConferenceCallUI", "video_conference_peer_added", Engine.obj("peer_id", peer + "/video",
                    "peer_nick", c.nick));
        }
        pageState(e, peer);
    }

    private static void removeFromConference(Engine e, String peer) {
        Call c = sConference.get(peer);
        if (c == null) {
            return;
        }
        if (sConference.size() == 1) {
            leaveConference(e);
            return;
        }
        sConference.remove(peer);
        dropConferencePeer(e, c);
        sendCallsState(e);
    }

    private static void leaveConference(Engine e) {
        List<Call> all = new ArrayList<>(sConference.values());
        sConference.clear();
        if (!all.isEmpty()) {
            Notify.sound(e, "end_conversation");
        }
        for (Call c : all) {
            dropConferencePeer(e, c);
        }
        List<String> chats = new ArrayList<>(sConferenceChats);
        sConferenceChats.clear();
        sConferenceHold = false;
        if ("voice".equals(sVideoConference)) {
            closeVideoConference(e);
        }
        for (String chat : chats) {
            pageState(e, chat);
        }
        sendCallsState(e);
        tidy(e);
    }

    private static void dropConferencePeer(Engine e, Call c) {
        e.send(participantTarget(c.peer), "destroy", Engine.obj("peer", c.peer, "inconference", true));
        if (c.rec != null) {
            updateRecord(e, c, STATE_FINISHED, duration(c));
        }
        if ("voice".equals(sVideoConference)) {
            e.send("VConferenceCallUI", "video_conference_peer_removed", Engine.obj("peer_id", c.peer + "/video",
                    "peer_nick", c.nick));
        }
        pageState(e, c.peer);
    }

    /** Opens the video screen of the voice conference or of the media conference. */
    private static void showVideoConference(Engine e, String kind) {
        if (sVideoConference == null) {
            // No selector: VideoConferenceCallActivity looks the model up without one.
            e.proxy("create", "VConferenceCallUI", null);
            sVideoConferenceMixer = 0;
        }
        sVideoConference = kind;
        e.proxy("show", "VConferenceCallUI", null);
    }

    private static void closeVideoConference(Engine e) {
        e.send("VConferenceCallUI", "conference_leave", null);
        e.proxy("destroy", "VConferenceCallUI", null);
        sVideoConference = null;
    }

    /** The conference the video screen should show: the voice one first, else the media one. */
    private static String runningConference() {
        return !sConference.isEmpty() ? "voice" : sMedia != null ? "media" : null;
    }

    private static synchronized void videoConference(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "show_videoconference_ui": {
                String kind = runningConference();
                if (kind != null) {
                    showVideoConference(e, kind);
                }
                break;
            }
            case "get_video_mixer_id":
                if (sVideoConference != null) {
                    if (sVideoConferenceMixer == 0) {
                        sVideoConferenceMixer = sNextMixer++;
                    }
                    e.send("VConferenceCallUI", "video_mixer_id", Engine.obj("mixer_id", sVideoConferenceMixer));
                    e.send("VConferenceCallUI", "update", Engine.obj("microphone_muted", sMicrophoneMuted,
                            "speaker_muted", sSpeakerMuted));
                }
                break;
            case "get_video_conference_peers_list":
                if ("voice".equals(sVideoConference)) {
                    for (Call c : sConference.values()) {
                        e.send("VConferenceCallUI", "video_conference_peer_added", Engine.obj("peer_id",
                                c.peer + "/video", "peer_nick", c.nick));
                    }
                } else if ("media".equals(sVideoConference) && sMedia != null) {
                    for (Map.Entry<String, Integer> p : sMedia.states.entrySet()) {
                        if (p.getValue() == MC_ACTIVE && !p.getKey().equals(e.self.vid())) {
                            e.send("VConferenceCallUI", "video_conference_peer_added", Engine.obj("peer_id",
                                    p.getKey() + "/video", "peer_nick", Social.nick(e, p.getKey())));
                        }
                    }
                }
                break;
            case "conference_leave":
                if ("media".equals(sVideoConference)) {
                    leaveMedia(e);
                } else if ("voice".equals(sVideoConference)) {
                    leaveConference(e);
                }
                break;
            default:
                // self_video_resolution_changed, self_video_stopped.
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Group media conference (vmediaconferenceui, vmediaconferenceparticipant)

    private static void openMedia(Engine e, String chat) {
        Social.Forum f = Social.isForum(chat) ? Social.forum(e, chat) : null;
        Social.Member me = Social.member(f, e.self.vid());
        if (f == null || me == null || !mediaConferenceRunning(chat) && !Social.canConference(f, me.vid)) {
            return;
        }
        if (sMedia == null || !sMedia.chat.equals(chat)) {
            if (sMedia != null) {
                leaveMedia(e);
            }
            Media m = new Media();
            m.chat = chat;
            m.id = "mc_" + Social.id(chat);
            m.title = f.name;
            m.start = System.currentTimeMillis();
            m.moderator = Social.isModerator(f, e.self.vid());
            m.self = Social.canConference(f, me.vid) ? MC_ACTIVE : MC_PASSIVE;
            for (Social.Member member : f.members) {
                if (member.joined) {
                    m.states.put(member.vid, member == me ? m.self : member.vid.equals(sMediaStarted.get(chat)) ? MC_ACTIVE : MC_PASSIVE);
                }
            }
            sMedia = m;
            Notify.sound(e, "start_conversation");
            e.proxy("create", "vmediaconferenceui", null);
            sendMediaState(e);
            for (String vid : m.states.keySet()) {
                sendMediaParticipant(e, vid, "create");
            }
            pageState(e, chat);
        }
        ensureCallsUi(e);
        sendCallsState(e);
        e.proxy("show", "vcallsui", null);
    }

    private static void leaveMedia(Engine e) {
        Media m = sMedia;
        if (m == null) {
            return;
        }
        sMedia = null;
        Notify.sound(e, "end_conversation");
        if ("media".equals(sVideoConference)) {
            closeVideoConference(e);
        }
        e.proxy("destroy", "vmediaconferenceui", null);
        pageState(e, m.chat);
        tidy(e);
    }

    private static void sendMediaState(Engine e) {
        Media m = sMedia;
        e.send("vmediaconferenceui", "update", Engine.obj("title", m.title, "conference_id", m.id,
                "start_time", m.start, "self_state", m.self, "status", m.hold ? MC_PASSIVE : MC_ACTIVE,
                "hold", m.hold, "is_moderator", m.moderator));
    }

    private static void sendMediaParticipant(Engine e, String vid, String id) {
        Media m = sMedia;
        Social.Forum f = Social.forum(e, m.chat);
        int state = m.states.get(vid);
        boolean moderator = Social.isModerator(f, vid);
        e.send("belmedex::vmediaconferenceparticipant/" + vid, id, Engine.obj("id", vid, "user", vid,
                "session_id", m.id, "conference_id", m.id, "display_name", Social.nick(e, vid),
                "display_state", state == MC_ACTIVE ? "on air" : state == MC_REQUESTED ? "requesting" : "listening",
                "state", state, "active", state == MC_ACTIVE, "is_moderator", moderator,
                "is_moderator_of_the_conference", moderator, "is_owner", f != null && vid.equals(f.owner)));
    }

    private static synchronized void mediaConference(Engine e, Engine.Request r) {
        Media m = sMedia;
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "toggle_self_state":
                if (m == null) {
                    break;
                }
                if (m.self == MC_ACTIVE || m.self == MC_REQUESTED) {
                    m.self = MC_PASSIVE;
                } else {
                    m.self = Social.canConference(Social.forum(e, m.chat), e.self.vid()) ? MC_ACTIVE : MC_REQUESTED;
                }
                m.states.put(e.self.vid(), m.self);
                sendMediaState(e);
                sendMediaParticipant(e, e.self.vid(), "update");
                break;
            case "toggle_hold":
                if (m != null) {
                    m.hold = !m.hold;
                    sendMediaState(e);
                }
                break;
            case "conference_leave":
                leaveMedia(e);
                break;
            case "show_videoconference_ui": {
                // Also sent by the voice conference's video button.
                String kind = runningConference();
                if (kind != null) {
                    showVideoConference(e, kind);
                }
                break;
            }
            default:
                break;
        }
    }

    private static synchronized void mediaParticipant(Engine e, Engine.Request r) {
        Media m = sMedia;
        if (e.self == null || m == null || !m.moderator) {
            return;
        }
        String vid = peer(e, r.endPart);
        if (!m.states.containsKey(vid)) {
            return;
        }
        switch (r.id) {
            case "set_active":
                m.states.put(vid, r.bool("active") ? MC_ACTIVE : MC_PASSIVE);
                sendMediaParticipant(e, vid, "update");
                if (vid.equals(e.self.vid())) {
                    m.self = m.states.get(vid);
                    sendMediaState(e);
                }
                if ("media".equals(sVideoConference)) {
                    e.send("VConferenceCallUI", r.bool("active") ? "video_conference_peer_added"
                            : "video_conference_peer_removed", Engine.obj("peer_id", vid + "/video", "peer_nick", Social.nick(e, vid)));
                }
                break;
            case "remove_from_conference":
                if (vid.equals(e.self.vid())) {
                    leaveMedia(e);
                } else {
                    m.states.remove(vid);
                    e.send("belmedex::vmediaconferenceparticipant/" + vid, "destroy", Engine.obj("id", vid));
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The calls screen

    private static void ensureCallsUi(Engine e) {
        if (!sCallsUi) {
            // A second create would replace VCalls with an empty one, so it is created once.
            e.proxy("create", "vcallsui", null);
            sCallsUi = true;
        }
    }

    /** Nothing left: no calls, no conference, no media conference. */
    private static boolean idle() {
        return sCalls.isEmpty() && sConference.isEmpty() && sMedia == null;
    }

    /** Closes the calls screen and drops its model once nothing is left. */
    private static void tidy(Engine e) {
        if (idle() && sCallsUi) {
            e.proxy("destroy", "vcallsui", null);
            sCallsUi = false;
            sConferenceHold = false;
        }
    }

    private static void sendCallsState(Engine e) {
        if (!sCallsUi) {
            return;
        }
        boolean video = false;
        for (Call c : sCalls.values()) {
            video |= c.accepted && c.video;
        }
        e.send("vcallsui", "update", Engine.obj("conference_hold", sConferenceHold, "withvideo", video,
                "conference_status", sConference.isEmpty() ? 0 : 1,
                "conference_msg", sConference.isEmpty() ? "" : "Conference, " + sConference.size() + " participants",
                "voice_mode", sVoice, "speaker", sSpeaker, "microphone_muted", sMicrophoneMuted,
                "speaker_muted", sSpeakerMuted));
    }

    private static void sendMutes(Engine e) {
        sendCallsState(e);
        for (Call c : sCalls.values()) {
            if (c.videoUi) {
                e.send(videoTarget(c.peer), "update", Engine.obj("microphone_muted", sMicrophoneMuted,
                        "speaker_muted", sSpeakerMuted));
            }
        }
        if (sVideoConference != null) {
            e.send("VConferenceCallUI", "update", Engine.obj("microphone_muted", sMicrophoneMuted,
                    "speaker_muted", sSpeakerMuted));
        }
    }

    private static String participantTarget(String peer) {
        return "belmedex::vcallsparticipant/" + peer;
    }

    private static void sendParticipant(Engine e, Call c, String id) {
        if ("create".equals(id)) {
            e.send(participantTarget(c.peer), "create", Engine.obj("peer", c.peer, "inconference", c.conference));
            return;
        }
        String status = c.outcome != null ? c.outcome : c.accepted ? "Connected" : "Calling...";
        e.send(participantTarget(c.peer), "update", Engine.obj("peer", c.peer, "inconference", c.conference,
                "status", status, "duration", duration(c), "user_id", Social.id(c.peer), "nick", c.nick,
                "active", c.accepted && !c.hold, "accepted", c.accepted, "recording", false, "hold", c.hold,
                "peer_hold", false, "incoming", c.incoming, "finish_enabled", true, "withvideo", c.video,
                "direct_tunnel", false, "start_time", c.accepted ? c.start : 0L));
    }

    private static String duration(Call c) {
        if (!c.accepted) {
            return "";
        }
        long s = Math.max(0, (System.currentTimeMillis() - c.start) / 1000);
        return s >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    // ---------------------------------------------------------------------------------------------
    // Peers and chats

    /**
     * The full lower-case id the app uses for a call peer: a profile's vid, a group chat's vid, or
     * phone:<number>@<domain> for a number that is not a profile's login.
     */
    static String peer(Engine e, String raw) {
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int colon = s.indexOf(':');
        String proto = colon >= 0 ? s.substring(0, colon) : "belmedex";
        String rest = colon >= 0 ? s.substring(colon + 1) : s;
        Store.Profile p = "belmedex".equals(proto) ? e.store.profile(rest) : null;
        if (p != null) {
            return p.vid();
        }
        int at = rest.indexOf('@');
        String login = at >= 0 ? rest.substring(0, at) : rest;
        String domain = at >= 0 ? rest.substring(at + 1) : e.self.domain;
        if (!Social.FORUM.equals(proto) && login.matches("\\+?[0-9*#]+")) {
            proto = "phone";
        }
        return proto + ":" + login + "@" + domain;
    }

    /** Whether peer is ringing here, in the voice conference or in the media conference. */
    private static boolean inCall(String peer) {
        return sRinging.containsKey(peer) || sConference.containsKey(peer)
                || sMedia != null && sMedia.states.containsKey(peer);
    }

    /** Sends the chat page its calling state (the rest as ChatFlow sends it) and the contact. */
    private static void pageState(Engine e, String vid) {
        Social.Contact c = Social.myBook(e).contacts.get(vid);
        if (c == null) {
            return;
        }
        e.send(ChatFlow.pageTarget(vid), "update", Engine.obj("presentation_mode", c.hideDeleted ? 0x200 : 0,
                "history_mode", false, "calling_mode", callingMode(vid),
                "is_media_conference_running", mediaConferenceRunning(vid),
                "peer_typing", false, "is_last_seen_visible", false));
        ContactsFlow.sendContact(e, vid);
    }

    // ---------------------------------------------------------------------------------------------
    // Call records

    private static Map<String, CallRec> records(Engine e) {
        if (sRecords == null || !e.store.root.equals(sRecordsRoot)) {
            sRecords = e.store.read("calls/records.json", new TypeToken<LinkedHashMap<String, CallRec>>() {}.getType(),
                    new LinkedHashMap<String, CallRec>());
            sRecordsRoot = e.store.root;
        }
        return sRecords;
    }

    /** Whether the record belongs to a call that is still going on in this engine. */
    private static boolean live(String guid) {
        for (Map<String, Call> calls : java.util.Arrays.asList(sCalls, sRinging, sConference)) {
            for (Call c : calls.values()) {
                if (guid.equals(c.rec)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores a VCallRecord from one side of a call to the other in their chat and shows it; null
     * when the peer has no chat (an unknown id).
     */
    private static String postRecord(Engine e, String from, String to, boolean video, int state) {
        String me = e.self.vid();
        String peer = from.equals(me) ? to : from;
        if (Social.profile(e, peer) == null && !peer.startsWith("phone:")) {
            return null;
        }
        if (!Social.myBook(e).contacts.containsKey(peer)) {
            ContactsFlow.add(e, peer, Social.NOT_IN_LIST_GROUP);
        }
        Social.Rec rec = Social.post(e, from, to, "VCallRecord", ChatFlow.fromText(video ? "Video call" : "Call"), null);
        CallRec c = new CallRec();
        c.state = state;
        c.video = video;
        records(e).put(rec.guid, c);
        e.store.write("calls/records.json", records(e));
        // The call is known as live only once its record guid is set, so this_resource is sent
        // true by the caller's next update of the record.
        JsonObject w = Social.record(e, rec, me);
        addRecordFields(e, rec.guid, w);
        w.addProperty("this_resource", true);
        e.send(ChatFlow.historyTarget(peer), "add_record", Engine.obj("record", w));
        e.send("vcontactlist", "update_last_rec", Engine.obj("vid", peer, "last_history_rec", w));
        return rec.guid;
    }

    /** Sets the state (and duration) of a call's record and shows the change. */
    private static void updateRecord(Engine e, Call call, int state, String duration) {
        if (call.rec == null) {
            return;
        }
        CallRec c = records(e).get(call.rec);
        if (c == null) {
            return;
        }
        c.state = state;
        c.duration = duration;
        e.store.write("calls/records.json", records(e));
        String me = e.self.vid();
        Social.Conv conv = Social.conv(e, me, call.peer);
        Social.Rec rec = Social.find(conv, call.rec);
        if (rec == null) {
            return;
        }
        JsonObject w = Social.record(e, rec, me, conv.recs);
        addRecordFields(e, rec.guid, w);
        e.send(ChatFlow.historyTarget(call.peer), "update_record", Engine.obj("record", w));
        if (conv.recs.get(conv.recs.size() - 1) == rec) {
            e.send("vcontactlist", "update_last_rec", Engine.obj("vid", call.peer, "last_history_rec", w));
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sCalls.clear();
        sConference.clear();
        sRinging.clear();
        sConferenceChats.clear();
        sMedia = null;
        sMediaStarted.clear();
        sCallsUi = false;
        sIncomingUi = false;
        sVideoConference = null;
        sVideoConferenceMixer = 0;
        sNextMixer = 1;
        sConferenceHold = false;
        sMicrophoneMuted = false;
        sSpeakerMuted = false;
        sSpeaker = false;
        sVoice = "normal";
        sRecords = null;
        sRecordsRoot = null;
    }
}
