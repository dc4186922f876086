/*
 * Part of the engine stand-in (see Engine): the contact list and own status, managing contacts
 * and groups, finding other users, the user card and contact info, the per-contact security
 * settings, group chat creation and sending from the contact picker. The data is
 * in Social; the other users are the other profiles of this machine.
 */
package standin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class ContactsFlow {

    /** The answer typed on the add-by-id screen with its last search (vaddcontact:start). */
    private static String sAddAnswer = "";
    /** The hidden-contacts code entered in this session (vcontactlist:show_hidden_contacts), or null. */
    private static String sShownCode;
    /** The login whose card is shown (vuserinfoview). */
    private static String sUserInfo;
    /** A page of the users browser's search, as the server sends them. */
    private static final int USERS_PAGE = 100;
    /** The users that the users browser's last search found, and how many of them are sent. */
    private static JsonArray sUsersFound = new JsonArray();
    private static int sUsersSent;

    private ContactsFlow() {
    }

    static void register() {
        Engine.register("vcontactlist", ContactsFlow::contactList);
        Engine.register("vselfstatus", ContactsFlow::selfStatus);
        Engine.register("VContact", ContactsFlow::contact);
        Engine.register("VSecurity", ContactsFlow::security);
        Engine.register("VContactInfo", ContactsFlow::contactInfo);
        Engine.register("vaddcontact", ContactsFlow::addContact);
        Engine.register("vsearchcontacts", ContactsFlow::searchContacts);
        Engine.register("vusersbrowser", ContactsFlow::usersBrowser);
        Engine.register("vuserinfoview", ContactsFlow::userInfo);
        Social.alsoAnswer("VContactPage", ContactsFlow::authPage);
    }

    // ---------------------------------------------------------------------------------------------
    // The whole list

    /** Sends the opened profile's groups and contacts; called once the profile is open. */
    static void sendContactList(Engine e) {
        sShownCode = null;
        Social.Book b = Social.myBook(e);
        e.send("VProxyService", "busy", Engine.obj("busy", true));
        e.send("vcontactlist", "clear_groups_and_contacts", null);
        JsonArray groups = new JsonArray();
        for (Social.Group g : b.groups) {
            groups.add(group(b, g.guid, g.name));
        }
        groups.add(group(b, Social.CHATS_GROUP, "Group chats"));
        groups.add(group(b, Social.NOT_IN_LIST_GROUP, "Not in list"));
        e.send("vcontactlist", "add_groups", Engine.obj("groups", groups));
        e.send("vcontactlist", "set_browse_users_visible", Engine.obj("enable",
                e.store.server() != null && e.store.server().kind != StartFlow.SERVER_PUBLIC));
        JsonArray contacts = new JsonArray();
        for (Social.Contact c : b.contacts.values()) {
            contacts.add(Social.contactItem(e, e.self.vid(), c, sShownCode));
        }
        e.send("vcontactlist", "add_contacts", Engine.obj("contacts", contacts));
        e.send("vcontactlist", "do_sorting", null);
        e.send("vcontactlist", "all_contacts_loaded", null);
        e.send("VProxyService", "busy", Engine.obj("busy", false));
    }

    private static JsonObject group(Social.Book b, String guid, String name) {
        JsonArray all = new JsonArray();
        for (Social.Contact c : b.contacts.values()) {
            if (guid.equals(c.group)) {
                all.add(c.vid);
            }
        }
        return Engine.obj("guid", guid, "name", name, "enable", true, "allcontacts", all);
    }

    /** Sends the current ContactItem of vid to the app (vcontactlist:update_contact). */
    static void sendContact(Engine e, String vid) {
        Social.Contact c = Social.myBook(e).contacts.get(vid);
        if (c != null) {
            e.send("vcontactlist", "update_contact", Engine.obj("contact", Social.contactItem(e, e.self.vid(), c, sShownCode)));
        }
    }

    /** Adds vid to the opened profile's list (group guid) and shows it; false if it was there already. */
    static boolean add(Engine e, String vid, String guid) {
        Social.Book b = Social.myBook(e);
        Social.Contact old = b.contacts.get(vid);
        if (old != null) {
            if (!Social.NOT_IN_LIST_GROUP.equals(old.group) || Social.NOT_IN_LIST_GROUP.equals(guid)) {
                return false;
            }
            old.group = guid;
            Social.saveMyBook(e, b);
            e.send("vcontactlist", "remove_contact_from_group", Engine.obj("guid", Social.NOT_IN_LIST_GROUP, "vid", vid));
            e.send("vcontactlist", "add_contact", Engine.obj("guid", guid, "vid", vid));
            return true;
        }
        Social.addToBook(e, e.self.vid(), vid, guid);
        Social.Contact c = Social.myBook(e).contacts.get(vid);
        e.send("vcontactlist", "create_contact", Engine.obj("contact", Social.contactItem(e, e.self.vid(), c, sShownCode)));
        e.send("vcontactlist", "add_contact", Engine.obj("guid", guid, "vid", vid));
        return true;
    }

    /** Takes vid off the opened profile's list. */
    static void remove(Engine e, String vid) {
        Social.Book b = Social.myBook(e);
        Social.Contact c = b.contacts.remove(vid);
        if (c == null) {
            return;
        }
        Social.saveMyBook(e, b);
        e.send("vcontactlist", "remove_contact_from_group", Engine.obj("guid", c.group, "vid", vid));
        e.send("vcontactlist", "remove_contact", Engine.obj("vid", vid));
    }

    private static void contactList(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        Social.Book b = Social.myBook(e);
        switch (r.id) {
            case "get_contact_image":
            case "get_private_contact_image":
                contactImage(e, r);
                break;
            case "remove_image_file": {
                File f = new File(r.str("avatar_filename"));
                if (f.getParentFile() != null && f.getParentFile().equals(new File(e.store.root, "tmp"))) {
                    f.delete();
                }
                break;
            }
            case "show_contactinfo":
                showContactInfo(e, Social.vid(e, r.str("vid")));
                break;
            case "send":
                ChatFlow.sendText(e, Social.vid(e, r.str("vid")), ChatFlow.fromText(r.str("content")));
                break;
            case "send_files":
                ChatFlow.sendFiles(e, Social.vid(e, r.str("vid")), strings(r.body, "files"));
                if (r.bool("remove_files_after_send")) {
                    // The app's temporary copies (share, edited photos): the message keeps its own.
                    for (String path : strings(r.body, "files")) {
                        new java.io.File(path).delete();
                    }
                }
                break;
            case "create_group": {
                int max = 256;
                for (Social.Group g : b.groups) {
                    max = Math.max(max, Integer.parseInt(g.guid));
                }
                Social.Group g = new Social.Group();
                g.guid = String.valueOf(max + 1);
                g.name = r.str("name");
                b.groups.add(g);
                Social.saveMyBook(e, b);
                e.send("vcontactlist", "create_group", Engine.obj("guid", g.guid, "name", g.name));
                e.send("vcontactlist", "do_sorting", null);
                break;
            }
            case "rename_group":
                for (Social.Group g : b.groups) {
                    if (g.guid.equals(r.str("guid"))) {
                        g.name = r.str("name");
                        Social.saveMyBook(e, b);
                        e.send("vcontactlist", "update_group", Engine.obj("guid", g.guid, "name", g.name,
                                "contacts_count", count(b, g.guid), "online_count", 0));
                    }
                }
                break;
            case "remove_group": {
                String guid = r.str("guid");
                if (Social.DEFAULT_GROUP.equals(guid)) {
                    break;
                }
                for (Social.Group g : new ArrayList<>(b.groups)) {
                    if (g.guid.equals(guid)) {
                        b.groups.remove(g);
                    }
                }
                List<String> moved = new ArrayList<>();
                for (Social.Contact c : b.contacts.values()) {
                    if (guid.equals(c.group)) {
                        c.group = Social.DEFAULT_GROUP;
                        moved.add(c.vid);
                    }
                }
                Social.saveMyBook(e, b);
                for (String vid : moved) {
                    e.send("vcontactlist", "remove_contact_from_group", Engine.obj("guid", guid, "vid", vid));
                    e.send("vcontactlist", "add_contact", Engine.obj("guid", Social.DEFAULT_GROUP, "vid", vid));
                }
                e.send("vcontactlist", "remove_group", Engine.obj("guid", guid));
                break;
            }
            case "create_chat":
                ChatFlow.createChat(e, r.str("name"));
                break;
            case "add_to_phonebook": {
                // The number becomes a phone contact of the list, under the name given or the number.
                String phone = r.str("phone").replaceAll("[^0-9+*#]", "");
                String vid = Calls.peer(e, "phone:" + phone);
                if (!phone.isEmpty() && add(e, vid, Social.DEFAULT_GROUP)) {
                    b = Social.myBook(e);
                    b.contacts.get(vid).nick = r.str("name").trim().isEmpty() ? phone : r.str("name").trim();
                    Social.saveMyBook(e, b);
                    sendContact(e, vid);
                    e.send("vcontactlist", "do_sorting", null);
                }
                break;
            }
            case "search_contacts":
                if (e.store.server() != null && e.store.server().kind != StartFlow.SERVER_PUBLIC) {
                    // A private server's users are browsed in its directory.
                    e.proxy("create", "vusersbrowser", null);
                    e.proxy("show", "vusersbrowser", null);
                    break;
                }
                e.proxy("create", "vsearchcontacts", null);
                e.send("vsearchcontacts", "update", Engine.obj("is_ldap_enabled", false,
                        "search_fields", new String[]{"ALL", "NICKNAME", "LOGIN"}, "max_add_users_count", 100,
                        "max_auth_message_length", 512));
                e.proxy("show", "vsearchcontacts", null);
                break;
            case "activate_add":
                showAddContact(e, r.str("vid"));
                break;
            case "show_hidden_contacts": {
                String code = r.str("code");
                sShownCode = code;
                for (Social.Contact c : b.contacts.values()) {
                    if (c.hidden && code.equals(c.hiddenCode)) {
                        sendContact(e, c.vid);
                    }
                }
                break;
            }
            case "hide_hidden_contacts": {
                String code = sShownCode;
                sShownCode = null;
                for (Social.Contact c : b.contacts.values()) {
                    if (c.hidden && code != null && code.equals(c.hiddenCode)) {
                        sendContact(e, c.vid);
                    }
                }
                break;
            }
            case "clear_recent":
                for (Social.Contact c : b.contacts.values()) {
                    c.inRecent = false;
                }
                Social.saveMyBook(e, b);
                e.send("vcontactlist", "clear_recent", null);
                break;
            default:
                Social.passOn(e, r);
                break;
        }
    }

    private static int count(Social.Book b, String guid) {
        int n = 0;
        for (Social.Contact c : b.contacts.values()) {
            if (guid.equals(c.group)) {
                n++;
            }
        }
        return n;
    }

    static List<String> strings(JsonObject body, String name) {
        List<String> out = new ArrayList<>();
        JsonElement a = body.get(name);
        if (a != null && a.isJsonArray()) {
            for (JsonElement x : a.getAsJsonArray()) {
                out.add(x.getAsString());
            }
        }
        return out;
    }

    private static void contactImage(Engine e, Engine.Request r) throws Exception {
        boolean priv = "get_private_contact_image".equals(r.id);
        String vid = Social.vid(e, r.str("vid"));
        File avatar = Social.avatar(e, e.self.vid(), vid);
        String copy = null;
        if (avatar.exists()) {
            File tmp = new File(e.store.root, "tmp");
            tmp.mkdirs();
            File f = File.createTempFile("avatar", ".img", tmp);
            Files.copy(avatar.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy = f.getAbsolutePath();
        }
        int avatarId = avatar.exists() ? (int) (avatar.lastModified() / 1000) : 0;
        e.send("vcontactlist", priv ? "private_contact_image" : "contact_image", Engine.obj("vid", r.str("vid"),
                priv ? "private_avatar_exists" : "avatar_exists", copy != null,
                priv ? "private_avatar_id" : "avatar_id", avatarId, "avatar_filename", copy,
                "loader_tag", r.str("loader_tag"), "image_tag", r.str("image_tag")));
    }

    // ---------------------------------------------------------------------------------------------
    // Own status

    static String statusText(int status) {
        switch (status) {
            case 1:
                return "Offline";
            case 4:
                return "Busy";
            case 5:
                return "Not available";
            case 6:
                return "Away";
            default:
                return "Online";
        }
    }

    private static void selfStatus(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        Social.Book b = Social.myBook(e);
        switch (r.id) {
            case "set_status": {
                e.self.status = r.num("status");
                List<Store.Profile> profiles = e.store.profiles();
                for (Store.Profile p : profiles) {
                    if (p.id().equals(e.self.id())) {
                        p.status = e.self.status;
                    }
                }
                e.store.saveProfiles(profiles);
                // Choosing a status makes an invisible profile visible again.
                b.visibility = 0;
                Social.saveMyBook(e, b);
                break;
            }
            case "set_visibility":
                b.visibility = r.num("visibility");
                Social.saveMyBook(e, b);
                break;
            default:
                Social.passOn(e, r);
                return;
        }
        e.send("vselfstatus", "update", Engine.obj("status", e.self.status, "visibility", b.visibility));
        Notify.status(e, e.self.status, b.visibility);
    }

    // ---------------------------------------------------------------------------------------------
    // One contact

    private static void contact(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        String vid = Social.vid(e, r.endPart);
        Social.Book b = Social.myBook(e);
        Social.Contact c = b.contacts.get(vid);
        if (c == null) {
            Social.passOn(e, r);
            return;
        }
        switch (r.id) {
            case "activate":
                ChatFlow.markRead(e, vid);
                return;
            case "clear_history":
                ChatFlow.clearHistory(e, vid);
                // The contact's history screen (same selector) rebuilds its pages as well.
                HistoryFlow.reload(e, vid, HistoryFlow.nav(e, vid));
                return;
            case "rename":
                if (Social.isForum(vid)) {
                    ChatFlow.renameChat(e, vid, r.str("name"));
                    return;
                }
                c.nick = r.str("name");
                break;
            case "delete":
                if (Social.isForum(vid)) {
                    ChatFlow.leaveChat(e, vid);
                } else {
                    remove(e, vid);
                }
                return;
            case "move_contact_to_group": {
                String old = c.group;
                c.group = r.str("guid");
                Social.saveMyBook(e, b);
                e.send("vcontactlist", "remove_contact_from_group", Engine.obj("guid", old, "vid", vid));
                e.send("vcontactlist", "add_contact", Engine.obj("guid", c.group, "vid", vid));
                return;
            }
            case "set_notification_mode":
                c.notificationMode = r.num("notification_mode");
                break;
            case "set_visible_in_recent":
                c.inRecent = r.bool("is_visible_in_recent");
                break;
            case "remove_from_recent":
                c.inRecent = false;
                break;
            default:
                if (!setCommon(c, r)) {
                    Social.passOn(e, r);
                    return;
                }
                break;
        }
        Social.saveMyBook(e, b);
        sendContact(e, vid);
    }

    /** The settings that both a contact's page (VContact) and its security screen send. */
    private static boolean setCommon(Social.Contact c, Engine.Request r) {
        switch (r.id) {
            case "set_visibility":
                c.visibility = r.num("visibility");
                return true;
            case "set_blacklist_mode":
                c.blacklist = r.bool("blacklist");
                return true;
            case "set_direct_tunnel_mode":
                c.directTunnel = r.bool("direct_tunnel");
                return true;
            case "set_burning_mode":
                c.burning = r.bool("burning_mode");
                c.burningPeriod = r.num("burning_period");
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Per-contact security: sent to belmedex::VSecurity/belmedex::VContactPage/<vid>, answered
    // with vcontactlist:update_contact because the app cannot receive VSecurity commands.

    private static void security(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        String vid = Social.vid(e, r.endPart.substring(r.endPart.indexOf('/') + 1));
        Social.Book b = Social.myBook(e);
        Social.Contact c = b.contacts.get(vid);
        if (c == null) {
            Social.passOn(e, r);
            return;
        }
        Social.Forum f = Social.isForum(vid) ? Social.forum(e, vid) : null;
        boolean moderator = f != null && Social.isModerator(f, e.self.vid());
        switch (r.id) {
            case "set_force_status":
                c.forceStatusEnabled = r.bool("force_status_enabled");
                c.forceStatus = r.num("force_status");
                break;
            case "set_hidden_mode":
                c.hidden = r.bool("hidden_mode");
                if (!r.str("hidden_mode_code").isEmpty()) {
                    c.hiddenCode = r.str("hidden_mode_code");
                }
                break;
            case "set_global_burning_mode":
                c.globalBurning = r.bool("global_burning_mode");
                c.globalBurningPeriod = r.num("global_burning_period");
                // A group chat's rule is every member's.
                for (Social.Member m : f == null ? new ArrayList<Social.Member>() : f.members) {
                    Social.Book mb = Social.book(e, m.vid);
                    Social.Contact mc = mb.contacts.get(vid);
                    if (mc != null && !m.vid.equals(e.self.vid())) {
                        mc.globalBurning = c.globalBurning;
                        mc.globalBurningPeriod = c.globalBurningPeriod;
                        Social.saveBook(e, m.vid, mb);
                    }
                }
                break;
            case "set_read_confirmation_enabled":
                c.readConfirmation = r.bool("is_read_confirmation_enabled");
                break;
            case "grant_auth":
                authorize(e, vid, 4);
                return;
            case "decline_auth":
                authorize(e, vid, 2);
                return;
            case "request_auth":
                requestAuth(e, vid, "");
                return;
            case "set_group_chat_write_permission":
            case "set_who_can_see_group_chat_notifications":
            case "forum_hide_old_history":
            case "set_forum_invite_enabled":
            case "set_forum_invite_by_moder_only":
            case "set_forum_mediaconf_active_mode":
                if (!moderator) {
                    return;
                }
                if ("set_group_chat_write_permission".equals(r.id)) {
                    f.writePermission = r.num("group_chat_write_permission");
                } else if ("set_who_can_see_group_chat_notifications".equals(r.id)) {
                    f.whoCanSee = r.num("who_can_see_group_chat_notifications");
                } else if ("forum_hide_old_history".equals(r.id)) {
                    f.hideOldHistory = r.bool("hide");
                } else if ("set_forum_invite_enabled".equals(r.id)) {
                    f.inviteEnabled = r.bool("forum_invite_enabled");
                } else if ("set_forum_invite_by_moder_only".equals(r.id)) {
                    f.inviteByModerOnly = r.bool("forum_invite_by_moder_only");
                } else {
                    f.mediaconfMode = r.num("forum_mediaconf_active_mode");
                }
                Social.saveForum(e, f);
                sendContact(e, vid);
                return;
            default:
                if (!setCommon(c, r)) {
                    Social.passOn(e, r);
                    return;
                }
                break;
        }
        Social.saveMyBook(e, b);
        sendContact(e, vid);
    }

    // ---------------------------------------------------------------------------------------------
    // Contact info

    static void showContactInfo(Engine e, String vid) {
        e.proxy("create", "VContactInfo", vid);
        sendContactInfo(e, vid);
        e.proxy("show", "VContactInfo", vid);
    }

    private static void sendContactInfo(Engine e, String vid) {
        Social.Contact c = Social.myBook(e).contacts.get(vid);
        JsonObject card = Social.publicCard(e, vid);
        JsonElement name = card != null && card.has("name") ? card.get("name") : new JsonObject();
        JsonElement vcard = card != null && card.has("vcard") ? card.get("vcard") : Engine.obj("fields", new JsonArray());
        e.send("belmedex::VContactInfo/" + vid, "update", Engine.obj("vid", vid, "name", name,
                "nick", Social.nick(e, vid), "vcard", vcard,
                "is_custom_avatar", Social.customAvatar(e, e.self.vid(), vid).exists(),
                "custom_name", c != null && c.customName != null ? c.customName : new JsonObject(),
                "custom_nick", c == null ? null : c.nick,
                "custom_vcard", c != null && c.customVcard != null ? c.customVcard : Engine.obj("fields", new JsonArray())));
    }

    private static void contactInfo(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        String vid = Social.vid(e, r.endPart);
        switch (r.id) {
            case "save": {
                Social.Book b = Social.myBook(e);
                Social.Contact c = b.contacts.get(vid);
                Social.Forum f = Social.isForum(vid) ? Social.forum(e, vid) : null;
                boolean avatar = r.bool("update_avatar");
                if (f != null) {
                    if (Social.isModerator(f, e.self.vid())) {
                        if (!r.str("custom_nick").trim().isEmpty()) {
                            f.name = r.str("custom_nick").trim();
                            Social.saveForum(e, f);
                        }
                        if (avatar) {
                            saveAvatar(Social.publicAvatar(e, vid), r.str("custom_avatar"));
                        }
                    }
                } else if (c != null) {
                    c.customName = r.body.get("custom_name");
                    c.customVcard = r.body.get("custom_vcard");
                    c.nick = r.str("custom_nick").trim().isEmpty() ? null : r.str("custom_nick").trim();
                    Social.saveMyBook(e, b);
                    if (avatar) {
                        saveAvatar(Social.customAvatar(e, e.self.vid(), vid), r.str("custom_avatar"));
                    }
                }
                sendContactInfo(e, vid);
                sendContact(e, vid);
                break;
            }
            case "close":
                e.proxy("destroy", "VContactInfo", vid);
                break;
            default:
                Social.passOn(e, r);
                break;
        }
    }

    private static void saveAvatar(File file, String base64) throws Exception {
        if (base64.isEmpty()) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(android.util.Base64.decode(base64, android.util.Base64.DEFAULT));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Adding a contact by its id

    static void showAddContact(Engine e, String vid) {
        e.proxy("create", "vaddcontact", null);
        e.proxy("show", "vaddcontact", vid);
    }

    private static void addContact(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "start": {
                String typed = r.str("vid").trim();
                Store.Profile p = e.store.profile(typed);
                int result;
                String details;
                String question = null;
                if (p == null || p.id().equals(e.self.id())) {
                    result = 0;
                    details = "User " + Social.id(typed) + " was not found";
                } else {
                    Social.Contact c = Social.myBook(e).contacts.get(p.vid());
                    if (c != null && !Social.NOT_IN_LIST_GROUP.equals(c.group)) {
                        result = 1;
                        details = p.nick + " is already in your contact list";
                    } else {
                        AccountFlow.Account a = AccountFlow.account(e, p.id());
                        sAddAnswer = r.str("answer");
                        result = a.contactlistAddMode == 1 && !a.contactlistAddAnswer.equals(sAddAnswer) ? 5 : 4;
                        details = p.nick;
                        question = result == 5 ? a.contactlistAddQuestion : null;
                    }
                }
                e.send("vaddcontact", "complete", Engine.obj("found_result", result, "found_details", details,
                        "question", question));
                break;
            }
            case "add": {
                Store.Profile p = e.store.profile(r.str("vid").trim());
                if (p == null || p.id().equals(e.self.id())) {
                    e.send("vaddcontact", "complete", Engine.obj("found_result", 0,
                            "found_details", "User " + Social.id(r.str("vid").trim()) + " was not found"));
                    break;
                }
                String refused = addUser(e, p, sAddAnswer, r.bool("ask_auth") ? r.str("auth_msg") : "");
                if (refused != null) {
                    e.send("vaddcontact", "complete", Engine.obj("found_result", 0, "found_details", refused));
                    break;
                }
                e.send("vaddcontact", "complete", Engine.obj("found_result", 1,
                        "found_details", p.nick + " is in your contact list"));
                e.proxy("destroy", "vaddcontact", null);
                break;
            }
            case "close":
                e.proxy("destroy", "vaddcontact", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Finding users: the other profiles of this machine

    /** The other profiles whose login, id or nick contains text (all of them for an empty text). */
    static List<Store.Profile> find(Engine e, String text, boolean byNick, boolean byLogin) {
        return find(e, text, byNick, byLogin, false);
    }

    /** The same among the other profiles, or (self) whether the opened profile itself matches. */
    static List<Store.Profile> find(Engine e, String text, boolean byNick, boolean byLogin, boolean self) {
        String t = text.trim().toLowerCase();
        List<Store.Profile> out = new ArrayList<>();
        for (Store.Profile p : e.store.profiles()) {
            if (p.id().equals(e.self.id()) != self) {
                continue;
            }
            boolean nick = byNick && p.nick != null && p.nick.toLowerCase().contains(t);
            boolean login = byLogin && p.id().contains(t);
            if (nick || login) {
                out.add(p);
            }
        }
        return out;
    }

    private static boolean inList(Engine e, Store.Profile p) {
        Social.Contact c = Social.myBook(e).contacts.get(p.vid());
        return c != null && !Social.NOT_IN_LIST_GROUP.equals(c.group);
    }

    private static void searchContacts(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "search": {
                int category = r.num("search_category");
                e.send("vsearchcontacts", "update", Engine.obj("searching_users", true,
                        "search_fields", new String[]{"ALL", "NICKNAME", "LOGIN"}, "max_add_users_count", 100,
                        "max_auth_message_length", 512));
                String query = r.str("search_query");
                if (query.trim().isEmpty()) {
                    query = (r.str("first_name") + " " + r.str("middle_name") + " " + r.str("last_name")).trim();
                }
                // An empty query finds nobody; the own account is found too (the screen marks it),
                // by its bare login as the app compares it.
                JsonArray users = new JsonArray();
                List<Store.Profile> found = query.trim().isEmpty() ? new ArrayList<Store.Profile>()
                        : find(e, query, category != 2, category != 1);
                if (!query.trim().isEmpty() && !find(e, query, category != 2, category != 1, true).isEmpty()) {
                    found.add(0, e.self);
                }
                for (Store.Profile p : found) {
                    AccountFlow.Account a = AccountFlow.account(e, p.id());
                    users.add(Engine.obj("nickname", p.nick, "login", p.login, "status", Social.statusFor(e, p, e.self.vid()),
                            "alreadyInList", inList(e, p),
                            "question", a.contactlistAddMode == 1 ? a.contactlistAddQuestion : null));
                }
                e.send("vsearchcontacts", "search_complete", Engine.obj("parent_directory", r.str("base_dn"),
                        "users", users, "has_more", false));
                e.send("vsearchcontacts", "update", Engine.obj("searching_users", false,
                        "search_fields", new String[]{"ALL", "NICKNAME", "LOGIN"}, "max_add_users_count", 100,
                        "max_auth_message_length", 512));
                break;
            }
            case "get_directories":
                e.send("vsearchcontacts", "dirs_search_complete", Engine.obj("parent_directory", r.str("base_dn"),
                        "directories", new JsonArray()));
                break;
            case "show_user_info":
                showUserInfo(e, r.str("login"));
                break;
            case "send_question_answer": {
                Store.Profile p = e.store.profile(r.str("login"));
                e.send("vsearchcontacts", "check_answer_result", Engine.obj("login", r.str("login"),
                        "is_answer_matched", p != null
                                && AccountFlow.account(e, p.id()).contactlistAddAnswer.equals(r.str("answer"))));
                break;
            }
            case "add_users": {
                e.send("vsearchcontacts", "update", Engine.obj("adding_users", true,
                        "search_fields", new String[]{"ALL", "NICKNAME", "LOGIN"}, "max_add_users_count", 100,
                        "max_auth_message_length", 512));
                JsonElement users = r.body.get("users");
                if (users != null && users.isJsonArray()) {
                    for (JsonElement u : users.getAsJsonArray()) {
                        JsonElement login = u.getAsJsonObject().get("login");
                        JsonElement answer = u.getAsJsonObject().get("answer");
                        Store.Profile p = login == null ? null : e.store.profile(login.getAsString());
                        String refused = p == null || p.id().equals(e.self.id()) ? null
                                : addUser(e, p, answer == null ? "" : answer.getAsString(), r.str("auth_message"));
                        if (refused != null) {
                            PromptsFlow.error(e, refused);
                        }
                    }
                }
                e.send("vsearchcontacts", "update", Engine.obj("adding_users", false,
                        "search_fields", new String[]{"ALL", "NICKNAME", "LOGIN"}, "max_add_users_count", 100,
                        "max_auth_message_length", 512));
                if (sUserInfo != null) {
                    Store.Profile p = e.store.profile(sUserInfo);
                    if (p != null) {
                        e.send("vuserinfoview", "set_add_to_contact_visible", Engine.obj("is_add_to_contact_visible", !inList(e, p)));
                    }
                }
                break;
            }
            case "hide":
                e.proxy("destroy", "vsearchcontacts", null);
                break;
            default:
                break;
        }
    }

    private static void usersBrowser(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "expand_ou":
                e.send("vusersbrowser", "do_load_ou", Engine.obj("root_ou", r.str("ou"), "ou_list", new JsonArray()));
                break;
            case "search_users": {
                int mode = r.num("mode");
                e.send("vusersbrowser", "reset", null);
                JsonArray users = new JsonArray();
                for (Store.Profile p : find(e, r.str("text"), mode == 0, mode == 0 || mode == 1)) {
                    if (p.domain.equals(e.self.domain)) {
                        users.add(Engine.obj("vid", p.id(), "name", p.nick, "job_title", "", "email", "", "phone", ""));
                    }
                }
                sUsersFound = users;
                sUsersSent = 0;
                sendUsersPage(e);
                break;
            }
            case "fetch_next_users":
                sendUsersPage(e);
                break;
            case "show_user_info":
                showUserInfo(e, r.str("login"));
                break;
            case "add_contact": {
                Store.Profile p = e.store.profile(r.str("login"));
                if (p != null && !p.id().equals(e.self.id())) {
                    String refused = addUser(e, p, "", "");
                    if (refused != null) {
                        PromptsFlow.error(e, refused);
                    } else if (p.id().equals(sUserInfo)) {
                        e.send("vuserinfoview", "set_add_to_contact_visible", Engine.obj("is_add_to_contact_visible", false));
                    }
                }
                break;
            }
            case "close":
                e.proxy("destroy", "vusersbrowser", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The user card

    static void showUserInfo(Engine e, String login) {
        Store.Profile p = e.store.profile(login);
        if (p == null) {
            return;
        }
        sUserInfo = p.id();
        e.proxy("create", "vuserinfoview", null);
        e.send("vuserinfoview", "update", Engine.obj("vid", p.id(), "title", "", "name", p.nick,
                "status", Social.statusFor(e, p, e.self.vid()), "is_status_visible", true, "is_last_time_visible", false,
                "is_add_to_contact_visible", !p.id().equals(e.self.id()) && !inList(e, p),
                "email", "", "phone", "", "progress_text", "", "error_text", ""));
        e.proxy("show", "vuserinfoview", null);
    }

    /** The next page of the last search's users; more can be fetched while any are left. */
    private static void sendUsersPage(Engine e) {
        JsonArray page = new JsonArray();
        while (sUsersSent < sUsersFound.size() && page.size() < USERS_PAGE) {
            page.add(sUsersFound.get(sUsersSent++));
        }
        e.send("vusersbrowser", "do_append_users", Engine.obj("users", page,
                "can_fetch_more_users", sUsersSent < sUsersFound.size()));
    }

    private static void userInfo(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "send_message": {
                Store.Profile p = sUserInfo == null ? null : e.store.profile(sUserInfo);
                if (p == null || p.id().equals(e.self.id())) {
                    break;
                }
                if (!Social.myBook(e).contacts.containsKey(p.vid())) {
                    add(e, p.vid(), Social.NOT_IN_LIST_GROUP);
                }
                e.send("vuserinfoview", "open_contact_page", Engine.obj("vid", p.vid()));
                break;
            }
            case "call":
                Calls.start(e, sUserInfo, false);
                break;
            case "close":
                sUserInfo = null;
                e.proxy("destroy", "vuserinfoview", null);
                break;
            default:
                Social.passOn(e, r);
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Authorization: a contact's selfAuth is the owner's answer to that contact's request
    // (Const.AuthStatuses: 1 asked, 2 declined, 3 ignored, 4 granted), its peerAuth the contact's
    // answer to the owner's. Requests and answers are VAuthRecords in the chat of the two.

    /**
     * Adds p to the opened profile's list as p's "who can add me" (contactlist_add_mode) allows:
     * -1 at once, 0 with an authorization request carrying message, 1 with the right answer to p's
     * question, 2 never. Returns null when added, else why not.
     */
    static String addUser(Engine e, Store.Profile p, String answer, String message) {
        AccountFlow.Account a = AccountFlow.account(e, p.id());
        if (a.contactlistAddMode == 2) {
            return p.nick + " does not allow adding to contact lists";
        }
        if (a.contactlistAddMode == 1 && !a.contactlistAddAnswer.equals(answer)) {
            return "Wrong answer to the question of " + p.nick;
        }
        if (add(e, p.vid(), Social.DEFAULT_GROUP) && a.contactlistAddMode == 0) {
            requestAuth(e, p.vid(), message);
        }
        return null;
    }

    /** Whether receiver takes messages from sender: from anyone, or only from contacts it authorized. */
    static boolean takesFrom(Engine e, String receiver, String sender) {
        Social.Contact c = Social.book(e, receiver).contacts.get(sender);
        return AccountFlow.account(e, Social.id(receiver)).contactlistRxEvents == 0 || c != null && c.selfAuth == 4;
    }

    /** Stores an authorization record from the opened profile to peer and shows it. */
    private static void postAuth(Engine e, String peer, int code, String message) {
        Social.Rec rec = Social.post(e, e.self.vid(), peer, "VAuthRecord", null, null, r -> {
            r.authCode = code;
            r.authMsg = message;
        });
        HistoryFlow.deliver(e, peer, rec);
    }

    /** The opened profile asks peer for authorization, with a message. */
    static void requestAuth(Engine e, String peer, String message) {
        postAuth(e, peer, 1, message);
        setAuth(e, peer, e.self.vid(), 1);
    }

    /** The opened profile answers peer's authorization (4 grant, 2 decline, 3 ignore). */
    static void authorize(Engine e, String peer, int code) {
        String me = e.self.vid();
        setAuth(e, me, peer, code);
        if (code == 4) {
            // The messages peer wrote while unauthorized arrive now.
            Social.Conv conv = Social.conv(e, me, peer);
            List<Social.Rec> held = new ArrayList<>();
            for (Social.Rec rec : conv.recs) {
                if (rec.error == 5 && rec.createdBy.equals(peer)) {
                    rec.error = 0;
                    held.add(rec);
                }
            }
            Social.saveConv(e, me, peer, conv);
            for (Social.Rec rec : held) {
                HistoryFlow.deliver(e, peer, rec);
            }
        }
    }

    /**
     * Sets granter's answer to asker (granter's selfAuth) and, unless it is ignored or already
     * granted, what asker sees of it (its peerAuth); shows the opened profile's changed contact.
     */
    private static void setAuth(Engine e, String granter, String asker, int code) {
        Social.Book b = Social.book(e, granter);
        Social.Contact c = b.contacts.get(asker);
        if (c != null && !(code == 1 && c.selfAuth == 4)) {
            c.selfAuth = code;
            Social.saveBook(e, granter, b);
        }
        b = Social.book(e, asker);
        c = b.contacts.get(granter);
        if (c != null && code != 3 && !(code == 1 && c.peerAuth == 4)) {
            c.peerAuth = code;
            Social.saveBook(e, asker, b);
        }
        String other = granter.equals(e.self.vid()) ? asker : granter;
        c = Social.myBook(e).contacts.get(other);
        if (c != null) {
            // update_contacts also refreshes the authorization records of the open chat.
            JsonArray changed = new JsonArray();
            changed.add(Social.contactItem(e, e.self.vid(), c, sShownCode));
            e.send("vcontactlist", "update_contacts", Engine.obj("contacts_to_update", changed));
        }
    }

    /** VContactPage/<vid>: auth {guid, auth} answers an authorization record, request_auth asks anew. */
    private static void authPage(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String peer = Social.vid(e, r.endPart);
        if ("request_auth".equals(r.id)) {
            requestAuth(e, peer, "");
        } else if ("auth".equals(r.id)) {
            Social.Rec rec = Social.find(Social.conv(e, e.self.vid(), peer), r.str("guid"));
            int code = r.num("auth");
            if (rec == null || !"VAuthRecord".equals(rec.type) || rec.createdBy.equals(e.self.vid())) {
                return;
            }
            authorize(e, peer, code);
            if (code == 4 || code == 2) {
                postAuth(e, peer, code, "");
            }
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sAddAnswer = "";
        sShownCode = null;
        sUserInfo = null;
        sUsersFound = new JsonArray();
        sUsersSent = 0;
    }
}
