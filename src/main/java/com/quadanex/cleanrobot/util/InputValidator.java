/*
 * Holds static checks for the account field. A quick '@' test chooses between the email and phone
 * rules, and two anchored regular expressions decide whether the text is well formed.
 * isTopActivity asks the ActivityManager for the front task and compares its top class name.
 */
package com.quadanex.cleanrobot.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of account input, and whether a screen is in front.
 */
public class InputValidator {

    /**
     * Needs a local part, a single '@', a domain and a final label of at least two letters;
     * "ann@mail" fails for lack of a dot, and a space or a second '@' also fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");

    /**
     * The loose test: input with an '@' is taken as an email, any other as a phone number.
     */
    public static boolean looksLikeEmail(String account) {
        // account must not be null, or contains throws a NullPointerException.
        return account.contains("@");
    }

    public static boolean isValidEmail(String account) {
        return EMAIL.matcher(account).matches();
    }

    /**
     * Digits only, 6 to 15 of them, with an optional leading '+'.
     */
    public static boolean isValidPhone(String account) {
        return PHONE.matcher(account).matches();
    }

    /**
     * True when the front activity of the app's task is the one named. When the system tells no
     * task, the activity is taken to be in front.
     */
    public static boolean isTopActivity(String activitySimpleName, Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return true;
        }
        ComponentName top = tasks.get(0).topActivity;
        // Compares the simple name after a dot, so a top class ending in ".ActivityLogin" matches
        // "ActivityLogin" while one named MyActivityLogin does not.
        return top.getClassName().endsWith("." + activitySimpleName);
    }
}
