/*
 * Shop settings page. On creation it reads the merchant and shop ids from the USER preferences and
 * starts ShopAsyncTask. The task loads the shop's name, description, logo and banner into activity
 * fields. On code 1 it fills the views and loads the logo with Glide. The same fields feed the
 * view-shop page, and are updated from the name and description editors through onActivityResult.
 */
package com.dm.xiaoyuan666;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopManagementActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back, bt_ckdp, bt_qhdp;
	private RelativeLayout rl_shop_nick, rl_shop_jj;
	private TextView tv_shop_name, tv_jj;
	private ImageView iv_shop_tx;
	private OkHttpClient okHttpClient;
	private ShopAsyncTask shopAsyncTask;
	/**
	 * These are filled by ShopAsyncTask and by returned edits. They stay null until the fetch
	 * succeeds, so opening SeeShopActivity earlier passes null extras.
	 */
	private String id, shopId, shopName, shopDepict, logo, banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_management);
		SharedPreferences sp = getSharedPreferences("USER", MODE_PRIVATE);
		id = sp.getString("id", "");
		shopId = sp.getString("shop_id", "");
		// Views are bound before the task starts, because onPostExecute writes to them.
		initView();
		shopAsyncTask = new ShopAsyncTask();
		shopAsyncTask.execute();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_ckdp = (Button) findViewById(R.id.bt_ckdp);
		bt_qhdp = (Button) findViewById(R.id.bt_qhdp);
		rl_shop_nick = (RelativeLayout) findViewById(R.id.rl_shop_nick);
		rl_shop_jj = (RelativeLayout) findViewById(R.id.rl_shop_jj);
		tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
		tv_jj = (TextView) findViewById(R.id.tv_jj);
		iv_shop_tx = (ImageView) findViewById(R.id.iv_shop_tx);
		bt_back.setOnClickListener(this);
		bt_ckdp.setOnClickListener(this);
		bt_qhdp.setOnClickListener(this);
		rl_shop_nick.setOnClickListener(this);
		rl_shop_jj.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.rl_shop_nick:
			// Request codes 11 and 12 are sent, but onActivityResult branches on resultCode, so
			// the editor pages must return 11 and 12 as result codes.
			startActivityForResult(new Intent(this, ShopNameActivity.class), 11);
			break;
		case R.id.rl_shop_jj:
			startActivityForResult(new Intent(this, ShopInfoActivity.class), 12);
			break;
		case R.id.bt_ckdp:
			Intent intent = new Intent(this, SeeShopActivity.class);
			intent.putExtra("shopName", shopName);
			intent.putExtra("shopDepict", shopDepict);
			intent.putExtra("logo", logo);
			intent.putExtra("banner", banner);
			startActivity(intent);
			break;
		case R.id.bt_qhdp:
			Intent change = new Intent(this, ChangeShopActivity.class);
			// After a successful fetch, shopId holds the server's id rather than the preference
			// value.
			change.putExtra("id", shopId);
			startActivity(change);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result without data is ignored, including a cancelled editor.
		if (data == null) {
			return;
		}
		if (resultCode == 11) {
			shopName = data.getStringExtra("shopName");
			tv_shop_name.setText(shopName);
			// Only the name is written back to USER, as shop_name; the description is kept in
			// memory only.
			getSharedPreferences("USER", MODE_PRIVATE).edit().putString("shop_name", shopName).commit();
		} else if (resultCode == 12) {
			shopDepict = data.getStringExtra("shopInfo");
			tv_jj.setText(shopDepict);
		}
	}

	@Override
	public void processMessage(Message msg) {
	}

	/**
	 * Returns the raw resCode, or null when the helper returned -1, the call failed or the body
	 * did not parse.
	 */
	class ShopAsyncTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			okHttpClient = new OkHttpClient();
			Integer code = null;
			try {
				JSONObject object = new JSONObject();
				object.put("merchantId", id);
				object.put("shopId", shopId);
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1002").add("json", object.toString()).build();
				if (APNTypeUtil.getAPNType(ShopManagementActivity.this) == -1) {
					return code;
				}
				String url = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(requestBody).build();
				Response response = okHttpClient.newCall(request).execute();
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
				JSONObject jsonObject = new JSONObject(response.body().string());
				// The int is boxed into code, so code remains non-null from here even if a later
				// lookup throws.
				code = jsonObject.getInt("resCode");
				if (code == 1) {
					JSONObject shop = jsonObject.getJSONObject("resData");
					// Server values overwrite the fields from the worker thread. onPostExecute
					// reads them only after doInBackground returns.
					shopId = shop.getString("id");
					shopName = shop.getString("shopName");
					shopDepict = shop.getString("depict");
					logo = shop.getString("logo");
					banner = shop.getString("banner");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer code) {
			// Null is tested first so that unboxing in code != 1 never sees null. Any code other
			// than 1 gets the same toast as a network failure.
			if (code == null || code != 1) {
				showToast("网络不给力，请稍后重试");
			} else {
				tv_shop_name.setText(shopName);
				tv_jj.setText(shopDepict);
				// The placeholder shows until the logo loads. DiskCacheStrategy.ALL keeps both the
				// source and the resized image on disk.
				Glide.with(ShopManagementActivity.this).load(logo)
						.placeholder(R.drawable.defalult_fans_logo)
						.diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_shop_tx);
			}
		}
	}
}
