// Stand-in for MPAndroidChart (com.github.mikephil.charting): a line chart view drawing its data sets as polylines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends View {
	private final YAxis mAxisLeft = new YAxis();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData mData;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		Utils.init(context);
	}

	public void setData(LineData data) {
		mData = data;
		invalidate();
	}

	public LineData getData() {
		return mData;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	/**
	 * Draws only x labels, points, values and lines, with no axes, grid, legend, description or
	 * touch zoom, unlike MPAndroidChart's LineChart.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mData == null) {
			return;
		}
		float pad = Utils.convertDpToPixel(16);
		float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		float max = Float.isNaN(mAxisLeft.getAxisMaxValue()) ? mData.getYMax() : mAxisLeft.getAxisMaxValue();
		List<String> xs = mData.getXVals();
		float step = w / Math.max(1, xs.size() - 1);
		mPaint.setTextSize(Utils.convertDpToPixel(10));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.GRAY);
		for (int i = 0; i < xs.size(); i++) {
			if (xs.get(i) != null) {
				canvas.drawText(xs.get(i), pad + i * step, getHeight() - pad / 4, mPaint);
			}
		}
		for (LineDataSet set : mData.getDataSets()) {
			Path path = new Path();
			List<Entry> ys = set.getYVals();
			for (int i = 0; i < ys.size(); i++) {
				float x = pad + ys.get(i).getXIndex() * step;
				float y = pad + h - (max > 0 ? Math.min(ys.get(i).getVal(), max) / max * h : 0);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(set.getCircleColor());
				float r = Utils.convertDpToPixel(set.getCircleSize());
				canvas.drawCircle(x, y, r, mPaint);
				mPaint.setColor(set.getCircleColorHole());
				canvas.drawCircle(x, y, r / 2, mPaint);
				if (set.isDrawValuesEnabled()) {
					mPaint.setColor(set.getColor());
					canvas.drawText(String.valueOf(ys.get(i).getVal()), x, y - r - 2, mPaint);
				}
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(set.getColor());
			mPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
			canvas.drawPath(path, mPaint);
		}
	}
}
