/*
 * Lists the merchant's shops from the server, marks the shop passed in by the caller, and switches
 * to a shop the user taps. ShopAsyncTask starts from initView, fills mAppList in the background
 * and installs ChangeShopAdapter. A tap stores the row's shop id in shopId and runs
 * ChangeAsyncTask; on success that runs RefreshAsyncTask, which rewrites the USER preferences from
 * the reply and opens MainActivity. All three tasks post a form holding a request code and a JSON
 * string with the merchant id read from USER, and each replaces the shared okHttpClient field. A
 * failed load or a null task result shows the same network toast.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.view.CircleImageView;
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

public class ChangeShopActivity extends BaseActivity {

	private Button bt_back;
	private ListView change_list = null;
	/**
	 * Written by ShopAsyncTask on the worker thread, then read by the adapter and the item click
	 * on the main thread; it stays null until a list reply with resCode 1 is parsed.
	 */
	private ArrayList<Common> mAppList = null;
	private Common common = null;
	private ChangeAsyncTask changeAsyncTask;
	private RefreshAsyncTask refreshAsyncTask;
	private ShopAsyncTask shopAsyncTask;
	private OkHttpClient okHttpClient = null;
	/**
	 * id is the merchant id from USER and shopID the selected shop passed in the intent, used to
	 * mark a row. shopId is the tapped row's shop id, handed to ChangeAsyncTask through this
	 * field. imageURL only holds the last logo that getView loaded.
	 */
	private String id, shopID, shopId, imageURL;
	private Button bt_add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_shop);
		id = getSharedPreferences("USER", MODE_PRIVATE).getString("id", "");
		initView();
		// This is read after initView has already started the list task, and it is still in time.
		// onPostExecute, and so getView, runs on the main thread only after onCreate returns.
		shopID = getIntent().getStringExtra("id");
		addListener();
	};

	private void initView() {
		shopAsyncTask = new ShopAsyncTask();
		shopAsyncTask.execute();
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_add = (Button) findViewById(R.id.bt_add);
		change_list = (ListView) findViewById(R.id.change_list);
		change_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// position indexes mAppList directly because the adapter's rows map one to one
				// onto it.
				common = mAppList.get(position);
				shopId = common.getShopID();
				// Each tap creates a new task instance because an AsyncTask can be executed only
				// once.
				changeAsyncTask = new ChangeAsyncTask();
				changeAsyncTask.execute();

			}
		});
	}

	private void addListener() {
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChangeShopActivity.this,
						AddShopActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void processMessage(Message msg) {

	}

	class ShopAsyncTask extends AsyncTask<Void, Void, Common> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Common doInBackground(Void... params) {
			// Each run creates a client and stores it in the shared field, replacing any client an
			// earlier task left there.
			okHttpClient = new OkHttpClient();
			try {
				// 传入的json参数
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("merchantId", id);
				String jsonString = jsonObject.toString();
				// The server picks the operation from the code field, and the payload travels as a
				// form field named json, not as a JSON request body.
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1024").add("json", jsonString).build();

				// A result of -1 from getAPNType is treated as no connection, and this is checked
				// before any request is sent.
				boolean isNetUnavailable = APNTypeUtil.getAPNType(ChangeShopActivity.this) == -1 ? true	: false;
				if (isNetUnavailable) {
					// Returns before mAppList is filled, so the failure toast is shown.
					return common;
				}
				String urls = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(urls)
						.post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					// 接收到了值
					if (response.isSuccessful()) {
						String resultString = response.body().string();
						// 解析json
						JSONObject resultJsonObject = new JSONObject(
								resultString);
						int resCode = resultJsonObject.getInt("resCode");
						// Any other resCode leaves mAppList null, so onPostExecute shows the same
						// toast as for a network error.
						if (resCode == 1) {
							String resData = resultJsonObject
									.getString("resData");
							JSONArray jsonArray = new JSONArray(resData);
							// The list is created only after the reply parsed and reported
							// success. If a later entry lacks a key, the exception is caught below
							// and the rows parsed so far stay in the list.
							mAppList = new ArrayList<Common>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								// The field is reassigned on each entry, so the task returns the
								// last one parsed. An empty resData array leaves it null, but
								// onPostExecute checks mAppList, so an empty list is shown empty.
								common = new Common();
								common.setShopID(object.getString("id"));
								common.setShopLogo(object.getString("logo"));
								common.setShopName(object
										.getString("shopName"));
								mAppList.add(common);
							}
						}
					} else {
						// On an HTTP error the body is closed without being read, which releases
						// the connection.
						response.body().close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return common;
		}

		@Override
		protected void onPostExecute(Common result) {
			super.onPostExecute(result);
			// mAppList stays null on the network check, an HTTP failure, a refusal or a reply that is
			// not JSON; an empty list is shown empty.
			if (mAppList == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				ChangeShopAdapter changeShopAdapter = new ChangeShopAdapter();
				change_list.setAdapter(changeShopAdapter);
			}
		}

	}

	class ChangeShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Only called after ShopAsyncTask filled mAppList.
			return mAppList.size();
		}

		@Override
		public Common getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions; the click listener also works from the position, not
			// from this id.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored. So no holder is
			// cached, and the select mark never carries over from a recycled row.
			ViewHolder viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(ChangeShopActivity.this).inflate(
					R.layout.item_list_change, null);
			viewHolder.iv_select = (ImageView) convertView
					.findViewById(R.id.iv_select);
			viewHolder.tv_dpmc = (TextView) convertView
					.findViewById(R.id.tv_dpmc);
			viewHolder.icon = (CircleImageView) convertView
					.findViewById(R.id.icon);
			// This local common shadows the activity field, so binding rows never changes the
			// tapped selection.
			Common common = getItem(position);
			viewHolder.tv_dpmc.setText(common.getShopName());
			imageURL = common.getShopLogo();
			Glide.with(ChangeShopActivity.this)
					.load(imageURL)
					.placeholder(R.drawable.defalult_fans_logo)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(viewHolder.icon);
			// The check mark shows only on the row whose shop id equals the one from the intent;
			// other rows keep the layout's default visibility.
			if (shopID.equals(common.getShopID())) {
				viewHolder.iv_select.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {

			TextView tv_dpmc;
			ImageView iv_select;
			CircleImageView icon;
		}
	}

	class ChangeAsyncTask extends AsyncTask<Void, Void, Common> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			// Stays null when there is no network, on an HTTP error, or when the reply is not
			// JSON.
			Common common = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("merchantId", id);
				jsonObject.put("shopId", shopId);
				String jsonString = jsonObject.toString();

				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1027").add("json", jsonString).build();
				boolean isNetUnavailable = APNTypeUtil.getAPNType(ChangeShopActivity.this) == -1 ? true
						: false;
				if (isNetUnavailable) {
					return common;
				}
				String urls = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(urls)
						.post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					// A non-2xx status is turned into an IOException so it takes the network
					// failure path and yields null.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}

					String resultString = response.body().string();
					// 解析json
					JSONObject resultJsonObject;
					try {
						resultJsonObject = new JSONObject(resultString);
						// The Common is created before its fields are read, so a reply lacking
						// resCode or resMsg still returns non-null.
						common = new Common();
						int resCode = resultJsonObject.getInt("resCode");
						String resMsg = resultJsonObject.getString("resMsg");
						common.setCode(resCode);
						common.setMessage(resMsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (IOException e) {
					e.printStackTrace();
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
				// Only resCode 1 continues to the refresh; any other code ends silently, without a
				// toast.
				if (common.getCode() == 1) {
					refreshAsyncTask = new RefreshAsyncTask();
					refreshAsyncTask.execute();
				}
			}
		}
	}

	class RefreshAsyncTask extends AsyncTask<Void, Void, Common> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("merchantId", id);
				String jsonString = jsonObject.toString();

				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1029").add("json", jsonString).build();
				boolean isNetUnavailable = APNTypeUtil.getAPNType(ChangeShopActivity.this) == -1 ? true
						: false;
				if (isNetUnavailable) {
					return common;
				}
				String urls = "https://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(urls)
						.post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}

					String resultString = response.body().string();
					// 解析json
					JSONObject resultJsonObject;
					try {
						resultJsonObject = new JSONObject(resultString);
						common = new Common();
						int resCode = resultJsonObject.getInt("resCode");
						String resMsg = resultJsonObject.getString("resMsg");
						common.setCode(resCode);
						common.setMessage(resMsg);
						// On success, resData holds a user object with a shop object inside. Each
						// arrives as a JSON string that is parsed again.
						if (resCode == 1) {
							String resData = resultJsonObject
									.getString("resData");
							JSONObject jsonObject1 = new JSONObject(resData);
							// This local id shadows the merchant id field and is the value written
							// back to USER.
							String id = jsonObject1.getString("id");
							String name = jsonObject1.getString("name");
							String icon = jsonObject1.getString("icon");
							String shopString = jsonObject1.getString("shop");
							JSONObject shopObject = new JSONObject(shopString);
							String shop_id = shopObject.getString("id");
							String logo = shopObject.getString("logo");
							String shop_name = shopObject.getString("shopName");

							// These keys replace the stored user and shop. The id key is the one
							// onCreate reads as the merchant id the next time this screen opens.
							SharedPreferences mSharedPreferences = getSharedPreferences(
									"USER", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = mSharedPreferences
									.edit();
							editor.putString("id", id);
							editor.putString("name", name);
							editor.putString("icon", icon);
							editor.putString("shop_id", shop_id);
							editor.putString("logo", logo);
							editor.putString("shop_name", shop_name);
							// commit writes synchronously on this worker thread, so the values are
							// stored before onPostExecute opens MainActivity.
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Reset to null so a malformed reply shows the toast instead of passing as
						// a result.
						common = null;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return common;
		}

		@Override
		protected void onPostExecute(Common result) {
			if (result == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				// MainActivity opens only on resCode 1; as in ChangeAsyncTask, other codes end
				// without a message.
				if (result.getCode() == 1) {
					Intent intent = new Intent(ChangeShopActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			}
		}
	}
}
