// Stand-in for MPAndroidChart (com.github.mikephil.charting): the x labels and lines shown by a LineChart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
	private final List<String> mXVals;
	private final List<LineDataSet> mDataSets;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<LineDataSet> getDataSets() {
		return mDataSets;
	}

	public float getYMax() {
		float max = 0;
		for (LineDataSet set : mDataSets) {
			for (Entry e : set.getYVals()) {
				max = Math.max(max, e.getVal());
			}
		}
		return max;
	}
}
