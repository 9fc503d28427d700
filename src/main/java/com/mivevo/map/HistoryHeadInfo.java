/*
 * Reads a three-int header (map head id, pose id, point count), then that many 9-byte HistoryPoint
 * records from the same buffer position. A zero or negative count gives an empty list. A buffer
 * too short for the points throws BufferUnderflowException partway through the loop, and toString
 * leaves the points out.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HistoryHeadInfo {

    int mapHeadId;
    int poseId;
    int pointNumber;
    List<HistoryPoint> points;


    public HistoryHeadInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.poseId = buffer.getInt();
        this.pointNumber = buffer.getInt();
        points = new ArrayList<>();
        for (int index = 0; index < pointNumber; index++) {
            HistoryPoint point = new HistoryPoint(buffer);
            points.add(point);
        }
    }

    public int getMapHeadId() {
        return mapHeadId;
    }

    public int getPoseId() {
        return poseId;
    }

    public List<HistoryPoint> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return "HistoryHeadInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mPointNumber=" + pointNumber +
                ", mPoseId=" + poseId +
                '}';
    }
}
