/*
 * Holds a title in the public mTitle field; the Context argument is not stored.
 */
package com.dm.xiaoyuan666.view;

import android.content.Context;

public class ActionItem {
	public CharSequence mTitle;

	public ActionItem(Context context, CharSequence title) {
		this.mTitle = title;
	}
}
