/*
 * Shows one row per order, reusing row views through ViewHolder. The status string is mapped to a
 * label, and the ship button is visible only for status "1". Each row nests a ListView backed by
 * NewAdapter for the order's items, and setListViewHeight sets that list's height to fit all of
 * its rows.
 */
package com.dm.xiaoyuan666.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.entity.Entity;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {
	private ArrayList<Entity> mlist;
	private Context mContext;
	public MyAdapter(ArrayList<Entity> list, Context context) {
		mlist = list;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		System.out.println(mlist.size());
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

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.trade_item_area, null);
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.total_price = (TextView) convertView.findViewById(R.id.total_price);
			holder.lv_listview = (ListView) convertView.findViewById(R.id.lv_listview);
			holder.btn_fahuo = (Button) convertView.findViewById(R.id.btn_fahuo);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
			holder.user_name.setText(mlist.get(position).getUserName());
			holder.total_price.setText("合计：￥"+mlist.get(position).getTotalPrice());
			// The button is reset to invisible before the switch, because a recycled view may
			// still show it from an earlier status "1" row.
			holder.btn_fahuo.setVisibility(View.INVISIBLE);
			// A status outside "0"–"5" leaves the status text from the recycled view's earlier
			// binding, and a null status throws NullPointerException in the string switch.
			switch(mlist.get(position).getStatus()){
			case "0":
				holder.status.setText("未付款");
				break;
			case "1":
				holder.status.setText("待发货");
				holder.btn_fahuo.setVisibility(View.VISIBLE);
				break;
			case "2":
				holder.status.setText("待收货");
				break;
			case "3":
				holder.status.setText("待评价");
				break;
			case "4":
				holder.status.setText("已完成");
				break;
			case "5":
				holder.status.setText("已取消");
				break;
			}
			
			NewAdapter myadapter = new NewAdapter(mlist.get(position).info_list, mContext);
			holder.lv_listview.setFocusable(false);
			holder.lv_listview.setAdapter(myadapter);
			// Runs after setAdapter, because setListViewHeight reads the adapter back from the
			// list view and returns early when it is null.
			setListViewHeight(holder.lv_listview);
		return convertView;
	}
	
	/**
	 * 根据所有子项的高度设置嵌套ListView的高度
	 */
	public void setListViewHeight(ListView listView) {
		// Each row is built with getView and measured with measure(0, 0), which uses UNSPECIFIED
		// specs, so each row reports its natural height. For example, three rows of 100px with a
		// 2px divider give 300 + 2 × 2 = 304px.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	class ViewHolder {
		public TextView user_name;
		public ImageView iv_user_vippicher;
		public TextView status;
		public TextView total_price;
		public ListView lv_listview;
		public Button btn_fahuo;
	}
}
