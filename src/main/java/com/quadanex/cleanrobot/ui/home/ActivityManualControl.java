/*
 * Lets the user steer the device by hand. Each direction change from ControlView is turned into a
 * control code and sent straight to the device. Status replies to command 3500 feed
 * syncDeviceStatus, which closes the screen once the device leaves manual mode. The back key only
 * requests that exit and does not close the screen itself.
 */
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

public class ActivityManualControl extends BaseActivity {
    private final int manualMode = 2;

    private ControlView controlView;
    /**
     * controlCode holds the last code sent and starts at 5. 5 is also sent for any direction other
     * than 0 to 3, and onBackPressed acts only while it is 5.
     */
    private int workMode, controlCode;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_manual_control);
        setTitleById(R.string.home_mode_manual);

        controlCode = 5;
        controlView = (ControlView) findViewById(R.id.control_view);
        controlView.setControlViewClickListener(new ControlView.OnControlClickListener() {
            @Override
            public void onDirectionChanged(int direction) {
                if (direction == 0) {
                    controlCode = 1;
                } else if (direction == 1) {
                    controlCode = 3;
                } else if (direction == 2) {
                    controlCode = 4;
                } else if (direction == 3) {
                    controlCode = 2;
                } else {
                    controlCode = 5;
                }
                NativeCaller.DeviceManualCtrl(AppCache.deviceId, controlCode);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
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
                workMode = json.get("workMode").getAsInt();
                Logger.d("ActivityManualControl", "syncDeviceStatus -> workMode : " + workMode);
                if (workMode != manualMode) {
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
        // manualMode.
        if (controlView != null && workMode == manualMode) {
            controlView.reset();
        }
    }

    public void exitManualMode() {
        // Builds the parameters for request 3010 as the device id followed by "0", then sends them
        // together with this activity.
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add(AppCache.deviceId + "");
        params.add("0");
        NetRequestManager.getInstance().sendRequest(this, 3010, params);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly. While controlCode
        // is 5 it sends request 3010, and the screen finishes only when a later 3500 reply shows a
        // mode other than manual. With any other code the back key does nothing.
        if (controlCode == 5) {
            exitManualMode();
        }
    }
}
