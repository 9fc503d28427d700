/*
 * Reads a fixed 16-byte record from the buffer's position: an int map head id, then pose x, y and
 * phi as floats, in that order. No validation is done, and a buffer with fewer than 16 bytes left
 * throws BufferUnderflowException.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;

public class RobotChargeInfo {

    int mapHeadId;
    float poseX;
    float poseY;
    float posePhi;


    public RobotChargeInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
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

    public float getPosePhi() {
        return posePhi;
    }

    @Override
    public String toString() {
        return "RobotChargeInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mPoseX=" + poseX +
                ", mPoseY=" + poseY +
                ", mPosePhi=" + posePhi +
                '}';
    }
}
