package com.quadanex.cleanrobot.ui.home;

import android.view.View;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.views.ControlView;
import com.mivevo.log.Logger;

import java.util.List;

/**
 * Manual drive screen. Each direction change is sent to the device at once.
 */
public class ActivityManualControl extends BaseActivity {
    private final int initialMode = 2;

    private ControlView controlView;
    private int workMode, targetMode;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_manual_control);
        setTitleById(R.string.home_mode_manual);

        // 5 is the value sent for any direction outside 0 to 3. Back presses act only while it
        // holds.
        targetMode = 5;
        controlView = (ControlView) findViewById(R.id.control_view);
        controlView.setControlViewClickListener(new ControlView.OnControlClickListener() {
            @Override
            public void onDirectionChanged(int direction) {
                if (direction == 0) {
                    targetMode = 1;
                } else if (direction == 1) {
                    targetMode = 3;
                } else if (direction == 2) {
                    targetMode = 4;
                } else if (direction == 3) {
                    targetMode = 2;
                } else {
                    targetMode = 5;
                }
                NativeCaller.DeviceManualCtrl(AppCache.deviceId, targetMode);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
        // Without a parsed response there is nothing to act on.
        if (response == null) {
            return;
        }
        switch (cmdID) {
            case 3500:
                syncDeviceStatus();
                break;
        }
    }

    // Leaves the screen once the device reports a work mode other than manual control
    private void syncDeviceStatus() {
        if (response.getResult() == 0) {
            try {
                JsonObject json = response.getInfo();
                // A missing or malformed field throws and is logged. The screen then stays open
                // and workMode keeps its old value.
                int mode = json.get("workMode").getAsInt();
                workMode = mode;
                Logger.d("ActivityManualControl", "syncDeviceStatus -> workMode : " + workMode);
                if (mode != initialMode) {
                    finish();
                }
            } catch (Exception e) {
                Logger.e("ActivityManualControl", "syncDeviceStatus", e);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // workMode starts at 0, so the control view is reset only after a report that matches
        // initialMode.
        if (controlView != null && workMode == initialMode) {
            controlView.reset();
        }
    }

    /**
     * Sends request 3010 with the device id followed by "0", appended in that order after
     * resetParams.
     */
    public void exitManualMode() {
        List<String> lists = NetRequestManager.getInstance().resetParams();
        lists.add(AppCache.deviceId + "");
        lists.add("0");
        NetRequestManager.getInstance().sendRequest(this, 3010, lists);
    }

    @Override
    public void onBackPressed() {
        if (targetMode == 5) {
            exitManualMode();
        }
    }
}
