/*
 * Drives the shop's order management screen under Robolectric and checks that what each order row
 * shows matches the seeded orders, users and goods. Shown rows and seed data are both turned into
 * the same one-line string, by read and by rows, so a whole list can be compared with equals.
 * Gestures are raw touch events sent to the pull-to-refresh view, and each step waits with waitFor
 * until the asynchronous reply has reached the screen. The tests cover the status tabs, paging and
 * reload, shipping, contacting the buyer, the detail screen, and search, whose result is passed
 * back to the list by hand.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TradesTest extends AppTest {

	/**
	 * Status labels indexed by an order's numeric status, so status 1 gives 待发货; rows() uses this
	 * to build the expected status text.
	 */
	private static final String[] STATUS = {"未付款", "待发货", "已发货", "待评价", "已完成", "已取消"};

	/** Signs in and opens 订单管理 from the home screen; waits for the first page of 全部. */
	private static TradesManagementActivity openOrders() {
		MainActivity main = signIn();
		find(main.getWindow().getDecorView(), R.id.ll_ddgl).performClick();
		TradesManagementActivity trades = next(main, TradesManagementActivity.class);
		// The list fills asynchronously; returning earlier would let callers read an empty list.
		waitFor(() -> count(trades) > 0);
		return trades;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lv)).getRefreshableView();
	}

	private static int count(Activity a) {
		// The header row is subtracted, so an adapter count of 11 means 10 orders.
		return list(a).getAdapter().getCount() - 1;
	}

	/** Order row i (from 0) of the list; the list has a header row. */
	private static View row(Activity a, int i) {
		ListView lv = list(a);
		// Position i + 1 skips the header; asking the adapter for a fresh view reads the row even
		// when it is scrolled off screen.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/** A row as the user reads it: buyer, status, total, goods, and 发货 when offered. */
	private static String read(View row) {
		// The field order and spacing here must stay in step with rows(), or every list comparison
		// fails.
		StringBuilder s = new StringBuilder(text(row, R.id.user_name) + " " + text(row, R.id.status) + " "
				+ text(row, R.id.total_price));
		ListView goods = find(row, R.id.lv_listview);
		for (int j = 0; j < goods.getAdapter().getCount(); j++) {
			View g = goods.getAdapter().getView(j, null, goods);
			s.append(" ").append(text(g, R.id.trade_good_name)).append(" ").append(text(g, R.id.num))
					.append(" ").append(text(g, R.id.price));
		}
		// Only VISIBLE counts; after shipping, the button is INVISIBLE, so the suffix drops.
		return s + (find(row, R.id.btn_fahuo).getVisibility() == View.VISIBLE ? " 发货" : "");
	}

	private static List<String> shown(Activity a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < count(a); i++) {
			l.add(read(row(a, i)));
		}
		return l;
	}

	/** The seeded orders of shop 1, newest first. */
	private static List<JsonObject> orders() {
		List<JsonObject> l = seed("orders", o -> num(o, "shopId") == 1);
		// daysAgo ascending puts the newest first, and within a day the higher id comes first:
		// daysAgo 0 id 7, then daysAgo 0 id 3, then daysAgo 1 id 9.
		l.sort(Comparator.<JsonObject>comparingInt(o -> num(o, "daysAgo")).thenComparingInt(o -> -num(o, "id")));
		return l;
	}

	private static JsonObject user(JsonObject order) {
		// get(0) requires the buyer to be in the seed; a missing userId throws
		// IndexOutOfBoundsException.
		return seed("users", u -> num(u, "id") == num(order, "userId")).get(0);
	}

	/** The rows expected for those orders. */
	private static List<String> rows(List<JsonObject> orders, Predicate<JsonObject> filter) {
		List<String> l = new ArrayList<>();
		for (JsonObject o : orders) {
			if (!filter.test(o)) {
				continue;
			}
			// The total and each goods price are taken as the seed's strings, so they must match
			// the app's text exactly; a line of 2 at 5.00 adds " <name> x2 ￥5.00".
			StringBuilder s = new StringBuilder(user(o).get("name").getAsString() + " " + STATUS[num(o, "status")]
					+ " 合计：￥" + o.get("totalPrice").getAsString());
			for (JsonElement e : o.getAsJsonArray("info")) {
				JsonObject line = e.getAsJsonObject();
				String name = seed("goods", g -> num(g, "id") == num(line, "productId")).get(0)
						.get("productName").getAsString();
				s.append(" ").append(name).append(" x").append(num(line, "number")).append(" ￥")
						.append(line.get("price").getAsString());
			}
			// 发货 is expected only for status 1 (待发货), matching read(), which adds it when the
			// button is visible.
			l.add(s + (num(o, "status") == 1 ? " 发货" : ""));
		}
		return l;
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time and x stays at 100, so the gesture differs only in
		// y.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Scrolls to the end of the list and drags it up. */
	private static void pullUp(Activity a) {
		ListView lv = list(a);
		// Selecting the last position and waiting until it is on screen makes the following drag
		// start at the end of the list.
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// Dragging from y 300 to 50 moves the finger up 250 pixels, a pull from the end.
		drag(a.findViewById(R.id.lv), 300, 50);
	}

	private static void tab(Activity a, int id, List<String> expected) {
		a.findViewById(id).performClick();
		// The tab reloads asynchronously, so the wait ends only when the whole shown list equals
		// the expectation.
		waitFor(() -> shown(a).equals(expected));
	}

	/** Taps the goods of order row i and opens the detail screen. */
	private static TardesDetailActivity detail(Activity a, int i) {
		ListView goods = find(row(a, i), R.id.lv_listview);
		// The detail screen is opened by clicking position 0 of the order's nested goods list.
		goods.performItemClick(goods.getAdapter().getView(0, null, goods), 0, 0);
		TardesDetailActivity d = next(a, TardesDetailActivity.class);
		ListView lv = d.findViewById(R.id.lv);
		// Callers read getChildAt(0) of the detail list, so a row must be laid out first.
		waitFor(() -> lv.getChildCount() > 0);
		return d;
	}

	private static Uri chat(Activity a, View button) {
		button.performClick();
		// Robolectric records the started intent, so its action and URI can be checked.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	@Test
	public void statusTabsListTheShopsOrders() {
		TradesManagementActivity trades = openOrders();
		List<JsonObject> orders = orders();
		// The first page holds the 10 newest orders.
		assertEquals(rows(orders, o -> true).subList(0, 10), shown(trades));
		int[] tabs = {R.id.rb_trade_dfk, R.id.rb_trade_dfh, R.id.rb_trade_yfh, R.id.rb_trade_ywc, R.id.rb_trade_yqx};
		// Each tab's status, in the same order as tabs; status 3 (待评价) has no tab here.
		int[] status = {0, 1, 2, 4, 5};
		for (int k = 0; k < tabs.length; k++) {
			int st = status[k];
			List<String> expected = rows(orders, o -> num(o, "status") == st);
			// Without this, an empty tab would pass against an empty expectation.
			assertFalse(expected.isEmpty());
			tab(trades, tabs[k], expected);
		}
	}

	@Test
	public void dragUpPagesDragDownReloads() {
		TradesManagementActivity trades = openOrders();
		List<String> all = rows(orders(), o -> true);
		// More than 20 orders make three pages, so 25 orders would go 10, 20, then 25.
		assertTrue(all.size() > 20);
		pullUp(trades);
		waitFor(() -> count(trades) == 20);
		pullUp(trades);
		waitFor(() -> count(trades) == all.size());
		assertEquals(all, shown(trades));
		pullUp(trades);
		// A pull past the last page adds nothing and only shows a toast.
		waitForToast("没有更多订单");
		assertEquals(all.size(), count(trades));

		ListView lv = list(trades);
		lv.smoothScrollToPosition(0);
		// Both checks are needed: a first visible position of 0 can still leave the top row partly
		// scrolled away.
		waitFor(() -> lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() == 0);
		drag(trades.findViewById(R.id.lv), 50, 300);
		// Pulling down replaces the list with the first page, so the count drops back to 10.
		waitFor(() -> count(trades) == 10);
		assertEquals(all.subList(0, 10), shown(trades));
	}

	@Test
	public void scrollingOnWhileADragDownReloadsKeepsTheList() {
		TradesManagementActivity trades = openOrders();
		List<String> first = shown(trades);
		ListView lv = list(trades);
		// Waits for laid-out rows while the last order is still off screen, so the upward drag
		// below has room to scroll.
		waitFor(() -> lv.getChildCount() > 1 && lv.getLastVisiblePosition() < count(trades));
		drag(trades.findViewById(R.id.lv), 50, 300);
		// the finger goes on up the list before the reply is in
		drag(trades.findViewById(R.id.lv), 300, 50);
		waitFor(() -> count(trades) == 10);
		// The reloaded page must equal the page before the drags, with no rows lost or duplicated.
		assertEquals(first, shown(trades));
	}

	@Test
	public void shippingMovesAWaitingOrderToShipped() {
		TradesManagementActivity trades = openOrders();
		List<JsonObject> orders = orders();
		tab(trades, R.id.rb_trade_dfh, rows(orders, o -> num(o, "status") == 1));
		JsonObject first = orders.stream().filter(o -> num(o, "status") == 1).findFirst().get();
		row(trades, 0).findViewById(R.id.btn_fahuo).performClick();
		// The same row changes status in place once the reply is in.
		waitFor(() -> text(row(trades, 0), R.id.status).equals("已发货"));
		assertEquals(View.INVISIBLE, row(trades, 0).findViewById(R.id.btn_fahuo).getVisibility());

		// Updating the seed object lets rows() build the new expectations: the order leaves 待发货
		// and joins 已发货.
		first.addProperty("status", 2);
		tab(trades, R.id.rb_trade_yfh, rows(orders, o -> num(o, "status") == 2));
		tab(trades, R.id.rb_trade_dfh, rows(orders, o -> num(o, "status") == 1));
	}

	@Test
	public void shippingAnOrderNoLongerWaitingIsRefused() {
		TradesManagementActivity trades = openOrders();
		tab(trades, R.id.rb_trade_dfh, rows(orders(), o -> num(o, "status") == 1));
		// Kept to show that the refused click changes nothing in the row.
		String before = read(row(trades, 0));

		// shipped on the detail screen, while the list still offers 发货
		TardesDetailActivity d = detail(trades, 0);
		View detailRow = ((ListView) d.findViewById(R.id.lv)).getChildAt(0);
		detailRow.findViewById(R.id.btn_fahuo).performClick();
		waitFor(() -> text(detailRow, R.id.status).equals("已发货"));
		assertEquals(View.INVISIBLE, detailRow.findViewById(R.id.btn_fahuo).getVisibility());

		// Counting toasts tells a new toast from one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		row(trades, 0).findViewById(R.id.btn_fahuo).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The refusal must give its own message, not the generic network-error text.
		assertNotEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
		// The row is not refreshed by the refusal, so it still reads as before, 发货 included.
		assertEquals(before, read(row(trades, 0)));
	}

	@Test
	public void contactingTheBuyerChatsWithItsImIdFromListAndDetail() {
		TradesManagementActivity trades = openOrders();
		// With checkActivities on, starting an intent that no activity resolves throws instead of
		// passing.
		shadowOf(trades.getApplication()).checkActivities(true);
		JsonObject order = orders().get(0);
		Uri fromList = chat(trades, row(trades, 0).findViewById(R.id.btn_lxmj));
		assertEquals("rong://" + trades.getPackageName() + "/conversation/private", fromList.buildUpon()
				.clearQuery().build().toString());
		assertEquals("u" + num(order, "userId"), fromList.getQueryParameter("targetId"));
		Intent open = new Intent(Intent.ACTION_VIEW, fromList);
		assertEquals(ConversationActivity.class.getName(),
				trades.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		assertEquals(user(order).get("name").getAsString(),
				text(start(ConversationActivity.class, open).getWindow().getDecorView(), R.id.customer_name));

		TardesDetailActivity d = detail(trades, 0);
		View detailRow = ((ListView) d.findViewById(R.id.lv)).getChildAt(0);
		assertEquals(fromList, chat(d, detailRow.findViewById(R.id.btn_lxmj)));
	}

	@Test
	public void detailShowsConsigneeStatusTotalAndGoods() {
		TradesManagementActivity trades = openOrders();
		List<JsonObject> orders = orders();
		int i = 0;
		// Picks the first order with at least two goods; if there is none, this throws, and i must
		// fall within the first page of 10 rows.
		while (orders.get(i).getAsJsonArray("info").size() < 2) {
			i++;
		}
		JsonObject user = user(orders.get(i));
		TardesDetailActivity d = detail(trades, i);
		View page = d.getWindow().getDecorView();
		// waitText holds until the header is filled; the plain reads after it rely on that.
		assertEquals("收货人:" + user.get("consignee").getAsString(), waitText(page, R.id.tv_username));
		assertEquals("联系方式:" + user.get("phone").getAsString(), text(page, R.id.tv_phone));
		assertEquals("收货地址:" + user.get("address").getAsString(), text(page, R.id.tv_address));
		JsonObject order = orders.get(i);
		// o == order compares identity, selecting exactly this one object.
		assertEquals(rows(orders, o -> o == order), List.of(read(((ListView) d.findViewById(R.id.lv)).getChildAt(0))));
	}

	/** Opens the search screen from the list, searches and hands its result back. */
	private static SearchTradeActivity search(TradesManagementActivity trades, String words) {
		trades.findViewById(R.id.bt_search).performClick();
		// Robolectric records the intent instead of starting the search screen, so the test starts
		// it from that intent.
		Intent request = shadowOf(trades).getNextStartedActivity();
		SearchTradeActivity s = start(SearchTradeActivity.class, request);
		type(s, R.id.et_serach, words);
		int toasts = ShadowToast.shownToastCount();
		s.findViewById(R.id.bt_sousuo).performClick();
		// The search either finishes with a result or shows a toast; if neither happens, waitFor
		// fails.
		waitFor(() -> s.isFinishing() || ShadowToast.shownToastCount() > toasts);
		if (s.isFinishing()) {
			// Robolectric does not pass a result between activities on its own, so it is delivered
			// to the list here.
			shadowOf(trades).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		}
		return s;
	}

	/** Whether the order's buyer (name or nickname) or one of its goods names contains the words. */
	private static boolean matches(JsonObject order, String words) {
		JsonObject u = user(order);
		// Matching is a case-sensitive substring test on the buyer's name or nickname and on each
		// goods name.
		boolean hit = u.get("name").getAsString().contains(words) || u.get("nickname").getAsString().contains(words);
		for (JsonElement e : order.getAsJsonArray("info")) {
			int id = num(e.getAsJsonObject(), "productId");
			hit |= seed("goods", g -> num(g, "id") == id).get(0).get("productName").getAsString().contains(words);
		}
		return hit;
	}

	@Test
	public void searchByBuyerOrGoodsReplacesTheList() {
		TradesManagementActivity trades = openOrders();
		List<JsonObject> orders = orders();
		// Searches once by the buyer of the oldest order and once by a goods name; each must match
		// at least one order.
		for (String words : new String[] {user(orders.get(orders.size() - 1)).get("name").getAsString(), "奶茶"}) {
			List<String> expected = rows(orders, o -> matches(o, words));
			assertFalse(expected.isEmpty());
			search(trades, words);
			// The result replaces the list entirely, with matches in newest-first order.
			assertEquals(expected, shown(trades));
		}
	}

	@Test
	public void searchWithoutMatchToastsAndStays() {
		TradesManagementActivity trades = openOrders();
		SearchTradeActivity s = search(trades, "没有这个人");
		// No match shows the same text as a network failure.
		assertEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		// The list keeps its first page of 10.
		assertEquals(10, count(trades));
	}
}
