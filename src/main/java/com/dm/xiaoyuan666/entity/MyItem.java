/*
 * Immutable pair of an image resource id and a text, set only in the constructor.
 */
package com.dm.xiaoyuan666.entity;

public class MyItem {

	private int imageId;
	private String text;

	public MyItem(int imageId, String text) {
		this.imageId = imageId;
		this.text = text;
	}

	public int getImageId() {
		return imageId;
	}

	public String getText() {
		return text;
	}
}
