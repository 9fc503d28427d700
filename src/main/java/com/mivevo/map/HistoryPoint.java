/*
 * Reads one 9-byte point at the buffer's position: a type byte, then x and y as floats, in that
 * order.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;

public class HistoryPoint {
    byte type;
    float x, y;


    public HistoryPoint(ByteBuffer buffer) {
        this.type = buffer.get();
        this.x = buffer.getFloat();
        this.y = buffer.getFloat();
    }

    public byte getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
