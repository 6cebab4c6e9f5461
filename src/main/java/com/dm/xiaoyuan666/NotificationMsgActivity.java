/*
 * Push notification switch. The checkbox starts from JPush's stopped state, and toggling it
 * resumes or stops push for the application context.
 */
package com.dm.xiaoyuan666;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CheckBox;

import cn.jpush.android.api.JPushInterface;

/**
 * 通知消息：新消息通知开关
 */
public class NotificationMsgActivity extends BaseActivity {

	private Button bt_back;
	private CheckBox checkbox_sound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notification_msg);
		bt_back = (Button) findViewById(R.id.bt_back);
		checkbox_sound = (CheckBox) findViewById(R.id.checkbox_sound);
		// The initial state is set before the listener is attached, so this setChecked does not
		// itself call stopPush or resumePush.
		checkbox_sound.setChecked(!JPushInterface.isPushStopped(getApplicationContext()));
		checkbox_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					JPushInterface.resumePush(getApplicationContext());
				} else {
					JPushInterface.stopPush(getApplicationContext());
				}
			}
		});
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {

	}
}
