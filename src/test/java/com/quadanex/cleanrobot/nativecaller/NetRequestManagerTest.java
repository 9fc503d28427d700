package com.quadanex.cleanrobot.nativecaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.quadanex.cleanrobot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetRequestManagerTest.OnlineNativeCaller.class)
public class NetRequestManagerTest {

    /** Online, counting the device-list requests that reach the native side. */
    @Implements(NativeCaller.class)
    public static class OnlineNativeCaller {
        static int deviceListRequests;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static boolean NetConnctStatus() {
            return true;
        }

        @Implementation
        protected static void UserGetDeviceLists(int errorcode) {
            deviceListRequests++;
        }
    }

    private Activity activity;
    private NetRequestManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = NetRequestManager.getInstance();
        manager.cancelTimeout();
        OnlineNativeCaller.deviceListRequests = 0;
    }

    private void requestDeviceList() {
        ArrayList<String> params = manager.resetParams();
        params.add("4");
        manager.sendRequest(activity, 2012, params);
    }

    @Test
    public void repeatOfWaitingRequestIsDropped() {
        requestDeviceList();
        requestDeviceList();
        assertEquals(1, OnlineNativeCaller.deviceListRequests);
    }

    @Test
    public void request160GoesOutWhileTheLastIsWaiting() {
        manager.sendRequest(activity, 160, null);
        shadowOf(getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        manager.sendRequest(activity, 160, null);
        shadowOf(getMainLooper()).idle();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void timeoutShowsNetworkToastAndFreesNextRequest() {
        requestDeviceList();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.please_check_net), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        requestDeviceList();
        assertEquals(2, OnlineNativeCaller.deviceListRequests);
    }
}
