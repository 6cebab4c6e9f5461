/*
 * Holds a visitor report: begin time, total visitor count and total page views as strings, plus
 * per-time lists of VisitorCount and Pv entries.
 */
package com.dm.xiaoyuan666.entity;

import java.util.ArrayList;

public class Visitor {

	public String beginTime;
	public String AllVisitorCount;
	public String allPv;
    /**
     * The two lists have no accessors and are used through these public fields; they start empty,
     * not null, unless reassigned.
     */
    public ArrayList<VisitorCount> visitorCount_list = new ArrayList<VisitorCount>();
    public ArrayList<Pv> pv_list = new ArrayList<Pv>();

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getAllVisitorCount() {
		return AllVisitorCount;
	}

	public void setAllVisitorCount(String allVisitorCount) {
		AllVisitorCount = allVisitorCount;
	}

	public String getAllPv() {
		return allPv;
	}

	public void setAllPv(String allPv) {
		this.allPv = allPv;
	}

	@Override
	public String toString() {
		return "Visitor [beginTime=" + beginTime + ", AllVisitorCount="
				+ AllVisitorCount + ", allPv=" + allPv + ", visitorCount_list="
				+ visitorCount_list + ", pv_list=" + pv_list + "]";
	}

}
