/*
 * Lets a merchant create a shop by name. The finish button checks the name field, then starts
 * AddShopAsyncTask. The task posts the merchant id from the USER preferences and the name, wrapped
 * as JSON in a form field. The reply is parsed into a Common, whose code and message decide the
 * toast shown and whether the page closes. A null Common means no usable reply was obtained.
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

public class AddShopActivity extends BaseActivity {

	private Button bt_back, btn_finish;
	private EditText et_shop_name;
	private OkHttpClient okHttpClient;
	private AddShopAsyncTask addShopAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_shop);
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		et_shop_name = (EditText) findViewById(R.id.et_shop_name);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before the comparison, so a whitespace-only name counts as
				// empty and no request is sent.
				if (et_shop_name.getText().toString().trim().equals("")) {
					showToast("请输入店铺名称");
					return;
				}
				// A fresh task is created on each click, because an AsyncTask instance can only be
				// executed once.
				addShopAsyncTask = new AddShopAsyncTask();
				addShopAsyncTask.execute();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {
	}

	class AddShopAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Field initializers run when the task is constructed inside the click handler, on the UI
		 * thread, so the widget is read there rather than from the worker thread.
		 */
		String shopName = et_shop_name.getText().toString().trim();
		/**
		 * A missing id is sent as an empty string.
		 */
		String id = getSharedPreferences("USER", MODE_PRIVATE).getString("id", "");

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				object.put("merchantId", id);
				object.put("shopName", shopName);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1028").add("json", object.toString()).build();
				// When the helper returns -1, no request is made and null is returned, which
				// onPostExecute reports with the network toast.
				if (APNTypeUtil.getAPNType(AddShopActivity.this) == -1) {
					return common;
				}
				String url = "https://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(requestBody).build();
				Response response = okHttpClient.newCall(request).execute();
				// A non-success status closes the body and throws, landing in the IOException
				// handler with common still null.
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
				// If the body is not JSON, common stays null. If resCode or resMsg is missing,
				// common has already been created and is returned partly filled.
				JSONObject jsonObject = new JSONObject(response.body().string());
				common = new Common();
				common.setCode(jsonObject.getInt("resCode"));
				common.setMessage(jsonObject.getString("resMsg"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return common;
		}

		@Override
		protected void onPostExecute(Common common) {
			// Null here covers the -1 case, HTTP failures, IO errors and bodies that fail to
			// parse.
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				showToast(common.getMessage());
				// Only code 1 closes the page; any other code leaves the form open with the
				// server's message shown.
				if (common.getCode() == 1) {
					finish();
				}
			}
		}
	}
}
