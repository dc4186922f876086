/*
 * Part of the engine stand-in (see Engine): the notes of a profile. A note is a history
 * record of type VMemoryRecord; the notes screen pages, searches and filters them through the
 * VHistoryView and VHistoryNavigation models with the selector belmedex::VMemories/ (HistoryFlow).
 */
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class NotesFlow {

    static final String SELECTOR = "belmedex::VMemories/";

    static final class Note {
        String guid;
        String title;
        List<Social.Item> content = new ArrayList<>();
        long time;
        long updated;
        int lid;
        int gid;
    }

    private NotesFlow() {
    }

    static void register() {
        Engine.register("vmemories", NotesFlow::memories);
    }

    private static String file(Engine e) {
        return "notes/" + e.self.id() + ".json";
    }

    static List<Note> notes(Engine e) {
        return e.store.read(file(e), new TypeToken<List<Note>>() {}.getType(), new ArrayList<Note>());
    }

    static void save(Engine e, List<Note> notes) {
        e.store.write(file(e), notes);
    }

    static JsonObject record(Engine e, Note n, boolean deleted) {
        String self = e.self.vid();
        JsonObject o = Engine.obj("guid", n.guid, "type", "VMemoryRecord", "datetime", n.time, "date", Social.day(n.time),
                "title", n.title, "content", Social.items(n.content), "text", Social.items(n.content),
                "created_by", self, "receiver", self, "vid", self, "lid", n.lid, "gid", n.gid,
                "incoming", false, "sent", true, "deleted", deleted);
        if (n.updated > 0) {
            o.addProperty("updated_time", n.updated);
        }
        return o;
    }

    /** The notes as records, oldest first. */
    static List<JsonObject> records(Engine e) {
        List<JsonObject> out = new ArrayList<>();
        for (Note n : notes(e)) {
            out.add(record(e, n, false));
        }
        return out;
    }

    /** navigate {target:"vmemories"}: the notes models, their pages, then NotesActivity. */
    static void show(Engine e) {
        e.proxy("create", "vmemories", null);
        e.proxy("create", "belmedex::VHistoryView/" + SELECTOR, null);
        e.proxy("create", "belmedex::VHistoryNavigation/" + SELECTOR, null);
        HistoryFlow.sendPages(e, SELECTOR, HistoryFlow.nav(e, SELECTOR));
        e.proxy("show", "vmemories", null);
    }

    private static int pagesCount(Engine e) {
        return HistoryFlow.pages(HistoryFlow.filtered(e, SELECTOR, HistoryFlow.nav(e, SELECTOR)).size());
    }

    private static void memories(Engine e, Engine.Request r) {
        switch (r.id) {
            case "save": {
                int pagesBefore = pagesCount(e);
                List<Note> notes = notes(e);
                Note note = null;
                for (Note n : notes) {
                    if (n.guid.equals(r.str("guid"))) {
                        note = n;
                    }
                }
                boolean added = note == null;
                if (added) {
                    note = new Note();
                    note.guid = UUID.randomUUID().toString();
                    note.time = System.currentTimeMillis();
                    notes.add(note);
                } else {
                    note.updated = System.currentTimeMillis();
                }
                note.title = r.str("title");
                note.content = ChatFlow.fromVtext(r.body.getAsJsonArray("vtext"));
                note.lid = r.num("lid");
                note.gid = r.num("gid");
                save(e, notes);
                if (pagesCount(e) != pagesBefore) {
                    HistoryFlow.sendPages(e, SELECTOR, HistoryFlow.nav(e, SELECTOR));
                }
                e.send("belmedex::VHistoryView/" + SELECTOR, added ? "add_record" : "update_record",
                        Engine.obj("record", record(e, note, false)));
                break;
            }
            case "delete": {
                int pagesBefore = pagesCount(e);
                List<Note> notes = notes(e);
                for (Note n : notes) {
                    if (n.guid.equals(r.str("guid"))) {
                        notes.remove(n);
                        save(e, notes);
                        e.send("vmemories", "update_record", Engine.obj("record", record(e, n, true)));
                        break;
                    }
                }
                if (pagesCount(e) != pagesBefore) {
                    HistoryFlow.sendPages(e, SELECTOR, HistoryFlow.nav(e, SELECTOR));
                }
                break;
            }
            case "send": {
                ChatFlow.sendText(e, Social.vid(e, r.str("vid")), ChatFlow.fromText(r.str("content")));
                break;
            }
            case "close":
                e.proxy("destroy", "belmedex::VHistoryView/" + SELECTOR, null);
                e.proxy("destroy", "belmedex::VHistoryNavigation/" + SELECTOR, null);
                e.proxy("destroy", "vmemories", null);
                break;
            default:
                break;
        }
    }

    /** Removes the notes written between from and to. */
    static void deleteRange(Engine e, long from, long to) {
        List<Note> keep = new ArrayList<>();
        for (Note n : notes(e)) {
            if (n.time < from || n.time > to) {
                keep.add(n);
            }
        }
        save(e, keep);
    }

}
