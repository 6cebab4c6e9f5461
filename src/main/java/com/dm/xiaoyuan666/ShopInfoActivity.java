/*
 * Edits a shop's introduction text and saves it to the server. A clear icon beside the text field
 * is shown only while the field has focus and holds non-blank text, and tapping it empties the
 * field. Saving runs ShopjjAsyncTask, which posts the trimmed text with the merchant and shop ids
 * read from the "USER" preferences. On a success code it returns the text to the caller under
 * result code 12 and finishes.
 */
package com.dm.xiaoyuan666;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class ShopInfoActivity extends BaseActivity {
	
	private Button bt_back;
	private Button btn_save;
	private OkHttpClient okHttpClient;
	private ShopjjAsyncTask shopjjyncTask;
	private EditText update_shop_jj;//商家简介
	private ImageView shop_jj_close;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_shop_info);
		initView();
		addListener();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		update_shop_jj = (EditText) findViewById(R.id.update_shop_jj);
		shop_jj_close = (ImageView) findViewById(R.id.shop_jj_close);
	}

	private void addListener() {
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {//取消
				finish();
			}
		});
		update_shop_jj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Blank-after-trim text hides the icon even when focused, e.g. a field of
						// only spaces.
						if (!update_shop_jj.hasFocus()) {
							shop_jj_close.setVisibility(View.INVISIBLE);
						} else {
							shop_jj_close.setVisibility(View.VISIBLE);
							if (update_shop_jj.getText().toString().trim().equals("")) {
								shop_jj_close.setVisibility(View.INVISIBLE);
							} else {
								shop_jj_close.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		// All three callbacks apply the same rule, so clearing the field with the icon hides the
		// icon again.
		update_shop_jj.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (update_shop_jj.getText().toString().trim().equals("")) {
							shop_jj_close.setVisibility(View.INVISIBLE);
						} else {
							shop_jj_close.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						if (update_shop_jj.getText().toString().trim().equals("")) {
							shop_jj_close.setVisibility(View.INVISIBLE);
						} else {
							shop_jj_close.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void afterTextChanged(Editable s) {
						if (update_shop_jj.getText().toString().trim().equals("")) {
							shop_jj_close.setVisibility(View.INVISIBLE);
						} else {
							shop_jj_close.setVisibility(View.VISIBLE);
						}
					}
				});
		shop_jj_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				update_shop_jj.setText("");
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {// 保存

			@Override
			public void onClick(View v) {
				shopjjyncTask = new ShopjjAsyncTask();
				shopjjyncTask.execute();
			}
		});
	}

	@Override
	public void processMessage(Message msg) {
	}
	class ShopjjAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Field initializers run when the task is created on the save click, so the text and ids
		 * are a snapshot from that moment and later edits do not change the request.
		 */
		String shopjj = update_shop_jj.getText().toString().trim();
		
		/**
		 * Missing keys are sent as empty strings.
		 */
		SharedPreferences preferences = getSharedPreferences("USER", MODE_PRIVATE);
		String id = preferences.getString("id", "");
		String shopId = preferences.getString("shop_id", "");
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				// Merchant id comes from the "id" preference and the shop id from "shop_id".
				object.put("merchantId", id);
				// The server key is spelled "centent" and is sent as written.
				object.put("centent", shopjj);//商家简介
				object.put("shopId", shopId);
				String json = object.toString();

				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1005")
						.add("json", json)// 上传json
						.build();
				// With no network nothing is sent and `common` stays null, which onPostExecute
				// reports as a network error.
				if(APNTypeUtil.getAPNType(ShopInfoActivity.this) == -1) {//无网状态
				} else {
					String url = "https://www.campus-shop.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(requestBody).build();
					try {
						Response response = okHttpClient.newCall(request).execute();
						// A non-2xx reply closes the body and throws, which the catch below
						// swallows, so `common` stays null.
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						String result = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(result);
							common = new Common();
							int code = jsonObject.getInt("resCode");// 服务器返回的结果码
							String message = jsonObject.getString("resMsg");
							common.setCode(code);
							common.setMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
			// Only null and code 1 are handled; any other code leaves the screen open without a
			// message.
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else if (common.getCode() == 1) {
				showToastLong(common.getMessage());
				Intent intent = new Intent();
				intent.putExtra("shopInfo", shopjj);
				// The caller receives result code 12 and the saved trimmed text under the
				// "shopInfo" extra.
				setResult(12, intent);
				finish();
			}
		}
	}

	
}
