/*
 * Shows the merchant's customers: onCreateView starts AllUserAsyncTask, which posts the merchant
 * id to the server and flattens the grouped reply into PhoneModel rows tagged with an uppercase
 * pinyin letter or "#". On the main thread it sorts them and hands them to SortAdapter. The
 * SideBar jumps to a letter's first row, a click opens a RongIM private chat, and getUserInfo
 * answers RongIM from the same SourceDateList. An EventBus "cc" event shows a friend-added dialog.
 */
package com.dm.xiaoyuan666.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.adapter.SortAdapter;
import com.dm.xiaoyuan666.entity.CustomerApi;
import com.dm.xiaoyuan666.entity.PhoneModel;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.util.JsonHealp;
import com.dm.xiaoyuan666.view.CharacterParser;
import com.dm.xiaoyuan666.view.PinyinComparator;
import com.dm.xiaoyuan666.view.SideBar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class CustomerFragment extends Fragment implements RongIM.UserInfoProvider {
	private OkHttpClient okHttpClient;
	private AllUserAsyncTask userasyncTask;
	private ListView lv_customer;
	private PhoneModel model;
	private List<PhoneModel> SourceDateList;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private CharacterParser characterParser;
	private List<List<PhoneModel>> dataList;
	private PinyinComparator pinyinComparator;
	String pinyin;
	String nickName;
	private TextView no_customer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy, so refresh receives "cc" events for the fragment's
		// whole lifetime.
		EventBus.getDefault().register(this);
		RongIM.setUserInfoProvider(this, true);
		// Starts empty so getUserInfo and startPrivateChat find a list, not null, before the task
		// finishes.
		SourceDateList = new ArrayList<PhoneModel>();
	}

	@Subscriber(tag = "cc")
	public void refresh(String message) {
		AlertDialog();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imkit_fragment_customer, null);
		// Both helpers must exist before execute below, since the task uses them.
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) view.findViewById(R.id.sidrbar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		no_customer = (TextView) view.findViewById(R.id.no_customer);
		lv_customer = (ListView) view.findViewById(R.id.lv_customer);
		// A fresh task each time the view is built, as one AsyncTask instance runs only once.
		userasyncTask = new AllUserAsyncTask();
		userasyncTask.execute();
		sideBar.setTextView(dialog);
		initevent();
		return view;
	}

	@Override
	public UserInfo getUserInfo(String userId) {
		UserInfo info = null;
		for (PhoneModel phoneModel : SourceDateList) {
			Uri uri = phoneModel.getIcon() == null ? null : Uri.parse(phoneModel.getIcon());
			if (phoneModel.getId().equals(userId)) {
				info = new UserInfo(phoneModel.getId(), phoneModel.getName(),
						uri);
				return info;
			}
		}
		return info;
	}

	private void initevent() {

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					lv_customer.setSelection(position);
				}

			}
		});

		lv_customer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes SourceDateList, the same sorted list given to the adapter, so
				// rows and ids line up.
				startPrivateChat(position);
			}

		});
	}

	public void startPrivateChat(int position) {
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().startPrivateChat(getActivity(),
					SourceDateList.get(position).getId(),
					SourceDateList.get(position).getName());
		}
	}

	public void processMessage(Message msg) {
	}

	private void AlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Log.i("kyy", "=============== ");
		builder.setTitle("好友添加成功");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		}).create().show();
	}

	class AllUserAsyncTask extends AsyncTask<Void, Void, List<PhoneModel>> {
		/**
		 * These initializers run when the task is built in onCreateView, so the fragment must
		 * already be attached; id is "" when nothing is stored.
		 */
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"USER", Context.MODE_PRIVATE);
		String id = preferences.getString("id", "");

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected List<PhoneModel> doInBackground(Void... params) {
			List<PhoneModel> SourceDateList = new ArrayList<PhoneModel>(); // 后台自己的列表，加载完成后在主线程交给界面
			okHttpClient = new OkHttpClient();
			try {
				// The request is a form with code "1035" and a field "json" holding {"merchantId":
				// id}.
				JSONObject object = new JSONObject();
				object.put("merchantId", id);
				String str = object.toString();

				RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1035").add("json", str).build();
				// A -1 result returns null before any request is sent, which onPostExecute shows
				// as the network message.
				if (APNTypeUtil.getAPNType(getActivity()) == -1) {
					return null;
				}
				String urls = "http://www.campus-shop.example/index.php/Api/Merchant/index.html";
				Request request = new Request.Builder().url(urls)
						.post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					// A non-2xx reply closes the body and throws, reaching the IOException handler
					// that returns null.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					String body = response.body().string();

					CustomerApi mCustomerApi = JsonHealp.getData(body,
							CustomerApi.class);
					// resData is a list of groups, flattened in order into one list; dataList,
					// model and pinyin are fragment fields written from this background thread.
					dataList = mCustomerApi.getResData();
					SourceDateList = new ArrayList<PhoneModel>();
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							List<PhoneModel> list2 = dataList.get(i);
							if (list2.size() > 0) {
								for (int j = 0; j < list2.size(); j++) {
									model = new PhoneModel();
									// From here id holds each customer's id, no longer the
									// merchant id read from preferences.
									id = list2.get(j).getId();
									model.setId(id);
									model.setName(list2.get(j).getName());
									model.setNickname(list2.get(j).getNickname());
									model.setIcon(list2.get(j).getIcon());
									// Nickname is preferred for the sort key, falling back to name
									// when nickname is null or empty.
									if (!TextUtils.isEmpty(list2.get(j)
											.getNickname())) {
										pinyin = characterParser
												.getSelling(list2.get(j)
														.getNickname());
									} else {
										pinyin = characterParser
												.getSelling(list2.get(j)
														.getName());
									}

									// Needs a non-empty pinyin. If pinyin were "zhangsan",
									// sortString is "Z" and kept; a first character such as "3"
									// fails [A-Z] and files the row under "#".
									String sortString = pinyin.substring(0, 1)
											.toUpperCase();
									if (sortString.matches("[A-Z]")) {
										model.setSortLetters(sortString
												.toUpperCase());
									} else {
										model.setSortLetters("#");
									}
									SourceDateList.add(model);

								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return SourceDateList;
		}

		@Override
		protected void onPostExecute(List<PhoneModel> SourceDateList) {
			// null means the request failed or was skipped and shows the network message; an empty
			// list shows the no-customers hint.
			if (SourceDateList == null || SourceDateList.size() == 0) {
				sideBar.setVisibility(View.INVISIBLE);
				no_customer.setVisibility(View.VISIBLE);
				no_customer.setText(SourceDateList == null ? "网络不给力，请稍后重试" : "暂时没有客户，可点击右上角添加");
			} else {
				// Sorting before publishing keeps adapter positions, SideBar sections and
				// startPrivateChat indexes in the same pinyin order; the next line makes the list
				// visible to getUserInfo.
				Collections.sort(SourceDateList, pinyinComparator);
				CustomerFragment.this.SourceDateList = SourceDateList;
				adapter = new SortAdapter(getActivity(), SourceDateList);
				lv_customer.setAdapter(adapter);
			}
		}
	}

}
