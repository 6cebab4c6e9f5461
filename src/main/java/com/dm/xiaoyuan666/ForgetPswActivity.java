/*
 * Password reset. The next button requires both the account and the new password, then
 * ForgetAsyncTask posts them as JSON in a form field. The server's message is shown, and the page
 * closes on a success code. The HTTP call sits in a nested try: IO failures are caught inside it
 * and JSON errors outside. In both cases a null result is left whenever the failure happens before
 * the Common is created.
 */
package com.dm.xiaoyuan666;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：账号 + 新密码
 */
public class ForgetPswActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back;
	private Button btn_next;
	private EditText et_reg_user;
	private EditText et_reg_pass;
	private OkHttpClient okHttpClient;
	private ForgetAsyncTask forgetyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_psw);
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
			// Both fields are trimmed before the check, so whitespace-only input is rejected.
			if (et_reg_user.getText().toString().trim().equals("") || et_reg_pass.getText().toString().trim().equals("")) {
				showToast("账号和新密码不能为空");
			} else {
				// A new task is created per click, since an AsyncTask runs only once.
				forgetyncTask = new ForgetAsyncTask();
				forgetyncTask.execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void processMessage(Message msg) {

	}

	class ForgetAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * These are read when the task is constructed in onClick, on the UI thread, so
		 * doInBackground never touches the widgets.
		 */
		String name = et_reg_user.getText().toString().trim();
		String password = et_reg_pass.getText().toString().trim();

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", name);
				jsonObject.put("password", password);
				RequestBody formBody = new FormEncodingBuilder().add("code", "1031")
						.add("json", jsonObject.toString()).build();
				// The request is sent only when the helper does not return -1. Otherwise common
				// stays null and the user sees the network toast.
				if (APNTypeUtil.getAPNType(ForgetPswActivity.this) != -1) {
					String url = "https://www.shop-server.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(formBody).build();
					try {
						Response response = okHttpClient.newCall(request).execute();
						// A non-success status closes the body and throws; the inner catch absorbs
						// it, leaving common null.
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						// A JSONException from parsing propagates past the inner catch to the
						// outer one.
						JSONObject jsonObject2 = new JSONObject(response.body().string());
						common = new Common();
						common.setCode(jsonObject2.getInt("resCode"));
						common.setMessage(jsonObject2.getString("resMsg"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return common;
		}

		@Override
		protected void onPostExecute(Common common) {
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				// The server message is shown as a long toast; only code 1 finishes the page.
				showToastLong(common.getMessage());
				if (common.getCode() == 1) {
					finish();
				}
			}
		}
	}
}
