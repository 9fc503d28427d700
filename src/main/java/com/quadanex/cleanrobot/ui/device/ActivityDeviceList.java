/*
 * Shows the account's devices as pages in a ViewPager with one indicator dot per device, or an
 * empty-state layout when there are none. On creation it shows a loading dialog, arms a ten-second
 * timeout (handler message 3) and starts loadDeviceList. loadDeviceList re-posts message 2 every
 * 500 ms until the native layer reports online, then requests the list (command 2012), queries the
 * newest app version and shows any cached list. Server replies arrive in handleNetJsonMessage.
 * List replies are parsed, written to the file cache and passed to updateDeviceList, which keeps
 * the adapter's list and BridgeService.sDevices in step and picks the default device. Delete
 * (2014) replies lead to a fresh list request, and a zero-result 2027 reply leads to the version
 * check.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.DevicePagerAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.home.ActivityHome;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.user.ActivityMenu;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.util.VersionUtil;
import com.mivevo.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener: initView registers this activity on every button and image, and
 * onClick dispatches on the view id.
 */
public class ActivityDeviceList extends BaseActivity {
    private RelativeLayout noDeviceLayout;
    private RelativeLayout deviceListLayout;
    private LinearLayout pointLayout;
    private Button addButton, enterButton;
    private ViewPager viewPager;
    /**
     * The same list object is given to deviceAdapter, so it is cleared and refilled in place
     * rather than replaced; the pager sees changes only after notifyDataSetChanged.
     */
    private ArrayList<Device> devices;
    private List<ImageView> pointViews;
    private DevicePagerAdapter deviceAdapter;
    private TextView deviceNameTitle, deviceNameText, refreshText;
    private ImageView userImage, deleteImage, addImage, helpImage;
    /**
     * Device id passed with the last home-screen launch from this instance; -1 means none yet.
     */
    private int enteredDeviceId = -1;
    /**
     * Message what 1 carries a new-version notice, with arg1 == 1 meaning a forced update; what 2
     * retries loadDeviceList; what 3 is the loading timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 1) {
                        showForceUpdateDialog();
                    } else {
                        showUpdateDialog();
                    }
                    break;
                case 2:
                    loadDeviceList();
                    break;
                case 3:
                    // Cancels any pending online retry, so polling stops once the ten-second
                    // timeout fires.
                    handler.removeMessages(2);
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingDialog();
        // If no list reply arrives within 10 000 ms, message 3 closes the dialog; the 2012 reply
        // removes this message instead.
        handler.sendEmptyMessageDelayed(3, 10 * 1000);
        loadDeviceList();
    }

    @Override
    protected void initData() {
        setContentView(R.layout.activity_device_list);
        noDeviceLayout = (RelativeLayout) findViewById(R.id.device_list_none_layout);
        deviceListLayout = (RelativeLayout) findViewById(R.id.device_list_layout);
        pointLayout = (LinearLayout) findViewById(R.id.device_list_point_layout);
        deviceNameTitle = (TextView) findViewById(R.id.device_list_name);
        userImage = (ImageView) findViewById(R.id.device_list_user);
        deleteImage = (ImageView) findViewById(R.id.device_list_delete);
        addImage = (ImageView) findViewById(R.id.device_list_add);
        helpImage = (ImageView) findViewById(R.id.device_list_help);
        addButton = (Button) findViewById(R.id.device_list_add_button);
        deviceNameText = (TextView) findViewById(R.id.device_list_name_text);
        enterButton = (Button) findViewById(R.id.device_list_enter_button);
        viewPager = (ViewPager) findViewById(R.id.device_list_view_pager);
        refreshText = (TextView) findViewById(R.id.device_list_refresh_text);
        pointViews = new ArrayList<>();
        devices = new ArrayList<>();
        // Seeds the pager from the shared static list, so devices already known before this screen
        // opened appear at once.
        devices.addAll(BridgeService.sDevices);
        deviceAdapter = new DevicePagerAdapter(this, devices);
        viewPager.setAdapter(deviceAdapter);
        refreshText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        refreshText.getPaint().setAntiAlias(true);//抗锯齿
        // Must run after the views are found and devices is filled, because it reads both.
        refreshEmptyState();
    }

    /**
     * 网络在线后请求设备列表，并先显示本地缓存的设备列表
     */
    private void loadDeviceList() {
        // Not online yet: poll again in 500 ms through message 2. This repeats until online or
        // until message 3 removes the pending retry.
        if(!NativeCaller.NetOnlinetStatus()){
            handler.sendEmptyMessageDelayed(2, 500);
        }
        else {
            Logger.info("ActivityDeviceList", "NetOnlineStatus : " + NativeCaller.NetOnlinetStatus());
            //获取设备列表
            requestDeviceList(context);
            NativeCaller.QueryAppNewestVersion(Integer.parseInt(ServerConfig.productId), LanguageUtils.getLanguage(context));
            try {
                // Shows the list cached from an earlier reply while the request is in flight; any
                // exception from reading or casting is only logged and the current list stays as
                // it is.
                ArrayList<Device> devices = (ArrayList<Device>) FileCacheUtil.readObject(context, "deviceList");
                updateDeviceList(devices);
            } catch (Exception e) {
                Logger.error("ActivityDeviceList", "derializeObject Exception", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCache.shouldRefresh = false;
        // A forced-update flag stored by checkNewVersion persists in preferences, so while it is 1
        // the blocking dialog reappears on every resume.
        int isForce = PrefUtil.getInt(context, "cleanRobot", "is_force", 0);
        if (isForce == 1) {
            showForceUpdateDialog();
        }
    }

    @Override
    protected void initView() {
        userImage.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        addImage.setOnClickListener(this);
        helpImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Ignores a position beyond the current list size.
                if (position < devices.size()) {
                    Device device = devices.get(position);
                    setCurrentDevice(device); // 刷新当前选中的设备
                    // Re-reads AppCache.alias and AppCache.deviceId for the name text and the
                    // selected dot.
                    refreshEmptyState();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.device_list_user:
                intent = new Intent(context, ActivityMenu.class);
                // Request code 1; onActivityResult does not check the request code and acts on the
                // result code alone.
                startActivityForResult(intent, 1);
                break;
            case R.id.device_list_delete:
                showDeleteDialog();
                break;
            case R.id.device_list_add:
            case R.id.device_list_add_button:
                intent = new Intent(context, ActivityConfigTip.class);
                startActivity(intent);
                break;
            case R.id.device_list_help:
                intent = new Intent(context, ActivityConfigHelp.class);
                startActivity(intent);
                break;
            case R.id.device_list_refresh_text:
                // Manual refresh; the reply takes the same 2012 path, which also dismisses the
                // loading dialog.
                requestDeviceList(this);
                break;
            case R.id.device_list_enter_button:
                intent = new Intent(context, ActivityHome.class);
                // FirstStartDevice is set only when the selected device differs from the one last
                // entered; enteredDeviceId starts at -1, so the first entry carries it unless the
                // current id is also -1.
                if (enteredDeviceId != AppCache.deviceId) {
                    enteredDeviceId = AppCache.deviceId;
                    intent.putExtra("FirstStartDevice", true);
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * Deletes the device in AppCache.deviceId with command 2014, but only after the user confirms;
     * the reply goes to onDeviceDeleted.
     */
    private void showDeleteDialog() {
        new MessageDialog(this).build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_delete_tip))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> params = NetRequestManager.getInstance().resetParams();
                        // The only parameter is the device id as a decimal string.
                        params.add(AppCache.deviceId + "");
                        NetRequestManager.getInstance().sendRequest(ActivityDeviceList.this, 2014, params);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        // No response object means nothing to dispatch.
        if (response == null) {
            return;
        }
        switch (cmdID) {
            case 2027:
                // Only a zero result leads to the version check, and checkNewVersion tests the
                // result again.
                if (response.getResult() == 0) {
                    // 检测服务器是否有新版本
                    checkNewVersion();
                }
                break;
            case 2012:
                syncDeviceList();
                // A reply has arrived, so the timeout is cancelled and the dialog closed whatever
                // the result code was.
                handler.removeMessages(3);
                dismissLoadingDialog();
                break;
            case 2014:
                onDeviceDeleted();
                break;
        }
    }

    /**
     * 获取设备列表
     */
    private void requestDeviceList(Context context) {
        Logger.debug("ActivityDeviceList", "getDeviceList");
        List<String> params = NetRequestManager.getInstance().resetParams();
        // The single parameter is ServerConfig.maxRetries as a string.
        params.add(ServerConfig.maxRetries + "");
        NetRequestManager.getInstance().sendRequest(context, 2012, params);
    }


    /**
     * Acts only on a zero result. It turns each devlist entry into a Device with Gson, and a parse
     * error keeps the devices parsed before it. The list, even when empty, overwrites the file
     * cache and the display, so a reply without devlist shows the empty state.
     */
    protected void syncDeviceList() {
        Logger.debug("ActivityDeviceList", "syncDeviceList");
        if (response.getResult() == 0) {
            ArrayList<Device> devices = new ArrayList<>();
            try {
                JsonArray jArr = response.getInfo().getAsJsonArray("devlist");
                if (jArr != null) {
                    for (JsonElement json : jArr) {
                        JsonObject deviceObj = json.getAsJsonObject();
                        Device device = new Gson().fromJson(deviceObj, Device.class);
                        devices.add(device);
                    }
                }
            } catch (Exception e) {
                Logger.error("ActivityDeviceList", "syncDeviceList Exception :", e);
            }
            FileCacheUtil.writeObject(devices, context, "deviceList");
            updateDeviceList(devices);
        }
    }

    private void updateDeviceList(final ArrayList<Device> deviceList) {
        // Posted to the UI thread because it touches views and the adapter, and callers include
        // network reply handlers. Example: for three devices all with defaultID 0, the first gets
        // defaultID 1 and becomes current, and the pager then lands on index 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared static list and the adapter's list are refilled in place, so every
                // holder of these references sees the new contents.
                BridgeService.sDevices.clear();
                BridgeService.sDevices.addAll(deviceList);
                devices.clear();
                devices.addAll(deviceList);
                boolean hasDefaultDevice = false;
                if (null != deviceList && deviceList.size() > 0) {
                    for (Device device : devices) {
                        applyDeviceImage(device); // 分配设备ICON
                        if (device.getDefaultID() == 1) {
                            hasDefaultDevice = true;
                            setCurrentDevice(device);
                        }
                    }
                    if (!hasDefaultDevice) { // 没有默认设备，设置第一个默认
                        Device device = devices.get(0);
                        device.setDefaultID(1);
                        setCurrentDevice(device);
                    }
                }
                // Empty state and dots are refreshed before the adapter is notified; the pager
                // then jumps, without animation, to the first device whose defaultID is 1.
                refreshEmptyState();
                deviceAdapter.notifyDataSetChanged();
                // 定位设备列表到默认设备
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    if (device.getDefaultID() == 1) {
                        viewPager.setCurrentItem(i, false);
                        break;
                    }
                }
            }
        });
    }

    // 分配设备图片（目前统一使用默认图片）
    private void applyDeviceImage(Device device) {
        device.getDeviceType();
        device.setImageRes(R.drawable.device_list_device_default);
    }

    /**
     * 刷新列表状态（有设备/无设备）
     */
    private void refreshEmptyState() {
        // With devices present, the name comes from AppCache.alias and the dots are
        // rebuilt.
        if (devices.size() <= 0) {
            // Empty list: only the no-device layout and the help icon stay visible, and the title
            // asks the user to add a device.
            deviceNameTitle.setText(getString(R.string.device_add));
            noDeviceLayout.setVisibility(View.VISIBLE);
            helpImage.setVisibility(View.VISIBLE);
            deviceListLayout.setVisibility(View.GONE);
            deleteImage.setVisibility(View.GONE);
            addImage.setVisibility(View.GONE);
        } else {
            deviceNameTitle.setText(getString(R.string.device_list));
            noDeviceLayout.setVisibility(View.GONE);
            helpImage.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.VISIBLE);
            deleteImage.setVisibility(View.VISIBLE);
            addImage.setVisibility(View.VISIBLE);
            deviceNameText.setText(AppCache.alias);
            refreshPoints();
        }
    }

    /**
     * 刷新设备指示点，当前设备显示为选中
     */
    public void refreshPoints() {
        // Rebuilds every dot on each call. A dot is shown selected only when its device id equals
        // AppCache.deviceId; if none matches, no dot is selected.
        pointLayout.removeAllViews();
        pointViews.clear();
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            ImageView pointView = new ImageView(this);
            // Each dot is a square of device_list_point_size with device_list_layout_margin on its
            // left and right.
            int width = getResources().getDimensionPixelSize(R.dimen.device_list_point_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.device_list_layout_margin);
            ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(width, width);
            pointView.setLayoutParams(ivParams);
            pointViews.add(pointView);
            if (AppCache.deviceId == devices.get(i).getDevid()) {
                pointView.setBackgroundResource(R.drawable.shape_tip_selected);
            } else {
                pointView.setBackgroundResource(R.drawable.shape_tip_no_selected);
            }
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(width, width));
            lParams.leftMargin = margin;
            lParams.rightMargin = margin;
            pointLayout.addView(pointView, lParams);
        }
    }


    /**
     * 检查服务器版本（判断是否需要更新）
     */
    private void checkNewVersion() {
        try {
            if (response.getResult() == 0) {
                // A missing app_version or is_force field throws, the catch swallows it, and the
                // stored flag stays unchanged.
                String appVersion = response.getInfo().get("app_version").getAsString();
                int isForce = response.getInfo().get("is_force").getAsInt();
                if (!appVersion.isEmpty()) {
                    String currentVersionName = VersionUtil.getAppVersionName(context);
                    Logger.debug("ActivityDeviceList",
                            "getNewVersionInfo -> currentVersion : " + currentVersionName + ", appVersion : " + appVersion);
                    // A positive result means the server version is newer; an equal or older
                    // version clears the stored force flag.
                    int result = VersionUtil.compareVersion(appVersion, currentVersionName);
                    if (result > 0) { // 新版本可用
                        // The dialog is raised through the handler with isForce in arg1. Storing
                        // the flag lets onResume show a forced dialog again later.
                        handler.sendMessage(handler.obtainMessage(1, isForce, 0));
                        PrefUtil.putInt(context, "cleanRobot", "is_force", isForce);
                    } else {
                        PrefUtil.setInt(context, "cleanRobot", "is_force", 0);
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("ActivityDeviceList", "");
        }
    }

    /**
     * 设备删除完成后，重新获取设备列表
     */
    private void onDeviceDeleted() {
        // Either outcome re-requests the list so the pager matches the server; a failure also
        // shows a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    requestDeviceList(ActivityDeviceList.this);
                } else {
                    ToastHelper.getInstance(context).show(getString(R.string.delete_failed));
                    requestDeviceList(ActivityDeviceList.this);
                }
            }
        });
    }

    /**
     * A dismissible prompt; OK opens a web page for this package name through an ACTION_VIEW
     * intent.
     */
    private void showUpdateDialog() {
        new MessageDialog(this)
                .build().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_has_new_version))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=" + getPackageName());
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Not cancelable, so the only action offered is OK, which opens the same page; onResume shows
     * it again while is_force is 1.
     */
    private void showForceUpdateDialog() {
        new MessageDialog(this)
                .build().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_has_new_version))
                .setCancelable(false)
                .setPositiveButtonDismiss(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=" + getPackageName());
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                }, false)
                .show();
    }

    /**
     * Clears the stored user, resets native user info to 0 and an empty string, then opens the
     * login screen with CLEAR_TOP and finishes this one.
     */
    private void logout() {
        PrefUtil.putString(context, "user_info", "user", "");
        NativeCaller.SetUserInfo(0, "");
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } catch (Exception e) {
            Logger.error("ActivityDeviceList", "startActivity CATEGORY_HOME", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("ActivityDeviceList", "onActivityResult -> requestCode : " + requestCode + ", resultCode : " + resultCode);
        // RESULT_OK rebuilds the activity, which reruns the load sequence in onCreate; result code
        // 1 logs out.
        if (resultCode == RESULT_OK) {
            recreate();
        } else if (resultCode == 1) { // 退出账号
            logout();
        }
    }

}
