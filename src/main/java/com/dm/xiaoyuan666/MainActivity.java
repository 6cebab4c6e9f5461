/*
 * Shows three child activities in one screen: each is started through a LocalActivityManager and
 * its window's decor view becomes a page of a swipeable pager. A TabHost with three custom
 * indicators is kept in step with the pager in both directions. Choosing a tab moves the pager and
 * restyles the indicators, and swiping a page selects the matching tab. Lifecycle events are
 * passed on to the child activities. Pressing back twice within two seconds finishes the screen
 * and then sets up JPush.
 */
package com.dm.xiaoyuan666;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dm.xiaoyuan666.view.CustomerViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: MainActivity
 * @Description: App 承载通道
 */

@SuppressLint("InflateParams")
public class MainActivity extends Activity {

	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String MESSAGE_RECEIVED_ACTION = "com.dm.campus.MESSAGE_RECEIVED_ACTION";

	/**
	 * Bottom tab bar whose tab ids "A", "B" and "C" match pager positions 0, 1 and 2 in
	 * onTabChanged.
	 */
	@SuppressWarnings("deprecation")
	private TabHost mTabHost;
	private CustomerViewPager pager = null;
	private TextView tvTab1;
	private TextView tvTab2;
	private TextView tvTab3;

	/**
	 * Stays null until initView assigns it, so initTabs and init both rely on initView having run
	 * first.
	 */
	private Context context = null;
	private LocalActivityManager manager = null;
	private ImageView iv_mark_1;
	private ImageView iv_mark_2;
	private ImageView iv_mark_3;
	/**
	 * The order of this list fixes each child activity's page position.
	 */
	private List<View> listViews;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so these two lines
		// cannot swap.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		manager = new LocalActivityManager(this, true);
		// The manager must be created before initView, because tab setup and getView both start
		// activities through it.
		manager.dispatchCreate(savedInstanceState);
		initView();
	}

	// The manager passes this activity's resume, pause and destroy on to the tabs' activities.
	@Override
	protected void onResume() {
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy(isFinishing());
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need the activity manager passed here; TabHost throws if
		// such a tab is added without it.
		mTabHost.setup(manager);
		// Must be set before initTabs, which builds its intents and colours from this context.
		context = this;
		pager = (CustomerViewPager) findViewById(R.id.viewpager);
		initTabs();

	}

	@SuppressWarnings("deprecation")
	public void initTabs() {
		listViews = new ArrayList<View>();
		// 添加第一个表跳Item页面
		Intent itemIntent = new Intent(context, ShouyYeActivity.class);
		// The id string is the manager's key for the started activity; the key here is
		// "CustomerActivity" although the intent targets ConversationListActivity.
		View itemView = getView("ShouyYeActivity", itemIntent);
		listViews.add(itemView);

		// 添加第二个表跳Item页面
		Intent customer = new Intent(context, ConversationListActivity.class);
		View customerView = getView("CustomerActivity", customer);
		listViews.add(customerView);

		// 添加第三个表跳Item页面
		Intent more = new Intent(context, MoreActivity.class);
		View moreView = getView("MoreActivity", more);
		listViews.add(moreView);

		// 添加主页图标按钮
		RelativeLayout tabIndicator1 = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.activity_tabwidget, null);
		// Only the first indicator starts in the highlighted colour and selected icon, because the
		// pager opens on page 0.
		tvTab1 = (TextView) tabIndicator1.findViewById(R.id.tv_title);
		tvTab1.setText("店铺");
		tvTab1.setTextColor(context.getResources().getColor(R.color.top_color));
		iv_mark_1 = (ImageView) tabIndicator1.findViewById(R.id.iv_mark);
		iv_mark_1.setImageResource(R.drawable.tab_shopstatus_selected);

		// 客户按钮
		RelativeLayout tabIndicator2 = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.activity_tabwidget, null);
		tvTab2 = (TextView) tabIndicator2.findViewById(R.id.tv_title);
		tvTab2.setText("客户");
		tvTab2.setTextColor(context.getResources().getColor(R.color.gray));
		iv_mark_2 = (ImageView) tabIndicator2.findViewById(R.id.iv_mark);
		iv_mark_2.setImageResource(R.drawable.tab_customer_normal);

		// 我的按钮
		RelativeLayout tabIndicator3 = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.activity_tabwidget, null);
		tvTab3 = (TextView) tabIndicator3.findViewById(R.id.tv_title);
		tvTab3.setText("我的");
		tvTab3.setTextColor(context.getResources().getColor(R.color.gray));
		iv_mark_3 = (ImageView) tabIndicator3.findViewById(R.id.iv_mark);
		iv_mark_3.setImageResource(R.drawable.tab_more_normal);

		// 设置底部导航点击事件
		mTabHost.addTab(mTabHost.newTabSpec("A").setIndicator(tabIndicator1)
				.setContent(itemIntent));
		mTabHost.addTab(mTabHost.newTabSpec("B").setIndicator(tabIndicator2)
				.setContent(customer));
		mTabHost.addTab(mTabHost.newTabSpec("C").setIndicator(tabIndicator3)
				.setContent(more));
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Each branch moves the pager and highlights one tab. For tab "B", the pager goes
				// to page 1, tvTab2 turns top_color, the other two titles turn gray, and only the
				// customer icon shows its selected image.
				if ("A".equals(tabId)) {
					pager.setCurrentItem(0);
					tvTab1.setTextColor(context.getResources().getColor(
							R.color.top_color));
					tvTab2.setTextColor(context.getResources().getColor(
							R.color.gray));
					tvTab3.setTextColor(context.getResources().getColor(
							R.color.gray));

					iv_mark_1
							.setImageResource(R.drawable.tab_shopstatus_selected);
					iv_mark_2.setImageResource(R.drawable.tab_customer_normal);
					iv_mark_3.setImageResource(R.drawable.tab_more_normal);
				}
				if ("B".equals(tabId)) {

					pager.setCurrentItem(1);
					tvTab2.setTextColor(context.getResources().getColor(
							R.color.top_color));
					tvTab1.setTextColor(context.getResources().getColor(
							R.color.gray));
					tvTab3.setTextColor(context.getResources().getColor(
							R.color.gray));

					iv_mark_2
							.setImageResource(R.drawable.tab_customer_selected);
					iv_mark_1.setImageResource(R.drawable.tab_shopstatus_normal);
					iv_mark_3.setImageResource(R.drawable.tab_more_normal);
				}
				if ("C".equals(tabId)) {

					pager.setCurrentItem(2);
					tvTab3.setTextColor(context.getResources().getColor(
							R.color.top_color));
					tvTab2.setTextColor(context.getResources().getColor(
							R.color.gray));
					tvTab1.setTextColor(context.getResources().getColor(
							R.color.gray));

					iv_mark_3.setImageResource(R.drawable.tab_more_selected);
					iv_mark_2.setImageResource(R.drawable.tab_customer_normal);
					iv_mark_1.setImageResource(R.drawable.tab_shopstatus_normal);
				}
			}
		});

		pager.setAdapter(new MyPageAdapter(listViews));
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// A swipe to page 2 selects tab "C", whose listener then asks the pager for the
				// page it already shows and recolours the indicators.
				mTabHost.setCurrentTab(position);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Serves the fixed list of decor views and uses each view itself as the page key.
	 */
	private class MyPageAdapter extends PagerAdapter {

		private List<View> list;

		private MyPageAdapter(List<View> list) {
			this.list = list;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			((ViewPager) view).removeView(list.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			// Three here, one page for each view added in initTabs.
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			((ViewPager) view).addView(list.get(position));
			// Returning the same view that was added lets isViewFromObject match by identity.
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it receives.
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	private View getView(String id, Intent intent) {
		// Starts the activity under the given key and returns its window's decor view, so that
		// view can be hosted as a pager page.
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * Starting at zero makes the first back press always show the toast, since the current time is
	 * far past 2000 ms.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled here without calling super, so the default back action never finishes
		// the activity; exit decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void exit() {

		// If the first press at time t shows the toast, a second press at t+1500 ms (at most 2000)
		// finishes. A press at t+2500 shows the toast again and restarts the timer.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			// Runs after finish(), so JPush is initialised as the screen closes.
			init();
		}
	}

	/**
	 * @Description : 初始化JPush，通知栏最多保留5条通知
	 * @Title: init
	 * @return: void
	 */
	private void init() {
		JPushInterface.init(getApplicationContext());
		// Caps the notifications kept at five; this uses the context field, which initView set.
		JPushInterface.setLatestNotificationNumber(context, 5);
	}

	public static boolean isForeground = false;

}
