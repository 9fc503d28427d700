/*
 * Reads a fixed 20-byte record: two ints (map head id, control value), then pose x, y and phi as
 * floats, in that order. ctrlValue and posePhi have no getter and are reachable only through
 * toString.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;

public class SpotInfo {
    int mapHeadId;
    int ctrlValue;
    float poseX, poseY, posePhi;


    public SpotInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.ctrlValue= buffer.getInt();
        this.poseX = buffer.getFloat();
        this.poseY = buffer.getFloat();
        this.posePhi = buffer.getFloat();
    }

    public int getMapHeadId() {
        return mapHeadId;
    }

    public float getPoseX() {
        return poseX;
    }

    public float getPoseY() {
        return poseY;
    }


    @Override
    public String toString() {
        return "SpotInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mCtrlValue=" + ctrlValue +
                ", mPoseX=" + poseX +
                ", mPoseY=" + poseY +
                ", mPosePhi=" + posePhi +
                '}';
    }
}
