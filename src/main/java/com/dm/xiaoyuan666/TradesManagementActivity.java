/*
 * Shows a merchant's orders in a pull-to-refresh list filtered by a status tab, and lets the
 * merchant mark an order as shipped or open a chat with the buyer. getMerchantData posts the
 * merchant and shop ids from the USER preferences together with the tab type and page. It parses
 * the reply into the shared mlist, and MyAdapter renders each order with a nested product list
 * expanded to full height. The tab listener, the pull gestures and the search result all change
 * mlist, and selectType, page and isFist decide whether the list is cleared, appended to or left
 * alone. The ship button stores the order id in orderId and runs FahuoAsyncTask, which posts that
 * id and, on success, sets matching orders to status 2 in place.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dm.xiaoyuan666.adapter.NewAdapter;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Entity;
import com.dm.xiaoyuan666.entity.EntityInfo;
import com.dm.xiaoyuan666.entity.SearchTradeList;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradesManagementActivity extends BaseActivity {

    private Button bt_search;
    private Button bt_trade_back;
    /**
     * Stays true until the first flag-0 call to getMerchantData, so the initial load is not
     * blocked by the check that skips a repeat request for the same type.
     */
    Boolean isFist = true;

    /**
     * merchantId and shopId are read once in onCreate. userId and userName are overwritten on
     * every getView call with the row just rendered.
     */
    String merchantId, shopId, userId, userName;

    private ArrayList<Entity> mlist;
    private RadioGroup rg_trade;
    private PullToRefreshListView listView;
    private MyAdapter myAdapter;
    /**
     * selectType is the tab type whose results mlist currently holds. page is the zero-based page
     * number that the pull handlers send.
     */
    int selectType = 0, page = 0;
    /**
     * Mirrors the checked tab and is passed to the search screen as its "type" extra;
     * getMerchantData never reads it.
     */
    int select = 0;
    /**
     * Reassigned on every getView call, so after a layout pass these point at the last row
     * inflated. Each row's listeners are attached while the field still holds that row's buttons.
     */
    public Button btn_fahuo, btn_lxmj;
    private FahuoAsyncTask fahuoasyncTask;
    private OkHttpClient okHttpClient;
    /**
     * Hands the id from the ship button's click to FahuoAsyncTask, which reads it on the
     * background thread and again in onPostExecute.
     */
    String orderId;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_trades_management);
        // Missing keys fall back to empty strings, and those are sent to the server unchanged.
        SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
        merchantId = preferences.getString("id", "");
        shopId = preferences.getString("shop_id", "");
        mlist = new ArrayList<>();
        queue = Volley.newRequestQueue(this);
        // Runs before initView creates myAdapter. This works because the first flag-0 call skips
        // the clearing branch, and Volley delivers the response on the main thread only after
        // onCreate has returned.
        getMerchantData(selectType, page, 0);
        initView();
        addListener();
    }

    private void initView() {
        bt_trade_back = (Button) findViewById(R.id.bt_back);
        bt_search = (Button) findViewById(R.id.bt_search);
        rg_trade = (RadioGroup) findViewById(R.id.rg_trade);
        listView = (PullToRefreshListView) findViewById(R.id.lv);
        // BOTH enables pull-down, which reloads from page 0, and pull-up, which loads the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets to page 0 and uses flag 1, which clears the list before the
                // request is sent.
                page = 0;
                getMerchantData(selectType, page, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up uses flag 2, which appends without clearing; for example, after two
                // pull-ups the request asks for page 2.
                page = page + 1;
                getMerchantData(selectType, page, 2);
            }
        });
    }

    private void addListener() {
        //返回
        bt_trade_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //搜索
        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TradesManagementActivity.this, SearchTradeActivity.class);
                intent.putExtra("type", select);
                // Request code 3, together with result code 31, is what onActivityResult matches
                // to accept search results.
                startActivityForResult(intent, 3);
            }
        });
        //radiogroup点击
        rg_trade.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each tab resets paging and requests with flag 0, using type values 0, 1, 2, 3, 5
                // or 6; no tab uses 4. Clicking the tab that is already loaded sends nothing,
                // because getMerchantData returns early.
                switch (checkedId) {
                    case R.id.rb_trade_all:
                        page = 0;
                        select = 0;
                        getMerchantData(0, page, 0);
                        break;
                    case R.id.rb_trade_dfk:
                        page = 0;
                        select = 1;
                        getMerchantData(1, page, 0);
                        break;
                    case R.id.rb_trade_dfh:
                        page = 0;
                        select = 2;
                        getMerchantData(2, page, 0);
                        break;
                    case R.id.rb_trade_yfh:
                        page = 0;
                        select = 3;
                        getMerchantData(3, page, 0);
                        break;
                    case R.id.rb_trade_ywc:
                        page = 0;
                        select = 5;
                        getMerchantData(5, page, 0);
                        break;
                    case R.id.rb_trade_yqx:
                        page = 0;
                        select = 6;
                        getMerchantData(6, page, 0);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * upDownFlag 0 means a tab change, 1 a pull-down refresh and 2 a pull-up page; only flag 0 can
     * change selectType. The page parameter shadows the field of the same name.
     */
    public void getMerchantData(final int type, int page, int upDownFlag) {
        if (upDownFlag == 1) {
            if (mlist.size() != 0) {
                mlist.clear();
                myAdapter.notifyDataSetChanged();
                Log.i("kyy", "mlist== " + mlist.size());
            }
        } else if (upDownFlag == 0) {
            if (isFist) {
                isFist = false;
            } else {
                // When the type is already shown, the method returns without a request. Otherwise
                // the new type becomes selectType before sending, so its response passes the check
                // in onResponse.
                if (selectType == type) {
                    return;
                } else {
                    selectType = type;
                    if (mlist.size() != 0) {
                        mlist.clear();
                        myAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // The parameters travel as one JSON string in the "json" form field, next to the "code"
        // field.
        JSONObject json = new JSONObject();
        try {
            json.put("merchantId", merchantId);
            json.put("type", type);
            json.put("page", page);
            json.put("upDownFlag", upDownFlag);
            json.put("shopId", shopId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("code", "1007");
        mParams.put("json", json.toString());
        String url = "http://www.shop-server.example/index.php/Api/Merchant/index.html";
        PostFormRequest request = new PostFormRequest(url, mParams, new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                // Drops replies for a tab that is no longer selected. For example, a late type-0
                // reply that arrives after switching to type 1 is discarded instead of being
                // appended.
                if (type != selectType) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.i("kyy", "response: " + response);
                    // resCode 1 appends the parsed orders. Any other code ends the refresh and
                    // shows the no-more-orders toast, leaving the list unchanged.
                    if (jsonObject.getInt("resCode") == 1) {
                        String resData = jsonObject.getString("resData");
                        JSONArray array = new JSONArray(resData);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmp_obj = array.getJSONObject(i);
                            Entity entity_info = new Entity();
                            entity_info.setId(tmp_obj.getString("id"));
                            entity_info.setUserName(tmp_obj.getString("userName"));
                            entity_info.setUserId(tmp_obj.getString("userId"));
                            entity_info.setTime(tmp_obj.getString("time"));
                            entity_info.setStatus(tmp_obj.getString("status"));
                            entity_info.setTotalPrice(tmp_obj.getString("totalPrice"));
                            mlist.add(entity_info);
                            // The order's "info" field is itself a JSON array string, parsed here
                            // into that order's product lines.
                            JSONArray tmp_array = new JSONArray(tmp_obj.getString("info"));
                            for (int j = 0; j < tmp_array.length(); j++) {
                                JSONObject object = tmp_array.getJSONObject(j);
                                EntityInfo minfo = new EntityInfo();
                                minfo.setNumber(object.getString("number"));
                                minfo.setPrice(object.getString("price"));
                                minfo.setProductName(object.getString("productName"));
                                minfo.setProductId(object.getString("productId"));
                                minfo.setProductImg(object.getString("productImg"));
                                entity_info.info_list.add(minfo);
                            }
                        }
                        myAdapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                    } else {
                        listView.onRefreshComplete();
                        Toast.makeText(TradesManagementActivity.this, "没有更多订单", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listView.onRefreshComplete();
                    Toast.makeText(TradesManagementActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listView.onRefreshComplete();
                Toast.makeText(TradesManagementActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (resultCode == 31) {
                    if (data != null) {
                        SearchTradeList searchTradeList = (SearchTradeList) data.getSerializableExtra("tradeList");
                        // Replaces the list reference. The adapter reads the field, so it now
                        // shows the search results, and later pulls clear or extend this new list.
                        mlist = searchTradeList.getMlist();
                        myAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 for both a null list and an empty one.
            return mlist != null && !mlist.isEmpty() ? mlist.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(TradesManagementActivity.this).inflate(R.layout.trade_item_area, null);

            viewHolder.user_name = (TextView) view.findViewById(R.id.user_name);
            viewHolder.status = (TextView) view.findViewById(R.id.status);
            viewHolder.total_price = (TextView) view.findViewById(R.id.total_price);
            viewHolder.lv_listview = (ListView) view.findViewById(R.id.lv_listview);
            btn_fahuo = (Button) view.findViewById(R.id.btn_fahuo);
            btn_lxmj = (Button) view.findViewById(R.id.btn_lxmj);
            viewHolder.user_name.setText(mlist.get(position).getUserName());
            viewHolder.total_price.setText("合计：￥" + mlist.get(position).getTotalPrice());
            // Only status "1" and unrecognised values leave the ship button visible.
            switch (mlist.get(position).getStatus()) {
                case "0":
                    viewHolder.status.setText("未付款");
                    btn_fahuo.setVisibility(View.INVISIBLE);//隐藏
                    break;
                case "1":
                    viewHolder.status.setText("待发货");
                    break;
                case "2":
                    viewHolder.status.setText("已发货");
                    btn_fahuo.setVisibility(View.INVISIBLE);//隐藏
                    break;
                case "3":
                    viewHolder.status.setText("待评价");
                    btn_fahuo.setVisibility(View.INVISIBLE);//隐藏
                    break;
                case "4":
                    viewHolder.status.setText("已完成");
                    btn_fahuo.setVisibility(View.INVISIBLE);//隐藏
                    break;
                case "5":
                    viewHolder.status.setText("已取消");
                    btn_fahuo.setVisibility(View.INVISIBLE);//隐藏
                    break;
                default:
                    break;
            }


            // setListViewHeight then sizes the nested list so all of the order's products are laid
            // out at once inside the row.
            NewAdapter adapter = new NewAdapter(mlist.get(position).info_list, TradesManagementActivity.this);
            viewHolder.lv_listview.setAdapter(adapter);
            setListViewHeight(viewHolder.lv_listview);

            userName = mlist.get(position).getUserName();
            userId = mlist.get(position).getUserId();


            // Tapping any product opens the detail screen for the whole order; the tapped position
            // is not used.
            viewHolder.lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    Intent intent = new Intent(TradesManagementActivity.this, TardesDetailActivity.class);
                    intent.putExtra("orderId", mlist.get(position).getId());
                    startActivity(intent);
                }

            });

            // The listener captures position and reads mlist when clicked, so it takes the order
            // id from whatever list is current at that moment.
            btn_fahuo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderId = mlist.get(position).getId();
                    fahuoasyncTask = new FahuoAsyncTask();
                    fahuoasyncTask.execute();
                }
            });
            btn_lxmj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RongIM.getInstance() != null) {
                        // The chat target id is the buyer's user id prefixed with "u". Nothing
                        // happens when RongIM.getInstance() returns null.
                        RongIM.getInstance().startPrivateChat(TradesManagementActivity.this, "u" + mlist.get(position).getUserId(), mlist.get(position).getUserName());
                    }
                }
            });
            return view;
        }

        /**
         * Only groups one getView call's views together; it is never attached to the row as a tag.
         */
        class ViewHolder {
            public TextView user_name;
            public TextView status;
            public TextView total_price;
            public ListView lv_listview;

        }

        /*
         * 重新计算ListView的高度
         */


        public void setListViewHeight(ListView listView) {
            // 获取ListView对应的Adapter
            ListAdapter listAdapter = listView.getAdapter();
            // Measures each item with measure(0, 0), which means unspecified width and height,
            // sums the heights and adds one divider between neighbours. For example, 3 items of
            // 120px with 2px dividers give 360 + 2 × 2 = 364.
            if (listAdapter != null) {
                int totalHeight = 0;
                int len = listAdapter.getCount();

                for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
                    View listItem = listAdapter.getView(i, null, listView);
                    // 计算子项View 的宽高
                    listItem.measure(0, 0);

                    // 统计所有子项的总高度
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
                // listView.getDividerHeight()获取子项间分隔符占用的高度
                // params.height最后得到整个ListView完整显示需要的高度
                listView.setLayoutParams(params);
            }

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so that queued requests are not processed after the screen
        // is destroyed.
        queue.stop();
    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * Sends the ship request for orderId off the main thread and returns a Common holding the
     * server's resCode and resMsg. It returns null when no request is made or no reply can be
     * parsed.
     */
    class FahuoAsyncTask extends AsyncTask<Void, Void, Common> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Common doInBackground(Void... voids) {
            // Creates a new client on every run; the field holds the latest one.
            okHttpClient = new OkHttpClient();
            Common common = null;
            try {
                JSONObject object = new JSONObject();
                object.put("orderId", orderId);
                String string = object.toString();

                RequestBody body = new FormEncodingBuilder()
                        .add("code", "1008")
                        .add("json", string)
                        .build();

                // The request is sent only when getAPNType returns something other than -1.
                // Otherwise common stays null and the retry toast is shown.
                if (APNTypeUtil.getAPNType(TradesManagementActivity.this) != -1) {
                    String url = "http://www.shop-server.example/index.php/Api/Merchant/index.html";
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                    try {
                        Response response = okHttpClient.newCall(request).execute();
                        // A non-success HTTP status closes the body and throws. The catch just
                        // below handles it, so common stays null.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        } else {
                            String responseData = response.body().string();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseData);
                                // Common is created before the keys are read, so a reply that
                                // parses as JSON but lacks resCode or resMsg still returns a
                                // non-null Common with only some fields set.
                                common = new Common();
                                int resCode = jsonObject.getInt("resCode");
                                String resMsg = jsonObject.getString("resMsg");
                                common.setCode(resCode);
                                common.setMessage(resMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
            if (common == null) {
                showToast("网络不给力，请稍后重试");
            } else {
                if (common.getCode() == 1) {
                    // Sets every order with this id to "2", which getView shows as shipped with
                    // the ship button hidden. The list is updated in place, not fetched again.
                    for (Entity entity : mlist) {
                        if (entity.getId().equals(orderId)) {
                            entity.setStatus("2");//已发货
                        }
                    }
                    myAdapter.notifyDataSetChanged();
                } else {
                    // Any code other than 1 shows the server's resMsg text.
                    showToast(common.getMessage());
                }

            }
        }
    }
}
