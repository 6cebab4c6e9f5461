/*
 * Product category with an int id and the cateName that TypeAdapter displays.
 */
package com.dm.xiaoyuan666.entity;

public class Type {

	private int typeId;
	private String cateName;

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}
}
