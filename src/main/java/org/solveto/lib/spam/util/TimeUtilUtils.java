/*
 * Converts between milliseconds, Date and Calendar, and reduces a moment to its time of day. It
 * does this by copying hour, minute and optionally second onto a cleared Calendar, so the date
 * part is fixed on the epoch day. Such time-of-day values can then be compared with each other
 * regardless of their original dates. isHourMinBetween compares minutes since midnight, and
 * getDate goes the other way, putting an hour and minute onto today.
 */
package org.solveto.lib.spam.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtilUtils {

    public static final int DURATION_DAY_TO_HOURS = 24;
    public static final int DURATION_HOUR_TO_MINUTES = 60;
    public static final int DURATION_MINUTE_TO_SECONDS = 60;


    public static Calendar getCal(long timeMilli){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMilli);
        return c;
    }

    public static Calendar getCal(Date time){
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        return c;
    }

    public static Calendar getCalOnEpoch(int hourOfDay, int minute) {
        return getCalOnEpoch(hourOfDay, minute, 0);
    }

    /**
     * clear() resets every field, including the date and milliseconds, so two calls with equal
     * arguments give equal calendars in the default time zone.
     */
    public static Calendar getCalOnEpoch(int hourOfDay, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        return c;
    }

    public static Calendar getHourOfDayMinuteSecondOnEpoch(long timeMilli){
        Calendar c = getCal(timeMilli);
        return getHourOfDayMinuteSecondOnEpoch(c);
    }

    public static Calendar getHourOfDayMinuteOnEpoch(long timeMilli){
        Calendar c = getCal(timeMilli);
        return getHourOfDayMinuteOnEpoch(c);
    }

    public static Calendar getHourOfDayMinuteSecondOnEpoch(Date time){
        Calendar c = getCal(time);
        return getHourOfDayMinuteSecondOnEpoch(c);
    }

    public static Calendar getHourOfDayMinuteOnEpoch(Date time){
        Calendar c = getCal(time);
        return getHourOfDayMinuteOnEpoch(c);
    }

    /**
     * Any seconds below a whole second are dropped; for example, 14:05:30.250 becomes 14:05:30 on
     * the epoch day.
     */
    public static Calendar getHourOfDayMinuteSecondOnEpoch(Calendar c){
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        return getCalOnEpoch(hourOfDay, minute, second);
    }

    /**
     * Seconds are dropped as well, so 14:05:30 becomes 14:05:00.
     */
    public static Calendar getHourOfDayMinuteOnEpoch(Calendar c){
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return getCalOnEpoch(hourOfDay, minute);
    }

    public static boolean isHourMinBetween(Calendar time, Calendar start, Calendar end) {
        //only hour and minute are compared; a range across midnight is not handled
        int timeHour = time.get(Calendar.HOUR_OF_DAY);
        int timeMin = time.get(Calendar.MINUTE);
        int sHour = start.get(Calendar.HOUR_OF_DAY);
        int sMin = start.get(Calendar.MINUTE);
        int eHour = end.get(Calendar.HOUR_OF_DAY);
        int eMin = end.get(Calendar.MINUTE);

        // Converts each time to minutes since midnight; for example, 09:30 gives 9*60+30 = 570.
        int timeOfDay = timeHour * DURATION_HOUR_TO_MINUTES + timeMin;
        int startOfDay = sHour * DURATION_HOUR_TO_MINUTES + sMin;
        int endOfDay = eHour * DURATION_HOUR_TO_MINUTES + eMin;

        // The start is inclusive and the end exclusive. With a 09:00–17:00 range, 17:00 gives
        // false, and when start equals end the result is always false.
        boolean ret = timeOfDay >= startOfDay && timeOfDay < endOfDay;
        return ret;
    }

    public static Date getDate(int hour, int minute) {
        // Starts from the current moment, so the date is today and seconds and milliseconds are
        // kept from now instead of being zeroed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        Date time = c.getTime();
        return time;
    }

}
