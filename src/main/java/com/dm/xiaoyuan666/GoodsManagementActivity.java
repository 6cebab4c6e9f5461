/*
 * Shows the merchant's goods in a pull-to-refresh list with two tabs, type 1 and type 2, loading
 * them page by page from a server with Volley form POSTs. Every load goes through getMerchantData:
 * onCreate, a tab switch, pull down, pull up and the "refresh" event each call it with a type, a
 * page and an upDownFlag, and its response handler appends parsed Good objects to goodList, which
 * SaleAdapter renders. EventBus subscribers "t" and "u" remove or patch entries in that same list,
 * and a search result from SearchActivity replaces it. EventBus registration in onCreate is undone
 * in onDestroy, where the request queue is also stopped.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.entity.Good;
import com.dm.xiaoyuan666.entity.SearchGoodList;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.dm.xiaoyuan666.view.ActionItem;
import com.dm.xiaoyuan666.view.TitlePopup;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class GoodsManagementActivity extends Activity implements View.OnClickListener {
    private Button bt_back;
    private Button bt_sousuo;
    private PullToRefreshListView lv_sale;
    private RadioGroup rg_good;
    private Button bt_add_goods;
    /**
     * Backing list read directly by SaleAdapter; loads and events change it in place, but
     * onActivityResult swaps in a new list object.
     */
    private ArrayList<Good> goodList = null;
    /**
     * Scratch reference reused by the response parser and the item click handler, so it does not
     * hold a lasting selection.
     */
    private Good good = null;
    String merchantId;
    String imageURL;
    SaleAdapter adapter;
    RequestQueue queue;
    /**
     * True only until the first upDownFlag 0 load, which therefore skips the same-tab check in
     * getMerchantData.
     */
    Boolean isFist = true;
    /**
     * Tab whose data goodList holds; pull refreshes reload it and row popups choose their actions
     * from it.
     */
    int selectType = 1;
    /**
     * Zero-based page counter: reset to 0 on a tab switch or pull down, incremented on pull up.
     */
    int page = 0;
    /**
     * Tab last tapped, sent to SearchActivity as "type".
     */
    int select = 1;
    String shopId;

    /**
     * Each tab change restarts paging at 0 and loads with upDownFlag 0, which switches selectType
     * and clears the list before requesting.
     */
    RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {
                case R.id.rb_good_sale:

                    page = 0;
                    select = 1;
                    getMerchantData(1, page, 0);

                    break;
                case R.id.rb_good_yxj:
                    page = 0;
                    select = 2;
                    getMerchantData(2, page, 0);

                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉activity上面的title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_goods_management);


        // Both ids fall back to an empty string when absent and are sent to the server as they
        // are.
        SharedPreferences sp = getSharedPreferences("USER",
                Context.MODE_PRIVATE);
        merchantId = sp.getString("id", "");
        shopId = sp.getString("shop_id", "");
        goodList = new ArrayList<>();
        queue = Volley.newRequestQueue(this);

        // Runs before initView, while adapter and lv_sale are still null; the first flag-0 call
        // touches neither, and Volley delivers the response later on the main thread, after
        // onCreate has created them.
        getMerchantData(selectType, page, 0);

        // Lets refresh, move and up receive posts; onDestroy unregisters.
        EventBus.getDefault().register(this);

        initView();
        // 初始化所有的事件
        initEvents();
        addListener();

    }


    /**
     * Handles the "refresh" event. The payload is ignored. Like pull-down, it restarts paging and
     * reloads page 0 of the tab that is shown, replacing the list.
     */
    @Subscriber(tag = "refresh")
    public void refresh(String message) {
        Log.e("damai", "========");
        page = 0;
        // Flag 1 empties goodList before the request, so page 0 replaces the old rows.
        getMerchantData(selectType, page, 1);
    }

    private void initView() {
        rg_good = (RadioGroup) findViewById(R.id.rg_good);
        rg_good.setOnCheckedChangeListener(listener);

        bt_back = (Button) findViewById(R.id.bt_back);
        bt_sousuo = (Button) findViewById(R.id.bt_sousuo);

        bt_add_goods = (Button) findViewById(R.id.bt_add_goods);
        lv_sale = (PullToRefreshListView) findViewById(R.id.lv_sale);
        // BOTH enables pull down (reload) and pull up (next page).
        lv_sale.setMode(PullToRefreshBase.Mode.BOTH);

        adapter = new SaleAdapter();
        lv_sale.setAdapter(adapter);

        lv_sale.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 0;
                getMerchantData(selectType, page, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Flag 2 skips all clearing, so the new page is appended; after pages 0 and 1 have
                // loaded, the next pull up asks for page 2.
                page = page + 1;
                getMerchantData(selectType, page, 2);
            }
        });

        lv_sale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 列表带有下拉刷新头部，位置需减一
                good = goodList.get(position - 1);

                Intent intent = new Intent(GoodsManagementActivity.this,
                        GoodsDetailActivity.class);
                intent.putExtra("goodId", good.getGoodID());
                startActivity(intent);
            }
        });
    }

    private void initEvents() {
        bt_back.setOnClickListener(this);
        bt_sousuo.setOnClickListener(this);
        bt_add_goods.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                finish();
                break;
            case R.id.bt_sousuo:
                Intent intent = new Intent(GoodsManagementActivity.this,
                        SearchActivity.class);
                // Request code 1 is the one onActivityResult handles.
                intent.putExtra("type", select);
                startActivityForResult(intent, 1);
                break;
            case R.id.bt_add_goods:
                Intent intents = new Intent(GoodsManagementActivity.this,
                        GoodsAddActivity.class);
                startActivity(intents);
                break;
        }
    }

    private void addListener() {

    }

    /**
     * upDownFlag 1 clears the list first. With 0, the first call passes straight through; later
     * calls return without a request when type already equals selectType, otherwise they switch
     * selectType and clear. Any other flag, such as 2, clears nothing. For example, with
     * selectType 1, choosing tab 2 sets selectType to 2, empties the list and sends the request.
     */
    public void getMerchantData(int type, int page, int upDownFlag) {
        if (upDownFlag == 1) {
            if (goodList.size() != 0) {
                goodList.clear();
                adapter.notifyDataSetChanged();
            }
        } else if (upDownFlag == 0) {
            if (isFist) {
                isFist = false;
            } else {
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

        // A failed put is only printed and the request still goes out.
        JSONObject json = new JSONObject();
        try {
            json.put("merchantId", merchantId);
            json.put("type", type);
            json.put("page", page);
            json.put("upDownFlag", upDownFlag);
            json.put("shopId", shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Form fields: "code" picks the server action and "json" carries the query as a string.
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("code", "1010");
        mParams.put("json", json.toString());
        String url = "http://shop.example/index.php/Api/Merchant/index.html";
        PostFormRequest request = new PostFormRequest(url, mParams,
                new ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);

                            // resCode 1 means resData holds a JSON array string of rows. Each
                            // field is read with getString, so a missing key jumps to the catch,
                            // and rows already added stay in goodList.
                            if (jsonObject.getInt("resCode") == 1) {
                                String resData = jsonObject.getString("resData");
                                JSONArray jsonArray = new JSONArray(resData);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    good = new Good();
                                    good.setGoodID(obj.getString("id"));

                                    good.setThumbUrl(obj.getString("thumbUrl"));

                                    good.setProductName(obj.getString("productName"));

                                    good.setRepertory(obj.getString("repertory"));

                                    good.setSales(obj.getString("sales"));

                                    good.setPrice(obj.getString("price"));
                                    goodList.add(good);
                                }

                                adapter.notifyDataSetChanged();
                                // Every branch, the error callback included, calls
                                // onRefreshComplete so the pull indicator stops.
                                lv_sale.onRefreshComplete();
                            } else {
                                lv_sale.onRefreshComplete();
                                // Any other resCode is treated as no more goods; the list is left
                                // as it is.
                                Toast.makeText(GoodsManagementActivity.this, "没有更多商品", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            lv_sale.onRefreshComplete();
                            Toast.makeText(GoodsManagementActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        lv_sale.onRefreshComplete();
                        Toast.makeText(GoodsManagementActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });

        queue.add(request);
    }

    /**
     * Handles tag "t": drops entries whose id equals goodId, then redraws.
     */
    @Subscriber(tag = "t")
    public void move(String goodId) {
        for (int i = 0; i < goodList.size(); i++) {
            if (goodList.get(i).getGoodID().equals(goodId)) {
                goodList.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles tag "u": the posted Good carries the index of the row to patch, which must be valid
     * in the current goodList or get throws. Name and price are always copied; the thumbnail only
     * when non-null, so an edit with no new image keeps the old one.
     */
    @Subscriber(tag = "u")
    public void up(Good good) {

        Good good1 = goodList.get(good.getPositon());

        if (good.getThumbUrl() != null) {
            good1.setThumbUrl(good.getThumbUrl());
        }
        good1.setProductName(good.getProductName());
        good1.setPrice(good.getPrice());

        goodList.set(good.getPositon(), good1);

        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onDestroy() {
        // Unregister before super so no event reaches a destroyed activity; stopping the queue
        // halts its dispatchers.
        EventBus.getDefault().unregister(this);
        queue.stop();
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Result code 2 carries a SearchGoodList; its list becomes goodList, and later
                // pages are appended to it.
                if (resultCode == 2 && data != null) {
                    SearchGoodList searchGoodList = (SearchGoodList) data
                            .getSerializableExtra("goodList");
                    goodList = searchGoodList.getGoodList();
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }


    }


    /**
     * Reads the activity's goodList field on every call, so a swapped or changed list shows after
     * notifyDataSetChanged.
     */
    class SaleAdapter extends BaseAdapter {
        private TitlePopup titlePopup;

        @Override
        public int getCount() {
            // A null or empty list gives 0 rows.
            return (goodList == null || goodList.isEmpty()) ? 0 : goodList.size();
        }

        @Override
        public Good getItem(int position) {

            return goodList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and gets a ViewHolder stored as its tag; a recycled row reuses
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(GoodsManagementActivity.this).inflate(R.layout.item_list_sale,
                        null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Good item = getItem(position);
            holder.tv_dn.setText(item.getProductName());

                holder.tv_kc.setText("库存：" + item.getRepertory() + "件");
                holder.tv_cs.setText("出售：" + item.getSales() + "件");
                holder.tv_sj.setText("售价:");
                holder.tv_jq.setText(item.getPrice() + "元");

            // imageURL is shared and overwritten for each row bound.
            imageURL = item.getThumbUrl();

            // Shows empty_ch until the image loads and caches it on disk.
            Glide.with(GoodsManagementActivity.this).load(imageURL)
                    .placeholder(R.drawable.empty_ch)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.icon);

            // Rebuilt on each bind, capturing this row's Good and position. The popup offers three
            // actions whose middle one depends on selectType: "下架" on tab 1 and "上架" on tab 2.
            holder.iv_arrow.setOnClickListener(new View.OnClickListener() {
                private Good goods = goodList.get(position);

                @Override
                public void onClick(View v) {
                    if (selectType == 1) {
                        titlePopup = new TitlePopup(GoodsManagementActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, selectType, goods, position);
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "编辑"));
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "下架"));
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "删除"));
                        titlePopup.show(v);
                    } else if (selectType == 2) {
                        titlePopup = new TitlePopup(GoodsManagementActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, selectType, goods, position);
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "编辑"));
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "上架"));
                        titlePopup.addAction(new ActionItem(GoodsManagementActivity.this, "删除"));
                        titlePopup.show(v);
                    }

                }
            });

            return convertView;
        }

        /**
         * Looks up the row's child views once and stores itself as the row's tag, which getView
         * reads back.
         */
        class ViewHolder {
            ImageView icon;
            TextView tv_dn;
            TextView tv_kc;
            TextView tv_cs;
            TextView tv_sj;
            TextView tv_jq;
            ImageView iv_arrow;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                tv_dn = (TextView) view.findViewById(R.id.tv_dn);
                tv_kc = (TextView) view.findViewById(R.id.tv_kc);
                tv_cs = (TextView) view.findViewById(R.id.tv_cs);
                tv_sj = (TextView) view.findViewById(R.id.tv_sj);
                tv_jq = (TextView) view.findViewById(R.id.tv_jq);
                iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
                view.setTag(this);
            }
        }

    }
}
