/*
 * Wraps ConnectivityManager and WifiManager. It reports the active network as 0 (none), 1 (wifi)
 * or 2 (mobile or other), reads the current SSID and IP, scans, and adds and enables open
 * networks. getSsid and getNetworkId refresh a cached WifiInfo that getIpAddress then reads.
 * getIpAddress therefore returns 0 until one of them has run.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.mivevo.log.Logger;

import java.util.List;

public class WifiHelper {
    private static final String TAG = WifiHelper.class.getSimpleName();

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Shared between calls, and only getSsid and getNetworkId assign it.
     */
    private WifiInfo wifiInfo;

    public WifiHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public String getSsid() {
        wifiInfo = wifiManager.getConnectionInfo();
        // Wifi disabled gives an empty SSID, and enabled without connection info gives the literal
        // text NULL.
        String ssid = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ?
                (wifiInfo == null ? "NULL" : wifiInfo.getSSID()) : "";
        // The system wraps UTF-8 SSIDs in quotes, e.g. "Home" becomes Home. The first and last
        // characters are cut whenever any quote appears.
        if (ssid.contains("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1).trim();
        }
        // The placeholder the system reports when no SSID is available maps to an empty string.
        return TextUtils.equals(ssid, "<unknown ssid>") ? "" : ssid;
    }

    public int getIpAddress() {
        return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
    }

    /**
     * The int holds the address lowest byte first, e.g. 0x0100A8C0 gives 192.168.0.1. Masking the
     * top byte after the shift drops sign extension.
     */
    public static String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    public int getNetworkType() {
        NetworkInfo networkInfo;
        // From Android M the active Network is looked up and its NetworkInfo fetched, and earlier
        // versions use getActiveNetworkInfo. Either way, a missing or disconnected network returns
        // 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if(network != null) {
                Logger.d(TAG, "network : " + network.toString());
                networkInfo = connectivityManager.getNetworkInfo(network);
            } else {
                Logger.d(TAG, "network is null !");
                networkInfo = null;
            }
        } else {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if(networkInfo == null) {
            Logger.d(TAG, "networkInfo is null !");
            return 0;
        } else {
            Logger.d(TAG, "networkInfo : " + networkInfo.toString());
        }
        NetworkInfo.State state = networkInfo.getState();
        if(!networkInfo.isConnected()) {
            Logger.d(TAG, "Network state = " + state);
            return 0;
        }
        int type = networkInfo.getType();
        Logger.d(TAG, "networkInfo.getType() : " + type);
        return convertNetworkType(type);
    }

    // 0: no network, 1: wifi, 2: mobile or other
    private int convertNetworkType(int networkType) {
        switch (networkType) {
            case -1:
                return 0;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            // The SSID check calls getSsid, which also refreshes the cached WifiInfo.
            case ConnectivityManager.TYPE_VPN:
                // a VPN counts as wifi only while an SSID is known
                return TextUtils.isEmpty(getSsid()) ? 2 : 1;
            default:
                return 2;
        }
    }

    /**
     * Results arrive asynchronously, so getScanResults may still return a list from an earlier
     * scan.
     */
    public void startScan() {
        Logger.d(TAG, "startScan");
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        Logger.d(TAG, "getScanResult : " + scanResults);
        return scanResults;
    }

    public int getNetworkId() {
        wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo == null ? -1 : wifiInfo.getNetworkId();
    }

    /**
     * Enables the network with disableOthers set to true. Returns only whether enabling succeeded,
     * and false if anything throws.
     */
    public boolean addNetwork(WifiConfiguration config) {
        boolean isEnabled = false;
        try {
            int id = wifiManager.addNetwork(config);
            Logger.d(TAG, "addNetwork Id : " + id);
            // When adding fails, the id of an already configured network with the same SSID is
            // used. If none matches, -1 goes to enableNetwork.
            if (id == -1) {
                id = findNetworkId(config.SSID);
                Logger.d(TAG, "getAddedNetWorkId Id : " + id);
            }
            boolean isSave = wifiManager.saveConfiguration();
            Logger.d(TAG, "saveConfiguration save : " + isSave);
            isEnabled = wifiManager.enableNetwork(id, true);
            Logger.d(TAG, "enableNetwork enable : " + isEnabled);
        } catch (Exception e) {
            Logger.e(TAG, "addNetwork Exception : ", e);
        }
        return isEnabled;
    }

    /**
     * Matches config.SSID exactly, so ssid must carry the same quotes the system stores, as
     * createWifiConfig adds.
     */
    private int findNetworkId(String ssid) {
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null && !configList.isEmpty()) {
            for(WifiConfiguration config : configList) {
                if (TextUtils.equals(config.SSID, ssid))
                    return config.networkId;
            }
        }
        return -1;
    }

    public void enableNetworkById(int networkId) {
        try {
            boolean isEnabled = wifiManager.enableNetwork(networkId, true);
            Logger.d(TAG, "enableNetwork enable : " + isEnabled);
        } catch (Exception e) {
            Logger.e(TAG, "enableNetworkId Exception:", e);
        }
    }

    /**
     * Builds an open-network config: every allowed set is cleared, the SSID is wrapped in quotes
     * and key management is NONE.
     */
    public WifiConfiguration createWifiConfig(String networkSsid) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + networkSsid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // for SDK < 26
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            config.wepKeys[0] = "\"\"";
            config.wepTxKeyIndex = 0;
        }
        return config;
    }

    /**
     * Calls setWifiEnabled only when the requested state differs from the current one.
     */
    public void setWifiEnabled(boolean isEnabled) {
        if(isEnabled && !wifiManager.isWifiEnabled()) {
            Logger.d(TAG, "setWifiEnabled true");
            wifiManager.setWifiEnabled(true);
        } else if (!isEnabled && wifiManager.isWifiEnabled()) {
            Logger.d(TAG, "setWifiEnabled false");
            wifiManager.setWifiEnabled(false);
        }
    }

}
