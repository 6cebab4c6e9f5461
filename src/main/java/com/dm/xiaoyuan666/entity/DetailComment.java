/*
 * Holds one product comment: its id, icon and time, the commenter's name and icon, the comment
 * text in centent, a reply text, and a float grade.
 */
package com.dm.xiaoyuan666.entity;

public class DetailComment {

	private String id;
	private String icon;
	private String time;
	private String userIcon;
	private String username;
	private String centent;
	private String replyContent;
	/**
	 * Grade has a setter but no getter, so the value can be stored here but not read back through
	 * this class.
	 */
	private float grade;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCentent() {
		return centent;
	}

	public void setCentent(String centent) {
		this.centent = centent;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}
}
