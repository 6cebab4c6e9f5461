/*
 * Holds one trade report: a begin time, pay and receipt totals kept as strings, and lists of
 * OrderPay, Receipt and Sales entries.
 */
package com.dm.xiaoyuan666.entity;

import java.util.ArrayList;

public class TradeDate {

	private String beginTime;
	private String allPay;
	private String allReceipt;
	/**
	 * The lists start empty, so getters return a non-null list until a setter is given null; each
	 * setter keeps the passed list itself.
	 */
	private ArrayList<OrderPay> orderPays = new ArrayList<OrderPay>();
	private ArrayList<Receipt> receipts = new ArrayList<Receipt>();
	private ArrayList<Sales> sales = new ArrayList<Sales>();
	

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getAllPay() {
		return allPay;
	}

	public void setAllPay(String allPay) {
		this.allPay = allPay;
	}

	public String getAllReceipt() {
		return allReceipt;
	}

	public void setAllReceipt(String allReceipt) {
		this.allReceipt = allReceipt;
	}

	public ArrayList<OrderPay> getOrderPays() {
		return orderPays;
	}

	public void setOrderPays(ArrayList<OrderPay> orderPays) {
		this.orderPays = orderPays;
	}

	public ArrayList<Receipt> getReceipts() {
		return receipts;
	}

	public void setReceipts(ArrayList<Receipt> receipts) {
		this.receipts = receipts;
	}

	public ArrayList<Sales> getSales() {
		return sales;
	}

	public void setSales(ArrayList<Sales> sales) {
		this.sales = sales;
	}

	@Override
	public String toString() {
		return "TradeDate [beginTime=" + beginTime + ", allPay=" + allPay
				+ ", allReceipt=" + allReceipt + ", orderPays=" + orderPays
				+ ", receipts=" + receipts + " , sales=" + sales + "]";
	}

}
