/*
 * Binds a list of comments to rows that show the commenter's avatar, name, text, date and, when a
 * reply exists, the second avatar and the reply text. Tapping a row reveals that row's reply box.
 * Tapping its button then starts ReplayAsyncTask, which posts the typed text, the stored "id" and
 * the comment id as form-encoded JSON and turns the resCode/resMsg answer into a Common shown as a
 * toast. The adapter fields commentId, layout and et_replay hold the most recently tapped row, and
 * the task reads them, so a row tap must come before its button tap.
 */
package com.dm.xiaoyuan666.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.entity.DetailComment;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.view.CircleImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class GoodCommontAdapter extends BaseAdapter {

	private ArrayList<DetailComment> mlist;
	private Context c;
	String img,commentId;
	RelativeLayout layout;
	private ReplayAsyncTask replayasyncTask;

	public GoodCommontAdapter(ArrayList<DetailComment> list, Context c) {
		this.mlist = list;
		this.c = c;
	}

	@Override
	public int getCount() {
		return mlist.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so each row starts with
		// the layout's default visibility for the reply box and the second avatar.
		convertView = LayoutInflater.from(c).inflate(R.layout.item_list_good_comment, null);

		CircleImageView user_image = (CircleImageView) convertView.findViewById(R.id.user_image);
		CircleImageView shop_image = (CircleImageView) convertView.findViewById(R.id.shop_image);

		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_comment = (TextView) convertView.findViewById(R.id.txt_comment);
		TextView txt_answer = (TextView) convertView.findViewById(R.id.txt_answer);
		TextView txt_time = (TextView) convertView.findViewById(R.id.txt_time);
		img = mlist.get(position).getUserIcon();
		Glide.with(c).load(img).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_image);
		// The second avatar is made visible only when the reply text is non-empty; otherwise it
		// keeps the visibility that the fresh layout gives it.
		if (!TextUtils.isEmpty(mlist.get(position).getReplyContent())) {
			shop_image.setVisibility(View.VISIBLE);
			img = mlist.get(position).getIcon();
			Glide.with(c).load(img).diskCacheStrategy(DiskCacheStrategy.ALL).into(shop_image);
		}
		txt_name.setText(mlist.get(position).getUsername());
		txt_comment.setText(mlist.get(position).getCentent());
		txt_answer.setText(mlist.get(position).getReplyContent());
		// Keeps only the first ten characters of the time string; a string shorter than ten
		// characters throws StringIndexOutOfBoundsException.
		String  res=(mlist.get(position).getTime()).substring(0, 10);
		txt_time.setText(res);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			// 显示回复框，点击按钮后联网回复
			@Override
			public void onClick(View v) {
				// These values are stored in adapter fields because the task reads them later;
				// tapping another row overwrites them.
				commentId = mlist.get(position).getId();
				layout=(RelativeLayout) v.findViewById(R.id.rl_replay);
				layout.setVisibility(View.VISIBLE);
				Button bt_replay = (Button) v.findViewById(R.id.bt_replay);
				et_replay = (EditText) v.findViewById(R.id.et_replay);
				bt_replay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						replayasyncTask = new ReplayAsyncTask();
						replayasyncTask.execute();
					}
				});
			}
		});

		return convertView;
	}
	
	private OkHttpClient okHttpClient;
	private EditText et_replay;
	
	class ReplayAsyncTask extends AsyncTask<Void, Void, Common> {
		
		/**
		 * Field initializers run when the button handler calls new ReplayAsyncTask() on the UI
		 * thread, so the text and the merchant id are captured at the tap, before doInBackground
		 * runs.
		 */
		String answer = et_replay.getText().toString().trim();
		SharedPreferences preferences = c.getSharedPreferences("USER", Context.MODE_PRIVATE);
		/**
		 * When the "USER" preferences hold no "id", an empty string is sent.
		 */
		String id = preferences.getString("id", "");

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Common doInBackground(Void... voids) {
			okHttpClient = new OkHttpClient();
			Common cm = null;
			// 创建请求参数，并添加
			try {
				JSONObject object = new JSONObject();
				object.put("merchantId", id);
				object.put("content", answer);
				object.put("commentId", commentId);
				String json=object.toString();
				// The JSON object is sent as the "json" form field, next to a fixed "code" field.
				RequestBody body = new FormEncodingBuilder()
						.add("code", "1034")
						.add("json", json)
						.build();
				Response response = null;
				// When getAPNType returns -1 no request is made, cm stays null and onPostExecute
				// shows the network-failure toast.
				if (APNTypeUtil.getAPNType(c) != -1) {
					String url = "http://api.shop.example/index.php/Api/Merchant/index.html";
					Request request = new Request.Builder().url(url).post(body).build();
					// 发送请求，并解析json
					try {
						response = okHttpClient.newCall(request).execute();
						// A non-2xx response closes the body and throws an IOException, which the
						// catch below swallows, so null is returned.
						if (!response.isSuccessful()) {
							response.body().close();
							throw new IOException("Unexpected code " + response);
						}
						String result = response.body().string();
						try {
							// If resCode or resMsg is missing or of the wrong type, a
							// JSONException is thrown and cm is reset to null, which reads the
							// same as a network failure.
							JSONObject resObj = new JSONObject(result);
							cm = new Common();
							int resCode = resObj.getInt("resCode");
							String resMsg = resObj.getString("resMsg");
							cm.setCode(resCode);
							cm.setMessage(resMsg);							
						} catch (JSONException e) {
							e.printStackTrace();
							cm = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return cm;
		}

		@Override
		protected void onPostExecute(Common common) {

			if (common == null) {
				Log.i("kyy", "网络不给力，请稍后重试");
				Toast.makeText(c, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
			} else {
				// Only code 1 hides the reply box (the one stored in layout by the last row tap);
				// any other code just shows the server message.
				if(common.getCode()==1){
					Toast.makeText(c, common.getMessage(), Toast.LENGTH_SHORT).show();
					layout.setVisibility(View.INVISIBLE);
				}else {
					Toast.makeText(c, common.getMessage(), Toast.LENGTH_SHORT).show();
				}
					
			}
		}
	}
}
