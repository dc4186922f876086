/*
 * Part of the engine stand-in (see Engine): the calendar of a profile: its reminders, the
 * month grid the calendar screen shows, the filters, and the notifications of reminders whose time
 * comes (a timer thread checks every few seconds while a profile is open).
 */
package standin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Each request reads the profile's Book from its JSON file in the store and writes it back after a
 * change. After a change, sendMonths sends the month grid, reminders and tasks for the shown month
 * and the two months beside it. A reminder's date and datetime are worked out again on every send
 * from nextDay, not stored. Only the first register call starts the timer thread, because later
 * calls find sTimer set. The first notifyDue for a profile only records the time in sChecked, and
 * each later check notifies notices in (since, now], so a notice is not sent twice.
 */
final class CalendarFlow {

    /** VReminderRecord.Mode and Period ordinals. */
    static final int MODE_FIXED_DATE = 0;
    static final int PERIOD_DAYS = 0;
    static final int PERIOD_WEEKS = 1;
    static final int PERIOD_MONTHS = 2;
    static final int PERIOD_YEARS = 3;

    /** VCalendar filter ordinals. */
    static final int ACTIVATE_ENABLED = 1;
    static final int ACTIVATE_DISABLED = 2;
    static final int CREATOR_SELF = 1;
    static final int CREATOR_OTHER = 2;
    static final int TYPE_FIXED = 1;
    static final int TYPE_PERIODICAL = 2;
    static final int DISPLAY_TASKS = 1;
    static final int DISPLAY_REMINDERS = 2;

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /** Pre-notification bit n (VCalendar.sPrenotificationNames): how long before the reminder. */
    private static final long[] PRE_NOTICE = {0, 15 * MINUTE, 30 * MINUTE, 60 * MINUTE, DAY, 3 * DAY, 7 * DAY};

    /** A reminder, with the keys of VReminderRecord (dates in epoch ms). */
    static final class Reminder {
        String guid;
        String title;
        String description;
        boolean enabled = true;
        int periodical;
        int periodType;
        Long fixedDate;
        int time;
        int dayPeriod;
        Long dayStartFrom;
        int weekDayMask;
        int monthDayMask;
        int yearDay;
        int yearMonth;
        int pre_notification_mask;
        String created_by;
    }

    /** One profile's calendar: its reminders, its tasks and the filters of the calendar screen. */
    static final class Book {
        List<Reminder> reminders = new ArrayList<>();
        List<JsonObject> tasks = new ArrayList<>();
        int display_range;
        int displayed_event_types = DISPLAY_TASKS | DISPLAY_REMINDERS;
        int reminder_activate_filter;
        int reminder_creator_filter;
        int reminder_type_filter;
        int task_status_filter;
        int task_priority_filter;
        String task_assigned_by_filter;
        String task_assigned_to_filter;
        /** The month the calendar screen shows last asked for. */
        int year;
        int month;
    }

    private static volatile Thread sTimer;
    /** The time up to which the timer has notified, per profile id. */
    private static final java.util.Map<String, Long> sChecked = new java.util.HashMap<>();

    private CalendarFlow() {
    }

    static void register() {
        Engine.register("vcalendarmanager", CalendarFlow::calendar);
        Engine.register("vremindershandler", CalendarFlow::reminders);
        startTimer();
    }

    private static String file(Engine e) {
        return "calendar/" + e.self.id() + ".json";
    }

    static Book book(Engine e) {
        return e.store.read(file(e), Book.class, new Book());
    }

    static void save(Engine e, Book b) {
        e.store.write(file(e), b);
    }

    /**
     * navigate {target:"vcalendarmanager"}: the calendar model with its filters and the months
     * around today (where the calendar screen opens), then its screen.
     */
    static void show(Engine e) {
        Book b = book(e);
        Calendar now = Calendar.getInstance();
        b.year = now.get(Calendar.YEAR);
        b.month = now.get(Calendar.MONTH) + 1;
        save(e, b);
        e.proxy("create", "vcalendarmanager", null);
        sendFilters(e, b);
        sendMonths(e, b);
        e.proxy("show", "vcalendarmanager", null);
    }

    private static void sendFilters(Engine e, Book b) {
        e.send("vcalendarmanager", "update", Engine.obj("display_range", b.display_range,
                "displayed_event_types", b.displayed_event_types,
                "reminder_activate_filter", b.reminder_activate_filter,
                "reminder_creator_filter", b.reminder_creator_filter,
                "reminder_type_filter", b.reminder_type_filter,
                "task_status_filter", b.task_status_filter, "task_priority_filter", b.task_priority_filter,
                "task_assigned_by_filter", b.task_assigned_by_filter,
                "task_assigned_to_filter", b.task_assigned_to_filter));
    }

    private static void calendar(Engine e, Engine.Request r) {
        Book b = book(e);
        switch (r.id) {
            case "set_calendar_month":
                b.year = r.num("calendar_year");
                b.month = r.num("calendar_month");
                save(e, b);
                sendMonths(e, b);
                return;
            case "set_display_range":
                b.display_range = r.num("display_range");
                break;
            case "set_displayed_event_types":
                b.displayed_event_types = r.num("displayed_event_types");
                break;
            case "set_reminder_activate_filter":
                b.reminder_activate_filter = r.num("reminder_activate_filter");
                break;
            case "set_reminder_creator_filter":
                b.reminder_creator_filter = r.num("reminder_creator_filter");
                break;
            case "set_reminder_type_filter":
                b.reminder_type_filter = r.num("reminder_type_filter");
                break;
            case "set_task_status_filter":
                b.task_status_filter = r.num("task_status_filter");
                break;
            case "set_task_priority_filter":
                b.task_priority_filter = r.num("task_priority_filter");
                break;
            case "set_task_assigned_by_filter":
                b.task_assigned_by_filter = r.str("task_assigned_by_filter");
                break;
            case "set_task_assigned_to_filter":
                b.task_assigned_to_filter = r.str("task_assigned_to_filter");
                break;
            case "close":
                e.proxy("destroy", "vcalendarmanager", null);
                return;
            default:
                return;
        }
        save(e, b);
        sendFilters(e, b);
        sendMonths(e, b);
    }

    private static void reminders(Engine e, Engine.Request r) {
        Book b = book(e);
        switch (r.id) {
            case "save_reminder": {
                Reminder rem = Engine.GSON.fromJson(r.body.get("reminder"), Reminder.class);
                Reminder old = find(b, rem.guid);
                if (old == null) {
                    rem.guid = UUID.randomUUID().toString();
                    rem.created_by = e.self.vid();
                    b.reminders.add(rem);
                } else {
                    rem.created_by = old.created_by;
                    b.reminders.set(b.reminders.indexOf(old), rem);
                }
                save(e, b);
                String tag = r.body.getAsJsonObject("reminder").has("tag")
                        ? r.body.getAsJsonObject("reminder").get("tag").getAsString() : null;
                e.send("vcalendarmanager", "reminder_saved", Engine.obj("guid", rem.guid, "tag", tag));
                changed(e, b, rem);
                break;
            }
            case "get_reminder": {
                Reminder rem = find(b, r.str("reminder_guid"));
                if (rem != null) {
                    e.send("vremindershandler", "reminder_loaded", Engine.obj("reminder", record(e, rem)));
                }
                break;
            }
            case "mark_as_done":
            case "mark_as_not_done": {
                Reminder rem = find(b, r.str("reminder_guid"));
                if (rem != null) {
                    rem.enabled = r.id.equals("mark_as_not_done");
                    save(e, b);
                    changed(e, b, rem);
                }
                break;
            }
            case "remove_reminder": {
                Reminder rem = find(b, r.str("guid"));
                if (rem != null) {
                    b.reminders.remove(rem);
                    save(e, b);
                    for (int[] ym : shownMonths(b)) {
                        e.send("vcalendarmanager", "event_removed", Engine.obj("calendar_year", ym[0],
                                "calendar_month", ym[1], "guid", rem.guid));
                    }
                    sendMonths(e, b);
                }
                break;
            }
            default:
                break;
        }
    }

    /** After a reminder was saved or marked: its new state to the preview, the handler and the months. */
    private static void changed(Engine e, Book b, Reminder rem) {
        JsonObject record = record(e, rem);
        e.send("vcalendarmanager", "reminder_changed", Engine.obj("calendar_year", b.year, "calendar_month", b.month,
                "reminder", record));
        e.send("vremindershandler", "reminder_loaded", Engine.obj("reminder", record));
        sendMonths(e, b);
    }

    private static Reminder find(Book b, String guid) {
        for (Reminder rem : b.reminders) {
            if (rem.guid.equals(guid)) {
                return rem;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Months

    /** The month the screen shows and the months beside it (its pager holds three). */
    private static List<int[]> shownMonths(Book b) {
        List<int[]> out = new ArrayList<>();
        if (b.month < 1) {
            return out;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(b.year, b.month - 1, 1);
        c.add(Calendar.MONTH, -1);
        for (int i = 0; i < 3; i++) {
            out.add(new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1});
            c.add(Calendar.MONTH, 1);
        }
        return out;
    }

    private static void sendMonths(Engine e, Book b) {
        for (int[] ym : shownMonths(b)) {
            sendMonth(e, b, ym[0], ym[1]);
        }
    }

    /**
     * The grid of one month (six weeks from the Monday on or before the 1st, as the month view
     * counts its cells), with the reminders of each day, then the reminders and the tasks.
     */
    private static void sendMonth(Engine e, Book b, int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        JsonArray days = new JsonArray();
        Set<Reminder> shown = new LinkedHashSet<>();
        boolean remindersShown = (b.displayed_event_types & DISPLAY_REMINDERS) != 0;
        for (int i = 0; i < 42; i++) {
            long day = c.getTimeInMillis();
            JsonArray guids = new JsonArray();
            if (remindersShown) {
                for (Reminder rem : b.reminders) {
                    if (passes(e, b, rem) && occurs(rem, day)) {
                        guids.add(rem.guid);
                        shown.add(rem);
                    }
                }
            }
            days.add(Engine.obj("year", c.get(Calendar.YEAR), "dayOfYear", c.get(Calendar.DAY_OF_YEAR),
                    "month", c.get(Calendar.MONTH) + 1, "day", c.get(Calendar.DAY_OF_MONTH), "date", day,
                    "is_events_exists", guids.size() > 0, "reminders_guids", guids));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        JsonArray reminders = new JsonArray();
        for (Reminder rem : shown) {
            reminders.add(record(e, rem));
        }
        JsonArray tasks = new JsonArray();
        if ((b.displayed_event_types & DISPLAY_TASKS) != 0) {
            for (JsonObject task : b.tasks) {
                tasks.add(task);
            }
        }
        e.send("vcalendarmanager", "set_month_model_data", Engine.obj("calendar_year", year, "calendar_month", month,
                "month_events", days));
        e.send("vcalendarmanager", "set_reminders", Engine.obj("calendar_year", year, "calendar_month", month,
                "reminders", reminders));
        e.send("vcalendarmanager", "set_tasks", Engine.obj("calendar_year", year, "calendar_month", month,
                "tasks", tasks));
    }

    /** Whether the reminder passes the calendar's reminder filters. */
    private static boolean passes(Engine e, Book b, Reminder rem) {
        if (b.reminder_activate_filter == ACTIVATE_ENABLED && !rem.enabled
                || b.reminder_activate_filter == ACTIVATE_DISABLED && rem.enabled) {
            return false;
        }
        boolean own = e.self.vid().equals(rem.created_by);
        if (b.reminder_creator_filter == CREATOR_SELF && !own || b.reminder_creator_filter == CREATOR_OTHER && own) {
            return false;
        }
        boolean fixed = rem.periodical == MODE_FIXED_DATE;
        return !(b.reminder_type_filter == TYPE_FIXED && !fixed || b.reminder_type_filter == TYPE_PERIODICAL && fixed);
    }

    /** Whether the reminder falls on the day that starts at dayStart (local midnight). */
    static boolean occurs(Reminder rem, long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart);
        if (rem.periodical == MODE_FIXED_DATE) {
            return rem.fixedDate != null && Social.day(rem.fixedDate) == dayStart;
        }
        switch (rem.periodType) {
            case PERIOD_DAYS: {
                if (rem.dayPeriod <= 0 || rem.dayStartFrom == null) {
                    return false;
                }
                long days = Math.round((dayStart - Social.day(rem.dayStartFrom)) / (double) DAY);
                return days >= 0 && days % rem.dayPeriod == 0;
            }
            case PERIOD_WEEKS: {
                int monday0 = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                return (rem.weekDayMask & (1 << monday0)) != 0;
            }
            case PERIOD_MONTHS:
                return (rem.monthDayMask & (1 << (c.get(Calendar.DAY_OF_MONTH) - 1))) != 0;
            case PERIOD_YEARS:
                return c.get(Calendar.MONTH) == rem.yearMonth && c.get(Calendar.DAY_OF_MONTH) == rem.yearDay;
            default:
                return false;
        }
    }

    /** The day of the reminder's next time from now, else of its last within a year, else now. */
    private static long nextDay(Reminder rem) {
        long today = Social.day(System.currentTimeMillis());
        if (rem.periodical == MODE_FIXED_DATE && rem.fixedDate != null) {
            return Social.day(rem.fixedDate);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        for (int i = 0; i < 2 * 366; i++) {
            long day = c.getTimeInMillis();
            if (occurs(rem, day) && day + rem.time >= System.currentTimeMillis() - DAY) {
                return day;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return today;
    }

    /** A VReminderRecord; date and datetime are the reminder's next time. */
    static JsonObject record(Engine e, Reminder rem) {
        long day = nextDay(rem);
        JsonObject o = Engine.GSON.toJsonTree(rem).getAsJsonObject();
        o.addProperty("type", "VReminderRecord");
        o.addProperty("date", day);
        o.addProperty("datetime", day + rem.time);
        o.addProperty("receiver", e.self.vid());
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications

    private static void startTimer() {
        if (sTimer != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(10000);
                        Engine e = Engine.get();
                        if (e != null && e.self != null) {
                            notifyDue(e);
                        }
                    } catch (InterruptedException ex) {
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, "standin-reminders");
        t.setDaemon(true);
        sTimer = t;
        t.start();
    }

    /**
     * Sends do_notify for every enabled reminder whose time (or one of its pre-notifications) came
     * since the last check of this profile.
     */
    static void notifyDue(Engine e) {
        notifyDue(e, System.currentTimeMillis());
    }

    /** The check as the clock reads now (a test runs it for a given time). */
    static synchronized void notifyDue(Engine e, long now) {
        Store.Profile self = e.self;
        Long since = sChecked.get(self.id());
        sChecked.put(self.id(), now);
        if (since == null) {
            return;
        }
        Book b = e.store.read("calendar/" + self.id() + ".json", Book.class, new Book());
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (Reminder rem : b.reminders) {
            if (!rem.enabled) {
                continue;
            }
            for (int bit = 0; bit < PRE_NOTICE.length; bit++) {
                if (bit > 0 && (rem.pre_notification_mask & (1 << bit)) == 0) {
                    continue;
                }
                // The reminder times whose notice falls in (since, now].
                long first = Social.day(since + PRE_NOTICE[bit] - DAY);
                for (long day = first; day <= now + PRE_NOTICE[bit]; day = Social.day(day + DAY + DAY / 2)) {
                    long at = day + rem.time;
                    long notice = at - PRE_NOTICE[bit];
                    if (notice > since && notice <= now && occurs(rem, day)) {
                        e.send("vnotificationmanager", "do_notify", Engine.obj("type", "reminder", "title", rem.title,
                                "description", rem.description, "text", rem.title,
                                "time", format.format(new java.util.Date(at)), "reminder_guid", rem.guid,
                                "is_reminder_mode_fixed_date", rem.periodical == MODE_FIXED_DATE, "can_vibrate", true));
                    }
                }
            }
        }
    }
}
