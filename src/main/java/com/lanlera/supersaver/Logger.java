/*
 * Wraps android.util.Log and drops every call unless DEBUG is set; DEBUG starts as false.
 * logTagged logs at error level under a fixed tag, prefixed with the calling class and method.
 */
package com.lanlera.supersaver;

import android.util.Log;

public class Logger {

    protected static boolean DEBUG = false;

    public static void logTagged(String msg) {
        if (DEBUG)
            Log.e("Super Booster", buildCallerMessage(msg));
    }

    public static void logDebug(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }

    /**
     * Frame 0 is this method and frame 1 is logTagged, so index 2 is logTagged's caller. For
     * example, Foo.bar calling logTagged("x") gives "Foo.bar(): x" with Foo's full class name.
     * Calling this method from anywhere else names the wrong frame.
     */
    protected static String buildCallerMessage(String msg) {
        StackTraceElement ste = new Throwable().fillInStackTrace()
                .getStackTrace()[2];

        StringBuilder buf = new StringBuilder();
        buf.append(ste.getClassName());
        buf.append('.');
        buf.append(ste.getMethodName());
        buf.append("(): ");
        buf.append(msg);

        return buf.toString();
    }

    public static void logInfo(String tag, String msg) {
        if (DEBUG)
            Log.i(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        if (DEBUG)
            Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if (DEBUG)
            Log.e(tag, msg);
    }
}
