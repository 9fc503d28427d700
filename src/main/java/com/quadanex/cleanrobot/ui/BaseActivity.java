/*
 * Base screen for the app's activities: it forces portrait, sets the status bar colour and the
 * locale, wires the title bar, and restarts the app from the splash screen when
 * RobotApplication.appStatus is -1. The activity that most recently resumed registers itself with
 * BridgeService, which hands replies to onMessageReceived. That method routes JSON replies to
 * handleNetJsonMessage. The JSON path parses each reply into the shared response field and reacts
 * to session-ending results. It also reacts to device takeover and caches device settings in
 * preferences. Loading dialogs are shown on the UI thread and closed either by subclasses or by a
 * 10-second timeout on timeoutHandler.
 */
package com.quadanex.cleanrobot.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.device.ActivityConfigTip;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceConnect;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.device.ActivityWifiConfig;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.splash.ActivitySplash;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, BridgeService.MessageCallback {

    public final int msgWaitResponse = 12;
    /**
     * Sent to NetRequestManager's handler as an empty message with this what value whenever a
     * reply or binary data arrives or the screen pauses.
     */
    public final int msgCancelTimeout = 13;
    /**
     * Taken from the runtime subclass, so each log tag names the concrete screen, not
     * BaseActivity.
     */
    private final String className = getClass().getSimpleName();

    /**
     * Holds the application context, not the activity, so it is used for preferences, toasts and
     * intents but never as a dialog owner.
     */
    protected Context context;
    protected Dialog loadingDialog;
    /**
     * The most recently parsed JSON reply; each incoming message overwrites it, and it is null
     * after a parse failure.
     */
    public Response response;

    /**
     * Built on first use and then reused, so repeated takeover messages never stack several
     * dialogs.
     */
    private MessageDialog deviceCtrlDialog;
    private Thread workerThread;

    /**
     * Only what 0 is handled: it is queued 10000 ms ahead by showLoadingWithTimeout and cleared by
     * dismissLoadingDialog.
     */
    protected Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Reached only when no dismissLoadingDialog ran within the 10 seconds; that call
                // removes any other queued timeouts as well.
                case 0:

                    Logger.debug(className, "handleMessage : MSG_TIME_OUT");
                    timeoutHandler.removeMessages(0);
                    dismissLoadingDialog();
                    break;

                default:
                    break;
            }
        }
    };

    protected void initData() {
    }

    protected void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(className, "onCreate : " + getTaskId());
        // Called before super.onCreate, and has effect only on API 21 or later.
        setStatusBarColorCompat(this.getResources().getColor(R.color.theme_color));
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initBackButton finds title_back only if a layout holding it is already set by this
        // point; otherwise its null check silently skips wiring.
        initData();
        initBackButton();
        initView();

        // When appStatus is -1, the screen does not continue; protectApp restarts at the splash
        // screen and ends the process.
        if (RobotApplication.appStatus == -1) {
            protectApp();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.debug(className, "attachBaseContext");
        // Runs before onCreate, so every resource lookup of this activity resolves in the language
        // from LanguageUtils.getLanguage, whatever the system locale is.
        String lang = LanguageUtils.getLanguage(newBase);
        Locale targetLocale = new Locale(lang);
        Configuration configuration = newBase.getResources().getConfiguration();
        configuration.setLocale(targetLocale);
        Context context = newBase.createConfigurationContext(configuration);
        super.attachBaseContext(context);
    }

    protected void initBackButton() {
        ImageView titleBack = (ImageView) findViewById(R.id.title_back);
        if (titleBack != null) {
            titleBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected void setTitleById(int titleId) {
        setTitleText(getString(titleId));
    }

    protected void setTitleText(String title) {
        TextView titleName = (TextView) findViewById(R.id.title_name);
        if (titleName != null) {
            titleName.setText(title);
        }
    }

    protected void protectApp() {
        Logger.debug(className, "protectApp");
        // The splash intent is started before the process is killed, so the system relaunches the
        // app from the splash screen.
        Intent intent = new Intent(this, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        BaseActivity.this.finish();
        // Kills the app's own process, so any code after protectApp in the caller does not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void setStatusBarColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Both "devId" and "did" store AppCache.deviceId; "sessionId" holds the user token.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("uid", AppCache.uid);
        outState.putInt("devId", AppCache.deviceId);
        outState.putInt("did", AppCache.deviceId);
        outState.putString("alia", AppCache.alias);
        outState.putString("sessionId", AppCache.userToken);
        outState.putString("devsn", AppCache.devSn);
    }

    /**
     * 设置语言
     *
     * @param lang
     */
    public void setLanguage(String lang) {
        // Changes this activity's Resources in place; only "en" and "zh" are handled, and any
        // other code leaves the configuration as it is. lang must be non-null, since a switch on a
        // null String throws.
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        switch (lang) {
            case "en":
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                break;

            case "zh":
                config.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(config, dm);
                break;
        }
    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        switch (rspID) {
            case 0:
                handleNetJsonMessage(cmdID, jsonMsg);
                break;

            case 1:
                onBinaryData(cmdID, binaryMsg, msgLen);
                break;

            case 2:
                onStringData(cmdID, jsonMsg, binaryMsg, msgLen);
                break;
        }
    }

    /**
     * Called on whatever thread BridgeService uses, which is why UI work below goes through
     * runOnUiThread or NetRequestManager's handler. A reply passes through these steps in order:
     * early exits for command 1, the timeout check on result 1, timeout cancelling, the token
     * check, then the per-command switch.
     */
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        Gson gson = new Gson();
        try {
            // Gson returns null for null input, and a parse failure is logged and leaves null too.
            response = gson.fromJson(jsonMsg, Response.class);
        } catch (Exception e) {
            response = null;
            Logger.error(className, "NetJsonMessage Exception", e);
        }

        if (response != null) {
            Logger.info(className, "NetJsonMessage -> cmd : " + cmdID + ", mResponse : " + response.toString());
            // Result 11001 on command 1 pushes the cached uid and token back to the native layer;
            // processing then continues.
            if (cmdID == 1 && response.getResult() == 11001) {
                NativeCaller.SetUserInfo(AppCache.uid, AppCache.userToken);
            }

            // Command 1 with result 12006 for request_cmd 4401 or 4217 returns at once, so the
            // timeout is not cancelled and no handler below runs. The info object must carry
            // request_cmd here.
            if (cmdID == 1 &&
                    response.getResult() == 12006 &&
                    response.getInfo().get("request_cmd").getAsInt() == 4401) {
                return;
            }
            if (cmdID == 1 &&
                    response.getResult() == 12006 &&
                    response.getInfo().get("request_cmd").getAsInt() == 4217) {
                return;
            }

            // Result 10015 on command 1 wipes the stored user and the native session. The login
            // screen stops here. Other screens show the kick-out dialog and still fall through to
            // the checks below.
            if (cmdID == 1 && response.getResult() == 10015) {
                PrefUtil.putString(this, "user_info", "user", "");
                NativeCaller.ClearupDeviceInfo();
                NativeCaller.SetUserInfo(0, "");
                Logger.info(className, "UserKickout DisConnect 111");
                if (this instanceof ActivityLogin) {
                    return;
                }
                onUserKickout();
            }

            // Result 1 is only logged: no timeout is cancelled and the per-command switch is
            // skipped.
            if (response.getResult() == 1) {
                Logger.error(className, "request timeout");
            } else {
                // Command 3002 is the single reply that does not cancel the pending request
                // timeout.
                if (cmdID != 3002) {
                    NetRequestManager.getInstance().getHandler().sendEmptyMessage(msgCancelTimeout);
                } else {
                    Logger.warn(className, "jsonToResponse TIMEOUT rs_cmd = " + cmdID);
                }

                if (response.getResult() != 0) {
                    //token invalid
                    if (response.getResult() == 10007 || response.getResult() == 10019 ||
                            response.getResult() == 10006) {
                        onTokenExpired();
                    }
                }

                switch (cmdID) {
                    // Clears the stored user and native session the same way as result 10015 on
                    // command 1, but here the login screen is not excluded before onUserKickout,
                    // which itself skips it.
                    case 2018:
                        Logger.info(className, "UserKickOut");
                        PrefUtil.putString(this, "user_info", "user", "");
                        NativeCaller.ClearupDeviceInfo();
                        NativeCaller.SetUserInfo(0, "");
                        onUserKickout();
                        break;

                    case 2004:
                        Logger.info(className, "UserLogout");
                        // The reply is kept as it is now, since the field may hold a later one by
                        // the time the post runs on NetRequestManager's handler.
                        final Response logoutResponse = response;
                        NetRequestManager.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Result 0 logs out and goes to login; any other result only shows
                                // the failure toast.
                                if (logoutResponse.getResult() == 0) {
                                    logoutToLogin();
                                } else {
                                    ToastHelper.getInstance(context).show(getResources().getString(R.string.login_user_logout_failed));
                                }
                            }
                        });
                        break;

                    case 3990:
                        Logger.info(className, "DeviceTickOutUser");
                        NativeCaller.ClearupDeviceInfo();

                        // Login, device list, device connect, Wi-Fi config and config tip screens
                        // skip the dialog. The native device info is cleared on every screen.
                        if (!(this instanceof ActivityLogin) && !(this instanceof ActivityDeviceList) &&
                                !(this instanceof ActivityDeviceConnect) && !(this instanceof ActivityWifiConfig) &&
                                !(this instanceof ActivityConfigTip)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        showDeviceCtrlDialog();
                                    }
                                }
                            });
                        }
                        break;

                    // Device settings are cached only for result 0, read from response.getInfo().
                    case 3022:
                        Logger.error(className, "DeviceGlobalInfo");
                        if (response.getResult() == 0) {
                            handleGlobalInfo(response);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Subclasses that override this replace the timeout cancel unless they call super.
     */
    public void onBinaryData(int cmdID, byte[] binaryMsg, int msgLen) {
        NetRequestManager.getInstance().getHandler().sendEmptyMessage(msgCancelTimeout);
    }

    /**
     * Empty hook for rspID 2; subclasses override it to read string data.
     */
    public void onStringData(int cmdID, String jsonMsg, byte[] binaryMsg, int msgLen) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(className, "onResume");
        // Registers this screen as the single receiver, so the activity that resumed last gets all
        // messages. onPause does not unregister it.
        BridgeService.setMessageCallbackInterface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(className, "onPause");
        // Pausing cancels any pending request timeout so it does not fire on a screen that is no
        // longer in front.
        NetRequestManager.getInstance().getHandler().sendEmptyMessage(msgCancelTimeout);
    }

    @Override
    protected void onDestroy() {
        // Stops a still-running worker thread so it does not outlive the activity.
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            workerThread = null;
        }
        // Closing the dialog here keeps it from outliving its activity's window.
        dismissLoadingDialog();
        Logger.debug(className, "onDestroy");
        super.onDestroy();
    }

    // user be kicked out
    protected void onUserKickout() {
        // The login screen is skipped entirely; elsewhere the whole user_info preference file is
        // cleared, not just the user key.
        if (!(this instanceof ActivityLogin)) {
            PrefUtil.clear(context, "user_info");
            // The dialog is posted on NetRequestManager's handler and shown only if the screen is
            // not finishing.
            NetRequestManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(className, "you were kickout!!!");
                    if (!isFinishing()) {
                        showKickOutDialog();
                    }
                }
            });
        }
    }

    private void logoutToLogin() {
        // Clears the saved user and both native session values before leaving. The login screen
        // itself stays where it is, so a logout there only resets state.
        PrefUtil.putString(context, "user_info", "user", "");
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetUserInfo(0, "");
        if (!(this instanceof ActivityLogin)) {
            // CLEAR_TOP brings an existing login screen in the task to the front and closes the
            // screens above it, so back does not return into the old session.
            Intent intent = new Intent(context, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    // clean up the info when token expired
    public void onTokenExpired() {
        // AppCache is wiped before logoutToLogin, so uid, token and the current device are all
        // gone when login opens.
        AppCache.clear();
        logoutToLogin();
        NetRequestManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance(context).show(getResources().getString(R.string.login_user_expired));
            }
        });
    }

    /**
     * The first check already returns when devinfo is absent, so the second test always passes.
     */
    private void handleGlobalInfo(Response response) {
        if (response.getInfo().get("devinfo") == null) {
            Logger.error(className, "getGlobalInfo devinfo is null");
            return;
        }

        if (response.getInfo().get("devinfo") != null) {
            // Every element writes the same preference keys, so the last element read in full
            // wins. For two elements where the second lacks volume, the throw comes before any
            // put. The outer catch then ends the loop, and the stored values stay those of the
            // first element.
            JsonArray devinfo = response.getInfo().get("devinfo").getAsJsonArray();
            if (devinfo.size() > 0) {
                try {
                    for (JsonElement value : devinfo) {
                        // brokenEnable and quietEnable default to 1 when their keys are absent;
                        // quietEnable is read from is_open.
                        int brokenEnable = 1;
                        int quietEnable = 1;
                        JsonObject json = value.getAsJsonObject();
                        // voiceMode, volume, ecoMode, repeatClean, newVersion, packageSize,
                        // otaPackageVersion, systemVersion and remoteUrl are required. A missing
                        // one throws into the outer catch and skips the rest of the array.
                        int voiceMode = json.get("voiceMode").getAsInt();
                        if (json.get("brokenEnable") != null) {
                            brokenEnable = json.get("brokenEnable").getAsInt();
                        }
                        if (json.get("is_open") != null) {
                            quietEnable = json.get("is_open").getAsInt();
                        }
                        int volume = json.get("volume").getAsInt();
                        int ecoMode = json.get("ecoMode").getAsInt();
                        int repeatClean = json.get("repeatClean").getAsInt();
                        int newVersion = json.get("newVersion").getAsInt();
                        String packageSize = json.get("packageSize").getAsString();
                        String destVersion = json.get("otaPackageVersion").getAsString();
                        String systemVersion = json.get("systemVersion").getAsString();
                        String remoteUrl = json.get("remoteUrl").getAsString();

                        PrefUtil.putInt(context, "cleanRobot", "newVersion", newVersion);
                        PrefUtil.putInt(context, "cleanRobot", "voiceMode", voiceMode);
                        PrefUtil.putInt(context, "cleanRobot", "brokenEnable", brokenEnable);
                        PrefUtil.putInt(context, "cleanRobot", "quietEnable", quietEnable);
                        PrefUtil.putInt(context, "cleanRobot", "volume", volume);
                        PrefUtil.putInt(context, "cleanRobot", "ecoMode", ecoMode);
                        PrefUtil.putInt(context, "cleanRobot", "repeatClean", repeatClean);
                        PrefUtil.putString(context, "cleanRobot", "packageSize", packageSize);
                        PrefUtil.putString(context, "cleanRobot", "otaPackageVersion", destVersion);
                        PrefUtil.putString(context, "cleanRobot", "systemVersion", systemVersion);
                        PrefUtil.putString(context, "cleanRobot", "remoteUrl", remoteUrl);

                        String softVersion = PrefUtil.getString(context, "cleanRobot", "systemVersion");
                        Logger.info(className, "getGlobalInfo soft version :" + softVersion);
                        // CarpetTurbo and historymap_enable are optional as a pair. Both are read
                        // before either is stored, so if one is missing neither key is written,
                        // and the loop goes on.
                        try {
                            int carpetTurbo = json.get("CarpetTurbo").getAsInt();
                            int historyMapEnable = json.get("historymap_enable").getAsInt();
                            PrefUtil.putInt(context, "cleanRobot", "carpetTurboEnable", carpetTurbo);
                            PrefUtil.putInt(context, "cleanRobot", "historyMapEnable", historyMapEnable);

                        } catch (Exception e) {
                            Logger.error(className, "getGlobalInfo Exception", e);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(className, "getGlobalInfo Exception", e);
                }
            }
        }
    }

    private void showKickOutDialog() {
        // The dialog cannot be cancelled, so the OK button is the only way out, and it runs
        // logoutToLogin.
        new MessageDialog(this).build().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.login_kick_out))
                .setPositiveButton(getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutToLogin();
                    }
                }).setCancelable(false).show();
    }

    private void showDeviceCtrlDialog() {
        if (deviceCtrlDialog == null) {
            deviceCtrlDialog = new MessageDialog(this).build();
            deviceCtrlDialog.setCancelable(false);
            deviceCtrlDialog.setTitle(getString(R.string.note))
                    .setMessage(getString(R.string.device_ctrl))
                    .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.debug(className, "OnClickListener showDeviceCtrlDialog");
                            // Opens the device list with CLEAR_TOP, which closes the screens
                            // stacked above an existing device list.
                            Intent intent = new Intent(context, ActivityDeviceList.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
        }

        // Shown only when not already visible, so a second takeover message while it is open does
        // nothing.
        if (!deviceCtrlDialog.isShowing()) {
            deviceCtrlDialog.show();
        }
    }

    // set current device
    protected void setCurrentDevice(Device device) {
        // device must be non-null. Only these five fields change, and uid and userToken stay.
        Logger.debug(className, "setCurrentDevice -> device : " + device.toString());
        AppCache.deviceId = device.getDevid();
        AppCache.alias = device.getAlias();
        AppCache.version = device.getVersion();
        AppCache.devSn = device.getDevsn();
        AppCache.deviceType = device.getDeviceType();
    }

    protected void showLoadingWithTimeout() {
        // Queues the timeout first, so the 10-second window starts even before the posted dialog
        // appears. Two calls queue two timeouts, and one dismissLoadingDialog removes both.
        timeoutHandler.sendEmptyMessageDelayed(0, 10000L);
        showLoadingDialog();
    }

    protected void showLoadingDialog() {
        // Posted to the UI thread so network callbacks can call it from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Any earlier dialog is dismissed before the field is replaced, so at most one
                    // loading dialog is referenced and showing.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new Dialog(BaseActivity.this, R.style.CustomProgressDialog);
                    View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.loading, null);
                    ImageView loadingImage = (ImageView) view.findViewById(R.id.loading_image);
                    loadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_anim));
                    loadingDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // Not cancellable, so the back key cannot close it; only dismissLoadingDialog
                    // or the timeout can.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }
            }
        });
    }

    protected void dismissLoadingDialog() {
        Logger.debug(className, "dismissLoadingDialog");
        // The pending timeout is removed even if no dialog is showing. The reference is cleared
        // only when a showing dialog was dismissed, also while the screen finishes.
        timeoutHandler.removeMessages(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog already dismissed elsewhere is left referenced here, and
                // showLoadingDialog replaces it on its next call.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

}
