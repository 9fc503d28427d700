/*
 * Holds one scheduled cleaning plan with enable, repeat, order id, weekday and time-of-day values,
 * and sorts plans by day_time ascending.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

/**
 * 功能描述：清扫计划
 */

public class PlanTimeInfo implements Serializable, Comparable{
	private int enable;
	private int repeat;
	private int orderid;
	private int weekday;
	private int day_time;

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public int getOrderId() {
		return orderid;
	}

	public void setOrderId(int orderid) {
		this.orderid = orderid;
	}

	public int getWeekday() {
		return weekday;
	}

	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}

	public int getDayTime() {
		return day_time;
	}

	public void setDayTime(int day_time){
		this.day_time = day_time;
	}

	@Override
	public String toString() {
		return "PlanTimeInfo{" +
				" orderid=" + orderid +
				",enable=" + enable +
				", repeat=" + repeat +
				", day_time=" + day_time +
				", weekday=" + weekday +
				'}';
	}

	/**
	 * Raw Comparable: any argument that is not a PlanTimeInfo, null included, compares as equal.
	 * Explicit comparisons avoid the int overflow a subtraction could give; for day_time 480
	 * against 720 the result is -1, and equal times give 0, so a stable sort such as
	 * Collections.sort keeps their input order.
	 */
	@Override
	public int compareTo(Object o) {
		int difference = 0;
		PlanTimeInfo planInfo = null;
		if (o instanceof PlanTimeInfo) {
			planInfo = (PlanTimeInfo) o;
		}
		if (planInfo != null) {
			if (this.day_time > planInfo.day_time) {
				difference = 1;
			} else if (this.day_time == planInfo.day_time) {
				difference = 0;
			} else {
				difference = -1;
			}
		}
		return difference;
	}
}
