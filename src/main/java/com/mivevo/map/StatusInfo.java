/*
 * Reads eleven consecutive ints, 44 bytes, into the status fields in declaration order, and
 * exposes them only through toString. Values are stored exactly as read, with no range checks, so
 * batteryPercent, for example, is not clamped.
 */
package com.mivevo.map;

import java.nio.ByteBuffer;

public class StatusInfo {
    int mapHeadId;
    int hasHistoryMap;
    int workingMode;
    int batteryPercent;
    int chargeState;
    int faultType;
    int faultCode;
    int cleanPreference;
    int repeatClean;
    int cleanTime;
    int cleanSize;


    /**
     * The order of these reads is the record layout: swapping two lines swaps which field receives
     * which value, with no error. A buffer with fewer than 44 bytes left throws
     * BufferUnderflowException.
     */
    public StatusInfo(ByteBuffer buffer) {
        this.mapHeadId = buffer.getInt();
        this.hasHistoryMap = buffer.getInt();
        this.workingMode = buffer.getInt();
        this.batteryPercent = buffer.getInt();
        this.chargeState = buffer.getInt();
        this.faultType = buffer.getInt();
        this.faultCode = buffer.getInt();
        this.cleanPreference = buffer.getInt();
        this.repeatClean = buffer.getInt();
        this.cleanTime = buffer.getInt();
        this.cleanSize = buffer.getInt();
    }

    @Override
    public String toString() {
        return "StatusInfo{" +
                "mMapHeadId=" + mapHeadId +
                ", mHasHistoryMap=" + hasHistoryMap +
                ", mWorkingMode=" + workingMode +
                ", mBatteryPercent=" + batteryPercent +
                ", mChargeState=" + chargeState +
                ", mFaultType=" + faultType +
                ", mFaultCode=" + faultCode +
                ", mCleanPreference=" + cleanPreference +
                ", mRepeatClean=" + repeatClean +
                ", mCleanTime=" + cleanTime +
                ", mCleanSize=" + cleanSize +
                '}';
    }
}
