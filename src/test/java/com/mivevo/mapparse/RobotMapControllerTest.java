package com.mivevo.mapparse;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mivevo.render.MapRenderer;
import com.mivevo.view.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RobotMapControllerTest {
    private static final int MAP = 5;
    private static final float RES = 0.05f;
    // {id, type, point count, x0, y0, ...} in meters, as getAreaList reports them
    private static final float[][] AREAS = {
            {3, 0, 4, 0, .8f, 0, .2f, .6f, .2f, .6f, .8f},
            {4, 2, 4, -.8f, -.2f, -.8f, -.8f, -.2f, -.8f, -.2f, -.2f}};
    private static final float[][] WALLS = {
            {7, 0, 4, -.8f, .8f, -.8f, .4f, -.4f, .4f, -.4f, .8f},
            {8, 0, 2, .2f, -.6f, .6f, -.6f}};

    private RobotMapController controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        controller = new RobotMapController();
        controller.attachTo(context, new FrameLayout(context));
        // What onSurfaceChanged would set for a 1080 x 1920 portrait surface.
        MapView.viewWidth = 1080;
        MapView.viewHeight = 1920;
        MapView.maxViewSide = 1920;
    }

    @Test
    public void globalPacketLoadsMapAreasAndWalls() {
        controller.parseGlobalInfo(global(0xBE, MAP, WALLS, AREAS));

        assertEquals(MAP, controller.getMapId());
        assertEquals(2, controller.countAreas(false));
        assertEquals(2, controller.countAreas(true));
        controller.setRegionState(9, false);
        assertRows(AREAS, controller.getAreaList());
        controller.setRegionState(0, false);
        assertRows(WALLS, controller.getAreaList());
    }

    @Test
    public void posePacketMovesRobotAndNewWallKeepsClearOfIt() throws Exception {
        controller.parseGlobalInfo(global(0x02, MAP, null, null));
        controller.dispatchCmd(4017, pose(ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN), 1f, -.5f).array());
        CountDownLatch done = new CountDownLatch(1);
        controller.getMapView().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        controller.setRegionState(10, true);
        controller.checkAreaCount(true);
        // The new wall would cover the robot: it is put 0.2 m right of it.
        assertEquals(1.2f, controller.getAreaList().get(0)[3], 1e-4f);
    }

    @Test
    public void newAreaLandsAtViewCentreAndMovesByDrag() {
        controller.parseGlobalInfo(global(0x02, MAP, null, null));
        controller.setRegionState(9, true);
        controller.checkAreaCount(false);

        float metersPerUnit = RES / MapView.mapScale;
        float[] area = controller.getAreaList().get(0);
        // Top-left corner at the centre, plus the 0.05-unit shift of an add with an unmoved view.
        assertEquals(.05f * metersPerUnit, area[3], 1e-4f);
        assertEquals(.05f * metersPerUnit, area[4], 1e-4f);

        touch(MotionEvent.ACTION_DOWN, 700, 1100);
        touch(MotionEvent.ACTION_MOVE, 892, 1292);
        touch(MotionEvent.ACTION_UP, 892, 1292);
        float moved = 192f * 2 / 1920 / MapRenderer.baseMatrix[0] * metersPerUnit;
        float[] after = controller.getAreaList().get(0);
        assertEquals(area[3] + moved, after[3], 1e-4f);
        assertEquals(area[4] - moved, after[4], 1e-4f);
    }

    @Test
    public void packetOfAnotherMapLeavesListsAlone() {
        controller.parseGlobalInfo(global(0xBE, MAP, WALLS, AREAS));
        controller.parseGlobalInfo(global(0x30, MAP + 1, new float[0][], new float[0][]));

        assertEquals(MAP, controller.getMapId());
        assertEquals(2, controller.countAreas(false));
        assertEquals(2, controller.countAreas(true));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        controller.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void assertRows(float[][] expected, List<float[]> rows) {
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], rows.get(i), 1e-4f);
        }
    }

    /** A zlib-compressed 4015/4016 payload with the sections of mask (0x02 .. 0x80). */
    private static byte[] global(int mask, int mapId, float[][] walls, float[][] areas) {
        ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) mask);
        if ((mask & 0x02) != 0) {
            b.putInt(mapId).putInt(1).putInt(0).putInt(40).putInt(40);
            b.putFloat(-1).putFloat(-1).putFloat(1).putFloat(1).putFloat(RES);
            for (int i = 0; i < 40 * 40; i++) {
                b.put((byte) 1);
            }
        }
        if ((mask & 0x04) != 0) {
            b.putInt(mapId).putInt(0).putInt(2);
            b.put((byte) 1).putFloat(0).putFloat(0).put((byte) 1).putFloat(.2f).putFloat(0);
        }
        if ((mask & 0x08) != 0) {
            b.putInt(mapId).putFloat(-.5f).putFloat(.5f).putFloat(0);
        }
        for (float[][] list : (mask & 0x30) != 0 ? new float[][][]{walls, areas} : new float[0][][]) {
            b.putInt(mapId).putInt(0).putInt(list.length);
            for (float[] row : list) {
                b.putInt((int) row[0]).putInt((int) row[1]).putInt((int) row[2]);
                for (int i = 3; i < 23; i++) {
                    b.putFloat(i < row.length ? row[i] : 0);
                }
            }
        }
        if ((mask & 0x80) != 0) {
            b.putInt(mapId);
            pose(b, .5f, .5f);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(b.array(), 0, b.position());
        deflater.finish();
        byte[] out = new byte[8192];
        int n = deflater.deflate(out);
        byte[] packet = new byte[n];
        System.arraycopy(out, 0, packet, 0, n);
        return packet;
    }

    /** RobotPoseInfo; the 4017 form starts with the map id too. */
    private static ByteBuffer pose(ByteBuffer b, float x, float y) {
        if (b.position() == 0) {
            b.putInt(MAP);
        }
        return b.putInt(0).put((byte) 1).putFloat(x).putFloat(y).putFloat(0);
    }
}
