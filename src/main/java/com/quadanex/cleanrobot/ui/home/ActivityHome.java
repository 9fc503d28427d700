package com.quadanex.cleanrobot.ui.home;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.home.history.ActivityHistory;
import com.quadanex.cleanrobot.ui.home.plan.ActivityPlanList;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of the current robot, opened from the robot list: the robot's name in the title bar and a
 * grid of entries that open manual control, history, plans, settings and the connect help. The
 * settings entry carries the new-version badge; home_map_layout is where the map goes.
 */
public class ActivityHome extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int SETTING_INDEX = 3;
    private static final int[] MODE_TEXTS = {R.string.home_mode_manual, R.string.history_title,
            R.string.plan_title, R.string.setting_title, R.string.connect_help_title};
    private static final int[] MODE_IMAGES = {R.drawable.mode_manual, R.drawable.mode_history,
            R.drawable.mode_plan, R.drawable.mode_setting, R.drawable.mode_help};
    private static final Class<?>[] MODE_SCREENS = {ActivityManualControl.class, ActivityHistory.class,
            ActivityPlanList.class, ActivityDeviceSetting.class, ActivityConnectHelp.class};

    private List<ModeInfo> modes = new ArrayList<>();
    private ModeAdapter modeAdapter;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_home);
        setTitleText(AppCache.alias);
        for (int i = 0; i < MODE_TEXTS.length; i++) {
            ModeInfo info = new ModeInfo();
            info.setEnableImageResId(MODE_IMAGES[i]);
            info.setDisableImageResId(MODE_IMAGES[i]);
            info.setTextResId(MODE_TEXTS[i]);
            info.setEnable(true);
            modes.add(info);
        }
        modeAdapter = new ModeAdapter(this, modes);
        GridView modeGrid = (GridView) findViewById(R.id.home_mode_grid);
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The robot's newVersion flag is stored by every 3022 reply (BaseActivity.handleGlobalInfo).
        modes.get(SETTING_INDEX).setNewVersion(PrefUtil.getInt(context, "cleanRobot", "newVersion", 0) == 1);
        modeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, MODE_SCREENS[position]);
        if (position == SETTING_INDEX && modes.get(SETTING_INDEX).isNewVersion()) {
            // The settings screen opens the firmware upgrade prompt at once.
            intent.putExtra("update", true);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
    }
}
