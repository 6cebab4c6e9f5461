/*
 * Builds one row per order item, showing the product name, the product image loaded by Glide with
 * a placeholder, "x" plus the quantity and "￥" plus the price. A new view is inflated on every
 * call and convertView is ignored, which also fits setListViewHeight, since that method always
 * passes null.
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
import com.dm.xiaoyuan666.entity.EntityInfo;

import java.util.ArrayList;

public class NewAdapter extends BaseAdapter { 

	ArrayList<EntityInfo> my_list;
	Context mContext;
	public NewAdapter(ArrayList<EntityInfo> list,Context c) {
		my_list = list;
		this.mContext = c;
	}

	@Override
	public int getCount() {
		return my_list.size();
	}

	@Override
	public Object getItem(int position) {
		return my_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" }) @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.trade_item, null);
		TextView good_name = (TextView) view.findViewById(R.id.trade_good_name);
		good_name.setText(my_list.get(position).getProductName());
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		String good_icon = my_list.get(position).getProductImg();
		// The placeholder is shown while the image loads, and DiskCacheStrategy.ALL lets Glide
		// cache the image on disk.
		Glide.with(mContext).load(good_icon).placeholder(R.drawable.empty_ch).diskCacheStrategy(DiskCacheStrategy.ALL).into(icon);
		TextView num = (TextView) view.findViewById(R.id.num);
		num.setText("x"+my_list.get(position).getNumber());
		TextView price = (TextView) view.findViewById(R.id.price);
		price.setText("￥"+my_list.get(position).getPrice());
		return view;
	} 	
}
