/*
 * Holds a time label and a long receipt count; only the count has a getter.
 */
package com.dm.xiaoyuan666.entity;

public class Receipt {

	private String time;
	private long receiptNum;

	public void setTime(String time) {
		this.time = time;
	}

	public long getReceiptNum() {
		return receiptNum;
	}

	public void setReceiptNum(long receiptNum) {
		this.receiptNum = receiptNum;
	}
}
