/*
 * Turns integer bit masks of month days or weekdays into comma-separated text formatted for the
 * default locale.
 */
package com.belmedex.client.utils;

import java.util.Calendar;
import java.util.Locale;

public class CalendarUtils {
    private CalendarUtils() {
    }
    
    /**
     * Bit i stands for day i + 1, so bits 0 and 2 select days 1 and 3; only bits 0 to 30 are read.
     */
    public static String monthDaysMaskToString(int days) {
        String result = "";
        for (int i = 0; i < 31; i++) {
            int mask = 1 << i;
            if ((days & mask) == 0) {
                continue;
            }
            String sDay = String.format(Locale.getDefault(), "%d", i + 1);
            if (Utils.checkString(result)) {
                result += ", " + sDay;
            } else {
                result = sDay;
            }
        }
        return result;
    }
    
    public static String weekDaysMaskToString(int weekDays) {
        String result = "";
        for (int i = 0; i < 7; i++) {
            int mask = 1 << i;
            if ((weekDays & mask) == 0) {
                continue;
            }
            // Bit 0 becomes weekDayToString(1), which sets Calendar.DAY_OF_WEEK to 2, Monday, so
            // the mask runs from Monday.
            String sDay = weekDayToString(i + 1);
            if (Utils.checkString(result)) {
                result += ", " + sDay;
            } else {
                result = sDay;
            }
        }
        return result;
    }
    
    public static String weekDayToString(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day + 1);
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }
}
