/*
 * Collects the Wi-Fi name and password that a device should join and passes them, with the phone's
 * local IP, to ActivityDeviceConnect. On API 23 and above it first needs coarse location
 * permission and GPS turned on. It loops through the permission request, app settings and location
 * settings via onRequestPermissionsResult and onActivityResult until both hold, or the user
 * cancels and the screen finishes. A connectivity receiver is registered in initView and removed
 * in onDestroy, and it drives onStatusChanged, which switches between the password form and a
 * prompt to open Wi-Fi settings. updateWifiInfo fills in the SSID and restores the saved password
 * when the network matches the one last used.
 */
package com.quadanex.cleanrobot.ui.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.util.WifiHelper;
import com.mivevo.log.Logger;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own click and network-status listener; the connect button's label doubles as the
 * mode that onClick reads.
 */
public class ActivityWifiConfig extends BaseActivity implements NetChangeBroadcast.OnNetStatusListener {
    /**
     * Holds a single permission; index 0 is used both for the check and to match the permission
     * result.
     */
    private final static String[] locationPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
    private RelativeLayout editLayout, disconnectLayout;
    private Button connectButton;
    private ImageView moreImage;
    private TextView ssidText;
    private EditText passwordEdit;
    /**
     * Raw address from WifiInfo; localIp holds WifiHelper.intToIp of it for the connect screen.
     */
    private int ipAddress;
    private String localIp;
    private NetChangeBroadcast netChangeReceiver;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_wifi_config);
        setTitleById(R.string.device_config_network);
        editLayout = (RelativeLayout) findViewById(R.id.wifi_config_edit_layout);
        disconnectLayout = (RelativeLayout) findViewById(R.id.wifi_config_disconnect_layout);
        ssidText = (TextView) findViewById(R.id.reset_original_password_edit);
        passwordEdit = (EditText) findViewById(R.id.wifi_config_password_edit);
        moreImage = (ImageView) findViewById(R.id.wifi_config_more_image);
        connectButton = (Button) findViewById(R.id.wifi_config_button);
        checkLocationPermission();
    }

    /**
     * Below API 23 neither the permission nor GPS is checked. Request code 1 ties the request to
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this, locationPermissions[0]);
            if (permission == PackageManager.PERMISSION_DENIED) { // 动态请求权限
                ActivityCompat.requestPermissions(this, locationPermissions, 1);
            } else {
                checkGps();
            }
        }
    }

    @Override
    public void onStatusChanged(int netType) {
        Logger.debug("ActivityWifiConfig", "onNetChange netType : " + netType);
        switch (netType) {
            // Only a Wi-Fi type shows the form; every other type shows the disconnected layout and
            // turns the button into a settings shortcut.
            case ConnectivityManager.TYPE_WIFI:
                editLayout.setVisibility(View.VISIBLE);
                disconnectLayout.setVisibility(View.GONE);
                // onClick compares against this exact label to choose between connecting and
                // opening settings.
                connectButton.setText(getString(R.string.deivce_connect_wifi));
                updateWifiInfo();
                break;
            default:
                editLayout.setVisibility(View.INVISIBLE);
                disconnectLayout.setVisibility(View.VISIBLE);
                connectButton.setText(getString(R.string.device_wifi_settings));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWifiInfo();
    }

    @Override
    protected void initView() {
        connectButton.setOnClickListener(this);
        moreImage.setOnClickListener(this);
        registerNetReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_config_button:
                // The mode comes from the button text set in onStatusChanged; before any status
                // arrives, the layout's initial text decides.
                if (TextUtils.equals(getString(R.string.deivce_connect_wifi), connectButton.getText().toString())) {
                    connectDevice();
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case R.id.wifi_config_more_image:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    private void checkGps() {
        if (!isGpsEnabled()) {
            showGpsDialog();
        }
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so network-based location alone reads as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 去开启GPS！
     */
    private void showGpsDialog() {
        new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_enable_gps))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.device_go_to_set), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 2 makes onActivityResult check GPS again on return, so the
                        // dialog reappears until GPS is on.
                        startActivityForResult(intent, 2);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    private void updateWifiInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Fields change only while Wi-Fi is connected; otherwise the previous SSID and
            // password stay. A null NetworkInfo throws and is logged by the catch.
            if (wifiNetInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    WifiHelper wifiHelper = new WifiHelper(context);
                    ipAddress = wifiInfo.getIpAddress();
                    localIp = WifiHelper.intToIp(ipAddress);
                    String ssid = wifiHelper.getSsid();
                    Logger.debug("ActivityWifiConfig", "config ssid = " + ssid + " sLocalIp = " + localIp);
                    ssidText.setText(ssid);
                    String preSsid = PrefUtil.getString(context, "appConfigue", "ssid");
                    String prePassword = PrefUtil.getString(context, "appConfigue", "password");
                    // The saved password is restored only for the same SSID, with the cursor at
                    // its end; any other network clears the field.
                    if (preSsid != null && preSsid.equals(ssid)) { // WIFI是否变化
                        passwordEdit.setText(prePassword);
                        passwordEdit.setSelection(prePassword.length());
                    } else {
                        passwordEdit.setText("");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("ActivityWifiConfig", "updateWifiInfo : ", e);
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        String ssid = ssidText.getText().toString();
        // The password is trimmed before it is saved and sent; the SSID is not.
        String password = passwordEdit.getText().toString().trim();
        // An empty SSID does nothing. Otherwise the pair is saved before validation, so even
        // rejected values are restored next time.
        if (!TextUtils.isEmpty(ssid)) {
            PrefUtil.putString(context, "appConfigue", "ssid", ssid);
            PrefUtil.putString(context, "appConfigue", "password", password);
            if (containsChinese(ssid) || containsChinese(password)) {
                ToastHelper.getInstance(context).show(getString(R.string.device_chiese_wifi_name));
            } else {
                Intent intent = new Intent(this, ActivityDeviceConnect.class);
                intent.putExtra("ssid", ssid);
                intent.putExtra("password", password);
                // Carries the dotted address captured by updateWifiInfo; it stays null if Wi-Fi
                // info was never read.
                intent.putExtra("sLocalIp", localIp);
                startActivity(intent);
            }
        }
    }

    /**
     * 检查字符串是否包含中文字符
     */
    public static boolean containsChinese(String str) {
        // An empty string returns false at once. Otherwise find() succeeds if any character falls
        // in U+4E00 to U+9FA5, so one such ideograph anywhere is enough.
        if(str.isEmpty()) {
            return false;
        }
        String regEx = "[\\u4e00-\\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shown when location permission is denied; OK leads to this app's settings page and cancel
     * finishes the screen.
     */
    private void showPermissionDialog() {
        new MessageDialog(this)
                .build().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_location_permission))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * 打开系统应用权限界面
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            // Request code 1 makes onActivityResult run the permission check again on return.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Logger.warn("ActivityWifiConfig", "startPermissionsActivity Exception : " + e);
        }
    }

    private void registerNetReceiver() {
        // Created once and reused; the listener is set before registering so broadcasts reach
        // onStatusChanged.
        if (null == netChangeReceiver) {
            netChangeReceiver = new NetChangeBroadcast();
        }
        netChangeReceiver.setNetStatusListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netChangeReceiver, filter); // 注册广播
    }

    private void unregisterNetReceiver() {
        if (null != netChangeReceiver) {
            // The listener is cleared first so no callback reaches this activity after it goes
            // away; an IllegalArgumentException for an unregistered receiver is only logged.
            netChangeReceiver.setNetStatusListener(null);
            try {
                unregisterReceiver(netChangeReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error("ActivityWifiConfig", "unregisterReceiver Exception", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes match openAppSettings (1) and showGpsDialog (2); each re-runs the matching check
        // after the user returns.
        switch (requestCode) {
            case 1: // 应用信息界面回来
                checkLocationPermission();
                break;
            case 2: // 系统设置界面回来
                checkGps();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("ActivityWifiConfig", "onRequest -> requestCode : " + requestCode
                + ", permissions : " + Arrays.toString(permissions) + ", grantResults : " + Arrays.toString(grantResults));
        if (requestCode == 1) { // 位置权限
            // Acts only on a non-empty result for the location permission; any other or empty
            // result is ignored.
            if (permissions.length > 0 && grantResults.length > 0
                    && TextUtils.equals(permissions[0], locationPermissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog();
                } else {
                    checkGps();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the receiver does not outlive the activity.
        unregisterNetReceiver();
        super.onDestroy();
    }
}
