/*
 * Signs a merchant in, keeps the session in shared preferences and opens the chat connection
 * before moving to the main screen. When the "user" preferences carry the auto-login flag,
 * onCreate skips the form and calls connect with the token saved under "Token"; otherwise it shows
 * the form. The login button runs LoginAsyncTask, which posts the trimmed name and password and,
 * on success, stores user and shop fields in "USER". Its main-thread step then saves the
 * credentials and the flag and starts GetTokenAsyncTask, which fetches a chat token, saves it and
 * calls connect. connect opens MainActivity on success and falls back to the form on failure when
 * no form is shown yet.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WorldReadableFiles")

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_reg;
	private TextView tv_forget_psw;
	private EditText et_login_user;
	private EditText et_login_pass;
	private Button btn_login;
	
	/**
	 * Shared by the click handler and the connect callback; each assigns a new Intent before
	 * starting it.
	 */
	Intent intent;
	/**
	 * Holds the chat token: read from "Token" on auto-login, or set from GetTokenAsyncTask's
	 * result.
	 */
	String token;
	private OkHttpClient okHttpClient;
	
	private LoginAsyncTask loginyncTask;
	private GetTokenAsyncTask getTokenyncTask;
	/**
	 * Points to the lowercase "user" file, which holds the auto-login flag and credentials.
	 * Preference names are case-sensitive, so this file is separate from "USER", which holds the
	 * profile and shop data.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 实例化SharedPrefernces对象
		sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
		// 判断是否已保存登录状态

		if (sharedPreferences.getBoolean("AUTO_ISCHECK", false)) {
			
			SharedPreferences share = getSharedPreferences("Token", MODE_PRIVATE);
			// A missing token gives an empty string, which is passed to connect as is.
			token = share.getString("token", "");
			// 自动登录，跳转到主页
			connect(token);
			
		} else {
			
			// Only this branch inflates the layout, so btn_login stays null on the auto-login
			// path; the connect callbacks use that to decide whether the form still has to be
			// shown.
			setContentView(R.layout.activity_login);
			
			initView();
			initEvents();
			addListener();
		}

	}

	
	@Override
	public void processMessage(Message msg) {
		
	}
	
	private void initView() {
		
		et_login_user = (EditText) findViewById(R.id.et_login_user);
		et_login_pass = (EditText) findViewById(R.id.et_login_pass);
		tv_reg = (TextView) findViewById(R.id.tv_reg);
		tv_forget_psw = (TextView) findViewById(R.id.tv_forget_psw);
		btn_login = (Button) findViewById(R.id.btn_login);
		
	}

	private void initEvents() {
		
		tv_reg.setOnClickListener(this);
		tv_forget_psw.setOnClickListener(this);
		btn_login.setOnClickListener(this);
	}

	private void addListener() {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.btn_login:
			
			// isNotEmpty checks trimmed text, so fields containing only spaces count as empty.
			if(isNotEmpty()){
				showToast("正在登陆请稍后...");
				loginyncTask = new LoginAsyncTask();
				loginyncTask.execute();
				
			}else{
				Toast.makeText(this, "账号或密码错误", Toast.LENGTH_LONG).show();
			}
			
			break;

		case R.id.tv_reg:
			
			intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			
			break;
		case R.id.tv_forget_psw:
			
			intent = new Intent(this, ForgetPswActivity.class);
			startActivity(intent);
			
			break;

		default:
			break;
		}

	}

	/**
	 * True only when both trimmed fields hold at least one character.
	 */
	private boolean isNotEmpty() {
		if(et_login_user.getText().toString().trim().equals("")||et_login_pass.getText().toString().trim().equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	
	class LoginAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * Field initializers run when the task is constructed in onClick on the main thread, so
		 * the background step works on a snapshot of the input and never touches the views.
		 */
		String name = et_login_user.getText().toString().trim();
		String password = et_login_pass.getText().toString().trim();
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
				jsonObject.put("name", name);
				jsonObject.put("password", password);
				
				String jsonString = jsonObject.toString();
				RequestBody formBody = new FormEncodingBuilder().add("code", "1022")
						.add("json", jsonString).build();
				// -1 from APNTypeUtil means no network; returning null makes onPostExecute show
				// the retry toast.
				if (APNTypeUtil.getAPNType(LoginActivity.this) == -1) {
					return common;
				} else {
					String url ="https://www.shop-server.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(formBody).build();
					
					Response response;
					try {
						response = okHttpClient.newCall(request).execute();
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						
						String responseStr = response.body().string();
					
						try {
							JSONObject jsonObject2 = new JSONObject(responseStr);
							common = new Common();
							int resCode = jsonObject2.getInt("resCode");
							String resMsg = jsonObject2.getString("resMsg");
							common.setCode(resCode);
							common.setMessage(resMsg);
							
							// Only resCode 1 writes the profile. resData is a JSON string holding
							// the user object with a nested "shop" object, and the shop's id
							// becomes "shop_id", which GoodsTypeTwoActivity later reads. The
							// synchronous commit runs off the main thread here.
							if(resCode==1){						//登录成功，保存用户和店铺信息
								
								String resData = jsonObject2.getString("resData");
								JSONObject userObject = new JSONObject(resData);
								JSONObject shopObject = new JSONObject(userObject.getString("shop"));
								
								SharedPreferences preferences = getSharedPreferences("USER",
										MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								
								editor.putString("id", userObject.getString("id"));												
								editor.putString("name", userObject.getString("name"));
								editor.putString("icon", userObject.getString("icon"));
								
								editor.putString("shop_id", shopObject.getString("id"));
								editor.putString("logo", shopObject.getString("logo"));
								editor.putString("shop_name", shopObject.getString("shopName"));
								editor.commit();
								
							}
							// Any resCode is returned and onPostExecute branches on it; null comes
							// back only when offline or when the request fails before common is
							// created.
							return common;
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
				if(result.getCode()==1){
					showToast("登录成功");
					// Writes into the lowercase "user" file, so the next onCreate takes the
					// auto-login branch.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// 登录成功后才存入数据
					editor.putString("user", name);
					editor.putString("password", password);
					editor.putBoolean("AUTO_ISCHECK", true);
					editor.commit();
					
					// Constructed only after the login step's commit, so the user id read by its
					// field initializer is already stored.
					getTokenyncTask = new GetTokenAsyncTask();
					getTokenyncTask.execute();
					
				}else{
					showToast("登录失败，用户名或密码错误");
				}
				
				
			}
		}
	}
	
	
	class GetTokenAsyncTask extends AsyncTask<Void, Void, Common> {
		
		SharedPreferences preferences =  getSharedPreferences("USER",  MODE_PRIVATE);     
        /**
         * The chat user id is "m" plus the stored user id; for example, id 42 gives "m42".
         * connect's onSuccess builds the same form for the current user info.
         */
        String id="m"+preferences.getString("id", ""); 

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
				jsonObject.put("id", id);
				Log.i("kyy", "id: "+id);
				
				String jsonString = jsonObject.toString();
				RequestBody formBody = new FormEncodingBuilder().add("code", "1025")
						.add("json", jsonString).build();
				if (APNTypeUtil.getAPNType(LoginActivity.this) == -1) {
					return common;
				} else {
					String url ="http://www.shop-server.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(formBody).build();
					
					Response response;
					try {
						response = okHttpClient.newCall(request).execute();
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						
						String responseStr = response.body().string();
						try {
							JSONObject jsonObject2 = new JSONObject(responseStr);
							common = new Common();
							int resCode = jsonObject2.getInt("resCode");
							String resMsg = jsonObject2.getString("resMsg");
							common.setCode(resCode);
							common.setMessage(resMsg);
							
							if(resCode==1){						//获取成功，保存 token
								String resData = jsonObject2.getString("resData");
								common.setToken(resData);
							 
							}
							return common;
						} catch (JSONException e) {
							e.printStackTrace();
							// Clearing common makes a malformed reply look like a network failure
							// to onPostExecute.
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
		protected void onPostExecute(Common result) {
			
			if (result == null) {
				showToast("网络不给力，请稍后重试");
			} else if (result.getCode() != 1) {
				showToast(result.getMessage());
			} else {
				
			token = result.getToken();
			
			Log.i("kyy", "token received");

			SharedPreferences share = getSharedPreferences("Token", MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			// Saved so a later auto-login can connect without requesting a new token.
			editor.putString("token", token);
			editor.commit();
			
			connect(token);
	
		  }
			
        }
			
	}
	
	/**
	 * 在主进程中连接融云服务器，成功后进入主页。
	 * 
	 * @param token
	 *            从服务端获取的用户身份令牌（Token）。
	 */
	private void connect(String token) {
		// Connects only when the current process name equals the package name, which is the app's
		// main process; in any other process nothing happens.
		if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {
			
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
			
			@Override
			public void onTokenIncorrect() {
				
				Log.d("LoginActivity", "--onTokenIncorrect");
				
				// btn_login is null only when the form was never inflated, which happens on the
				// auto-login path; the form is then shown and its click handlers are attached so
				// the user can sign in by hand.
				if (btn_login == null) {			// 自动登录失败，显示登录界面
					setContentView(R.layout.activity_login);
					initView();
					initEvents();
				}
			}
			
			@Override
			public void onSuccess(String userid) {
				Log.d("LoginActivity", "--onSuccess=" + userid);
				// Uses the profile saved by LoginAsyncTask and the same "m" prefix as the token
				// request, so the displayed user matches the connected id.
				intent = new Intent(LoginActivity.this, MainActivity.class);
				
				// 设置融云当前用户信息
				SharedPreferences preferences =  getSharedPreferences("USER",  MODE_PRIVATE);     
				String id=preferences.getString("id", ""); 
				Log.e("damai", "id"+id);
				String name=preferences.getString("name", ""); 
				Uri uri=Uri.parse(preferences.getString("icon", "")); 
				if (RongIM.getInstance() != null) {
					RongIM.getInstance().setCurrentUserInfo(new UserInfo("m"+id, name,uri));
				}
				RongIM.getInstance().setMessageAttachedUserInfo(true);
				// finish removes the login screen, so pressing back from MainActivity does not
				// return here.
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				Log.d("LoginActivity", "--onError" + errorCode);
				
				// Same fallback as for a rejected token: any connection error on the auto-login
				// path brings up the login form.
				if (btn_login == null) {			// 自动登录失败，显示登录界面
					setContentView(R.layout.activity_login);
					initView();
					initEvents();
				}
			}
			});
		
		}
	}

}
