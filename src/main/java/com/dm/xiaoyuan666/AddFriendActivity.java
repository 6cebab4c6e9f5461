/*
 * Lets the user search for other users by keyword and add one as a friend. Each search tap starts
 * a background task that posts the keyword to the server, builds a fresh list of FriendBeans from
 * the reply and then, on the UI thread, either shows a message text or installs a new adapter over
 * the results. Each row's add button starts a task that posts the stored own id together with that
 * row's user id. A reply code of 1 posts an EventBus event and closes the screen, and a code of 0
 * shows the server message in a dialog. The search task passes its outcome through activity fields
 * (resMsg, resCode, userId, mAdapter) that are written in the task and read later on the UI
 * thread.
 */
package com.dm.xiaoyuan666;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.FriendBeans;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.view.ImageLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 添加好友，根据关键字搜索用户
 */
public class AddFriendActivity extends BaseActivity {

    private Button bt_back;
    private Button bt_sousuo;
    private ListView mListView;
    private EditText keyWord;

    private TextView no_friend_tv;
    private ArrayList<FriendBeans> friendList;
    private FriendBeans friendBeans;
    /**
     * Counts search taps and only grows, so the first search, which has no adapter yet, skips
     * clearing old results.
     */
    private int i = 0;

    private AllUserAsyncTask userasyncTask;
    private OkHttpClient okHttpClient;
    /**
     * Written by the search task in doInBackground and read in onPostExecute to fill the no-result
     * text.
     */
    String resMsg;
    int resCode;
    private AddFriendAdapter mAdapter;
    /**
     * Id sent by the activity-level AddFriendAsyncTask; set in the search task's onPostExecute to
     * the first result's id.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_friend);
        // 初始化联系人列表
        friendList = new ArrayList<>();
        initView();
        initEvent();
    }

    // 初始化控件
    private void initView() {
        bt_back = (Button) findViewById(R.id.bt_back);
        no_friend_tv = (TextView) findViewById(R.id.id_no_friend_tv);
        bt_sousuo = (Button) findViewById(R.id.bt_sousuo);
        keyWord = (EditText) findViewById(R.id.et_serach);
        mListView = (ListView) findViewById(R.id.id_addfriend_listview);
    }

    // 初始化事件功能
    private void initEvent() {
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_sousuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                // 聊天好友搜索服务器端查询功能
                userasyncTask = new AllUserAsyncTask();
                userasyncTask.execute();

                // Example: the first tap makes i 1 and skips this; the second makes i 2 and
                // empties the previous adapter's list right away on the UI thread while the new
                // search is still running, and onPostExecute later installs a new adapter.
                if (i != 1 && mAdapter != null) { // 第二次及以后的搜索
                    mAdapter.initData();// 清空上次的搜索结果，防止数据不断累加
                }
            }
        });
    }

    /**
     * Shows the server message as the dialog title with a single cancel button that only dismisses
     * it; used when an add request returns code 0.
     */
    private void Dialog(String mes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mes);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void processMessage(Message msg) {

    }

    // 搜索结果列表的数据适配器
    class AddFriendAdapter extends BaseAdapter {

        /**
         * This is the search task's own result list, so initData empties it in place and the
         * attached ListView then draws no rows.
         */
        private List<FriendBeans> mList;
        public ImageLoader mImageLoader;
        private OkHttpClient okHttpClient;
        private AddFriendAsyncTask addasyncTask;
        /**
         * Overwritten by every getView call, so it holds the id of the last row drawn until a
         * click sets it to the clicked row.
         */
        private String userId;

        public AddFriendAdapter(List<FriendBeans> mList) {
            this.mList = mList;
            mImageLoader = new ImageLoader(AddFriendActivity.this);
        }

        public void initData() {
            mList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position itself serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Views are inflated and looked up only when there is no recycled row; a recycled row
            // gets its holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(AddFriendActivity.this).inflate(R.layout.add_friend_lv, null);
                viewHolder.tvFriendName = (TextView) convertView.findViewById(R.id.tvFriendName);
                viewHolder.ivFriendIcon = (ImageView) convertView.findViewById(R.id.ivFriendIcon);
                viewHolder.btAddFriend = (Button) convertView.findViewById(R.id.btAddFriend);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            userId = mList.get(position).getId();// 获取服务器上返回数据中的用户ID
            mImageLoader.DisplayImage(mList.get(position).getIcon(), viewHolder.ivFriendIcon);
            viewHolder.tvFriendName.setText(mList.get(position).getName());

            // A new listener is set on each bind and captures the final position, so a recycled
            // row always acts on the user it currently shows.
            viewHolder.btAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 添加当前行对应的用户
                    userId = mList.get(position).getId();
                    addasyncTask = new AddFriendAsyncTask();
                    addasyncTask.execute();
                }
            });
            return convertView;
        }

        class ViewHolder {
            public ImageView ivFriendIcon;
            public TextView tvFriendName;
            public Button btAddFriend;
        }

        // 添加好友异步任务
        class AddFriendAsyncTask extends AsyncTask<Void, Void, Common> {
            /**
             * Field initializers run when the task is constructed on the UI thread, before
             * execute; if no id is stored, an empty string is sent.
             */
            SharedPreferences preferences = getSharedPreferences("USER", MODE_PRIVATE);
            String id = preferences.getString("id", "");
            String userId = AddFriendAdapter.this.userId; // 点击时这一行的用户ID，其他行的getView不会再改动它

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Common doInBackground(Void... params) {
                okHttpClient = new OkHttpClient();
                JSONObject object = null;
                Common com = null;
                try {
                    object = new JSONObject();
                    object.put("merchantId", id);
                    object.put("userId", userId);
                    String objString = object.toString();
                    RequestBody requestBody = new FormEncodingBuilder()
                            .add("code", "1036")
                            .add("json", objString)
                            .build();
                    // The request is sent only when getAPNType does not return -1; otherwise com
                    // stays null and onPostExecute shows the network error toast.
                    if (APNTypeUtil.getAPNType(mContext) != -1) {
                        String urls = "http://www.campus.example/index.php/Api/Merchant/index.html";
                        Request request = new Request.Builder().url(urls).post(requestBody).build();

                        try {
                            Response response = okHttpClient.newCall(request).execute();
                            // A non-success status closes the body and throws, and the catch below
                            // swallows it, so com stays null and the user sees the same toast as
                            // with no network.
                            if (!response.isSuccessful()) {
                                response.body().close();
                                throw new IOException("Unexpected code " + response);
                            } else {
                                String string = response.body().string();

                                try {
                                    JSONObject object2 = new JSONObject(string);

                                    com = new Common();
                                    com.setCode(object2.getInt("resCode"));
                                    com.setMessage(object2.getString("resMsg"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return com;
            }

            @Override
            protected void onPostExecute(final Common common) {

                // Null means no usable reply; code 1 posts the event and closes the screen, code 0
                // shows the server message, and any other code shows nothing.
                if (common == null) {
                    Toast.makeText(AddFriendActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                } else if (common.getCode() == 1) { // 添加好友成功，关闭当前界面
                    // Posts the string "event" under the tag "cc", so only subscribers registered
                    // for that tag receive it.
                    EventBus.getDefault().post("event", "cc");
                    finish();
                } else if (common.getCode() == 0) {
                    Dialog(common.getMessage());
                }
            }
        }
    }

    // 添加好友异步任务
    class AddFriendAsyncTask extends AsyncTask<Void, Void, Common> {
        SharedPreferences preferences = mContext.getSharedPreferences("USER", MODE_PRIVATE);
        String id = preferences.getString("id", "");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Common doInBackground(Void... params) {
            okHttpClient = new OkHttpClient();
            JSONObject object = null;
            Common com = null;
            try {
                object = new JSONObject();
                object.put("merchantId", id);
                Log.i("kyy", "id: " + id);
                object.put("userId", userId);
                Log.i("kyy", "userId: " + userId);
                String objString = object.toString();
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("code", "1036")
                        .add("json", objString)
                        .build();
                if (APNTypeUtil.getAPNType(mContext) != -1) {
                    String urls = "http://www.campus.example/index.php/Api/Merchant/index.html";
                    Request request = new Request.Builder().url(urls).post(requestBody).build();

                    try {
                        Response response = okHttpClient.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        } else {
                            String string = response.body().string();

                            try {
                                JSONObject object2 = new JSONObject(string);
                                Log.i("kyy", "body: " + string);

                                com = new Common();
                                com.setCode(object2.getInt("resCode"));
                                com.setMessage(object2.getString("resMsg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return com;
        }

        @Override
        protected void onPostExecute(final Common common) {

            if (common == null) {
                Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
            } else if (common.getCode() == 1) { // 添加好友成功，关闭当前界面
                EventBus.getDefault().post("event", "cc");
                finish();
            } else if (common.getCode() == 0) {
                Dialog(common.getMessage());
            }
        }
    }

    // 根据关键字查询用户的异步任务
    class AllUserAsyncTask extends AsyncTask<Void, Void, ArrayList<FriendBeans>> {

        /**
         * Read when the task is constructed on the UI thread, so doInBackground never touches the
         * EditText itself.
         */
        String key_word = keyWord.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FriendBeans> doInBackground(Void... params) {
            ArrayList<FriendBeans> friendList = new ArrayList<>(); // 每次搜索用自己的结果列表，不与界面上显示的列表共用
            resMsg = "网络异常"; // 未收到服务器的答复时显示
            okHttpClient = new OkHttpClient();
            JSONObject object = null;

            try {
                object = new JSONObject();
                object.put("keyword", key_word);

                String objString = object.toString();
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("code", "1037")
                        .add("json", objString)
                        .build();
                // With getAPNType returning -1, the empty list comes back at once and
                // onPostExecute shows the preset network error text.
                if (APNTypeUtil.getAPNType(AddFriendActivity.this) != -1) {
                    String urls = "http://www.campus.example/index.php/Api/Merchant/index.html";
                    Request request = new Request.Builder().url(urls).post(requestBody).build();
                    try {
                        Response response = okHttpClient.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        } else {
                            String string = response.body().string();

                            try {
                                JSONObject object2 = new JSONObject(string);

                                resCode = object2.getInt("resCode");
                                resMsg = object2.getString("resMsg");
                                // Only code 1 parses resData; any other code leaves the list
                                // empty, so the server's resMsg becomes the no-result text. A code
                                // of 1 with an empty array also yields an empty list and shows
                                // that code's resMsg.
                                if (resCode == 1) {
                                    String resData = object2.getString("resData");
                                    JSONArray arr = new JSONArray(resData);
                                    if (arr.length() > 0) {
                                        // This loop variable shadows the activity's tap counter i,
                                        // so parsing results does not change the counter.
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject ob = arr.getJSONObject(i);
                                            // The shared friendBeans field is reassigned for each
                                            // element, so every list entry is a separate object.
                                            friendBeans = new FriendBeans();
                                            friendBeans.setId(ob.getString("id"));
                                            friendBeans.setName(ob.getString("name"));
                                            friendBeans.setIcon(ob.getString("icon"));

                                            friendList.add(friendBeans);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return friendList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return friendList;
        }

        @Override
        protected void onPostExecute(ArrayList<FriendBeans> result) {
            // Covers both a failed request and a successful search with no matches, showing
            // whichever resMsg the task left.
            if (result == null || result.size() == 0) {
                no_friend_tv.setVisibility(View.VISIBLE);
                no_friend_tv.setText(resMsg); // 加载显示没有此好友的信息
            } else {
                no_friend_tv.setVisibility(View.INVISIBLE);
                Glide.with(AddFriendActivity.this).load(result.get(0).getIcon());
                userId = result.get(0).getId();
                // Each search gets a new adapter over its own result list, and mAdapter now points
                // to it so the next tap's initData clears these rows.
                mAdapter = new AddFriendAdapter(result);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
