/*
 * Provisions a cleaning robot over its own Wi-Fi hotspot and then binds it to the signed-in user.
 * On start, a background scan looks for SSIDs that begin with the model prefix. One match is
 * joined directly, several are offered in a list dialog, and none leads to a search-failure
 * dialog. Once the phone is on the hotspot, startApConfig hands the intent's ssid and password to
 * the native layer and starts a 60-second progress animation. The serial reported back through
 * BridgeService starts a polling loop that looks up, selects and finally adds the device. The
 * server's replies arrive in onMessageReceived, and the successful add saves the device and
 * finishes the animation. Flags such as addingDevice, deviceIdFound and deviceAdded are shared
 * between the io-thread loops and the UI-thread handlers.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.dialog.WifiListDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.WifiHelper;
import com.quadanex.cleanrobot.views.CircleProgressBar;
import com.mivevo.log.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivityDeviceConnect extends BaseActivity implements BridgeService.ApConfigCallback {

    private static final String TAG = "ActivityDeviceConnect";

    private RelativeLayout searchLayout;
    private RelativeLayout progressLayout;
    private CircleProgressBar progressCircle;
    private TextView progressText;
    private ImageView finishImage;
    private TextView bindingText;
    private TextView bindingTip;
    private Button connectButton;
    private GifImageView gifView;
    /**
     * Created once by initGif; recycled and set to null when the hotspot is joined or the activity
     * is destroyed, so every later use checks for null first.
     */
    private GifDrawable gifDrawable = null;
    private WifiHelper wifiHelper;
    /**
     * Holds only the latest subscription: scanDeviceAp, connectDeviceAp and startApConfig each
     * overwrite it, and startAddDevice and syncDeviceList never store theirs, so onDestroy can
     * dispose only the most recent one.
     */
    private Disposable disposable;
    private WifiListDialog wifiListDialog;
    /**
     * The same list instance is given to WifiListDialog and is never reassigned; scan results
     * replace its contents in place so the dialog shows them after refresh.
     */
    private List<String> deviceApList = new ArrayList<>();
    /**
     * Written by countDeviceAps on an io thread and read on the UI thread only after the scan's
     * result has been emitted.
     */
    private List<String> scannedApList = new ArrayList<>();
    /**
     * Incremented on each non-zero add-device result; the post-increment lets retries go out while
     * it is 0 to 4.
     */
    private int addDeviceRetries = 0;
    /**
     * Switches the startAddDevice loop from looking the device up by serial to selecting the found
     * device ID.
     */
    private boolean deviceIdFound = false;
    /**
     * Keeps the startAddDevice loop running and lets the 3015 handler send UserAddDevice once;
     * cleared by that handler, by a missing uid, or by onDestroy.
     */
    private boolean addingDevice = true;
    /**
     * Set just before the system Wi-Fi settings are opened so that the next onResume checks the
     * SSID once and then clears it.
     */
    private boolean openedWifiSettings = false;
    /**
     * deviceAdded stops the timeout dialog and redirects Back to the device list; speedingUp makes
     * speedUpAnimation run at most once.
     */
    private boolean deviceAdded, speedingUp;
    /**
     * Last value shown by the 60 s animation, capped at 99; it is the starting point of the
     * speed-up and the test for a full timeout.
     */
    private float progress;
    /**
     * Stays -1 unless connectDeviceAp records the network in use before joining the hotspot;
     * startAddDevice restores it only when it is above -1.
     */
    private int previousNetworkId = -1;
    /**
     * Copied once from ServerConfig.modelPrefix when the activity is constructed; used for SSID
     * checks and dialog messages.
     */
    private String apPrefix = ServerConfig.modelPrefix;

    @Override
    protected void initData() {
        // The layout must be set before initViews looks up the views, and initGif needs gifView
        // from initViews.
        setContentView(R.layout.activity_device_connect);
        setTitleById(R.string.device_config_network);
        wifiHelper = new WifiHelper(this);
        initViews();
        initGif();
        // Ten attempts of about 2 s each, stopping at the first that finds a device hotspot,
        // followed by one confirming scan.
        scanDeviceAp(10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openedWifiSettings) {
            openedWifiSettings = false;
            String ssid = wifiHelper.getSsid();
            if (ssid.startsWith(apPrefix)) {
                //连接成功
                startApConfig();
            } else {
                showWifiConfigError();
            }
        }

    }

    @Override
    protected void initView() {
        connectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_connect_button:
                openDeviceList();
                break;
        }
    }

    @Override
    public void onApConfigMessage(int rs_cmd, String data) {
        Logger.log(TAG, "ApConfigMessage -> rs_cmd : " + rs_cmd + "  data : " + data);
        AppCache.devSn = data;
        startAddDevice(AppCache.devSn);
    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
        Logger.log(TAG, "NetMessage rs_cmd = " + cmdID);
        if (response == null) {
            return;
        }
        switch (cmdID) {
            // Add-device reply. On result 0 the cached ID, alias and version are replaced only
            // when deviceID is above 0; otherwise the Device is built from the values already in
            // AppCache.
            case 2013:
                if (response.getResult() == 0) {
                    //设备添加成功
                    JsonObject info = response.getInfo();
                    Logger.log(TAG, "NetMessage: ============  " + info.toString());
                    int deviceID = info.get("deviceID").getAsInt();
                    String alias = info.get("alias").getAsString();
                    String version = info.get("version").getAsString();
                    Logger.log(TAG, "config_  ... NetMessage deviceID = " + deviceID + " alia = " + alias);
                    if (deviceID > 0) {
                        AppCache.deviceId = deviceID;
                        AppCache.version = version;
                        AppCache.alias = alias;
                    }
                    Device device = new Device();
                    device.setDevid(AppCache.deviceId);
                    device.setAlias(AppCache.alias);
                    device.setVersion(AppCache.version);
                    device.setDevsn(AppCache.devSn);
                    // contains relies on Device's equality, so a device already in the shared list
                    // is not added twice.
                    if (!BridgeService.sDevices.contains(device)) {
                        BridgeService.sDevices.add(device);
                    }

                    // The list is written to the cache file here at once and again on an io thread
                    // by syncDeviceList.
                    FileCacheUtil.writeObject(BridgeService.sDevices, context, "deviceList");

                    saveDeviceId(AppCache.deviceId);
                    requestDeviceInfo();
                    // deviceAdded must be true before syncDeviceList clears the 60 s animation, so
                    // its end listener, if it fires, does not show the timeout dialog.
                    deviceAdded = true;
                    syncDeviceList();
                } else if (addDeviceRetries++ < 5) {
                    // A non-zero result sends UserAddDevice again at once, five times at most;
                    // after that the progress runs out into the timeout.
                    NativeCaller.UserAddDevice(AppCache.devSn);
                }
                break;
            // Lookup-by-serial reply; a deviceID above 0 makes the polling loop send
            // SelectedDeviceId on its next pass, within about 2 s.
            case 3007:
                if (response.getResult() == 0) {
                    JsonObject info = response.getInfo();
                    Logger.log(TAG, "DeviceGetIDBySn : " + info.toString());
                    int deviceID = info.get("deviceID").getAsInt();
                    Logger.log(TAG, "config_  ... NetMessage deviceID = " + deviceID);
                    if (deviceID > 0) {
                        AppCache.deviceId = deviceID;
                        deviceIdFound = true;
                    }
                }
                break;
            // On result 0 the addingDevice guard makes UserAddDevice go out only once; clearing
            // the flag also ends the startAddDevice loop after its current sleep.
            case 3015:
                if (response.getResult() == 0) {
                    if (addingDevice) {
                        Logger.log(TAG, "DeviceCtrlLock");
                        NativeCaller.UserAddDevice(AppCache.devSn);
                        AppCache.deviceCtrlLocked = true;
                        addingDevice = false;
                    }
                }
                break;
        }
    }

    private void initViews() {
        searchLayout = (RelativeLayout) findViewById(R.id.device_search_layout);
        gifView = (GifImageView) findViewById(R.id.device_connect_gif);
        progressLayout = (RelativeLayout) findViewById(R.id.device_progress_layout_all);
        progressCircle = (CircleProgressBar) findViewById(R.id.device_progress_circle);
        progressText = (TextView) findViewById(R.id.device_progress_text);
        finishImage = (ImageView) findViewById(R.id.device_connect_iv_finish);
        bindingText = (TextView) findViewById(R.id.device_tv_binding);
        bindingTip = (TextView) findViewById(R.id.device_wifi_binding_tip);
        connectButton = (Button) findViewById(R.id.device_connect_button);

        // The search view with the GIF shows first; the progress view stays hidden until the
        // hotspot is joined.
        searchLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }


    /**
     * Loads wifi.gif from the assets only when no drawable exists yet; a loop count of 65535 keeps
     * it cycling during the search.
     */
    private void initGif() {
        try {
            if (gifDrawable == null) {
                gifDrawable = new GifDrawable(getAssets(), "wifi.gif");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.setImageDrawable(gifDrawable);
        gifDrawable.setLoopCount(65535);
        gifDrawable.start();
    }


    /**
     * Registers the callback before the native connect so that the serial reply reaches
     * onApConfigMessage. The check runs on an io thread and the result is handled on the main
     * thread. It is called from the connectDeviceAp worker and from onResume, and with a null
     * intent nothing is emitted.
     */
    private void startApConfig(){
        BridgeService.setApConfigCallbackInterface(this);
        disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) {
                        Intent intent = getIntent();
                        if (intent != null) {
                            // The ssid and password extras go to the native AP-mode connect;
                            // sLocalIp is only logged.
                            String ssid = intent.getStringExtra("ssid");
                            String password = intent.getStringExtra("password");
                            String address = intent.getStringExtra("sLocalIp");
                            // 判断当前ssid是否以设备热点前缀开头
                            String currentSsid = wifiHelper.getSsid();

                            if (!TextUtils.isEmpty(currentSsid) && currentSsid.startsWith(apPrefix)) {
                                // 0 is emitted before the native connect so the UI switches to the
                                // progress view while connectApMode runs on the io thread.
                                emitter.onNext(0);
                                connectApMode(ssid, password, address);
                            } else {
                                Logger.log(TAG, "qr_code is error");
                                emitter.onNext(-1);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        onResult(state);
                    }

                    public void onResult(Integer state) {
                        switch (state) {
                            case 0:
                                // The search layout is about to be hidden, so the GIF is released
                                // here rather than waiting for onDestroy.
                                if (gifDrawable != null) {
                                    gifDrawable.recycle();
                                    gifDrawable = null;
                                }
                                showProgressView();
                                break;
                            case -1:
                                showWifiConfigError();
                                break;
                        }
                    }
                });
    }

    /**
     * Scans on an io thread and reports the number of distinct device hotspot SSIDs to the main
     * thread.
     */
    private void scanDeviceAp(final int times) {
        Logger.log(TAG, "scanDeviceAp");
        disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) {
                        // On Android 9 and later, Wi-Fi is switched off and on with 5 s pauses
                        // before scanning, which adds about 10 s.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            wifiHelper.setWifiEnabled(false);
                            sleepMs(5000);
                            wifiHelper.setWifiEnabled(true);
                            sleepMs(5000);
                            wifiHelper.setWifiEnabled(true);
                        }
                        int apCount = 0;
                        // Stops early on the first non-empty scan or once disposed. For example,
                        // with times = 10 and empty first two scans, a third scan finding two
                        // SSIDs ends the loop after about 6 s.
                        for (int i = 0; i < times && !emitter.isDisposed(); i++) {
                            //获取设备热点
                            apCount = countDeviceAps();
                            if (apCount > 0) {
                                break;
                            }
                        }
                        //再次扫描获取最终数量
                        apCount = countDeviceAps();
                        // Only onNext is called; the source never completes.
                        emitter.onNext(apCount);
                        Logger.log(TAG, "getDeviceAp size : " + apCount);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer apCount) {
                        onResult(apCount);
                    }

                    public void onResult(Integer apCount) {
                        // Copies the final scan into the list the dialog shares, on the UI thread,
                        // before choosing what to show.
                        deviceApList.clear();
                        deviceApList.addAll(scannedApList);
                        switch (apCount) {
                            case 0:
                                //未找到设备热点
                                showWifiSearchFailed();
                                break;
                            case 1:
                                //只搜到一个设备 连接热点
                                if (deviceApList.isEmpty()) {
                                    showWifiSearchFailed();
                                } else {
                                    connectDeviceAp(deviceApList.get(0));
                                }
                                break;
                            default:
                                //搜到多个热点 列出
                                showWifiList();
                                break;
                        }
                    }
                });
    }


    /**
     * Each call starts a scan, waits 2 s for results and refills scannedApList. An SSID is added
     * only once because several scan results can share one SSID.
     */
    private int countDeviceAps() {
        Logger.log(TAG, "getDeviceAp");
        //扫描周围AP
        wifiHelper.startScan();
        sleepMs(2000);
        List<ScanResult> list = wifiHelper.getScanResults();
        // Filled on a background thread. The scan's result copies it on the UI thread into
        // deviceApList, the list instance the WifiListDialog was built with.
        scannedApList.clear();
        for (ScanResult result : list) {
            if(result.SSID.startsWith(ServerConfig.modelPrefix)) {
                Logger.log(TAG, "scan SSID : " + result.SSID);
                if (!scannedApList.contains(result.SSID)) {
                    scannedApList.add(result.SSID);
                }
            }
        }
        return scannedApList.size();
    }

    /**
     * Any exception, including an interruption, is logged and swallowed, so the caller simply
     * continues early.
     */
    private void sleepMs(int ms) {
        try{
            Thread.sleep(ms);
        }catch(Exception e){
            Logger.log(TAG, "Thread.sleep Exception : " + e);
        }
    }


    public void showWifiList() {
        // The dialog is built once around deviceApList; later calls only refresh and, if needed,
        // show it.
        if (wifiListDialog == null) {
            wifiListDialog = new WifiListDialog(this, deviceApList)
                    .build();
            wifiListDialog.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //重搜
                            scanDeviceAp(1);
                        }
                    })
                    .setNegativeListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    })
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position indexes deviceApList as it is now; a rescan that found
                            // nothing leaves it empty, and then the failure dialog is shown
                            // instead.
                            if (deviceApList.isEmpty()){
                                showWifiSearchFailed();
                            }else {
                                connectDeviceAp(deviceApList.get(position));
                            }
                        }
                    });
        }

        // Needed because deviceApList's contents change in place between calls.
        wifiListDialog.refresh();
        if (!wifiListDialog.isShowing()) {
            wifiListDialog.show();
        }
    }

    /**
     * Called on the UI thread, so the label is set first. The join then runs on an io thread with
     * no observeOn, so startApConfig is invoked from that worker. startApConfig assigns disposable
     * again and replaces this subscription's handle.
     */
    private void connectDeviceAp(final String ssid) {
        //连接设备热点
        bindingText.setText(ssid + "  " + getString(R.string.device_wifi_binding));
        disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) {
                        int joined = 0;
                        // Recorded before the hotspot config is added so that startAddDevice can
                        // return to this network later.
                        previousNetworkId = wifiHelper.getNetworkId();
                        WifiConfiguration wifiConfig = wifiHelper.createWifiConfig(ssid);
                        Logger.log(TAG, "addNetwork result : " + wifiHelper.addNetwork(wifiConfig));

                        // Waits up to about 10 s, checking once a second. startApConfig runs
                        // whether or not the join succeeded, because it checks the SSID itself and
                        // shows the error dialog when needed; neither runs once onDestroy disposed.
                        for (int i = 0; i < 10 && !emitter.isDisposed(); i++) {
                            Logger.log(TAG, "try connect device Ap : " + i);
                            String currentSsid = wifiHelper.getSsid();
                            if (TextUtils.equals(currentSsid, ssid)) {
                                joined = 1;
                                Logger.log(TAG, "Connected device Ap : " + ssid);
                                startApConfig();
                                break;
                            }
                            sleepMs(1000);
                        }
                        if (joined == 0 && !emitter.isDisposed()) {
                            Logger.log(TAG, "Can not connect " + ssid);
                            startApConfig();
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void connectApMode(String ssid, String password, String address) {
        // The password is masked in the log; the credentials go to the native layer together with
        // AppCache.uid.
        Logger.log(TAG, "initSocket  ssid ： " + ssid + "，password : ***，AppCache.uid ： " + AppCache.uid
                + ", address : " + address);
        String utcOffset = "";
        NativeCaller.ApModeConnect(ssid, password, AppCache.uid, utcOffset);
    }

    /**
     * Runs a polling loop on an io thread that is not kept in disposable, so only addingDevice
     * turning false stops it. Each pass sleeps 2 s and sends one request depending on
     * deviceIdFound.
     */
    private void startAddDevice(final String serial) {
        Logger.log(TAG, "startAddDevice : " + serial);
        deviceIdFound = false;
        Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) {
                        // The 2 s delay comes before WifiHelper is asked to re-enable the network
                        // recorded in connectDeviceAp.
                        sleepMs(2000);

                        //恢复网络
                        if (previousNetworkId > -1)
                            wifiHelper.enableNetworkById(previousNetworkId);
                        while (addingDevice) {
                            Logger.log(TAG, "config -> startAddDevice while");
                            if (!deviceIdFound) {
                                Logger.log(TAG, "config -> startAddDevice QR_code = " + serial + " AppCache.uid = " + AppCache.uid);
                                // A missing uid in AppCache is first taken from preferences; that
                                // pass sends nothing and the lookup goes out on the next pass.
                                // With no stored uid the loop stops and onTokenExpired is called.
                                if (AppCache.uid < 0) {
                                    int uid = PrefUtil.getInt(ActivityDeviceConnect.this, "user_info", "uid", -1);
                                    Logger.log(TAG, "config -> cache uid = " + uid);
                                    if (uid > -1) {
                                        AppCache.uid = uid;
                                    } else {
                                        addingDevice = false;
                                        onTokenExpired();
                                        break;
                                    }
                                } else {
                                    Logger.log(TAG, "UserGetDeviceIDBySN QR_code : " + serial);
                                    NativeCaller.UserGetDeviceIDBySN(serial);
                                }
                            } else {
                                Logger.log(TAG, "SelectedDeviceId AppCache.deviceId : " + AppCache.deviceId);
                                // Repeats every 2 s until the 3015 reply clears addingDevice.
                                NativeCaller.SelectedDeviceId(AppCache.deviceId);
                            }
                            sleepMs(2000);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void saveDeviceId(int id) {
        // Request 2024 carries the new device ID as its only parameter in the list returned by
        // resetParams.
        ArrayList<String> list = NetRequestManager.getInstance().resetParams();
        list.add(id + "");
        NetRequestManager.getInstance().sendRequest(this, 2024, list);
    }


    /**
     * Same switch as in showProgressView, without the tip or a new animation; used once the device
     * list has been saved.
     */
    private void showProgressLayout() {
        //隐藏gif图，展示进度布局
        searchLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void showProgressView() {
        //隐藏gif图，展示圆形进度条
        searchLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        bindingTip.setVisibility(View.VISIBLE);
        startProgressAnimation();
    }

    /**
     * The Animation serves only as a 60 s timer attached to progressText. Linear time 0 to 1 maps
     * to 0 to 99 percent; at 30 s the text reads 50%, and at the end 100 is capped to 99.
     */
    private void startProgressAnimation() {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                float value = interpolatedTime * 100;
                if (value > 99) {
                    value = 99f;
                }
                progress = value;
                progressText.setText(String.valueOf((int) value) + "%");
                progressCircle.setProgress(value);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a run that reached its end sets progress to exactly 99f through the cap. A
                // run cleared early by the speed-up leaves a lower value, and deviceAdded also
                // blocks the dialog.
                if (progress == 99f) {
                    if (!deviceAdded) {
                        showConfigTimeout();
                    }
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(60000);
        animation.setRepeatCount(0);
        animation.setInterpolator(new LinearInterpolator());
        progressText.startAnimation(animation);
    }

    /**
     * Replaces the 60 s animation with a 1 s run from the last progress to 100. For example, from
     * 40, halfway gives 40 + 60 × 0.5 = 70. The progress field itself is not updated here.
     */
    private void speedUpAnimation() {
        if (!speedingUp) {
            Logger.log(TAG, "speedUpAnimation");
            speedingUp = true;
            progressText.clearAnimation();
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    //使用插值器Interpolator来计算时间
                    float value = progress + ((100 - progress) * interpolatedTime);
                    if (value > 100) {
                        value = 100f;
                    }
                    progressText.setText(String.valueOf((int) value) + "%");
                    progressCircle.setProgress(value);
                }
            };
            animation.setDuration(1000);
            //设置动画重复次数
            animation.setRepeatCount(0);
            //设置动画插值器
            animation.setInterpolator(new LinearInterpolator());
            //设置动画监听器
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Shows the finished state only after the count has reached 100.
                    finishImage.setVisibility(View.VISIBLE);
                    bindingText.setText(R.string.device_wifi_binding_success);
                    connectButton.setVisibility(View.VISIBLE);
                    bindingTip.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            //开始动画
            progressText.startAnimation(animation);
        }
    }

    //保存设备列表
    private void syncDeviceList() {
        // Emits 0 at once to start the 1 s speed-up, writes the device list on the io thread,
        // waits 1 s, then emits 1 to switch layouts. isFinishing skips both UI steps once the
        // activity is closing.
        Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) {
                        emitter.onNext(0);
                        FileCacheUtil.writeObject(BridgeService.sDevices, context, "deviceList");
                        sleepMs(1000);
                        emitter.onNext(1);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer step) {
                        onResult(step);
                    }

                    public void onResult(Integer step) {
                        if (!isFinishing()) {
                            if (step == 0) {
                                speedUpAnimation();
                            } else {
                                showProgressLayout();
                            }
                        }
                    }
                });
    }


    /**
     * Not cancelable. OK opens the system Wi-Fi settings and arms the check in onResume, while
     * Cancel closes this screen.
     */
    private void showWifiConfigError() {
        new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_config_wifi_error, apPrefix))
                .setPositiveButton(getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //跳到系统wifi详情页
                                openedWifiSettings = true;
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 返回上一级目录
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();

    }


    private void showConfigTimeout() {
        // Native AP mode is exited before the dialog appears. The retry button finishes this
        // screen, and Cancel goes to the device list.
        NativeCaller.ApModeExit();
        MessageDialog wifiDialog = new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.device_config_fail))
                .setMessage(getString(R.string.device_config_wifi_time_out))
                .setPositiveButton(getString(R.string.device_config_wifi_try),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDeviceList();

                            }
                        })
                .setCancelable(false);
        wifiDialog.show();
    }

    /**
     * The manual button leads to instructions; Cancel brings ActivityWifiConfig forward with
     * FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it when it is already in the
     * task.
     */
    private void showWifiSearchFailed() {
        MessageDialog wifiFailDialog = new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.device_serach_wifi_fail))
                .setMessage(getString(R.string.device_serach_wifi_fail_tip))
                .setPositiveButton(getString(R.string.device_config_wifi_hand),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //展示wifi连接
                                showManualWifiHelp();

                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 返回wifi配置页
                                Intent intent = new Intent(ActivityDeviceConnect.this, ActivityWifiConfig.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
        wifiFailDialog.show();
    }

    /**
     * Only a positive button; it arms openedWifiSettings the same way as the error dialog so
     * onResume checks the joined SSID.
     */
    private void showManualWifiHelp() {
        MessageDialog wifiDialog = new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.device_config_wifi_hand))
                .setMessage(getString(R.string.device_serach_wifi_fail_hand, apPrefix))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //跳到系统wifi详情页
                                openedWifiSettings = true;
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        });
        wifiDialog.show();
    }


    private void requestDeviceInfo() {
        // Request 3027 with the fixed parameters "7" and "1", sent right after the device is
        // saved.
        ArrayList<String> list = NetRequestManager.getInstance().resetParams();
        list.add("7");
        list.add("1");
        NetRequestManager.getInstance().sendRequest(this, 3027, list);
    }

    private void openDeviceList() {
        //打开设备列表
        NativeCaller.UserGetDeviceLists(ServerConfig.maxRetries);
        Intent intent = new Intent(this, ActivityDeviceList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // After a successful add, Back goes to the device list instead of the previous
        // configuration screen.
        if (deviceAdded) {
            openDeviceList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes only the latest stored subscription. Clearing addingDevice ends the polling
        // loop, and removing the callback keeps later AP replies away from this destroyed
        // activity.
        if (disposable != null) {
            disposable.dispose();
        }

        if (gifDrawable != null) {
            gifDrawable.recycle();
            gifDrawable = null;
        }
        addingDevice = false;
        BridgeService.setApConfigCallbackInterface(null);
        super.onDestroy();
    }
}
