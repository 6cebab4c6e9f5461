/*
 * One product's sales entry with id, image, name and count, all strings. The id can be set but not
 * read back, so rows can be shown only by image, name and count.
 */
package com.dm.xiaoyuan666.entity;

public class Sales {

	private String productId;
	private String img;
	private String productName;
	private String count;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
