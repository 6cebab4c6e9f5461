/*
 * A focusable drop-down menu for one Good, whose rows are the ActionItems the caller adds. Tapping
 * a row dismisses the menu and acts on the row's title: "编辑" opens UpdateGoodsActivity with the
 * good's id, name, price and list position; "上架" or "下架" runs GoodAsyncTask with code 1004 and
 * status "1" or "0"; "删除" runs it with code 1014 and no status. The task posts a form to the
 * merchant API off the main thread, toasts the reply, and on resCode 1 posts the good's id on
 * EventBus under the tag "t".
 */
package com.dm.xiaoyuan666.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.UpdateGoodsActivity;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.Good;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 商品操作菜单：编辑、上架/下架、删除
 */
public class TitlePopup extends PopupWindow {

	private Context mContext;
	private Good goods;
	/**
	 * Position of the good in the caller's list, passed to the edit screen under the key
	 * "positon".
	 */
	private int position;
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private ActionAdapter adapter = new ActionAdapter();

	public TitlePopup(Context context, int width, int height, int selectType, Good goods, int position) {
		// The final true makes the window focusable; with a background set and outside touches
		// enabled, a tap outside the menu dismisses it.
		super(LayoutInflater.from(context).inflate(R.layout.title_popup, null), width, height, true);
		this.mContext = context;
		this.goods = goods;
		this.position = position;
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOutsideTouchable(true);
		ListView title_list = (ListView) getContentView().findViewById(R.id.title_list);
		title_list.setAdapter(adapter);
		title_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				dismiss();
				// Actions are chosen by title text, so a row whose title matches none of the four
				// strings only closes the menu.
				String title = mActionItems.get(index).mTitle.toString();
				if (title.equals("编辑")) {
					Intent intent = new Intent(mContext, UpdateGoodsActivity.class);
					intent.putExtra("productId", TitlePopup.this.goods.getGoodID());
					intent.putExtra("productName", TitlePopup.this.goods.getProductName());
					intent.putExtra("price", TitlePopup.this.goods.getPrice());
					intent.putExtra("positon", TitlePopup.this.position);
					mContext.startActivity(intent);
				} else if (title.equals("下架") || title.equals("上架")) {
					// "下架" sends status "0" and "上架" sends "1", both with code 1004.
					new GoodAsyncTask("1004", title.equals("下架") ? "0" : "1").execute();
				} else if (title.equals("删除")) {
					new GoodAsyncTask("1014", null).execute();
				}
			}
		});
	}

	/**
	 * Rows show in the order they are added; notifying the adapter refreshes a menu that is
	 * already showing.
	 */
	public void addAction(ActionItem action) {
		mActionItems.add(action);
		adapter.notifyDataSetChanged();
	}

	public void show(View view) {
		showAsDropDown(view);
	}

	class ActionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mActionItems.size();
		}

		@Override
		public ActionItem getItem(int index) {
			return mActionItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// A recycled row is cast back to TextView, and its padding and text are set again each
			// time so no earlier title stays.
			TextView textView = convertView == null ? new TextView(mContext) : (TextView) convertView;
			textView.setPadding(30, 20, 30, 20);
			textView.setText(getItem(index).mTitle);
			return textView;
		}
	}

	/** 1004 上架/下架（status），1014 删除 */
	class GoodAsyncTask extends AsyncTask<Void, Void, Common> {
		/**
		 * code selects the server action; status is null for delete, and then no status field goes
		 * into the JSON.
		 */
		private String code, status;

		GoodAsyncTask(String code, String status) {
			this.code = code;
			this.status = status;
		}

		@Override
		protected Common doInBackground(Void... params) {
			// Builds a form of code plus a JSON object holding productId and, when set, status,
			// then posts it. Returns null when the connection check fails, the reply is not 2xx,
			// the call throws IOException, or the body is not a JSON object.
			OkHttpClient okHttpClient = new OkHttpClient();
			Common common = null;
			try {
				JSONObject object = new JSONObject();
				object.put("productId", goods.getGoodID());
				if (status != null) {
					object.put("status", status);
				}
				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", code).add("json", object.toString()).build();
				// A result of -1 from APNTypeUtil ends the task with null before any request is
				// sent, which shows the network toast.
				if (APNTypeUtil.getAPNType(mContext) == -1) {
					return common;
				}
				String url = "http://shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(url).post(requestBody).build();
				Response response = okHttpClient.newCall(request).execute();
				// A non-2xx reply closes the body and turns into an IOException, caught below, so
				// common stays null.
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
				// The body must parse as a JSON object; if it does not, the exception is thrown
				// before common is created and null is returned.
				JSONObject jsonObject = new JSONObject(response.body().string());
				common = new Common();
				common.setCode(jsonObject.getInt("resCode"));
				common.setMessage(jsonObject.getString("resMsg"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return common;
		}

		@Override
		protected void onPostExecute(Common common) {
			// null covers every failure in doInBackground, so all of them share one generic
			// network message.
			if (common == null) {
				Toast.makeText(mContext, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, common.getMessage(), Toast.LENGTH_SHORT).show();
				// Only resCode 1 notifies listeners; other codes just show the server's message.
				if (common.getCode() == 1) {
					EventBus.getDefault().post(goods.getGoodID(), "t");
				}
			}
		}
	}
}
