/*
 * Lets the user pick a goods category and hands it back to the calling screen. onCreate starts
 * GoodTypeAsyncTask, which on a background thread posts the "cateId" saved in the "Edit"
 * preferences with OkHttp, parses the reply into typeList and returns it. onPostExecute binds a
 * non-empty result to a TypeAdapter and shows a retry toast otherwise. Tapping a row reads
 * typeList at that position and finishes with RESULT_OK, putting "id" and "cateName" in the
 * result.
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

public class GoodsTypeActivity extends BaseActivity {
    private ListView listview;
    private Button bt_back;

    private TypeAdapter adapter;
    /**
     * Written by the background task and read on the UI thread by the item click; it is the same
     * list given to the adapter, so row positions match.
     */
    private ArrayList<Type> typeList;
    private OkHttpClient okHttpClient;
    private GoodTypeAsyncTask typeAsyncTask;
    private Type goodType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_goods_type);
        typeAsyncTask = new GoodTypeAsyncTask();
        // Started before initView; onPostExecute runs on the UI thread after onCreate returns, so
        // listview already exists.
        typeAsyncTask.execute();
        initView();
        addListener();
    }

    private void initView() {
        bt_back = (Button) findViewById(R.id.bt_back);
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows exist only after a non-empty result is bound, so typeList is set here.
                goodType = typeList.get(position);
                Intent intent = new Intent();
                intent.putExtra("id", goodType.getTypeId());
                intent.putExtra("cateName", goodType.getCateName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void addListener() {
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    class GoodTypeAsyncTask extends AsyncTask<Void, Void, ArrayList<Type>> {
        /**
         * 在后台执行之前被调用(UI线程)
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected ArrayList<Type> doInBackground(Void... params) {
            // A new client is built each time the task runs.
            okHttpClient = new OkHttpClient();
            // An empty string is sent when no cateId was saved.
            SharedPreferences sharedPreferences = getSharedPreferences("Edit", MODE_PRIVATE);
            String cate_id = sharedPreferences.getString("cateId", "");

            JSONObject object = new JSONObject();
            try {
                object.put("cateId", cate_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String str = object.toString();
            RequestBody rBody = new FormEncodingBuilder().add("code", "1013").add("json", str).build();
            int type = APNTypeUtil.getAPNType(GoodsTypeActivity.this);
            // 无网络时直接返回当前列表
            if (type == -1){
                // On a first run typeList is still null, so onPostExecute shows the retry toast.
                return typeList;
            }
            String urls = "http://shop.example/index.php/Api/Merchant/index.html";
            Request request = new Request.Builder().url(urls).post(rBody).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                // A non-2xx reply closes the body and throws; the outer catch prints it and
                // typeList keeps its previous value.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }
                String responseStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    int code = jsonObject.getInt("resCode");
                    if (code == 1) {
                        String str1 = jsonObject.getString("resData");
                        JSONArray array = new JSONArray(str1);
                        // typeList is replaced only when resCode is 1 (and set to null when the
                        // reply fails to parse). Any other code leaves the previous value, or null,
                        // in place.
                        typeList = new ArrayList<Type>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object1 = array.getJSONObject(i);
                            goodType = new Type();
                            // A missing or non-integer id throws JSONException, which sets
                            // typeList to null.
                            int cate_ids = object1.getInt("id");
                            String cate_NAME = object1.getString("cateName");
                            goodType.setTypeId(cate_ids);
                            goodType.setCateName(cate_NAME);
                            typeList.add(goodType);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    typeList = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return typeList;
        }

        /**
         * 内部运行完后调用(UI线程)
         */
        @Override
        protected void onPostExecute(ArrayList<Type> result) {
            // Null and empty results show the same toast, and no adapter is set.
            if (result != null) {
                if (result.size() != 0) {
                    adapter = new TypeAdapter(result, GoodsTypeActivity.this);
                    listview.setAdapter(adapter);
                } else {
                    showToast("网络不给力，请稍后重试");
                }
            } else {
                showToast("网络不给力，请稍后重试");
            }
        }
    }


    @Override
    public void processMessage(Message msg) {

    }
}
