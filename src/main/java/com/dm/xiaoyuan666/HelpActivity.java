/*
 * Shows a fixed help page from the shop server inside a WebView with JavaScript and zoom turned
 * on, plus a back button that closes the screen.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends BaseActivity implements View.OnClickListener{

	private Button bt_back;
	private WebView wv_help;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		
		initView();
		initEvents();
		addListener();
	}
	
	
	@Override
	public void processMessage(Message msg) {
		
	}
	
	private void initView() {
		
		bt_back  = (Button) findViewById(R.id.bt_back);
		wv_help = (WebView) findViewById(R.id.wv_help);
		
		// 0 is fully transparent, so the layout's own background shows behind the page.
		wv_help.setBackgroundColor(0);					//设置背景
		
		wv_help.getSettings().setJavaScriptEnabled(true);// 设置WebView属性,运行执行js脚本  
		wv_help.getSettings().setSupportZoom(true); // 支持缩放  
		wv_help.getSettings().setBuiltInZoomControls(true); // 设置出现缩放工具  
		wv_help.getSettings().setUseWideViewPort(true);//扩大比例的缩放 
		// Built-in zoom still handles pinch gestures, while the on-screen zoom buttons are hidden.
		wv_help.getSettings().setDisplayZoomControls(false);
		
		String url ="http://www.shop-server.example/index.php/Home/Index/merchant";
		wv_help.loadUrl(url);
		
	}
	private void initEvents() {
		
		bt_back.setOnClickListener(this);
	}

	private void addListener() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			// Closes only this screen, returning to the one that opened it.
			finish();
			break;

		default:
			break;
		}
	}

}
