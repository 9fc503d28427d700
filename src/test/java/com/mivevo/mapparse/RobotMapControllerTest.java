/*
 * Feeds RobotMapController two zlib-compressed global-info packets built by hand. The first
 * carries map 5 with one wall and one area, and the second names map 6 with empty lists. The test
 * checks that the second packet changes neither the map id nor the two counts.
 */
package com.mivevo.mapparse;

import android.content.Context;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.Deflater;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RobotMapControllerTest {
    private static final int MAP = 5;
    // {id, type, point count, x0, y0, ...} in meters
    private static final float[][] AREAS = {{3, 0, 4, 0, .8f, 0, .2f, .6f, .2f, .6f, .8f}};
    private static final float[][] WALLS = {{8, 0, 2, .2f, -.6f, .6f, -.6f}};

    @Test
    public void packetOfAnotherMapLeavesListsAlone() {
        Context context = RuntimeEnvironment.getApplication();
        RobotMapController controller = new RobotMapController();
        controller.attachTo(context, new FrameLayout(context));
        // 0x32 sets both the map bit 0x02 and 0x30, so this packet carries the map section ahead
        // of the lists.
        controller.parseGlobalInfo(global(0x32, MAP, WALLS, AREAS));
        // 0x30 without 0x02 leaves out the map section, so only the empty lists tagged with map 6
        // follow the mask.
        controller.parseGlobalInfo(global(0x30, MAP + 1, new float[0][], new float[0][]));

        assertEquals(MAP, controller.getMapId());
        assertEquals(1, controller.countAreas(false));
        assertEquals(1, controller.countAreas(true));
    }

    /** A zlib-compressed 4015/4016 payload: the map (0x02) if in mask, then walls and areas (0x30). */
    private static byte[] global(int mask, int mapId, float[][] walls, float[][] areas) {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) mask);
        if ((mask & 0x02) != 0) {
            // Map header: the id, then 1 and 0, then two 40s that match the 40 × 40 = 1600 cell
            // bytes written below.
            b.putInt(mapId).putInt(1).putInt(0).putInt(40).putInt(40);
            b.putFloat(-1).putFloat(-1).putFloat(1).putFloat(1).putFloat(.05f);
            for (int i = 0; i < 40 * 40; i++) {
                b.put((byte) 1);
            }
        }
        // Written whatever the mask says, walls first and then areas. Each row is three ints and
        // exactly 20 floats, so the 8 coordinates of a four-point area are followed by 12 zeros.
        for (float[][] list : new float[][][]{walls, areas}) {
            b.putInt(mapId).putInt(0).putInt(list.length);
            for (float[] row : list) {
                // The float id, type and point count are cast to int, so 3.0f is written as 3.
                b.putInt((int) row[0]).putInt((int) row[1]).putInt((int) row[2]);
                for (int i = 3; i < 23; i++) {
                    b.putFloat(i < row.length ? row[i] : 0);
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(b.array(), 0, b.position());
        deflater.finish();
        byte[] out = new byte[4096];
        // deflate returns how many bytes it wrote into out, and copyOf trims the array to that
        // length. The input here is about 1850 bytes, well under 4096.
        return Arrays.copyOf(out, deflater.deflate(out));
    }
}
