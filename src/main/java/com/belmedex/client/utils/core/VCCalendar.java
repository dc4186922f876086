/*
 * Static helpers that set calendar display options and reminder and task filters by filling one
 * field of a VCalendarCommand and sending it through the CommandDispatcher singleton. getCalendar
 * reads the VCalendar held in VDataStore. Each setter sends exactly one command and keeps no state
 * of its own.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataStore;

public class VCCalendar {

    private VCCalendar(){
        
    }
    
    public static void setDisplayedEventTypes(boolean show_own, boolean show_shared) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetDisplayedEventTypes);
        // 3 - own and shared, 2 - own only, 1 - shared only, 0 - none
        cmd.displayed_event_types = 0;
        // Worked example: show_own false and show_shared true skip the first two branches and give
        // 1, and both false keep the initial 0.
        if (show_own && show_shared)
            cmd.displayed_event_types = 3;
        else if (show_own)
            cmd.displayed_event_types = 2;
        else if (show_shared)
            cmd.displayed_event_types = 1;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    public static void setDisplayRange(VCalendar.DisplayRange range) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetDisplayRange);
        // The enum's ordinal is what gets sent, so reordering the VCalendar.DisplayRange constants
        // changes the value received. A null range throws NullPointerException.
        cmd.display_range =  range.ordinal();
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setReminderActivateFilter(VCalendar.ReminderActivateFilter filter) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetReminderActivateFilter);
        // This uses the same ordinal encoding as the display range, so the order of the filter
        // enum's constants is part of the value sent.
        cmd.reminder_activate_filter = filter.ordinal();
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setReminderCreatedByFilter(VCalendar.ReminderCreatedByFilter filter) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetReminderCreatedByFilter);
        cmd.reminder_creator_filter = filter.ordinal();
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setReminderTypeFilter(VCalendar.ReminderTypeFilter filter) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetReminderTypeFilter);
        cmd.reminder_type_filter = filter.ordinal();
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    /**
     * Status and priority filters are passed through as raw ints without validation.
     */
    public static void setTaskStatusFilter(int filter) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetTaskStatusFilter);
        cmd.task_status_filter = filter;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setTaskPriorityFilter(int priority) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetTaskPriorityFilter);
        cmd.task_priority_filter = priority;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setTaskAssignedByFilter(String vid) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetTaskAssignedByFilter);
        // The vid string is passed on as given; null is not checked here.
        cmd.task_assigned_by_filter = vid;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public static void setTaskAssignedToFilter(String vid) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetTaskAssignedToFilter);
        cmd.task_assigned_to_filter = vid;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }


    public static void setCalendarMonth(int year, int month) {
        Command.VCalendarCommand cmd = new Command.VCalendarCommand(Command.CommandId.CiSetCalendarMonth);
        cmd.calendar_year = year;
        // Year and month are copied unchanged, so the caller must already use whatever month
        // numbering the receiver expects.
        cmd.calendar_month = month;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }
    
    public static VCalendar getCalendar() {
        // VDataStore.getInstance() is used without a null check here, so the store must exist
        // before this is called.
        return VDataStore.getInstance().obtainObject(VCalendar.class);
    }
}
