/*
 * Logging helpers. e writes an error line through android.util.Log at debug level, with the thread
 * id in the tag. Every d and f overload has an empty body, so calls to them produce no output.
 */
package com.zaldelio.spyglass;

import android.location.Location;
import android.util.Log;

public class SGLog {

    private static String fLogName;
    private static boolean logInFile;

    public static void e(String zMessage) {
        Log.d("SG: [Thread:" + Thread.currentThread().getId() + "] ERROR ", zMessage);
    }

    public static void d(int aLevel, String zMessage) {
    }

    public static void d(int aLevel, String aMessage, Object... args) {
    }

    public static void d(String zMessage) {
    }

    public static void d(String aMessage, Object... args) {
    }

    public static void f(String text, Location location) {
    }

    public static void f(String text, String value) {
    }
}
