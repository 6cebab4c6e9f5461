/*
 * Customer list screen that hosts CustomerFragment in the container view and opens
 * AddFriendActivity from the add button.
 */
package com.dm.xiaoyuan666;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dm.xiaoyuan666.fragment.CustomerFragment;

/**
 * 客户页：承载客户列表 CustomerFragment，右上角添加客户
 */
public class ConversationListActivity extends FragmentActivity {

	private Button bt_add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imkit_activity_customer);
		// The fragment is added only on first creation. After recreation the fragment manager
		// restores the existing one, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new CustomerFragment()).commit();
		}
		bt_add = (Button) findViewById(R.id.bt_add);
		bt_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ConversationListActivity.this, AddFriendActivity.class));
			}
		});
	}
}
