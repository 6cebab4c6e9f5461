/*
 * Adds a product. The form collects name, price, stock and description, and a two-step category
 * picker fills cateId. AddAsyncTask then posts everything, together with the merchant and shop ids
 * from the USER preferences. The picker chain runs GoodsTypeTwoActivity as request 1, then
 * GoodsTypeActivity as request 2. Each OK result overwrites cateId, the label and the stored Edit
 * entry. On success the task posts a refresh event on EventBus before finishing.
 */
package com.dm.xiaoyuan666;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.simple.eventbus.EventBus;

public class GoodsAddActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back, iv_tj;
	private EditText add_title, add_price, add_stock, et_desc;
	private RelativeLayout rl_good_type;
	private TextView add_type;
	private OkHttpClient okHttpClient;
	private AddAsyncTask addAsyncTask;
	private String cateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_add);
		bt_back = (Button) findViewById(R.id.bt_back);
		iv_tj = (Button) findViewById(R.id.iv_tj);
		add_title = (EditText) findViewById(R.id.add_title);
		add_price = (EditText) findViewById(R.id.add_price);
		add_stock = (EditText) findViewById(R.id.add_stock);
		et_desc = (EditText) findViewById(R.id.et_desc);
		rl_good_type = (RelativeLayout) findViewById(R.id.rl_good_type);
		add_type = (TextView) findViewById(R.id.add_type);
		bt_back.setOnClickListener(this);
		iv_tj.setOnClickListener(this);
		rl_good_type.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.rl_good_type:
			startActivityForResult(new Intent(this, GoodsTypeTwoActivity.class), 1);
			break;
		case R.id.iv_tj:
			// Only name, price and category are required; stock and description may go out as
			// empty strings.
			if (add_title.getText().toString().trim().equals("")) {
				showToast("请输入商品名称");
			} else if (add_price.getText().toString().trim().equals("")) {
				showToast("请输入商品价格");
			} else if (cateId == null) {
				showToast("请选择商品分类");
			} else {
				addAsyncTask = new AddAsyncTask();
				addAsyncTask.execute();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or data-less results leave the previously chosen category untouched.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// 一级分类存入 Edit 的 cateId，二级分类页据此列出子分类；选中子分类则取代之
		cateId = String.valueOf(data.getIntExtra("id", 0));
		add_type.setText(data.getStringExtra("cateName"));
		getSharedPreferences("Edit", MODE_PRIVATE).edit().putString("cateId", cateId).commit();
		// Only the first picker's result launches the second one. The second picker's result,
		// request 2, takes the same path but opens nothing further.
		if (requestCode == 1) {
			startActivityForResult(new Intent(this, GoodsTypeActivity.class), 2);
		}
	}

	@Override
	public void processMessage(Message msg) {
	}

	class AddAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Form text and preferences are captured when the task is constructed on the UI thread, at
		 * the click that passed validation.
		 */
		String productName = add_title.getText().toString().trim();
		String price = add_price.getText().toString().trim();
		String repertory = add_stock.getText().toString().trim();
		String depict = et_desc.getText().toString().trim();
		SharedPreferences sp = getSharedPreferences("USER", MODE_PRIVATE);
		String id = sp.getString("id", "");
		String shopId = sp.getString("shop_id", "");

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				object.put("merchantId", id);
				object.put("shopId", shopId);
				object.put("productName", productName);
				object.put("price", price);
				object.put("repertory", repertory);
				// Unlike the captured fields, cateId is read from the activity when doInBackground
				// runs.
				object.put("cateId", cateId);
				object.put("depict", depict);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1011").add("json", object.toString()).build();
				// A -1 from the helper skips the request and returns null, shown as the network
				// toast.
				if (APNTypeUtil.getAPNType(GoodsAddActivity.this) == -1) {
					return common;
				}
				String url = "http://shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(requestBody).build();
				Response response = okHttpClient.newCall(request).execute();
				// A non-success status closes the body and throws into the IOException handler, so
				// common stays null.
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
				// A missing resCode or resMsg throws after common exists, so a partly filled
				// Common is returned.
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
					// The event is posted with tag "refresh" before finish, and only when the code
					// is 1.
					EventBus.getDefault().post("refresh", "refresh");
					finish();
				}
			}
		}
	}
}
