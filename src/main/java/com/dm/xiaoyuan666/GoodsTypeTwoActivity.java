/*
 * Lets the user pick one goods category for the current shop and returns the choice to the
 * activity that opened this screen. onCreate reads the shop id from the "USER" preferences, which
 * LoginActivity fills after a successful login, and starts GoodTypeAsyncTask. The task's
 * background step posts that id to the merchant API and parses the reply into typeList, and its
 * main-thread step binds the list to the ListView. Tapping a row returns that entry's id and name
 * as the activity result and closes the screen.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dm.xiaoyuan666.adapter.TypeAdapter;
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

public class GoodsTypeTwoActivity extends BaseActivity  {

	private Button bt_back;
	private ListView listview;
	private TypeAdapter adapter;
	/**
	 * Filled by the background task and read by the item click handler; the task returns this same
	 * list, so adapter row positions match its indices.
	 */
	private ArrayList<Type> typeList;
	private Type goodType;
	
	private GoodTypeAsyncTask typeAsyncTask ;
	private OkHttpClient okHttpClient;
	private String shopId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_type);
		
		SharedPreferences share = getSharedPreferences("USER", MODE_PRIVATE);
		// Empty string when no login has stored a shop id; the request is still sent with that
		// value.
		shopId = share.getString("shop_id", "");
		
		typeAsyncTask = new GoodTypeAsyncTask();
		// Started before the views are found, but onPostExecute is posted to the main thread and
		// runs only after onCreate returns, so listview is already assigned when it is used.
		typeAsyncTask.execute();
		
		initView();
		addListener();
		
	}




	@Override
	public void processMessage(Message msg) {
		
	}
	
	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		listview = (ListView) findViewById(R.id.listview);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The caller receives the category under the extras "id" and "cateName" together
				// with RESULT_OK in its onActivityResult.
				goodType = typeList.get(position);
				Intent intent = new Intent();
				intent.putExtra("id", goodType.getTypeId());
				intent.putExtra("cateName", goodType.getCateName());
				setResult(Activity.RESULT_OK, intent);
				finish();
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
		
	}
	
	
	class GoodTypeAsyncTask extends AsyncTask<Void, Void, ArrayList<Type>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected ArrayList<Type> doInBackground(Void... params) {
			
			okHttpClient = new OkHttpClient();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("shopId", shopId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			String jsonString = jsonObject.toString();
			RequestBody formBody = new FormEncodingBuilder()
					.add("code", "1033")
					.add("json", jsonString).build();
			// An APN type of -1 is treated as no connection: no request is sent, and the current
			// typeList, which is null on a first load, is returned so onPostExecute shows the
			// error toast.
			if(APNTypeUtil.getAPNType(GoodsTypeTwoActivity.this) ==-1){
				return typeList;
				
			} else {
				String url ="http://www.shop-server.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder()
						.url(url)
						.post(formBody).build();
				try {
					
					Response response = okHttpClient.newCall(request).execute();
					// A non-2xx status becomes an IOException that the outer catch only logs, so
					// typeList keeps its previous value.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					
					String responseStr = response.body().string();
					try {
						JSONObject jsonObject2 = new JSONObject(responseStr);
						int resCode = jsonObject2.getInt("resCode");
						
						// Only resCode 1 replaces typeList; for example, resData
						// [{"id":3,"cateName":"Fruit"}] gives one Type with id 3 and name Fruit.
						// Any other code leaves the list unchanged.
						if(resCode==1){
							
							String resData = jsonObject2.getString("resData");
							
							JSONArray jsonArray = new JSONArray(resData);
							typeList = new ArrayList<Type>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item_jsonObject = jsonArray.getJSONObject(i);
								goodType = new Type();
								int id = item_jsonObject.getInt("id");
								String cate_name = item_jsonObject.getString("cateName");
								
								goodType.setTypeId(id);
								goodType.setCateName(cate_name);
								
								typeList.add(goodType);
							}
						} 
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed body clears the list, so onPostExecute reports failure.
						typeList = null;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
				return typeList;
			}
			
		}
		
		@Override
		protected void onPostExecute(ArrayList<Type> result) {
			
			// Both null and an empty array count as failure; no adapter is set in that case, so
			// the list stays blank.
			if(result==null||result.size()==0){
				showToast("网络不给力，请稍后重试");
			}else{
				adapter = new TypeAdapter(result, GoodsTypeTwoActivity.this);
				listview.setAdapter(adapter);
			}
			
		}
	}
	
}
