/*
 * Lists areas and schools in one list: an entry whose area name is non-null is drawn with the area
 * layout and its area name, and any other entry is drawn with the school layout and its school
 * name.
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
import com.dm.xiaoyuan666.entity.School;

import java.util.ArrayList;

public class SchoolAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this initial empty list with the list it is given.
	 */
	private ArrayList<School> lists = new ArrayList<School>();
	private Context c;

	public SchoolAdapter(ArrayList<School> list, Context c) {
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
		// A new view is inflated on each call and convertView is ignored, so a view inflated from
		// one of the two layouts is never reused for an entry that needs the other.
		View view;
			if (lists.get(position).getAreaName() != null) {
				view = LayoutInflater.from(c).inflate(R.layout.select_school_item_area, null);
				TextView name = (TextView) view.findViewById(R.id.tv_name);
				name.setText(lists.get(position).getAreaName());
			} else {
				view = LayoutInflater.from(c).inflate(R.layout.select_school_item, null);
				TextView name = (TextView) view.findViewById(R.id.tv_name);
				name.setText(lists.get(position).getSchoolName());
		}
		return view;
	}

	static class ViewHolder {
		TextView name;
	}
}
