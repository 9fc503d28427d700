/*
 * Describes one robot device: alias, version string, numeric ids, status and display fields.
 * Identity rests on devsn alone, through equals and the matching hashCode, so two objects with the
 * same serial count as one device whatever their other fields. Instances travel between components
 * as a Parcel, through Java serialization, or as shallow copies from clone.
 */
package com.quadanex.cleanrobot.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

/**
 * 功能描述：机器人设备
 */

public class Device implements Parcelable, Serializable, Cloneable {

    private String alias;
    private String version;
    private int ctime;
    private int devid;
    private String devsn;
    private int status;
    private int defaultID;
    private int device_admin;
    private int imageRes;
    private int deviceType;

    public void setDevice_admin(int device_admin) {
        this.device_admin = device_admin;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getDevice_admin() {
        return device_admin;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getImageRes() {
        return imageRes;
    }

    @Override
    public Device clone() {
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; wrapped so callers need not catch
            // a checked exception.
            throw new RuntimeException(e);
        }
    }

    public Device() {
    }

    @Override
    public boolean equals(Object obj) {
        // Compares serials with TextUtils.equals, which treats two null serials as equal; a
        // non-Device argument, null included, gives false. Each call writes a debug log line.
        boolean isEqual = false;
        if (obj instanceof Device) {
            Device device = (Device) obj;
            if (TextUtils.equals(device.getDevsn(), this.devsn)) {
                isEqual = true;
                Log.d("Device", "broadcastReceiver equal true");
            } else {
                Log.d("Device", "broadcastReceiver equal false");
            }
        } else {
            Log.d("Device", "broadcastReceiver equal false");
        }
        return isEqual;
    }

    /** From devsn alone, as equals is, so equal devices meet in hash sets and maps. */
    @Override
    public int hashCode() {
        return devsn == null ? 0 : devsn.hashCode();
    }

    @Override
    public String toString() {
        return "Device{" +
                "alias=" + alias +
                ", version='" + version + '\'' +
                ", devsn='" + devsn + '\'' +
                ", devid='" + devid + '\'' +
                ", ctime=" + ctime +
                ", status=" + status +
                ", defaultID=" + defaultID +
                '}';
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCtime() {
        return ctime;
    }

    public void setCtime(int ctime) {
        this.ctime = ctime;
    }

    public int getDevid() {
        return devid;
    }

    public void setDevid(int devid) {
        this.devid = devid;
    }

    public String getDevsn() {
        return devsn;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(int defaultID) {
        this.defaultID = defaultID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes seven fields in a fixed order that the Parcel constructor must read back in
        // exactly the same order; device_admin, imageRes and deviceType are not written, so a copy
        // rebuilt from a parcel has them at 0.
        parcel.writeString(devsn);
        parcel.writeInt(devid);
        parcel.writeInt(ctime);
        parcel.writeInt(status);
        parcel.writeInt(defaultID);
        parcel.writeString(alias);
        parcel.writeString(version);
    }

    /**
     * Reads in the write order of writeToParcel; adding a field means adding it at the same
     * position in both.
     */
    protected Device(Parcel in) {
        devsn = in.readString();
        devid = in.readInt();
        ctime = in.readInt();
        status = in.readInt();
        defaultID = in.readInt();
        alias = in.readString();
        version = in.readString();
    }

    /**
     * Required by the Parcelable contract for rebuilding Device objects and arrays from a Parcel.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
