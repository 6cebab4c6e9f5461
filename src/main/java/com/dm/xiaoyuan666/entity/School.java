/*
 * Plain holder for a school's id, name and area name, all strings, each with a getter and setter.
 */
package com.dm.xiaoyuan666.entity;

public class School {

	private String schoolId;
	private String schoolName;
	private String areaName;

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
