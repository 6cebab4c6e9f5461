/*
 * Shows one order to the merchant and lets them ship it or chat with the buyer. onCreate posts a
 * Volley form request (code "1009") with the order id, and the reply fills the consignee header
 * and adds one Entity to orderList. MyAdapter turns each entity into a row holding a nested
 * product list sized to fit its items. The row's ship button runs FahuoAsyncTask, which posts code
 * "1008" through OkHttp and, on resCode 1, marks the first order as shipped. The orderId field is
 * shared: it comes from the Intent, getView overwrites it with the server's id, and the ship task
 * sends whatever value it then holds.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dm.xiaoyuan666.adapter.NewAdapter;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Entity;
import com.dm.xiaoyuan666.entity.EntityInfo;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TardesDetailActivity extends BaseActivity {

	private TextView tv_phone;
	private TextView tv_username;
	private TextView tv_address;
	private ListView lv;
	private MyAdapter myAdapter;
	private Button bt_back;
	/**
	 * Filled only by the "1009" reply, which adds one entity per successful response; the adapter
	 * and the ship task both read it.
	 */
	private ArrayList<Entity> orderList;
	/**
	 * Read from the Intent extra, then replaced by the id of each row getView binds;
	 * FahuoAsyncTask posts this field.
	 */
	String orderId;
	private OkHttpClient okHttpClient;
	/**
	 * Activity fields rather than ViewHolder members; getView assigns them only when it inflates a
	 * new row.
	 */
	public Button btn_fahuo;
	private FahuoAsyncTask fahuoasyncTask;
	public Button btn_lxmj;
	String userName;
	String userId;
	RequestQueue queue;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tardes_detail);
		orderList = new ArrayList<Entity>();
		orderId = getIntent().getStringExtra("orderId");
		Log.i("kyy", "orderId:" + orderId);
		queue = Volley.newRequestQueue(this);
		// The request runs asynchronously, and Volley delivers its reply on the main thread, so it
		// arrives after initView has bound the views this callback writes to.
		getMerchantData();
		initView();
		addListener();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_address = (TextView) findViewById(R.id.tv_address);
		lv = (ListView) findViewById(R.id.lv);
		lv.setFocusable(false);
		lv.setClickable(false);
		lv.setFocusableInTouchMode(false);
		myAdapter = new MyAdapter();
		lv.setAdapter(myAdapter);
	}

	private void addListener() {
		bt_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's cache and network dispatchers so no further requests are processed
		// once the activity is gone.
		queue.stop();
		super.onDestroy();
	}

	/**
	 * Sends form fields code "1009" and json {"orderId": ...}; on resCode 1 the body's resData is
	 * itself a JSON string and is parsed a second time.
	 */
	public void getMerchantData() {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("code", "1009");
		mParams.put("json", json.toString());
		String url = "http://www.shop.example/index.php/Api/Merchant/index.html";

		PostFormRequest request = new PostFormRequest(url, mParams,
				new ResponseListener<String>() {
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int resCode = jsonObject.getInt("resCode");

							// Any other resCode shows the "no more data" toast and leaves the list
							// empty.
							if (resCode == 1) {
								String resData = jsonObject
										.getString("resData");
								Log.i("kyy", "resData:" + resData);
								JSONObject tmp_obj = new JSONObject(resData);
								tv_username.setText("收货人:"
										+ tmp_obj.getString("consignee"));
								tv_phone.setText("联系方式:"
										+ tmp_obj.getString("phone"));
								tv_address.setText("收货地址:"
										+ tmp_obj.getString("address"));
								Entity entity_info = new Entity();
								entity_info.setId(tmp_obj.getString("id"));
								entity_info.setUserName(tmp_obj
										.getString("userName"));
								entity_info.setUserId(tmp_obj
										.getString("userId"));
								entity_info.setStatus(tmp_obj
										.getString("status"));
								entity_info.setTotalPrice(tmp_obj
										.getString("totalPrice"));
								// The entity is added to the list before its products are parsed,
								// but the adapter sees it only at notifyDataSetChanged below.
								orderList.add(entity_info);
								// info is also a JSON string, parsed again; each element becomes
								// one EntityInfo for the row's nested list.
								JSONArray tmp_array = new JSONArray(tmp_obj
										.getString("info"));
								for (int j = 0; j < tmp_array.length(); j++) {

									JSONObject object = tmp_array
											.getJSONObject(j);
									EntityInfo minfo = new EntityInfo();
									minfo.setNumber(object.getString("number"));
									minfo.setPrice(object.getString("price"));
									minfo.setProductName(object
											.getString("productName"));
									minfo.setProductId(object
											.getString("productId"));
									minfo.setProductImg(object
											.getString("productImg"));
									entity_info.info_list.add(minfo);
								}
								myAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(TardesDetailActivity.this,
										"没有更多数据", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(TardesDetailActivity.this, "网络异常",
									Toast.LENGTH_LONG).show();
						}
					}

					public void onErrorResponse(VolleyError error) {
						Toast.makeText(TardesDetailActivity.this, "网络异常",
								Toast.LENGTH_LONG).show();

					}

				});
		queue.add(request);
	}

	/**
	 * Binds orderList entries to trade_item_area rows; with one entity from the server, the list
	 * has one row.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// A null or empty list yields zero rows, so the ListView can be attached before the
			// data arrives.
			return orderList != null && !orderList.isEmpty() ? orderList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// This overwrites the activity's orderId with the server's id for this row, and that
			// value is what the ship task sends.
			orderId = orderList.get(position).getId();
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(TardesDetailActivity.this)
						.inflate(R.layout.trade_item_area, null);
				viewHolder.user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				viewHolder.status = (TextView) convertView
						.findViewById(R.id.status);
				viewHolder.total_price = (TextView) convertView
						.findViewById(R.id.total_price);
				viewHolder.lv_listview = (ListView) convertView
						.findViewById(R.id.lv_listview);
				btn_fahuo = (Button) convertView.findViewById(R.id.btn_fahuo);
				btn_lxmj = (Button) convertView.findViewById(R.id.btn_lxmj);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.user_name.setText(orderList.get(position).getUserName());
			viewHolder.total_price.setText("合计：￥"
					+ orderList.get(position).getTotalPrice());
			// Only status "1" (awaiting shipment) shows the ship button. An unlisted status leaves
			// the previous text and visibility untouched, and a null status makes the string
			// switch throw NullPointerException.
			switch (orderList.get(position).getStatus()) {
			case "0":
				viewHolder.status.setText("未付款");
				btn_fahuo.setVisibility(View.INVISIBLE);
				break;
			case "1":
				viewHolder.status.setText("待发货");
				btn_fahuo.setVisibility(View.VISIBLE);
				break;
			case "2":
				viewHolder.status.setText("已发货");
				btn_fahuo.setVisibility(View.INVISIBLE);
				break;
			case "3":
				viewHolder.status.setText("待评价");
				btn_fahuo.setVisibility(View.INVISIBLE);
				break;
			case "4":
				viewHolder.status.setText("已完成");
				btn_fahuo.setVisibility(View.INVISIBLE);
				break;
			case "5":
				viewHolder.status.setText("已取消");
				btn_fahuo.setVisibility(View.INVISIBLE);
				break;
			}
			// A new NewAdapter is built on every bind, and the nested list's height is fixed right
			// after so the whole product list shows inside the outer row.
			NewAdapter adapter = new NewAdapter(
					orderList.get(position).info_list, TardesDetailActivity.this);
			viewHolder.lv_listview.setAdapter(adapter);
			setListViewHeight(viewHolder.lv_listview);
			userName = orderList.get(position).getUserName();
			userId = orderList.get(position).getUserId();
			btn_fahuo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fahuoasyncTask = new FahuoAsyncTask();
					fahuoasyncTask.execute();
				}
			});
			btn_lxmj.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens a RongIM private chat with target "u" + the buyer's userId, titled
					// with the buyer's name; nothing happens if RongIM has no instance.
					if (RongIM.getInstance() != null)
						RongIM.getInstance().startPrivateChat(
								TardesDetailActivity.this,
								"u" + orderList.get(position).getUserId(),
								orderList.get(position).getUserName());
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView user_name;
			public TextView status;
			public TextView total_price;
			public ImageView iv_user_vippicher;
			public ListView lv_listview;
		}

		/**
		 * Sums the height of each child measured with unspecified specs, then adds dividers
		 * between items. Example: three items of 100 px with a 2 px divider give 300 + 2 × 2 = 304
		 * px.
		 */
		public void setListViewHeight(ListView listView) {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter != null) {
				int totalHeight = 0;
				int len = listAdapter.getCount();
				for (int i = 0; i < len; i++) {
					View listItem = listAdapter.getView(i, null, listView);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight
						+ listView.getDividerHeight()
						* (listAdapter.getCount() - 1);
				listView.setLayoutParams(params);
			}

		}

	}

	@Override
	public void processMessage(Message msg) {

	}

	/**
	 * Runs the ship request off the main thread because OkHttp's execute() blocks; a null result
	 * means no usable reply.
	 */
	class FahuoAsyncTask extends AsyncTask<Void, Void, Common> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Common doInBackground(Void... params) {
			Common common = null;
			okHttpClient = new OkHttpClient();
			try {
				JSONObject object = new JSONObject();
				object.put("orderId", orderId);
				String str = object.toString();
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1008").add("json", str).build();

				// When getAPNType returns -1 the request is skipped and common stays null, which
				// leads to the retry toast.
				int i = APNTypeUtil.getAPNType(TardesDetailActivity.this);
				if (i != -1) {
					String urls = "http://www.shop.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(urls)
							.post(requestBody).build();
					try {
						Response response = okHttpClient.newCall(request)
								.execute();
						// A non-2xx reply closes the body and throws, and the catch below turns
						// that into a null result.
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						String res = response.body().string();
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(res);
							// common is created before resCode and resMsg are read, so a reply
							// missing those keys returns a Common with unset fields rather than
							// null.
							common = new Common();
							int resCode = jsonObject.getInt("resCode");
							String resMsg = jsonObject.getString("resMsg");
							common.setCode(resCode);
							common.setMessage(resMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return common;
		}

		@Override
		protected void onPostExecute(Common result) {
			if (result == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				// On resCode 1 the first order becomes status "2", and the refresh then shows
				// "shipped" and hides the ship button; other codes change nothing and show no
				// message.
				if (result.getCode() == 1) {
					orderList.get(0).setStatus("2");
					myAdapter.notifyDataSetChanged();
				}
			}

		}
	}
}
