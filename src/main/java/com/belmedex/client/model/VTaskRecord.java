/*
 * A task history record that adds planning dates, people, priority and status to VHistoryRecord.
 * Status and priority use bit values that can be combined into masks, and the static statuses and
 * priorities lists hold these values in a fixed order for iteration.
 */
package com.belmedex.client.model;

import java.util.ArrayList;
import java.util.Date;

public class VTaskRecord extends VHistoryRecord {

    public VTaskRecord() {
    }

    public Date actualDate;

    public Date actualWork;

    public Date plannedDate;

    public Date plannedWork;

    public Date startedDate;

    public String title;

    public String description;

    public String assignedByVid;

    public String assignedToVid;

    public int priority;

    public int ready;

    public int time;

    public String guid;

    public int status;

    /**
     * The single statuses are powers of two, except NEW, which is 0 and so sets no bit in any
     * mask.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_ASSIGNED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_FEEDBACK = 4;
    public static final int STATUS_PAUSED = 8;
    public static final int STATUS_FINISHED = 16;
    public static final int STATUS_CLOSED = 32;
    public static final int STATUS_DISMISSED = 64;

    /**
     * INACTIVE 96 is CLOSED|DISMISSED (32+64). ACTIVE 31 is 1+2+4+8+16, ASSIGNED through FINISHED.
     * ALL 127 is ACTIVE|INACTIVE.
     */
    public static final int STATUS_INACTIVE = 96;
    public static final int STATUS_ACTIVE = 31;
    public static final int STATUS_ALL = 127;

    /**
     * The single statuses come first, followed by the three combined masks.
     */
    public static ArrayList<Integer> statuses = new ArrayList<>();
    static {
        statuses.add(STATUS_NEW);
        statuses.add(STATUS_ASSIGNED);
        statuses.add(STATUS_IN_PROGRESS);
        statuses.add(STATUS_FEEDBACK);
        statuses.add(STATUS_PAUSED);
        statuses.add(STATUS_FINISHED);
        statuses.add(STATUS_CLOSED);
        statuses.add(STATUS_DISMISSED);
        statuses.add(STATUS_INACTIVE);
        statuses.add(STATUS_ACTIVE);
        statuses.add(STATUS_ALL);
    }

    /**
     * Each priority is one bit. PRIORITY_ALL 0x3f, that is 63, is the sum of all six.
     */
    public static final int PRIORITY_LOWEST = 0x01;
    public static final int PRIORITY_LOW = 0x02;
    public static final int PRIORITY_NORMAL = 0x04;
    public static final int PRIORITY_HIGH = 0x08;
    public static final int PRIORITY_HIGHEST = 0x10;
    public static final int PRIORITY_URGENT = 0x20;
    public static final int PRIORITY_ALL = 0x3f;

    /**
     * The six single priorities in rising order, with the all-priorities mask last.
     */
    public static ArrayList<Integer> priorities = new ArrayList<>();

    static {
        priorities.add(PRIORITY_LOWEST);
        priorities.add(PRIORITY_LOW);
        priorities.add(PRIORITY_NORMAL);
        priorities.add(PRIORITY_HIGH);
        priorities.add(PRIORITY_HIGHEST);
        priorities.add(PRIORITY_URGENT);
        priorities.add(PRIORITY_ALL);
    }
}
