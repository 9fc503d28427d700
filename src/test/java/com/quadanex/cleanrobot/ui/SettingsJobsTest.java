/*
 * Runs the robot settings screens through Robolectric against ShadowNativeCaller's in-memory cloud
 * and robot. openSettings registers an account, gives it one robot whose settings differ from the
 * factory ones, logs in on screen and walks from the device list through the robot's home to its
 * settings. Each test clicks views and lets the main looper run so the shadow's queued replies
 * reach the screens, then checks both the Robot's fields and what the screens show. Screens are
 * built by hand from the starts the app records (next), and their controllers are kept so that a
 * return to one can be imitated by pause and resume (backTo).
 */
package com.quadanex.cleanrobot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.ShadowNativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.home.ActivityDeviceSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings of a robot the account holds, opened from its home as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private static final String USER = "bea@mail.example.com";
    private static final String PASSWORD = "secret1";
    // DeviceParamsSetting controls
    private static final int VOICE = 3, VOLUME = 4, CARPET = 6, HISTORY_MAP = 7;

    private int devid;
    private ShadowNativeCaller.Robot robot;
    /**
     * Controllers of the screens that next has started, keyed by their activity, so backTo can
     * pause and resume one later; entries are never removed.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private Activity list;
    private Activity home;
    private Activity settings;

    /** A robot that keeps other settings than the app's defaults: quiet, history map and voice off, carpet turbo on. */
    @Before
    public void openSettings() throws Exception {
        Activity login = StartSteps.start();
        StartSteps.register(USER, PASSWORD);
        // giveRobot looks the account up by name, so it must follow register, and it comes before
        // the login so the device list fetched afterwards already holds the robot.
        devid = ShadowNativeCaller.giveRobot(USER, "RVC0000808");
        robot = ShadowNativeCaller.robot(devid);
        // Each value differs from factorySettings (quiet 1, carpet 0, history map 1, voice 1,
        // volume 10), so the reset test can see every one of them change back.
        robot.quiet = 0;
        robot.params.put(CARPET, 1);
        robot.params.put(HISTORY_MAP, 0);
        robot.params.put(VOICE, 0);
        robot.params.put(VOLUME, 7);
        robot.autoUpgrade = 1;
        robot.timeZone = 3600;
        // A waiting version makes the settings show the new-version mark and, when they are opened
        // from the home, the upgrade prompt, while version stays the Robot's 1.0.0.
        robot.newFirmware = "1.1.0";
        // consumableHours is final in Robot, so the hours are copied into it rather than the array
        // being replaced.
        System.arraycopy(new int[]{120, 50, 150, 0}, 0, robot.consumableHours, 0, 4);
        StartSteps.logInOnScreen(login, USER, PASSWORD);
        // One second of looper time lets the login reply arrive and the app start the device list
        // before next builds it.
        list = next(1000);
        settings = enterSettings();
    }

    @After
    public void phoneTimeZone() {
        // setDefault(null) makes the JVM fall back to its own default zone, undoing the zone that
        // the time-zone test sets.
        TimeZone.setDefault(null);
    }

    /**
     * Reads back the state from openSettings: 3600 s east of UTC shows as GMT+01:00, and in
     * switches() order quiet 0, carpet 1, history 0, voice 0 and auto-upgrade 1 come out off, on,
     * off, off, on.
     */
    @Test
    public void settingsShowWhatTheRobotHolds() {
        assertEquals(robot.alias, text(settings, R.id.setting_nick_name_text));
        assertEquals(devid + "", text(settings, R.id.setting_did_text));
        assertEquals("1.0.0", text(settings, R.id.setting_version_name));
        assertTrue(settings.findViewById(R.id.setting_new_version_image).isShown());
        assertEquals("GMT+01:00", text(settings, R.id.setting_time_zone_text));
        assertArrayEquals(new boolean[]{false, true, false, false, true}, switches());
        // The bar runs one below the robot's volume: 7 shows as 6 here, a slide to 3 sets 4, and
        // factory volume 10 shows as 9.
        assertEquals(6, volumeBar().getProgress());
    }

    @Test
    public void renameRefusesAnEmptyNameAndShowsTheNewOneEverywhere() throws Exception {
        settings.findViewById(R.id.setting_nick_name_layout).performClick();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text);
        // An empty name must bring the not-null toast; the same input is filled again afterwards,
        // so the dialog is expected to stay open after the refusal.
        input.setText("");
        dialogOk();
        assertEquals(settings.getString(R.string.setting_nick_name_not_null), ShadowToast.getTextOfLatestToast());
        input.setText("Kitchen");
        dialogOk();
        assertEquals("Kitchen", robot.alias);
        assertEquals("Kitchen", text(settings, R.id.setting_nick_name_text));

        // backTo imitates closing the settings by pausing and resuming the home, which must then
        // read the name again; the list shows the new alias only after its refresh click.
        backTo(home);
        assertEquals("Kitchen", text(home, R.id.title_name));
        backTo(list);
        list.findViewById(R.id.device_list_refresh_text).performClick();
        idle(0);
        assertEquals("Kitchen", text(list, R.id.device_list_name_text));
    }

    @Test
    public void timeZoneQuietHoursSwitchesAndVolumeChangeTheRobotUnlessItRefuses() {
        // The phone's zone decides what is sent: 5 h 30 min east is 19800 s, which the shadow
        // stores as given.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        settings.findViewById(R.id.setting_time_zone_layout).performClick();
        dialogOk();
        assertEquals(19800, robot.timeZone);
        assertEquals("GMT+05:30", text(settings, R.id.setting_time_zone_text));

        // Turning quiet hours on goes through a confirming dialog, so the value is still 0 before
        // OK; turning them off takes effect without one.
        settings.findViewById(R.id.setting_quiet_switch_layout).performClick();
        assertEquals(0, robot.quiet);
        dialogOk();
        assertEquals(1, robot.quiet);
        settings.findViewById(R.id.setting_quiet_switch_layout).performClick();
        idle(0);
        assertEquals(0, robot.quiet);
        // Each click toggles one switch: carpet 1 to 0, history map 0 to 1, voice 0 to 1; quiet
        // hours are off again, hence the first false below.
        for (int layout : new int[]{R.id.setting_carpet_turbo_switch_layout, R.id.setting_memory_map_switch_layout,
                R.id.setting_voice_switch_layout}) {
            settings.findViewById(layout).performClick();
            idle(0);
        }
        assertEquals(0, (int) robot.params.get(CARPET));
        assertEquals(1, (int) robot.params.get(HISTORY_MAP));
        assertEquals(1, (int) robot.params.get(VOICE));
        assertArrayEquals(new boolean[]{false, false, true, true, true}, switches());
        slideVolumeTo(3);
        assertEquals(4, (int) robot.params.get(VOLUME));

        // Offline, the shadow refuses every change with 13003: the stored values stay, and the
        // screen must put the switch and the bar back, so the slide to 8 ends showing 3.
        robot.online = false;
        settings.findViewById(R.id.setting_carpet_turbo_switch_layout).performClick();
        idle(0);
        slideVolumeTo(8);
        assertEquals(0, (int) robot.params.get(CARPET));
        assertEquals(4, (int) robot.params.get(VOLUME));
        assertArrayEquals(new boolean[]{false, false, true, true, true}, switches());
        assertEquals(3, volumeBar().getProgress());
    }

    /**
     * Unlike quiet hours, the auto-upgrade switch changes the robot on a single click, and no
     * dialog is left open.
     */
    @Test
    public void autoUpgradeSwitchShowsAndChangesTheRobotsSetting() {
        assertTrue(((Switch) settings.findViewById(R.id.setting_auto_upgrade_switch)).isChecked());
        settings.findViewById(R.id.setting_auto_upgrade_switch_layout).performClick();
        idle(0);
        assertEquals(0, robot.autoUpgrade);
        assertFalse(((Switch) settings.findViewById(R.id.setting_auto_upgrade_switch)).isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firmwareUpgradeEndsOnTheRobotListWithTheNewVersion() throws Exception {
        // The home showed the robot's new-firmware badge, so its settings open with the upgrade prompt.
        Dialog prompt = dialogWith(R.id.dialog_text_message);
        assertEquals(settings.getString(R.string.setting_upgrade_tip), text(prompt, R.id.dialog_text_message));
        prompt.findViewById(R.id.dialog_positive_button).performClick();
        idle(0);
        Dialog progress = dialogWith(R.id.update);
        assertTrue(progress.isShowing());

        // The shadow installs for 30 s of looper time; 130 s covers that and whatever the app
        // waits before it reports success and returns to the device list.
        idle(130000);
        assertEquals(settings.getString(R.string.setting_upgrade_success), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals("1.1.0", robot.version);
        list = next(0);
        assertTrue(list instanceof ActivityDeviceList);
        // A second lets the list's device request come back before the robot is entered again; the
        // shadow has cleared newFirmware, which must hide the mark.
        idle(1000);
        settings = enterSettings();
        assertEquals("1.1.0", text(settings, R.id.setting_version_name));
        assertFalse(settings.findViewById(R.id.setting_new_version_image).isShown());
    }

    /**
     * Both actions wait for their confirming OK: carpet turbo is still 1 and calibrations still 0
     * until it is clicked.
     */
    @Test
    public void factoryResetAndZeroCalibrationAfterConfirming() throws Exception {
        settings.findViewById(R.id.setting_reset_layout).performClick();
        assertEquals(1, (int) robot.params.get(CARPET));
        dialogOk();
        assertEquals(0, (int) robot.params.get(CARPET));
        assertEquals(10, (int) robot.params.get(VOLUME));
        // The reset brings up a new settings screen; factory values read quiet on, carpet off,
        // history map and voice on and volume 10 at progress 9, while auto-upgrade keeps its 1,
        // which factorySettings does not touch.
        settings = next(1000);
        assertArrayEquals(new boolean[]{true, false, true, true, true}, switches());
        assertEquals(9, volumeBar().getProgress());

        settings.findViewById(R.id.setting_zero_layout).performClick();
        assertEquals(0, robot.calibrations);
        dialogOk();
        assertEquals(1, robot.calibrations);
        // After calibration a second dialog asks for the robot to be restarted, and its OK leaves
        // for the device list.
        assertEquals(settings.getString(R.string.setting_restart_device),
                text(ShadowDialog.getLatestDialog(), R.id.dialog_text_message));
        dialogOk();
        assertTrue(next(0) instanceof ActivityDeviceList);
    }

    @Test
    public void consumablesShowHoursAndLifeAndAPartResetsToFull() throws Exception {
        settings.findViewById(R.id.setting_consumables_layout).performClick();
        Activity consumables = next(0);
        ListView parts = consumables.findViewById(R.id.consumables_list_view);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            // getView with no recycled view inflates each row by itself, so the rows are read
            // without laying out the list.
            shown[i] = text(parts.getAdapter().getView(i, null, parts), R.id.item_consumables_percentage_text);
        }
        // Hours worked set the life shown: 120 h with 180 h left is 60 % (a 300 h life), 50 h of
        // the side brush at 75 % implies 200 h, 150 h of the filter shows 0 % and 0 h shows full.
        assertArrayEquals(new String[]{"60%", "75%", "0%", "100%"}, shown);
        assertEquals(consumables.getString(R.string.consumables_remaining_time, 180),
                text(parts.getAdapter().getView(0, null, parts), R.id.item_consumables_summery_text));

        // performItemClick calls the list's item click listener directly; a null view is enough to
        // open row 0.
        parts.performItemClick(null, 0, 0);
        Activity detail = next(0);
        assertEquals("120h", text(detail, R.id.consumables_worked_text));
        assertEquals("60%", text(detail, R.id.consumables_remaining_text));
        // The reset reaches the shadow as part 1, the main brush, and zeroes its hours; the detail
        // must then redraw to 0h and 100%.
        detail.findViewById(R.id.consumables_reset_button).performClick();
        dialogOk();
        assertEquals(0, robot.consumableHours[0]);
        assertEquals("0h", text(detail, R.id.consumables_worked_text));
        assertEquals("100%", text(detail, R.id.consumables_remaining_text));
    }

    /**
     * Opens the robot from the list, then clicks the home grid tile whose text is the settings
     * title; the loop does not stop at the first match, and if nothing matches no screen is
     * started and next fails on the null intent.
     */
    private Activity enterSettings() throws Exception {
        list.findViewById(R.id.device_list_enter_button).performClick();
        home = next(0);
        GridView grid = home.findViewById(R.id.home_mode_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ModeInfo) grid.getAdapter().getItem(i)).getTextResId() == R.string.setting_title) {
                grid.performItemClick(null, i, i);
            }
        }
        return next(0);
    }

    /** The screen started last, created and resumed. */
    private Activity next(long idleMs) throws Exception {
        idle(idleMs);
        // getNextStartedActivity hands out each recorded start once, oldest first, and null when
        // none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Delivers the replies to the requests the screen made while it was starting.
        idle(0);
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Back from the screens above to this one, which Android resumes. */
    private void backTo(Activity screen) {
        // Pausing and then resuming stands in for the screens above being closed; it works only
        // for a screen started through next.
        screens.get(screen).pause().resume();
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then, including the
        // shadow's delayed posts such as its 500 ms robot steps and the 30 s firmware install.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void dialogOk() {
        // The latest dialog must hold the positive button; the idle delivers the reply to whatever
        // request the click sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        idle(0);
    }

    /** The last dialog shown that holds the view. */
    private static Dialog dialogWith(int viewId) {
        Dialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Keeps the last match, so among several dialogs that hold the view, the one shown
            // latest wins; null when none holds it.
            found = shown.findViewById(viewId) != null ? shown : found;
        }
        return found;
    }

    /** Quiet hours, carpet turbo, history map, voice, auto-upgrade. */
    private boolean[] switches() {
        int[] ids = {R.id.setting_quiet_switch, R.id.setting_carpet_turbo_switch, R.id.setting_memory_map_switch,
                R.id.setting_voice_switch, R.id.setting_auto_upgrade_switch};
        boolean[] checked = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            checked[i] = ((Switch) settings.findViewById(ids[i])).isChecked();
        }
        return checked;
    }

    private SeekBar volumeBar() {
        return settings.findViewById(R.id.setting_voice_seek_bar);
    }

    private void slideVolumeTo(int progress) {
        volumeBar().setProgress(progress);
        // setProgress tells the listener only of a progress change that did not come from the
        // user, so the screen's end-of-drag handling is reached by calling onStopTrackingTouch
        // directly.
        shadowOf(volumeBar()).getOnSeekBarChangeListener().onStopTrackingTouch(volumeBar());
        idle(0);
    }

    /**
     * Activity, Dialog and View share no type that declares findViewById, hence three overloads;
     * each one casts the found view to TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
