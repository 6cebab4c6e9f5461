/*
 * Exercises the signed-in merchant's screens against the stub server: home tabs and paging,
 * back-to-exit, the home entries and banner, editing the shop's name and intro, the paged goods of
 * the shop preview, and switching and adding shops. Input is simulated by helpers: drag and swipe
 * build MotionEvent sequences, back sends a key press, and edit runs an editor screen and hands
 * its result back by hand, because results are not delivered between activities here. Expected
 * content comes from seed records through shop and onSale and is compared with list rows read by
 * rows. Two tests count Volley NetworkDispatcher threads to check that reloads reuse request
 * queues.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends AppTest {

	/** The user works the touch screen, so no view of the embedded screens holds the focus. */
	@Before
	public void touchScreen() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	private static String shop(int id, String field) {
		// get(0) throws when no seeded shop has that id; the field is read as a string whatever
		// its JSON type.
		return seed("shops", s -> num(s, "id") == id).get(0).get(field).getAsString();
	}

	private static HashSet<String> onSale(boolean recommendedOnly) {
		HashSet<String> names = new HashSet<>();
		// Goods of shop 1 with status 1, limited to recommended ones when asked; a set, so
		// comparisons with the screen ignore row order.
		seed("goods", g -> num(g, "shopId") == 1 && num(g, "status") == 1 && (!recommendedOnly || g.get("recommended").getAsBoolean()))
				.forEach(g -> names.add(g.get("productName").getAsString()));
		return names;
	}

	/** The text of view id in every row the list shows (header rows have none). */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list; getView with a null convertView builds each row
		// afresh, so the rows are read without the ListView laying them out.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView t = adapter.getView(i, null, list).findViewById(id);
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static String prefs(String key) {
		// A missing key reads as "".
		return RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE).getString(key, "");
	}

	/** A finger dragged across the view from (x0,y0) to (x1,y1). */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// Seven events share one down time: DOWN at step 0, MOVE at steps 1 to 5, UP at step 6, 30
		// ms apart, with points evenly spaced, so step 3 is the midpoint; one wait afterwards lets
		// the app react.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, action, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6, 0));
		}
		waitFor(() -> true);
	}

	/** Scrolls the list to its end and drags it up there. */
	private static void pullUp(PullToRefreshListView pull) {
		// Selecting the last item puts the list at its end first, so the upward drag pulls for the
		// next page instead of scrolling the list.
		pull.getRefreshableView().setSelection(pull.getRefreshableView().getCount() - 1);
		waitFor(() -> true);
		drag(pull, 100, pull.getHeight() - 10, 100, 10);
	}

	private static void back(Activity a) {
		// A down and an up together make one full press of the back key.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The page shows the home, the customers or the "mine" screen, and only its tab is coloured. */
	private static void assertOnPage(MainActivity main, int page) {
		TabHost tabs = main.findViewById(R.id.tabhost);
		ViewPager pager = main.findViewById(R.id.viewpager);
		assertEquals(page, pager.getCurrentItem());
		assertEquals(page, tabs.getCurrentTab());
		// The view looked for is one that only that page holds: fk on home, container on
		// customers, bt_tcdl on mine, indexed by page.
		assertTrue(find(pager, new int[] {R.id.fk, R.id.container, R.id.bt_tcdl}[page]) != null);
		for (int i = 0; i < 3; i++) {
			TextView title = tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tv_title);
			// Only the current tab's title is in top_color; the other two must be gray.
			assertEquals(main.getResources().getColor(i == page ? R.color.top_color : R.color.gray),
					title.getCurrentTextColor());
		}
	}

	@Test
	public void tabTapsAndSwipesEndOnTheSamePage() {
		MainActivity main = signIn();
		TabHost tabs = main.findViewById(R.id.tabhost);
		ViewPager pager = main.findViewById(R.id.viewpager);
		String[] titles = {"店铺", "客户", "我的"};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(tabs.getTabWidget().getChildTabViewAt(i), R.id.tv_title));
		}
		assertOnPage(main, 0);
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(() -> true);
		assertOnPage(main, 2);
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		// A rightward drag over 70% of the width pages back one, from 2 to 1; the leftward drag
		// after it pages forward again to 2.
		drag(pager, w * 0.2f, y, w * 0.9f, y);
		assertOnPage(main, 1);
		drag(pager, w * 0.9f, y, w * 0.1f, y);
		assertOnPage(main, 2);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		waitFor(() -> true);
		assertOnPage(main, 0);
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() throws InterruptedException {
		MainActivity main = signIn();
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The count taken here shows below that the late press added exactly one more prompt.
		int toasts = ShadowToast.shownToastCount();
		Thread.sleep(2100); // a press more than 2 s later only prompts again
		back(main);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// This press comes at once after the previous prompt, so it closes the screen.
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeBannerOpensItsPageAndEntriesOpenTheirScreens() throws Exception {
		MainActivity main = signIn();
		View home = main.findViewById(R.id.viewpager);
		// The visitor count appearing means the home data has arrived and the banner and entries
		// are in place.
		waitText(home, R.id.fk);
		find(home, R.id.iv_banner).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		String url = intent.getStringExtra("url");
		EventActivity event = start(EventActivity.class, intent);
		assertEquals(url, shadowOf((WebView) event.findViewById(R.id.wv_about)).getLastLoadedUrl());
		// Opens a real connection to the banner's URL and expects it to answer 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

		int[] entries = {R.id.ll_dpgl, R.id.ll_spgl, R.id.ll_ddgl, R.id.ll_sjtj};
		Class<?>[] screens = {ShopManagementActivity.class, GoodsManagementActivity.class,
				TradesManagementActivity.class, DataAnalysisActivity.class};
		// entries and screens are parallel arrays: the entry at index i must start the screen at
		// index i.
		for (int i = 0; i < entries.length; i++) {
			find(home, entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Opens an edit screen from a row of the shop screen, saves the text and hands its result back. */
	private static void edit(Activity manage, int row, Class<? extends Activity> type, int field, String value, int resultCode) {
		manage.findViewById(row).performClick();
		// The same request intent is later passed to receiveResult, so the screen gets its result
		// for the request it made.
		Intent request = shadowOf(manage).getNextStartedActivity();
		Activity editor = start(type, request);
		type(editor, field, value);
		editor.findViewById(R.id.btn_save).performClick();
		waitFor(editor::isFinishing);
		// The tests pass 11 for a name edit and 12 for an intro edit; the editor must finish with
		// that code.
		assertEquals(resultCode, shadowOf(editor).getResultCode());
		shadowOf(manage).receiveResult(request, resultCode, shadowOf(editor).getResultIntent());
	}

	@Test
	public void renamingAndNewIntroShowAtOnceAndOnReopening() {
		MainActivity main = signIn();
		find(main.findViewById(R.id.viewpager), R.id.ll_dpgl).performClick();
		ShopManagementActivity manage = next(main, ShopManagementActivity.class);
		// waitText waits until the server's shop data has filled the name, which must match seed
		// shop 1.
		assertEquals(shop(1, "shopName"), waitText(root(manage), R.id.tv_shop_name));
		assertEquals(shop(1, "depict"), text(root(manage), R.id.tv_jj));

		edit(manage, R.id.rl_shop_nick, ShopNameActivity.class, R.id.update_shop_nick, "小园零食铺二店", 11);
		assertEquals("小园零食铺二店", text(root(manage), R.id.tv_shop_name));
		// A renamed shop is also kept in the preferences under shop_name.
		assertEquals("小园零食铺二店", prefs("shop_name"));
		edit(manage, R.id.rl_shop_jj, ShopInfoActivity.class, R.id.update_shop_jj, "夜宵也送，十点前下单。", 12);
		assertEquals("夜宵也送，十点前下单。", text(root(manage), R.id.tv_jj));

		View again = root(start(ShopManagementActivity.class, null));
		// A freshly started screen loads again; once the new intro shows, the name is checked too,
		// so both edits were stored.
		waitFor(() -> "夜宵也送，十点前下单。".equals(text(again, R.id.tv_jj)));
		assertEquals("小园零食铺二店", text(again, R.id.tv_shop_name));
	}

	@Test
	public void seeShopPagesNewAndRecommendedGoods() {
		signIn();
		ShopManagementActivity manage = start(ShopManagementActivity.class, null);
		waitText(root(manage), R.id.tv_jj);
		manage.findViewById(R.id.bt_ckdp).performClick();
		SeeShopActivity see = next(manage, SeeShopActivity.class);
		assertEquals(shop(1, "shopName"), text(root(see), R.id.tv_see_name));
		PullToRefreshListView pull = see.findViewById(R.id.lv_see_shop);
		ListView list = pull.getRefreshableView();
		HashSet<String> all = onSale(false);
		// More than ten goods on sale guarantees a second page after the first ten rows.
		assertTrue(all.size() > 10);
		waitFor(() -> rows(list, R.id.tv_dn).size() == 10);
		pullUp(pull);
		// After one pull up every good on sale is listed, so the remainder fits in the second
		// page.
		waitFor(() -> rows(list, R.id.tv_dn).size() == all.size());
		assertEquals(all, new HashSet<>(rows(list, R.id.tv_dn)));
		// nothing after the last page
		pullUp(pull);
		waitForToast("没有更多数据");
		assertEquals(all.size(), rows(list, R.id.tv_dn).size());

		see.findViewById(R.id.rb_tj_shop).performClick();
		// Checking both count and set waits until the recommended reply has replaced the rows, not
		// just until their number matches.
		waitFor(() -> rows(list, R.id.tv_dn).size() == onSale(true).size()
				&& onSale(true).equals(new HashSet<>(rows(list, R.id.tv_dn))));
	}

	@Test
	public void takingAGoodOffSaleMovesItToTheOffSaleGoods() {
		signIn();
		SeeShopActivity see = start(SeeShopActivity.class, new Intent());
		ListView list = ((PullToRefreshListView) see.findViewById(R.id.lv_see_shop)).getRefreshableView();
		waitFor(() -> rows(list, R.id.tv_dn).size() == 10);
		String first = rows(list, R.id.tv_dn).get(0);
		// Adapter position 1 holds the first goods row, since position 0 of the wrapped list's
		// adapter has no tv_dn and rows skipped it.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_xj).performClick();
		waitFor(() -> rows(list, R.id.tv_dn).size() == 9);
		assertFalse(rows(list, R.id.tv_dn).contains(first));

		GoodsManagementActivity goods = start(GoodsManagementActivity.class, null);
		ListView sale = ((PullToRefreshListView) goods.findViewById(R.id.lv_sale)).getRefreshableView();
		waitFor(() -> !rows(sale, R.id.tv_dn).isEmpty());
		assertFalse(rows(sale, R.id.tv_dn).contains(first));
		// The same list reloads with the off-sale goods, where the taken-down good now appears.
		goods.findViewById(R.id.rb_good_yxj).performClick();
		waitFor(() -> rows(sale, R.id.tv_dn).contains(first));
	}

	/** Live Volley network threads: every request queue starts its own and keeps them until stopped. */
	private static long volleyThreads() {
		// getAllStackTraces lists only live threads, so this counts dispatchers currently running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** A finger going through these heights on the view, all before the app's replies are let in. */
	private static void swipe(View view, float... ys) {
		// No wait follows, so every event goes in before any reply can arrive; the first point is
		// DOWN and the last UP.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, action, 100, ys[i], 0));
		}
	}

	@Test
	public void seeShopPullDownReloadsTheGoodsOnTheScreensOneRequestQueue() {
		signIn();
		SeeShopActivity see = start(SeeShopActivity.class, new Intent());
		PullToRefreshListView pull = see.findViewById(R.id.lv_see_shop);
		ListView list = pull.getRefreshableView();
		waitFor(() -> rows(list, R.id.tv_dn).size() == 10);
		List<String> first = rows(list, R.id.tv_dn);
		long threads = volleyThreads();
		for (int i = 0; i < 3; i++) {
			// pulled down, and pushed up again before the reply is in
			int h = pull.getHeight();
			// Pulled down from the top and released, which starts a refresh; with h 800 the
			// heights are 10, 400, 790, 790.
			swipe(pull, 10, h / 2, h - 10, h - 10);
			// Then pushed back up to the top before the reply is in; the list must still end up
			// with the same first page.
			swipe(pull, h - 10, h * 2 / 3, h / 3, 10, 10);
			waitFor(() -> !pull.isRefreshing());
			assertEquals(first, rows(list, R.id.tv_dn));
		}
		// Three reloads start no extra dispatcher threads, so they ran on the screen's existing
		// queue.
		assertTrue(volleyThreads() <= threads);
	}

	private static ListView openChangeShop() {
		// A fresh shop screen each time, so the list is reloaded from the server.
		ShopManagementActivity manage = start(ShopManagementActivity.class, null);
		manage.findViewById(R.id.bt_qhdp).performClick();
		ListView list = next(manage, ChangeShopActivity.class).findViewById(R.id.change_list);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static void tap(ListView list, int position) {
		// The position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void switchingShopOpensThatShopsHome() {
		signIn();
		ListView list = openChangeShop();
		List<String> shown = rows(list, R.id.tv_dpmc);
		// One row per seeded shop of merchant 1; only the current shop, seed shop 1, shows the
		// select mark, the others hide it with INVISIBLE.
		assertEquals(seed("shops", s -> num(s, "merchantId") == 1).size(), shown.size());
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(shown.get(i).equals(shop(1, "shopName")) ? View.VISIBLE : View.INVISIBLE,
					list.getAdapter().getView(i, null, list).findViewById(R.id.iv_select).getVisibility());
		}
		Activity change = (Activity) list.getContext();
		tap(list, shown.indexOf(shop(2, "shopName")));
		waitFor(() -> shadowOf(change).peekNextStartedActivity() != null);
		MainActivity main = next(change, MainActivity.class);
		// The chosen shop is remembered in the preferences and the new home shows its name and
		// today's visitors summed from its seeded visits.
		assertEquals("2", prefs("shop_id"));
		View home = main.findViewById(R.id.viewpager);
		int visitors = seed("visits", v -> num(v, "shopId") == 2 && num(v, "daysAgo") == 0).stream().mapToInt(v -> num(v, "visitors")).sum();
		assertEquals(String.valueOf(visitors), waitText(home, R.id.fk));
		assertEquals(shop(2, "shopName"), text(home, R.id.dp_nick));
	}

	@Test
	public void addedShopIsListedNextTimeAndARefusedSwitchChangesNothing() {
		signIn();
		ListView list = openChangeShop();
		Activity change = (Activity) list.getContext();
		change.findViewById(R.id.bt_add).performClick();
		AddShopActivity add = next(change, AddShopActivity.class);
		add.findViewById(R.id.btn_finish).performClick();
		// An empty name is refused with a prompt and the screen stays open.
		assertEquals("请输入店铺名称", ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_shop_name, "小园水果店");
		add.findViewById(R.id.btn_finish).performClick();
		waitFor(add::isFinishing);

		ListView again = openChangeShop();
		List<String> shown = rows(again, R.id.tv_dpmc);
		// One more row than the seeded shops of merchant 1, containing the new shop.
		assertEquals(seed("shops", s -> num(s, "merchantId") == 1).size() + 1, shown.size());
		assertTrue(shown.contains("小园水果店"));

		// the server starts afresh from its seeds: the listed new shop is gone there, so it refuses the switch
		server.stop();
		server = stubserver.StubServer.start();
		tap(again, shown.indexOf("小园水果店"));
		for (int task = 0; task < 2; task++) { // the switch request, then the reload a success starts
			AtomicBoolean done = new AtomicBoolean();
			// A marker task queued behind the app's task on the serial executor runs only after
			// it; the following one-pass wait lets the main-thread work it posted run.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			waitFor(done::get);
			waitFor(() -> true);
		}
		assertNull(shadowOf((Activity) again.getContext()).getNextStartedActivity());
		assertNotEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
		// The refused switch keeps shop 1 as the current shop and shows no network-error toast.
		assertEquals("1", prefs("shop_id"));
	}

	@Test
	public void shopNamesTravelOnlyOverHttps() {
		signIn();
		// With plain HTTP stopped, the rename and the new shop below still succeed.
		server.stopHttp();
		edit(start(ShopManagementActivity.class, null), R.id.rl_shop_nick, ShopNameActivity.class, R.id.update_shop_nick, "小园零食铺二店", 11);
		assertEquals("小园零食铺二店", prefs("shop_name"));
		AddShopActivity add = start(AddShopActivity.class, null);
		type(add, R.id.et_shop_name, "小园水果店");
		add.findViewById(R.id.btn_finish).performClick();
		waitFor(add::isFinishing);
	}
}
