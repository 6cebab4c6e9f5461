/*
 * Account page. A list from MoreList.getutil() feeds MoreAdapter, and tapping a row opens a page
 * chosen by its position. The logout button clears three preference files, starts LoginActivity,
 * and closes either this page or its parent.
 */
package com.dm.xiaoyuan666;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.xiaoyuan666.entity.MoreList;
import com.dm.xiaoyuan666.entity.MyItem;

import java.util.List;

/**
 * “我的”页：账号设置、通知消息、使用帮助、关于我们，退出登录
 */
public class MoreActivity extends BaseActivity {

	private ListView more_list;
	private Button bt_tcdl;
	private List<MyItem> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);
		more_list = (ListView) findViewById(R.id.more_list);
		bt_tcdl = (Button) findViewById(R.id.bt_tcdl);
		list = MoreList.getutil();
		more_list.setAdapter(new MoreAdapter());
		more_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Class<?> cls;
				// The mapping relies on the row order returned by MoreList.getutil(). Positions 0
				// to 2 are fixed pages, and position 3 and above all open AboutActivity.
				switch (position) {
				case 0:
					cls = MyCountActivity.class;	//账号设置
					break;
				case 1:
					cls = NotificationMsgActivity.class;	//通知消息
					break;
				case 2:
					cls = HelpActivity.class;	//使用帮助
					break;
				default:
					cls = AboutActivity.class;	//关于我们
					break;
				}
				startActivity(new Intent(MoreActivity.this, cls));
			}
		});
		bt_tcdl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//清除登录状态、用户信息和 token
				getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
				getSharedPreferences("USER", Context.MODE_PRIVATE).edit().clear().commit();
				getSharedPreferences("Token", Context.MODE_PRIVATE).edit().clear().commit();
				// The login page is started before this page, or its parent, finishes.
				startActivity(new Intent(MoreActivity.this, LoginActivity.class));
				//作为 MainActivity 的标签页时一并关闭主页
				if (getParent() != null) {
					getParent().finish();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public void processMessage(Message msg) {

	}

	/**
	 * Each row mirrors one entry of list; an item's id is simply its position.
	 */
	class MoreAdapter extends BaseAdapter {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a row is inflated only when none is offered. Image and
			// text are reset every time, so a recycled row shows the current item.
			if (convertView == null) {
				convertView = LayoutInflater.from(MoreActivity.this).inflate(R.layout.item, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.image)).setImageResource(list.get(position).getImageId());
			((TextView) convertView.findViewById(R.id.textview)).setText(list.get(position).getText());
			return convertView;
		}
	}
}
