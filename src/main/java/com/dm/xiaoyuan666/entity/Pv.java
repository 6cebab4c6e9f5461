/*
 * Holds a time label and a long pv count; the time can be set but not read.
 */
package com.dm.xiaoyuan666.entity;

public class Pv {

	private String time;
	private long pv;

	public void setTime(String time) {
		this.time = time;
	}

	public long getPv() {
		return pv;
	}

	public void setPv(long pv) {
		this.pv = pv;
	}
}
