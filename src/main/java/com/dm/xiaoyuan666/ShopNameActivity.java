/*
 * Lets the merchant edit the shop's display name. The screen has a text field with a clear icon
 * and a save button, which posts the name, the stored merchant id and the shop id to the merchant
 * API from a background task. A reply code of 1 shows the reply message, returns the new name to
 * the caller with result code 11 and closes the screen. Any other code is ignored. The ids come
 * from the "USER" shared preferences and are read when the task is created.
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

public class ShopNameActivity extends BaseActivity{

	private Button bt_back,btn_save;
	private EditText update_shop_nick;
	private ImageView shop_nick_close;
	private OkHttpClient okHttpClient;
	/**
	 * Holds the most recently started save task; each save click replaces it with a new one, so
	 * repeated clicks can send several requests.
	 */
	private ShopNameAsyncTask shopNameyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_name);
		initView();
		addListener();
	}
	
	/**
	 * Must run before addListener, which dereferences every one of these views.
	 */
	private void initView(){
			bt_back=(Button) findViewById(R.id.bt_back);
			btn_save=(Button) findViewById(R.id.btn_save);
			update_shop_nick=(EditText) findViewById(R.id.update_shop_nick);
			shop_nick_close=(ImageView) findViewById(R.id.shop_nick_close);	
	}
	
	private void addListener(){
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// The clear icon is visible only while the field has focus and holds non-blank text; on
		// losing focus it is hidden whatever the content.
		update_shop_nick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!update_shop_nick.hasFocus()){
					shop_nick_close.setVisibility(View.INVISIBLE);
				}else{
					shop_nick_close.setVisibility(View.VISIBLE);
					if(update_shop_nick.getText().toString().trim().equals("")){
						shop_nick_close.setVisibility(View.INVISIBLE);
					}else{
						shop_nick_close.setVisibility(View.VISIBLE);
					}
				}
				
			}
		});
		
		// All three callbacks apply the same rule, so the clear icon follows the text on each
		// edit: blank or whitespace-only text such as "  " hides it, and anything else shows it.
		update_shop_nick.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (update_shop_nick.getText().toString().trim().equals("")&& !update_shop_nick.equals(null)) {
					shop_nick_close.setVisibility(View.INVISIBLE);
				} else {
					shop_nick_close.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (update_shop_nick.getText().toString().trim().equals("")&& !update_shop_nick.equals(null)) {
					shop_nick_close.setVisibility(View.INVISIBLE);
				} else {
					shop_nick_close.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (update_shop_nick.getText().toString().trim().equals("")&& !update_shop_nick.equals(null)) {
					shop_nick_close.setVisibility(View.INVISIBLE);
				} else {
					shop_nick_close.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		// Clearing the text fires the watcher above, which then hides this icon.
		shop_nick_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
					update_shop_nick.setText("");
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An AsyncTask instance can be executed only once, so each click needs a fresh
				// one.
				shopNameyncTask = new ShopNameAsyncTask();
				shopNameyncTask.execute();
				
			}
		});
	}
	
	/**
	 * These field initializers run on the UI thread when the click constructs the task. The name
	 * is therefore the trimmed field text at that moment, and absent ids become empty strings.
	 */
	class ShopNameAsyncTask extends AsyncTask<Void, Void, Common>{
		String shopName= update_shop_nick.getText().toString().trim();
		SharedPreferences preferences =getSharedPreferences("USER", MODE_PRIVATE);
		String id = preferences.getString("id", "");
		String shopId = preferences.getString("shop_id", "");
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Common doInBackground(Void... params) {
			// Returns null, which onPostExecute reports with a toast, when getAPNType returns -1,
			// when the HTTP status is not successful, or on an I/O or JSON-building error.
			okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("merchantId",id);
				jsonObject.put("shopName",shopName);
				jsonObject.put("shopId",shopId);
				String json = jsonObject.toString();
				// The server expects an operation code plus the payload as a JSON string under
				// "json", e.g. code=1006 and json={"merchantId":…,"shopName":…,"shopId":…}.
				RequestBody formBody=new FormEncodingBuilder()
						.add("code", "1006")
						.add("json", json)
						.build(); 
				if (APNTypeUtil.getAPNType(ShopNameActivity.this)!= -1){
					String url="https://merchant-api.example/index.php/Api/Merchant/index.html";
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
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{ 
							// Closing the body releases the connection; the IOException thrown
							// next is caught just below, so common stays null.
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
				// Only code 1 counts as success; any other code leaves the screen open with no
				// message.
				if (common.getCode() == 1) {
					showToastLong(common.getMessage());
					Intent intent = new Intent();
					intent.putExtra("shopName", shopName);
					// The caller receives the trimmed name under the extra "shopName" together
					// with result code 11.
					ShopNameActivity.this.setResult(11, intent);
					ShopNameActivity.this.finish();
				
				}
			}
		}
		
	}

	@Override
	public void processMessage(Message msg) {
		
	}

}
