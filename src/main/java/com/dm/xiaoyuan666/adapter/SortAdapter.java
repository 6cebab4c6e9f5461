/*
 * Shows customers in a list grouped by the first letter of each PhoneModel's sortLetters, with a
 * letter header only on the first row of each group. Sections are char codes, and the
 * SectionIndexer methods map between sections and row positions by scanning the list.
 */
package com.dm.xiaoyuan666.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.entity.PhoneModel;

import java.util.List;

/** 客户列表，首字母变化处显示字母标题 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<PhoneModel> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<PhoneModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.phone_item_adapter, null);
		}
		PhoneModel model = list.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// 该分类第一次出现的位置显示字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(model.getSortLetters());
		} else {
			catalog.setVisibility(View.GONE);
		}
		// A null or empty nickname falls back to the name.
		title.setText(TextUtils.isEmpty(model.getNickname()) ? model.getName() : model.getNickname());
		Glide.with(mContext).load(model.getIcon()).placeholder(R.drawable.empty_ch).into(icon);
		return convertView;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every item needs a non-empty sortLetters, since charAt(0) is read here and in
		// getPositionForSection.
		return list.get(position).getSortLetters().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// This is a linear scan, so each getView call costs O(n). A result of -1 means no item
		// starts with that letter.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
