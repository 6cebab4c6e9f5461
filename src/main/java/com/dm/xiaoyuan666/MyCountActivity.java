/*
 * Shows and edits the merchant account profile, using the id stored in the USER preferences. On
 * creation a background task posts the id, caches the returned fields in the COUNT preferences and
 * then fills the labels from that cache. The nickname, QQ and signature rows open editor screens
 * whose results come back through onActivityResult under request codes 100 to 102. Sex is chosen
 * in a dialog and posted at once, and the label is restored from the cache if the server rejects
 * it. The avatar flows from the popup to the camera or gallery, then to the system crop, a saved
 * file and a multipart upload whose callback closes the progress dialog.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.entity.Common;
import com.dm.xiaoyuan666.util.APNTypeUtil;
import com.dm.xiaoyuan666.util.FileUtil;
import com.dm.xiaoyuan666.view.CircleImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the avatar and every editable row; the back button gets its own
 * listener in addListener.
 */
public class MyCountActivity extends BaseActivity implements OnClickListener{
	//头像上传部分
	private PopupWindow pop = null;
	/**
	 * ll_popup is the panel inside the popup, and every path that dismisses the popup also clears
	 * its animation.
	 */
	private LinearLayout ll_popup;
	private View parentView;
	View view;
	private String id;
	/**
	 * A fresh client is assigned at the start of each background task rather than reused.
	 */
	private OkHttpClient okHttpClient; 
	/**
	 * imgUrl is the avatar upload address, built in onCreate by appending the stored id; img_url
	 * instead holds the icon address returned by the profile load.
	 */
	private String imgUrl;
	private String img_url;
	//返回
	private Button bt_back;
	//修改密码
	private RelativeLayout rl_xgmm;
	private RelativeLayout rl_nick;
	private RelativeLayout rl_sex;
	private RelativeLayout rl_qq;
	private RelativeLayout rl_grqm;
	private CountLoadAsyncTask countyncTask;
	//性别修改
	private UpdateSexAsyncTask sexyncTask;
	//显示登录账号
	private TextView tv_zh;
	//显示用户昵称
	private TextView tv_name;
	//显示用户性别
	private TextView tv_sex1;
	//显示用户qq
	private TextView tv_qqh;
	//显示用户个人签名
	private TextView tv_grqm1;
	private CircleImageView ivTx;
	//上传头像部分
    private final static int REQUESTCODE_TAKE = 1;// 相机拍照
    private final static int REQUESTCODE_PICK = 0;// 图片选择
    private final static int REQUESTCODE_CUTTING = 2;// 图片裁切
    /**
     * Computed once when the class is initialised, so the camera output and the REQUESTCODE_TAKE
     * handler resolve the same file name for the life of the process.
     */
    private static final String IMAGE_FILE_NAME = String.valueOf(System.currentTimeMillis()) + ".jpg";// 图片名称
    //裁剪后保存的头像图片路径
    private String urlpath;
    
	@SuppressLint("InflateParams") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		parentView = getLayoutInflater().inflate(R.layout.activity_my_count, null);
		setContentView(parentView);
		SharedPreferences info=getSharedPreferences("USER", Context.MODE_PRIVATE);
		// This id is the key for every request on this screen and is also appended to imgUrl
		// below.
		id = info.getString("id", "");
		Log.i("appdev", "id: "+id);
		imgUrl="http://www.merchant-api.example/index.php/Api/Merchant/index/code/1026/merchantId/"+id;
		// Started before the views are looked up; onPostExecute is delivered on the main thread,
		// which cannot run it until onCreate has returned and initView has assigned the fields it
		// writes.
		countyncTask = new CountLoadAsyncTask();
		countyncTask.execute();
		initView();
		initEvents();
		addListener();
	}
	/**
	 * Must run after initView, which assigns these fields; all of these clicks are routed to
	 * onClick below.
	 */
	private void initEvents() {
		rl_nick.setOnClickListener(this);
		rl_sex.setOnClickListener(this);
		rl_qq.setOnClickListener(this);
		rl_grqm.setOnClickListener(this);
		rl_xgmm.setOnClickListener(this);
		ivTx.setOnClickListener(this);
	}
	@SuppressLint("InflateParams") 
	private void initView() {
		pop = new PopupWindow(this);
		view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the focusable, outside-touchable popup can be closed by
		// touches outside it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button bt_camera = (Button) view
				.findViewById(R.id.item_popupwindows_camera);
		Button bt_photo = (Button) view
				.findViewById(R.id.item_popupwindows_Photo);
		Button bt_cancel = (Button) view
				.findViewById(R.id.item_popupwindows_cancel);
		// Tapping the popup's root area outside the buttons closes it, the same as cancel.
		parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takeIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);// 拍照
				// The camera writes the full image to this external-storage file, which the
				// REQUESTCODE_TAKE branch later reopens by the same name.
				takeIntent.putExtra(MediaStore.EXTRA_OUTPUT,//指定保存的uri
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), IMAGE_FILE_NAME)));//IMAGE_FILE_NAME是图片名字
				startActivityForResult(takeIntent, REQUESTCODE_TAKE);//REQUESTCODE_TAKE拍照的requestCode
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 从手机相册获取图片
				Intent pickIntent = new Intent(
						Intent.ACTION_PICK, null);
				pickIntent.setDataAndType(//选择类型
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// The gallery result comes back under REQUESTCODE_PICK with the chosen image's URI
				// in the intent data.
				startActivityForResult(pickIntent, REQUESTCODE_PICK);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt_back=(Button) findViewById(R.id.bt_back);
		tv_zh = (TextView) findViewById(R.id.tv_zh);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_sex1=(TextView) findViewById(R.id.tv_sex1);
		tv_qqh=(TextView) findViewById(R.id.tv_qqh);
		tv_grqm1=(TextView) findViewById(R.id.tv_grqm1);
		ivTx = (CircleImageView) findViewById(R.id.image);
		rl_nick=(RelativeLayout) findViewById(R.id.rl_nick);
		rl_sex=(RelativeLayout) findViewById(R.id.rl_sex);
		rl_qq=(RelativeLayout) findViewById(R.id.rl_qq);
		rl_grqm=(RelativeLayout) findViewById(R.id.rl_grqm);
		rl_xgmm=(RelativeLayout) findViewById(R.id.rl_xgmm);
	}

	private void addListener() {
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					MyCountActivity.this.finish();
			}
		});
	}
	
	@Override
	public void processMessage(Message msg) {
		
	}
	
	/**
	 * Request codes 100, 101 and 102 used here must match the cases in onActivityResult that copy
	 * the edited value back into a label.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);  
			break;	
		case R.id.rl_nick:
			Intent intent1 = new Intent(MyCountActivity.this,NickNameActivity.class);
			startActivityForResult(intent1, 100);
			break;
		case R.id.rl_sex:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The index which (0 to 2) picks the label shown immediately; the sex task built next
			// reads this label when it is constructed, so setText must come first.
			final String [] sex = {"男","女","保密"};
			builder.setItems(sex, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tv_sex1.setText(sex[which]);
					sexyncTask = new UpdateSexAsyncTask();
					sexyncTask.execute();
				}
			});
			builder.show();
			break;
		case R.id.rl_qq:
			Intent intent2 = new Intent(MyCountActivity.this,QQActivity.class);
			startActivityForResult(intent2, 101);
			break;
		case R.id.rl_grqm:
			Intent intent = new Intent(MyCountActivity.this,PersonalSignatureActivity.class);
			startActivityForResult(intent, 102);
			break;
		case R.id.rl_xgmm:
			Intent intent4 = new Intent(MyCountActivity.this,UpdatePasswordActivity.class);
			// Started without a result, so the password screen sends nothing back here.
			startActivity(intent4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 加载账号信息
	 */
	class CountLoadAsyncTask extends AsyncTask<Void, Void, Common>{
		/**
		 * Field initialisers run when the task is constructed on the main thread; this id shadows
		 * the activity's field but reads the same stored value.
		 */
		SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
		String id = preferences.getString("id","");
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient=new OkHttpClient(); 
			Common common=null;
			// common stays null when there is no network, the call fails, the status is not a
			// success or the body is not valid JSON, and onPostExecute turns null into a retry
			// toast.
			try {
					
					JSONObject json=new JSONObject();
					json.put("merchantId", id);
					String str=json.toString();
					RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1018")
						.add("json", str)
						.build();
				// A getAPNType result of -1 skips the request entirely.
				if (APNTypeUtil.getAPNType(MyCountActivity.this) != -1) {	// 网络链接
					String url="http://www.merchant-api.example/index.php/Api/Merchant/index.html";
					final Request request = new Request.Builder()
							.url(url)
							.post(requestBody)
							.build();
						try {
							Response response=okHttpClient.newCall(request).execute();
							// A non-success status closes the body and throws, landing in the
							// IOException catch below with common still null.
							if (!response.isSuccessful()) {
								response.body().close();
								throw new IOException("Unexpected code " + response);
							}
							String body=response.body().string();
							JSONObject json2;
							try {
								json2=new JSONObject(body);
								common=new Common();
								int resCode=json2.getInt("resCode");
								String resMsg=json2.getString("resMsg");
								common.setCode(resCode);
								common.setMessage(resMsg);
								// Only resCode 1 carries resData; its six string fields are
								// cached, and commit writes synchronously, so onPostExecute can
								// read them straight back.
								if (resCode == 1) {
									String resData=json2.getString("resData");
									JSONObject json3=new JSONObject(resData);
									String icon=json3.getString("icon");
									String loginName=json3.getString("loginName");
									String nickname=json3.getString("nickname");
									String sex=json3.getString("sex");
									String qq=json3.getString("qq");
									String signature=json3.getString("signature");
									SharedPreferences preferences = getSharedPreferences("COUNT", Context.MODE_PRIVATE);
									Editor editor = preferences.edit();
									editor.putString("icon", icon);
									editor.putString("loginName", loginName);
									editor.putString("nickname", nickname);
									editor.putString("sex", sex);
									editor.putString("qq", qq);
									editor.putString("signature", signature);
									editor.commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								common = null;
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
			if (common==null) {
				showToast("网络不给力，请稍后重试");
			}else {
				// Any other resCode leaves the labels as laid out and shows nothing.
				if (common.getCode() == 1) {
					SharedPreferences preferences = getSharedPreferences("COUNT", Context.MODE_PRIVATE);
					String icon = preferences.getString("icon","");
					String loginName = preferences.getString("loginName","");
					String nickname = preferences.getString("nickname","");
					String sex = preferences.getString("sex","");
					String qq = preferences.getString("qq","");
					String signature = preferences.getString("signature","");
					img_url = icon;
					// Glide loads the avatar from the icon address and keeps both source and
					// resized images in its disk cache.
					Glide.with(MyCountActivity.this).load(img_url).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivTx);
					tv_zh.setText(loginName);
					tv_name.setText(nickname);
					tv_sex1.setText(sex);
					tv_qqh.setText(qq);
					tv_grqm1.setText(signature);
				}
			}
		}
	}
	/**
	 * 性别修改界面回调
	 */
	class UpdateSexAsyncTask extends AsyncTask<Void, Void, Common>{
		/**
		 * Captured at construction, right after the dialog has set the new label; for example,
		 * picking the second item sends that item's label as the content.
		 */
		String sex = tv_sex1.getText().toString().trim();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Common doInBackground(Void... params) {
			okHttpClient=new OkHttpClient(); 
			Common common=null;
			// The outer try covers only building the JSON; network and parse failures are caught
			// inside it.
			try {
					
					JSONObject json=new JSONObject();
					json.put("merchantId", id);
					json.put("type", "4");
					json.put("centent", sex);
					String str=json.toString();
					RequestBody requestBody = new FormEncodingBuilder()
						.add("code", "1019")
						.add("json", str)
						.build();
				if (APNTypeUtil.getAPNType(MyCountActivity.this) != -1) {	// 网络链接
					String url="http://www.merchant-api.example/index.php/Api/Merchant/index.html";
					final Request request = new Request.Builder()
							.url(url)
							.post(requestBody)
							.build();
						try {
							Response response=okHttpClient.newCall(request).execute();
							if (!response.isSuccessful()) {
								response.body().close();
								throw new IOException("Unexpected code " + response);
							}
							String body=response.body().string();
							JSONObject json2;
							try {
								json2=new JSONObject(body);
								Log.i("appdev", "body: "+body);
								common=new Common();
								int resCode=json2.getInt("resCode");
								String resMsg=json2.getString("resMsg");
								common.setCode(resCode);
								common.setMessage(resMsg);
							} catch (JSONException e) {
								e.printStackTrace();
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
			if (common==null) {
				showToast("网络不给力，请稍后重试");
			}else {
				// On success the cache is updated, so a later rejection restores this value;
				// otherwise the label is reset from the cached sex, which came from the last load
				// or accepted change.
				if (common.getCode() == 1) {
					getSharedPreferences("COUNT", Context.MODE_PRIVATE).edit().putString("sex", sex).commit();
				} else {						//未保存，恢复原来的性别
					showToast(common.getMessage());
					tv_sex1.setText(getSharedPreferences("COUNT", Context.MODE_PRIVATE).getString("sex", ""));
				}
			}
		}
	}
	/**
	 * 拍照相册
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 如果是直接从相册获取
		case REQUESTCODE_PICK:
			try {
				// Cancelling the picker can return null data; the resulting NullPointerException
				// is caught, so nothing further happens.
				startPhotoZoom(data.getData());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		// 如果是调用相机拍照时
		case REQUESTCODE_TAKE:
			// No URI is read from the camera result; the file is located again from
			// IMAGE_FILE_NAME in external storage.
			if (resultCode == RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;
		// 取得裁剪后的图片
		case REQUESTCODE_CUTTING:
			// The cropped bitmap arrives in the result's extras because startPhotoZoom requests
			// return-data.
			if (data != null) {
				setPicToView(data);
			}
			break;
		//修改昵称
		case 100:
			// Each editor screen signals a saved change with its own result code (1, 2 or 3) and
			// the new value in a named extra; any other code leaves the label unchanged.
			if (resultCode==1) {
				String nickName = data.getStringExtra("nickName");
				tv_name.setText(nickName);
			}
			break;
			//修改QQ
		case 101:
			if (resultCode==2) {
				String qq = data.getStringExtra("qq");
				tv_qqh.setText(qq);
			}
			break;
			//个人签名
		case 102:
			if (resultCode==3) {
				String grqm = data.getStringExtra("grqm");
				tv_grqm1.setText(grqm);
			}
		default:
			break;
		}
	}
	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 300 by 300 crop; with return-data set, the
		// bitmap comes back inline under the data extra rather than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");//打开系统自带的裁剪图片的intent
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop = true是设置在开启的图片裁剪页面可以设置裁剪区域
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}
	/**
	 * 保存裁剪之后的图片数据
	 */
	@SuppressWarnings("deprecation")
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The cropped bitmap is saved to temphead.jpg, shown at once, then uploaded; update
			// depends on urlpath being set by this call first.
			Bitmap photo = extras.getParcelable("data");
			@SuppressWarnings("static-access")
			Drawable drawable = new BitmapDrawable(null,photo);
			urlpath = FileUtil.saveFile(this, "temphead.jpg", photo);
			ivTx.setImageDrawable(drawable);
			update();
		}
	}
	/**
	 * An empty urlpath sends the multipart body with no head part.
	 */
	private void update() {
		showProgressDialog();
		HttpUtils httpUtils = new HttpUtils();

		RequestParams params = new RequestParams();
		/* 添加上传的文件 */
		MultipartEntity entity = new MultipartEntity();
		if(!urlpath.equals("")){
		File file = new File(urlpath);
		entity.addPart("head", new FileBody(file));
		}
		params.setBodyEntity(entity);
		/* 插入URL */
		httpUtils.send(HttpRequest.HttpMethod.POST, imgUrl, params, callBack);
	}
	
	/* 回调函数 */
	RequestCallBack<Object> callBack = new RequestCallBack<Object>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			progressDialog.dismiss();
			showToast("网络异常");
		}

		@Override
		public void onSuccess(ResponseInfo<Object> responseInfo) {
			
			// The result is parsed as JSON: resCode 1 means uploaded, any other code shows resMsg,
			// and a parse error shows the network-error toast; the dialog is dismissed in every
			// case.
			String result = new String(responseInfo.result.toString());
			int resCode = 0;
			try {
				JSONObject json= new JSONObject(result);
				resCode = json.getInt("resCode");
				if (resCode == 1) {
					showToast("头像上传成功");
				} else {
					showToast(json.getString("resMsg"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				showToast("网络异常");
			}
			progressDialog.dismiss();

		}
	};
	/**
	 * Created by showProgressDialog before each upload and dismissed by callBack.
	 */
	private ProgressDialog progressDialog;
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(MyCountActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		// The back key can cancel it, but touches outside the dialog do not.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在提交");
		progressDialog.show();

	}
}
