/*
 * Base for chart rows. ChartDataAdapter calls getView, and each subclass inflates and fills its
 * own layout.
 */
package com.dm.xiaoyuan666.notimportant;

import android.content.Context;
import android.view.View;

/** 图表列表的一项，自己生成视图 */
public abstract class ChartItem {

	public abstract View getView(int position, View convertView, Context c);
}
