/*
 * Every robot gets the same fixed room, whatever it has driven: 160 x 120 cells of 0.05 m (8 m and
 * 6 m divided by RES), with floor 1 inside a two-cell wall border. Only the status, path, regions,
 * spot target, charger and pose come from the Robot. global allocates at least what it writes and
 * compresses only up to the buffer's position, so unused space at the end is never sent.
 */
package com.quadanex.cleanrobot.nativecaller;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Part of the NetworkJni stand-in (ShadowNativeCaller): the robot's map stream as the map module
 * parses it, built from a stand-in robot's state. The robot's map is a generated room: an 8 x 6 m
 * floor, centred on 0, walled round. All values are little-endian and packed: the global packet
 * (cmd 4015/4016, zlib-compressed), the pose record (4017) and the charger record (4019).
 */
class MapPackets {

    static final float RES = 0.05f;
    static final float HALF_WIDTH = 4f;
    static final float HALF_HEIGHT = 3f;
    private static final int SIZE_X = Math.round(2 * HALF_WIDTH / RES);
    private static final int SIZE_Y = Math.round(2 * HALF_HEIGHT / RES);
    private static final int WALL_CELLS = 2;
    private static final int STATUS = 0x01, MAP = 0x02, PATH = 0x04, CHARGER = 0x08, WALLS = 0x10,
            AREAS = 0x20, SPOT = 0x40, POSE = 0x80;
    private static final int REGION_POINTS = 10;

    /** Cells row by row from the bottom: 1 floor, 0xFF wall. */
    static final byte[] ROOM = new byte[SIZE_X * SIZE_Y];

    static {
        for (int y = 0; y < SIZE_Y; y++) {
            for (int x = 0; x < SIZE_X; x++) {
                boolean wall = x < WALL_CELLS || y < WALL_CELLS || x >= SIZE_X - WALL_CELLS || y >= SIZE_Y - WALL_CELLS;
                ROOM[x + y * SIZE_X] = wall ? (byte) 0xFF : 1;
            }
        }
    }

    /** Status, map, path, charger, walls, areas, the spot target if any, pose; compressed. */
    static byte[] global(ShadowNativeCaller.Robot robot) {
        int mask = STATUS | MAP | PATH | CHARGER | WALLS | AREAS | POSE | (robot.target != null ? SPOT : 0);
        ByteBuffer b = ByteBuffer.allocate(2 + 44 + 40 + ROOM.length + 12 + 9 * robot.path.size() + 16
                + 2 * (12 + 92 * (robot.walls.size() + robot.areas.size())) + 20 + 21).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) mask);
        int cleanTime = robot.path.size() / 2;
        b.putInt(robot.mapId).putInt(0).putInt(robot.workMode).putInt(robot.battery).putInt(robot.isDocked() ? 1 : 0)
                .putInt(robot.faultCode != 0 ? 1 : 0).putInt(robot.faultCode).putInt(robot.suction).putInt(0)
                .putInt(cleanTime).putInt(robot.path.size() * 4);
        b.putInt(robot.mapId).putInt(1).putInt(0).putInt(SIZE_X).putInt(SIZE_Y)
                .putFloat(-HALF_WIDTH).putFloat(-HALF_HEIGHT).putFloat(HALF_WIDTH).putFloat(HALF_HEIGHT).putFloat(RES).put(ROOM);
        b.putInt(robot.mapId).putInt(robot.path.size()).putInt(robot.path.size());
        for (float[] point : robot.path) {
            b.put((byte) 1).putFloat(point[0]).putFloat(point[1]);
        }
        b.put(charger(robot));
        regions(b, robot.mapId, robot.walls);
        regions(b, robot.mapId, robot.areas);
        if (robot.target != null) {
            b.putInt(robot.mapId).putInt(0).putFloat(robot.target[0]).putFloat(robot.target[1]).putFloat(robot.target[2]);
        }
        b.put(pose(robot));
        return compress(b.array(), b.position());
    }

    /** RobotPoseInfo: map id, pose id, path point type (1 a cleaned point), x, y, heading. */
    static byte[] pose(ShadowNativeCaller.Robot robot) {
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).putInt(robot.mapId).putInt(robot.path.size())
                .put((byte) 1).putFloat(robot.pose[0]).putFloat(robot.pose[1]).putFloat(robot.pose[2]).array();
    }

    /** RobotChargeInfo: map id, x, y, heading. */
    static byte[] charger(ShadowNativeCaller.Robot robot) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(robot.mapId)
                .putFloat(robot.charger[0]).putFloat(robot.charger[1]).putFloat(robot.charger[2]).array();
    }

    /** AreaListInfo: rows {id, type, point count, x0, y0, ...}, each padded to ten points. */
    private static void regions(ByteBuffer b, int mapId, List<float[]> rows) {
        b.putInt(mapId).putInt(0).putInt(rows.size());
        for (float[] row : rows) {
            b.putInt((int) row[0]).putInt((int) row[1]).putInt((int) row[2]);
            for (int i = 3; i < 3 + 2 * REGION_POINTS; i++) {
                b.putFloat(i < row.length ? row[i] : 0);
            }
        }
    }

    private static byte[] compress(byte[] data, int length) {
        Deflater deflater = new Deflater();
        deflater.setInput(data, 0, length);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }
}
