/*
 * Lists product categories as one text row per Type, showing its cateName.
 */
package com.dm.xiaoyuan666.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.entity.Type;

import java.util.ArrayList;

public class TypeAdapter extends BaseAdapter {
	/**
	 * Kept by reference and read on each call, so edits made by the owner appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Type> lists;
	private Context c;

	public TypeAdapter(ArrayList<Type> list, Context c) {
		this.lists = list;
		this.c = c;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled; the text view is found again and its text overwritten each time, so a
		// reused row shows the current item.
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_list_type, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tv_type);
		name.setText(lists.get(position).getCateName());
		return convertView;
	}
}
