/*
 * Chart row that inflates a line chart layout, binds its LineData and applies the stored max.
 */
package com.dm.xiaoyuan666.notimportant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dm.xiaoyuan666.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

/** 折线图一项，max 大于 0 时作为 y 轴上限 */
public class LineChartItem extends ChartItem {
	private LineData mData;
	private int max;

	public LineChartItem(LineData data, Context c, int max) {
		this.mData = data;
		this.max = max;
	}

	/**
	 * Changes the limit used from the next getView call on; a value of 0 or less leaves the axis
	 * untouched.
	 */
	public void set(int max) {
		this.max = max;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, Context c) {
		if (convertView == null) {
			// Inflated without a parent because ChartDataAdapter passes no ViewGroup. A recycled
			// view keeps its chart and just receives new data.
			convertView = LayoutInflater.from(c).inflate(R.layout.list_item_linechart, null);
		}
		LineChart chart = (LineChart) convertView.findViewById(R.id.chart);
		if (max > 0) {
			chart.getAxisLeft().setAxisMaxValue(max);
		}
		chart.setData(mData);
		return convertView;
	}
}
