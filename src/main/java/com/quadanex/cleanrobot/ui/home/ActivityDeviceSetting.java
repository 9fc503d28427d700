/*
 * Shows and changes the settings of the robot chosen in AppCache. These are nickname, time zone
 * sync, quiet mode, carpet turbo, history map, voice prompts and volume, auto-upgrade, zero
 * calibration, firmware upgrade and reset. User actions send numbered requests through
 * NetRequestManager or NativeCaller, and replies come back through handleNetJsonMessage, which
 * picks a result method by command id. Each result method updates views, AppCache and values
 * stored through PrefUtil under "cleanRobot". showSettings paints the views from those stored
 * values on every resume and after reply 3022. Switches flip only after the device confirms a
 * change.
 */
package com.quadanex.cleanrobot.ui.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.home.consumables.ActivityConsumables;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Replies are matched to actions by field state, not by any request id. pendingActionValue is 2
 * for the voice switch, 3 for volume, 4 for history map, 5 for carpet turbo and 0 when nothing
 * waits. upgrading decides whether 3015 replies count, pendingNickName holds the typed name until
 * 2023 succeeds, and volume holds the last volume the device accepted. Only one toggle is tracked
 * at a time, because a new click replaces the pending code.
 */
public class ActivityDeviceSetting extends BaseActivity {
    /** 当前等待结果的操作*/
    private int pendingActionValue = 0;
    /** 是否正在升级*/
    private boolean upgrading = false;
    /** 待确认的新昵称*/
    private String pendingNickName = "";


    /** 昵称布局*/
    private RelativeLayout nickNameLayout;
    /** 昵称值*/
    private TextView nickNameText;
    /** did值*/
    private TextView didText;
    /** 时区布局*/
    private RelativeLayout timeZoneLayout;
    /** 时区值*/
    private TextView timeZoneText;
    /** 避免扰民开关布局*/
    private RelativeLayout quietSwitchLayout;
    /** 地毯模式开关布局*/
    private RelativeLayout carpetTurboSwitchLayout;
    /** 历史地图开关布局*/
    private RelativeLayout memoryMapSwitchLayout;
    /** 语音播报开关布局*/
    private RelativeLayout voiceSwitchLayout;
    /** 避免扰民开关*/
    private Switch  quietSwitch;
    /** 地毯模式开关*/
    private Switch carpetTurboSwitch;
    /** 历史地图开关*/
    private Switch memoryMapSwitch;
    /** 语音播报开关*/
    private Switch voiceSwitch;
    /** 音量调节布局*/
    private RelativeLayout voiceCtrlLayout;
    /** 音量调节bar*/
    private SeekBar voiceSeekBar;
    /** 当前音量*/
    private int volume;
    /** 消耗品布局*/
    private RelativeLayout consumablesLayout;
    /** 自动升级布局*/
    private RelativeLayout autoUpgradeLayout;
    /** 自动升级开关布局*/
    private RelativeLayout autoUpgradeSwitchLayout;
    /** 自动升级开关 */
    private Switch autoUpgradeSwitch;
    /** 自动升级布局线条*/
    private View autoUpgradeLine;

    /** 归零布局*/
    private RelativeLayout zeroLayout;
    /** 升级布局*/
    private RelativeLayout upgradeLayout;
    /** 版本号值*/
    private TextView versionNameText;
    /** 新版本tag*/
    private ImageView newVersionImage;
    /** 重置布局*/
    private RelativeLayout resetLayout;

    /** 升级进度对话框*/
    private Dialog updateDialog;

    /**
     * Decoded once and reused by every later progress dialog in this activity. It is recycled and
     * nulled in onDestroy.
     */
    private GifDrawable updateGif;
    /** 昵称修改对话框*/
    private MessageDialog nickNameDialog;

    /**
     * The setup requests go out once per activity instance, after the base class's onCreate has
     * returned. Repainting from stored values is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestSettings();
    }

    /**
     * Runs on every return to the front, so the switches, bar, version text and new-version marker
     * always match the currently stored values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showSettings();
    }

    /**
     * Binds every view the result handlers touch and fills nickname and device id from AppCache.
     * All other values arrive later through showSettings and the network replies.
     */
    @Override
    protected void initData() {
        setContentView(R.layout.activity_device_setting);
        setTitleById(R.string.setting_title);
        nickNameLayout = findViewById(R.id.setting_nick_name_layout);
        nickNameText = findViewById(R.id.setting_nick_name_text);
        didText = findViewById(R.id.setting_did_text);

        timeZoneLayout = findViewById(R.id.setting_time_zone_layout);
        timeZoneText = findViewById(R.id.setting_time_zone_text);

        quietSwitchLayout = findViewById(R.id.setting_quiet_switch_layout);
        carpetTurboSwitchLayout = findViewById(R.id.setting_carpet_turbo_switch_layout);
        memoryMapSwitchLayout = findViewById(R.id.setting_memory_map_switch_layout);
        voiceSwitchLayout = findViewById(R.id.setting_voice_switch_layout);
        quietSwitch = findViewById(R.id.setting_quiet_switch);
        carpetTurboSwitch = findViewById(R.id.setting_carpet_turbo_switch);
        memoryMapSwitch = findViewById(R.id.setting_memory_map_switch);
        voiceSwitch = findViewById(R.id.setting_voice_switch);

        voiceCtrlLayout = findViewById(R.id.setting_voice_ctrl_layout);
        voiceSeekBar = findViewById(R.id.setting_voice_seek_bar);
        zeroLayout = findViewById(R.id.setting_zero_layout);
        upgradeLayout = findViewById(R.id.setting_upgrade_layout);
        versionNameText = findViewById(R.id.setting_version_name);
        newVersionImage = findViewById(R.id.setting_new_version_image);
        resetLayout = findViewById(R.id.setting_reset_layout);
        consumablesLayout = findViewById(R.id.setting_consumables_layout);
        //AutoUpgrade begin
        autoUpgradeLayout = findViewById(R.id.setting_auto_upgrade_layout);
        autoUpgradeSwitchLayout = findViewById(R.id.setting_auto_upgrade_switch_layout);
        autoUpgradeSwitch = findViewById(R.id.setting_auto_upgrade_switch);
        autoUpgradeLine = findViewById(R.id.setting_auto_upgrade_line);
        //AutoUpgrade end
        nickNameText.setText(AppCache.alias);
        didText.setText(String.valueOf(AppCache.deviceId));
    }

    /**
     * Every clickable row routes to this activity's onClick. Clicks land on the row layouts, and
     * each handler reads the child Switch's checked state as the last value the device confirmed.
     */
    @Override
    protected void initView() {
        nickNameLayout.setOnClickListener(this);
        timeZoneLayout.setOnClickListener(this);
        quietSwitchLayout.setOnClickListener(this);
        carpetTurboSwitchLayout.setOnClickListener(this);
        memoryMapSwitchLayout.setOnClickListener(this);
        voiceSwitchLayout.setOnClickListener(this);
        zeroLayout.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
        consumablesLayout.setOnClickListener(this);
        autoUpgradeSwitchLayout.setOnClickListener(this);

        // The thumb offset is a quarter of the thumb drawable's width, so a 40 px thumb gives an
        // offset of 10 px.
        voiceSeekBar.setThumbOffset(voiceSeekBar.getThumb().getIntrinsicWidth() / 4);
        // Only releasing the thumb sends a volume, and moving it sends nothing, so one drag
        // produces a single 3027 request.
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar is zero-based and the volume starts at 1, so progress 9 sends
                // volume 10. showSettings does the reverse with volume - 1.
                setVolume(seekBar.getProgress() + 1);
            }
        });
    }

    /**
     * Setup requests run once per creation. They send 3022 with the current device id, ask for the
     * device time and the auto-upgrade state (3509) and send 3003. When the launching intent
     * carries "update" = true, the upgrade prompt opens straight away.
     */
    private void requestSettings() {
        List<String> list = NetRequestManager.getInstance().resetParams();
        list.add("" + AppCache.deviceId);
        NetRequestManager.getInstance().sendRequest(this, 3022, list);
        NativeCaller.UserGetDeviceTime();
        NativeCaller.DeviceGetAutoInstallParams();
        if (getIntent().getBooleanExtra("update", false))
            showUpdateDialog();
        NetRequestManager.getInstance().sendRequest(context, 3003, null);
    }

    /**
     * Picks the action by view id. Switch rows don't flip their switch here: they send a request
     * or open a confirmation, and the switch changes only in the matching result handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_nick_name_layout: //修改昵称
                showNickNameDialog();
                break;
            case R.id.setting_time_zone_layout: //同步时间
                showTimeSyncDialog();
                break;
            case R.id.setting_quiet_switch_layout: //避免扰民开关
                onQuietSwitchClick();
                break;
            case R.id.setting_carpet_turbo_switch_layout: //地毯模式开关
                onCarpetTurboClick();
                break;
            case R.id.setting_memory_map_switch_layout: //历史地图开关
                onMemoryMapClick();
                break;
            case R.id.setting_voice_switch_layout: //语音播报开关
                onVoiceClick();
                break;
            case R.id.setting_zero_layout: //零点校准
                showZeroCalibrationDialog();
                break;
            case R.id.setting_consumables_layout:  // 消耗品更换
                startActivity(new Intent(context, ActivityConsumables.class));
                break;
            case R.id.setting_auto_upgrade_switch_layout:  // 自动升级开关
                onAutoUpgradeClick();
                break;
            case R.id.setting_upgrade_layout:   //升级
                onUpgradeClick();
                break;
            case R.id.setting_reset_layout: //重置设备
                onResetClick();
                break;
        }
    }

    /**
     * The base class processes the message first, and the result methods then read its response
     * field. A null response ends handling, and ids not listed are ignored. Most branches move
     * view work onto the UI thread with runOnUiThread or a posted Runnable.
     */
    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        if (null == response) {
            return;
        }
        switch (cmdID) {
            case 2023:  //修改昵称结果
                onNickNameResult();
                break;
            case 3014: //重置机器人
                onResetDeviceResult();
                break;
            case 3015: //升级结果
                onUpgradeResult();
                break;
            // 3022 is one of the setup requests, and its reply only triggers a repaint from the
            // stored values on the UI thread.
            case 3022: //刷新设置信息
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSettings();
                    }
                });
                break;
            case 3023:  //开始升级结果
                onUpgradeStart();
                break;

            case 3025:  //模式开关结果
                onModeResult();
                break;
            case 3027:  //声音控制结果
                onVoiceResult();
                break;
            case 3029:  //同步时间结果
                onTimeSyncResult();
                break;
            case 3030:  //获取时区信息
                onTimeZoneInfo();
                break;
            case 3034:  //零点校准结果
                onZeroCalibrationResult();
                break;
            case 3035:  //避免扰民结果
                onQuietResult();
                break;
            // 3509 carries the auto-upgrade state asked for in requestSettings. 3510 closes the
            // loading view that onAutoUpgradeClick opened.
            case 3509:
                onAutoUpgradeInfo();
                break;
            case 3510:
                onAutoUpgradeSwitchResult();
                break;

        }
    }

    /**
     * Each value is read with its own default: volume 1, voice on, quiet on, carpet turbo off,
     * history map on and no new version. The version text keeps its layout value while no version
     * is stored. With voice off, the volume row is dimmed to 35% and the bar disabled, the same
     * look onVoiceResult applies.
     */
    private void showSettings() {
        volume = PrefUtil.getInt(context, "cleanRobot", "volume", 1);
        int voiceMode = PrefUtil.getInt(context, "cleanRobot", "voiceMode", 1);
        int quietMode = PrefUtil.getInt(context, "cleanRobot", "quietEnable", 1);
        int carpetTurboEnable = PrefUtil.getInt(context, "cleanRobot", "carpetTurboEnable", 0);
        int historyMapEnable = PrefUtil.getInt(context, "cleanRobot", "historyMapEnable", 1);
        int newVersion = PrefUtil.getInt(context, "cleanRobot", "newVersion", 0);
        String systemVersion = PrefUtil.getString(this, "cleanRobot", "systemVersion");

        quietSwitch.setChecked(quietMode == 1);
        carpetTurboSwitch.setChecked(carpetTurboEnable == 1);
        memoryMapSwitch.setChecked(historyMapEnable == 1);
        // The bar is zero-based, so a stored volume of 10 shows as progress 9, and the default of
        // 1 shows as progress 0.
        voiceSeekBar.setProgress(volume - 1);
        if (!TextUtils.isEmpty(systemVersion)) {
            versionNameText.setText(systemVersion);
        }
        if (newVersion == 1)
            newVersionImage.setVisibility(View.VISIBLE);
        else
            newVersionImage.setVisibility(View.GONE);
        if (voiceMode == 1) {
            voiceSwitch.setChecked(true);
            voiceSeekBar.setEnabled(true);
            voiceCtrlLayout.setAlpha(1f);
        } else {
            voiceSwitch.setChecked(false);
            voiceSeekBar.setEnabled(false);
            voiceCtrlLayout.setAlpha(0.35f);
        }
    }

    //获取时区信息
    private void onTimeZoneInfo() {
        // deviceTimezone is read as an offset in seconds, the unit showTimeSyncDialog sends, and
        // is formatted the same way, so 3600 shows GMT+01:00. A missing or non-numeric field is
        // logged and leaves the text unchanged.
        if (response.getResult() == 0) {  //获取时区信息成功
            try {
                final int timeZone = response.getInfo().get("deviceTimezone").getAsInt();  //int型num
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeZoneText.setText(formatTimeZone(timeZone));
                    }
                });
            } catch (Exception e) {
                Logger.error("ActivityDeviceSetting", "getTimeZone", e);
            }
        } else {
            // A failed result asks again with the same native call requestSettings uses at start,
            // so each failure starts another request.
            NativeCaller.UserGetDeviceTime();
        }
    }

    //同步时间结果
    private void onTimeSyncResult() {
        // After a successful sync it sends 3030, the id whose reply onTimeZoneInfo handles, so the
        // time zone row is refreshed from the device.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    NetRequestManager.getInstance().sendRequest(context, 3030, null);
                    ToastHelper.getInstance(context).show(getString(R.string.set_success));
                } else
                    ToastHelper.getInstance(context).show(getString(R.string.set_failed));
            }
        });
    }

    //修改昵称结果
    private void onNickNameResult() {
        // The new name comes from pendingNickName, saved when OK was pressed. Only a successful
        // result dismisses the stored dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    ToastHelper.getInstance(context).show(getString(R.string.setting_nick_name_success));
                    // AppCache.alias is updated as well, so reopening the dialog pre-fills the new
                    // name through setInputText.
                    AppCache.alias = pendingNickName;
                    nickNameText.setText(pendingNickName);
                    if (nickNameDialog != null) nickNameDialog.dismiss();
                } else
                    ToastHelper.getInstance(context).show(getString(R.string.setting_nick_name_failed));
            }
        });
    }

    //模式开关结果
    private void onModeResult() {
        // Acts only when pendingActionValue is 4 (history map) or 5 (carpet turbo), and other
        // codes only clear it. On success the switch is inverted from its current state and the
        // new 0/1 is stored; for example, carpet off becomes checked with carpetTurboEnable = 1.
        // Every outcome resets the code to 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    switch (pendingActionValue) {
                        case 4: {   //历史地图
                            int flag;
                            if (memoryMapSwitch.isChecked()) {
                                memoryMapSwitch.setChecked(false);
                                flag = 0;
                            } else {
                                memoryMapSwitch.setChecked(true);
                                flag = 1;
                            }
                            PrefUtil.setInt(context, "cleanRobot", "historyMapEnable", flag);
                            break;
                        }
                        case 5: {   //地毯模式
                            int flag;
                            if (carpetTurboSwitch.isChecked()) {
                                carpetTurboSwitch.setChecked(false);
                                flag = 0;
                            } else {
                                carpetTurboSwitch.setChecked(true);
                                flag = 1;
                            }
                            PrefUtil.setInt(context, "cleanRobot", "carpetTurboEnable", flag);
                            break;
                        }
                    }

                } else {
                    ToastHelper.getInstance(context).show(getString(R.string.set_failed));
                }
                pendingActionValue = 0;
            }
        });
    }

    //声音控制结果
    private void onVoiceResult() {
        // Handles code 2 (voice switch) and code 3 (volume). For code 2 the switch is inverted,
        // the volume row is enabled or dimmed to match, and voiceMode is saved as 0 or 1. For a
        // successful code 3 the bar's position becomes the accepted volume, so progress 6 gives
        // volume 7.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    switch (pendingActionValue) {
                        case 2: {
                            int flag;
                            if (voiceSwitch.isChecked()) { //关闭语音播报
                                voiceCtrlLayout.setAlpha(0.35f);
                                voiceSeekBar.setEnabled(false);
                                voiceSwitch.setChecked(false);
                                flag = 0;
                            } else {    //打开语音播报
                                voiceCtrlLayout.setAlpha(1f);
                                voiceSeekBar.setEnabled(true);
                                voiceSwitch.setChecked(true);
                                flag = 1;
                            }
                            PrefUtil.setInt(context, "cleanRobot", "voiceMode", flag);
                            break;
                        }
                        case 3:   //调节音量
                            volume = voiceSeekBar.getProgress() + 1;
                            break;
                    }
                } else {
                    // The volume field holds the last volume the device accepted. A failed change
                    // moves the bar back to it and overwrites the pref that setVolume already
                    // stored.
                    if (pendingActionValue == 3) {  //调节音量
                        voiceSeekBar.setProgress(volume - 1);
                        PrefUtil.setInt(context, "cleanRobot", "volume", volume);
                    }
                    ToastHelper.getInstance(context).show(getString(R.string.set_failed));
                }
                pendingActionValue = 0;
            }
        });
    }

    /**
     * When the device accepts, two timers start. After 45 s the device is selected again through
     * NativeCaller.SelectedDeviceId. After 120 s, message 1 on the activity handler ends the
     * upgrade as failed unless onUpgradeResult removes it first. A refusal closes the progress
     * dialog and shows the failure toast.
     */
    private void onUpgradeStart() {
        if (response.getResult() == 0) {
            NetRequestManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeCaller.SelectedDeviceId(AppCache.deviceId);
                }
            }, 45000);
            handler.sendEmptyMessageDelayed(1, 120000);
            // The new-version flag is cleared as soon as the device accepts the start, so the
            // marker is gone on the next showSettings.
            PrefUtil.setInt(context, "cleanRobot", "newVersion", 0);
        } else {
            NetRequestManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dismissUpdateDialog();
                    ToastHelper.getInstance(context).show(getString(R.string.setting_upgrade_failed));
                }
            });
        }
    }

    /**
     * A second call finds the field already null and does nothing, so success, refusal, timeout
     * and onDestroy can all call it.
     */
    private void dismissUpdateDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread because callers include network callbacks. The dialog
                // is dismissed while the activity finishes too, so no window leaks. Nulling the
                // field makes showUpdateProgress build a new dialog next time.
                if (null != updateDialog) {
                    updateDialog.dismiss();
                    updateDialog = null;
                }
            }
        });
    }

    /**
     * Replies are dropped unless the user confirmed an upgrade here and the timeout hasn't fired.
     * Success records AppCache.upgradeDone, cancels the 120 s timeout and returns to the device
     * list, clearing activities above it. A non-zero result selects the device again and keeps
     * waiting, so the timeout still applies.
     */
    private void onUpgradeResult() {
        if (!upgrading) return;
        if (response.getResult() == 0) {
            AppCache.upgradeDone = true;
            handler.removeMessages(1);
            dismissUpdateDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.getInstance(context).show(getString(R.string.setting_upgrade_success));
                    Intent intent = new Intent(ActivityDeviceSetting.this, ActivityDeviceList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

        } else {
            NativeCaller.SelectedDeviceId(AppCache.deviceId);
        }
    }

    //重置机器人结果
    private void onResetDeviceResult() {
        // On success the local values go back to this screen's defaults: the planTimeFile cache is
        // deleted, firstPlan is emptied, voice, eco, quiet, history map and brokenEnable are set
        // to 1, carpet turbo to 0 and volume to 10 (bar progress 9). ecoMode is written twice,
        // first through setIntCommit.
        if (response.getResult() == 0) {
            FileCacheUtil.deleteFile(this, "planTimeFile");
            PrefUtil.setIntCommit(this, "cleanRobot", "ecoMode", 1);
            PrefUtil.putString(this, "cleanRobot", "firstPlan", "");
            PrefUtil.setInt(this, "cleanRobot", "voiceMode", 1);  //语音播报默认开
            PrefUtil.setInt(this, "cleanRobot", "ecoMode", 1);   //Eco模式默认开
            PrefUtil.setInt(this, "cleanRobot", "volume", 10);    //默认音量值为10
            PrefUtil.setInt(this, "cleanRobot", "brokenEnable", 1);    //默认开
            PrefUtil.setInt(this, "cleanRobot", "quietEnable", 1);    //避免扰民，默认开
            PrefUtil.setInt(this, "cleanRobot", "carpetTurboEnable", 0);    //地毯模式，默认关
            PrefUtil.setInt(this, "cleanRobot", "historyMapEnable", 1);    //历史地图，默认开

            NetRequestManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.getInstance(context).show(getString(R.string.setting_reset_ok));
                    Intent intent = new Intent(context, ActivityDeviceSetting.class);
                    startActivity(intent);
                    finish();
                    // One second after success the activity restarts itself without a transition,
                    // so requestSettings runs again and showSettings reads the reset values. The
                    // new intent has no "update" extra, so the upgrade prompt doesn't open.
                    overridePendingTransition(0, 0);
                }
            }, 1000);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.getInstance(context).show(getString(R.string.setting_reset_failed));
                }
            });
        }
    }

    //零点校准结果
    private void onZeroCalibrationResult() {
        // A successful calibration shows the restart prompt together with the success toast, and
        // confirming that prompt leads back to the device list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    showRestartDialog();
                    ToastHelper.getInstance(context).show(getString(R.string.set_success));
                } else
                    ToastHelper.getInstance(context).show(getString(R.string.set_failed));
            }
        });
    }

    //避免扰民结果
    private void onQuietResult() {
        // Both outcomes are posted to NetRequestManager's handler. Success inverts quietSwitch and
        // stores quietEnable as 0 or 1. No pending code is used, because quiet requests have their
        // own reply id, 3035.
        if (response.getResult() == 0) {
            NetRequestManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int quietMode;
                    if (quietSwitch.isChecked()) {
                        quietMode = 0;
                        quietSwitch.setChecked(false);
                    } else {
                        quietMode = 1;
                        quietSwitch.setChecked(true);
                    }
                    PrefUtil.setInt(context, "cleanRobot", "quietEnable", quietMode);
                }
            });
        } else {
            NetRequestManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.getInstance(context).show(getString(R.string.set_failed));
                }
            });
        }
    }

    /**
     * Turning quiet mode off is sent at once. Turning it on first needs the user to accept
     * showQuietTip, whose OK button sends the request.
     */
    private void onQuietSwitchClick() {
        Logger.debug("ActivityDeviceSetting", "setQuietMode");
        if (quietSwitch.isChecked())
            sendQuietMode(false);
        else
            showQuietTip();
    }

    /**
     * Parameters are the 0/1 flag followed by the fixed values 1320 and 420, sent as 3035.
     * onQuietResult handles the reply.
     */
    private void sendQuietMode(boolean enable) {
        List<String> list = NetRequestManager.getInstance().resetParams();
        if (enable)
            list.add("1");
        else
            list.add("0");
        list.add("1320");
        list.add("420");
        NetRequestManager.getInstance().sendRequest(this, 3035, list);
    }

    /**
     * Sets code 5 before sending so the reply is applied to the carpet switch. The request asks
     * for the opposite of the current checked state.
     */
    private void onCarpetTurboClick() {
        pendingActionValue = 5;
        if (carpetTurboSwitch.isChecked()) { //关闭
            sendCarpetTurboMode(false);
        } else { //打开
            sendCarpetTurboMode(true);
        }
    }

    /**
     * Sends 3027 with 6 as first parameter and the 0/1 flag second. History map uses 7, voice 3
     * and volume 4 on the same id.
     */
    private void sendCarpetTurboMode(boolean enable) {
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add("6");
        if (enable)
            params.add("1");
        else
            params.add("0");
        NetRequestManager.getInstance().sendRequest(this, 3027, params);
    }

    /**
     * Sets code 4 before sending so onModeResult updates the history map switch. The request asks
     * for the inverse of its checked state.
     */
    private void onMemoryMapClick() {
        pendingActionValue = 4;
        if (memoryMapSwitch.isChecked()) { //关闭
            sendHistoryMapEnable(false);
        } else { //打开
            sendHistoryMapEnable(true);
        }
    }

    /**
     * Same request shape as carpet turbo with 7 as first parameter, and the requested flag is
     * logged before sending.
     */
    private void sendHistoryMapEnable(boolean enable) {
        Logger.debug("ActivityDeviceSetting", "setHistoryMapEnable : " + enable);
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add("7");
        if (enable)
            params.add("1");
        else
            params.add("0");
        NetRequestManager.getInstance().sendRequest(this, 3027, params);
    }

    /**
     * Code 2 marks the voice switch as pending. The request carries 3 and the inverse of the
     * switch, so a checked switch sends 0.
     */
    private void onVoiceClick() {
        pendingActionValue = 2;
        int voiceStatus;
        if (voiceSwitch.isChecked()) { //关闭语音播报
            voiceStatus = 0;
        } else { //打开语音播报
            voiceStatus = 1;
        }
        List<String> list = NetRequestManager.getInstance().resetParams();
        list.add("3");
        list.add("" + voiceStatus);
        NetRequestManager.getInstance().sendRequest(this, 3027, list);
    }

    /**
     * The volume follows the bar, so a bar maximum of n gives volumes 1 to n+1. The pref is
     * written before the reply, while the volume field keeps the old value until success, which
     * lets onVoiceResult restore both bar and pref after a failure.
     */
    private void setVolume(int currentVolume) {
        pendingActionValue = 3;
        List<String> list = NetRequestManager.getInstance().resetParams();
        list.add("4");
        list.add("" + currentVolume);
        NetRequestManager.getInstance().sendRequest(this, 3027, list);
        ToastHelper.getInstance(context).show(getString(R.string.setting_current_volume_value) + currentVolume);
        PrefUtil.setInt(context, "cleanRobot", "volume", currentVolume);

    }

    /**
     * 修改昵称对话框
     */
    public void showNickNameDialog() {
        // The dialog is kept in nickNameDialog so onNickNameResult can close it. OK saves the
        // input to pendingNickName, rejects an empty name, and sends 2023 with device id and name
        // only when filterNickName returns the text unchanged.
        nickNameDialog = new MessageDialog(this).build();
        nickNameDialog.setTitle(getString(R.string.setting_nick_name_title))
                .setInputText(AppCache.alias)
                .setInputHint(getString(R.string.setting_nick_name_hint))
                .setPositiveButtonDismiss(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingNickName = nickNameDialog.getInputText();
                        if (!TextUtils.isEmpty(pendingNickName)) { //昵称不为空
                            if (pendingNickName.equals(filterNickName(pendingNickName))) {
                                ArrayList<String> list = NetRequestManager.getInstance().resetParams();
                                list.add("" + AppCache.deviceId);
                                list.add(pendingNickName);
                                NetRequestManager.getInstance().sendRequest(ActivityDeviceSetting.this, 2023, list);
                            } else {
                                ToastHelper.getInstance(context).show(getString(R.string.setting_nick_name_not_support));
                            }
                        } else {
                            ToastHelper.getInstance(context).show(getString(R.string.setting_nick_name_not_null));
                        }
                    }
                }, false).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Removes each character outside the allowed class (ASCII letters, digits, listed ASCII and
     * full-width punctuation, and ideographs U+4E00 to U+9FA5) and trims the rest. The caller
     * compares the result with the input: Robot1 comes back unchanged and is accepted, while a
     * name containing an emoji loses it and is rejected.
     */
    public String filterNickName(String nickName) {
        String regEx = "[^a-zA-Z0-9`~!@#$%^&*()+-=|{}':;',\\\\[\\\\].<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regEx);   //单引号+ 双引号+（英文）
        Matcher m = p.matcher(nickName);
        return m.replaceAll("").trim();
    }

    /**
     * Sends the inverse of the switch, 0 when on and 1 when off, and shows a loading view that
     * reply 3510 closes.
     */
    private void onAutoUpgradeClick() {
        boolean isEnable = autoUpgradeSwitch.isChecked();
        showLoadingWithTimeout();
        NativeCaller.DeviceSetAutoInstallParams(isEnable ? 0 : 1);
    }

    /**
     * Any check_upgrade value above 0 shows the switch on. A failed result or missing field leaves
     * the switch as it is, and the missing field is logged.
     */
    private void onAutoUpgradeInfo() {
        if (response.getResult() == 0) {  //获取自动升级开关成功
            try {
                final int checkUpgrade = response.getInfo().get("check_upgrade").getAsInt();  //int型
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        autoUpgradeSwitch.setChecked(checkUpgrade > 0);
                    }
                });
            } catch (Exception e) {
                Logger.error("ActivityDeviceSetting", "getAutoUpgradeSwitch", e);
            }
        }
    }

    /**
     * The loading view is closed before the result is checked. Success inverts the switch and
     * stores autoUpgrade, so off becomes on with autoUpgrade = 1. Failure shows the network hint
     * and leaves the switch alone.
     */
    private void onAutoUpgradeSwitchResult() {
        dismissLoadingDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.getResult() == 0) {
                    boolean wasEnabled = autoUpgradeSwitch.isChecked();
                    autoUpgradeSwitch.setChecked(!wasEnabled);
                    int autoUpgrade = wasEnabled ? 0 : 1;
                    PrefUtil.setInt(context, "cleanRobot", "autoUpgrade", autoUpgrade);
                } else {
                    ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
                }
            }
        });
    }

    /**
     * Confirming shows the progress dialog, sets upgrading so 3015 replies are accepted, and sends
     * 3023, which onUpgradeStart answers. Cancelling sends nothing.
     */
    private void showUpdateDialog() {
        new MessageDialog(this).build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_upgrade_tip))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUpdateProgress();
                        upgrading = true;
                        NetRequestManager.getInstance().sendRequest(ActivityDeviceSetting.this, 3023, null);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Builds the dialog once and reuses it until dismissUpdateDialog clears the field. The GIF is
     * update.gif when LanguageUtils reports index 1 and update_en.gif otherwise. It is decoded
     * only once per activity, so the first choice stays. The dialog can't be cancelled, so only
     * success, refusal, timeout or onDestroy closes it.
     */
    private void showUpdateProgress() {
        if (updateDialog == null) {
            updateDialog = new Dialog(this);
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.dialog_update, null);
            GifImageView ivGifImageView = v.findViewById(R.id.update);
            if (LanguageUtils.getLanguageIndex(context) == 1) {
                try {
                    if (updateGif == null) {
                        updateGif = new GifDrawable(getAssets(), "update.gif");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (updateGif == null) {
                        updateGif = new GifDrawable(getAssets(), "update_en.gif");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ivGifImageView.setImageDrawable(updateGif);
            updateGif.setLoopCount(1000);
            updateGif.start();
            updateDialog.setContentView(v);
            updateDialog.setCancelable(false);
        }
        updateDialog.show();
    }

    /**
     * The stored newVersion flag decides. A value of 1 opens the upgrade prompt; otherwise the
     * stored version is shown as already the latest, and nothing happens when no version is
     * stored.
     */
    private void onUpgradeClick() {
        int newVersion = PrefUtil.getInt(this, "cleanRobot", "newVersion", 0);
        if (newVersion == 1) {
            showUpdateDialog();
        } else {
            String systemVersion = PrefUtil.getString(this, "cleanRobot", "systemVersion");
            if (!TextUtils.isEmpty(systemVersion))
                ToastHelper.getInstance(context).show(systemVersion + getString(R.string.setting_the_latest_version));
        }
    }

    /**
     * Confirming sends 3014 with no parameters, and onResetDeviceResult handles the reply.
     */
    private void onResetClick() {
        new MessageDialog(this).build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_reset_tip))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NetRequestManager.getInstance().sendRequest(ActivityDeviceSetting.this, 3014, null);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Can be left only through its buttons. Cancel keeps quiet mode off, and OK sends the enable
     * request.
     */
    private void showQuietTip() {
        new MessageDialog(this).build().setTitle(getString(R.string.note)).setMessage(getString(R.string.setting_quiet_tip)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuietMode(true);
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Confirming sends 3034, and onZeroCalibrationResult then shows the restart prompt.
     */
    private void showZeroCalibrationDialog() {
        new MessageDialog(this).build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_zero_calibration_tip))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NetRequestManager.getInstance().sendRequest(ActivityDeviceSetting.this, 3034, null);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * OK returns to the device list with CLEAR_TOP and finishes this screen. Cancel stays here.
     */
    private void showRestartDialog() {
        new MessageDialog(this).build()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_restart_device))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityDeviceSetting.this, ActivityDeviceList.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * The offset is the phone's current offset from UTC in seconds, daylight saving included,
     * taken once when the dialog opens. OK sends 3029 with the current Unix time in seconds, that
     * offset and the literal "true". In a UTC+8 zone the message shows GMT+08:00 and the offset
     * sent is 28800.
     */
    private void showTimeSyncDialog() {
        MessageDialog syncTimeDialog = new MessageDialog(this).build();
        final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        String timeZone = formatTimeZone(offset);
        syncTimeDialog.setTitle(getString(R.string.note))
                .setMessage(getString(R.string.setting_sync_time_current, timeZone))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<String> params = NetRequestManager.getInstance().resetParams();
                        params.add(String.valueOf(System.currentTimeMillis() / 1000));
                        params.add(String.valueOf(offset));
                        params.add("true");
                        NetRequestManager.getInstance().sendRequest(ActivityDeviceSetting.this, 3029, params);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    //时区偏移秒数换算为时区值
    private String formatTimeZone(int timeZone) {
        // Converts seconds to whole minutes first, dropping any remainder, then splits them into
        // hours and minutes. For example, -12600 gives -210 minutes, abs 210, so 03 and 30 and the
        // result GMT-03:30. Zero returns plain GMT.
        String timeZoneStr = "GMT"; //默认为：GMT时间
        int absMinute = Math.abs(timeZone / 60); // 偏移的分钟数
        String hour = String.format("%02d", absMinute / 60);
        String minute = String.format("%02d", absMinute % 60);
        if (timeZone > 0)
            timeZoneStr = "GMT+" + hour + ":" + minute;
        else if (timeZone < 0)
            timeZoneStr = "GMT-" + hour + ":" + minute;
        Logger.debug("ActivityDeviceSetting", "getTimeZone GMT : " + timeZoneStr);
        return timeZoneStr;
    }

    /**
     * The shared GIF is recycled to free its native frame buffer, and the progress dialog is
     * dismissed before the window goes away.
     */
    @Override
    protected void onDestroy() {
        if (updateGif != null) {
            updateGif.recycle();
            updateGif = null;
        }
        dismissUpdateDialog();
        super.onDestroy();
    }

    /**
     * Created with the activity on the main thread, so its messages run there. Message 1 is the
     * 120 s upgrade timeout posted by onUpgradeStart. It clears upgrading so late 3015 replies are
     * dropped, closes the progress dialog and reports failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //升级超时
                    upgrading = false;
                    dismissUpdateDialog();
                    ToastHelper.getInstance(context).show(getString(R.string.setting_upgrade_failed));
                    break;
            }
        }
    };
}
