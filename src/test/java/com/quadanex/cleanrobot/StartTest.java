/*
 * Checks that a fresh start, with nothing stored yet, ends on the login screen.
 */
package com.quadanex.cleanrobot;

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
}
