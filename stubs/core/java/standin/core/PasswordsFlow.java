/*
 * Part of the engine stand-in (see Engine): the password manager of a profile, behind the
 * secret prompt (vasksecretdialog) when the account protects it. Directories and records are
 * kept with the keys of VPasswordManager.Directory and VPasswordManager.Record.
 */
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PasswordsFlow {

    /** VAccountSecurity passwordmanager_mode: the manager opens without the prompt. */
    static final int MODE_NOT_PROTECTED = 2;

    static final class Directory {
        String guid;
        String name;
    }

    static final class Record {
        String guid;
        String directory;
        String title;
        String url;
        String login;
        String password;
        String details;
    }

    /** One profile's password manager and its protection. */
    static final class Vault {
        List<Directory> directories = new ArrayList<>();
        List<Record> records = new ArrayList<>();
    }

    private static final String PASSWORD_CHARS =
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!@#$%^&*-_=+?";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordsFlow() {
    }

    static void register() {
        Engine.register("vpasswordmanager", PasswordsFlow::passwordManager);
    }

    private static String file(Engine e) {
        return "passwords/" + e.self.id() + ".json";
    }

    static Vault vault(Engine e) {
        return e.store.read(file(e), Vault.class, new Vault());
    }

    static void save(Engine e, Vault v) {
        e.store.write(file(e), v);
    }

    /**
     * navigate {target:"vpasswordmanager"}: the secret prompt first (answered by PromptsFlow)
     * unless the account's password manager protection is off.
     */
    static void navigate(Engine e) {
        if (AccountFlow.account(e, e.self.id()).passwordmanagerMode == MODE_NOT_PROTECTED) {
            show(e);
            return;
        }
        // The secret prompt is PromptsFlow's (it answers vasksecretdialog).
        PromptsFlow.askSecret(e, PasswordsFlow::show);
    }

    /** The password manager model with every directory and record, then its screen. */
    static void show(Engine e) {
        Vault v = vault(e);
        e.proxy("create", "vpasswordmanager", null);
        e.send("vpasswordmanager", "update", Engine.obj("directories", v.directories, "records", v.records,
                "with_directories", true, "with_records", true));
        e.proxy("show", "vpasswordmanager", null);
    }

    private static void passwordManager(Engine e, Engine.Request r) {
        switch (r.id) {
            case "save": {
                Vault v = vault(e);
                if (r.body.has("directory")) {
                    Directory d = Engine.GSON.fromJson(r.body.get("directory"), Directory.class);
                    if (d.guid == null || d.guid.isEmpty()) {
                        d.guid = UUID.randomUUID().toString();
                    }
                    put(v.directories, d, d.guid);
                    save(e, v);
                    e.send("vpasswordmanager", "update", Engine.obj("directory", d));
                }
                if (r.body.has("record")) {
                    Record rec = Engine.GSON.fromJson(r.body.get("record"), Record.class);
                    addRecord(e, v, rec);
                }
                break;
            }
            case "remove": {
                Vault v = vault(e);
                if (r.body.has("record")) {
                    String guid = r.body.getAsJsonObject("record").get("guid").getAsString();
                    remove(v.records, guid);
                    save(e, v);
                    e.send("vpasswordmanager", "remove", Engine.obj("record", Engine.obj("guid", guid)));
                }
                if (r.body.has("directory")) {
                    String guid = r.body.getAsJsonObject("directory").get("guid").getAsString();
                    remove(v.directories, guid);
                    // The directory's records stay, outside any directory.
                    for (Record rec : v.records) {
                        if (guid.equals(rec.directory)) {
                            rec.directory = "";
                        }
                    }
                    save(e, v);
                    e.send("vpasswordmanager", "remove", Engine.obj("directory", Engine.obj("guid", guid)));
                    e.send("vpasswordmanager", "update", Engine.obj("records", v.records, "with_records", true));
                }
                break;
            }
            case "generate_password": {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 14; i++) {
                    b.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
                }
                e.send("vpasswordmanager", "update", Engine.obj("password", b.toString()));
                break;
            }
            case "hide":
                e.proxy("destroy", "vpasswordmanager", null);
                break;
            default:
                break;
        }
    }

    /** Stores a new or changed record and passes it to the model. */
    private static void addRecord(Engine e, Vault v, Record rec) {
        if (rec.guid == null || rec.guid.isEmpty()) {
            rec.guid = UUID.randomUUID().toString();
        }
        if (rec.directory == null) {
            rec.directory = "";
        }
        put(v.records, rec, rec.guid);
        save(e, v);
        e.send("vpasswordmanager", "update", Engine.obj("record", rec));
    }

    /** VContact add_password_to_pm {password_record}: a password received in a chat, as a new record. */
    static void addFromChat(Engine e, Engine.Request r) {
        Record rec = Engine.GSON.fromJson(r.body.get("password_record"), Record.class);
        rec.guid = null;
        addRecord(e, vault(e), rec);
    }

    /** VContact send_password_record {password_record}: the record as a message to the contact. */
    static void sendRecord(Engine e, Engine.Request r) {
        Record rec = Engine.GSON.fromJson(r.body.get("password_record"), Record.class);
        String peer = Social.vid(e, r.endPart);
        Social.Rec posted = Social.post(e, e.self.vid(), peer, "VPasswordRecord",
                ChatFlow.fromText(rec.title == null ? "" : rec.title), null);
        Map<String, Record> shared = shared(e);
        rec.guid = null;
        rec.directory = null;
        shared.put(posted.guid, rec);
        e.store.write("passwords/shared.json", shared);
        HistoryFlow.deliver(e, peer, posted);
    }

    private static Map<String, Record> shared(Engine e) {
        return e.store.read("passwords/shared.json", new TypeToken<HashMap<String, Record>>() {}.getType(),
                new HashMap<String, Record>());
    }

    /**
     * Adds the title, url, login, password and details of a password sent in a chat to its history
     * record (Social.record must call this for every record it writes).
     */
    static void addSharedFields(Engine e, String guid, JsonObject record) {
        Record rec = shared(e).get(guid);
        if (rec != null) {
            record.addProperty("title", rec.title);
            record.addProperty("url", rec.url);
            record.addProperty("login", rec.login);
            record.addProperty("password", rec.password);
            record.addProperty("details", rec.details);
        }
    }

    private static <T> void put(List<T> list, T item, String guid) {
        for (int i = 0; i < list.size(); i++) {
            if (guid.equals(guidOf(list.get(i)))) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    private static <T> void remove(List<T> list, String guid) {
        for (int i = 0; i < list.size(); i++) {
            if (guid.equals(guidOf(list.get(i)))) {
                list.remove(i);
                return;
            }
        }
    }

    private static String guidOf(Object o) {
        return o instanceof Record ? ((Record) o).guid : ((Directory) o).guid;
    }

    /** Clears the session state when the engine starts, as a new process would (none is kept). */
    static void reset() {
    }
}
