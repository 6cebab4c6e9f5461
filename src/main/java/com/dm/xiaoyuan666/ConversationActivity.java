/*
 * Chat screen whose header shows the title query parameter of the launching intent's data URI, on
 * top of the layout's conversation view.
 */
package com.dm.xiaoyuan666;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

/**
 * 会话页：RongIM 私聊 intent 打开此页，标题显示聊天对象，下面是 IM 的会话 fragment
 */
public class ConversationActivity extends FragmentActivity {

	private TextView customer_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conversation);
		customer_name = (TextView) findViewById(R.id.customer_name);
		// The launching intent must carry a data URI, because getData() is dereferenced directly.
		customer_name.setText(getIntent().getData().getQueryParameter("title"));
	}
}
