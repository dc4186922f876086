package standin.core;

/** Test fixture: runs the stand-in's check for reminders whose time came as if the clock read the given time. */
public final class ReminderClock {

    private ReminderClock() {
    }

    public static void checkAt(long time) {
        CalendarFlow.notifyDue(Engine.get(), time);
    }
}
