/*
 * Shows the web page whose URL arrives in the url intent extra, in a WebView with JavaScript and
 * zoom enabled. Links tapped in the page open in the same view, and the back button closes the
 * screen.
 */
package com.dm.xiaoyuan666;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class EventActivity extends BaseActivity implements View.OnClickListener {

	private Button bt_back;
	private WebView wv_event;
	String url;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_event);
		url = getIntent().getStringExtra("url");
		initView();
		initEvents();
		addListener();
	}

	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		wv_event = (WebView) findViewById(R.id.wv_about);
		// 0 is a fully transparent color, so the layout's background shows behind the page.
		wv_event.setBackgroundColor(0); // 设置背景色
		wv_event.getSettings().setJavaScriptEnabled(true);
		wv_event.getSettings().setSupportZoom(true);
		wv_event.getSettings().setBuiltInZoomControls(true);
		wv_event.getSettings().setUseWideViewPort(true);
		// Pinch zoom works through the built-in controls while their on-screen buttons stay
		// hidden.
		wv_event.getSettings().setDisplayZoomControls(false);
		// Loading the link here and returning true keeps navigation inside this WebView instead of
		// handing it to another app.
		wv_event.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wv_event.loadUrl(url);
		
	}

	private void initEvents() {
		bt_back.setOnClickListener(this);
	}

	private void addListener() {

	}

	@Override
	public void processMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		}
	}

}
