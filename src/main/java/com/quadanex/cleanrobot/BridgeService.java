/*
 * A started service whose onCreate first registers itself with NativeCaller as the callback
 * target, then starts the native network layer with the chosen host and reports the current
 * network. The native side calls CallBackMessage and CallBackApConfig, which forward to whichever
 * static callback was set most recently. When no callback is set, the message is dropped. Each
 * setter replaces the previous receiver, so only one receiver gets each reply.
 */
package com.quadanex.cleanrobot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.VersionUtil;
import com.quadanex.cleanrobot.util.WifiHelper;

import java.util.ArrayList;

/**
 * The object the NetworkJni library calls back (it is handed over with SetCallbackContext). Every
 * reply goes to the registered MessageCallback, the resumed screen; hotspot provisioning replies go
 * to the ApConfigCallback.
 */
public class BridgeService extends Service {

    public static ArrayList<Device> sDevices = new ArrayList<>();

    /**
     * Static fields hold one slot each, shared by the native caller and the screens; setting null
     * stops delivery.
     */
    private static MessageCallback messageCallback;
    private static ApConfigCallback apConfigCallback;

    public interface MessageCallback {
        void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen);
    }

    public interface ApConfigCallback {
        void onApConfigMessage(int rs_cmd, String data);
    }

    public static void setMessageCallbackInterface(MessageCallback callback) {
        messageCallback = callback;
    }

    public static void setApConfigCallbackInterface(ApConfigCallback callback) {
        apConfigCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so the callback target exists before the network layer is started.
        NativeCaller.SetCallbackContext(this);
        // The server picked in About, else the first one; upgrades come from the same host.
        String host = PrefUtil.getString(this, "appConfigue", "serverUrl");
        if (host.isEmpty()) {
            host = ServerConfig.hosts[0];
        }
        // Port 443 is fixed, the debug flag is passed as 1 or 0, and the same host is passed
        // twice.
        NativeCaller.NetworkInit(host, 443, ServerConfig.productId, ServerConfig.isDebug ? 1 : 0, true, "", host,
                VersionUtil.getAppVersionName(this));
        WifiHelper wifiHelper = new WifiHelper(this);
        NativeCaller.SetNetStatus(wifiHelper.getNetworkType(), wifiHelper.getSsid(),
                WifiHelper.intToIp(wifiHelper.getIpAddress()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only as a started service.
        return null;
    }

    /** Called by the native library with a reply: rspID 0 JSON, 1 binary, 2 string data. */
    public void CallBackMessage(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        // The field is read once into a local, so a concurrent setter cannot null it between the
        // check and the call.
        MessageCallback callback = messageCallback;
        if (callback != null) {
            callback.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
        }
    }

    /** Called by the native library when the robot answered ApModeConnect (data is its serial). */
    public void CallBackApConfig(int rs_cmd, String data) {
        // The same single read into a local as in CallBackMessage.
        ApConfigCallback callback = apConfigCallback;
        if (callback != null) {
            callback.onApConfigMessage(rs_cmd, data);
        }
    }
}
