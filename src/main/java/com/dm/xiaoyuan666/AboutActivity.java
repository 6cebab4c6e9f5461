/*
 * Shows an about page: a screen with no title bar whose WebView loads a fixed server page with
 * JavaScript and zoom enabled, keeps followed links inside the same WebView, and closes when the
 * back button is tapped.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private Button bt_back;
	private WebView wv_about;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		// 初始化视图
		initView();
		// 初始化事件功能
		initEvents();
		// 初始化监听器
		addListener();
	}

	// 初始化组件
	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		wv_about = (WebView) findViewById(R.id.wv_about);
		// A color int of 0 is fully transparent, so the layout behind the page shows through.
		wv_about.setBackgroundColor(0); // 设置背景色
		wv_about.getSettings().setJavaScriptEnabled(true);// 设置webView是否支持js交互
		wv_about.getSettings().setSupportZoom(true);// 是否可以缩放页面
		wv_about.getSettings().setBuiltInZoomControls(true);
		wv_about.getSettings().setUseWideViewPort(true);
		wv_about.getSettings().setDisplayZoomControls(false);
		url = "http://www.campus.example/index.php/Home/Index/about";
		// Loading the link here and returning true keeps navigation inside this WebView instead of
		// passing it to another app.
		wv_about.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wv_about.loadUrl(url);
	}

	// 初始化事件功能
	private void initEvents() {
		bt_back.setOnClickListener(this);
	}

	private void addListener() {

	}

	// 点击事件监听方法
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Left empty, so any message routed to this screen is ignored.
	 */
	@Override
	public void processMessage(Message msg) {

	}

}
