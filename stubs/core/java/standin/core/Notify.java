/*
 * Part of the engine stand-in (see Engine): notifications. Chat notifications and the
 * status icon (vsystemicon), sounds (vsoundnotification), system notifications
 * (vnotificationmanager), and the push messages the app passes on (vpushnotifications).
 */
package standin.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Notify {

    /** A link of a record's content (a contact link's href is the contact's id). */
    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\"");

    /** The guids of the messages this engine session has delivered (unread). */
    private static final Set<String> sDelivered = new HashSet<>();

    private Notify() {
    }

    static void register() {
        sDelivered.clear();
        Engine.register("vpushnotifications", Notify::push);
    }

    /**
     * A message from fromVid arrived while its chat is closed: the chat notification and the
     * incoming message sound. creatorVid is who wrote it (differs from fromVid in a group chat).
     */
    static void message(Engine e, String fromVid, String text, String creatorVid, String guid, long time) {
        String creator = creatorVid == null ? fromVid : creatorVid;
        e.send("vsystemicon", "notify", Engine.obj("vid", fromVid, "code", 1, "guid", guid,
                "title", Social.nick(e, fromVid), "sender", Social.nick(e, creator), "creator", creator,
                "time", time, "content", text));
        sound(e, "incoming_message");
    }

    static void message(Engine e, String fromVid, String text) {
        message(e, fromVid, text, null, null, System.currentTimeMillis());
    }

    /**
     * Delivers the messages that arrived for the opened profile (at login, and on a push) which it
     * has not read and this session has not delivered: each goes into its chat and the chat's list
     * entry, and the last of them in each chat that the contact's notification mode lets through
     * (all, only those addressed to the profile, none) gets the chat notification.
     */
    static void unread(Engine e) {
        String me = e.self.vid();
        for (Social.Contact c : Social.myBook(e).contacts.values()) {
            if (!Social.shown(c, null)) {
                continue;
            }
            int[] counts = Social.counts(e, me, c.vid);
            Social.Rec last = null;
            Social.Rec notified = null;
            for (Social.Rec r : Social.records(e, me, c.vid)) {
                if (!r.createdBy.equals(me) && !r.readers.containsKey(me) && sDelivered.add(r.guid)) {
                    last = r;
                    if (c.notificationMode == 0 || c.notificationMode == 1 && addressed(e, r, me)) {
                        notified = r;
                    }
                    e.send(ChatFlow.historyTarget(c.vid), "add_record", Engine.obj("record", Social.record(e, r, me)));
                }
            }
            if (last != null) {
                ContactsFlow.sendContact(e, c.vid);
                e.send("vcontactlist", "add_contact", Engine.obj("guid", c.group, "vid", c.vid));
                e.send("vcontactlist", "update_last_rec", Engine.obj("vid", c.vid, "last_history_rec", Social.record(e, last, me)));
                e.send("vcontactlist", "notify", Engine.obj("vid", c.vid, "notify_code", 1, "rx_event_seqnum", counts[0],
                        "rx_event_read_seqnum", counts[1], "last_event_ver", counts[0], "read_event_ver", counts[1]));
            }
            if (notified != null) {
                StringBuilder text = new StringBuilder();
                for (Social.Item item : notified.content) {
                    text.append(item.data);
                }
                String plain = text.toString().replace("<br/>", "\n").replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
                message(e, c.vid, plain, notified.createdBy, notified.guid, notified.time);
            }
        }
    }

    /** Whether r is addressed to me: a one-to-one message, or one that names me (a contact link). */
    private static boolean addressed(Engine e, Social.Rec r, String me) {
        if (!r.forum) {
            return true;
        }
        for (Social.Item item : r.content) {
            java.util.regex.Matcher link = LINK.matcher(item.data);
            while (link.find()) {
                if (Social.vid(e, link.group(1)).equals(me)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes the chat notification of vid (its messages were read). */
    static void clear(Engine e, String vid) {
        e.send("vsystemicon", "notify", Engine.obj("vid", vid, "code", 0));
    }

    /** The status icon for the opened profile's status. */
    static void status(Engine e, int status, int visibility) {
        e.send("vsystemicon", "update", Engine.obj("status", status, "visibility", visibility,
                "description", ContactsFlow.statusText(status)));
    }

    /** Plays a bundled sound once (name without extension, e.g. incoming_message). */
    static void sound(Engine e, String name) {
        sound(e, name, true);
    }

    /** Plays a bundled sound once, or over and over until stop (a ring). */
    static void sound(Engine e, String name, boolean once) {
        e.send("vsoundnotification", "play", Engine.obj("filename", name + ".ogg",
                "can_vibrate", OptionsFlow.options(e).can_vibrate, "play_once", once));
    }

    /** Stops a sound started with play. */
    static void stop(Engine e, String name) {
        e.send("vsoundnotification", "stop", Engine.obj("filename", name + ".ogg"));
    }

    /** A system notification: type is mediaconference, reminder, task, news or transfer. */
    static void system(Engine e, String type, String title, String text, String url) {
        e.send("vnotificationmanager", "do_notify", Engine.obj("type", type, "title", title, "text", text,
                "description", text, "url", url,
                "time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()),
                "can_vibrate", OptionsFlow.options(e).can_vibrate));
    }

    private static void push(Engine e, Engine.Request r) throws Exception {
        switch (r.id) {
            case "push_register_token": {
                if (e.self == null) {
                    break;
                }
                Map<String, String> tokens = e.store.read("push_tokens.json",
                        new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType(), new HashMap<String, String>());
                tokens.put(e.self.id(), r.str("token"));
                e.store.write("push_tokens.json", tokens);
                break;
            }
            case "push_message_received":
                // The server holds news for the opened profile: what arrived is delivered, its files as the
                // automatic download allows.
                log(e, "push message received");
                if (e.self != null) {
                    unread(e);
                    FilesFlow.autoload(e);
                }
                break;
            case "log":
                log(e, r.str("str"));
                break;
            default:
                break;
        }
    }

    /** Appends a line to the engine's push log. */
    private static void log(Engine e, String line) throws Exception {
        File file = new File(e.store.root, "push.log");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n");
        }
    }
}
