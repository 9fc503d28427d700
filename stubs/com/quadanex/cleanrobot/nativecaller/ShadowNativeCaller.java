package com.quadanex.cleanrobot.nativecaller;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.util.ServerConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the NetworkJni library (libNetworkJni.so, the app's only way to the cloud and the
 * robots), which is not available: a Robolectric shadow of NativeCaller that plays the cloud and
 * the robots plainly, in memory. Its memory starts empty at each NetworkInit (once per start of
 * the app). Every request is answered from that memory and the request's values, as JSON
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

    private static class Robot {
        final String serial;
        final String hotspot;
        final String version = "1.0.0";
        final Map<Integer, Integer> params = new HashMap<>();
        String alias;
        int devid;
        int adminUid;

        Robot(String serial) {
            this.serial = serial;
            hotspot = ServerConfig.modelPrefix + serial.substring(Math.max(0, serial.length() - 4));
            alias = hotspot;
        }

        // Plans and history (issue 9): the plans by order id, each {orderid, enable, repeat,
        // weekday (bit 0 Sunday), day_time (minutes of the day)}.
        final Map<Integer, JsonObject> plans = new LinkedHashMap<>();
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
        final String appVersion;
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
    private static final List<Robot> waitingRobots = new ArrayList<>();
    private static final Random random = new Random();
    private static Cloud cloud;
    private static String appVersion;
    private static BridgeService bridge;
    private static boolean initialised;
    private static boolean networkUp;
    private static Account user;
    private static Robot selected;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void NetworkInit(String serviceadr, int port, String subchannel, int buildType, boolean ssl, String serverKeyFilePath, String upgradeServer, String version) {
        clouds.clear();
        waitingRobots.clear();
        user = null;
        selected = null;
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
            device.addProperty("status", 1);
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
            if (robot.devid == deviceID) {
                selected = robot;
            }
        }
        reply(3015, user == null ? NOT_SIGNED_IN : selected == null ? BAD_PARAMETER : OK, null);
    }

    /** Controls 6 (carpet turbo) and 7 (history map) answer with 3025, the others with 3027. */
    @Implementation
    protected static synchronized void DeviceParamsSetting(int controlid, int target) {
        int cmd = controlid == 6 || controlid == 7 ? 3025 : 3027;
        if (selected == null) {
            reply(cmd, BAD_PARAMETER, null);
        } else {
            selected.params.put(controlid, target);
            reply(cmd, OK, null);
        }
    }

    @Implementation
    protected static synchronized void QueryAppNewestVersion(int badgeid, String language) {
        JsonObject info = new JsonObject();
        info.addProperty("app_version", cloud.appVersion);
        info.addProperty("is_force", 0);
        reply(2027, OK, info);
    }

    // ---- Plans and history (issue 9): 3018, 3020 and the plans in 3022 ----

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

    /** The robot's global info: one devinfo entry with its plans (taskList). */
    @Implementation
    protected static synchronized void GetdeviceGlobalInfo(int deviceid) {
        Robot robot = robotOf(deviceid);
        if (robot == null) {
            reply(3022, user == null ? NOT_SIGNED_IN : BAD_PARAMETER, null);
            return;
        }
        JsonObject entry = new JsonObject();
        JsonArray taskList = new JsonArray();
        for (JsonObject plan : robot.plans.values()) {
            taskList.add(plan);
        }
        entry.add("taskList", taskList);
        JsonArray devinfo = new JsonArray();
        devinfo.add(entry);
        JsonObject info = new JsonObject();
        info.add("devinfo", devinfo);
        reply(3022, OK, info);
    }

    private static Robot robotOf(int devid) {
        Binding binding = user == null ? null : user.robots.get(devid);
        return binding == null ? null : binding.robot;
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
