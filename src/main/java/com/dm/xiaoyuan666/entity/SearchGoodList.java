/*
 * Wraps an ArrayList of Good so a whole result list can be passed as one Serializable value;
 * ArrayList and Good are both Serializable.
 */
package com.dm.xiaoyuan666.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchGoodList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Good> goodList;

	public ArrayList<Good> getGoodList() {
		return goodList;
	}

	public void setGoodList(ArrayList<Good> goodList) {
		this.goodList = goodList;
	}
}
