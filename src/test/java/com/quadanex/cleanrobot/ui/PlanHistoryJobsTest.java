/*
 * Robolectric tests of the plan list and editor and of the cleaning history and its day detail,
 * for a robot given to a newly registered user. Screens are driven by hand through
 * ActivityController: forward builds and resumes the screen the front one started and pushes it on
 * screens, back finishes the front one, hands a RESULT_OK down and resumes the one below. open
 * starts a home grid entry found by its title, and clean runs a cleaning mode so history records
 * exist. Plans and runs are also created and read directly on the robot record, so the screens can
 * be checked against it.
 */
package com.quadanex.cleanrobot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.ShadowNativeCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plans and history of a robot the account holds, reached from its home as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PlanHistoryJobsTest {
    private static final String USER = "bea@mail.example.com";
    private static final String PASSWORD = "secret1";
    /**
     * Home grid positions of the two modes clean runs; the detail names them Auto and Spot.
     */
    private static final int AUTO = 0, SPOT = 1;
    /**
     * The L keeps DAY and its products long: 375 days back is -32,400,000,000 ms, past the int
     * range.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Controllers of the screens forward opened, front one on top; the login screen never enters
     * it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int devid;
    private ShadowNativeCaller.Robot robot;

    @Before
    public void openHome() throws Exception {
        Activity login = StartSteps.start();
        StartSteps.register(USER, PASSWORD);
        devid = ShadowNativeCaller.giveRobot(USER, "RVC0000913");
        robot = ShadowNativeCaller.robot(devid);
        StartSteps.logInOnScreen(login, USER, PASSWORD);
        // After 1000 ms for the login reply the list comes to the front, its enter button starts
        // the home, and forward(0) brings the home up on top of it.
        forward(1000).findViewById(R.id.device_list_enter_button).performClick();
        forward(0);
    }

    @Test
    public void planListShowsTimeRepeatAndDaysOrItsEmptyView() throws Exception {
        // With no plans the empty view shows; back returns to the home so open builds a fresh plan
        // screen.
        Activity plans = open(R.string.plan_title);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.plan_none_layout).getVisibility());
        back();
        // Plans set straight on the robot, times in minutes since midnight: 20 * 60 shows as 20:00
        // and 7 * 60 + 30 as 07:30.
        NativeCaller.UserSetdeviceOrderRecord(devid, 1, true, true, 20 * 60, 2 | 32);
        NativeCaller.UserSetdeviceOrderRecord(devid, 2, true, false, 7 * 60 + 30, 127);
        plans = open(R.string.plan_title);
        assertEquals(View.GONE, plans.findViewById(R.id.plan_none_layout).getVisibility());
        // Rows must come in time order, so the 07:30 plan, set second, is row 0; 127 must read
        // Daily and 2 | 32 Mon Fri.
        assertPlan(plans, 0, "07:30", "Scheduled, Daily");
        assertPlan(plans, 1, "20:00", "Scheduled, Repeat Mon Fri");
    }

    @Test
    public void planAddedEditedSwitchedDeletedAndSeventeenthRefused() throws Exception {
        Activity plans = open(R.string.plan_title);
        plans.findViewById(R.id.plan_add_image).performClick();
        Activity setting = forward(0);
        // Wheel items 20 and 30 must give 20:30.
        pick(setting, R.id.plan_setting_left_loop_view, 20);
        pick(setting, R.id.plan_setting_right_loop_view, 30);
        // This first save, before any day is chosen, must be refused with a toast and keep the
        // editor open.
        setting.findViewById(R.id.plan_setting_save_text).performClick();
        assertEquals(setting.getString(R.string.plan_check_one_tip), ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.plan_setting_repeat_switch).performClick();
        setting.findViewById(R.id.plan_setting_mon_checkbox).performClick();
        setting.findViewById(R.id.plan_setting_fri_checkbox).performClick();
        setting.findViewById(R.id.plan_setting_save_text).performClick();
        // back closes the editor and resumes the plan list, handing on its result only if it set
        // RESULT_OK.
        plans = back();
        assertPlan(plans, 0, "20:30", "Scheduled, Repeat Mon Fri");

        row(plans, 0).findViewById(R.id.plan_item_layout).performClick();
        setting = forward(0);
        // Flipping the repeat switch again and ticking Sun must drop Repeat from the summary but
        // keep the days, and the edit must leave one plan on the robot.
        setting.findViewById(R.id.plan_setting_repeat_switch).performClick();
        setting.findViewById(R.id.plan_setting_sun_checkbox).performClick();
        setting.findViewById(R.id.plan_setting_save_text).performClick();
        plans = back();
        assertPlan(plans, 0, "20:30", "Scheduled, Sun Mon Fri");
        assertEquals(1, robot.plans.size());

        // The row's switch area sets enable on the robot to 0 and then back to 1; a freshly built
        // row's Switch must follow each time.
        for (int enable : new int[]{0, 1}) {
            row(plans, 0).findViewById(R.id.plan_item_switch_layout).performClick();
            idle(0);
            assertEquals(enable, robot.plans.values().iterator().next().get("enable").getAsInt());
            assertEquals(enable == 1, ((Switch) row(plans, 0).findViewById(R.id.plan_item_switch)).isChecked());
        }

        // A long press asks to delete; confirming empties the robot's plans and brings back the
        // empty view.
        row(plans, 0).findViewById(R.id.plan_item_layout).performLongClick();
        assertEquals(plans.getString(R.string.plan_sure_delete_plan), confirm());
        assertTrue(robot.plans.isEmpty());
        assertEquals(View.VISIBLE, plans.findViewById(R.id.plan_none_layout).getVisibility());

        back();
        // Sixteen plans, one per hour from 01:00, fill the list, so a seventeenth is refused with
        // a toast and starts no screen.
        for (int i = 1; i <= 16; i++) {
            NativeCaller.UserSetdeviceOrderRecord(devid, i, true, false, i * 60, 127);
        }
        plans = open(R.string.plan_title);
        plans.findViewById(R.id.plan_add_image).performClick();
        assertEquals(plans.getString(R.string.plan_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void homeRunsGroupedByMonthAndDayWithTotalsOrEmptyView() throws Exception {
        Activity history = open(R.string.history_title);
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_none_layout).getVisibility());
        back();
        // An Auto run stopped after 20 s and a Spot run left to finish within 60 s; the robot must
        // be idle afterwards.
        clean(AUTO, 20000);
        clean(SPOT, 0);
        assertEquals(0, robot.workMode);
        history = open(R.string.history_title);
        assertEquals(View.GONE, history.findViewById(R.id.history_none_layout).getVisibility());
        // Row 0 is the month heading and row 1 the day, both dated from the first record's
        // beginTime in seconds.
        View month = row(history, 0);
        View day = row(history, 1);
        Date begun = new Date(robot.records.get(0).get("beginTime").getAsLong() * 1000);
        assertEquals(new SimpleDateFormat("yyyy-MM").format(begun), text(month, R.id.record_item_title_text));
        assertEquals(new SimpleDateFormat("MM-dd").format(begun), text(day, R.id.record_item_date_text));
        // Day row and total show the summed area / 100 to one decimal; areas 700 + 534 = 1234
        // would give 12.3m² and 12.3.
        int area = robot.records.get(0).get("totalArea").getAsInt() + robot.records.get(1).get("totalArea").getAsInt();
        assertTrue(area > 0);
        assertEquals(new DecimalFormat("#0.0").format(area / 100f) + "m²", text(day, R.id.record_item_area_text));
        // Both runs together must show as 2min on the day row and 2 as the total time.
        assertEquals("2min", text(day, R.id.record_item_time_text));
        assertEquals(new DecimalFormat("#0.0").format(area / 100f), text(history, R.id.history_area_text));
        assertEquals("2", text(history, R.id.history_time_text));
    }

    @Test
    public void historyDeletesRunsOlderThanThreeOrThirtyDaysOrAll() throws Exception {
        // The robot's clock offset dates the three runs 375, 10 and 0 days back, one day row each.
        for (long daysAgo : new long[]{375, 10, 0}) {
            robot.clockOffset = -daysAgo * DAY;
            clean(AUTO, 5000);
        }
        Activity history = open(R.string.history_title);
        assertEquals(3, days(history));
        int[] options = {R.id.dialog_checkbox_del_month, R.id.dialog_checkbox_del_days, R.id.dialog_checkbox_del_all};
        // Options are tried in order month, days, all, and each must remove one more run: 2, then
        // 1, then none left.
        for (int i = 0; i < options.length; i++) {
            history.findViewById(R.id.history_delete_image).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(options[i]).performClick();
            dialog.findViewById(R.id.dialog_positive_button).performClick();
            idle(0);
            assertEquals(2 - i, robot.records.size());
            assertEquals(2 - i, days(history));
        }
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_none_layout).getVisibility());
    }

    /**
     * Native graphics mode gives bitmaps real pixels, so the picture's size and the sameAs
     * comparison below hold.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dayDetailShowsRunMapsFullScreenAndDeletesShownRun() throws Exception {
        clean(AUTO, 20000);
        clean(SPOT, 0);
        Activity history = open(R.string.history_title);
        ((ListView) history.findViewById(R.id.history_list_view)).performItemClick(null, 1, 1);
        // Position 1 is the day row below the month heading; its detail opens on records.get(0),
        // the later Spot run.
        Activity detail = forward(0);
        JsonObject shown = robot.records.get(0);
        // The detail shows totalArea × 0.01 to two decimals, so 1234 shows as 12.34.
        assertEquals(new DecimalFormat("#0.00").format(shown.get("totalArea").getAsInt() * 0.01), text(detail, R.id.history_detail_area_text));
        assertEquals("Spot", text(detail, R.id.history_detail_clean_mode_text));
        assertEquals("Normal", text(detail, R.id.history_detail_power_text));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.history_detail_view_pager);
        // One pager page per run of that day.
        assertEquals(2, pager.getChildCount());
        assertEquals("Started at " + new SimpleDateFormat("HH:mm:ss").format(new Date(shown.get("beginTime").getAsLong() * 1000)),
                text(pager.getChildAt(0), R.id.history_detail_time_text));
        ImageView map = (ImageView) pager.getChildAt(0).findViewById(R.id.history_detail_image);
        Bitmap picture = ((BitmapDrawable) map.getDrawable()).getBitmap();
        assertEquals(160, picture.getWidth());
        assertEquals(120, picture.getHeight());

        // Tapping the picture must open a dialog showing the same bitmap.
        map.performClick();
        ImageView full = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_image);
        assertTrue(((BitmapDrawable) full.getDrawable()).getBitmap().sameAs(picture));
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting removes the shown Spot run, leaving one record, one page and Auto shown; back
        // then shows that run's area as the history total.
        detail.findViewById(R.id.history_detail_delete_image).performClick();
        assertEquals(detail.getString(R.string.history_sure_delete), confirm());
        assertEquals(1, robot.records.size());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Auto", text(detail, R.id.history_detail_clean_mode_text));
        history = back();
        assertEquals(new DecimalFormat("#0.0").format(robot.records.get(0).get("totalArea").getAsInt() / 100f),
                text(history, R.id.history_area_text));
    }

    /** Taps the home's entry (a cleaning mode), lets the robot clean ms, then taps it again to stop; 0 lets it finish. */
    private void clean(int entry, long ms) throws Exception {
        // Reads the grid of the front screen, which must be the home.
        GridView grid = (GridView) screens.peek().get().findViewById(R.id.home_mode_grid);
        grid.performItemClick(null, entry, entry);
        // ms 0 idles 60000 ms of looper time so the run ends by itself and no stop tap is sent.
        idle(ms == 0 ? 60000 : ms);
        if (ms != 0) {
            grid.performItemClick(null, entry, entry);
            idle(0);
        }
    }

    /** Opens the home's entry titled title. */
    private Activity open(int title) throws Exception {
        GridView grid = (GridView) screens.peek().get().findViewById(R.id.home_mode_grid);
        // Clicks every entry whose ModeInfo title matches; with none, no screen starts and forward
        // fails on the null intent.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ModeInfo) grid.getAdapter().getItem(i)).getTextResId() == title) {
                grid.performItemClick(null, i, i);
            }
        }
        return forward(0);
    }

    /** The screen the front one started comes to the front. */
    private Activity forward(long idleMs) throws Exception {
        idle(idleMs);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!screens.isEmpty()) {
            // The front screen is paused before the new one is created, as Android does when one
            // screen starts another.
            screens.peek().pause();
        }
        // The class is loaded from the intent's component and built with that intent, so it sees
        // its extras; setup creates, starts and resumes it.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        idle(0);
        return screens.peek().get();
    }

    /** The front screen closes (finished, or back pressed); the one below comes back with its result. */
    private Activity back() throws Exception {
        ActivityController<? extends Activity> top = screens.pop();
        Activity closed = top.get();
        // finish comes before the teardown so the screen is finishing through onPause, onStop and
        // onDestroy.
        closed.finish();
        top.pause().stop().destroy();
        Activity below = screens.peek().get();
        // Only RESULT_OK is handed on, with the closed screen's own intent as the request and no
        // data; other results are dropped.
        if (shadowOf(closed).getResultCode() == Activity.RESULT_OK) {
            shadowOf(below).receiveResult(closed.getIntent(), Activity.RESULT_OK, null);
        }
        // The result is delivered before resume, the order Android uses for onActivityResult.
        screens.peek().resume();
        idle(0);
        return below;
    }

    /** Confirms the dialog shown; returns its message. */
    private String confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Id 0 makes text read the message view itself.
        String message = text(dialog.findViewById(R.id.dialog_text_message), 0);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        idle(0);
        return message;
    }

    /** Chooses the wheel's item: dragged down to the first, then up index rows of twice its 20 sp text. */
    private static void pick(Activity screen, int wheel, int index) {
        // One row is 40 sp in pixels, twice the 20 sp text; at scaledDensity 2 a row is 80 px.
        View view = screen.findViewById(wheel);
        float row = 40 * view.getResources().getDisplayMetrics().scaledDensity;
        // A drag of 100 rows down reaches the first item, then -index rows up: index 20 at 80 px
        // moves to -1600 px.
        for (float rows : new float[]{100, -index}) {
            // Every drag starts at y 0 and x 10, with event times of 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, rows * row, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, rows * row, 0));
        }
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static View row(Activity screen, int position) {
        // The plan list when the screen has one, otherwise the history list; getView with no
        // recycled view builds the row from current data.
        ListView list = (ListView) screen.findViewById(screen.findViewById(R.id.plan_list_view) != null ? R.id.plan_list_view : R.id.history_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertPlan(Activity plans, int position, String time, String summary) {
        assertEquals(time, text(row(plans, position), R.id.plan_item_time_text));
        assertEquals(summary, text(row(plans, position), R.id.plan_item_summery_text));
    }

    /** The history's day rows. */
    private static int days(Activity history) {
        int days = 0;
        ListView list = (ListView) history.findViewById(R.id.history_list_view);
        // Counts rows showing record_item_info_layout; month headings don't, so three runs on
        // three days count as 3.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            days += row(history, i).findViewById(R.id.record_item_info_layout).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return days;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * id 0 reads view as the TextView itself; any other id reads the TextView with that id inside
     * view.
     */
    private static String text(View view, int id) {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }
}
