package com.talnolio.ls.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Date helpers. All methods accept null: a null date gives a null string.
 */
public class DateUtil {

    private static final String FORMAT_DATE = "yyyy-MM-dd";
    private static final String FORMAT_UI_DATE = "MMM d, yyyy";
    private static final String FORMAT_UI_DATE_TIME = "MMM d, yyyy HH:mm";

    /**
     * @return true when both fall on the same calendar day (or both are null)
     */
    public static boolean equalByDay(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return DateUtils.isSameDay(first, second);
    }

    public static String toString(Date date) {
        return format(date, FORMAT_DATE);
    }

    public static String toUiDateFormat(Date date) {
        return format(date, FORMAT_UI_DATE);
    }

    public static String toUiDateTimeFormat(Date date) {
        return format(date, FORMAT_UI_DATE_TIME);
    }

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }
}
