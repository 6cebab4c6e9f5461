/*
 * Edits the merchant's signature. Save starts UpdateAsyncTask, which posts the merchant id, type
 * "5" and the text with request code 1019. On a success code the text goes back to the caller with
 * result code 3. QQActivity sends the same request with type "3".
 */
package com.dm.xiaoyuan666;

import android.content.Context;
import android.content.Intent;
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
 * 修改个人签名
 */
public class PersonalSignatureActivity extends BaseActivity {
	private EditText et_update_grqm;
	private Button bt_back;
	private Button btn_save;
	private OkHttpClient okHttpClient;
	private UpdateAsyncTask updateyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_signature);
		et_update_grqm = (EditText) this.findViewById(R.id.et_update_grqm);
		bt_back = (Button) this.findViewById(R.id.bt_back);
		btn_save = (Button) this.findViewById(R.id.btn_save);
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalSignatureActivity.this.finish();
			}
		});
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No empty check is made here; a blank signature is sent as an empty string.
				updateyncTask = new UpdateAsyncTask();
				updateyncTask.execute();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {

	}

	class UpdateAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Captured at task construction on the UI thread, and reused after success to hand the
		 * text back to the caller.
		 */
		String content = et_update_grqm.getText().toString().trim();
		SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
		String id = preferences.getString("id", "");

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject json = new JSONObject();
				json.put("merchantId", id);
				json.put("type", "5");
				json.put("centent", content);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1019")
						.add("json", json.toString())
						.build();
				// The request runs only when the helper does not return -1. Otherwise common stays
				// null and the network toast appears.
				if (APNTypeUtil.getAPNType(PersonalSignatureActivity.this) != -1) {	// 网络链接
					String url = "http://www.merchant-api.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(requestBody).build();
					try {
						Response response = okHttpClient.newCall(request).execute();
						// A non-success status closes the body and throws; the inner catch leaves
						// common null.
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						// A parse failure here skips the inner catch and is handled by the outer
						// JSONException catch.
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
				showToastLong(common.getMessage());
				if (common.getCode() == 1) {
					//回显到个人中心
					Intent intent = new Intent();
					intent.putExtra("grqm", content);
					// The caller receives result code 3 with the text under the grqm extra, and
					// must match that code to read it.
					setResult(3, intent);
					PersonalSignatureActivity.this.finish();
				}
			}
		}
	}
}
