/*
 * Robolectric tests that drive the robot list, adding a robot over its hotspot, entering a robot's
 * home and the forced update prompt, as a signed-in user would. Most tests begin with listOf,
 * which signs in through signIn, binds each serial with addRobot and launches the app;
 * wifiConfigScreen goes on from an empty list to the Wi-Fi config. Screens are opened from the
 * intents they start through StartSteps, dialogs are found per screen with dialogOf, and waitFor
 * lets background threads and the main looper run during slow steps such as the hotspot search.
 * The helpers share no fields; each test carries its state from step to step only through static
 * calls such as NativeCaller and ShadowNativeCaller.
 */
package com.quadanex.cleanrobot.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.ShadowNativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityConfigHelp;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.home.ActivityHome;
import com.quadanex.cleanrobot.ui.user.ActivityMenu;
import com.quadanex.cleanrobot.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The robot list and adding a robot, as a new user runs them, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * The home network every test signs in on; wifiConfigScreen expects the Wi-Fi config to show
     * it, and addRobot returns to it after each robot hotspot.
     */
    private static final String HOME_WIFI = "Home-5G";
    /**
     * Serials whose last four characters become the listed name through alias.
     */
    private static final String ROBOT_A = "QX2024000A1";
    private static final String ROBOT_B = "QX2024000B2";

    @Test
    public void listShowsDefaultRobotSwipesAndRefreshes() throws Exception {
        // B, added last, is made the default by signIn, so the pager opens on page 1 with the
        // second of two dots selected.
        Activity list = listOf(ROBOT_A, ROBOT_B);
        ViewPager pager = list.findViewById(R.id.device_list_view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertCurrent(list, ROBOT_B, 1, 2);

        // setCurrentItem changes the page without a touch; idle lets the page-change callbacks run
        // before the name and dots are read.
        pager.setCurrentItem(0);
        idle();
        assertCurrent(list, ROBOT_A, 0, 2);

        // C3 is bound after signIn chose B as default and does not change it, so the refresh must
        // keep B: dot 1 of now 3.
        addRobot("QX2024000C3");
        list.findViewById(R.id.device_list_refresh_text).performClick();
        idle();
        assertCurrent(list, ROBOT_B, 1, 3);
    }

    @Test
    public void emptyListOffersAddAndHelp() throws Exception {
        // With no serials signIn binds nothing and sets no default.
        Activity list = listOf();
        assertEquals(View.VISIBLE, list.findViewById(R.id.device_list_none_layout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.device_list_add_button).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.device_list_layout).getVisibility());

        // Tapped through the window rather than performClick, so a view covering the help icon
        // would take the touch and the next check would fail.
        tap(list, R.id.device_list_help);
        assertEquals(ActivityConfigHelp.class, StartSteps.openNext(list).getClass());
    }

    /** With robots listed the delete and menu icons take a finger's tap (the help icon is hidden then). */
    @Test
    public void deletingCurrentRobotLeavesTheOtherAndMenuOpens() throws Exception {
        Activity list = listOf(ROBOT_A, ROBOT_B);
        // Deleting aims at the current robot, B; its confirm dialog is the one on this screen that
        // holds a positive button.
        tap(list, R.id.device_list_delete);
        dialogOf(list, R.id.dialog_positive_button).findViewById(R.id.dialog_positive_button).performClick();
        idle();
        // Only A remains, so it becomes page 0 of 1.
        assertCurrent(list, ROBOT_A, 0, 1);
        tap(list, R.id.device_list_user);
        assertEquals(ActivityMenu.class, StartSteps.openNext(list).getClass());
    }

    /** Entering opens the home for the current robot; a robot taken by another user leads back to the list. */
    @Test
    public void enterOpensHomeUntilAnotherUserTakesRobot() throws Exception {
        Activity list = listOf(ROBOT_A, ROBOT_B);
        // peekNextStartedActivity leaves the intent queued, so openNext below can still open the
        // home.
        list.findViewById(R.id.device_list_enter_button).performClick();
        assertTrue(shadowOf(list).peekNextStartedActivity().getBooleanExtra("FirstStartDevice", false));
        Activity home = StartSteps.openNext(list);
        assertEquals(ActivityHome.class, home.getClass());
        assertEquals(alias(ROBOT_B), ((TextView) home.findViewById(R.id.title_name)).getText().toString());

        // The robot whose home is open is taken over; idle runs the resulting posts so the dialog
        // is shown before it is looked up.
        ShadowNativeCaller.robotTakenByAnotherUser(ROBOT_B);
        idle();
        Dialog taken = dialogOf(home, R.id.dialog_text_message);
        assertEquals(home.getString(R.string.device_ctrl), ((TextView) taken.findViewById(R.id.dialog_text_message)).getText().toString());
        taken.findViewById(R.id.dialog_positive_button).performClick();
        // With the list already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the home above it
        // instead of stacking a second list, which is why the flag is checked.
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDeviceList.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void forcedUpdatePromptShowsOnEveryReturn() throws Exception {
        // Signed in with no robots, so the prompt is the only message dialog on the list.
        signIn();
        ShadowNativeCaller.setNewestAppVersion("99.0.0", 1);
        Activity list = StartSteps.launch();
        Dialog prompt = dialogOf(list, R.id.dialog_text_message);
        assertTrue(prompt.isShowing());
        assertEquals(list.getString(R.string.setting_has_new_version),
                ((TextView) prompt.findViewById(R.id.dialog_text_message)).getText().toString());

        // Pausing and resuming the same list must build a fresh prompt: assertNotSame rules out
        // the first dialog merely still showing.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        assertNotSame(prompt, dialogOf(list, R.id.dialog_text_message));
        assertTrue(dialogOf(list, R.id.dialog_text_message).isShowing());
    }

    /** Two robot hotspots: the user picks one, the phone sends it the home Wi-Fi, it is bound and listed. */
    @Test
    public void addingRobotPicksHotspotAndBindsIt() throws Exception {
        Activity wifiConfig = wifiConfigScreen();
        ((EditText) wifiConfig.findViewById(R.id.wifi_config_password_edit)).setText("secret1");
        // Both robots are placed before the search starts, so the hotspot dialog must list two;
        // position 1 must lead to B, as the final check shows.
        ShadowNativeCaller.placeRobot(ROBOT_A);
        ShadowNativeCaller.placeRobot(ROBOT_B);
        wifiConfig.findViewById(R.id.wifi_config_button).performClick();
        final Activity connect = StartSteps.openNext(wifiConfig);
        // The search runs on the connect screen's own threads, so the test waits in real time as
        // well, up to 40 s.
        waitFor(() -> dialogOf(connect, R.id.dialog_wifi_list_view) != null, 40);
        ListView hotspots = dialogOf(connect, R.id.dialog_wifi_list_view).findViewById(R.id.dialog_wifi_list_view);
        assertEquals(2, hotspots.getAdapter().getCount());
        // performItemClick with a null view still calls the list's item listener with position and
        // id 1.
        hotspots.performItemClick(null, 1, 1);

        final TextView progress = connect.findViewById(R.id.device_progress_text);
        // The progress layout shows first, then the connect button once the robot is bound; by
        // then the text must read 100%.
        waitFor(() -> connect.findViewById(R.id.device_progress_layout_all).getVisibility() == View.VISIBLE, 20);
        waitFor(() -> connect.findViewById(R.id.device_connect_button).getVisibility() == View.VISIBLE, 30);
        assertEquals("100%", progress.getText().toString());
        connect.findViewById(R.id.device_connect_button).performClick();
        // The new list holds only B, at page 0 of 1, since nothing else was bound.
        assertCurrent(StartSteps.openNext(connect), ROBOT_B, 0, 1);
    }

    /** A Chinese password is refused; with no robot hotspot around the search fails, back to the remembered password. */
    @Test
    public void wifiConfigRefusesChineseAndNoHotspotFails() throws Exception {
        Activity wifiConfig = wifiConfigScreen();
        EditText password = wifiConfig.findViewById(R.id.wifi_config_password_edit);
        // A password holding the escaped non-ASCII characters must be refused with a toast before
        // any screen starts.
        password.setText("\u5bc6\u7801123");
        wifiConfig.findViewById(R.id.wifi_config_button).performClick();
        assertEquals(wifiConfig.getString(R.string.device_chiese_wifi_name), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity is null only if the click stopped at the check.
        assertNull(shadowOf(wifiConfig).getNextStartedActivity());

        password.setText("secret1");
        // No robot was placed in this test, so the search has nothing to find.
        wifiConfig.findViewById(R.id.wifi_config_button).performClick();
        final Activity connect = StartSteps.openNext(wifiConfig);
        // Up to 60 s of real and looper time for the search to give up and show its failure
        // dialog.
        waitFor(() -> dialogOf(connect, R.id.dialog_text_title) != null, 60);
        Dialog failed = dialogOf(connect, R.id.dialog_text_title);
        assertEquals(connect.getString(R.string.device_serach_wifi_fail), ((TextView) failed.findViewById(R.id.dialog_text_title)).getText().toString());
        // The negative button goes back to the Wi-Fi config, which must show the password typed
        // before.
        failed.findViewById(R.id.dialog_negative_button).performClick();
        Activity again = StartSteps.openNext(connect);
        assertEquals("secret1", ((EditText) again.findViewById(R.id.wifi_config_password_edit)).getText().toString());
    }

    /**
     * Checks the shown name is alias(serial) and that the dot row has one child per robot, with
     * only the child at dot using the selected shape; dot 1 of 2 robots expects not selected, then
     * selected.
     */
    private static void assertCurrent(Activity list, String serial, int dot, int robots) {
        assertEquals(alias(serial), ((TextView) list.findViewById(R.id.device_list_name_text)).getText().toString());
        ViewGroup dots = list.findViewById(R.id.device_list_point_layout);
        assertEquals(robots, dots.getChildCount());
        for (int i = 0; i < robots; i++) {
            // getCreatedFromResId gives the drawable resource the background was inflated from, so
            // a background built in code would not match either shape.
            assertEquals(i == dot ? R.drawable.shape_tip_selected : R.drawable.shape_tip_no_selected,
                    shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    /** A finger's tap at the view's place on screen, through the window: a view laid over it takes the tap. */
    private static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates; a view of size 0 is tapped at its top-left
        // corner.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time and point, so the gesture is a plain tap with no
        // movement or delay.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // idle runs any click the view posted from its touch handling.
        idle();
    }

    /** From the empty robot list through the config tip (tick after its countdown) to the Wi-Fi config. */
    private static Activity wifiConfigScreen() throws Exception {
        Activity list = listOf();
        list.findViewById(R.id.device_list_add_button).performClick();
        Activity tip = StartSteps.openNext(list);
        final View tick = tip.findViewById(R.id.config_check_layout);
        View next = tip.findViewById(R.id.config_next_button);
        // Both controls must start disabled; waitFor then gives the tick up to 10 s of real and
        // looper time to turn on.
        assertFalse(tick.isEnabled() || next.isEnabled());
        waitFor(tick::isEnabled, 10);
        tick.performClick();
        // The permission is granted before next is pressed, so the app's check on that press finds
        // it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        next.performClick();
        Activity wifiConfig = StartSteps.openNext(tip);
        // The field must show HOME_WIFI, the network signIn left the phone on.
        assertEquals(HOME_WIFI, ((TextView) wifiConfig.findViewById(R.id.reset_original_password_edit)).getText().toString());
        return wifiConfig;
    }

    /** The robot list of a signed-in user who added these robots (the last one is the default). */
    private static Activity listOf(String... serials) throws Exception {
        // signIn makes the last serial the default, which is why listOf(ROBOT_A, ROBOT_B) opens on
        // B.
        signIn(serials);
        return StartSteps.launch();
    }

    /**
     * Signs in, joins HOME_WIFI and binds the given serials in order, then makes the last one
     * bound the default device; with no serials it only signs in.
     */
    private static void signIn(String... serials) throws Exception {
        StartSteps.createStartedService();
        JsonObject user = StartSteps.logIn("ann@mail.example.com", "secret1");
        NativeCaller.SetUserInfo(user.get("uid").getAsInt(), user.get("token").getAsString());
        joinWifi(HOME_WIFI);
        // A one-element array lets the lambda keep a value: it takes the JSON of each message with
        // cmdID 2013 and keeps its old value for any other message, so the last such message wins.
        final String[] added = new String[1];
        BridgeService.setMessageCallbackInterface((cmdID, rspID, jsonMsg, binaryMsg, msgLen) -> added[0] = cmdID == 2013 ? jsonMsg : added[0]);
        for (String serial : serials) {
            addRobot(serial);
        }
        // With no serials no such message arrives, added[0] stays null and no default is set.
        if (added[0] != null) {
            // The deviceID under info of the last message is made default; for serials A then B,
            // B's message comes last, so B is default.
            NativeCaller.UserSetDefaultOptdevice(JsonParser.parseString(added[0]).getAsJsonObject().getAsJsonObject("info").get("deviceID").getAsInt());
            idle();
        }
    }

    /** What adding a robot does, straight through the stand-in: its hotspot, the home Wi-Fi, the binding. */
    private static void addRobot(String serial) {
        // placeRobot gives the SSID the phone joins; the home credentials go out over that hotspot
        // before the phone switches back and binds the robot by serial.
        joinWifi(ShadowNativeCaller.placeRobot(serial));
        NativeCaller.ApModeConnect(HOME_WIFI, "secret1", 0, "");
        joinWifi(HOME_WIFI);
        NativeCaller.UserAddDevice(serial);
        // Runs the binding reply and its callbacks before the next robot is added or the app is
        // launched.
        idle();
    }

    /**
     * Adds the network and enables it with disableOthers true, so the phone moves to ssid.
     */
    private static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID wrapped in double quotes.
        network.SSID = "\"" + ssid + "\"";
        wifi.enableNetwork(wifi.addNetwork(network), true);
    }

    /**
     * ServerConfig.modelPrefix followed by the serial's last four characters; for QX2024000B2 that
     * is the prefix plus 00B2, and a serial shorter than four throws.
     */
    private static String alias(String serial) {
        return ServerConfig.modelPrefix + serial.substring(serial.length() - 4);
    }

    /** The last dialog the screen showed that holds the view (another test's screen may still run its threads). */
    private static Dialog dialogOf(Activity screen, int viewId) {
        Dialog found = null;
        // getShownDialogs holds every dialog shown so far, so later matches win and the context
        // check skips dialogs of other screens.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(viewId) != null && dialog.findViewById(viewId).getContext() == screen) {
                found = dialog;
            }
        }
        // null when no dialog of that screen holds the view, which waitFor reads as not yet.
        return found;
    }

    /** Lets the screen's own threads and the main looper run until done, as the user waits. */
    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // The condition is checked before each round, so a met one returns at once; each round
        // sleeps 100 ms for worker threads and advances the main looper 100 ms, so seconds 40
        // allows up to 400 rounds.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails when the time ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; delayed ones
        // need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
