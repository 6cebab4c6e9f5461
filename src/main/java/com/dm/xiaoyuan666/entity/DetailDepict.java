/*
 * One detail entry of a product, made of an image reference and its description, as rendered by
 * GoodDetailAdapter.
 */
package com.dm.xiaoyuan666.entity;

public class DetailDepict {

	private String img;
	private String depict;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDepict() {
		return depict;
	}

	public void setDepict(String depict) {
		this.depict = depict;
	}
}
