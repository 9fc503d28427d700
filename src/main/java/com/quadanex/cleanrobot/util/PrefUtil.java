/*
 * Wraps SharedPreferences so that callers pass a context, a file name and a key on every call.
 * Each call fetches the private preferences file by that name, and every write goes through a
 * fresh editor.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name. Writes are applied in the background, except setIntCommit.
 */
public class PrefUtil {

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a missing key, never null.
     */
    public static String getString(Context context, String file, String key) {
        return prefs(context, file).getString(key, "");
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply updates the in-memory values at once, so a read right after it sees the new value
        // even before the file is written.
        prefs(context, file).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String file, String key, int def) {
        return prefs(context, file).getInt(key, def);
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).apply();
    }

    public static void setInt(Context context, String file, String key, int value) {
        putInt(context, file, key, value);
    }

    /**
     * Like putInt, but written before it returns.
     */
    public static void setIntCommit(Context context, String file, String key, int value) {
        // commit blocks the calling thread until the file is written; its boolean result is not
        // read.
        prefs(context, file).edit().putInt(key, value).commit();
    }

    public static void clear(Context context, String file) {
        // Removes every key in the named file, not just one.
        prefs(context, file).edit().clear().apply();
    }
}
