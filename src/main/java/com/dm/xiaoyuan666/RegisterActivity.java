/*
 * First registration step. It checks the account and password, then hands them to ShopActivity as
 * the user and pass extras. It is subscribed to EventBus from onCreate until onDestroy, and
 * finishes itself when an event tagged destroy arrives.
 */
package com.dm.xiaoyuan666;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 注册第一步：账号和密码，下一步到 ShopActivity 填写店铺信息
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back;
	private Button btn_next;
	private EditText et_reg_user;
	private EditText et_reg_pass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// Registration happens before any destroy event can be delivered. The unregister in
		// onDestroy pairs with it, so the bus drops its reference to this activity.
		EventBus.getDefault().register(this);
		initView();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		et_reg_user = (EditText) findViewById(R.id.et_reg_user);
		et_reg_pass = (EditText) findViewById(R.id.et_reg_pass);
		bt_back.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.btn_next:
			String user = et_reg_user.getText().toString().trim();
			String pass = et_reg_pass.getText().toString().trim();
			// The trimmed values are both checked and passed on, so surrounding whitespace never
			// reaches ShopActivity.
			if (user.equals("") || pass.equals("")) {
				showToast("账号和密码不能为空");
			} else {
				Intent intent = new Intent(this, ShopActivity.class);
				intent.putExtra("user", user);
				intent.putExtra("pass", pass);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	//ShopActivity 注册成功后关闭本页
	@Subscriber(tag = "destroy")
	public void destroy(Integer i) {
		finish();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void processMessage(Message msg) {

	}
}
