/*
 * Lets a user register as a merchant by choosing a school and a goods category, then posting both
 * with the name and password passed in by the launching intent. Tapping the school icon starts a
 * one-shot AMap location fix, and its coordinates open SelectShoolActivity, whose result fills
 * `id` and `schoolname`. Tapping the category icon runs SelectTypeAsyncTask, which loads
 * categories from the server into a PopupMenu, and a menu pick sets `cata_id`. The finish button
 * sends registration through RegisterShopAsyncTask only after both `id` and `cata_id` are set; on
 * success it finishes and posts an EventBus event tagged "destroy".
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Type;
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
import org.simple.eventbus.EventBus;

public class ShopActivity extends BaseActivity implements View.OnClickListener{
	private Button bt_back;
	private Button btn_finish;//完成
	private ImageView iv_school_select;
	private ImageView iv_shop_type;
	private OkHttpClient okHttpClient;
	private String name;
	private String password;
	/**
	 * School id returned by SelectShoolActivity; it stays null until a school is picked, which
	 * blocks registration.
	 */
	private String id;
	/**
	 * Category id taken from the picked PopupMenu item; 0 means nothing has been chosen yet.
	 */
	private int cata_id;


	private EditText et_shop_school;//选择的学校
	private EditText et_shop_type;//选择的分类
	Intent intent;
	private Type type = null;
	Menu menu = null;
	PopupMenu popupMenu = null;
	private SelectTypeAsyncTask typeasyncTask;
	private RegisterShopAsyncTask shopyncTask;
	/**
	 * Shared with SelectTypeAsyncTask, which replaces it only on a successful response, so a later
	 * failed or skipped load returns the previous list.
	 */
	private ArrayList<Type> typeList;
	
	//开启定位服务获取经纬度
	public AMapLocationClient mLocationClient = null;
	AMapLocationClientOption mLocationOption = null;
	double latitude;
	double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop);
		initView();
		initData();
		initEvents();
		addListener();
	}

	private void initView() {
		bt_back = ((Button)findViewById(R.id.bt_back));
		btn_finish = ((Button)findViewById(R.id.btn_finish));
		iv_school_select = ((ImageView)findViewById(R.id.iv_school_select));
		iv_shop_type = ((ImageView)findViewById(R.id.iv_shop_type));
		et_shop_school = (EditText) findViewById(R.id.et_shop_school);
		et_shop_type = ((EditText)findViewById(R.id.et_shop_type));
	}
	private void initData() {
		intent = getIntent();
		// Copied out once here because `intent` is reassigned when the school picker is launched;
		// either value is null if its extra is missing.
		name = intent.getStringExtra("user");
		password = intent.getStringExtra("pass");
			
	}

	private void initEvents() {
		bt_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		iv_school_select.setOnClickListener(this);
		iv_shop_type.setOnClickListener(this);
	}
	private void addListener() {
		
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.iv_shop_type://选择分类
			typeasyncTask = new SelectTypeAsyncTask();
			typeasyncTask.execute();
			break;
		case R.id.btn_finish://完成
			// Both selections are required, e.g. a school picked but no category chosen (cata_id
			// still 0) only shows the toast.
			if (TextUtils.isEmpty(id) || cata_id == 0) {
				showToast("请选择学校和商品分类");
			} else {
				shopyncTask = new RegisterShopAsyncTask();
				shopyncTask.execute();
			}
			break;
		case R.id.iv_school_select://选择学校
			//声明定位回调监听器
			AMapLocationListener mLocationListener=new AMapLocationListener() {
				
				@Override
				public void onLocationChanged(AMapLocation amapLocation) {
					if (amapLocation != null) {
						if(amapLocation.getErrorCode() == 0){
						//定位成功回调信息，设置相关消息
						amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
						latitude = amapLocation.getLatitude();//获取纬度
						longitude = amapLocation.getLongitude();//获取经度
						// Overwrites the `intent` field; name and password were already read in
						// initData, so they are unaffected.
						intent = new Intent(ShopActivity.this, SelectShoolActivity.class);
						intent.putExtra("Latitude", latitude);
						intent.putExtra("Longitude", longitude);
						startActivityForResult(intent, 1);
						} else {
							//显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
							Log.e("AmapError","location Error, ErrCode:"
							+ amapLocation.getErrorCode() + ", errInfo:"
							+ amapLocation.getErrorInfo());
							}
						}
					}
				};
			//上次点击的定位客户端不再需要
			if (mLocationClient != null) {
				// Destroys the client from an earlier tap before creating a new one, so repeated
				// taps do not leave several clients alive.
				mLocationClient.onDestroy();
			}
			//初始化定位
			mLocationClient = new AMapLocationClient(getApplicationContext());
			//设置定位回调监听
			mLocationClient.setLocationListener(mLocationListener);
			//声明AMapLocationClientOption对象
			mLocationOption = new AMapLocationClientOption();
			//设置定位模式为高精度模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置是否返回地址信息（默认返回地址信息）
			mLocationOption.setNeedAddress(true);
			//设置是否只定位一次,默认为false
			mLocationOption.setOnceLocation(true);
			//设置是否强制刷新WIFI，默认为true，强制刷新
			mLocationOption.setWifiActiveScan(true);
			//设置是否允许模拟位置,默认为false，不允许模拟位置
			mLocationOption.setMockEnable(false);
			//设置定位间隔,单位毫秒,默认为2000ms
			mLocationOption.setInterval(2000);
			//给定位客户端对象设置定位参数
			mLocationClient.setLocationOption(mLocationOption);
			//启动定位
			mLocationClient.startLocation();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// A cancelled picker leaves the previous school id and name as they were.
			if (resultCode == RESULT_OK) {
				id = data.getStringExtra("id");
				schoolname = data.getStringExtra("schoolname");
				et_shop_school.setText(schoolname);
			}
			break;

		default:
			break;
		}
	}
	private String schoolname;// 选择的学校
	@Override
	protected void onDestroy() {
		if (mLocationClient != null) {
			// Releases the location client if a school search was ever started.
			mLocationClient.onDestroy();
		}
		super.onDestroy();
	}
	@Override
	public void processMessage(Message msg) {
	}
	/**
	 * 选择类型列表Async
	 */
	class SelectTypeAsyncTask extends AsyncTask<Void, Void, ArrayList<Type>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected ArrayList<Type> doInBackground(Void... params) {
			// Each run builds a new client and stores it in the field that RegisterShopAsyncTask
			// also overwrites.
			okHttpClient = new OkHttpClient();
			RequestBody rBody = new FormEncodingBuilder()
			.add("code", "1023")
			.build();
			// With no network the request is skipped and the current typeList is returned: null on
			// a first run, otherwise the list from an earlier load.
			if(APNTypeUtil.getAPNType(ShopActivity.this) == -1) {//无网状态
			}else {
				String urls = "https://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(urls).post(rBody).build();//POST
				try {
					Response response = okHttpClient.newCall(request).execute();
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					String result = response.body().string();
					try {
						JSONObject jsonObject = new JSONObject(result);//返回的json文件
						int code = jsonObject.getInt("resCode");//服务器返回的结果码
							// Any other resCode leaves typeList untouched.
							if (code == 1) {//分类获取成功
								String data = jsonObject.getString("resData");
								JSONArray jsonArray = new JSONArray(data);
								// A fresh list per successful response keeps repeated loads from
								// piling up duplicate categories.
								typeList = new ArrayList<Type>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray.getJSONObject(i);//得到第i个对象
									 type = new Type();
									int id = object.getInt("id");
									String cate_name = object.getString("cate_name");
									type.setTypeId(id);
									type.setCateName(cate_name);
									
									typeList.add(type);
								}
							}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return typeList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Type> result) {
			// Null or empty covers no network, HTTP or parse failure, or a server list with no
			// categories.
			if (result == null || result.size() == 0) {
				showToast("网络不给力，请稍后重试");
			} else {
				popupMenu = new PopupMenu(ShopActivity.this, iv_shop_type); // 创建PopupMenu对象
				menu = popupMenu.getMenu();   // 下面循环添加菜单项
				for (int i = 0; i < result.size(); i++) {
					// The category id becomes the menu item id so the click handler can read it
					// back; all items share order 0 and appear in insertion order.
					menu.add(Menu.NONE, result.get(i).getTypeId(), 0, result.get(i).getCateName());
				}
					// 注册菜单项点击事件
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							cata_id = item.getItemId();// 获取类型 cata_id
							et_shop_type.setText(item.getTitle());//显示选中的类型名称
							return true;
						}
					});
					popupMenu.show();// PopupMenu的show()方法显示关联的菜单
				}
		}
	}

	/**
	 * 注册商家AsyncTask
	 */
	class RegisterShopAsyncTask extends AsyncTask<Void, Void, Common> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Common doInBackground(Void... params) {
			// The payload sends the school id under "school" and the category id under "cateId",
			// with the credentials from the launching intent.
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				object.put("name", name);
				object.put("password", password);
				object.put("school", id);
				object.put("cateId", cata_id);
				String json = object.toString();

				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1021")
						.add("json", json)// 上传json
						.build();
				// With no network nothing is sent and `common` stays null, which onPostExecute
				// reports as a network error.
				if(APNTypeUtil.getAPNType(ShopActivity.this) == -1) {//无网状态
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
							JSONObject jsonObject = new JSONObject(result);// 返回的json文件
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
			// Null covers no network, a failed HTTP call and an unparsable reply.
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else if (common.getCode() == 1) {
				showToastLong(common.getMessage());
				// The activity finishes first, then the EventBus event tagged "destroy" with value
				// 1 reaches any subscriber on that tag; codes other than 0 and 1 show nothing.
				finish();
				EventBus.getDefault().post(1, "destroy");
			} else if (common.getCode() == 0) {
				showToastLong(common.getMessage());
			}
		}
	}

}
