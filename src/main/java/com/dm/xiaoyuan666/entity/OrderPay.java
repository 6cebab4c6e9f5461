/*
 * Pairs a time label with a long pay count, both readable and writable.
 */
package com.dm.xiaoyuan666.entity;

public class OrderPay {

	private String time;
	private long payNum;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getPayNum() {
		return payNum;
	}

	public void setPayNum(long payNum) {
		this.payNum = payNum;
	}
}
