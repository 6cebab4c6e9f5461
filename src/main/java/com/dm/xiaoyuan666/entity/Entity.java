/*
 * Record with an id, user name and id, time, status and total price, plus a list of EntityInfo
 * line items. It implements Serializable, and EntityInfo does too, so the whole object including
 * its list can be serialized.
 */
package com.dm.xiaoyuan666.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String userName;
	private String userId;
	private String time;
	private String status;
	private String totalPrice;
	/**
	 * Starts empty and is never null, so items can be added without a check.
	 */
	public ArrayList<EntityInfo> info_list = new ArrayList<EntityInfo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
}
