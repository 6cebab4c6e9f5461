/*
 * Shows the merchant's home dashboard: the shop name cached in the "USER" preferences, three
 * counters and a banner image loaded from the merchant API, and tiles that open the management and
 * data screens. onCreate reads the merchant and shop ids, starts a background request with
 * operation code 1001, and then looks up the views. The task parses the reply into this activity's
 * fields. onPostExecute copies those fields into the text views and loads the banner image with
 * Glide. The banner's link is kept in a field and handed to EventActivity when the banner is
 * tapped.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class ShouyYeActivity extends BaseActivity{

	private MainAsyncTask mainyncTask;
	private OkHttpClient okHttpClient;
	/**
	 * Read once in onCreate and sent in the request; an absent key yields an empty string.
	 */
	private String id;
	private String shopId;
	private LinearLayout ll,ll_dpgl,ll_spgl,ll_ddgl,ll_sjtj; 
	private TextView dp_nick ,fk, dd, xs;
	private ImageView    iv_banner ;
	/**
	 * Written on the background thread by MainAsyncTask and read on the UI thread in
	 * onPostExecute.
	 */
	private String img;
	/**
	 * Stays null until a reply with code 1 arrives, so tapping the banner earlier passes a null
	 * "url" extra.
	 */
	private String url;
	private String OrderNum;
	private String price;
	private String pv;

	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shouy_ye);
		SharedPreferences preferences =getSharedPreferences("USER", MODE_PRIVATE);
		id = preferences.getString("id", "");
		shopId = preferences.getString("shop_id", "");
		// Starting the task before init works because onPostExecute is posted to the main thread
		// and cannot run until onCreate returns, by which time the views are assigned.
		mainyncTask = new MainAsyncTask();
		mainyncTask.execute();
		init();
		
	}
	private void init(){
		ll =(LinearLayout) findViewById(R.id.ll);
		ll_dpgl =(LinearLayout) findViewById(R.id.ll_dpgl);
		ll_spgl =(LinearLayout) findViewById(R.id.ll_spgl);
		ll_ddgl =(LinearLayout) findViewById(R.id.ll_ddgl);
		ll_sjtj =(LinearLayout) findViewById(R.id.ll_sjtj);
		dp_nick =(TextView) findViewById(R.id.dp_nick);
		iv_banner = (ImageView) findViewById(R.id.iv_banner);
		// The displayed shop name is the cached preference value; the request below does not read
		// a name from the reply.
		SharedPreferences preferences =getSharedPreferences("USER", MODE_PRIVATE);
		String shop_name=preferences.getString("shop_name", "");
		dp_nick.setText(shop_name);
		fk = (TextView) findViewById(R.id.fk);
		dd = (TextView) findViewById(R.id.dd);
		xs = (TextView) findViewById(R.id.xs);
		
		iv_banner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this, EventActivity.class);
				intent.putExtra("url", url);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
		
		// This listener and the one on ll_sjtj both open DataAnalysisActivity.
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this,DataAnalysisActivity.class);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
		ll_dpgl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this,ShopManagementActivity.class);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
		ll_spgl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this,GoodsManagementActivity.class);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
		ll_ddgl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this,TradesManagementActivity.class);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
		ll_sjtj.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShouyYeActivity.this,DataAnalysisActivity.class);
				ShouyYeActivity.this.startActivity(intent);
				
			}
		});
	}
	
	class MainAsyncTask extends AsyncTask<Void, Void, Common>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected Common doInBackground(Void... params) {
			// Returns null, reported with a toast, when getAPNType returns -1, when the HTTP
			// status fails, or on an I/O or JSON-building error. Otherwise it returns the reply's
			// resCode and resMsg.
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("merchantId",id);
				jsonObject.put("shopId",shopId);
				String json = jsonObject.toString();
				RequestBody formBody=new FormEncodingBuilder()
						.add("code", "1001")
						.add("json", json)
						.build();
				if (APNTypeUtil.getAPNType(ShouyYeActivity.this)!= -1){
					String url="http://merchant-api.example/index.php/Api/Merchant/index.html";
					final Request request=new Request.Builder()
							.url(url)
							.post(formBody) 
							.build(); 
					try {
					Response response=okHttpClient.newCall(request).execute(); 
					if(response.isSuccessful()){
						String string=response.body().string(); 
						try {
							JSONObject jsonObject2 = new JSONObject(string);
							common = new Common();
							int resCode = jsonObject2.getInt("resCode");
							String resMsg = jsonObject2.getString("resMsg");
							common.setCode(resCode);
							common.setMessage(resMsg);
							
							// Only code 1 triggers parsing of resData. It arrives as a JSON string
							// holding OrderNum, price, pv and a nested banner object with img and
							// url, and each value is read with getString. A missing key throws a
							// JSONException, caught below, and keeps whatever fields were already
							// read.
							if(resCode == 1){
								String resData = jsonObject2.getString("resData");
								JSONObject json1=new JSONObject(resData);
								OrderNum = json1.getString("OrderNum");
								price = json1.getString("price");
								pv = json1.getString("pv");
								String banner =json1.getString("banner");
								JSONObject json2 = new JSONObject(banner);
								img = json2.getString("img");
								// The qualified name is required because the local variable url
								// declared above shadows the field.
								ShouyYeActivity.this.url = json2.getString("url");
						}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{ 
						// Closing the body releases the connection; the thrown IOException is
						// caught below, leaving common null.
						response.body().close();
						throw new IOException("Unexpected code "+response);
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
			if (common == null) {
				showToast("网络不给力，请稍后重试");
			} else {
				// Codes other than 1 leave the counters and banner unchanged and show no message.
				if (common.getCode() == 1) {
					fk.setText(pv);
					dd.setText(OrderNum);
					xs.setText(price);
					// DiskCacheStrategy.ALL lets Glide keep both the downloaded source image and
					// the resized result on disk.
					Glide.with(ShouyYeActivity.this).load(img).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_banner);
				
				}
			}
			
		}
	}

	@Override
	public void processMessage(Message msg) {
		
	}
}
