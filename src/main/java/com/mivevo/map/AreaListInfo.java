/*
 * Decodes a list of polygon areas from a ByteBuffer at its current position: three ints (map head
 * id, plan id, area count), then that many area records read one after another. Each record takes
 * its bytes from the same buffer, so the next record starts where the previous one stopped. The
 * read order fixes the byte layout, and multi-byte values follow the buffer's byte order.
 */
package com.mivevo.map;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AreaListInfo {

    int mapHeadId;
    int cleanPlanId;
    int areaCount;
    List<AreaDataInfo> areaList;


    public AreaListInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.cleanPlanId = buffer.getInt();
        this.areaCount = buffer.getInt();
        areaList = new ArrayList<>();
        // A zero or negative areaCount reads no records and leaves the list empty.
        for (int i = 0; i < areaCount; i++) {
            AreaDataInfo area = new AreaDataInfo(buffer);
            areaList.add(area);
        }
    }

    public int getMapHeadId() {
        return mapHeadId;
    }

    public int getAreaCount() {
        return areaCount;
    }

    public List<AreaDataInfo> getAreaList() {
        return areaList;
    }

    @Override
    public String toString() {
        return "AreaListInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mCleanPlanId=" + cleanPlanId +
                ", mAreaCount=" + areaCount +
                ", mAreaInfoList=" + areaList +
                '}';
    }

    /**
     * Inner, non-static class: each instance is tied to an enclosing AreaListInfo and is built
     * from its constructor.
     */
    public class AreaDataInfo {  /**多边形的区域信息*/
            int id;
            int type;
            int count;
            float[] xs;
            float[] ys;

            public AreaDataInfo(ByteBuffer buffer) {
                this.id = buffer.getInt();
                this.type = buffer.getInt();
                this.count = buffer.getInt();
                // Checked before allocating: a negative count throws, and so does a count whose
                // point bytes (8 per point) exceed what remains. The long cast keeps count * 8
                // from overflowing int.
                if (count < 0 || (long) count * 8 > buffer.remaining()) {
                    throw new BufferUnderflowException();
                }
                xs = new float[count];
                ys = new float[count];

                // Points are stored interleaved, x then y for each point.
                for(int index = 0; index < count; index++) {
                    this.xs[index] = buffer.getFloat();
                    this.ys[index] = buffer.getFloat();
                }

                // skip the unused point slots of the fixed 10-point record
                for (int i = 0; i < 10 - count; i++) {
                    // E.g. count 3 skips 7 pairs, 56 bytes, so a record with count from 0 to 10
                    // always takes 12 + 80 bytes; for a count of 10 or more nothing is skipped.
                    buffer.getFloat();
                    buffer.getFloat();
                }
            }

            public int getId() {
                return id;
            }

            public int getType() {
                return type;
            }

            public int getCount() {
                return count;
            }

            public float[] getXs() {
                return xs;
            }

            public float[] getYs() {
                return ys;
            }

            @Override
            public String toString() {
                return "AreaDataInfo{" +
                        "mId=" + id +
                        ", mType=" + type +
                        ", mCount=" + count +
                        ", mX=" + Arrays.toString(xs) +
                        ", mY=" + Arrays.toString(ys) +
                        '}';
            }
        }
    }
