/*
 * Shows one product's detail page. It posts the product id to a form API, fills the price, name,
 * sales, stock and image views from the reply, and keeps three lists parsed from it for the
 * description, recommendations and comments. A radio group switches the shared list view between
 * the description adapter, with a recommendation grid as footer, and the comment adapter, with a
 * rating header. Tapping a recommended item reuses the same request to load that product into this
 * screen. After content changes, a delayed runnable scrolls the outer scroll view back to the top.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.adapter.GoodCommontAdapter;
import com.dm.xiaoyuan666.adapter.GoodDetailAdapter;
import com.dm.xiaoyuan666.entity.DetailComment;
import com.dm.xiaoyuan666.entity.DetailDepict;
import com.dm.xiaoyuan666.entity.DetailRecommend;
import com.dm.xiaoyuan666.entity.RequesJson;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.dm.xiaoyuan666.view.NoScrollGridView;
import com.dm.xiaoyuan666.view.NoScrollListview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "ViewHolder" })
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back;
	private TextView tv_price;
	private TextView tv_good_name;
	private TextView tv_sale;
	private TextView tv_repertory;
	private NoScrollListview lv_good;
	SharedPreferences preferences;
	Handler handler;
	// Posted with a 200 ms delay after the list content changes, so the reset to the top happens
	// after the list has been refilled rather than immediately.
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			mScrollView.scrollTo(0, 0);
		}
	};
	private RadioGroup good_detail;
	View view;
	View view1;
	private ImageView iv_icon;
	String goodId;
	// Rating and count come from the last successful response and are read only when the comment
	// tab builds its header; before any response grade is 0 and commentNum is null, so the header
	// would read "null人评价".
	private float grade;
	private String commentNum;
	String imgUrl;

	// Description, recommendation and comment rows. The response handler replaces these with new
	// list objects, so adapters built earlier keep the old lists; that is why each refresh creates
	// a new adapter.
	private ArrayList<DetailDepict> list; 
	private ArrayList<DetailRecommend> list1; 
	private ArrayList<DetailComment> list2; 
	GoodDetailAdapter detailAdapter; 
	String good_id; 
	ScrollView mScrollView;
	RequestQueue queue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_detail);
		list = new ArrayList<DetailDepict>();
		list1 = new ArrayList<DetailRecommend>();
		list2 = new ArrayList<DetailComment>();
		// getMerchantData only queues the request; its response handler writes to the views that
		// initView looks up below.
		goodId = getIntent().getStringExtra("goodId");
		queue = Volley.newRequestQueue(this);
		getMerchantData(goodId);
		initView();
		initEvents();
		addListener();
	}

	private void initView() {
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		bt_back = (Button) findViewById(R.id.bt_back);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_good_name = (TextView) findViewById(R.id.tv_good_name);
		tv_sale = (TextView) findViewById(R.id.tv_sale);
		tv_repertory = (TextView) findViewById(R.id.tv_repertory);
		lv_good = (NoScrollListview) findViewById(R.id.lv_good);
		mScrollView=(ScrollView) findViewById(R.id.goodsDetail_scrollview);
		handler = new Handler();
		handler.postDelayed(runnable, 200);
		// The list starts with an empty description adapter until the first response replaces the
		// list and the adapter.
		lv_good.setAdapter(new GoodDetailAdapter(list, this));
		good_detail = (RadioGroup) findViewById(R.id.good_detail);
	}

	private void initEvents() {
		bt_back.setOnClickListener(this);
		good_detail.setOnCheckedChangeListener(listener);
	}

	private void addListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		}
	}
	@Override
	public void processMessage(Message msg) {
	}

	@Override
	protected void onDestroy() {
		// Stops the Volley queue's dispatchers as the activity is destroyed.
		queue.stop();
		super.onDestroy();
	}

	// Both tabs share lv_good, so each case first removes the other tab's header or footer before
	// installing its own adapter.
	RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		// 设置选中事件
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			// Switching to the description tab drops the rating header, builds a recommendation
			// footer and shows the description rows.
			case R.id.rb_good_detail:
				lv_good.setFocusable(false);
				lv_good.removeHeaderView(view);
				recommend();
				lv_good.setAdapter(new GoodDetailAdapter(list, GoodsDetailActivity.this));
				break;
			case R.id.rb_good_comment:
				// The adapter is set again after addHeaderView so the list view wraps it with the
				// new header. With commentNum "12" and grade 4.5 the header shows "12人评价" and four
				// and a half stars.
				handler = new Handler();
				handler.postDelayed(runnable, 200);
				lv_good.setFocusable(false);
				lv_good.removeFooterView(view1);
				view = LayoutInflater.from(GoodsDetailActivity.this)
						.inflate(R.layout.item_list_good_comment_num, null);
				TextView tv_pj = (TextView) view.findViewById(R.id.tv_pj);
				RatingBar rating= (RatingBar) view.findViewById(R.id.rating);
				tv_pj.setText(commentNum + "人评价");
				rating.setRating(grade);
				lv_good.addHeaderView(view);
				lv_good.setAdapter(new GoodCommontAdapter(list2, GoodsDetailActivity.this));
				break;
			}
		}
	};

	// Inflates a footer holding a grid of recommended products and appends it to lv_good. Each
	// call adds another footer, so the response handler removes the previous one before calling
	// this.
	public void recommend() {
		view1 = LayoutInflater.from(GoodsDetailActivity.this).inflate(R.layout.item_list_good_detail_recommend, null);
		NoScrollGridView gv = (NoScrollGridView) view1.findViewById(R.id.gv_recommend);
		// This adapter reads the list1 field on every call, so it always sees whichever list the
		// last response stored there.
		gv.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated for every position; convertView is not reused.
				RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_main, null);
				ImageView ivMain = (ImageView) rl.findViewById(R.id.iv_main);
				TextView tvMain = (TextView) rl.findViewById(R.id.tv_main);
				TextView tv_recommend = (TextView) rl.findViewById(R.id.tv_recommend); 
				RatingBar rating= (RatingBar) rl.findViewById(R.id.rating);
				for (int x = 0; x < list1.size(); x++) {
					rating.setRating(list1.get(position).getGrade());
					tvMain.setText(list1.get(position).getProductName()); 
					tv_recommend.setText(list1.get(position).getCommentNum()+"人评价");
					String thu = list1.get(position).getThumbUrl();
					Glide.with(GoodsDetailActivity.this).load(thu).placeholder(R.drawable.empty_ch).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivMain);
				}
				return rl;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return list1.get(position);
			}

			@Override
			public int getCount() {
				return list1.size();
			}
		});
		lv_good.addFooterView(view1);
		// Tapping a recommendation loads that product by id into this same activity instead of
		// opening a new screen.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				good_id = list1.get(position).getId();
				getMerchantData(good_id);
			}
		});

	}

	// The request body is a form with code "1007" and a json field holding {"id": productId}. A
	// JSONException from put is only logged, and the request is still sent.
	public void getMerchantData(String productId) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> mParams = new HashMap<>();
		mParams.put("code", "1007");
		mParams.put("json", json.toString());
		// 初始化请求网址
		String url = "http://shop.example/index.php/Api/Index/index.html";
		PostFormRequest request = new PostFormRequest(url, mParams, new ResponseListener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only resCode 1 counts as success. resData is itself a JSON string, so it is
					// parsed a second time.
					if (jsonObject.getInt("resCode") == 1) {
						String resData = jsonObject.getString("resData");
						Log.i("GoodsDetail", "resData: " + resData);
						JSONObject obj = new JSONObject(resData);
						tv_price.setText("￥"+obj.getString("price"));
						tv_good_name.setText(obj.getString("productName"));
						tv_sale.setText("销量:"+obj.getString("sales")+"件");
						tv_repertory.setText("库存:"+obj.getString("repertory")+"件");
						// Kept for the comment tab header, which is built only when that tab is
						// selected.
						commentNum = obj.getString("commentNum");
						grade = (float) obj.getDouble("grade");
						imgUrl = obj.getString("thumbUrl");
						Glide.with(GoodsDetailActivity.this).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_icon);
						// These parsers replace the lists wholesale. The comments key is "Comment"
						// with a capital C, unlike the other keys.
						list = RequesJson.depictPrase(obj.getString("depict"));
						list1 = RequesJson.recommendPrase(obj.getString("recommend"));
						Log.i("GoodsDetail", "recommend: " + obj.getString("recommend"));
						list2 = RequesJson.commentPrase(obj.getString("Comment"));
						// recommend() adds a new footer, so the old one is removed first to avoid two.
						lv_good.removeFooterView(view1);
						recommend();
						// After each load the view returns to the description adapter and then
						// schedules the scroll to the top.
						detailAdapter = new GoodDetailAdapter(list, GoodsDetailActivity.this);
						lv_good.setAdapter(detailAdapter);
						handler = new Handler();
						handler.postDelayed(runnable, 200);
					} else {
						Toast.makeText(GoodsDetailActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(GoodsDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(GoodsDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
		queue.add(request);
	}
}
