package com.quadanex.cleanrobot;

import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
        StartSteps.logIn("ann@mail.example.com", "secret1");

        assertEquals(ActivityDeviceList.class, StartSteps.launch().getClass());
    }
}
