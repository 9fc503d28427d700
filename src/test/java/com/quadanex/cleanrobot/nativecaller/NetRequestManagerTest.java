/*
 * Tests that NetRequestManager holds one request at a time: a repeat sent while one waits is
 * dropped, the wait ends with a network toast at 8000 ms, and a control command goes through. Each
 * test counts replies by command id through the BridgeService callback.
 */
package com.quadanex.cleanrobot.nativecaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Requests through the stand-in from a screen that leaves the replies unread, so none ends the wait. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestManagerTest {

    private Activity activity;
    private NetRequestManager manager;
    private int deviceListReplies;
    private int controlReplies;

    @Before
    public void setUp() throws Exception {
        StartSteps.createStartedService();
        // Only counts replies; 2012 and 3015 are the command ids these tests send.
        BridgeService.setMessageCallbackInterface((cmdID, rspID, jsonMsg, binaryMsg, msgLen) -> {
            deviceListReplies += cmdID == 2012 ? 1 : 0;
            controlReplies += cmdID == 3015 ? 1 : 0;
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = NetRequestManager.getInstance();
        // The manager comes from getInstance and can still hold a wait from an earlier test, so
        // that wait is cleared first.
        manager.cancelTimeout();
    }

    private void requestDeviceList() {
        ArrayList<String> params = manager.resetParams();
        params.add("4");
        manager.sendRequest(activity, 2012, params);
    }

    @Test
    public void repeatOfWaitingRequestIsDropped() {
        requestDeviceList();
        // Sent before the looper runs, while the first request still waits, so only one reply
        // comes back.
        requestDeviceList();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, deviceListReplies);
    }

    @Test
    public void timeoutShowsNetworkToastAndFreesNextRequest() {
        requestDeviceList();
        // At 7900 ms the wait is still open: there is no toast yet, and the waiting dialog still
        // shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // 100 ms more reaches 8000 ms, when the timeout hides the dialog and shows the toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.please_check_net), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        requestDeviceList();
        shadowOf(getMainLooper()).idle();
        // The first request's reply counted one, so a second reply proves that the timeout let the
        // new request through.
        assertEquals(2, deviceListReplies);
    }

    @Test
    public void controlCommandReachesTheNativeSide() {
        ArrayList<String> params = manager.resetParams();
        params.add("7");
        manager.sendRequest(activity, 3015, params);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, controlReplies);
    }
}
