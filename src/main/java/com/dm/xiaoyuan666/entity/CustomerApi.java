/*
 * Holds nested lists of PhoneModel; with no setter, it can be filled only by reflective parsing
 * such as Gson.
 */
package com.dm.xiaoyuan666.entity;

import java.util.List;

public class CustomerApi {

	private List<List<PhoneModel>> resData;

	public List<List<PhoneModel>> getResData() {
		return resData;
	}
}
