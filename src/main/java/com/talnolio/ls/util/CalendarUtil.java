package com.talnolio.ls.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers. All methods accept null: a null argument gives a null result.
 */
public class CalendarUtil {

    private static final String FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_FILE_SYSTEM_FRIENDLY = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Zeroes minutes, seconds and milliseconds of the given calendar in place.
     *
     * @return the same calendar instance
     */
    public static Calendar truncateToHours(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Also takes a {@link java.sql.Timestamp} (its milliseconds are kept).
     */
    public static Calendar fromDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        return calendar;
    }

    public static Date toDate(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }

    public static String toStringWithTime(Calendar calendar) {
        return calendar == null ? null : new SimpleDateFormat(FORMAT_WITH_TIME).format(calendar.getTime());
    }

    /**
     * Same as {@link #toStringWithTime(Calendar)} but usable in a file name (no spaces or colons).
     */
    public static String toStringWithTimeFileSystemFriendly(Calendar calendar) {
        return calendar == null ? null : new SimpleDateFormat(FORMAT_FILE_SYSTEM_FRIENDLY).format(calendar.getTime());
    }

    /**
     * @param field  a {@link Calendar} field, e.g. {@link Calendar#HOUR_OF_DAY}
     * @param amount amount to add (negative to subtract)
     * @return now plus the interval
     */
    public static Calendar getNowPlusTimeInterval(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return calendar;
    }

    /**
     * @return true when both fall into the same hour (or both are null)
     */
    public static boolean equalByHour(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return first == second;
        }
        Calendar a = truncateToHours((Calendar) first.clone());
        Calendar b = truncateToHours((Calendar) second.clone());
        return a.getTimeInMillis() == b.getTimeInMillis();
    }

    /**
     * @return the later of the two; the non-null one if one is null
     */
    public static Calendar getLarger(Calendar first, Calendar second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.after(second) ? first : second;
    }
}
