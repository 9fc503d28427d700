/*
 * Holds one cleaning-history record or, when flag is FLAG_TITLE, a section header for the history
 * list. Records carry task id, start and end times, area, rate, type, status and mode values;
 * titleTime and dataTime hold display strings set by the caller. HistoryAdapter reads flag to
 * choose a header or a record row, showing titleTime for headers and dataTime, totalArea and
 * cleanRate for records.
 */
package com.quadanex.cleanrobot.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 功能描述：历史清扫记录数据
 */


public class HistoryInfo implements Parcelable, Serializable {


	private long taskId;
	private long beginTime;
	private long endTime;
	/**
	 * Shown by HistoryAdapter after scaling by 0.01 with one decimal place.
	 */
	private int totalArea;
	/**
	 * HistoryAdapter displays this number followed by "min".
	 */
	private int cleanRate;
	private int cleanType;
	private int Status;
	private int ecoMode;
	private int repeatClean;

	private String titleTime;
	
	private String dataTime;
	
	/**
	 * Defaults to FLAG_INFO, so an entry is a record row unless set to FLAG_TITLE; HistoryAdapter
	 * treats every value other than FLAG_TITLE as a record.
	 */
	private int flag = 0;

	/**
	 * Nested list of the same type; not part of the parcel form.
	 */
	private ArrayList<HistoryInfo> infoList;

	public static final int FLAG_TITLE = 1;
	public static final int FLAG_INFO = 0;
	
	public HistoryInfo() {

	}

	/**
	 * Reads the nine numeric fields in the order writeToParcel writes them; titleTime, dataTime,
	 * flag and infoList are not in the parcel, so a rebuilt object has null strings and list and
	 * flag FLAG_INFO.
	 */
	public HistoryInfo(Parcel in) {
		taskId = in.readLong();
		beginTime = in.readLong();
		endTime = in.readLong();
		totalArea = in.readInt();
		cleanRate = in.readInt();
		cleanType = in.readInt();
		Status = in.readInt();
		ecoMode = in.readInt();
		repeatClean = in.readInt();
	}

	public static final Creator<HistoryInfo> CREATOR = new Creator<HistoryInfo>() {
		@Override
		public HistoryInfo createFromParcel(Parcel in) {
			return new HistoryInfo(in);
		}

		@Override
		public HistoryInfo[] newArray(int size) {
			return new HistoryInfo[size];
		}
	};

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public int getCleanRate() {
		return cleanRate;
	}

	public void setCleanRate(int cleanRate) {
		this.cleanRate = cleanRate;
	}

	public int getCleanType() {
		return cleanType;
	}

	public void setCleanType(int cleanType) {
		this.cleanType = cleanType;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public int getTotalArea() {
		return totalArea;
	}

	public void setTotalArea(int totalArea) {
		this.totalArea = totalArea;
	}

	public int getEcoMode() {
		return ecoMode;
	}

	public void setEcoMode(int ecoMode) {
		this.ecoMode = ecoMode;
	}

	public int getRepeatClean() {
		return repeatClean;
	}

	public void setRepeatClean(int repeatClean) {
		this.repeatClean = repeatClean;
	}

	public String getTitleTime() {
		return titleTime;
	}

	public void setTitleTime(String titleTime) {
		this.titleTime = titleTime;
	}

	public String getDataTime() {
		return dataTime;
	}

	public void setDataTime(String dataTime) {
		this.dataTime = dataTime;
	}
	
	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public ArrayList<HistoryInfo> getInfoList() {
		return infoList;
	}

	public void setInfoList(ArrayList<HistoryInfo> infoList) {
		this.infoList = infoList;
	}

	@Override
	public String toString() {
		return "HistoryInfo{" +
				"titleTime=" + titleTime +
				", dataTime=" + dataTime +
				", beginTime=" + beginTime +
				", taskId=" + taskId +
				", endTime=" + endTime +
				", totalArea=" + totalArea +
				", cleanRate=" + cleanRate +
				", cleanType=" + cleanType +
				", Status=" + Status +
				", ecoMode=" + ecoMode +
				", repeatClean=" + repeatClean +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must stay the same as in the Parcel constructor, which reads by
		// position.
		dest.writeLong(taskId);
		dest.writeLong(beginTime);
		dest.writeLong(endTime);
		dest.writeInt(totalArea);
		dest.writeInt(cleanRate);
		dest.writeInt(cleanType);
		dest.writeInt(Status);
		dest.writeInt(ecoMode);
		dest.writeInt(repeatClean);
	}
}
