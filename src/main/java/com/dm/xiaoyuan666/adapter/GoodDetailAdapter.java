/*
 * Shows a product's detail entries as rows, each with one image and one description taken from a
 * DetailDepict in the supplied list.
 */
package com.dm.xiaoyuan666.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.entity.DetailDepict;

import java.util.ArrayList;

/** 商品详情：图片 + 描述 */
public class GoodDetailAdapter extends BaseAdapter {
	/**
	 * Held by reference, so changes to the caller's list show up after notifyDataSetChanged.
	 */
	private ArrayList<DetailDepict> mlist;
	private Context c;

	public GoodDetailAdapter(ArrayList<DetailDepict> list, Context c) {
		this.mlist = list;
		this.c = c;
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; its views are looked up again and overwritten on every
		// call, so no stale content survives.
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_list_good_detail, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.iv_good_detail);
		TextView depict = (TextView) convertView.findViewById(R.id.txt_good_describe);
		// Glide shows the placeholder while loading, caches on disk with the ALL strategy, and
		// replaces any earlier load aimed at the same ImageView.
		Glide.with(c).load(mlist.get(position).getImg()).placeholder(R.drawable.empty_ch).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
		depict.setText(mlist.get(position).getDepict());
		return convertView;
	}
}
