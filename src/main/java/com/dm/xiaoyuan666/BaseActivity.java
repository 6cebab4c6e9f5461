/*
 * Base for the app's activities: each subclass must supply processMessage, and gets short and long
 * toast helpers bound to itself, plus mContext pointing at the activity.
 */
package com.dm.xiaoyuan666;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

	protected Context mContext = this;

	public abstract void processMessage(Message msg);

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
