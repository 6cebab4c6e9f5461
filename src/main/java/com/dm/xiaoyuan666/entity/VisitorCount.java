/*
 * Pairs a time label with a long visitor count, both readable and writable.
 */
package com.dm.xiaoyuan666.entity;

public class VisitorCount {

	private String time;
	private long visitor_count;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getVisitor_count() {
		return visitor_count;
	}

	public void setVisitor_count(long visitor_count) {
		this.visitor_count = visitor_count;
	}
}
