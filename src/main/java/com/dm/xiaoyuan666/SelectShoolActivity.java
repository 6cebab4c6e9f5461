/*
 * Lists schools grouped by area, fetched by POSTing the caller's coordinates, and returns the
 * picked school to the caller. onCreate reads the Latitude and Longitude extras (0.0 when absent)
 * and starts SelectSchoolAsyncTask before initView. The task's onPostExecute runs on the main
 * thread after onCreate has finished, so listview is set by then. The task flattens the response
 * into listSchool, with each area entry followed by its schools. A tap returns that entry's id and
 * schoolname with RESULT_OK.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dm.xiaoyuan666.adapter.SchoolAdapter;
import com.dm.xiaoyuan666.entity.School;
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

/**
 * 选择学校
 */

public class SelectShoolActivity extends BaseActivity {

	private ListView listview;
	private SelectSchoolAsyncTask schoolasyncTask;
	private OkHttpClient okHttpClient;
	/**
	 * Null until a response with resCode 1 arrives; it is filled on the background thread and then
	 * read by the click listener.
	 */
	private ArrayList<School> listSchool;
	private School school = null;
	private SchoolAdapter adapter;
	private Button bt_back;

	/**
	 * Coordinates from the intent, sent to the server as lng and lnt.
	 */
	private double Latitude, Longitude;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_shool);
		initData();
		initView();
		addListener();

	}
	


	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		listview = (ListView) findViewById(R.id.listview);

		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                // Positions index the flattened list directly, so a tapped area row is returned as
                // well; it carries only an area name.
                school = listSchool.get(position);
                Intent intent = new Intent();
                intent.putExtra("id", school.getSchoolId());
                intent.putExtra("schoolname", school.getSchoolName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
	}

    protected void initData() {
        Intent intent = getIntent();
        Latitude = intent.getDoubleExtra("Latitude", 0.0);
        Longitude = intent.getDoubleExtra("Longitude", 0.0);
        schoolasyncTask = new SelectSchoolAsyncTask();
        schoolasyncTask.execute();
	}

	 /**
		* 返回按钮点击事件
		*/
	private void addListener() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 	 finish();
			}
		});

	}
	
	class SelectSchoolAsyncTask extends AsyncTask<Void, Void, ArrayList<School>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		
		@SuppressLint("NewApi")	
		@Override
		protected ArrayList<School> doInBackground(Void... params) {
			// The form carries code 1005 and a json field holding lng and lnt.
			okHttpClient = new OkHttpClient();
			
		    try {
		    	JSONObject ob = new JSONObject();
                ob.put("lng", Longitude);
                ob.put("lnt", Latitude);
                Log.i("kyy", "Longitude: " + Longitude);
                Log.i("kyy", "Latitude: " + Latitude);
                String jsonString = ob.toString();
                RequestBody rBody = new FormEncodingBuilder()
                .add("code", "1005").add("json", jsonString).build();

				// Without a network, this returns listSchool unchanged, normally null, so
				// onPostExecute shows the retry toast.
				if (APNTypeUtil.getAPNType(SelectShoolActivity.this) == -1) {
					return listSchool;
				}
				String urls = "http://www.campus-shop.example/index.php/Api/Index/index.html";

				Request request = new Request.Builder().url(urls).post(rBody)
						.build();
				Response response;
				try {
					response = okHttpClient.newCall(request).execute();
					// A non-2xx status throws into the catch below, leaving listSchool as it was.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					String jsonData = response.body().string();
					try {
						JSONObject jsonObject = new JSONObject(jsonData);
						int resCode = jsonObject.getInt("resCode");
						// Areas are flattened: for example, area A with two schools and area B
						// with one give five entries in the order A, school, school, B, school.
						if (resCode == 1) {
							String resData= jsonObject.getString("resData");
							Log.i("kyy","resData:" + resData);
							JSONArray array = new JSONArray(resData);
							
							listSchool = new ArrayList<School>();
							
							for (int i = 0; i < array.length(); i++) {
								JSONObject object2 = array.getJSONObject(i);
								school = new School();
								String areaname = object2.getString("areaname");
								school.setAreaName(areaname);
								listSchool.add(school);
								
								// The school field is read as a string and then parsed into an
								// array.
								JSONArray jsonArray = new JSONArray(object2.getString("school"));
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject obj = jsonArray.getJSONObject(j);
									school = new School();
									String schoolId = obj.getString("id");
									String schoolname = obj.getString("schoolname");
									school.setSchoolId(schoolId);
									school.setSchoolName(schoolname);
									listSchool.add(school);
								}
								
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return listSchool;
		}

		protected void onPostExecute(ArrayList<School> listSchool) {
			// Null covers no network, HTTP or JSON failures and any resCode other than 1; an empty
			// area array also shows the toast.
			if (listSchool == null || listSchool.size() == 0) {
				showToast("网络不给力，请稍后重试");
			}else{
				// A new adapter is built over the returned list each time the task finishes.
				adapter = new SchoolAdapter(listSchool,SelectShoolActivity.this);
				listview.setAdapter(adapter);
            }
		}

	}
	

	@Override
	public void processMessage(Message msg) {
		
	}
	
}
