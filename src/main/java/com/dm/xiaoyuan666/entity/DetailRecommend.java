/*
 * Describes a recommended product by id, name, thumbnail, comment count and grade.
 */
package com.dm.xiaoyuan666.entity;

public class DetailRecommend {

	/**
	 * commentNum is kept as text, unlike the float grade, so it needs parsing before any
	 * arithmetic.
	 */
	private String commentNum;
	private float grade;
	private String id;
	private String productName;
	private String thumbUrl;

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}
