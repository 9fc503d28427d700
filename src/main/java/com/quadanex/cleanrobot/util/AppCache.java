/*
 * Keeps the logged-in session and the selected robot in public static fields that any code reads
 * and writes directly. clear resets the user and robot fields but leaves ctrlCommand and the three
 * flags as they are.
 */
package com.quadanex.cleanrobot.util;

/**
 * The session and the current robot, one static field a value.
 */
public class AppCache {

    /** User id; negative means not known yet. */
    public static int uid = -1;
    /**
     * Starts empty rather than null, and clear puts it back to empty.
     */
    public static String userToken = "";

    public static int deviceId;
    public static String alias = "";
    public static String devSn = "";
    public static String version = "";
    public static int deviceType;

    /** Resent as the parameter of rsp 3015 when that request times out. */
    public static int ctrlCommand;
    public static boolean shouldRefresh;
    public static boolean upgradeDone;
    public static boolean deviceCtrlLocked;

    /**
     * Forgets the logged-in user and the current robot.
     */
    public static void clear() {
        uid = -1;
        userToken = "";
        deviceId = 0;
        alias = "";
        devSn = "";
        version = "";
        deviceType = 0;
    }
}
