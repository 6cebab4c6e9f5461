// Stand-in for MPAndroidChart (com.github.mikephil.charting): one line of a line chart and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
	private final List<Entry> yVals;
	private float lineWidth = 1f;
	private float circleSize = 4f;
	private int color = Color.BLACK;
	private int circleColor = Color.BLACK;
	private int circleColorHole = Color.WHITE;
	private boolean drawValues = true;

	/**
	 * The label is dropped in this stub; MPAndroidChart's LineDataSet keeps it for the chart
	 * legend.
	 */
	public LineDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setCircleSize(float size) {
		circleSize = size;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	public void setCircleColorHole(int color) {
		circleColorHole = color;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public float getCircleSize() {
		return circleSize;
	}

	public int getColor() {
		return color;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public int getCircleColorHole() {
		return circleColorHole;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}
}
