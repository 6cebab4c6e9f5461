/*
 * Lists ChartItem objects and hands each row's view creation to the item itself, using the
 * adapter's context. The layout resource passed to ArrayAdapter is 0 because the adapter never
 * inflates anything itself.
 */
package com.dm.xiaoyuan666.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dm.xiaoyuan666.notimportant.ChartItem;

import java.util.List;

/** 图表列表，每项自己生成视图 */
public class ChartDataAdapter extends ArrayAdapter<ChartItem> {

	public ChartDataAdapter(Context context, List<ChartItem> objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(position, convertView, getContext());
	}
}
