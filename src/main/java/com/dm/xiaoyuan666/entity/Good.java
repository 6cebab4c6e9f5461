/*
 * Product record with id, thumbnail, name, repertory, sales, price, comment count and grade; every
 * numeric value except grade is stored as a string. It is Serializable, so it can travel in Intent
 * extras and inside SearchGoodList.
 */
package com.dm.xiaoyuan666.entity;

import java.io.Serializable;

public class Good implements Serializable {

	private static final long serialVersionUID = 1L;

	private String goodID;
	private String thumbUrl;
	private String productName;
	private String repertory;
	private String sales;
	private String price;
	private String commentNum;
	private float grade;
	/**
	 * UpdateGoodsActivity sets this to the list position it was launched with and posts the Good
	 * under the EventBus tag "u", so that a receiver can update that row.
	 */
	private int positon;

	public String getGoodID() {
		return goodID;
	}

	public void setGoodID(String goodID) {
		this.goodID = goodID;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getRepertory() {
		return repertory;
	}

	public void setRepertory(String repertory) {
		this.repertory = repertory;
	}

	public String getSales() {
		return sales;
	}

	public void setSales(String sales) {
		this.sales = sales;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}

	public float getGrade() {
		return grade;
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}

	public int getPositon() {
		return positon;
	}

	public void setPositon(int positon) {
		this.positon = positon;
	}
}
