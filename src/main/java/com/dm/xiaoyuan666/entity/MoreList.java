/*
 * Builds, on each call, a new list of four menu entries, each pairing a drawable with a Chinese
 * label, in the order they are added below.
 */
package com.dm.xiaoyuan666.entity;

import com.dm.xiaoyuan666.R;

import java.util.ArrayList;
import java.util.List;

public class MoreList{
	
	public static List<MyItem> getutil(){
		List<MyItem> list = new ArrayList<MyItem>();
		MyItem MyItem_1 = new MyItem(R.drawable.my_account, "账号设置");
		MyItem MyItem_2 = new MyItem(R.drawable.tz, "通知消息");
		MyItem MyItem_3 = new MyItem(R.drawable.my_help, "使用帮助");
		MyItem MyItem_4 = new MyItem(R.drawable.my_about, "关于我们");
		list.add(MyItem_1);
		list.add(MyItem_2);
		list.add(MyItem_3);
		
		list.add(MyItem_4);
		return list;
	}
	
}
