package com.talnolio.ls.util;

/**
 * Small helpers without a better home.
 */
public class MiscUtil {

    /**
     * @return the value, false for null
     */
    public static boolean toPrimitive(Boolean value) {
        return value != null && value;
    }

    /**
     * Joins the server's base URL and a token with exactly one slash between them.
     */
    public static String createTokenUrl(String baseUrl, String token) {
        return baseUrl.endsWith("/") ? baseUrl + token : baseUrl + "/" + token;
    }

    /**
     * Sleeps; an interrupt ends the sleep early and leaves the thread's interrupt flag set.
     */
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Marks a string that should not be read at a glance in the sources. The value is used as it
     * is written: the argument is returned unchanged.
     */
    public static String f(String value) {
        return value;
    }
}
