/*
 * Lets the user type a new nickname and posts it, together with the merchant id stored under USER,
 * from a background task. When the server answers with resCode 1, the screen returns the name to
 * its caller with result code 1 and the nickName extra and then closes. Any other answer shows the
 * server message and keeps the screen open.
 */
package com.dm.xiaoyuan666;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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

public class NickNameActivity extends BaseActivity {
	private EditText et_update_nick;
	private Button bt_back;
	private Button btn_save;
	private OkHttpClient okHttpClient;
	private UpdateNickNameAsyncTask nameyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nick_name);
		initView();
		addListener();
	}

	//实例化组件
	private void initView() {
		et_update_nick = (EditText) this.findViewById(R.id.et_update_nick);
		bt_back = (Button) this.findViewById(R.id.bt_back);
		btn_save = (Button) this.findViewById(R.id.btn_save);
	}

	private void addListener() {
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					NickNameActivity.this.finish();
			}
		});
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					nameyncTask = new UpdateNickNameAsyncTask();
					nameyncTask.execute();
			}
		});
	}
	
	@Override
	public void processMessage(Message msg) {
		
	}
	class UpdateNickNameAsyncTask extends AsyncTask<Void, Void, Common>{
		/**
		 * Field initialisers run when save is tapped, so the text is read and trimmed at that
		 * moment; the id comes from the USER preferences, as on the account screen.
		 */
		String nick_name = et_update_nick.getText().toString().trim();
		SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
		String id = preferences.getString("id","");
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient=new OkHttpClient(); 
			Common common=null;
			// common stays null without network, when the call fails or returns a non-success
			// status, or when the body is not valid JSON; onPostExecute turns that null into a
			// retry toast.
			try {
					
					JSONObject json=new JSONObject();
					json.put("merchantId", id);
					json.put("type", "2");
					json.put("centent", nick_name);
					String str=json.toString();
					RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1019")
						.add("json", str)
						.build();
				if (APNTypeUtil.getAPNType(NickNameActivity.this) != -1) {	// 网络链接
					String url="http://www.merchant-api.example/index.php/Api/Merchant/index.html";
					final Request request = new Request.Builder()
							.url(url)
							.post(requestBody)
							.build();
						try {
							Response response=okHttpClient.newCall(request).execute();
							// A non-success status closes the body and throws into the IOException
							// catch, leaving common null.
							if (!response.isSuccessful()) {
								response.body().close();
								throw new IOException("Unexpected code " + response);
							}
							String body=response.body().string();
							JSONObject json2;
							try {
								json2=new JSONObject(body);
								common=new Common();
								int resCode=json2.getInt("resCode");
								String resMsg=json2.getString("resMsg");
								common.setCode(resCode);
								common.setMessage(resMsg);
							} catch (JSONException e) {
								e.printStackTrace();
								common = null;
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
		protected void onPostExecute(Common common) {
			if (common==null) {
				showToast("网络不给力，请稍后重试");
			}else {
				// Result code 1 and the nickName extra are exactly what the account screen's
				// request 100 branch checks before updating its label.
				if (common.getCode() == 1) {
					showToastLong(common.getMessage());
					//昵称回显到个人中心
					Intent intent = new Intent();
					intent.putExtra("nickName", nick_name);
					setResult(1, intent);
					NickNameActivity.this.finish();
				} else {
					showToast(common.getMessage());
				}
			}
		}
	}
}
