/*
 * One line item within an Entity's info_list, holding the product id, name, image, price and
 * number, all as strings. It is Serializable so that a containing Entity can be serialized.
 */
package com.dm.xiaoyuan666.entity;

import java.io.Serializable;

public class EntityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String price;
	private String productName;
	private String productId;
	private String productImg;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * The product id can be set but has no getter here.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductImg() {
		return productImg;
	}

	public void setProductImg(String productImg) {
		this.productImg = productImg;
	}
}
