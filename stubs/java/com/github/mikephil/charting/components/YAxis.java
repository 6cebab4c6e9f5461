// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart's y axis; its top value, or NaN to fit the data.
package com.github.mikephil.charting.components;

public class YAxis {
	private float mAxisMaximum = Float.NaN;

	public void setAxisMaxValue(float max) {
		mAxisMaximum = max;
	}

	public float getAxisMaxValue() {
		return mAxisMaximum;
	}
}
