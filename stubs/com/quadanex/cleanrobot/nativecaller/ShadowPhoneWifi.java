/*
 * Builds on Robolectric's Wi-Fi shadow: scans never return null, and enabling a saved network with
 * attemptConnect reports the phone joined to it, with the SSID stripped of quotes and the
 * connectivity service showing Wi-Fi connected.
 */
package com.quadanex.cleanrobot.nativecaller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi (the device), a Robolectric shadow of WifiManager beside
 * ShadowNativeCaller, which puts the robots' hotspots in its scan: a scan finds no network until a
 * robot's hotspot shows; enabling a saved network with attemptConnect puts the phone on it.
 */
@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        WifiConfiguration network = getWifiConfiguration(netId);
        if (attemptConnect && network != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo joined = Shadow.extract(info);
            joined.setSSID(network.SSID.replace("\"", ""));
            joined.setNetworkId(netId);
            setConnectionInfo(info);
            ShadowConnectivityManager connectivity = Shadow.extract(
                    RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
            connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        return super.enableNetwork(netId, attemptConnect);
    }
}
