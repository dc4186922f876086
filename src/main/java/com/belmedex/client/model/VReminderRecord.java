package com.belmedex.client.model;

import com.belmedex.client.utils.Utils;

import java.util.Date;

/**
 * A reminder history record. The public fields are the JSON keys. periodical, periodType and the
 * calendar filters carry the ordinals of the enums below, so their order must match the engine's
 * integer codes.
 */
public class VReminderRecord extends VHistoryRecord {

    /**
     * Values of periodical.
     */
    public enum Mode {
        MODE_FIXED_DATE,
        MODE_PERIODICAL
    }

    /**
     * Values of periodType.
     */
    public enum Period {
        PERIOD_DAYS,
        PERIOD_WEEKS,
        PERIOD_MONTHS,
        PERIOD_YEARS
    }

    public enum ReminderCreatedByFilter {
        Any,
        MySelf,
        Other
    }

    public enum ReminderStateFilter {
        Any,
        NotDone,
        Done
    }

    public enum ReminderTypeFilter {
        Any,
        FixedDate,
        Periodical
    }

    public enum TaskPriorityFilter {
        Lowest,
        Low,
        Normal,
        High,
        Highest,
        Urgent,
        All
    }

    public enum TaskStatusFilter {
        New,
        Assigned,
        InProgress,
        Feedback,
        Paused,
        Finished,
        Closed,
        Dismissed,
        Inactive,
        Active,
        All
    }

    public VReminderRecord() {
    }

    public String description;

    /**
     * False once the reminder is marked as done.
     */
    public boolean enabled;

    /**
     * Mode ordinal.
     */
    public int periodical;

    /**
     * Period ordinal, used when periodical is MODE_PERIODICAL.
     */
    public int periodType;

    public Date fixedDate;

    /**
     * Time of day in milliseconds, added to date.
     */
    public int time;

    /**
     * PERIOD_DAYS: every dayPeriod days starting from dayStartFrom.
     */
    public int dayPeriod;
    public Date dayStartFrom;

    /**
     * PERIOD_WEEKS: one bit per week day.
     */
    public int weekDayMask;

    /**
     * PERIOD_MONTHS: one bit per day of the month.
     */
    public int monthDayMask;

    /**
     * PERIOD_YEARS: day of the month and month (0-based).
     */
    public int yearDay;
    public int yearMonth;

    /**
     * Bit n set means a pre-notification of kind n.
     */
    public int pre_notification_mask;

    /**
     * Set by the editor on save, so the engine's reminder_saved can be matched to a record that
     * has no guid yet.
     */
    public String tag;

    /**
     * A copy for editing: the scalar history fields via VHistoryRecord.copy, plus the reminder
     * fields. Dates are copied, not shared.
     */
    public VReminderRecord getCopy() {
        VReminderRecord r = new VReminderRecord();
        copy(r);
        r.description = Utils.getStrCopy(description);
        r.enabled = enabled;
        r.periodical = periodical;
        r.periodType = periodType;
        r.fixedDate = Utils.getDateCopy(fixedDate);
        r.time = time;
        r.dayPeriod = dayPeriod;
        r.dayStartFrom = Utils.getDateCopy(dayStartFrom);
        r.weekDayMask = weekDayMask;
        r.monthDayMask = monthDayMask;
        r.yearDay = yearDay;
        r.yearMonth = yearMonth;
        r.pre_notification_mask = pre_notification_mask;
        r.tag = Utils.getStrCopy(tag);
        return r;
    }
}
