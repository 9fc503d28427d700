package com.quadanex.cleanrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.ui.device.ActivityConfigHelp;
import com.quadanex.cleanrobot.ui.device.ActivityConfigTip;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceConnect;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.device.ActivityWifiConfig;
import com.quadanex.cleanrobot.ui.home.ActivityConnectHelp;
import com.quadanex.cleanrobot.ui.home.ActivityDeviceSetting;
import com.quadanex.cleanrobot.ui.home.ActivityError;
import com.quadanex.cleanrobot.ui.home.ActivityHome;
import com.quadanex.cleanrobot.ui.home.ActivityManualControl;
import com.quadanex.cleanrobot.ui.home.consumables.ActivityConsumables;
import com.quadanex.cleanrobot.ui.home.consumables.ActivityConsumablesDetail;
import com.quadanex.cleanrobot.ui.home.history.ActivityHistory;
import com.quadanex.cleanrobot.ui.home.history.ActivityHistoryDetail;
import com.quadanex.cleanrobot.ui.home.plan.ActivityPlanList;
import com.quadanex.cleanrobot.ui.home.plan.ActivityPlanSetting;
import com.quadanex.cleanrobot.ui.login.ActivityFindPassword;
import com.quadanex.cleanrobot.ui.login.ActivityFindPasswordCode;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.ui.login.ActivityRegister;
import com.quadanex.cleanrobot.ui.login.ActivityResetPassword;
import com.quadanex.cleanrobot.ui.user.ActivityAbout;
import com.quadanex.cleanrobot.ui.user.ActivityChangePassword;
import com.quadanex.cleanrobot.ui.user.ActivityHelp;
import com.quadanex.cleanrobot.ui.user.ActivityHelpDetail;
import com.quadanex.cleanrobot.ui.user.ActivityLanguage;
import com.quadanex.cleanrobot.ui.user.ActivityMenu;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Every screen, opened with the extras its starter passes, shows its title or first view. */
    @Test
    public void everyScreenOpensWithoutAMissingResource() throws Exception {
        StartSteps.createStartedService();
        RobotApplication.appStatus = 0;

        ConsumablesInfo brush = new ConsumablesInfo();
        brush.setType(1);
        brush.setName("Main brush");
        brush.setResId(R.drawable.consumables_main_brush);
        brush.setTotalTime(300);
        brush.setDescription("");
        brush.setNote("");
        HistoryInfo record = new HistoryInfo();
        record.setBeginTime(1700000000L);
        ArrayList<HistoryInfo> records = new ArrayList<>();
        records.add(record);

        open(ActivityLogin.class, 0, R.id.login_tab_layout);
        open(ActivityRegister.class, R.string.login_register, 0);
        open(ActivityFindPassword.class, R.string.login_find_password, 0, new Intent().putExtra("account", "ann@mail.example.com"));
        open(ActivityFindPasswordCode.class, R.string.login_find_password, 0, new Intent().putExtra("account", "ann@mail.example.com"));
        open(ActivityResetPassword.class, R.string.login_reset_password, 0,
                new Intent().putExtra("account", "ann@mail.example.com").putExtra("code", "123456"));
        open(ActivityProtocol.class, R.string.login_user_protocol, 0);
        open(ActivityMenu.class, R.string.setting_title, 0);
        open(ActivityChangePassword.class, R.string.login_change_password, 0);
        open(ActivityLanguage.class, R.string.laguage_change, 0);
        open(ActivityHelp.class, R.string.help_title, 0);
        open(ActivityHelpDetail.class, R.string.help_title, R.id.item_help_header, new Intent().putExtra("helpId", 3));
        open(ActivityAbout.class, R.string.about_title, 0);
        open(ActivityDeviceList.class, 0, R.id.device_list_view_pager);
        open(ActivityConfigHelp.class, R.string.device_connect_help, 0);
        open(ActivityConfigTip.class, R.string.device_config_network, 0);
        open(ActivityWifiConfig.class, R.string.device_config_network, 0);
        open(ActivityDeviceConnect.class, R.string.device_config_network, 0,
                new Intent().putExtra("ssid", "Home").putExtra("password", "12345678").putExtra("sLocalIp", "192.168.1.2"));
        AppCache.alias = "Robot 1"; // as the robot list leaves it
        Activity home = open(ActivityHome.class, 0, R.id.home_mode_grid, new Intent().putExtra("FirstStartDevice", true));
        assertEquals("Robot 1", ((TextView) home.findViewById(R.id.title_name)).getText().toString());
        open(ActivityManualControl.class, R.string.home_mode_manual, 0);
        open(ActivityHistory.class, R.string.history_title, 0);
        open(ActivityHistoryDetail.class, 0, R.id.history_detail_view_pager,
                new Intent().putParcelableArrayListExtra("InfoList", records));
        open(ActivityPlanList.class, R.string.plan_title, 0);
        open(ActivityPlanSetting.class, R.string.plan_title, 0);
        open(ActivityDeviceSetting.class, R.string.setting_title, 0);
        open(ActivityConsumables.class, R.string.setting_consumables, 0);
        open(ActivityConsumablesDetail.class, 0, R.id.consumables_reset_button, new Intent().putExtra("ConsumablesInfo", brush));
        open(ActivityError.class, R.string.fault_title, 0, new Intent().putExtra("faultCode", 500));
        open(ActivityConnectHelp.class, R.string.connect_help_title, 0);
    }

    /** The robot reports a new firmware: the home's settings entry opens settings with its upgrade prompt. */
    @Test
    public void homeOpensSettingsWithUpdateWhenTheRobotHasNewFirmware() throws Exception {
        StartSteps.createStartedService();
        RobotApplication.appStatus = 0;
        PrefUtil.putInt(RuntimeEnvironment.getApplication(), "cleanRobot", "newVersion", 1);
        AppCache.alias = "Robot 1"; // as the robot list leaves it
        Activity home = open(ActivityHome.class, 0, R.id.home_mode_grid);
        GridView grid = (GridView) home.findViewById(R.id.home_mode_grid);
        grid.performItemClick(null, 14, 14);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDeviceSetting.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("update", false));
    }

    private Activity open(Class<? extends Activity> screen, int title, int firstView) {
        return open(screen, title, firstView, new Intent());
    }

    private Activity open(Class<? extends Activity> screen, int title, int firstView, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (title != 0) {
            assertEquals(screen.getSimpleName(), activity.getString(title),
                    ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
        }
        if (firstView != 0) {
            assertNotNull(screen.getSimpleName(), activity.findViewById(firstView));
        }
        return activity;
    }
}
