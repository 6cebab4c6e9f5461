/*
 * Searches the current merchant's goods by name on the server and hands the matches back to the
 * activity that started this screen. onCreate reads the merchant id and shop id from the "USER"
 * preferences and the search type from the launching intent. The search button stores the trimmed
 * query and starts SearchAsyncTask, which reads those fields, posts a form with code "1015", and
 * parses the reply into Good objects kept in goodList. On the main thread a non-empty list is
 * wrapped in SearchGoodList and returned with result code 2.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dm.xiaoyuan666.entity.Good;
import com.dm.xiaoyuan666.entity.SearchGoodList;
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

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_serach;
	private Button bt_sousuo;
	private Button bt_back;
	String strSerach;
	private OkHttpClient okHttpClient;
	private SearchAsyncTask searchyncTask;
	private ArrayList<Good> goodList = null;
	private Good good = null;
	String id;
	String shopId;
	private int selectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		SharedPreferences sp = getSharedPreferences("USER",
				Context.MODE_PRIVATE);
		id = sp.getString("id", "");
		shopId = sp.getString("shop_id", "");
		// Falls back to 1 when the intent has no "type" extra; the value is sent unchanged as
		// "type" in the request.
		selectType = getIntent().getIntExtra("type", 1);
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
			// The query is captured here on the main thread so the background task only reads the
			// stored string.
			strSerach = et_serach.getText().toString().trim();
			// A new task is built on every tap because an AsyncTask instance can be executed only
			// once.
			searchyncTask = new SearchAsyncTask();
			searchyncTask.execute();
			break;
		default:
			break;
		}
	}

	class SearchAsyncTask extends AsyncTask<Void, Void, ArrayList<Good>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected ArrayList<Good> doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			try {
				JSONObject json = new JSONObject();
				json.put("type", selectType);
				json.put("merchantId", id);
				json.put("shopId", shopId);
				json.put("productName", strSerach);
				Log.i("kyy", "type:" + selectType + "\nmerchantId:" + id
						+ "\nshopId:" + shopId + "\nsearch:" + strSerach);
				String people = json.toString();
				RequestBody formBody = new FormEncodingBuilder().add("code", "1015")
						.add("json", people).build();
				int Type = -1;
				Type = APNTypeUtil.getAPNType(SearchActivity.this);
				// A value of -1 skips the request and returns goodList as it stands, which is null
				// until some search has filled it.
				if (Type == -1) {
					return goodList;
				}
				String url = "http://api.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url)
						.post(formBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					if (!response.isSuccessful()) {
						// The body is closed before throwing because it is never read on this
						// path; the IOException is caught below and goodList keeps its earlier
						// value.
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					String result = response.body().string();
					try {
						JSONObject jo = new JSONObject(result);
						int resCode = jo.getInt("resCode");
						// Only resCode 1 replaces goodList; any other code leaves the previous
						// value, null on a first search.
						if (resCode == 1) {
							String resData = jo.getString("resData");
							goodList = new ArrayList<Good>();
							// Works whether resData holds a JSON array or a string containing one,
							// since getString returns the text and it is parsed again here; "[]"
							// yields an empty list.
							JSONArray objJS = new JSONArray(resData);
							for (int i = 0; i < objJS.length(); i++) {
								JSONObject obj = objJS.getJSONObject(i);
								good = new Good();
								good.setGoodID(obj.getString("id"));
								good.setThumbUrl(obj.getString("thumbUrl"));
								good.setProductName(obj.getString("productName"));
								good.setRepertory(obj.getString("repertory"));
								good.setSales(obj.getString("sales"));
								good.setPrice(obj.getString("price"));
								goodList.add(good);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing or mistyped field in any item discards the whole list,
						// including goods already parsed.
						goodList = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return goodList;
		}

		@Override
		protected void onPostExecute(ArrayList<Good> result) {
			// Null and empty lists both take the toast branch, so a search with no matches shows
			// the same message as a failed request.
			if (result != null && result.size() != 0) {
				Intent intent = new Intent();
				SearchGoodList goods = new SearchGoodList();
				goods.setGoodList(result);
				intent.putExtra("goodList", goods);
				// Result code 2 together with the "goodList" extra is what the caller receives in
				// onActivityResult.
				setResult(2, intent);
				finish();
			} else {
				showToast("网络不给力，请稍后重试");
			}

		}

	}

}
