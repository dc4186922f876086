/*
 * Part of the engine stand-in (see Engine): the chat with a contact or a group chat, the group
 * chats and their members, and forwarding from a chat. Messages are kept in Social, once per
 * conversation, so the other side sees them when its profile opens.
 */
package standin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves the app's VContactPage and VHistoryView requests, and resend_file on VContact. Opening a
 * chat sends its newest records, and read_more prepends the next older page. Sending, asking,
 * forwarding, editing, deleting, resending and answering all store through Social, then go out
 * with post or updated: add_record or update_record to the history target, and update_last_rec to
 * the contact list. The static sPages and sShown record which chat pages were created in this run
 * and how many records each holds; register empties them for each new engine, and readMore does
 * nothing for a chat whose page activate has not created. Group chat roles are changed in
 * forumMembers after owner or moderator checks, then every member is re-sent by sendUsers.
 * burnLater waits on the main looper's clock and then runs the refresh on the engine's thread.
 */
final class ChatFlow {

    /** Records sent when a chat opens and on each read_more. */
    private static final int PAGE = 50;

    /** Chats whose VContactPage and VHistoryView models were created in this run. */
    private static final Set<String> sPages = new HashSet<>();
    /** How many of the newest records each created chat page holds. */
    private static final Map<String, Integer> sShown = new HashMap<>();

    private ChatFlow() {
    }

    static void register() {
        // A new engine is a new process: the app has none of the pages created before.
        sPages.clear();
        sShown.clear();
        Engine.register("VContactPage", ChatFlow::contactPage);
        Engine.register("VHistoryView", ChatFlow::historyView);
        Social.alsoAnswer("VContact", ChatFlow::resendFile);
    }

    static String historyTarget(String vid) {
        return "belmedex::VHistoryView/" + vid;
    }

    static String pageTarget(String vid) {
        return "belmedex::VContactPage/" + vid;
    }

    // ---------------------------------------------------------------------------------------------
    // Message text

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The record content of plain text: escaped, with line breaks as <br/>. */
    static List<Social.Item> fromText(String text) {
        List<Social.Item> items = new ArrayList<>();
        items.add(new Social.Item(escape(text).replace("\r\n", "<br/>").replace("\n", "<br/>"), 0));
        return items;
    }

    /** The record content of the editor's vtext elements (VEditTextView.getRecordElements). */
    static List<Social.Item> fromVtext(JsonArray vtext) {
        List<Social.Item> items = new ArrayList<>();
        StringBuilder html = new StringBuilder();
        for (JsonElement x : vtext) {
            JsonObject el = x.getAsJsonObject();
            String data = el.has("data") ? el.get("data").getAsString() : "";
            String href = el.has("href") ? el.get("href").getAsString() : "";
            String vid = el.has("vid") ? el.get("vid").getAsString() : "";
            int format = el.has("format") ? el.get("format").getAsInt() : 0;
            boolean start = el.has("subcode") && el.get("subcode").getAsInt() == 1;
            switch (el.has("type") ? el.get("type").getAsInt() : 1) {
                case 2:
                    html.append("<br/>");
                    break;
                case 3:
                    if (html.length() > 0) {
                        items.add(new Social.Item(html.toString(), 0));
                        html.setLength(0);
                    }
                    items.add(new Social.Item(data, 1));
                    break;
                case 4: {
                    String tag = format == 1 ? "b" : format == 2 ? "i" : format == 3 ? "u" : format == 4 ? "s" : null;
                    if (tag != null) {
                        html.append(start ? "<" + tag + ">" : "</" + tag + ">");
                    }
                    break;
                }
                case 5:
                    html.append("<a href=\"").append(escape(href)).append("\">").append(escape(data)).append("</a>");
                    break;
                case 6:
                    html.append("<a href=\"").append(escape(vid)).append("\">").append(escape(data)).append("</a>");
                    break;
                default:
                    html.append(escape(data));
                    break;
            }
        }
        if (html.length() > 0) {
            items.add(new Social.Item(html.toString(), 0));
        }
        return items;
    }

    // ---------------------------------------------------------------------------------------------
    // Sending

    /** Stores a text message from the opened profile to vid and shows it; false if not allowed. */
    static boolean sendText(Engine e, String vid, List<Social.Item> content) {
        return post(e, vid, "VSmsRecord", content, null) != null;
    }

    /** Sends each existing file of paths to vid as a file message. */
    static void sendFiles(Engine e, String vid, List<String> paths) throws Exception {
        for (String path : paths) {
            File src = new File(path);
            if (!src.isFile()) {
                continue;
            }
            Social.FileRef f = new Social.FileRef();
            f.guid = UUID.randomUUID().toString();
            f.name = src.getName();
            File copy = new File(e.store.root, "files/" + f.guid + "/" + f.name);
            copy.getParentFile().mkdirs();
            Files.copy(src.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            f.path = copy.getAbsolutePath();
            f.size = copy.length();
            FilesFlow.measure(f);
            FilesFlow.keep(e, f);
            List<Social.FileRef> files = new ArrayList<>();
            files.add(f);
            post(e, vid, "VFileRecord", null, files);
        }
    }

    private static Social.Rec post(Engine e, String vid, String type, List<Social.Item> content, List<Social.FileRef> files) {
        if (e.self == null) {
            return null;
        }
        String me = e.self.vid();
        if (Social.isForum(vid)) {
            Social.Forum f = Social.forum(e, vid);
            if (f == null || !Social.canWrite(f, me)) {
                return null;
            }
        } else if (Social.profile(e, vid) == null || vid.equals(me)) {
            return null;
        }
        Social.Rec rec = Social.post(e, me, vid, type, content, files, r -> {
            if (!r.forum && !ContactsFlow.takesFrom(e, vid, me)) {
                r.error = 5;
            }
        });
        Social.Book b = Social.myBook(e);
        Social.Contact c = b.contacts.get(vid);
        if (c == null) {
            ContactsFlow.add(e, vid, Social.NOT_IN_LIST_GROUP);
        } else if (!c.inRecent) {
            c.inRecent = true;
            Social.saveMyBook(e, b);
            ContactsFlow.sendContact(e, vid);
        }
        JsonObject w = Social.record(e, rec, me);
        if (sPages.contains(vid)) {
            sShown.put(vid, sShown.get(vid) + 1);
        }
        e.send(historyTarget(vid), "add_record", Engine.obj("record", w));
        e.send("vcontactlist", "update_last_rec", Engine.obj("vid", vid, "last_history_rec", w));
        Notify.sound(e, "send_message");
        return rec;
    }

    /** Sends a changed record to the chat, and to the contact list when it is the last one. */
    private static void updated(Engine e, String vid, Social.Conv conv, Social.Rec rec) {
        Social.saveConv(e, e.self.vid(), vid, conv);
        JsonObject w = Social.record(e, rec, e.self.vid(), conv.recs);
        e.send(historyTarget(vid), "update_record", Engine.obj("record", w));
        if (conv.recs.get(conv.recs.size() - 1) == rec) {
            e.send("vcontactlist", "update_last_rec", Engine.obj("vid", vid, "last_history_rec", w));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The chat page

    private static JsonArray wire(Engine e, List<Social.Rec> recs, List<Social.Rec> all) {
        JsonArray a = new JsonArray();
        for (Social.Rec r : recs) {
            a.add(Social.record(e, r, e.self.vid(), all));
        }
        return a;
    }

    private static void sendPageState(Engine e, String vid, boolean historyMode) {
        Social.Contact c = Social.myBook(e).contacts.get(vid);
        e.send(pageTarget(vid), "update", Engine.obj("presentation_mode", c != null && c.hideDeleted ? 0x200 : 0,
                "history_mode", historyMode, "calling_mode", Calls.callingMode(vid),
                "is_media_conference_running", Calls.mediaConferenceRunning(vid),
                "peer_typing", false, "is_last_seen_visible", false));
    }

    private static void activate(Engine e, String vid, boolean active, boolean historyMode) {
        if (!active || !Social.myBook(e).contacts.containsKey(vid)) {
            return;
        }
        if (sPages.add(vid)) {
            e.proxy("create", "VContactPage", vid);
            e.proxy("create", historyTarget(vid), null);
            sShown.put(vid, 0);
            Social.Forum f = Social.isForum(vid) ? Social.forum(e, vid) : null;
            if (f != null) {
                for (Social.Member m : f.members) {
                    e.send("vforumusers", "add_contact", Engine.obj("forum_id", vid, "user", Social.forumUser(e, f, m, e.self.vid())));
                }
            }
        }
        sendPageState(e, vid, historyMode);
        if (historyMode) {
            return;
        }
        List<Social.Rec> all = Social.conv(e, e.self.vid(), vid).recs;
        List<Social.Rec> recs = Social.records(e, e.self.vid(), vid);
        int from = Math.max(0, recs.size() - PAGE);
        e.send(historyTarget(vid), "clear", null);
        e.send(historyTarget(vid), "prepend", Engine.obj("records", wire(e, recs.subList(from, recs.size()), all)));
        sShown.put(vid, recs.size() - from);
        markRead(e, vid);
    }

    private static void readMore(Engine e, String vid) {
        if (!sPages.contains(vid)) {
            return;
        }
        List<Social.Rec> all = Social.conv(e, e.self.vid(), vid).recs;
        List<Social.Rec> recs = Social.records(e, e.self.vid(), vid);
        int end = Math.max(0, recs.size() - sShown.get(vid));
        int from = Math.max(0, end - PAGE);
        e.send(historyTarget(vid), "prepend", Engine.obj("records", wire(e, recs.subList(from, end), all)));
        sShown.put(vid, recs.size() - from);
    }

    /**
     * When the auto-delete time of a record from fromVid to toVid comes (on the device's clock),
     * the open profile's chat and list show the conversation without it (Social.conv drops it).
     * The main looper's clock wakes it, so a test moves it with that clock; the engine's thread runs it.
     */
    static void burnLater(final String fromVid, final String toVid, long delay) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            Engine e = Engine.get();
            if (e != null) {
                e.post(() -> burn(e, fromVid, toVid));
            }
        }, delay);
    }

    private static void burn(Engine e, String fromVid, String toVid) {
        if (e.self == null) {
            return;
        }
        String me = e.self.vid();
        String peer = me.equals(fromVid) || Social.isForum(toVid) ? toVid : me.equals(toVid) ? fromVid : null;
        if (peer == null || !Social.myBook(e).contacts.containsKey(peer)) {
            return;
        }
        activate(e, peer, sPages.contains(peer), false);
        ContactsFlow.sendContact(e, peer);
        // The list keeps a newer last record over an older one, so it is cleared, then given what is left.
        e.send("vcontactlist", "clear_last_record", Engine.obj("vid", peer));
        List<Social.Rec> left = Social.records(e, me, peer);
        if (!left.isEmpty()) {
            Social.Rec last = left.get(left.size() - 1);
            e.send("vcontactlist", "update_last_rec", Engine.obj("vid", peer, "last_history_rec", Social.record(e, last, me)));
        }
    }

    /** Marks the chat read by the opened profile and clears its unread mark in the list. */
    static void markRead(Engine e, String vid) {
        if (Social.markRead(e, e.self.vid(), vid) == 0) {
            return;
        }
        int[] counts = Social.counts(e, e.self.vid(), vid);
        e.send("vcontactlist", "notify", Engine.obj("vid", vid, "notify_code", 0, "rx_event_seqnum", counts[0],
                "rx_event_read_seqnum", counts[1], "last_event_ver", counts[0], "read_event_ver", counts[1]));
    }

    /** Clears the chat for the opened profile only. */
    static void clearHistory(Engine e, String vid) {
        Social.Book b = Social.myBook(e);
        Social.Contact c = b.contacts.get(vid);
        if (c == null) {
            return;
        }
        c.clearedSeq = Social.conv(e, e.self.vid(), vid).seq;
        Social.saveMyBook(e, b);
        if (sPages.contains(vid)) {
            sShown.put(vid, 0);
        }
        e.send(historyTarget(vid), "clear", null);
        e.send("vcontactlist", "clear_last_record", Engine.obj("vid", vid));
    }

    static void contactPage(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        String me = e.self.vid();
        String vid = Social.vid(e, r.endPart);
        switch (r.id) {
            case "activate":
                activate(e, vid, r.bool("active"), r.bool("history_mode"));
                return;
            case "send": {
                JsonElement vtext = r.body.get("vtext");
                if (vtext != null && vtext.isJsonArray() && vtext.getAsJsonArray().size() > 0) {
                    sendText(e, vid, fromVtext(vtext.getAsJsonArray()));
                } else {
                    sendText(e, vid, fromText(r.str("content")));
                }
                return;
            }
            case "send_files":
                sendFiles(e, vid, ContactsFlow.strings(r.body, "files"));
                return;
            case "ask":
                post(e, vid, "VAskRecord", fromText(r.str("content")), null);
                return;
            case "read_more":
                readMore(e, vid);
                return;
            case "clear":
                clearHistory(e, vid);
                return;
            case "show_contactinfo":
                ContactsFlow.showContactInfo(e, vid);
                return;
            case "set_hide_deleted_records": {
                Social.Book b = Social.myBook(e);
                Social.Contact c = b.contacts.get(vid);
                if (c != null) {
                    c.hideDeleted = r.bool("hide_deleted_records_enable");
                    Social.saveMyBook(e, b);
                    sendPageState(e, vid, false);
                }
                return;
            }
            case "get_read_confirmation_details":
                for (Social.Rec rec : Social.conv(e, me, vid).recs) {
                    if (rec.seqnum == r.num("seqnum")) {
                        JsonArray participants = new JsonArray();
                        boolean reads = Social.seesReads(e, rec, me);
                        for (Map.Entry<String, Long> reader : rec.readers.entrySet()) {
                            if (!reader.getKey().equals(rec.createdBy) && reads) {
                                participants.add(Engine.obj("participant", reader.getKey(), "time", reader.getValue()));
                            }
                        }
                        e.send(pageTarget(vid), "set_read_confirmation_details",
                                Engine.obj("seqnum", rec.seqnum, "participants", participants));
                    }
                }
                return;
            case "edit":
            case "delete":
            case "resend":
            case "answer": {
                if ("answer".equals(r.id) && r.str("guid").isEmpty()) {
                    Social.passOn(e, r);
                    return;
                }
                Social.Conv conv = Social.conv(e, me, vid);
                Social.Rec rec = Social.find(conv, r.str("guid"));
                if (rec == null) {
                    return;
                }
                boolean own = rec.createdBy.equals(me);
                if ("edit".equals(r.id)) {
                    JsonElement vtext = r.body.get("vtext");
                    if (!own || rec.deleted || vtext == null || !vtext.isJsonArray()) {
                        return;
                    }
                    rec.content = fromVtext(vtext.getAsJsonArray());
                } else if ("delete".equals(r.id)) {
                    if (!own && !(rec.forum && Social.isModerator(Social.forum(e, vid), me))) {
                        return;
                    }
                    rec.deleted = true;
                    rec.content.clear();
                    rec.files.clear();
                } else if ("answer".equals(r.id)) {
                    if (own || !"VAskRecord".equals(rec.type)) {
                        return;
                    }
                    rec.answer = r.num("answer");
                    rec.answered = true;
                } else if (!own) {
                    return;
                }
                if (!"resend".equals(r.id)) {
                    rec.updated = System.currentTimeMillis();
                    rec.updater = me;
                }
                updated(e, vid, conv, rec);
                return;
            }
            case "invite_to_forum":
            case "remove_user_from_forum":
            case "set_write_permission":
            case "set_moderator":
            case "set_can_start_a_conference":
            case "transfer_ownership":
                forumMembers(e, vid, r);
                return;
            case "join_forum":
                joinChat(e, Social.vid(e, r.str("forum_id")));
                return;
            default:
                Social.passOn(e, r);
                return;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Forwarding (VHistoryView of the source chat)

    private static void historyView(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        if (r.endPart.startsWith("belmedex::")) {
            // Notes and the all-history view, not a chat.
            Social.passOn(e, r);
            return;
        }
        String me = e.self.vid();
        String source = Social.vid(e, r.endPart);
        switch (r.id) {
            case "forward_records": {
                List<String> guids = ContactsFlow.strings(r.body, "records_guids");
                for (String receiver : ContactsFlow.strings(r.body, "receivers")) {
                    for (Social.Rec rec : Social.conv(e, me, source).recs) {
                        if (guids.contains(rec.guid) && !rec.deleted) {
                            post(e, Social.vid(e, receiver), rec.type, rec.content, rec.files);
                        }
                    }
                }
                break;
            }
            case "forward_file": {
                Social.Rec rec = Social.find(Social.conv(e, me, source), r.str("record_guid"));
                if (rec == null) {
                    break;
                }
                for (Social.FileRef f : rec.files) {
                    if (f.guid.equals(r.str("server_id"))) {
                        forwardFile(e, Social.vid(e, r.str("forward_to")), f);
                    }
                }
                break;
            }
            case "forward_files": {
                List<String> paths = new ArrayList<>();
                paths.add(r.str("path"));
                sendFiles(e, Social.vid(e, r.str("forward_to")), paths);
                break;
            }
            default:
                Social.passOn(e, r);
                break;
        }
    }

    /** Posts a file the server keeps into the chat with receiver. */
    private static void forwardFile(Engine e, String receiver, Social.FileRef f) {
        List<Social.FileRef> files = new ArrayList<>();
        files.add(f);
        post(e, receiver, "VFileRecord", null, files);
    }

    /** VContact/<receiver>:resend_file {guid}: a file of the file manager or the transfers, sent on. */
    private static void resendFile(Engine e, Engine.Request r) {
        FilesFlow.Entry en = "resend_file".equals(r.id) && e.self != null ? FilesFlow.find(e, r.str("guid"), r.str("guid")) : null;
        if (en != null) {
            forwardFile(e, Social.vid(e, r.endPart), en.file);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Group chats

    /** Creates a group chat owned by the opened profile and puts it in its list. */
    static void createChat(Engine e, String name) {
        String me = e.self.vid();
        Social.Forum f = new Social.Forum();
        f.vid = Social.FORUM + ":chat" + Long.toString(System.currentTimeMillis(), 36) + "@" + e.self.domain;
        f.name = name.trim().isEmpty() ? "Group chat" : name.trim();
        f.owner = me;
        f.created = System.currentTimeMillis();
        Social.Member m = new Social.Member();
        m.vid = me;
        m.moderator = true;
        m.canConference = true;
        f.members.add(m);
        Social.saveForum(e, f);
        ContactsFlow.add(e, f.vid, Social.CHATS_GROUP);
    }

    static void renameChat(Engine e, String vid, String name) {
        Social.Forum f = Social.forum(e, vid);
        if (f == null || name.trim().isEmpty() || !Social.isModerator(f, e.self.vid())) {
            return;
        }
        f.name = name.trim();
        Social.saveForum(e, f);
        ContactsFlow.sendContact(e, vid);
    }

    /** The owner deletes the chat for everyone; any other member leaves it. */
    static void leaveChat(Engine e, String vid) {
        String me = e.self.vid();
        Map<String, Social.Forum> all = Social.forums(e);
        Social.Forum f = all.get(vid);
        if (f != null) {
            if (me.equals(f.owner)) {
                for (Social.Member m : f.members) {
                    if (!m.vid.equals(me)) {
                        Social.Book b = Social.book(e, m.vid);
                        b.contacts.remove(vid);
                        Social.saveBook(e, m.vid, b);
                    }
                }
                all.remove(vid);
            } else {
                f.members.remove(Social.member(f, me));
            }
            Social.saveForums(e, all);
        }
        ContactsFlow.remove(e, vid);
    }

    private static void joinChat(Engine e, String vid) {
        Social.Forum f = Social.forum(e, vid);
        if (f == null) {
            return;
        }
        Social.Member m = Social.member(f, e.self.vid());
        if (m == null) {
            m = new Social.Member();
            m.vid = e.self.vid();
            m.invited = System.currentTimeMillis();
            f.members.add(m);
        }
        m.joined = true;
        Social.saveForum(e, f);
        ContactsFlow.add(e, vid, Social.CHATS_GROUP);
        sendUsers(e, f);
    }

    private static Social.Member byUserId(Social.Forum f, String userId, String vid) {
        for (Social.Member m : f.members) {
            if (Social.id(m.vid).equals(userId) || m.vid.equals(vid)) {
                return m;
            }
        }
        return null;
    }

    /** Re-sends every member of an open chat page, as each one's menu depends on the roles. */
    private static void sendUsers(Engine e, Social.Forum f) {
        if (!sPages.contains(f.vid)) {
            return;
        }
        for (Social.Member m : f.members) {
            JsonObject user = Social.forumUser(e, f, m, e.self.vid());
            e.send("vforumusers", "remove_contact", Engine.obj("forum_id", f.vid, "user", user));
            e.send("vforumusers", "add_contact", Engine.obj("forum_id", f.vid, "user", user));
        }
    }

    private static void forumMembers(Engine e, String vid, Engine.Request r) {
        Social.Forum f = Social.forum(e, vid);
        String me = e.self.vid();
        if (f == null || Social.member(f, me) == null) {
            return;
        }
        boolean owner = me.equals(f.owner);
        boolean moderator = Social.isModerator(f, me);
        Social.Member target = byUserId(f, r.str("user_id"), Social.vid(e, r.str("vid")));
        switch (r.id) {
            case "invite_to_forum":
                if (!moderator && !(f.inviteEnabled && !f.inviteByModerOnly)) {
                    return;
                }
                for (String v : ContactsFlow.strings(r.body, "vids")) {
                    String invited = Social.vid(e, v);
                    if (Social.profile(e, invited) == null) {
                        continue;
                    }
                    Social.Member m = Social.member(f, invited);
                    if (m == null) {
                        m = new Social.Member();
                        m.vid = invited;
                        f.members.add(m);
                    }
                    m.joined = true;
                    m.invitedBy = me;
                    m.invited = System.currentTimeMillis();
                    Social.addToBook(e, invited, vid, Social.CHATS_GROUP);
                }
                break;
            case "remove_user_from_forum": {
                if (target == null || !moderator || target.vid.equals(f.owner) || target.vid.equals(me)) {
                    return;
                }
                f.members.remove(target);
                Social.Book b = Social.book(e, target.vid);
                b.contacts.remove(vid);
                Social.saveBook(e, target.vid, b);
                if (sPages.contains(vid)) {
                    e.send("vforumusers", "remove_contact", Engine.obj("forum_id", vid, "user", Social.forumUser(e, f, target, me)));
                }
                break;
            }
            case "set_write_permission":
                if (target == null || !moderator || target.vid.equals(f.owner)) {
                    return;
                }
                target.write = r.num("write_permission");
                break;
            case "set_moderator":
                if (target == null || !owner || target.vid.equals(f.owner)) {
                    return;
                }
                target.moderator = r.bool("moderator");
                break;
            case "set_can_start_a_conference":
                if (target == null || !moderator) {
                    return;
                }
                target.canConference = r.bool("moderator");
                break;
            case "transfer_ownership":
                if (target == null || !owner || target.vid.equals(me)) {
                    return;
                }
                f.owner = target.vid;
                target.moderator = true;
                target.joined = true;
                break;
            default:
                return;
        }
        Social.saveForum(e, f);
        sendUsers(e, f);
        ContactsFlow.sendContact(e, vid);
    }
}
