/*
 * Startup screen that, when it is the task root, waits for the native layer to report a network
 * connection and then routes the user. A non-empty cached user sends it to the device list, and no
 * network or no cached user sends it to login. The sleeps, the network wait and the routing all
 * run inside an Observable subscribed on the RxJava io scheduler.
 */
package com.quadanex.cleanrobot.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.WifiHelper;
import com.mivevo.log.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class ActivitySplash extends BaseActivity {

    private AlertDialog  progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appStatus is reset to 0 before super.onCreate runs.
        RobotApplication.appStatus = 0;
        super.onCreate(savedInstanceState);
        // When other activities already sit below it in the task, it finishes without loading a
        // layout or checking the login.
        if (!isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            checkNetworkAndLogin();
        }
    }

    private void checkNetworkAndLogin() {
        Observable.create(new ObservableOnSubscribe<String>(){
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                try {
                    // Fixed 500 ms delay before the network polling begins.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Logger.info("ActivitySplash", "sleep Exception : " + ex);
                }

                boolean isOk = waitForNetwork();
                if (!isOk) {
                    Logger.info("ActivitySplash", "NetWork error, start ActivityPasswordLogin");
                    gotoLoginActivity();
                } else {
                    autoLogin();
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * 等待网络连接，返回网络是否可用
     */
    private boolean waitForNetwork() {
        // Polls every 500 ms. The pre-increment means the 11th failed check, about 5.5 s in,
        // triggers one native status reset and a final check after another 500 ms.
        int retryCount = 0;
        WifiHelper wifiHelper = new WifiHelper(context);
        while (!NativeCaller.NetConnctStatus()) {
            //每隔0.5s检查一次网络是否连接
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (++retryCount > 10) {
                //超时后，重新设置一次网络状态
                NativeCaller.SetNetStatus(wifiHelper.getNetworkType(), wifiHelper.getSsid(), WifiHelper.intToIp(wifiHelper.getIpAddress()));
                //再次让工作循环sleep一次
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return NativeCaller.NetConnctStatus();
            }
        }
        Logger.info("ActivitySplash", "NetConnect status is true");
        return true;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // Dismisses only a dialog that is showing while the activity is not finishing;
            // otherwise the reference is kept.
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void autoLogin() {
        // 自动登录
        Logger.info("ActivitySplash", "startCheckLogin");
        String cacheUser = PrefUtil.getString(this, "user_info", "user");
        // Both an empty string and "{}" count as no cached user and lead to login.
        if (!TextUtils.isEmpty(cacheUser) && !cacheUser.equals("{}")) {
            Logger.info("ActivitySplash", "Auto Login cacheUser : " + cacheUser);
            // Parses the cached JSON with Gson, makes it the current user, then passes
            // AppCache.uid and AppCache.userToken to NativeCaller.SetUserInfo before opening the
            // device list.
            UserStore.User user = new Gson().fromJson(cacheUser, UserStore.User.class);
            UserStore.getInstance().changeUser(user);
            Logger.info("ActivitySplash", "SetUserInfo  : " + AppCache.uid + ", " + AppCache.userToken);
            NativeCaller.SetUserInfo(AppCache.uid, AppCache.userToken);
            gotoDeviceListActivity();
        } else {
            gotoLoginActivity();
        }
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(context, ActivityLogin.class);
        // CLEAR_TOP together with finish removes the splash screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void gotoDeviceListActivity() {
        Intent intent = new Intent(context, ActivityDeviceList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
