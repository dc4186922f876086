/*
 * Date formatting and comparison helpers that work in the default Calendar time zone and locale,
 * plus createMonthEvents, which lays out one month for VCalendar. Comparisons reduce dates to year
 * plus day of year, month, or the start of the week. For null dates, most formatters return "",
 * the predicates return false and compare returns -1.
 */
package com.belmedex.client.utils;

import com.belmedex.client.model.VCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Monday-first order; indexOf on it maps a Calendar day constant to 0 for Monday through 6 for
     * Sunday.
     */
    public static ArrayList<Integer> sWeekDays = new ArrayList<Integer>();
    
    static {
        sWeekDays.add(Calendar.MONDAY);
        sWeekDays.add(Calendar.TUESDAY);
        sWeekDays.add(Calendar.WEDNESDAY);
        sWeekDays.add(Calendar.THURSDAY);
        sWeekDays.add(Calendar.FRIDAY);
        sWeekDays.add(Calendar.SATURDAY);
        sWeekDays.add(Calendar.SUNDAY);
    }

    private DateUtils() {
    }

    /**
     * Method converts Date object to String with day of month without time
     *
     */
    public static String dateToDayString(Date date) {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // "d" gives the day of month without a leading zero, such as 5 rather than 05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
        return simpleDateFormat.format(date);
    }
    
    /**
     * Method converts Date object to String with short day of week name without time
     *
     */
    public static String dateToWeekString(Date date) {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // "EEE" is the short weekday name in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        return simpleDateFormat.format(date);
    }
    
    /**
     * Method converts Date object to String with only time
     */
    public static String dateToTime(Date date) {
        if (date == null) {
            return "";
        }
        // 24-hour time with zero-padded hours and minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(date);
    }
    
    /**
     * Compares the first day of each date's week using the default calendar's week rules.
     */
    public static boolean isOneWeek(Date first, Date second) {
        if (first == null || second == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(first);
        // Steps back to the first day of the week: with Monday first, a Wednesday goes (4 - 2 + 7)
        // % 7 = 2 days back and a Sunday goes (1 - 2 + 7) % 7 = 6.
        calendar.add(Calendar.DAY_OF_MONTH,
                -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
        int firstYear = calendar.get(Calendar.YEAR);
        int firstWeekStart = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(second);
        calendar.add(Calendar.DAY_OF_MONTH,
                -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
        int secondYear = calendar.get(Calendar.YEAR);
        int secondWeekStart = calendar.get(Calendar.DAY_OF_YEAR);
        // Comparing both year and day of year of the two week starts also matches weeks that cross
        // a year boundary.
        return ((firstYear == secondYear) && (firstWeekStart == secondWeekStart));
    }
    
    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isOneDay(Date first, Date second) {
        if (first == null || second == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(first);
        int firstYear = calendar.get(Calendar.YEAR);
        int firstDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(second);
        int secondYear = calendar.get(Calendar.YEAR);
        int secondDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        return ((firstYear == secondYear) && (firstDayOfYear == secondDayOfYear));
    }
    
    public static boolean isYesterday(Date date) {
        if (date == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int yearFirst = calendar.get(Calendar.YEAR);
        int dayFirst = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(new Date());
        int yearSecond = calendar.get(Calendar.YEAR);
        int daySecond = calendar.get(Calendar.DAY_OF_YEAR);
        // True only when the date's day of year is one less than today's within the same year.
        return (yearFirst == yearSecond && dayFirst + 1 == daySecond);
    }
    
    /**
     * Compares only year and month against the current moment.
     */
    public static boolean isDateInThisMonth(Date date) {
        if (date == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int messageYear = calendar.get(Calendar.YEAR);
        int messageMonth = calendar.get(Calendar.MONTH);
        
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        
        return (messageYear == currentYear && messageMonth == currentMonth);
    }
    
    public static boolean isDateInThisYear(Date date) {
        if (date == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int messageYear = calendar.get(Calendar.YEAR);
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        
        return (messageYear == currentYear);
    }
    
    /**
     * Compares the first day of the date's week with that of the current date, as isOneWeek does.
     */
    public static boolean isDateInThisWeek(Date date) {
        return isOneWeek(date, new Date());
    }
    
    /**
     * Unlike isDateInThisWeek, this accepts only dates in the current month and year, tested
     * against a day-of-month window.
     */
    public static boolean isDateInCurrentWeek(Date date) {
        if (date == null) return false;
        Calendar calendar = Calendar.getInstance();
        java.util.Date current = new java.util.Date();
        calendar.setTime(current);
        // On a Wednesday the 15th, DAY_OF_WEEK is 4, so firstWeekDay is 11 and days 11 to 17 are
        // accepted.
        int firstWeekDay = calendar.get(Calendar.DAY_OF_MONTH) 
                - calendar.get(Calendar.DAY_OF_WEEK);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        
        calendar.setTime(date);
        int messageYear = calendar.get(Calendar.YEAR);
        int messageMonth = calendar.get(Calendar.MONTH);
        if (messageYear == currentYear && messageMonth == currentMonth) {
            int messageWeekDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (messageWeekDay <= 
                    (firstWeekDay + 6)
                    && messageWeekDay >= firstWeekDay) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Treats date as the first day and names the seven-day span ending six days later, as "3-9
     * March" within one month or "29 January - 4 February" across months, using long month names.
     */
    public static String getWeekTitleForDate(Date date) {
        String result = "";
        if (date == null) {
            return result;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int firstDay = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        String firstName = calendar.getDisplayName(Calendar.MONTH,
                Calendar.LONG, Locale.getDefault());
        
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
        int endMonth = calendar.get(Calendar.MONTH);
        String endName = calendar.getDisplayName(Calendar.MONTH,
                Calendar.LONG, Locale.getDefault());
        
        if (month == endMonth) {
            result = String.format(Locale.getDefault(), "%d-%d %s",
                    firstDay, lastDay, firstName);
        } else {
            result = String.format(Locale.getDefault(), "%d %s - %d %s",
                    firstDay, firstName, lastDay, endName);
        }
        
        return result;
    }
    
    public static String getMonthName(Date date) {
        // "LLLL" is the stand-alone full month name, the form used when a month appears without a
        // day.
        SimpleDateFormat format = new SimpleDateFormat("LLLL", Locale.getDefault());
        return format.format(date);
    }
    
    /**
     * Returns 1 for a future date, 0 only when it equals the current millisecond, and -1 for a
     * past or null date.
     */
    public static int compare(Date date) {
        if (date != null) {
            long currentTime = new Date().getTime();
            if (currentTime == date.getTime()) {
                return 0;
            }
            return (date.getTime() > currentTime) ? 1 : -1;
        }
        return -1;
    }
    
    public static boolean isNowDate(Date date) {
        return isOneDay(date, new Date());
    }
    
    /**
     * Builds a VCalendar.Month for a 1-based month: any value above 12 becomes month 1 of the next
     * year, and any value below 1 becomes month 12 of the previous year.
     */
    public static VCalendar.Month createMonthEvents(int firstMonth, int firstYear) {
        int month = firstMonth;
        int year = firstYear;
        if (month > 12) {
            month = 1;
            year++;
        } else if (month < 1) {
            month = 12;
            year--;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1; day 1 puts the calendar on the month's
        // first day.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        VCalendar.Month m = new VCalendar.Month();
        m.year = year;
        m.month = month;
        m.monthLongName = getMonthName(calendar.getTime());
        // The Monday-based column of the 1st, such as 2 when the month starts on a Wednesday.
        m.firstWeekDay = sWeekDays.indexOf(calendar.get(Calendar.DAY_OF_WEEK));
        m.daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Up to six weeks are tried; a week is kept, and the calendar advanced by one week, only
        // when the first or last day built by VCalendar.Week.init lies in this month.
        for (int i = 0; i < 6; i++) {
            VCalendar.Week week = new VCalendar.Week();
            week.init(calendar);
            if (week.firstDay.month == m.month
                    || week.lastDay.month == m.month) {
                m.weeks.add(week);
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
        }
        return m;
    }
    
    public static String timeToStringForRecord(Date date) {
        if (date != null) {
            // Same 24-hour HH:mm format as dateToTime.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return format.format(date);
        }
        return "";
    }
}
