/*
 * Keeps all cloud and robot state in static fields guarded by the class lock, with one cloud per
 * server host the app names; the state starts over only when Robolectric supplies a new
 * Application. Every answer is posted to the main looper instead of being delivered during the
 * call, so a test sees it only after it idles the looper. Robot steps and firmware installs are
 * delayed posts on the same looper and advance with the looper's clock, not with wall time.
 * Requests that need a signed-in user fail with 10006 while none is set.
 */
package com.quadanex.cleanrobot.nativecaller;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.util.ServerConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the NetworkJni library (libNetworkJni.so, the app's only way to the cloud and the
 * robots), which is not available: a Robolectric shadow of NativeCaller that plays the cloud and
 * the robots plainly, in memory. The cloud and the robots outlive a start of the app: their
 * memory starts empty only in a new world (a new Application, as each test has). Every request is answered from that memory and the request's values, as JSON
 * {"cmdId", "result", "errstr", "info"} posted to the main looper through the BridgeService that
 * SetCallbackContext handed over. A verification code is logged, as a mail would carry it.
 * placeRobot switches on a robot that waits to be added: its hotspot shows in the phone's Wi-Fi
 * scan; ApModeConnect, made while the phone is on that hotspot, puts it on the home network.
 * Natives it does not serve do nothing.
 */
@Implements(NativeCaller.class)
public class ShadowNativeCaller {

    private static final String TAG = "NetworkJni";
    private static final int OK = 0;
    private static final int WRONG_PASSWORD = 10002;
    private static final int WRONG_ORIGINAL_PASSWORD = 10003;
    private static final int ACCOUNT_TAKEN = 10004;
    private static final int NOT_SIGNED_IN = 10006;
    private static final int NO_SUCH_USER = 10008;
    private static final int WRONG_CODE = 10011;
    private static final int NO_CODE = 10012;
    private static final int BAD_PARAMETER = 13002;

    public static class Robot {
        final String serial;
        final String hotspot;
        public String version = "1.0.0";
        public final Map<Integer, Integer> params = new HashMap<>();
        public String alias;
        int devid;
        int adminUid;

        // Home: the robot on its room map (MapPackets). workMode as push 3500 reports it;
        // pose and charger {x, y, heading} in meters and radians; path: the points it has cleaned;
        // areas and walls it was sent, rows {id, type, point count, x0, y0, ...}; target: the spot
        // it was sent to; route: the points it still drives to; streaming once the map is asked for.
        public final int mapId = 1;
        public int workMode = IDLE;
        public int battery = 100;
        public int suction = 1;
        public int faultCode;
        public int seekCount;
        public final float[] charger = {-3.85f, 0, 0};
        public final float[] pose = {DOCK_X, 0, 0};
        public final List<float[]> path = new ArrayList<>();
        public List<float[]> areas = new ArrayList<>();
        public List<float[]> walls = new ArrayList<>();
        public float[] target;
        final LinkedList<float[]> route = new LinkedList<>();
        int[] areaTimes = new int[0];
        boolean streaming;

        boolean isDocked() {
            return workMode == IDLE && pose[0] == DOCK_X && pose[1] == charger[1];
        }

        Robot(String serial) {
            this.serial = serial;
            hotspot = ServerConfig.modelPrefix + serial.substring(Math.max(0, serial.length() - 4));
            alias = hotspot;
        }

        // Plans and history: the plans by order id, each {orderid, enable, repeat, weekday (bit 0
        // Sunday), day_time (minutes of the day)}; the finished runs, newest first, as HistoryInfo
        // fields, and their map pictures (PNG) by task id; the run under way: its mode (IDLE when
        // none), its first point in path and its begin by the robot's clock; clockOffset: the
        // robot's clock less the phone's (a test may set it back to have the robot clean at an
        // earlier time).
        public final Map<Integer, JsonObject> plans = new LinkedHashMap<>();
        public final List<JsonObject> records = new ArrayList<>();
        final Map<Integer, byte[]> pictures = new HashMap<>();
        int runMode = IDLE;
        int runFrom;
        long runBegin;
        int lastTaskId;
        public long clockOffset;

        // Settings: params holds the DeviceParamsSetting controls (VOICE 0/1, VOLUME
        // 1-10, CARPET_TURBO 0/1, HISTORY_MAP 0/1). An offline robot refuses every change, and so
        // does one busy installing firmware; newFirmware is the version that waits (null: none);
        // autoUpgrade and quiet (hours) 0/1; timeZone in seconds east of UTC; calibrations: zero
        // calibrations done; hours used of the main brush, side brush, filter and mop.
        public boolean online = true;
        public String newFirmware;
        boolean upgrading;
        public int autoUpgrade;
        public int quiet;
        public int timeZone;
        public int calibrations;
        public final int[] consumableHours = new int[4];

        {
            factorySettings();
        }

        /** Factory settings: voice on at volume 10, quiet hours on, carpet turbo off, history map on, normal suction. */
        void factorySettings() {
            params.put(VOICE, 1);
            params.put(VOLUME, 10);
            params.put(CARPET_TURBO, 0);
            params.put(HISTORY_MAP, 1);
            quiet = 1;
            suction = 1;
        }
    }

    private static class Binding {
        final Robot robot;
        final int ctime = (int) (System.currentTimeMillis() / 1000);
        int defaultID;

        Binding(Robot robot) {
            this.robot = robot;
        }
    }

    private static class Account {
        final int uid;
        String password;
        String token;
        final Map<Integer, Binding> robots = new LinkedHashMap<>();

        Account(int uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private static class Cloud {
        String appVersion;
        int appForce;
        final Map<String, Account> accounts = new HashMap<>();
        final Map<String, String> codes = new HashMap<>();
        final Map<String, Robot> robots = new HashMap<>();
        int nextUid = 1;
        int nextDevid = 1;

        Cloud(String appVersion) {
            this.appVersion = appVersion;
        }
    }

    private static final Map<String, Cloud> clouds = new HashMap<>();
    private static Application world;
    private static final List<Robot> waitingRobots = new ArrayList<>();
    private static final Random random = new Random();
    private static Cloud cloud;
    private static String appVersion;
    private static BridgeService bridge;
    private static boolean initialised;
    private static boolean networkUp;
    private static Account user;
    private static Robot selected;

    /**
     * Robolectric runs this empty method in place of NativeCaller's own static initializer, so
     * that initializer never runs under these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void NetworkInit(String serviceadr, int port, String subchannel, int buildType, boolean ssl, String serverKeyFilePath, String upgradeServer, String version) {
        // A new Application means a new test, so the clouds and waiting robots start empty; a
        // restart of the app within one test keeps them and drops only the session, the selection
        // and the mover.
        if (world != RuntimeEnvironment.getApplication()) {
            world = RuntimeEnvironment.getApplication();
            clouds.clear();
            waitingRobots.clear();
        }
        user = null;
        selected = null;
        mover = null;
        appVersion = version;
        cloud = cloudAt(serviceadr);
        initialised = true;
    }

    @Implementation
    protected static synchronized void SetCallbackContext(Context context) {
        bridge = (BridgeService) context;
    }

    @Implementation
    protected static synchronized void SetNetStatus(int net, String ssid, String mac) {
        networkUp = net != 0;
    }

    @Implementation
    protected static synchronized boolean NetConnctStatus() {
        return initialised && networkUp;
    }

    @Implementation
    protected static synchronized boolean NetOnlinetStatus() {
        return initialised && networkUp;
    }

    @Implementation
    protected static synchronized void SetServerHost(String serverHost, String upgradeHost) {
        cloud = cloudAt(serverHost);
        user = null;
    }

    @Implementation
    protected static synchronized void SetUserInfo(int accountID, String loginName) {
        user = null;
        for (Account account : cloud.accounts.values()) {
            // A session is restored only when loginName equals the account's current token, so
            // after a logout, expireSession or signInElsewhere the app stays signed out.
            if (account.uid == accountID && account.token != null && account.token.equals(loginName)) {
                user = account;
            }
        }
    }

    @Implementation
    protected static synchronized void ClearupDeviceInfo() {
        selected = null;
    }

    /** Types 1/2 ask for a code to register, 3/4 to log in, 5/6 to reset the password. */
    @Implementation
    protected static synchronized void UserGetAuthcode(String mUserName, int rstype, int rscc, int rslg) {
        boolean exists = cloud.accounts.containsKey(mUserName);
        if (rstype <= 2 && exists) {
            reply(2003, ACCOUNT_TAKEN, null);
        } else if (rstype > 2 && !exists) {
            reply(2003, NO_SUCH_USER, null);
        } else {
            String code = String.format("%06d", random.nextInt(1000000));
            cloud.codes.put(mUserName, code);
            Log.i(TAG, "Mail to " + mUserName + ": your verification code is " + code);
            reply(2003, OK, null);
        }
    }

    @Implementation
    protected static synchronized void UserRegister(String loginName, String password, String checkCode, int regCountry, int regLanguage, boolean SSLEnable) {
        if (cloud.accounts.containsKey(loginName)) {
            reply(2011, ACCOUNT_TAKEN, null);
        } else if (!checkCode.isEmpty() && !checkCode.equals(cloud.codes.get(loginName))) {
            reply(2011, WRONG_CODE, null);
        } else {
            cloud.codes.remove(loginName);
            cloud.accounts.put(loginName, new Account(cloud.nextUid++, password));
            reply(2011, OK, null);
        }
    }

    /** remember carries "password login": false means password is a verification code. */
    @Implementation
    protected static synchronized void UserLogin(String loginName, String password, boolean remember, int rlen) {
        Account account = cloud.accounts.get(loginName);
        String code = cloud.codes.get(loginName);
        if (account == null) {
            reply(2001, NO_SUCH_USER, null);
        } else if (remember && !password.equals(account.password)) {
            reply(2001, WRONG_PASSWORD, null);
        } else if (!remember && code == null) {
            reply(2001, NO_CODE, null);
        } else if (!remember && !password.equals(code)) {
            reply(2001, WRONG_CODE, null);
        } else {
            if (!remember) {
                cloud.codes.remove(loginName);
            }
            account.token = UUID.randomUUID().toString();
            JsonObject info = new JsonObject();
            info.addProperty("uid", account.uid);
            info.addProperty("token", account.token);
            reply(2001, OK, info);
        }
    }

    /** The reset screen puts the code where newPassword stands and the new password at checkCode. */
    @Implementation
    protected static synchronized void UserResetPassword(String loginName, String newPassword, String checkCode, int type) {
        Account account = cloud.accounts.get(loginName);
        String code = cloud.codes.get(loginName);
        if (account == null) {
            reply(2006, NO_SUCH_USER, null);
        } else if (code == null) {
            reply(2006, NO_CODE, null);
        } else if (!code.equals(newPassword)) {
            reply(2006, WRONG_CODE, null);
        } else {
            cloud.codes.remove(loginName);
            account.password = checkCode;
            account.token = null;
            reply(2006, OK, null);
        }
    }

    @Implementation
    protected static synchronized void UserChangePassword(String oldPassword, String newPassword) {
        if (user == null) {
            reply(2005, NOT_SIGNED_IN, null);
        } else if (!user.password.equals(oldPassword)) {
            reply(2005, WRONG_ORIGINAL_PASSWORD, null);
        } else {
            user.password = newPassword;
            reply(2005, OK, null);
        }
    }

    @Implementation
    protected static synchronized void UserLogout() {
        if (user != null) {
            user.token = null;
            user = null;
        }
        reply(2004, OK, null);
    }

    @Implementation
    protected static synchronized void UserGetDeviceLists(int errorcode) {
        if (user == null) {
            reply(2012, NOT_SIGNED_IN, null);
            return;
        }
        JsonArray devlist = new JsonArray();
        for (Binding binding : user.robots.values()) {
            Robot robot = binding.robot;
            JsonObject device = new JsonObject();
            device.addProperty("devid", robot.devid);
            device.addProperty("devsn", robot.serial);
            device.addProperty("alias", robot.alias);
            device.addProperty("version", robot.version);
            device.addProperty("ctime", binding.ctime);
            device.addProperty("status", robot.online ? 1 : 0);
            device.addProperty("defaultID", binding.defaultID);
            device.addProperty("device_admin", robot.adminUid == user.uid ? 1 : 0);
            device.addProperty("deviceType", 0);
            devlist.add(device);
        }
        JsonObject info = new JsonObject();
        info.add("devlist", devlist);
        reply(2012, OK, info);
    }

    @Implementation
    protected static synchronized void UserAddDevice(String addr) {
        Robot robot = cloud.robots.get(addr);
        if (user == null) {
            reply(2013, NOT_SIGNED_IN, null);
        } else if (robot == null) {
            reply(2013, BAD_PARAMETER, null);
        } else {
            if (robot.adminUid == 0) {
                robot.adminUid = user.uid;
            }
            if (!user.robots.containsKey(robot.devid)) {
                user.robots.put(robot.devid, new Binding(robot));
            }
            JsonObject info = new JsonObject();
            info.addProperty("deviceID", robot.devid);
            info.addProperty("alias", robot.alias);
            info.addProperty("version", robot.version);
            reply(2013, OK, info);
        }
    }

    @Implementation
    protected static synchronized void UserDeleteDevice(int deviceID) {
        if (user == null) {
            reply(2014, NOT_SIGNED_IN, null);
        } else {
            reply(2014, user.robots.remove(deviceID) != null ? OK : BAD_PARAMETER, null);
        }
    }

    @Implementation
    protected static synchronized void UserSetDefaultOptdevice(int deviceid) {
        if (user == null) {
            reply(2024, NOT_SIGNED_IN, null);
        } else if (!user.robots.containsKey(deviceid)) {
            reply(2024, BAD_PARAMETER, null);
        } else {
            for (Binding binding : user.robots.values()) {
                binding.defaultID = binding.robot.devid == deviceid ? 1 : 0;
            }
            reply(2024, OK, null);
        }
    }

    @Implementation
    protected static synchronized void UserGetDeviceIDBySN(String addr) {
        Robot robot = cloud.robots.get(addr);
        if (user == null) {
            reply(3007, NOT_SIGNED_IN, null);
        } else if (robot == null) {
            reply(3007, BAD_PARAMETER, null);
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("deviceID", robot.devid);
            reply(3007, OK, info);
        }
    }

    /** Takes the control lock of a robot on the home network (reply 3015). */
    @Implementation
    protected static synchronized void SelectedDeviceId(int deviceID) {
        selected = null;
        for (Robot robot : cloud.robots.values()) {
            // The user's own robots, or one not yet bound to anybody (while it is being added).
            if (robot.devid == deviceID && user != null && (robot.adminUid == 0 || user.robots.containsKey(deviceID))) {
                selected = robot;
            }
        }
        reply(3015, user == null ? NOT_SIGNED_IN : selected == null ? BAD_PARAMETER : OK, null);
    }

    /** Controls 6 (carpet turbo) and 7 (history map) answer with 3025, the others with 3027. */
    @Implementation
    protected static synchronized void DeviceParamsSetting(int controlid, int target) {
        int cmd = controlid == CARPET_TURBO || controlid == HISTORY_MAP ? 3025 : 3027;
        int result = refusal(selected);
        if (result == OK) {
            selected.params.put(controlid, target);
        }
        reply(cmd, result, null);
    }

    // ---- Settings: the robot's settings, firmware upgrade and consumables ----

    /** The result of a change that the robot refuses: it is offline, or busy installing firmware. */
    private static final int ROBOT_OFFLINE = 13003;
    private static final int VOICE = 3, VOLUME = 4, CARPET_TURBO = 6, HISTORY_MAP = 7;
    /** How long the robot takes to install new firmware and restart. */
    private static final long UPGRADE_MS = 30000;
    private static final String[] CONSUMABLES = {"main_brush_time", "side_brush_time", "filter_time", "dishcloth_time"};

    /** 3022: the robot's settings as one devinfo entry. */
    @Implementation
    protected static synchronized void GetdeviceGlobalInfo(int deviceid) {
        Robot robot = robotOf(deviceid);
        if (robot == null) {
            reply(3022, failure(robot), null);
            return;
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("voiceMode", robot.params.get(VOICE));
        settings.addProperty("volume", robot.params.get(VOLUME));
        settings.addProperty("ecoMode", robot.suction);
        settings.addProperty("repeatClean", 0); // nothing sets repeated passes
        settings.addProperty("newVersion", robot.newFirmware == null ? 0 : 1);
        settings.addProperty("packageSize", "");
        settings.addProperty("otaPackageVersion", robot.newFirmware == null ? "" : robot.newFirmware);
        settings.addProperty("systemVersion", robot.version);
        settings.addProperty("remoteUrl", "");
        settings.addProperty("is_open", robot.quiet);
        settings.addProperty("CarpetTurbo", robot.params.get(CARPET_TURBO));
        settings.addProperty("historymap_enable", robot.params.get(HISTORY_MAP));
        JsonArray taskList = new JsonArray();
        for (JsonObject plan : robot.plans.values()) {
            taskList.add(plan);
        }
        settings.add("taskList", taskList);
        JsonArray devinfo = new JsonArray();
        devinfo.add(settings);
        JsonObject info = new JsonObject();
        info.add("devinfo", devinfo);
        reply(3022, OK, info);
    }

    /** 2023: the cloud keeps the robot's name; an empty one is refused. */
    @Implementation
    protected static synchronized void ModifyDeviceNickname(int deviceid, String nickname) {
        Robot robot = robotOf(deviceid);
        int result = failure(robot);
        if (result == OK && nickname.trim().isEmpty()) {
            result = BAD_PARAMETER;
        } else if (result == OK) {
            robot.alias = nickname;
        }
        reply(2023, result, null);
    }

    /** 3030: the selected robot's time zone. With no robot selected there is none to ask, and no answer. */
    @Implementation
    protected static synchronized void UserGetDeviceTime() {
        if (selected != null) {
            JsonObject info = new JsonObject();
            info.addProperty("deviceTimezone", selected.timeZone);
            reply(3030, OK, info);
        }
    }

    /** 3029: the settings screen sends the phone's time (epoch seconds) and its UTC offset in seconds. */
    @Implementation
    protected static synchronized void UserSetDeviceTime(int year, int timeZone, boolean daylightTime) {
        int result = refusal(selected);
        if (result == OK) {
            // year and daylightTime are not used; the offset is stored as sent, 19800 for a phone
            // at GMT+05:30.
            selected.timeZone = timeZone;
        }
        reply(3029, result, null);
    }

    /** 3035: the settings screen puts on (1) or off (0) where devid stands, then start and end (22:00, 07:00). */
    @Implementation
    protected static synchronized void DeviceQuietHours(int devid, int state, int starttime) {
        int result = refusal(selected);
        if (result == OK) {
            selected.quiet = devid;
        }
        reply(3035, result, null);
    }

    /** 3023: the selected robot installs the firmware that waits; busy for UPGRADE_MS, it then runs it. */
    @Implementation
    protected static synchronized void DeviceEnableUpGrade() {
        final Robot robot = selected;
        int result = refusal(robot);
        if (result == OK && robot.newFirmware == null) {
            result = BAD_PARAMETER;
        }
        if (result == OK) {
            // While upgrading is set, refusal answers every change with 13003; the delayed post
            // clears it and swaps the version after 30 s of main-looper time, which passes only
            // while a test idles the looper.
            robot.upgrading = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ShadowNativeCaller.class) {
                        robot.version = robot.newFirmware;
                        robot.newFirmware = null;
                        robot.upgrading = false;
                    }
                }
            }, UPGRADE_MS);
        }
        reply(3023, result, null);
    }

    /** 3509: whether the selected robot installs new firmware by itself. */
    @Implementation
    protected static synchronized void DeviceGetAutoInstallParams() {
        int result = failure(selected);
        JsonObject info = new JsonObject();
        if (result == OK) {
            info.addProperty("check_upgrade", selected.autoUpgrade);
        }
        reply(3509, result, info);
    }

    /** 3510: the settings screen sends 1 (on) or 0 (off) where chooseMapId stands. */
    @Implementation
    protected static synchronized void DeviceSetAutoInstallParams(int chooseMapId) {
        int result = refusal(selected);
        if (result == OK) {
            selected.autoUpgrade = chooseMapId;
        }
        reply(3510, result, null);
    }

    /** 3014: the selected robot goes back to its factory settings. */
    @Implementation
    protected static synchronized void DeviceResetDefaultSetting(int devid) {
        int result = refusal(selected);
        if (result == OK) {
            selected.factorySettings();
        }
        reply(3014, result, null);
    }

    /** 3034: the selected robot calibrates its zero point. */
    @Implementation
    protected static synchronized void DeviceZeroCalibration(int devid) {
        int result = refusal(selected);
        if (result == OK) {
            selected.calibrations++;
        }
        reply(3034, result, null);
    }

    /** 3516: hours used of each consumable. */
    @Implementation
    protected static synchronized void DeviceGetConsumablesParams(int deviceid) {
        Robot robot = robotOf(deviceid);
        JsonObject info = new JsonObject();
        for (int i = 0; robot != null && i < CONSUMABLES.length; i++) {
            info.addProperty(CONSUMABLES[i], robot.consumableHours[i]);
        }
        reply(3516, failure(robot), info);
    }

    /** 3517: the consumables screen puts the part (1 main brush, 2 side brush, 3 filter, 4 mop) where deviceid stands. */
    @Implementation
    protected static synchronized void DeviceResetConsumables(int deviceid) {
        int result = refusal(selected);
        if (result == OK && (deviceid < 1 || deviceid > CONSUMABLES.length)) {
            result = BAD_PARAMETER;
        }
        if (result == OK) {
            selected.consumableHours[deviceid - 1] = 0;
        }
        reply(3517, result, null);
    }

    /** 3003: the selected robot's Wi-Fi; no screen reads more than the result. */
    @Implementation
    protected static synchronized void DeviceGetWlanInfo() {
        reply(3003, failure(selected), null);
    }

    private static int refusal(Robot robot) {
        int result = failure(robot);
        // The signed-in and known-robot checks come first, so an offline robot of a signed-out
        // user still gets 10006, not 13003.
        return result == OK && (!robot.online || robot.upgrading) ? ROBOT_OFFLINE : result;
    }

    @Implementation
    protected static synchronized void QueryAppNewestVersion(int badgeid, String language) {
        JsonObject info = new JsonObject();
        info.addProperty("app_version", cloud.appVersion);
        info.addProperty("is_force", cloud.appForce);
        reply(2027, OK, info);
    }

    // ---- Plans and history: plans (3018, 3020; 3022 lists them), finished runs (3005, 3006) and their pictures ----

    /** The plan screens put minutes of the day where hour stands and the weekday mask at min. */
    @Implementation
    protected static synchronized void UserSetdeviceOrderRecord(int devid, int taskid, boolean enable, boolean periodic, int hour, int min) {
        Robot robot = robotOf(devid);
        if (robot == null || hour < 0 || hour >= 24 * 60 || min < 1 || min > 127) {
            reply(3018, user == null ? NOT_SIGNED_IN : BAD_PARAMETER, null);
            return;
        }
        JsonObject plan = new JsonObject();
        plan.addProperty("orderid", taskid);
        plan.addProperty("enable", enable ? 1 : 0);
        plan.addProperty("repeat", periodic ? 1 : 0);
        plan.addProperty("weekday", min);
        plan.addProperty("day_time", hour);
        robot.plans.put(taskid, plan);
        reply(3018, OK, null);
    }

    @Implementation
    protected static synchronized void UserDeletedeviceOrderRecord(int devid, int taskid) {
        Robot robot = robotOf(devid);
        reply(3020, user == null ? NOT_SIGNED_IN : robot == null || robot.plans.remove(taskid) == null ? BAD_PARAMETER : OK, null);
    }

    /** The selected robot's finished runs (3005), newest first. */
    @Implementation
    protected static synchronized void GetdeviceCleanRecords() {
        JsonArray cleantask = new JsonArray();
        for (int i = 0; user != null && selected != null && i < selected.records.size(); i++) {
            cleantask.add(selected.records.get(i));
        }
        JsonObject info = new JsonObject();
        info.add("cleantask", cleantask);
        reply(3005, failure(selected), info);
    }

    /** The history puts the span's start (0) at devid and its end at times, in epoch seconds. */
    @Implementation
    protected static synchronized void DeleteCleanRecordByTime(int devid, int times) {
        deleteRecords(-1, devid, times);
    }

    /** The history detail puts the run's task id at deviceid. */
    @Implementation
    protected static synchronized void DeleteCleanRecordByTaskid(int deviceid) {
        deleteRecords(deviceid, 0, Long.MAX_VALUE);
    }

    /**
     * The history detail puts a task id at deviceid. The picture comes on rspID 2 with {taskid};
     * its cmd, 3004, is one that no screen reads.
     */
    @Implementation
    protected static synchronized void GetdeviceCleanRecordImage(int deviceid) {
        final byte[] picture = user == null || selected == null ? null : selected.pictures.get(deviceid);
        final BridgeService to = bridge;
        if (picture != null && to != null) {
            final String json = "{\"cmdId\":3004,\"result\":0,\"errstr\":\"\",\"info\":{\"taskid\":" + deviceid + "}}";
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    to.CallBackMessage(3004, 2, json, picture, picture.length);
                }
            });
        }
    }

    /** Removes the selected robot's runs begun from from to to (epoch seconds), only taskId's unless it is -1. */
    private static void deleteRecords(int taskId, long from, long to) {
        boolean found = false;
        for (int i = user == null || selected == null ? -1 : selected.records.size() - 1; i >= 0; i--) {
            JsonObject record = selected.records.get(i);
            long begin = record.get("beginTime").getAsLong();
            if ((taskId < 0 || record.get("taskId").getAsInt() == taskId) && begin >= from && begin <= to) {
                selected.pictures.remove(record.get("taskId").getAsInt());
                selected.records.remove(i);
                found = true;
            }
        }
        int result = failure(selected);
        reply(3006, result == OK && taskId >= 0 && !found ? BAD_PARAMETER : result, null);
    }

    /**
     * At each state the robot reports: a cleaning mode begins a run; leaving it (stopped, finished,
     * another mode, manual control, recharging or a fault) ends the run, which the robot records.
     */
    private static void runChanged(Robot robot) {
        int mode = robot.workMode == MANUAL || robot.workMode == RECHARGING ? IDLE : robot.workMode;
        if (mode != robot.runMode) {
            if (robot.runMode != IDLE) {
                recordRun(robot);
            }
            robot.runMode = mode;
            robot.runFrom = robot.path.size();
            robot.runBegin = clock(robot);
        }
    }

    /**
     * The run ends now by the robot's clock; its area is the path's length times the lane, in
     * hundredths of m². Clean type: the mode, but 0 for auto (1 is a plan's auto run); suction as
     * set; repeat when an area was to be cleaned more than once.
     */
    private static void recordRun(Robot robot) {
        // Starts one point before runFrom, so the segment from where the run began is counted in
        // its length and drawn in its picture.
        List<float[]> path = robot.path.subList(Math.max(0, robot.runFrom - 1), robot.path.size());
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += Math.hypot(path.get(i)[0] - path.get(i - 1)[0], path.get(i)[1] - path.get(i - 1)[1]);
        }
        long end = clock(robot);
        long millis = end - robot.runBegin;
        long begin = robot.runBegin / 1000;
        int repeat = 0;
        for (int times : robot.areaTimes) {
            repeat |= robot.runMode == AREA && times > 1 ? 1 : 0;
        }
        JsonObject record = new JsonObject();
        record.addProperty("taskId", ++robot.lastTaskId);
        record.addProperty("beginTime", begin);
        record.addProperty("endTime", end / 1000);
        // A 10 m path at the 0.3 m lane gives 3 m², stored as 300.
        record.addProperty("totalArea", Math.round(length * LANE * 100));
        // Minutes are rounded up: a run of 61 s counts as 2.
        record.addProperty("cleanRate", (int) Math.ceil(millis / 60000.0));
        record.addProperty("cleanType", robot.runMode == AUTO ? 0 : robot.runMode);
        record.addProperty("ecoMode", robot.suction);
        record.addProperty("repeatClean", repeat);
        int at = 0;
        while (at < robot.records.size() && robot.records.get(at).get("beginTime").getAsLong() > begin) {
            at++;
        }
        robot.records.add(at, record);
        robot.pictures.put(robot.lastTaskId, picture(robot, path));
    }

    private static long clock(Robot robot) {
        return System.currentTimeMillis() + robot.clockOffset;
    }

    /** The run's map picture, a pixel a map cell, north up: the room, the path cleaned, the charger. */
    private static byte[] picture(Robot robot, List<float[]> path) {
        int width = Math.round(2 * MapPackets.HALF_WIDTH / MapPackets.RES);
        int height = Math.round(2 * MapPackets.HALF_HEIGHT / MapPackets.RES);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The map's rows run from the bottom, the picture's from the top.
            pixels[i] = MapPackets.ROOM[i % width + (height - 1 - i / width) * width] == 1 ? Color.WHITE : Color.DKGRAY;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(width / 2f, height / 2f);
        // After these two calls canvas units are meters with y pointing up: (0, 0) is the
        // picture's centre and 1 m spans 20 pixels.
        canvas.scale(1 / MapPackets.RES, -1 / MapPackets.RES);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(LANE);
        paint.setColor(Color.rgb(120, 180, 240));
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1], paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(40, 160, 60));
        canvas.drawCircle(robot.charger[0], robot.charger[1], 0.15f, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Heard only by a robot whose hotspot the phone is on. The robot joins the home network ssid
     * and answers with its serial through CallBackApConfig; its hotspot goes away.
     */
    @Implementation
    protected static synchronized void ApModeConnect(String ssid, String pwd, int bssidSize, String bssid) {
        String phoneSsid = wifi().getConnectionInfo().getSSID().replace("\"", "");
        for (final Robot robot : waitingRobots) {
            if (robot.hotspot.equals(phoneSsid)) {
                waitingRobots.remove(robot);
                showHotspot(robot, false);
                robot.devid = cloud.nextDevid++;
                cloud.robots.put(robot.serial, robot);
                Log.i(TAG, "robot " + robot.serial + " joined " + ssid);
                final BridgeService to = bridge;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        to.CallBackApConfig(0, robot.serial);
                    }
                });
                return;
            }
        }
        Log.i(TAG, "ApModeConnect: no robot hotspot at " + phoneSsid);
    }

    /**
     * Switches on a robot that waits to be added, near the phone: its hotspot shows in the Wi-Fi
     * scan results. Returns the hotspot's SSID.
     */
    public static synchronized String placeRobot(String serial) {
        Robot robot = new Robot(serial);
        waitingRobots.add(robot);
        showHotspot(robot, true);
        return robot.hotspot;
    }

    // Account part: the account's session ends on the server.

    /** Test-only: the account signs in on another phone; its session here ends and this phone hears 2018. */
    public static synchronized void signInElsewhere(String loginName) {
        Account account = cloud.accounts.get(loginName);
        account.token = UUID.randomUUID().toString();
        if (user == account) {
            user = null;
            reply(2018, OK, null);
        }
    }

    /** Test-only: the account's session token runs out; the app's next request is refused (10006). */
    public static synchronized void expireSession(String loginName) {
        Account account = cloud.accounts.get(loginName);
        account.token = null;
        if (user == account) {
            user = null;
        }
    }

    // devices: the newest app version, a robot taken by another user, the phone's Wi-Fi.

    /** Test-only: the app store offers version from now on; isForce 1 makes the update a must. */
    public static synchronized void setNewestAppVersion(String version, int isForce) {
        cloud.appVersion = version;
        cloud.appForce = isForce;
    }

    /**
     * Another user's phone takes the control of the robot with this serial: this phone loses its
     * control lock, and hears 3990 when its signed-in user has that robot.
     */
    public static synchronized void robotTakenByAnotherUser(String serial) {
        Robot robot = cloud.robots.get(serial);
        if (robot != null && robot == selected) {
            selected = null;
        }
        if (robot != null && user != null && user.robots.containsKey(robot.devid)) {
            reply(3990, OK, null);
        }
    }

    private static Cloud cloudAt(String host) {
        Cloud at = clouds.get(host);
        if (at == null) {
            at = new Cloud(appVersion);
            clouds.put(host, at);
        }
        return at;
    }

    private static WifiManager wifi() {
        return (WifiManager) bridge.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static void showHotspot(Robot robot, boolean on) {
        WifiManager wifi = wifi();
        List<ScanResult> results = new ArrayList<>();
        if (wifi.getScanResults() != null) {
            for (ScanResult result : wifi.getScanResults()) {
                if (!robot.hotspot.equals(result.SSID)) {
                    results.add(result);
                }
            }
        }
        if (on) {
            results.add(ShadowScanResult.newInstance(robot.hotspot, "", "[ESS]", -50, 2412));
        }
        ((ShadowWifiManager) Shadow.extract(wifi)).setScanResults(results);
    }

    // ---- Home: the robot's cleaning, moves and map stream ----

    /** Work modes as push 3500 reports them (2, manual control, as ActivityManualControl reads it). */
    private static final int IDLE = 0, AUTO = 1, MANUAL = 2, SPOT = 3, RECHARGING = 4, SPIRAL = 6, EDGE = 7,
            SCRUBBING = 8, AREA = 9;
    /** One step of STEP meters every STEP_MS of the main looper's clock; lanes LANE apart. */
    private static final long STEP_MS = 500;
    private static final float STEP = 0.2f;
    private static final float LANE = 0.3f;
    /** How near the walls the robot drives, and where it stands on its charger. */
    private static final float MARGIN = 0.3f;
    private static final float DOCK_X = -3.5f;
    private static Runnable mover;

    /** Starts the map stream: the whole map (4015), the charger (4019) and the state (3500). */
    @Implementation
    protected static synchronized void PullCleanRealMapData(int devid) {
        Robot robot = robotOf(devid);
        if (robot != null) {
            robot.streaming = true;
            stream(robot, 4015, MapPackets.global(robot));
            stream(robot, 4019, MapPackets.charger(robot));
            pushState(robot);
        }
    }

    @Implementation
    protected static synchronized void DeviceAutoClean(int devid, int clean) {
        command(3010, devid, clean != 0, AUTO);
    }

    @Implementation
    protected static synchronized void DevicePointClean(int devid, int clean) {
        command(3013, devid, clean != 0, SPOT);
    }

    @Implementation
    protected static synchronized void DeviceBorderClean(int devid, int clean) {
        command(3041, devid, clean != 0, EDGE);
    }

    @Implementation
    protected static synchronized void DeviceMopFloorClean(int devid, int clean) {
        command(3042, devid, clean != 0, SCRUBBING);
    }

    /** The home puts the robot's id where indexid stands and start (1) or stop (0) at count. */
    @Implementation
    protected static synchronized void DeviceScrewCleanInfo(int indexid, int count) {
        command(3043, indexid, count != 0, SPIRAL);
    }

    @Implementation
    protected static synchronized void DeviceAreaClean(int devid, int clean) {
        command(3009, devid, clean != 0, AREA);
    }

    @Implementation
    protected static synchronized void DeviceBackCharge(int devid, boolean charge) {
        command(3008, devid, charge, RECHARGING);
    }

    /** The robot plays its locator sound. */
    @Implementation
    protected static synchronized void DeviceSeekLocaltion(int devid) {
        Robot robot = robotOf(devid);
        if (robot != null) {
            robot.seekCount++;
        }
        reply(3040, failure(robot), null);
    }

    /** Suction 0 turbo, 1 normal, 2 eco. */
    @Implementation
    protected static synchronized void DeviceSetCleanPerferenceInfo(int devid, int preference) {
        Robot robot = robotOf(devid);
        if (robot != null) {
            robot.suction = preference;
        }
        reply(3044, failure(robot), null);
    }

    /** 1 forward, 4 back, 2 turn left, 3 turn right (each takes manual control), 5 stop. */
    @Implementation
    protected static synchronized void DeviceManualCtrl(int devid, int ctrl) {
        Robot robot = robotOf(devid);
        if (robot == null || ctrl < 1 || ctrl > 4) {
            return;
        }
        if (robot.workMode != MANUAL) {
            robot.route.clear();
            robot.workMode = MANUAL;
            pushState(robot);
        }
        float[] pose = robot.pose;
        if (ctrl == 1 || ctrl == 4) {
            float distance = ctrl == 1 ? STEP : -STEP;
            moveTo(robot, pose[0] + distance * (float) Math.cos(pose[2]), pose[1] + distance * (float) Math.sin(pose[2]));
        } else {
            pose[2] += (ctrl == 2 ? 1 : -1) * (float) Math.PI / 2;
            moved(robot);
        }
    }

    /**
     * The areas to clean: ids, passes, point counts (blocks) and all points one after the other
     * (candidatePt), arraySize areas.
     */
    @Implementation
    protected static synchronized void DeviceSetMapIDAreaCleanInfo(int devid, int mapid, int[] areaids, int[] cleantimes, int[] blocks, float[] candidatePt, int arraySize) {
        Robot robot = robotOf(devid);
        if (robot != null && mapid == robot.mapId) {
            robot.areas = regions(areaids, blocks, null, candidatePt, arraySize);
            robot.areaTimes = cleantimes.clone();
            stream(robot, 4016, MapPackets.global(robot));
        }
    }

    /**
     * The virtual walls: closed rectangle (peris 1) or line, where each starts in pointData
     * (offs), its point count (dataSize); the robot numbers them from 100, apart from the ids the
     * app gives the shapes it adds.
     */
    @Implementation
    protected static synchronized void DeviceSetMapIDVirwallListInfo(int devid, int mapid, int[] peris, int[] offs, int[] dataSize, float[] pointData, int arraySize) {
        Robot robot = robotOf(devid);
        if (robot != null && mapid == robot.mapId) {
            int[] ids = new int[arraySize];
            for (int i = 0; i < arraySize; i++) {
                ids[i] = 100 + i;
            }
            robot.walls = regions(ids, dataSize, offs, pointData, arraySize);
            stream(robot, 4016, MapPackets.global(robot));
        }
    }

    /** The robot drives to the target and spot-cleans there. */
    @Implementation
    protected static synchronized void DeviceMapIDNavigateMove(int devid, int mapid, float targetx, float targety, float targeth) {
        Robot robot = robotOf(devid);
        if (robot != null && mapid == robot.mapId) {
            robot.target = new float[]{targetx, targety, targeth};
            robot.route.clear();
            robot.route.add(inRoom(targetx, targety));
            spiral(robot.route, targetx, targety, 0.6f, 2);
            robot.workMode = SPOT;
            robot.faultCode = 0;
            stream(robot, 4016, MapPackets.global(robot));
            pushState(robot);
            move();
        }
    }

    /** Gives the account a robot of its own, on the home network. Returns the robot's id. */
    public static synchronized int giveRobot(String loginName, String serial) {
        Robot robot = new Robot(serial);
        robot.devid = cloud.nextDevid++;
        cloud.robots.put(serial, robot);
        Account account = cloud.accounts.get(loginName);
        robot.adminUid = account.uid;
        account.robots.put(robot.devid, new Binding(robot));
        return robot.devid;
    }

    public static synchronized Robot robot(int devid) {
        for (Robot robot : cloud.robots.values()) {
            if (robot.devid == devid) {
                return robot;
            }
        }
        return null;
    }

    /** The robot reports a fault and stops where it is. */
    public static synchronized void reportFault(int devid, int faultCode) {
        Robot robot = robot(devid);
        robot.route.clear();
        robot.workMode = IDLE;
        robot.faultCode = faultCode;
        pushState(robot);
    }

    private static Robot robotOf(int devid) {
        Binding binding = user == null ? null : user.robots.get(devid);
        return binding == null ? null : binding.robot;
    }

    private static int failure(Robot robot) {
        return user == null ? NOT_SIGNED_IN : robot == null ? BAD_PARAMETER : OK;
    }

    /** Starts a mode (a new route from where the robot stands) or stops the robot; a new command clears a fault. */
    private static void command(int cmd, int devid, boolean start, int mode) {
        Robot robot = robotOf(devid);
        if (robot != null) {
            robot.route.clear();
            robot.faultCode = 0;
            if (start) {
                plan(robot, mode);
            }
            robot.workMode = robot.route.isEmpty() ? IDLE : mode;
            move();
        }
        reply(cmd, failure(robot), null);
        if (robot != null) {
            pushState(robot);
        }
    }

    private static void plan(Robot robot, int mode) {
        float inX = MapPackets.HALF_WIDTH - MARGIN;
        float inY = MapPackets.HALF_HEIGHT - MARGIN;
        List<float[]> route = robot.route;
        if (mode == AUTO || mode == SCRUBBING) {
            lanes(route, -inX, -inY, inX, inY);
        } else if (mode == AREA) {
            for (int i = 0; i < robot.areas.size(); i++) {
                float[] row = robot.areas.get(i);
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int p = 3; p + 1 < 3 + 2 * (int) row[2]; p += 2) {
                    minX = Math.min(minX, row[p]);
                    maxX = Math.max(maxX, row[p]);
                    minY = Math.min(minY, row[p + 1]);
                    maxY = Math.max(maxY, row[p + 1]);
                }
                for (int pass = 0; pass < Math.max(1, i < robot.areaTimes.length ? robot.areaTimes[i] : 1); pass++) {
                    lanes(route, minX, minY, maxX, maxY);
                }
            }
        } else if (mode == EDGE) {
            float[][] corners = {{-inX, -inY}, {inX, -inY}, {inX, inY}, {-inX, inY}, {-inX, -inY}};
            for (float[] corner : corners) {
                route.add(corner);
            }
        } else if (mode == SPOT || mode == SPIRAL) {
            spiral(route, robot.pose[0], robot.pose[1], mode == SPOT ? 0.6f : 1.5f, mode == SPOT ? 2 : 4);
        } else if (mode == RECHARGING && !robot.isDocked()) {
            route.add(new float[]{DOCK_X, robot.charger[1]});
        }
    }

    /** Back and forth across the box, from its top down, inside the room. */
    private static void lanes(List<float[]> route, float minX, float minY, float maxX, float maxY) {
        boolean rightwards = true;
        for (float y = maxY; y >= minY; y -= LANE) {
            route.add(inRoom(rightwards ? minX : maxX, y));
            route.add(inRoom(rightwards ? maxX : minX, y));
            rightwards = !rightwards;
        }
    }

    /** Eight points a turn, widening to radius, around (x, y). */
    private static void spiral(List<float[]> route, float x, float y, float radius, int turns) {
        int points = 8 * turns;
        for (int i = 1; i <= points; i++) {
            double angle = i * Math.PI / 4;
            float r = radius * i / points;
            route.add(inRoom(x + r * (float) Math.cos(angle), y + r * (float) Math.sin(angle)));
        }
    }

    private static float[] inRoom(float x, float y) {
        float inX = MapPackets.HALF_WIDTH - MARGIN;
        float inY = MapPackets.HALF_HEIGHT - MARGIN;
        return new float[]{Math.max(-inX, Math.min(inX, x)), Math.max(-inY, Math.min(inY, y))};
    }

    /** Rows {id, type 0, point count, x0, y0, ...} from the points one after the other, or at offsets. */
    private static List<float[]> regions(int[] ids, int[] counts, int[] offsets, float[] points, int size) {
        List<float[]> rows = new ArrayList<>();
        int at = 0;
        for (int i = 0; i < size; i++) {
            float[] row = new float[3 + 2 * counts[i]];
            row[0] = ids[i];
            row[2] = counts[i];
            System.arraycopy(points, offsets != null ? offsets[i] : at, row, 3, 2 * counts[i]);
            at += 2 * counts[i];
            rows.add(row);
        }
        return rows;
    }

    /** Steps every robot with a route, every STEP_MS, while any has one. */
    private static void move() {
        if (mover != null) {
            return;
        }
        mover = new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowNativeCaller.class) {
                    // NetworkInit drops mover, so a runnable posted before it finds itself
                    // replaced and stops rather than stepping the robots a second time each tick.
                    if (mover != this) {
                        return;
                    }
                    boolean moving = false;
                    for (Robot robot : cloud.robots.values()) {
                        if (!robot.route.isEmpty()) {
                            step(robot);
                            moving |= !robot.route.isEmpty();
                        }
                    }
                    if (moving) {
                        new Handler(Looper.getMainLooper()).postDelayed(this, STEP_MS);
                    } else {
                        mover = null;
                    }
                }
            }
        };
        new Handler(Looper.getMainLooper()).postDelayed(mover, STEP_MS);
    }

    /** One step towards the next route point; at the route's end the robot stops (on its charger when recharging). */
    private static void step(Robot robot) {
        float[] to = robot.route.peek();
        float dx = to[0] - robot.pose[0];
        float dy = to[1] - robot.pose[1];
        float distance = (float) Math.hypot(dx, dy);
        if (distance > 0) {
            robot.pose[2] = (float) Math.atan2(dy, dx);
        }
        if (distance <= STEP) {
            robot.route.poll();
            moveTo(robot, to[0], to[1]);
        } else {
            moveTo(robot, robot.pose[0] + dx * STEP / distance, robot.pose[1] + dy * STEP / distance);
        }
        if (robot.route.isEmpty()) {
            if (robot.workMode == RECHARGING) {
                robot.battery = 100;
            }
            robot.workMode = IDLE;
            pushState(robot);
        }
    }

    private static void moveTo(Robot robot, float x, float y) {
        float[] at = inRoom(x, y);
        robot.pose[0] = at[0];
        robot.pose[1] = at[1];
        moved(robot);
    }

    /** Adds the pose to the cleaned path, uses the battery (1 % each 20 points) and streams the pose (4017). */
    private static void moved(Robot robot) {
        robot.path.add(new float[]{robot.pose[0], robot.pose[1]});
        // One percent for every 20 path points, and the battery never falls below 1.
        if (robot.path.size() % 20 == 0 && robot.battery > 1) {
            robot.battery--;
        }
        stream(robot, 4017, MapPackets.pose(robot));
    }

    /** Push 3500: the work mode and the fault code (0 none). */
    private static void pushState(Robot robot) {
        runChanged(robot);
        JsonObject info = new JsonObject();
        info.addProperty("workMode", robot.workMode);
        info.addProperty("faultCode", robot.faultCode);
        reply(3500, OK, info);
    }

    /** Binary data (rspID 1) of a robot whose map was asked for, posted to the main looper. */
    private static void stream(Robot robot, final int cmdId, final byte[] data) {
        final BridgeService to = bridge;
        if (robot.streaming && to != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    to.CallBackMessage(cmdId, 1, null, data, data.length);
                }
            });
        }
    }

    /**
     * Replies are posted rather than delivered during the call, so the app sees them in order only
     * once the test idles the main looper; before SetCallbackContext they are only logged.
     */
    private static void reply(final int cmdId, int result, JsonObject info) {
        JsonObject json = new JsonObject();
        json.addProperty("cmdId", cmdId);
        json.addProperty("result", result);
        json.addProperty("errstr", "");
        json.add("info", info == null ? new JsonObject() : info);
        final String text = json.toString();
        final BridgeService to = bridge;
        Log.d(TAG, "reply " + cmdId + " result " + result);
        if (to != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    to.CallBackMessage(cmdId, 0, text, null, 0);
                }
            });
        }
    }
}
