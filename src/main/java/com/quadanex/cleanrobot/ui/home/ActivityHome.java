/*
 * Drives the robot's home screen from a grid whose positions are fixed indexes into MODE_TEXTS,
 * MODE_IMAGES and the related tables. The first seven positions are cleaning modes, paired by
 * index with CLEAN_REQUESTS and WORK_MODES. The next four act on the robot or the map, and the
 * last five open other screens. Replies arrive off the UI thread: JSON state updates the grid, and
 * binary map packets go to RobotMapController. Map editing puts the controller into a region state
 * and shows the edit bar; on OK, the edited shapes become native calls.
 */
package com.quadanex.cleanrobot.ui.home;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.mivevo.mapparse.RobotMapController;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.home.history.ActivityHistory;
import com.quadanex.cleanrobot.ui.home.plan.ActivityPlanList;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home of the current robot, opened from the robot list: the robot's name in the title bar, its
 * live map (home_map_layout, fed by the robot's map stream) and a grid of entries. The cleaning
 * entries start and stop their mode and show the one the robot reports (push 3500); the others
 * find the robot, change the suction, edit virtual walls, send the robot to a spot, and open
 * manual control, history, plans, settings and the connect help. The suction entry and the
 * settings entry's new-version badge show the robot's own settings (3022). Areas, walls and the
 * spot are edited on the map with the home_edit_layout bar.
 */
public class ActivityHome extends BaseActivity implements AdapterView.OnItemClickListener {

    // Cleaning entries (auto, spot, edge, spiral, scrubbing, area, recharge): their requests and
    // the work modes the robot reports while running them.
    private static final int[] CLEAN_REQUESTS = {3010, 3013, 3041, 3043, 3042, 3009, 3008};
    /**
     * The array length, 7, also marks where the cleaning entries end: throughout the class, a
     * position below WORK_MODES.length is a cleaning entry.
     */
    private static final int[] WORK_MODES = {1, 3, 7, 6, 8, 9, 4};
    /**
     * Grid positions. SCREENS_INDEX, 11, is the first entry that opens a screen, so
     * MODE_SCREENS[position - 11] must follow the order of the last five MODE_TEXTS.
     */
    private static final int AREA_INDEX = 5, RECHARGE_INDEX = 6, FIND_INDEX = 7, SUCTION_INDEX = 8,
            WALL_INDEX = 9, SCREENS_INDEX = 11, SETTING_INDEX = 14;
    // RobotMapController's region states: edit areas, edit walls, tap a spot.
    private static final int REGION_AREA = 9, REGION_WALL = 10, REGION_SPOT = 11;
    /**
     * MODE_TEXTS and MODE_IMAGES must keep the same length and order, because initData walks both
     * by index.
     */
    private static final int[] MODE_TEXTS = {R.string.home_mode_auto, R.string.home_mode_spot,
            R.string.home_mode_edge, R.string.home_mode_spiral, R.string.home_mode_scrubbing,
            R.string.home_mode_area, R.string.home_mode_recharge, R.string.home_mode_find,
            R.string.home_mode_normal, R.string.home_mode_wall, R.string.home_mode_target,
            R.string.home_mode_manual, R.string.history_title, R.string.plan_title, R.string.setting_title,
            R.string.connect_help_title};
    private static final int[] MODE_IMAGES = {R.drawable.mode_auto, R.drawable.mode_spot, R.drawable.mode_edge,
            R.drawable.mode_spiral, R.drawable.mode_scrubbing, R.drawable.mode_area, R.drawable.mode_recharge,
            R.drawable.mode_find, R.drawable.mode_suction, R.drawable.mode_wall, R.drawable.mode_target,
            R.drawable.mode_manual, R.drawable.mode_history, R.drawable.mode_plan, R.drawable.mode_setting,
            R.drawable.mode_help};
    private static final Class<?>[] MODE_SCREENS = {ActivityManualControl.class, ActivityHistory.class,
            ActivityPlanList.class, ActivityDeviceSetting.class, ActivityConnectHelp.class};
    // Suction 0 turbo, 2 eco, any other normal, as the history reads it.
    private static final int[] SUCTION_TEXTS = {R.string.home_mode_turbo, R.string.home_mode_normal, R.string.home_mode_eco};

    private List<ModeInfo> modes = new ArrayList<>();
    private ModeAdapter modeAdapter;
    private RobotMapController mapController = new RobotMapController();
    private View editLayout, addButton;
    /**
     * workMode and faultCode hold the last pushed state. suction starts at 1, normal, until 3022
     * answers. pendingSuction is the value sent with 3044 and is adopted only when that reply
     * succeeds. editRegion is 0 while no edit is open.
     */
    private int workMode, faultCode, suction = 1, pendingSuction, editRegion;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_home);
        if (getIntent().getBooleanExtra("FirstStartDevice", false)) {
            // A robot entered anew: its control lock (reply 3015), which the requests that carry
            // no robot id (settings, upgrade, consumables, history) act on.
            NativeCaller.SelectedDeviceId(AppCache.deviceId);
        }
        // Builds one ModeInfo per entry. Cleaning entries start disabled and show mode_off until a
        // push lights them; all other entries stay enabled and show their own image.
        for (int i = 0; i < MODE_TEXTS.length; i++) {
            ModeInfo info = new ModeInfo();
            info.setEnableImageResId(MODE_IMAGES[i]);
            info.setDisableImageResId(i < WORK_MODES.length ? R.drawable.mode_off : MODE_IMAGES[i]);
            info.setTextResId(MODE_TEXTS[i]);
            info.setEnable(i >= WORK_MODES.length);
            modes.add(info);
        }
        modeAdapter = new ModeAdapter(this, modes);
        GridView modeGrid = (GridView) findViewById(R.id.home_mode_grid);
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(this);
        editLayout = findViewById(R.id.home_edit_layout);
        addButton = findViewById(R.id.home_edit_add);
        addButton.setOnClickListener(this);
        findViewById(R.id.home_edit_ok).setOnClickListener(this);
        findViewById(R.id.home_edit_cancel).setOnClickListener(this);
        // The map view is placed in home_map_layout, and onBinaryData feeds it through
        // dispatchCmd.
        mapController.attachTo(this, (FrameLayout) findViewById(R.id.home_map_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name as the settings screen may have just changed it.
        setTitleText(AppCache.alias);
        // This robot's settings: its suction and whether a new firmware waits.
        sendRequest(3022, null);
        // The robot streams its map, charger and pose from here on, and reports its state.
        NativeCaller.PullCleanRealMapData(AppCache.deviceId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the area entry while area cleaning is not running opens area editing. While it
        // runs, the next branch sends 3009 with "0" to stop it.
        if (position == AREA_INDEX && workMode != WORK_MODES[AREA_INDEX]) {
            startEdit(REGION_AREA);
        } else if (position < WORK_MODES.length) {
            // A running mode's entry stops it; recharge takes "true"/"false", the others 1/0.
            boolean start = workMode != WORK_MODES[position];
            // For example, recharge while workMode is not 4 sends 3008 with "true", and spot while
            // workMode is 3 sends 3013 with "0".
            sendRequest(CLEAN_REQUESTS[position], position == RECHARGE_INDEX ? start + "" : start ? "1" : "0");
        } else if (position == FIND_INDEX) {
            sendRequest(3040, null);
        } else if (position == SUCTION_INDEX) {
            // Steps 0 → 1 → 2 → 0 from the shown value, so from normal (1) it sends 2. The entry's
            // text changes only after 3044 succeeds.
            pendingSuction = (shownSuction() + 1) % SUCTION_TEXTS.length;
            sendRequest(3044, pendingSuction + "");
        } else if (position < SCREENS_INDEX) {
            // Only positions 9 and 10 reach this branch: 9 edits walls and 10 picks a spot.
            startEdit(position == WALL_INDEX ? REGION_WALL : REGION_SPOT);
        } else {
            // Positions 11 to 15 map to MODE_SCREENS 0 to 4.
            Intent intent = new Intent(this, MODE_SCREENS[position - SCREENS_INDEX]);
            if (position == SETTING_INDEX && modes.get(SETTING_INDEX).isNewVersion()) {
                // The settings screen opens the firmware upgrade prompt at once.
                intent.putExtra("update", true);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_edit_add:
                // Passes true when walls are being edited and false for areas.
                mapController.checkAreaCount(editRegion == REGION_WALL);
                break;
            case R.id.home_edit_ok:
                // saveEdit reads editRegion, so it must run before endEdit resets editRegion to 0;
                // otherwise the data would go down the wall branch.
                saveEdit();
                endEdit();
                break;
            case R.id.home_edit_cancel:
                // The edits are dropped before the controller leaves the region state.
                mapController.clearEdits();
                endEdit();
                break;
        }
    }

    @Override
    public void handleNetJsonMessage(final int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        // Only replies whose result is 0 go any further.
        if (response == null || response.getResult() != 0) {
            return;
        }
        // info is taken on the network thread and captured as final for the UI runnable.
        final JsonObject info = response.getInfo();
        // Replies come on the network library's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cmdID == 3500) {
                    showState(info);
                } else if (cmdID == 3044) {
                    // Success confirms the value that was sent, and it is stored as ecoMode so
                    // that later reads agree.
                    suction = pendingSuction;
                    PrefUtil.putInt(context, "cleanRobot", "ecoMode", suction);
                    showSuction();
                } else if (cmdID == 3022) {
                    // BaseActivity.handleGlobalInfo has just stored the robot's settings.
                    suction = PrefUtil.getInt(context, "cleanRobot", "ecoMode", 1);
                    // A newVersion of 1 sets the settings entry's badge, which onItemClick then
                    // turns into the "update" extra.
                    modes.get(SETTING_INDEX).setNewVersion(PrefUtil.getInt(context, "cleanRobot", "newVersion", 0) == 1);
                    showSuction();
                }
            }
        });
    }

    @Override
    public void onBinaryData(int cmdID, byte[] binaryMsg, int msgLen) {
        super.onBinaryData(cmdID, binaryMsg, msgLen);
        // Only these map packet codes are passed on, with the buffer cut to msgLen bytes.
        if (cmdID == 4015 || cmdID == 4016 || cmdID == 4017 || cmdID == 4019) {
            mapController.dispatchCmd(cmdID, Arrays.copyOf(binaryMsg, msgLen));
        }
    }

    @Override
    protected void onDestroy() {
        mapController.invalidateMap();
        super.onDestroy();
    }

    private void sendRequest(int rsp, String value) {
        List<String> params = NetRequestManager.getInstance().resetParams();
        // Params are the device id, followed by value when it is not null; for example,
        // sendRequest(3044, "2") sends [deviceId, "2"].
        params.add(AppCache.deviceId + "");
        if (value != null) {
            params.add(value);
        }
        NetRequestManager.getInstance().sendRequest(this, rsp, params);
    }

    /** The entry of the reported work mode is lit; a new fault code opens the error screen. */
    private void showState(JsonObject info) {
        workMode = info.get("workMode").getAsInt();
        for (int i = 0; i < WORK_MODES.length; i++) {
            // The WORK_MODES values are distinct, so at most one cleaning entry is lit, and an
            // unlisted mode lights none.
            modes.get(i).setEnable(WORK_MODES[i] == workMode);
        }
        modeAdapter.notifyDataSetChanged();
        // When faultCode is absent, it counts as 0.
        int fault = info.has("faultCode") ? info.get("faultCode").getAsInt() : 0;
        // The error screen opens once per new fault. A repeat of the same code does nothing, while
        // a push of 0 clears the stored code, so a later return of the old code opens the screen
        // again.
        if (fault > 0 && fault != faultCode) {
            startActivity(new Intent(this, ActivityError.class).putExtra("faultCode", fault));
        }
        faultCode = fault;
    }

    private int shownSuction() {
        // Maps any value other than 0 or 2 to 1, which keeps SUCTION_TEXTS in range; for example,
        // a stored 3 shows as normal.
        return suction == 0 || suction == 2 ? suction : 1;
    }

    private void showSuction() {
        modes.get(SUCTION_INDEX).setTextResId(SUCTION_TEXTS[shownSuction()]);
        modeAdapter.notifyDataSetChanged();
    }

    private void startEdit(int region) {
        editRegion = region;
        mapController.setRegionState(region, true);
        // The add button is hidden for a spot, which has no shapes to add.
        addButton.setVisibility(region == REGION_SPOT ? View.GONE : View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);
    }

    private void endEdit() {
        if (editRegion == REGION_SPOT) {
            // Only the spot edit resets the navigation target.
            mapController.resetNavigation();
        }
        editRegion = 0;
        // Region 0 with false takes the controller out of editing.
        mapController.setRegionState(0, false);
        editLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the tapped spot, or the areas (then starts area cleaning) or the walls on the map:
     * rows {id, clean type, point count, x0, y0, ...} in meters; a shape deleted on the map has
     * no points and is left out.
     */
    private void saveEdit() {
        int mapId = mapController.getMapId();
        if (editRegion == REGION_SPOT) {
            float[] spot = mapController.getNavigationPose();
            // Nothing is sent when no spot was tapped.
            if (spot != null) {
                NativeCaller.DeviceMapIDNavigateMove(AppCache.deviceId, mapId, spot[0], spot[1], spot[2]);
            }
            return;
        }
        List<float[]> rows = new ArrayList<>();
        for (float[] row : mapController.getAreaList()) {
            // row[2] is the point count; rows with 0 points are shapes deleted on the map.
            if (row[2] > 0) {
                rows.add(row);
            }
        }
        int count = rows.size();
        // Parallel arrays with one slot per kept shape; offsets are float indexes into the flat
        // points array.
        int[] ids = new int[count], cleanTimes = new int[count], pointCounts = new int[count],
                offsets = new int[count], closed = new int[count];
        float[] points = new float[0];
        for (int i = 0; i < count; i++) {
            float[] row = rows.get(i);
            ids[i] = (int) row[0];
            cleanTimes[i] = 1;
            pointCounts[i] = (int) row[2];
            // A four-point shape is sent as closed (1); any other count is sent as open (0).
            closed[i] = pointCounts[i] == 4 ? 1 : 0;
            // Trace: shapes with 4 and 2 points get offsets 0 and 8 and leave a points array of 12
            // floats.
            offsets[i] = points.length;
            points = Arrays.copyOf(points, points.length + 2 * pointCounts[i]);
            // The x, y pairs start at row[3].
            System.arraycopy(row, 3, points, offsets[i], 2 * pointCounts[i]);
        }
        if (editRegion == REGION_AREA) {
            // Every area gets a cleanTimes of 1, and row[1] is not sent. After the areas are
            // stored, 3009 with "1" starts area cleaning.
            NativeCaller.DeviceSetMapIDAreaCleanInfo(AppCache.deviceId, mapId, ids, cleanTimes, pointCounts, points, count);
            sendRequest(3009, "1");
        } else {
            // Walls send closed flags and offsets in place of ids and clean times, and no cleaning
            // starts.
            NativeCaller.DeviceSetMapIDVirwallListInfo(AppCache.deviceId, mapId, closed, offsets, pointCounts, points, count);
        }
    }
}
