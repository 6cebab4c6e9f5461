/*
 * Serializable wrapper around a list of Entity items; mlist is null until setMlist is called, and
 * the list is stored as given.
 */
package com.dm.xiaoyuan666.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchTradeList implements Serializable{

	private static final long serialVersionUID = 2307593298708123589L;
	private ArrayList<Entity> mlist;

	public ArrayList<Entity> getMlist() {
		return mlist;
	}

	public void setMlist(ArrayList<Entity> mlist) {
		this.mlist = mlist;
	}

}
