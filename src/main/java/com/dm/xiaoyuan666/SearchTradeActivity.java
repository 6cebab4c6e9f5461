/*
 * Searches the current merchant's trades (orders) on the server and returns the matches to the
 * activity that started this screen. onCreate loads the merchant id and shop id from the "USER"
 * preferences and the search type from the intent. The search button stores the trimmed query and
 * runs SearchTradeAsyncTask, which posts a form with code "1030" and parses each trade into an
 * Entity holding a list of EntityInfo line items. A non-empty result is wrapped in SearchTradeList
 * and returned with result code 31; otherwise a toast is shown.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dm.xiaoyuan666.entity.Entity;
import com.dm.xiaoyuan666.entity.EntityInfo;
import com.dm.xiaoyuan666.entity.SearchTradeList;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTradeActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText et_serach;
	private Button bt_sousuo;
	private Button bt_back;
	String strSerach;
	private OkHttpClient okHttpClient;
	private SearchTradeAsyncTask tradeyncTask;
	private ArrayList<Entity> tradeList = null;

	String id;
	String shopId;
	private int selectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_trade);
		SharedPreferences sp = getSharedPreferences("USER",
				Context.MODE_PRIVATE);
		id = sp.getString("id", "");
		shopId = sp.getString("shop_id", "");
		// Defaults to 0 when the intent carries no "type" extra.
		selectType = getIntent().getIntExtra("type", 0);
		initView();
		initEvents();
		addListener();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		et_serach = (EditText) findViewById(R.id.et_serach);
		bt_sousuo = (Button) findViewById(R.id.bt_sousuo);
	}

	private void addListener() {

	}

	private void initEvents() {
		bt_back.setOnClickListener(this);
		bt_sousuo.setOnClickListener(this);
	}

	@Override
	public void processMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_sousuo:
			strSerach = et_serach.getText().toString().trim();
			// A new task per tap is needed since an AsyncTask instance can run only once.
			tradeyncTask = new SearchTradeAsyncTask();
			tradeyncTask.execute();
			break;
		default:
			break;
		}
	}

	class SearchTradeAsyncTask extends
			AsyncTask<Void, Void, ArrayList<Entity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected ArrayList<Entity> doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			try {
				JSONObject json = new JSONObject();
				json.put("type", selectType);
				json.put("merchantId", id);
				json.put("shopId", shopId);
				// The query goes under the key "search" in this request.
				json.put("search", strSerach);
				String people = json.toString();
				RequestBody formBody = new FormEncodingBuilder()
						.add("code", "1030").add("json", people).build();
				int Type = -1;
				Type = APNTypeUtil.getAPNType(SearchTradeActivity.this);
				// A value of -1 skips the network call and returns tradeList unchanged, null if no
				// earlier search filled it.
				if (Type == -1) {
					return tradeList;
				}
				String url = "http://api.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(formBody)
						.build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					if (!response.isSuccessful()) {
						// The unread body is closed before throwing; the catch below leaves
						// tradeList at its earlier value.
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					String result = response.body().string();
					try {
						JSONObject jo = new JSONObject(result);
						int resCode = jo.getInt("resCode");
						// Only resCode 1 replaces tradeList; any other code keeps the previous
						// list or null.
						if (resCode == 1) {
							String resData = jo.getString("resData");
							tradeList = new ArrayList<Entity>();
							JSONArray objJS = new JSONArray(resData);
							for (int i = 0; i < objJS.length(); i++) {
								JSONObject obj = objJS.getJSONObject(i);
								Entity entity = new Entity();
								entity.setId(obj.getString("id"));
								entity.setUserName(obj.getString("userName"));
								entity.setUserId(obj.getString("userId"));
								entity.setTime(obj.getString("time"));
								entity.setStatus(obj.getString("status"));
								entity.setTotalPrice(obj.getString("totalPrice"));
								// The trade is added before its line items are parsed; a bad item
								// still clears the whole list through the catch below.
								tradeList.add(entity);
								// "info" is read as text and parsed again, so it may be either a
								// JSON array or a string containing one. Example: two items give
								// two EntityInfo objects appended to entity.info_list, a field
								// this code uses directly and expects Entity to create.
								JSONArray array = new JSONArray(
										obj.getString("info"));
								for (int j = 0; j < array.length(); j++) {
									JSONObject array_obj = array
											.getJSONObject(j);
									EntityInfo entityInfo = new EntityInfo();
									entityInfo.setNumber(array_obj
											.getString("number"));
									entityInfo.setPrice(array_obj
											.getString("price"));
									entityInfo.setProductName(array_obj
											.getString("productName"));
									entityInfo.setProductId(array_obj
											.getString("productId"));
									entityInfo.setProductImg(array_obj
											.getString("productImg"));
									entity.info_list.add(entityInfo);

								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Any missing field in any trade or item discards every trade parsed so
						// far.
						tradeList = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return tradeList;
		}

		@Override
		protected void onPostExecute(ArrayList<Entity> result) {
			// Null and empty lists both fall through to the toast, so "no matching trades" looks
			// the same as a failed request.
			if (result != null && result.size() != 0) {
				Intent intent = new Intent();
				SearchTradeList intentList = new SearchTradeList();
				intentList.setMlist(result);
				intent.putExtra("tradeList", intentList);
				// Result code 31 with the "tradeList" extra is how the caller receives the found
				// trades.
				setResult(31, intent);
				finish();
			} else {
				showToast("网络不给力，请稍后重试");
			}

		}

	}
}
