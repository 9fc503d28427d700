/*
 * Receives connectivity-change broadcasts and asks WifiHelper for the current network type. Only
 * when the type differs from the last one seen does it push the type, SSID and IP to native code
 * through NativeCaller. The registered listener is told the type on every connectivity broadcast.
 */
package com.quadanex.cleanrobot.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quadanex.cleanrobot.util.WifiHelper;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.mivevo.log.Logger;

public class NetChangeBroadcast extends BroadcastReceiver {
    private static final String TAG = NetChangeBroadcast.class.getSimpleName();

    private OnNetStatusListener netStatusListener;
    /**
     * Starts at 0, the value WifiHelper returns for no network, so a first broadcast while offline
     * makes no native call.
     */
    private int lastNetType = 0;
    private WifiHelper netHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive -> action : " + action);
        if(TextUtils.equals(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
            if(netHelper == null) {
                // Created lazily from the first receiver context and then reused, so its cached
                // WifiInfo carries over between broadcasts.
                netHelper = new WifiHelper(context);
            }
            int curNetType = netHelper.getNetworkType();
            if(lastNetType != curNetType) {
                lastNetType = curNetType;
                // Arguments evaluate left to right, so getSsid refreshes the cached WifiInfo
                // before getIpAddress reads it.
                NativeCaller.SetNetStatus(lastNetType
                        , netHelper.getSsid(), WifiHelper.intToIp(netHelper.getIpAddress()));
                Logger.d(TAG, "SetNetStatus : " + lastNetType);
            }
            // Runs even when the type is unchanged.
            if(netStatusListener != null) {
                netStatusListener.onStatusChanged(lastNetType);
            }
        }
    }

    public void setNetStatusListener(OnNetStatusListener listener) {
        this.netStatusListener = listener;
    }

    public interface OnNetStatusListener {
        public void onStatusChanged(int currentStatus);
    }

}
