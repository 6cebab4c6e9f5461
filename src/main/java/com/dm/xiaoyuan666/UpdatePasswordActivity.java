/*
 * Changes the merchant's password. The screen takes the old and new password, refuses to submit if
 * either is blank, and runs UpdatePassAsyncTask to post both together with the stored merchant id.
 * The task yields a Common from resCode and resMsg, or null when offline or when the request or
 * JSON handling fails. The server message is shown in every non-null case, and the screen closes
 * only when resCode is 1.
 */
package com.dm.xiaoyuan666;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 修改密码：旧密码 + 新密码
 */
public class UpdatePasswordActivity extends BaseActivity {
	private EditText et_update_pass;
	private EditText et_update_pass1;
	private Button bt_back;
	private Button btn_save;
	private OkHttpClient okHttpClient;
	private UpdatePassAsyncTask passyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_password);
		et_update_pass = (EditText) this.findViewById(R.id.et_update_pass);
		et_update_pass1 = (EditText) this.findViewById(R.id.et_update_pass1);
		bt_back = (Button) this.findViewById(R.id.bt_back);
		btn_save = (Button) this.findViewById(R.id.btn_save);
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdatePasswordActivity.this.finish();
			}
		});
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before the check, so input of only spaces counts as
				// empty.
				if (et_update_pass.getText().toString().trim().equals("") || et_update_pass1.getText().toString().trim().equals("")) {
					showToast("密码不能为空");
				} else {
					passyncTask = new UpdatePassAsyncTask();
					passyncTask.execute();
				}
			}
		});
	}

	@Override
	public void processMessage(Message msg) {

	}

	class UpdatePassAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * These initializers run in the click handler on the UI thread when the task is built.
		 * They capture the trimmed inputs and the stored merchant id before the background work
		 * starts.
		 */
		String oldPassword = et_update_pass.getText().toString().trim();
		String password = et_update_pass1.getText().toString().trim();
		SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
		/**
		 * The id comes from the "USER" preferences; if it was never saved, the request carries an
		 * empty merchantId.
		 */
		String id = preferences.getString("id", "");

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject json = new JSONObject();
				json.put("merchantId", id);
				json.put("oldPassword", oldPassword);
				json.put("password", password);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1020")
						.add("json", json.toString())
						.build();
				// The inner try catches I/O failures, including a non-2xx response turned into an
				// IOException, and leaves common null. JSON errors from building or parsing fall
				// through to the outer catch.
				if (APNTypeUtil.getAPNType(UpdatePasswordActivity.this) != -1) {	// 网络链接
					String url = "https://www.merchant-api.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(requestBody).build();
					try {
						Response response = okHttpClient.newCall(request).execute();
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						JSONObject json2 = new JSONObject(response.body().string());
						common = new Common();
						common.setCode(json2.getInt("resCode"));
						common.setMessage(json2.getString("resMsg"));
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
				// The long toast is used for every server reply, whether or not it succeeded, and
				// the screen stays open unless resCode is 1.
				showToastLong(common.getMessage());
				if (common.getCode() == 1) {
					UpdatePasswordActivity.this.finish();
				}
			}
		}
	}
}
