/*
 * One customer row for SortAdapter: an id, a name, an optional nickname shown in place of the
 * name, an icon, and sortLetters, whose first character picks the letter group.
 */
package com.dm.xiaoyuan666.entity;

public class PhoneModel {

	private String id;
	private String name;
	private String nickname;
	private String icon;
	/**
	 * Must be non-empty for SortAdapter, which reads its first char.
	 */
	private String sortLetters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
