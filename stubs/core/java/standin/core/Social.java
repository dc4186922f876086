/*
 * Part of the engine stand-in (see Engine): the social state of the profiles on this machine, kept
 * in the Store. Each profile has a contact book (groups and contacts with their per-contact
 * settings), group chats are shared by their members, and the messages of a conversation are kept
 * once for both sides, so that the other profile sees them when it opens.
 */
package standin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Social {

    /** The protocol word of a group chat vid (model/VID.isForum). */
    static final String FORUM = "vipolef";
    /** The user group every profile starts with (guid 256 cannot be removed). */
    static final String DEFAULT_GROUP = "256";
    /** Special groups (VContactList.GroupItem): group chats, and contacts that are not in the list. */
    static final String CHATS_GROUP = "0";
    static final String NOT_IN_LIST_GROUP = "2";

    /** Per-contact write permission of a group chat member (PermissionToSendMessagesDialog). */
    static final int WRITE_DEFAULT = 2048;
    static final int WRITE_GRANTED = 4096;
    static final int WRITE_DENIED = 8192;

    static final class Group {
        String guid;
        String name;
    }

    /** A contact (a profile or a group chat) in one profile's book, with that profile's settings for it. */
    static final class Contact {
        String vid;
        String group;
        String nick;
        JsonElement customName;
        JsonElement customVcard;
        int visibility;
        boolean blacklist;
        boolean directTunnel;
        int notificationMode;
        boolean burning;
        int burningPeriod;
        boolean globalBurning;
        int globalBurningPeriod;
        boolean readConfirmation = true;
        boolean hidden;
        String hiddenCode;
        int forceStatus;
        boolean forceStatusEnabled;
        boolean inRecent = true;
        int clearedSeq;
        boolean hideDeleted;
        /** This profile's answer to the contact's authorization request (Const.AuthStatuses: 4 granted). */
        int selfAuth;
        /** The contact's answer to this profile's request (the contact's selfAuth for this profile). */
        int peerAuth;
        boolean stickNotification;
    }

    /** One profile's contact list. */
    static final class Book {
        List<Group> groups = new ArrayList<>();
        Map<String, Contact> contacts = new LinkedHashMap<>();
        int visibility;
    }

    static final class Member {
        String vid;
        boolean moderator;
        boolean canConference;
        int write;
        String invitedBy;
        long invited;
        boolean joined = true;
    }

    /** A group chat, shared by its members. */
    static final class Forum {
        String vid;
        String name;
        String owner;
        long created;
        List<Member> members = new ArrayList<>();
        int writePermission;
        int whoCanSee;
        boolean inviteEnabled = true;
        boolean inviteByModerOnly;
        int mediaconfMode;
        boolean hideOldHistory;
    }

    static final class Item {
        String data;
        int type;

        Item(String data, int type) {
            this.data = data;
            this.type = type;
        }
    }

    static final class FileRef {
        String guid;
        String name;
        String path;
        long size;
        /** The picture's width and height (0 when the file is no picture), measured once as it is sent. */
        int width;
        int height;
    }

    /** One stored message (a history record as the engine keeps it). */
    static final class Rec {
        String guid;
        String type;
        String createdBy;
        String receiver;
        boolean forum;
        long time;
        List<Item> content = new ArrayList<>();
        List<FileRef> files = new ArrayList<>();
        boolean deleted;
        long updated;
        String updater;
        int seqnum;
        Map<String, Long> readers = new LinkedHashMap<>();
        int answer;
        boolean answered;
        /** Auto-delete period (minutes) the record was sent with, and SystemClock.elapsedRealtime of its end. */
        int burnMinutes;
        long burnAt;
        /** Sent by a contact the receiver blocks: the receiver never gets it. */
        boolean blocked;
        /** Readers that sent the writer no read confirmation. */
        List<String> readSilently = new ArrayList<>();
        /** 5: held back, as the receiver takes messages only from contacts it authorized. */
        int error;
        /** Of a VAuthRecord: Const.AuthStatuses code (1 request, 2 declined, 4 accepted) and message. */
        int authCode;
        String authMsg;
    }

    /** The messages of one conversation. */
    static final class Conv {
        int seq;
        List<Rec> recs = new ArrayList<>();
    }

    private static final Map<String, List<Engine.Handler>> OTHERS = new HashMap<>();

    private Social() {
    }

    // ---------------------------------------------------------------------------------------------
    // Targets shared with other handlers

    /**
     * Lets another handler answer the ids of a target key that this stand-in registers (VContact,
     * VContactPage, VHistoryView, vcontactlist, vuserinfoview, VSecurity, VContactInfo) and does not
     * answer itself. Each added handler gets every such request and ignores the ids it does not know.
     */
    static void alsoAnswer(String key, Engine.Handler handler) {
        List<Engine.Handler> handlers = OTHERS.get(key);
        if (handlers == null) {
            handlers = new ArrayList<>();
            OTHERS.put(key, handlers);
        }
        // Each engine start registers again; a handler (one instance per lambda or method
        // reference site) is kept once, else every restart would answer a request once more.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /** Hands the request to every handler added for its key with alsoAnswer. */
    static void passOn(Engine e, Engine.Request r) throws Exception {
        List<Engine.Handler> handlers = OTHERS.get(r.key);
        if (handlers != null) {
            for (Engine.Handler handler : handlers) {
                handler.handle(e, r);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Vids

    static boolean isForum(String vid) {
        return vid != null && vid.startsWith(FORUM + ":");
    }

    /** The full lower-case vid for a vid, an id (login@domain) or a bare login of a profile. */
    static String vid(Engine e, String any) {
        String s = any == null ? "" : any.trim().toLowerCase();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        if (s.indexOf(':') >= 0) {
            return s;
        }
        Store.Profile p = e.store.profile(s);
        return p != null ? p.vid() : "belmedex:" + s;
    }

    /** login@domain of a vid. */
    static String id(String vid) {
        int colon = vid.indexOf(':');
        return colon >= 0 ? vid.substring(colon + 1) : vid;
    }

    static Store.Profile profile(Engine e, String vid) {
        return isForum(vid) ? null : e.store.profile(id(vid));
    }

    static String nick(Engine e, String vid) {
        if (isForum(vid)) {
            Forum f = forum(e, vid);
            return f == null ? id(vid) : f.name;
        }
        if (vid.startsWith("phone:")) {
            return id(vid).split("@")[0];
        }
        Store.Profile p = profile(e, vid);
        return p == null ? id(vid) : p.nick;
    }

    // ---------------------------------------------------------------------------------------------
    // Books

    static Book book(Engine e, String vid) {
        Book b = e.store.read("social/" + id(vid) + ".json", Book.class, null);
        if (b == null) {
            b = new Book();
        }
        if (b.groups.isEmpty()) {
            Group g = new Group();
            g.guid = DEFAULT_GROUP;
            g.name = "Contacts";
            b.groups.add(g);
        }
        return b;
    }

    static void saveBook(Engine e, String vid, Book b) {
        e.store.write("social/" + id(vid) + ".json", b);
    }

    /** The contact list of the opened profile. */
    static Book myBook(Engine e) {
        return book(e, e.self.vid());
    }

    static void saveMyBook(Engine e, Book b) {
        saveBook(e, e.self.vid(), b);
    }

    /** Adds vid to owner's book in the given group unless it is there; true if it was added. */
    static boolean addToBook(Engine e, String ownerVid, String vid, String group) {
        Book b = book(e, ownerVid);
        if (b.contacts.containsKey(vid)) {
            return false;
        }
        Contact c = new Contact();
        c.vid = vid;
        c.group = group;
        b.contacts.put(vid, c);
        saveBook(e, ownerVid, b);
        return true;
    }

    static String groupName(Book b, String guid) {
        for (Group g : b.groups) {
            if (g.guid.equals(guid)) {
                return g.name;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Group chats

    static Map<String, Forum> forums(Engine e) {
        return e.store.read("forums.json", new TypeToken<LinkedHashMap<String, Forum>>() {}.getType(),
                new LinkedHashMap<String, Forum>());
    }

    static void saveForums(Engine e, Map<String, Forum> forums) {
        e.store.write("forums.json", forums);
    }

    static Forum forum(Engine e, String vid) {
        return forums(e).get(vid);
    }

    static void saveForum(Engine e, Forum f) {
        Map<String, Forum> all = forums(e);
        all.put(f.vid, f);
        saveForums(e, all);
    }

    static Member member(Forum f, String vid) {
        if (f != null) {
            for (Member m : f.members) {
                if (m.vid.equals(vid)) {
                    return m;
                }
            }
        }
        return null;
    }

    static boolean isModerator(Forum f, String vid) {
        Member m = member(f, vid);
        return m != null && (m.moderator || vid.equals(f.owner));
    }

    /** Whether vid may write into the chat: the member's own permission, else the chat's rule. */
    static boolean canWrite(Forum f, String vid) {
        Member m = member(f, vid);
        if (m == null) {
            return false;
        }
        if (m.write == WRITE_DENIED) {
            return false;
        }
        if (m.write == WRITE_GRANTED || isModerator(f, vid)) {
            return true;
        }
        return f.writePermission != 1;
    }

    /** Whether vid may start a conference of the chat: any member (0), selected members (1), moderators (2). */
    static boolean canConference(Forum f, String vid) {
        Member m = member(f, vid);
        return m != null && (f.mediaconfMode == 0 || isModerator(f, vid) || f.mediaconfMode == 1 && m.canConference);
    }

    /** Whether viewerVid sees who read r: in a group chat limited to moderators (1), only they do. */
    static boolean seesReads(Engine e, Rec r, String viewerVid) {
        Forum f = r.forum ? forum(e, r.receiver) : null;
        return f == null || f.whoCanSee != 1 || isModerator(f, viewerVid);
    }

    // ---------------------------------------------------------------------------------------------
    // Conversations

    /** The storage key of the conversation between self and peer (or of the group chat peer). */
    static String convKey(String selfVid, String peerVid) {
        if (isForum(peerVid)) {
            return "forum_" + id(peerVid);
        }
        String a = id(selfVid);
        String b = id(peerVid);
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }

    static Conv conv(Engine e, String selfVid, String peerVid) {
        Conv c = e.store.read("history/" + convKey(selfVid, peerVid) + ".json", Conv.class, new Conv());
        // Records whose auto-delete time came are gone for both sides.
        long now = android.os.SystemClock.elapsedRealtime();
        List<Rec> burnt = new ArrayList<>();
        for (Rec r : c.recs) {
            if (r.burnAt > 0 && r.burnAt <= now) {
                burnt.add(r);
            }
        }
        if (!burnt.isEmpty()) {
            c.recs.removeAll(burnt);
            saveConv(e, selfVid, peerVid, c);
        }
        return c;
    }

    static void saveConv(Engine e, String selfVid, String peerVid, Conv c) {
        e.store.write("history/" + convKey(selfVid, peerVid) + ".json", c);
    }

    /**
     * The records of the conversation that self still sees (not cleared by self; in a group chat
     * that hides old history, none from before self was invited).
     */
    static List<Rec> records(Engine e, String selfVid, String peerVid) {
        Contact c = book(e, selfVid).contacts.get(peerVid);
        int cleared = c == null ? 0 : c.clearedSeq;
        Forum f = isForum(peerVid) ? forum(e, peerVid) : null;
        Member m = f != null && f.hideOldHistory ? member(f, selfVid) : null;
        long from = m == null ? 0 : m.invited;
        List<Rec> out = new ArrayList<>();
        for (Rec r : conv(e, selfVid, peerVid).recs) {
            if (r.seqnum > cleared && r.time >= from && (!r.blocked && r.error != 5 || r.createdBy.equals(selfVid))) {
                out.add(r);
            }
        }
        return out;
    }

    static Rec find(Conv c, String guid) {
        for (Rec r : c.recs) {
            if (r.guid.equals(guid)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Stores a new message from fromVid to toVid and returns it. A one-to-one receiver that does
     * not have the sender in its book gets the sender in its not-in-list group.
     */
    static Rec post(Engine e, String fromVid, String toVid, String type, List<Item> content, List<FileRef> files) {
        return post(e, fromVid, toVid, type, content, files, r -> { });
    }

    /** As post, with the caller's own fields (fill) set on the record before it is stored. */
    static Rec post(Engine e, String fromVid, String toVid, String type, List<Item> content, List<FileRef> files,
            java.util.function.Consumer<Rec> fill) {
        Conv c = conv(e, fromVid, toVid);
        Rec r = new Rec();
        r.guid = UUID.randomUUID().toString();
        r.type = type;
        r.createdBy = fromVid;
        r.receiver = toVid;
        r.forum = isForum(toVid);
        r.time = System.currentTimeMillis();
        if (content != null) {
            r.content.addAll(content);
        }
        if (files != null) {
            r.files.addAll(files);
        }
        r.seqnum = ++c.seq;
        r.readers.put(fromVid, r.time);
        r.burnMinutes = burnMinutes(e, fromVid, toVid);
        if (r.burnMinutes > 0) {
            r.burnAt = android.os.SystemClock.elapsedRealtime() + r.burnMinutes * 60000L;
            ChatFlow.burnLater(fromVid, toVid, r.burnMinutes * 60000L);
        }
        r.blocked = !r.forum && blocks(e, toVid, fromVid);
        fill.accept(r);
        c.recs.add(r);
        saveConv(e, fromVid, toVid, c);
        if (!r.forum) {
            addToBook(e, toVid, fromVid, NOT_IN_LIST_GROUP);
        }
        return r;
    }

    /** Whether ownerVid blocks vid (its messages and calls do not reach ownerVid). */
    static boolean blocks(Engine e, String ownerVid, String vid) {
        Contact c = book(e, ownerVid).contacts.get(vid);
        return c != null && c.blacklist;
    }

    /** The auto-delete period (minutes, 0 for none) of what fromVid sends to toVid: its account's rule, else the chat's. */
    static int burnMinutes(Engine e, String fromVid, String toVid) {
        AccountFlow.Account a = AccountFlow.account(e, id(fromVid));
        if (a.forceBurningMode != 0) {
            return a.forceBurningMode == 1 ? a.burningModePeriod : 0;
        }
        Contact c = book(e, fromVid).contacts.get(toVid);
        return c == null ? 0 : c.burning ? c.burningPeriod : c.globalBurning ? c.globalBurningPeriod : 0;
    }

    /** Whether readerVid confirms reading to the writer of the chat with peerVid: its account's rule, else the contact's. */
    static boolean confirmsReading(Engine e, String readerVid, String peerVid) {
        int mode = AccountFlow.account(e, id(readerVid)).readConfirmationMode;
        Contact c = book(e, readerVid).contacts.get(peerVid);
        return mode == 2 || mode == 0 && (c == null || c.readConfirmation);
    }

    /** Marks every message of the conversation that others wrote as read by self; returns how many. */
    static int markRead(Engine e, String selfVid, String peerVid) {
        Conv c = conv(e, selfVid, peerVid);
        int n = 0;
        long now = System.currentTimeMillis();
        boolean confirm = confirmsReading(e, selfVid, peerVid);
        for (Rec r : c.recs) {
            if (!r.createdBy.equals(selfVid) && !r.readers.containsKey(selfVid) && !r.readSilently.contains(selfVid)
                    && r.error != 5) {
                if (confirm) {
                    r.readers.put(selfVid, now);
                } else {
                    r.readSilently.add(selfVid);
                }
                n++;
            }
        }
        if (n > 0) {
            saveConv(e, selfVid, peerVid, c);
        }
        return n;
    }

    /** {incoming messages, incoming messages read} of the conversation for self. */
    static int[] counts(Engine e, String selfVid, String peerVid) {
        int rx = 0;
        int read = 0;
        for (Rec r : records(e, selfVid, peerVid)) {
            if (!r.createdBy.equals(selfVid)) {
                rx++;
                if (r.readers.containsKey(selfVid) || r.readSilently.contains(selfVid)) {
                    read++;
                }
            }
        }
        return new int[]{rx, read};
    }

    /** How many people other than the writer should read a message of this conversation. */
    static int expectedReaders(Engine e, Rec r) {
        if (!r.forum) {
            return 1;
        }
        Forum f = forum(e, r.receiver);
        return f == null ? 0 : Math.max(0, f.members.size() - 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Wire forms

    static long day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static JsonArray items(List<Item> items) {
        JsonArray a = new JsonArray();
        for (Item i : items) {
            a.add(Engine.obj("data", i.data, "type", i.type));
        }
        return a;
    }

    /** A VHistoryRecord as viewerVid sees it (only fields the model reads, never its static ones). */
    static JsonObject record(Engine e, Rec r, String viewerVid) {
        if (r.createdBy.equals(viewerVid)) {
            return record(e, r, viewerVid, new ArrayList<Rec>());
        }
        return record(e, r, viewerVid, conv(e, viewerVid, r.forum ? r.receiver : r.createdBy).recs);
    }

    /** The same, with all the records of r's conversation at hand. */
    static JsonObject record(Engine e, Rec r, String viewerVid, List<Rec> all) {
        boolean own = r.createdBy.equals(viewerVid);
        int readersOther = 0;
        boolean reads = seesReads(e, r, viewerVid);
        for (String reader : r.readers.keySet()) {
            if (!reader.equals(r.createdBy) && reads) {
                readersOther++;
            }
        }
        int rxSeq = 0;
        if (!own) {
            for (Rec x : all) {
                if (!x.createdBy.equals(viewerVid)) {
                    rxSeq++;
                }
                if (x.guid.equals(r.guid)) {
                    break;
                }
            }
        }
        JsonArray files = new JsonArray();
        for (FileRef f : r.files) {
            files.add(FilesFlow.transfer(e, viewerVid, r, f));
        }
        JsonObject o = Engine.obj("guid", r.guid, "type", r.type, "datetime", r.time, "date", day(r.time),
                "content", items(r.deleted ? new ArrayList<Item>() : r.content),
                "text", items(r.deleted ? new ArrayList<Item>() : r.content),
                "files", files, "created_by", r.createdBy, "receiver", r.receiver,
                "vid", own ? r.receiver : r.createdBy,
                "incoming", !own, "sent", true, "deleted", r.deleted, "seqnum", r.seqnum, "rx_seqnum", rxSeq,
                "peer_read", readersOther > 0, "peer_read_count", readersOther,
                "peer_read_expected", expectedReaders(e, r), "receiver_is_group_chat", r.forum,
                "answer", r.answer, "answered", r.answered, "this_session", own);
        if (r.burnMinutes > 0) {
            o.addProperty("burning_enabled", true);
            o.addProperty("burning_time", r.time / 1000 + r.burnMinutes * 60L);
        }
        if (r.updated > 0) {
            o.addProperty("updated_time", r.updated);
            o.addProperty("updater", r.updater);
        }
        if ("VPasswordRecord".equals(r.type)) {
            PasswordsFlow.addSharedFields(e, r.guid, o);
        }
        if ("VCallRecord".equals(r.type)) {
            Calls.addRecordFields(e, r.guid, o);
        }
        if (r.error != 0) {
            o.addProperty("error", r.error);
        }
        if ("VAuthRecord".equals(r.type)) {
            Contact c = book(e, viewerVid).contacts.get(own ? r.receiver : r.createdBy);
            o.addProperty("auth_code", r.authCode);
            o.addProperty("auth_msg", r.authMsg);
            o.addProperty("self_auth", c == null ? 0 : c.selfAuth);
        }
        return o;
    }

    static JsonObject forumUser(Engine e, Forum f, Member m, String viewerVid) {
        boolean viewerOwner = viewerVid.equals(f.owner);
        boolean viewerModerator = isModerator(f, viewerVid);
        boolean creator = m.vid.equals(f.owner);
        boolean self = m.vid.equals(viewerVid);
        int menu = creator ? 2 : m.invitedBy != null ? 4 : 0;
        if (!self) {
            menu |= 0x10 | 8;
            if (!m.joined && (viewerModerator || f.inviteEnabled && !f.inviteByModerOnly)) {
                menu |= 0x20;
            }
            if (viewerModerator && !creator) {
                menu |= 0x400 | 0x100;
            }
            if (viewerOwner) {
                menu |= 0x40 | 0x200;
            }
        }
        return Engine.obj("userId", id(m.vid), "vid", m.vid, "nickname", nick(e, m.vid), "menu_items", menu,
                "show_conference_in_menu", false, "can_start_a_conference", m.canConference || m.moderator,
                "is_moderator", m.moderator || creator, "invited_by", m.invitedBy,
                "invitation_time", m.invited > 0 ? m.invited : null, "write_permission", m.write,
                "is_forum_creator", creator, "is_joined", m.joined, "forum_created_time", f.created);
    }

    /** Whether a contact is shown now: hidden contacts only while their code was entered. */
    static boolean shown(Contact c, String shownCode) {
        return !c.hidden || (shownCode != null && shownCode.equals(c.hiddenCode));
    }

    /** A VContactList.ContactItem of contact c as ownerVid sees it. */
    static JsonObject contactItem(Engine e, String ownerVid, Contact c, String shownCode) {
        Rec last = null;
        for (Rec r : records(e, ownerVid, c.vid)) {
            last = r;
        }
        int[] counts = counts(e, ownerVid, c.vid);
        JsonObject o = Engine.obj("vid", c.vid, "hash", StartFlow.md5(c.vid), "login", id(c.vid).split("@")[0],
                "visibility", c.visibility, "self_auth", c.selfAuth, "peer_auth", c.peerAuth,
                "direct_tunnel", c.directTunnel, "blacklist", c.blacklist, "notification_mode", c.notificationMode,
                "notify_code", counts[0] > counts[1] ? 1 : 0, "force_status", c.forceStatus,
                "force_status_enabled", c.forceStatusEnabled, "is_read_confirmation_enabled", c.readConfirmation,
                "stick_personal_notification", c.stickNotification,
                "is_visible_in_recent_mode", true, "is_visible_in_recent", c.inRecent,
                "burning_mode", c.burning, "burning_period", c.burningPeriod,
                "global_burning_mode", c.globalBurning, "global_burning_period", c.globalBurningPeriod,
                "rx_event_seqnum", counts[0], "rx_event_read_seqnum", counts[1],
                "last_event_ver", counts[0], "read_event_ver", counts[1],
                "is_contact_visible", shown(c, shownCode), "is_contact_hidden", c.hidden,
                "is_phone", c.vid.startsWith("phone:"), "is_news", false);
        if (last != null) {
            o.add("last_history_rec", record(e, last, ownerVid));
            o.addProperty("activity_date", last.time);
        }
        if (isForum(c.vid)) {
            Forum f = forum(e, c.vid);
            o.addProperty("is_forum", true);
            o.addProperty("nick", c.nick != null ? c.nick : f == null ? id(c.vid) : f.name);
            o.addProperty("status", 7);
            if (f != null) {
                Member me = member(f, ownerVid);
                o.addProperty("is_forum_owner", ownerVid.equals(f.owner));
                o.addProperty("is_forum_moderator", isModerator(f, ownerVid));
                o.addProperty("forum_permission_settings", isModerator(f, ownerVid));
                o.addProperty("group_chat_write_permission", f.writePermission);
                o.addProperty("who_can_see_group_chat_notifications", f.whoCanSee);
                o.addProperty("forum_invite_enabled", f.inviteEnabled);
                o.addProperty("forum_invite_by_moder_only", f.inviteByModerOnly);
                o.addProperty("forum_mediaconf_active_mode", f.mediaconfMode);
                o.addProperty("forum_hide_old_history", f.hideOldHistory);
                o.addProperty("owner_str", nick(e, f.owner));
                if (last == null) {
                    o.addProperty("activity_date", me != null && me.invited > 0 ? me.invited : f.created);
                }
            }
        } else {
            Store.Profile p = profile(e, c.vid);
            o.addProperty("nick", c.nick != null ? c.nick : nick(e, c.vid));
            o.addProperty("name", p == null ? "" : p.nick);
            o.addProperty("status", p == null ? 1 : statusFor(e, p, ownerVid));
        }
        o.addProperty("calling_mode", Calls.callingMode(c.vid));
        o.addProperty("is_media_conference_running", Calls.mediaConferenceRunning(c.vid));
        return o;
    }

    /**
     * The status profile p shows viewerVid: offline to a contact it is invisible to, its fixed
     * status for that contact, else offline while invisible (unless always visible to it), else its own
     * (which p itself always sees).
     */
    static int statusFor(Engine e, Store.Profile p, String viewerVid) {
        if (p.vid().equals(viewerVid)) {
            return p.status;
        }
        Book b = book(e, p.vid());
        Contact c = b.contacts.get(viewerVid);
        if (c != null && c.visibility == 2) {
            return 1;
        }
        if (c != null && c.forceStatusEnabled) {
            return c.forceStatus;
        }
        return b.visibility == 2 && (c == null || c.visibility != 1) ? 1 : p.status;
    }

    // ---------------------------------------------------------------------------------------------
    // Avatars

    /** Avatar file of vid as ownerVid sees it: ownerVid's own picture for it, else the public one. */
    static File avatar(Engine e, String ownerVid, String vid) {
        File custom = customAvatar(e, ownerVid, vid);
        return custom.exists() ? custom : publicAvatar(e, vid);
    }

    static File customAvatar(Engine e, String ownerVid, String vid) {
        return new File(e.store.root, "avatars/" + id(ownerVid) + "/" + StartFlow.md5(vid));
    }

    /** The picture everyone sees for vid (a group chat's picture, or a profile's own). */
    static File publicAvatar(Engine e, String vid) {
        return new File(e.store.root, "avatars/public/" + StartFlow.md5(vid));
    }

    /** The name and card a profile shows to everyone, as {"name":VAccountName,"vcard":VCard}, if saved. */
    static JsonObject publicCard(Engine e, String vid) {
        return e.store.read("cards/" + id(vid) + ".json", JsonObject.class, null);
    }
}
