/*
 * Starts BridgeService from Application.onCreate, so the native callbacks are set up on every
 * process start, including restarts that skip the splash; appStatus records whether the splash
 * ran.
 */
package com.quadanex.cleanrobot.application;

import android.app.Application;
import android.content.Intent;

import com.quadanex.cleanrobot.BridgeService;

/**
 * Starts BridgeService, which links the app to the native network library.
 */
public class RobotApplication extends Application {

    /**
     * -1 until the splash sets 0. A screen that finds -1 runs in a process that Android restarted
     * without the splash, and sends the user back to it.
     */
    public static int appStatus = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, BridgeService.class));
    }
}
