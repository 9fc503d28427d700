/*
 * Forwards each call straight to android.util.Log with the same tag and message. Several names
 * share a level: three write at debug and two with a throwable write at error. Choosing between
 * names in the same level changes nothing in the output.
 */
package com.mivevo.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used by the map module and the app.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
