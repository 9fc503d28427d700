package com.quadanex.cleanrobot;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsLogin() throws Exception {
        assertEquals(ActivityLogin.class, StartSteps.start().getClass());
    }

    /** A login reply's info kept as ActivityLogin keeps it takes the next start to the robot list. */
    @Test
    public void startWithStoredUserShowsRobotList() throws Exception {
        StartSteps.createStartedService();
        final String[] reply = new String[1];
        BridgeService.setMessageCallbackInterface((cmdID, rspID, jsonMsg, binaryMsg, msgLen) -> reply[0] = jsonMsg);
        NativeCaller.UserRegister("ann@mail.example.com", "secret1", "", 1017, 2, true);
        NativeCaller.UserLogin("ann@mail.example.com", "secret1", true, 1017);
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        PrefUtil.putString(context, "user_info", "user", JsonParser.parseString(reply[0]).getAsJsonObject().get("info").toString());

        assertEquals(ActivityDeviceList.class, StartSteps.launch().getClass());
    }
}
