/*
 * Edits a product's name and price. The screen is prefilled from the launching Intent, and the
 * save button refuses to go on unless both fields are non-empty. An UpdateAsyncTask then posts the
 * change to the server off the UI thread. The task returns a Common built from the server's
 * resCode and resMsg, or null when there is no network or the I/O or JSON handling fails. Only a
 * resCode of 1 broadcasts the edited Good over EventBus and closes the screen; any other code just
 * shows the server's message.
 */
package com.dm.xiaoyuan666;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Good;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UpdateGoodsActivity extends BaseActivity {

	private Button bt_back, btn_save;
	private EditText et_good_name, et_price;
	private OkHttpClient okHttpClient;
	private UpdateAsyncTask updateAsyncTask;
	private String productId;
	/**
	 * List position of the edited product, read from the "positon" extra (0 if absent). It is sent
	 * back inside the posted Good so a receiver can tell which row changed.
	 */
	private int positon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_goods);
		Intent intent = getIntent();
		productId = intent.getStringExtra("productId");
		positon = intent.getIntExtra("positon", 0);
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		et_good_name = (EditText) findViewById(R.id.et_good_name);
		et_price = (EditText) findViewById(R.id.et_price);
		et_good_name.setText(intent.getStringExtra("productName"));
		et_price.setText(intent.getStringExtra("price"));
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_good_name.getText().toString().trim().equals("")
						|| et_price.getText().toString().trim().equals("")) {
					showToast("请输入商品名称和价格");
					return;
				}
				// A new task is created on every click because an AsyncTask instance can be
				// executed only once.
				updateAsyncTask = new UpdateAsyncTask();
				updateAsyncTask.execute();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {
	}

	class UpdateAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Field initializers run when the task is constructed in the click handler on the UI
		 * thread. The trimmed texts are therefore captured before doInBackground starts, so no
		 * view is read from the worker thread, and onPostExecute reuses these same values.
		 */
		String productName = et_good_name.getText().toString().trim();
		String price = et_price.getText().toString().trim();

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				object.put("productId", productId);
				object.put("productName", productName);
				object.put("price", price);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1012").add("json", object.toString()).build();
				// Checked after the form body is built but before any request is made; returning
				// the still-null common makes onPostExecute show the network error toast.
				if (APNTypeUtil.getAPNType(UpdateGoodsActivity.this) == -1) {
					return common;
				}
				String url = "http://shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(requestBody).build();
				Response response = okHttpClient.newCall(request).execute();
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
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
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				showToast(common.getMessage());
				if (common.getCode() == 1) {
					Good good = new Good();
					good.setPositon(positon);
					good.setProductName(productName);
					good.setPrice(price);
					EventBus.getDefault().post(good, "u");
					finish();
				}
			}
		}
	}
}
