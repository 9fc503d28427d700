/*
 * Reads a fixed 21-byte record: two ints (map head id, pose id), one byte, then pose x, y and phi
 * as floats. The single byte puts the floats at offsets 9, 13 and 17 of the record, which
 * ByteBuffer reads without any alignment need. poseId has no getter and shows only in toString.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;

public class RobotPoseInfo {
    int mapHeadId;
    int poseId;
    byte update;
    float poseX, poseY, posePhi;


    public RobotPoseInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.poseId = buffer.getInt();
        this.update = buffer.get();
        this.poseX = buffer.getFloat();
        this.poseY = buffer.getFloat();
        this.posePhi = buffer.getFloat();
    }

    public int getMapHeadId() {
        return mapHeadId;
    }

    public byte getUpdate() {
        return update;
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
        return "RobotPoseInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mPoseId=" + poseId +
                ", mUpdate=" + update +
                ", mPoseX=" + poseX +
                ", mPoseY=" + poseY +
                ", mPosePhi=" + posePhi +
                '}';
    }
}
