/*
 * Part of the engine stand-in (see Engine): browsing and searching the history, for one
 * contact (selector = the contact's vid) and for all contacts (selector belmedex::VHistory/). The
 * records are the conversations kept by Social. The pages, periods and search of the notes
 * run through the same VHistoryNavigation code with the notes as their records (NotesFlow).
 */
package standin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HistoryFlow {

    /** The selector of the all-contacts history (HistoryFragment.getComplexEndPart). */
    static final String ALL = "belmedex::VHistory/";
    static final int RECORDS_PER_PAGE = 50;

    /** VHistoryNavigation.SearchPeriod ordinals. */
    static final int PERIOD_DAY = 0;
    static final int PERIOD_3DAYS = 1;
    static final int PERIOD_WEEK = 2;
    static final int PERIOD_MONTH = 3;
    static final int PERIOD_3MONTHS = 4;
    static final int PERIOD_6MONTHS = 5;
    static final int PERIOD_YEAR = 6;
    static final int PERIOD_ALL_TIME = 7;
    static final int PERIOD_RANGE = 8;

    /** The paging and search state of one selector, kept per profile. */
    static final class Nav {
        int period = PERIOD_MONTH;
        Long dateFrom;
        Long dateTo;
        int currentPage;
        int syncPeriod;
        String search;
        String found;
    }

    private HistoryFlow() {
    }

    static void register() {
        Engine.register("VHistoryNavigation", HistoryFlow::navigation);
        Engine.register("VHistory", HistoryFlow::historyRecord);
        Social.alsoAnswer("VContact", HistoryFlow::contact);
    }

    /**
     * vapplicationcontroller:navigate {target}: opens the history, notes, passwords and calendar
     * screens. Returns true when it handled the target.
     */
    static boolean navigate(Engine e, String target, Engine.Request r) {
        switch (target) {
            case "VHistory":
                // The screen looks for its models on each PS create, before the app stores the
                // one being created: the record actions model comes last.
                createViews(e, ALL);
                e.proxy("create", "VHistory", null);
                return true;
            case "vmemories":
                NotesFlow.show(e);
                return true;
            case "vpasswordmanager":
                PasswordsFlow.navigate(e);
                return true;
            case "vcalendarmanager":
                CalendarFlow.show(e);
                return true;
            default:
                return false;
        }
    }

    /** The VContact ids of these jobs (the rest of VContact is answered by the chat). */
    private static void contact(Engine e, Engine.Request r) {
        switch (r.id) {
            case "show_contact_history": {
                // HistoryFragment waits for the contact's page model as well, and looks for its
                // models on each PS create before the app stores the one being created: the page
                // model comes last.
                String vid = Social.vid(e, r.endPart);
                createViews(e, vid);
                e.proxy("create", "VContactPage", vid);
                break;
            }
            case "add_password_to_pm":
                PasswordsFlow.addFromChat(e, r);
                break;
            case "send_password_record":
                PasswordsFlow.sendRecord(e, r);
                break;
            default:
                break;
        }
    }

    /** The history models of a selector; HistoryFragment then asks for the period and the pages. */
    private static void createViews(Engine e, String selector) {
        e.proxy("create", "belmedex::VHistoryView/" + selector, null);
        e.proxy("create", "belmedex::VHistoryNavigation/" + selector, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Records of a selector

    /** Every record of the selector, oldest first, as VHistoryRecord JSON. */
    static List<JsonObject> records(Engine e, String selector) {
        if (NotesFlow.SELECTOR.equals(selector)) {
            return NotesFlow.records(e);
        }
        String self = e.self.vid();
        List<String> peers = new ArrayList<>();
        if (ALL.equals(selector)) {
            peers.addAll(Social.myBook(e).contacts.keySet());
        } else {
            peers.add(selector);
        }
        List<JsonObject> out = new ArrayList<>();
        for (String peer : peers) {
            List<Social.Rec> all = Social.conv(e, self, peer).recs;
            for (Social.Rec rec : Social.records(e, self, peer)) {
                out.add(Social.record(e, rec, self, all));
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("datetime").getAsLong(), b.get("datetime").getAsLong());
            }
        });
        return out;
    }

    /** The records of the selector inside the navigation's period. */
    static List<JsonObject> filtered(Engine e, String selector, Nav nav) {
        long[] range = range(nav);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : records(e, selector)) {
            long t = o.get("datetime").getAsLong();
            if (t >= range[0] && t <= range[1]) {
                out.add(o);
            }
        }
        return out;
    }

    /** {from, to} in epoch ms of the navigation's period. */
    static long[] range(Nav nav) {
        if (nav.period == PERIOD_RANGE && nav.dateFrom != null && nav.dateTo != null) {
            return new long[]{Social.day(nav.dateFrom), endOfDay(nav.dateTo)};
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Social.day(System.currentTimeMillis()));
        switch (nav.period) {
            case PERIOD_DAY:
                break;
            case PERIOD_3DAYS:
                c.add(Calendar.DAY_OF_MONTH, -2);
                break;
            case PERIOD_WEEK:
                c.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case PERIOD_MONTH:
                c.add(Calendar.MONTH, -1);
                break;
            case PERIOD_3MONTHS:
                c.add(Calendar.MONTH, -3);
                break;
            case PERIOD_6MONTHS:
                c.add(Calendar.MONTH, -6);
                break;
            case PERIOD_YEAR:
                c.add(Calendar.YEAR, -1);
                break;
            default:
                return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        }
        return new long[]{c.getTimeInMillis(), Long.MAX_VALUE};
    }

    static long endOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Social.day(time));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() - 1;
    }

    static int pages(int count) {
        return (count + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE;
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation state

    private static String navFile(Engine e) {
        return "navigation/" + e.self.id() + ".json";
    }

    static Map<String, Nav> navs(Engine e) {
        return e.store.read(navFile(e), new TypeToken<HashMap<String, Nav>>() {}.getType(), new HashMap<String, Nav>());
    }

    static Nav nav(Engine e, String selector) {
        Nav nav = navs(e).get(selector);
        if (nav == null) {
            nav = new Nav();
            if (NotesFlow.SELECTOR.equals(selector)) {
                nav.period = PERIOD_ALL_TIME;
            }
        }
        return nav;
    }

    static void saveNav(Engine e, String selector, Nav nav) {
        Map<String, Nav> all = navs(e);
        all.put(selector, nav);
        e.store.write(navFile(e), all);
    }

    /** VHistoryNavigation:update with the period, the page count and the current page. */
    static void sendNav(Engine e, String selector, Nav nav, int pagesCount, String warning) {
        JsonObject o = Engine.obj("period", nav.period, "current_page", nav.currentPage, "pages_count", pagesCount,
                "records_per_page", RECORDS_PER_PAGE, "sync_period", nav.syncPeriod, "tmp_warning", warning);
        if (nav.period == PERIOD_RANGE) {
            o.add("date_from", Engine.GSON.toJsonTree(nav.dateFrom));
            o.add("date_to", Engine.GSON.toJsonTree(nav.dateTo));
        }
        e.send("belmedex::VHistoryNavigation/" + selector, "update", o);
    }

    /** Counts the pages again and sends them, with the current page set to the last one. */
    static void sendPages(Engine e, String selector, Nav nav) {
        int pagesCount = pages(filtered(e, selector, nav).size());
        nav.currentPage = pagesCount;
        nav.found = null;
        saveNav(e, selector, nav);
        sendNav(e, selector, nav, pagesCount, null);
    }

    /**
     * After records were deleted: drops the pages the app holds and makes it load them again (a
     * page count of 0 first, so the screens rebuild their pager even when the count is unchanged),
     * then the records of the page it now stands on: a pager that stays on its first page asks
     * for none.
     */
    static void reload(Engine e, String selector, Nav nav) {
        e.send("belmedex::VHistoryView/" + selector, "clear", null);
        sendNav(e, selector, nav, 0, null);
        sendPages(e, selector, nav);
        if (nav.currentPage > 0) {
            sendPage(e, selector, filtered(e, selector, nav), nav.currentPage);
        }
    }

    static void sendPage(Engine e, String selector, List<JsonObject> records, int page) {
        JsonArray list = new JsonArray();
        int from = (page - 1) * RECORDS_PER_PAGE;
        for (int i = Math.max(0, from); i < Math.min(records.size(), from + RECORDS_PER_PAGE); i++) {
            list.add(records.get(i));
        }
        e.send("belmedex::VHistoryView/" + selector, "load_page", Engine.obj("records_page", page, "records", list));
    }

    // ---------------------------------------------------------------------------------------------
    // VHistoryNavigation

    private static void navigation(Engine e, Engine.Request r) {
        String selector = r.endPart;
        Nav nav = nav(e, selector);
        switch (r.id) {
            case "show_page": {
                nav.currentPage = r.num("page");
                saveNav(e, selector, nav);
                sendPage(e, selector, filtered(e, selector, nav), r.num("page"));
                break;
            }
            case "reset_search_params":
                nav.period = r.num("period");
                nav.dateFrom = date(r, "date_from");
                nav.dateTo = date(r, "date_to");
                reload(e, selector, nav);
                break;
            case "set_sync_period":
                nav.syncPeriod = r.num("sync_period");
                saveNav(e, selector, nav);
                sendNav(e, selector, nav, pages(filtered(e, selector, nav).size()), null);
                break;
            case "search_next":
            case "search_prev":
                search(e, selector, nav, r.str("string_to_search"), r.id.equals("search_next"));
                break;
            case "delete_records_in_dates_range": {
                Long from = date(r, "date_from");
                Long to = date(r, "date_to");
                if (from != null && to != null) {
                    deleteRange(e, selector, Social.day(from), endOfDay(to));
                    reload(e, selector, nav);
                }
                break;
            }
            case "clear_all_history":
                clearAll(e, selector);
                reload(e, selector, nav);
                break;
            case "play":
                AudioFlow.play(e, r);
                break;
            default:
                break;
        }
    }

    private static Long date(Engine.Request r, String name) {
        JsonElement v = r.body.get(name);
        return v == null || v.isJsonNull() ? null : v.getAsLong();
    }

    /**
     * Finds the next (newer) or previous (older) record holding the text, from the last record
     * found, else from the current page; shows its page and jumps to it.
     */
    private static void search(Engine e, String selector, Nav nav, String text, boolean next) {
        List<JsonObject> records = filtered(e, selector, nav);
        e.send("VProxyService", "busy_progress", Engine.obj("busy", true, "progress", 0, "max", records.size()));
        int last = -1;
        if (text.equals(nav.search) && nav.found != null) {
            for (int i = 0; i < records.size(); i++) {
                if (nav.found.equals(records.get(i).get("guid").getAsString())) {
                    last = i;
                }
            }
        }
        int start;
        if (last >= 0) {
            start = next ? last + 1 : last - 1;
        } else {
            int page = nav.currentPage > 0 ? nav.currentPage : pages(records.size());
            start = next ? (page - 1) * RECORDS_PER_PAGE : Math.min(records.size(), page * RECORDS_PER_PAGE) - 1;
        }
        String wanted = text.toLowerCase();
        int hit = -1;
        for (int i = start; i >= 0 && i < records.size(); i += next ? 1 : -1) {
            if (plainText(records.get(i)).toLowerCase().contains(wanted)) {
                hit = i;
                break;
            }
        }
        nav.search = text;
        e.send("VProxyService", "busy_progress", Engine.obj("busy", false, "progress", records.size(), "max", records.size()));
        if (hit < 0) {
            saveNav(e, selector, nav);
            sendNav(e, selector, nav, pages(records.size()), "Not found: " + text);
            return;
        }
        String guid = records.get(hit).get("guid").getAsString();
        nav.found = guid;
        nav.currentPage = hit / RECORDS_PER_PAGE + 1;
        saveNav(e, selector, nav);
        sendNav(e, selector, nav, pages(records.size()), null);
        sendPage(e, selector, records, nav.currentPage);
        e.send("belmedex::VHistoryView/" + selector, "jump_to_record", Engine.obj("guid", guid));
    }

    /** The words of a record: its title and the text of its content, without markup. */
    static String plainText(JsonObject record) {
        StringBuilder b = new StringBuilder();
        JsonElement title = record.get("title");
        if (title != null && !title.isJsonNull()) {
            b.append(title.getAsString()).append(' ');
        }
        JsonElement content = record.get("content");
        if (content != null && content.isJsonArray()) {
            for (JsonElement item : content.getAsJsonArray()) {
                b.append(item.getAsJsonObject().get("data").getAsString()).append(' ');
            }
        }
        return b.toString().replaceAll("<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The peers whose conversations a selector shows. */
    private static List<String> peers(Engine e, String selector) {
        List<String> peers = new ArrayList<>();
        if (ALL.equals(selector)) {
            peers.addAll(Social.myBook(e).contacts.keySet());
        } else {
            peers.add(selector);
        }
        return peers;
    }

    /** Deletes the records written between from and to (the notes, or the conversations' messages). */
    private static void deleteRange(Engine e, String selector, long from, long to) {
        if (NotesFlow.SELECTOR.equals(selector)) {
            NotesFlow.deleteRange(e, from, to);
            return;
        }
        String self = e.self.vid();
        for (String peer : peers(e, selector)) {
            Social.Conv c = Social.conv(e, self, peer);
            List<Social.Rec> keep = new ArrayList<>();
            for (Social.Rec rec : c.recs) {
                if (rec.time < from || rec.time > to) {
                    keep.add(rec);
                }
            }
            if (keep.size() != c.recs.size()) {
                c.recs = keep;
                Social.saveConv(e, self, peer, c);
            }
        }
    }

    /** Clears the history of the selector's conversations for this profile, as clear_history does. */
    private static void clearAll(Engine e, String selector) {
        for (String peer : peers(e, selector)) {
            ChatFlow.clearHistory(e, peer);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // VHistory: actions on a record of the all-contacts history

    private static void historyRecord(Engine e, Engine.Request r) throws Exception {
        switch (r.id) {
            case "delete":
            case "edit": {
                String self = e.self.vid();
                for (String peer : peers(e, ALL)) {
                    Social.Conv c = Social.conv(e, self, peer);
                    Social.Rec rec = Social.find(c, r.str("guid"));
                    if (rec == null) {
                        continue;
                    }
                    if (r.id.equals("delete")) {
                        rec.deleted = true;
                    } else {
                        rec.content = ChatFlow.fromVtext(r.body.getAsJsonArray("vtext"));
                    }
                    rec.updated = System.currentTimeMillis();
                    rec.updater = self;
                    Social.saveConv(e, self, peer, c);
                    JsonObject record = Social.record(e, rec, self, c.recs);
                    e.send("belmedex::VHistoryView/" + ALL, "update_record", Engine.obj("record", record));
                    e.send("belmedex::VHistoryView/" + peer, "update_record", Engine.obj("record", record));
                    break;
                }
                break;
            }
            default: {
                // The other buttons of a record (call, answer, auth, download, ...) act as in its chat.
                String peer = e.self == null ? null : peerOf(e, r.str("guid"));
                if (peer != null) {
                    ChatFlow.contactPage(e, new Engine.Request(r.server, ChatFlow.pageTarget(peer), r.id, r.body));
                    if ("auth".equals(r.id)) {
                        // The chat redraws its records when the contact's authorization changes;
                        // this view is shown the answered request again, now without its buttons.
                        Social.Conv c = Social.conv(e, e.self.vid(), peer);
                        JsonObject record = Social.record(e, Social.find(c, r.str("guid")), e.self.vid(), c.recs);
                        e.send("belmedex::VHistoryView/" + ALL, "update_record", Engine.obj("record", record));
                    }
                }
                break;
            }
        }
    }

    /** The chat that holds the record guid; for a call button, which sends no guid, the chat being called. */
    private static String peerOf(Engine e, String guid) {
        for (String peer : peers(e, ALL)) {
            if (guid.isEmpty() ? Calls.callingMode(peer) : Social.find(Social.conv(e, e.self.vid(), peer), guid) != null) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Shows a message that this profile has just posted to peer in its open chat and in the contact
     * list, as the chat does for a message typed in.
     */
    static void deliver(Engine e, String peer, Social.Rec rec) {
        JsonObject record = Social.record(e, rec, e.self.vid());
        e.send("belmedex::VHistoryView/" + peer, "add_record", Engine.obj("record", record));
        e.send("vcontactlist", "update_last_rec", Engine.obj("vid", peer, "last_history_rec", record));
    }
}
