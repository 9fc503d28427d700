/*
 * Decodes a map header of five ints and five floats, 40 bytes, followed by a sizeX by sizeY grid
 * of raw bytes copied into mapData. The grid size is checked before allocation, so a bad size
 * throws BufferUnderflowException instead of allocating; toString leaves the grid out.
 */
package com.mivevo.map;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class MapHeadInfo {
    int mapHeadId;
    int mapValid;
    int mapType;
    int sizeX;
    int sizeY;
    float minX;
    float minY;
    float maxX;
    float maxY;
    float resolution;
    byte[] mapData;


    public MapHeadInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.mapValid = buffer.getInt();
        this.mapType = buffer.getInt();
        this.sizeX = buffer.getInt();
        this.sizeY = buffer.getInt();
        this.minX = buffer.getFloat();
        this.minY = buffer.getFloat();
        this.maxX = buffer.getFloat();
        this.maxY = buffer.getFloat();
        this.resolution = buffer.getFloat();
        // Rejects negative sizes and grids larger than what remains. The long product avoids int
        // overflow, e.g. 50000 * 50000 is 2.5e9; a size of zero gives an empty array.
        if (sizeX < 0 || sizeY < 0 || (long) sizeX * sizeY > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        // Past the check the product is at most remaining(), an int, so this int multiplication
        // cannot overflow.
        mapData = new byte[sizeX * sizeY];
        buffer.get(mapData, 0, sizeX * sizeY);
    }

    public int getMapHeadId() {
        return mapHeadId;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getResolution() {
        return resolution;
    }

    /**
     * Returns the held array itself.
     */
    public byte[] getData() {
        return mapData;
    }

    @Override
    public String toString() {
        return "MapHeadInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mMapValid=" + mapValid +
                ", mMapType=" + mapType +
                ", mSizeX=" + sizeX +
                ", mSizeY=" + sizeY +
                ", mMinX=" + minX +
                ", mMinY=" + minY +
                ", mMaxX=" + maxX +
                ", mMaxY=" + maxY +
                ", mResolution=" + resolution +
                '}';
    }
}
