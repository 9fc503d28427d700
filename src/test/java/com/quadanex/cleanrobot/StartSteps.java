/*
 * Drives the app's start in Robolectric. createStartedService builds the service the application
 * asked for, launch opens the launcher activity and follows it to the next screen, and open builds
 * any screen from an intent and then runs the main looper. start joins the two, service first. The
 * login helpers call NativeCaller directly and run the main looper, so replies are delivered
 * before they return.
 */
package com.quadanex.cleanrobot;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.util.PrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android makes it: Robolectric has created the manifest's application; this
 * creates the service that the application started, then the LAUNCHER activity, and follows it to
 * the screen it hands over to.
 */
public class StartSteps {

    public static void createStartedService() throws Exception {
        // Takes the oldest started-service intent not yet handed out; if the application started
        // none, the intent is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create runs only onCreate; onStartCommand is not called.
        Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
    }

    /** Launches the LAUNCHER activity and returns the screen it hands over to, created and resumed. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Up to 100 rounds of 100 ms, about ten seconds of real time. Each round runs the main
        // looper's due tasks and checks whether the launcher has started another screen. The sleep
        // gives work on other threads time to post to the main looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null) {
                return open(next);
            }
            Thread.sleep(100);
        }
        throw new AssertionError(launcher.getClass().getName() + " handed over to no screen");
    }

    /** Registers the account with the stand-in cloud, as the register screen would. */
    public static void register(String account, String password) {
        NativeCaller.UserRegister(account, password, "", 1017, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the account and password on the login screen and taps its button. */
    public static void logInOnScreen(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account_edit)).setText(account);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers and logs in an account through the stand-in and keeps the login reply's info as
     * ActivityLogin keeps it, so that the next launch goes to the robot list. Returns that info.
     */
    public static JsonObject logIn(String account, String password) {
        final String[] reply = new String[1];
        // A one-element array so that the lambda can write to it. Each message overwrites it, so
        // after the login call it holds the login reply, because register's reply arrived earlier.
        // This replaces any callback set before.
        BridgeService.setMessageCallbackInterface((cmdID, rspID, jsonMsg, binaryMsg, msgLen) -> reply[0] = jsonMsg);
        register(account, password);
        NativeCaller.UserLogin(account, password, true, 1017);
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject info = JsonParser.parseString(reply[0]).getAsJsonObject().getAsJsonObject("info");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "user_info", "user", info.toString());
        return info;
    }

    /** Opens the screen that from started last, created and resumed. */
    public static Activity openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getName() + " started no screen");
        }
        return open(next);
    }

    /**
     * The service must be created first, because the application started it before any activity
     * opens.
     */
    public static Activity start() throws Exception {
        createStartedService();
        return launch();
    }

    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create and resume and makes the window visible; the idle
        // afterwards runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
