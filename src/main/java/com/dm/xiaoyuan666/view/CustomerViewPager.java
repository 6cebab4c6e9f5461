/*
 * A ViewPager with two constructors that pass straight to the superclass, adding no behaviour of
 * its own.
 */
package com.dm.xiaoyuan666.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** 主页的 ViewPager，可左右滑动 */
public class CustomerViewPager extends ViewPager {

	public CustomerViewPager(Context context) {
		super(context);
	}

	public CustomerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
