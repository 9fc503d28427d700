/*
 * Serializable holder for one consumable part's display and wear data. Setters fill its fields as
 * plain values. Nothing here derives percentage or remainingTime from totalTime and usageTime, so
 * callers must keep those values consistent themselves.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

/**
 * One consumable part: type 1 main brush, 2 side brush, 3 filter, 4 mop. Times are in hours.
 */
public class ConsumablesInfo implements Serializable {

    /**
     * The type codes 1 to 4 are not checked; any int is stored.
     */
    private int type;
    private String name;
    private int resId;
    private int totalTime;
    private int usageTime;
    private int remainingTime;
    /**
     * Stored as given, with no range check.
     */
    private int percentage;
    private String description;
    private String note;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUsageTime() {
        return usageTime;
    }

    public void setUsageTime(int usageTime) {
        this.usageTime = usageTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
