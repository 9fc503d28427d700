/*
 * Robolectric tests that register a user, give the account a robot, log in and enter its home from
 * the robot list, then press grid entries and touch the map as a user would, checking the state
 * kept on ShadowNativeCaller.Robot. openHome builds this path before every test and keeps the
 * list, the home and the home's map controller in fields; enter opens another home from the same
 * list. Most steps go through settle, which runs the main looper for a given time and then waits
 * for the map view to take a queued task, so replies and the robot's moves reach the map before it
 * is read. assertRobotOnMap compares the drawn pose with the robot's pose in metres.
 */
package com.quadanex.cleanrobot.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mivevo.mapparse.RobotMapController;
import com.mivevo.render.MapRenderer;
import com.mivevo.view.MapView;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.ShadowNativeCaller;
import com.quadanex.cleanrobot.ui.home.ActivityConnectHelp;
import com.quadanex.cleanrobot.ui.home.ActivityHome;
import com.quadanex.cleanrobot.util.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home of a robot the account holds, reached through login, the robot list and its enter button. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String USER = "ann@mail.example.com";
    private static final String PASSWORD = "secret1";
    // Grid entries of the home
    private static final int AREA = 5, RECHARGE = 6, FIND = 7, SUCTION = 8, WALLS = 9, SPOT = 10, MANUAL = 11, SETTINGS = 14, HELP = 15;

    /**
     * Device ID from giveRobot; robot is its record, whose fields tests read and set.
     */
    private int devid;
    private ShadowNativeCaller.Robot robot;
    /**
     * The robot list stays open under each home, so a test can return to it and enter another
     * robot.
     */
    private Activity list;
    private ActivityHome home;
    /**
     * Assigned only in openHome, so it stays the first home's controller even after enter opens
     * another home.
     */
    private RobotMapController map;

    @Before
    public void openHome() throws Exception {
        // The login screen is kept to log in on; registering and giving the robot first means the
        // list already holds it after login.
        Activity login = StartSteps.start();
        StartSteps.register(USER, PASSWORD);
        devid = ShadowNativeCaller.giveRobot(USER, "RVC0000417");
        robot = ShadowNativeCaller.robot(devid);
        StartSteps.logInOnScreen(login, USER, PASSWORD);
        // 1000 ms of looper time lets the login reply arrive before the started list is opened.
        list = next(1000);
        home = enter(0);
        map = ReflectionHelpers.getField(home, "mapController");
        // What onSurfaceChanged would set for a 1080 x 1920 portrait surface.
        MapView.viewWidth = 1080;
        MapView.viewHeight = 1920;
        MapView.maxViewSide = 1920;
        // settle(0) runs only tasks already due, then waits for the map view's queue, so the first
        // map data is taken before a test begins.
        settle(0);
    }

    @Test
    public void homeShowsRobotNameMapAndPose() {
        // The robot's serial ends in 0417, which the title shows after the model prefix.
        assertEquals(ServerConfig.modelPrefix + "0417", ((TextView) home.findViewById(R.id.title_name)).getText().toString());
        assertEquals(robot.mapId, map.getMapId());
        assertRobotOnMap();
    }

    /** The second robot keeps Eco suction and has a new firmware; each home shows its own robot's. */
    @Test
    public void eachHomeShowsItsOwnRobotsSuctionAndFirmwareBadge() throws Exception {
        // The list is refreshed before each enter below, so it shows this second robot.
        ShadowNativeCaller.Robot other = ShadowNativeCaller.robot(ShadowNativeCaller.giveRobot(USER, "RVC0000418"));
        // Suction 2 must read as Eco in its home and its newer firmware must light the settings
        // badge, while the first robot shows Normal and no badge.
        other.suction = 2;
        other.newFirmware = "1.1.0";
        // Entering the second robot and then the first checks that a later home does not keep the
        // earlier one's suction or badge.
        for (int i : new int[]{1, 0}) {
            // Back on the list, which Android resumes, the user refreshes it and enters a robot.
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
            list.findViewById(R.id.device_list_refresh_text).performClick();
            ShadowLooper.idleMainLooper();
            home = enter(i);
            assertEquals(i == 1 ? other.alias : robot.alias, ((TextView) home.findViewById(R.id.title_name)).getText().toString());
            assertEquals(home.getString(i == 1 ? R.string.home_mode_eco : R.string.home_mode_normal), entry(SUCTION).getText().toString());
            GridView grid = (GridView) home.findViewById(R.id.home_mode_grid);
            // getView with no recycled view builds the settings cell afresh from the adapter's
            // current data.
            View badge = grid.getAdapter().getView(SETTINGS, null, grid).findViewById(R.id.clean_mode_new_version);
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, badge.getVisibility());
        }
    }

    @Test
    public void cleaningModesStartAndStopAndRobotMoves() throws Exception {
        // Grid positions and the workMode each must set, paired by index: position 0 expects 1,
        // position 6 (RECHARGE) expects 4.
        int[] entries = {0, 1, 2, 3, 4, RECHARGE};
        int[] workModes = {1, 3, 7, 6, 8, 4};
        for (int i = 0; i < entries.length; i++) {
            // Path length before starting; the robot must add to it within 500 ms of looper time.
            int cleaned = robot.path.size();
            tap(entries[i]);
            settle(500);
            assertEquals(workModes[i], robot.workMode);
            assertTrue(lit(entries[i]));
            assertTrue(robot.path.size() > cleaned);
            assertRobotOnMap();
            // A second tap on the lit entry stops the robot: workMode back to 0 and the label no
            // longer blue.
            tap(entries[i]);
            settle(0);
            assertEquals(0, robot.workMode);
            assertFalse(lit(entries[i]));
        }
        // FIND must count one seek; SUCTION must then leave suction at 2 with the label Eco.
        tap(FIND);
        settle(0);
        assertEquals(1, robot.seekCount);
        tap(SUCTION);
        settle(0);
        assertEquals(2, robot.suction);
        assertEquals(home.getString(R.string.home_mode_eco), entry(SUCTION).getText().toString());
    }

    @Test
    public void areaAddedMovedSavedAndCleaned() throws Exception {
        // AREA puts the home into area editing; add places one area at index 0 of the map's list.
        tap(AREA);
        home.findViewById(R.id.home_edit_add).performClick();
        float[] added = map.getAreaList().get(0);
        // A drag of 192 px on both axes, from (700, 1100) to (892, 1292), must raise element 3 of
        // the area.
        touch(map.getMapView(), MotionEvent.ACTION_DOWN, 700, 1100);
        touch(map.getMapView(), MotionEvent.ACTION_MOVE, 892, 1292);
        touch(map.getMapView(), MotionEvent.ACTION_UP, 892, 1292);
        float[] moved = map.getAreaList().get(0);
        assertTrue(moved[3] > added[3]);
        // OK sends the edited area; 500 ms lets the reply and the robot's first steps arrive.
        home.findViewById(R.id.home_edit_ok).performClick();
        settle(500);

        // The robot must hold exactly the area as last edited, within 1e-4, and be in work mode 9.
        assertArrayEquals(moved, robot.areas.get(0), 1e-4f);
        assertEquals(9, robot.workMode);
        assertTrue(lit(AREA));
        assertEquals(1, map.countAreas(false));
    }

    @Test
    public void virtualWallAndTappedSpotReachTheRobot() throws Exception {
        tap(WALLS);
        home.findViewById(R.id.home_edit_add).performClick();
        // The wall as placed, read before it is sent.
        float[] wall = map.getAreaList().get(0);
        home.findViewById(R.id.home_edit_ok).performClick();
        settle(0);
        assertEquals(1, robot.walls.size());
        // Elements 1 to 10 must match (the end index 11 is exclusive); element 0 is compared
        // separately after the map update.
        assertArrayEquals(Arrays.copyOfRange(wall, 1, 11), Arrays.copyOfRange(robot.walls.get(0), 1, 11), 1e-4f);
        // Back from the map stream under the robot's number.
        assertEquals(robot.walls.get(0)[0], map.getAreaList().get(0)[0], 0);

        // In SPOT mode a tap at (300, 600) sets the navigation pose; OK must send it as the target
        // and set work mode 3.
        tap(SPOT);
        touch(map.getMapView(), MotionEvent.ACTION_DOWN, 300, 600);
        touch(map.getMapView(), MotionEvent.ACTION_UP, 300, 600);
        float[] spot = map.getNavigationPose();
        home.findViewById(R.id.home_edit_ok).performClick();
        settle(0);
        assertArrayEquals(spot, robot.target, 1e-4f);
        assertEquals(3, robot.workMode);
    }

    @Test
    public void manualControlDrivesRobotAndBackLeaves() throws Exception {
        tap(MANUAL);
        // next(0) opens the screen MANUAL started without moving the looper clock.
        Activity manual = next(0);
        View pad = manual.findViewById(R.id.control_view);
        assertEquals(R.drawable.img_remote, shadowOf(pad.getBackground()).getCreatedFromResId());
        // Bitmap.createBitmap throws on a zero width or height, so this also requires the pad to
        // be laid out before it is drawn once off screen.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = robot.pose[0];
        // A press 5 px below the pad's top centre and its release must set work mode 2 and move
        // the robot 0.2 along x.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 5);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, 5);
        settle(0);
        assertEquals(2, robot.workMode);
        assertEquals(x + 0.2f, robot.pose[0], 1e-4f);
        // A parent that takes the gesture over cancels it: the robot stops as on a release.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 5);
        // CANCEL must stop the robot as UP did: after 1200 ms of real sleep x must have moved only
        // one more 0.2 step, to x + 0.4.
        touch(pad, MotionEvent.ACTION_CANCEL, pad.getWidth() / 2f, 5);
        Thread.sleep(1200);
        settle(0);
        assertEquals(x + 0.4f, robot.pose[0], 1e-4f);

        // Back must stop the robot, workMode 0, and finish the manual screen.
        manual.onBackPressed();
        settle(0);
        assertEquals(0, robot.workMode);
        assertTrue(manual.isFinishing());
    }

    @Test
    public void faultOpensErrorScreenAndOkClosesIt() throws Exception {
        // Fault 501 reported for this robot must start the error screen with that fault's title
        // and detail strings.
        ShadowNativeCaller.reportFault(devid, 501);
        Activity error = next(0);
        assertEquals(home.getString(R.string.fault_title_501), ((TextView) error.findViewById(R.id.error_title_text)).getText().toString());
        assertEquals(home.getString(R.string.fault_detailed_501), ((TextView) error.findViewById(R.id.error_detailed_text)).getText().toString());
        error.findViewById(R.id.error_ok_button).performClick();
        assertTrue(error.isFinishing());
    }

    @Test
    public void connectHelpOpensFromHome() throws Exception {
        tap(HELP);
        assertEquals(ActivityConnectHelp.class, next(0).getClass());
    }

    /** Enters the robot at index in the list's pager. */
    private ActivityHome enter(int index) throws Exception {
        ((ViewPager) list.findViewById(R.id.device_list_view_pager)).setCurrentItem(index);
        // The enter button opens the pager's current robot; the cast fails if a screen other than
        // the home started.
        list.findViewById(R.id.device_list_enter_button).performClick();
        return (ActivityHome) next(0);
    }

    /**
     * Runs the main looper for idleMs, then opens the app's next started activity;
     * getNextStartedActivity removes that intent, so each start is opened once.
     */
    private Activity next(long idleMs) throws Exception {
        ShadowLooper.idleMainLooper(idleMs, TimeUnit.MILLISECONDS);
        return StartSteps.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Runs the main looper for ms (replies, the robot's steps), then lets the map parse what came. */
    private void settle(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // A one-count latch counted down by a task queued on the map view; the test fails if the
        // view has not run it within 5 s.
        CountDownLatch parsed = new CountDownLatch(1);
        map.getMapView().queueEvent(parsed::countDown);
        assertTrue(parsed.await(5, TimeUnit.SECONDS));
    }

    /**
     * Clicks the grid item at entry with a null view; the listener gets entry as both position and
     * id.
     */
    private void tap(int entry) {
        ((GridView) home.findViewById(R.id.home_mode_grid)).performItemClick(null, entry, entry);
    }

    /**
     * Builds the cell afresh, so the label reflects the adapter's current state even before the
     * grid redraws.
     */
    private TextView entry(int position) {
        GridView grid = (GridView) home.findViewById(R.id.home_mode_grid);
        return (TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.clean_mode_text);
    }

    /**
     * An entry counts as lit when its label colour equals R.color.text_blue.
     */
    private boolean lit(int position) {
        return entry(position).getCurrentTextColor() == home.getResources().getColor(R.color.text_blue);
    }

    /**
     * The renderer works in units of 0.05 / mapScale metres; with mapScale 2 a drawn x of 40 is 40
     * × 0.025 = 1.0 m, which must match robot.pose[0] within 1e-3.
     */
    private void assertRobotOnMap() {
        MapRenderer renderer = ReflectionHelpers.getField(map.getMapView(), "renderer");
        float metersPerUnit = 0.05f / MapView.mapScale;
        assertEquals(robot.pose[0], renderer.getRobotPose()[0] * metersPerUnit, 1e-3f);
        assertEquals(robot.pose[1], renderer.getRobotPose()[1] * metersPerUnit, 1e-3f);
    }

    /**
     * Sends one event straight to the view in its own coordinates, not through the window, with
     * down and event time both now.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
