/*
 * Shows one shop's header and a paged list of its goods, which are loaded by form POSTs through a
 * Volley queue and drawn by an inner adapter over goodList. onCreate reads the user and shop ids
 * from the USER preferences and the shop's name, description and image URLs from the intent, then
 * requests page 1 of type 1. Pull-down, pull-up and the two radio tabs all go through
 * getMerchantData, whose upDownFlag decides whether goodList is cleared or added to. Tapping a row
 * opens GoodsDetailActivity for that good. Each row's take-down button runs a RemoveAsyncTask that
 * posts a status change with OkHttp and drops the good from goodList when the server answers
 * resCode 1.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Good;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.dm.xiaoyuan666.view.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeeShopActivity extends BaseActivity {


    private PullToRefreshListView lv_see_shop;
    private OkHttpClient okHttpClient;
    private RadioGroup rg_see;
    private ImageView iv_icon;
    private TextView tv_see_name,tv_see_jj,tv_shops;
    private CircleImageView see_shop_touxiang;
    private Button bt_back;
    /**
     * Holds the most recently started removal task; each take-down tap replaces it with a new one.
     */
    private NewGoodAdapter.RemoveAsyncTask removeAsyncTask;
    /**
     * The adapter's getCount and getView and the row click listener read this list;
     * getMerchantData clears or appends to it, and RemoveAsyncTask removes from it.
     */
    private ArrayList<Good> goodList = null;
    /**
     * Scratch reference, overwritten by each parsed product and each row click.
     */
    private Good good = null;


    /**
     * User id from preferences, sent to the server as merchantId.
     */
    String id;
    String imageURL;  //图片URL
    String productId, shopId, shopName, shopDepict, logo, banner;
    /**
     * True until the first getMerchantData call with flag 0, which only clears it instead of
     * comparing tab types, so the initial load always sends a request.
     */
    Boolean isFist = true;
    NewGoodAdapter adapter;
    RequestQueue queue;

    /**
     * Tab type currently shown, 1 for rb_new_shop and 2 for rb_tj_shop; pull-down and pull-up
     * reuse it.
     */
    int selectType = 1;
    /**
     * Page to request next: pull-down and tab changes reset it to 1, and pull-up increments it.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_see_shop);
        SharedPreferences sp = getSharedPreferences("USER", MODE_PRIVATE);
        id = sp.getString("id", "");
        shopId = sp.getString("shop_id", "");
        goodList = new ArrayList<Good>();

        //获取传入的店铺信息
        Intent intent = getIntent();
        shopName = intent.getStringExtra("shopName");
        shopDepict = intent.getStringExtra("shopDepict");
        logo = intent.getStringExtra("logo");
        banner = intent.getStringExtra("banner");
        Log.i("kyy","logo== " + logo);
        Log.i("kyy","banner== " + banner);
        queue = Volley.newRequestQueue(this);
        // This runs before initView creates adapter. With isFist true and flag 0, the method
        // touches neither goodList nor adapter before sending, and the response arrives later on
        // the main thread, after onCreate has built the views.
        getMerchantData(selectType, page, 0);
        initView();
        addListener();
    }


    private void initView() {
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        see_shop_touxiang = (CircleImageView) findViewById(R.id.see_shop_touxiang);
        tv_see_name = (TextView) findViewById(R.id.tv_see_name);
        tv_see_jj = (TextView) findViewById(R.id.tv_see_jj);
        tv_shops = (TextView) findViewById(R.id.tv_shops);

        tv_see_name.setText(shopName);
        tv_shops.setText(shopName);
        tv_see_jj.setText(shopDepict);

        // The header first shows the intent's values; the response handler later overwrites the
        // name, description and logo with the server's shop data.
        Glide.with(SeeShopActivity.this).load(logo).placeholder(R.drawable.defalult_fans_logo).diskCacheStrategy(DiskCacheStrategy.ALL).into(see_shop_touxiang);
        Glide.with(SeeShopActivity.this).load(banner).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_icon);


        bt_back = (Button) findViewById(R.id.bt_back);
        lv_see_shop = (PullToRefreshListView) findViewById(R.id.lv_see_shop);
        rg_see = (RadioGroup) findViewById(R.id.rg_see);


        // 设置下拉刷新和上拉加载模式。
        lv_see_shop.setMode(PullToRefreshBase.Mode.BOTH);

        adapter = new NewGoodAdapter();
        lv_see_shop.setAdapter(adapter);
        lv_see_shop.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1 with flag 1, which makes getMerchantData clear
                // goodList before the request.
                page = 1;
                getMerchantData(selectType, page, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up advances the page and uses flag 2, so the results are appended; for
                // example, after two pull-ups the request asks for page 3.
                page = page + 1;
                getMerchantData(selectType, page, 2);
            }
        });

        lv_see_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions reported by the pull-to-refresh list count its header row, so
                // subtracting one maps the tapped row to its goodList index.
                good = goodList.get(position - 1);
                Intent intent = new Intent(SeeShopActivity.this, GoodsDetailActivity.class);
                intent.putExtra("goodId", good.getGoodID());
                startActivity(intent);
            }
        });
    }


    private void addListener() {
        bt_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SeeShopActivity.this.finish();
            }
        });

        // 菜单监听
        rg_see.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab resets page to 1 and calls with flag 0. getMerchantData skips the
                // request when the type equals selectType; otherwise it switches selectType and
                // clears the list.
                switch (checkedId) {
                    case R.id.rb_new_shop:
                        page = 1;
                        getMerchantData(1, page, 0);
                        break;
                    case R.id.rb_tj_shop:
                        page = 1;
                        getMerchantData(2, page, 0);
                        break;

                    default:
                        break;
                }
            }
        });


    }

    /**
     * Flag 1 clears the list for a refresh, flag 0 handles the initial load and tab switches, and
     * flag 2 appends the next page. The page parameter shadows the field. The request is a form
     * with code 1003 and a json field carrying merchantId, type, page, upDownFlag and shopId.
     */
    public void getMerchantData(int type, int page, final int upDownFlag) {
        if (upDownFlag == 1) { // 下拉更新
            if (goodList.size() != 0) {
                goodList.clear();
                adapter.notifyDataSetChanged();
            }
        } else if (upDownFlag == 0) {
            if (isFist) {
                isFist = false;
            } else {
                // The same tab as now returns without a request and keeps the shown rows; for
                // example, with selectType 1, a call with type 1 and flag 0 does nothing.
                if (selectType == type) {
                    return;
                } else {
                    selectType = type;
                    if (goodList.size() != 0) {
                        goodList.clear();
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("merchantId", id);
            json.put("type", type);
            json.put("page", page);
            json.put("upDownFlag", upDownFlag);
            json.put("shopId", shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("code", "1003");
        mParams.put("json", json.toString());
        String url = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
        PostFormRequest request = new PostFormRequest(url, mParams, new ResponseListener<String>() {

            @Override
            public void onResponse(final String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    int resCode = jsonObject.getInt("resCode");
                    // resCode 1 means resData is a JSON string holding a product array and a shop
                    // object; any other code is reported as no more data.
                    if (resCode == 1) {
                        String resData = jsonObject.getString("resData");
                        JSONObject object = new JSONObject(resData);
                        JSONArray jsonArray = object.getJSONArray("product");
                        JSONObject shop = object.getJSONObject("shop");
                        // The header is refreshed from the server's shop object on every
                        // successful page, not only the first.
                        tv_see_name.setText(shop.getString("ShopName"));
                        tv_see_jj.setText(shop.getString("depict"));
                        Glide.with(SeeShopActivity.this).load(shop.getString("logo")).diskCacheStrategy(DiskCacheStrategy.ALL).into(see_shop_touxiang);
                        // Each product becomes a Good appended to goodList, so page 2 rows land
                        // after page 1 rows. A missing key throws into the catch below, and goods
                        // parsed before the failing entry stay in the list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            good = new Good();

                            good.setGoodID(obj.getString("id"));
                            good.setThumbUrl(obj.getString("thumbUrl"));
                            good.setProductName(obj.getString("productName"));
                            good.setCommentNum(obj.getString("commentNum"));
                            good.setPrice(obj.getString("price"));
                            good.setGrade((float) obj.getDouble("grade"));
                            goodList.add(good);

                        }
                        adapter.notifyDataSetChanged();
                        // onRefreshComplete is called on every path (success, other resCode, parse
                        // exception and network error), so the pull indicator always hides.
                        lv_see_shop.onRefreshComplete();
                    } else {
                        lv_see_shop.onRefreshComplete();
                        // The toast text says there is no more data.
                        Toast.makeText(SeeShopActivity.this, "没有更多数据", Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    lv_see_shop.onRefreshComplete();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                lv_see_shop.onRefreshComplete();
            }
        });
        // Volley sends the request off the main thread and delivers the listener callbacks on the
        // main thread.
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers as the activity is torn down.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * The adapter reads goodList directly, so any change to that list shows only after
     * notifyDataSetChanged.
     */
    class NewGoodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return goodList.size();
        }

        @Override
        public Good getItem(int position) {
            return goodList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // The ViewHolder constructor stores itself as the view's tag, so the getTag below
            // works for both fresh and recycled rows.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(SeeShopActivity.this);

                convertView = mInflater.inflate(R.layout.item_list_new_shop, null);
                viewHolder = new ViewHolder(convertView);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            Good good = getItem(position);
            viewHolder.tv_dn.setText(good.getProductName());
            viewHolder.tv_pj.setText(good.getCommentNum() + "人评价");
            viewHolder.tv_sj.setText("售价:");
            viewHolder.tv_jq.setText(good.getPrice() + "元");
            viewHolder.rating.setRating(good.getGrade());
            imageURL = good.getThumbUrl();
            Glide.with(SeeShopActivity.this).load(imageURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.icon);


            // 下架
            viewHolder.iv_xj.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position captured when this row was bound picks the good to take down.
                    removeAsyncTask = new RemoveAsyncTask(position);
                    removeAsyncTask.execute();
                }
            });

            return convertView;
        }

        /**
         * This only redraws; the argument is not read, because the adapter always reads goodList.
         */
        public void notifyDataSetChanged(ArrayList<Good> lists) {
            super.notifyDataSetChanged();
        }

        /**
         * Takes a good down. It posts code 1004 with the productId and status "0" through OkHttp
         * on a background thread, then removes the good on the main thread if the server answers
         * resCode 1.
         */
        class RemoveAsyncTask extends AsyncTask<Void, Void, com.dm.xiaoyuan666.entity.Common> {
            int position;
            Good good;

            public RemoveAsyncTask(int position) {
                this.position = position;
                // The Good object is captured at construction, so the removal in onPostExecute
                // targets that object even if goodList has changed in the meantime.
                good = goodList.get(position);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @SuppressLint("NewApi")
            @Override
            protected com.dm.xiaoyuan666.entity.Common doInBackground(Void... params) {
                com.dm.xiaoyuan666.entity.Common common = null;

                // productId and okHttpClient are activity fields, written here from the background
                // thread.
                productId = good.getGoodID();
                okHttpClient = new OkHttpClient();
                JSONObject object = new JSONObject();
                try {
                    object.put("productId", productId);
                    object.put("status", "0");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String jsonString = object.toString();
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("code", "1004")
                        .add("json", jsonString)
                        .build();

                // When getAPNType returns -1, no request is sent and null is returned, which leads
                // to the network toast.
                if (APNTypeUtil.getAPNType(SeeShopActivity.this) != -1) {
                    String url = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
                    Request request = new Request.Builder().url(url).post(requestBody).build();
                    Response response;
                    try {
                        response = okHttpClient.newCall(request).execute();
                        // A non-2xx status closes the body and throws, and the catch below leaves
                        // common null.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        }

                        String jsonData = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            common = new com.dm.xiaoyuan666.entity.Common();
                            int resCode = jsonObject.getInt("resCode");
                            String resMsg = jsonObject.getString("resMsg");
                            common.setCode(resCode);
                            common.setMessage(resMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON also yields null, which is treated the same as a
                            // network failure.
                            common = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return common;
            }

            protected void onPostExecute(com.dm.xiaoyuan666.entity.Common common) {
                // Null covers no network, HTTP errors and malformed JSON, and the toast asks the
                // user to retry later. Any resCode other than 1 changes nothing.
                if (common == null) {
                    showToast("网络不给力，请稍后重试");
                } else if (common.getCode() == 1) {
                    // Removes the captured good and redraws; the other rows shift up one position.
                    goodList.remove(good);
                    adapter.notifyDataSetChanged();
                }
            }
        }


        /**
         * Caches one row's child views so getView can skip findViewById on recycled rows.
         */
        class ViewHolder {
            ImageView icon, iv_xj;
            TextView tv_dn, tv_pj, tv_sj, tv_jq, tv_xj;
            RatingBar rating;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                tv_dn = (TextView) view.findViewById(R.id.tv_dn);
                rating = (RatingBar) view.findViewById(R.id.rating);
                tv_pj = (TextView) view.findViewById(R.id.tv_pj);
                tv_sj = (TextView) view.findViewById(R.id.tv_sj);
                tv_jq = (TextView) view.findViewById(R.id.tv_jq);
                tv_xj = (TextView) view.findViewById(R.id.tv_xj);
                iv_xj = (ImageView) view.findViewById(R.id.iv_xj);
                view.setTag(this);// 完成复用
            }

        }
    }

}
