/*
 * Drives the merchant's goods-management screen, reached from the home screen after signIn, and
 * checks its pull-to-refresh list against shop 1's seeded goods. open sets the shared fields gm,
 * ptr and lv, which the other instance helpers read, so each test calls it first. Position 0 of
 * the list is a header row. The first page shows ten goods. drag pulls up from the bottom for the
 * next page or down from the top to reload. tab switches between the on-sale and off-sale tabs,
 * and act picks an action from a row's popup. The tests cover paging, search, edit, taking a good
 * off and back on sale, delete, and add.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

public class GoodsTest extends AppTest {

	/**
	 * Set by open. leave unregisters gm from the event bus after each test.
	 */
	private GoodsManagementActivity gm;
	private PullToRefreshListView ptr;
	private ListView lv;

	@After
	public void leave() {
		// the bus outlives the test; a screen of an earlier test must not receive this one's events
		EventBus.getDefault().unregister(gm);
	}

	/** Shop 1's goods of that status (1 on sale, 0 off), newest first, as the list shows them. */
	private static List<JsonObject> seeded(int status) {
		List<JsonObject> l = seed("goods", g -> num(g, "shopId") == 1 && num(g, "status") == status);
		// Negating the id turns comparingInt's ascending order into descending, so ids 3, 12 and 7
		// come out as 12, 7, 3, the newest-first order the list uses.
		l.sort(Comparator.comparingInt(g -> -num(g, "id")));
		return l;
	}

	private static List<String> names(List<JsonObject> goods) {
		List<String> l = new ArrayList<>();
		for (JsonObject g : goods) {
			l.add(g.get("productName").getAsString());
		}
		return l;
	}

	/** Opens goods management from the home screen and waits for the first page. */
	private void open() {
		MainActivity main = signIn();
		View home = main.getWindow().getDecorView();
		// find returns null until the home screen's goods entry is in the view tree, so the test
		// waits for it before clicking.
		waitFor(() -> find(home, R.id.ll_spgl) != null);
		find(home, R.id.ll_spgl).performClick();
		gm = next(main, GoodsManagementActivity.class);
		ptr = (PullToRefreshListView) gm.findViewById(R.id.lv_sale);
		lv = ptr.getRefreshableView();
		// A count above 1 means at least one good is listed below the header.
		waitFor(() -> lv.getCount() > 1);
	}

	/** The names the rows show (position 0 is the header). */
	private List<String> shown() {
		List<String> l = new ArrayList<>();
		for (int i = 1; i < lv.getCount(); i++) {
			l.add(text(lv.getAdapter().getView(i, null, lv), R.id.tv_dn));
		}
		return l;
	}

	private void drag(boolean down) {
		if (down) {
			// A pull down starts at the top row, so the gesture pulls the list instead of
			// scrolling it.
			top();
		} else {
			// A pull up needs the last row visible before the gesture can ask for the next page.
			lv.setSelection(lv.getCount() - 1);
			waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		}
		// The finger moves 300 pixels at x 10: from y 100 to 400 pulls down, and from 400 to 100
		// pulls up.
		float from = down ? 100 : 400, to = down ? 400 : 100;
		long t = SystemClock.uptimeMillis();
		// Down, move and up go straight to the pull-to-refresh view 100 ms apart, forming one
		// drag.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, to, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, to, 0));
		// The gesture must start a refresh at once. The helper returns only after the refresh has
		// ended, so callers read settled rows.
		assertTrue(ptr.isRefreshing());
		waitFor(() -> !ptr.isRefreshing());
	}

	/** Scrolls back to the header row. */
	private void top() {
		lv.smoothScrollToPosition(0);
		// Besides the first visible position, the header's top must be at or below the padding, so
		// the header is fully in view.
		waitFor(() -> lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	private void tab(int id, int rows) {
		gm.findViewById(id).performClick();
		// rows + 1 counts the header. Waiting on the count covers the tab's load.
		waitFor(() -> lv.getCount() == rows + 1);
	}

	/** Opens the first row's popup once that row shows the good, and picks the action. */
	private void act(String good, String action) {
		top();
		// Child 1 is the first good row after the header. Waiting for its name makes sure the
		// popup opened next belongs to that good.
		waitFor(() -> lv.getChildCount() > 1 && text(lv.getChildAt(1), R.id.tv_dn).equals(good));
		lv.getChildAt(1).findViewById(R.id.iv_arrow).performClick();
		// The popup is taken as the latest one the application showed. Then the item whose text
		// equals the action is clicked.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView().findViewById(R.id.title_list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View item = items.getAdapter().getView(i, null, items);
			if (((TextView) item).getText().toString().equals(action)) {
				items.performItemClick(item, i, i);
				return;
			}
		}
		fail("no " + action);
	}

	private static void pick(Activity typeScreen, String name) {
		ListView list = (ListView) typeScreen.findViewById(R.id.listview);
		// The category list is filled after a load, so the test waits for its adapter first.
		waitFor(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.tv_type).equals(name)) {
				list.performItemClick(row, i, i);
				// Picking a category finishes the screen. The caller then hands that screen's
				// result to the adding screen.
				waitFor(typeScreen::isFinishing);
				return;
			}
		}
		fail("no category " + name);
	}

	@Test
	public void tabsListTheShopsGoodsPageByPageAndOpenAGood() {
		open();
		List<JsonObject> on = seeded(1);
		// The seeds must hold 11 to 20 on-sale goods. That way the first page is full, one pull up
		// brings the rest, and a second pull finds nothing more.
		assertTrue(on.size() > 10 && on.size() <= 20);
		assertEquals(names(on.subList(0, 10)), shown());
		View first = lv.getAdapter().getView(1, null, lv);
		// The price is the seed's string with a 元 suffix. The stock line uses a full-width colon.
		assertEquals(on.get(0).get("price").getAsString() + "元", text(first, R.id.tv_jq));
		assertEquals("库存：" + num(on.get(0), "repertory") + "件", text(first, R.id.tv_kc));

		// The first pull up appends the remaining goods. The second has none left, so it shows a
		// toast and leaves the rows as they were.
		drag(false);
		assertEquals(names(on), shown());
		drag(false);
		assertEquals("没有更多商品", ShadowToast.getTextOfLatestToast());
		assertEquals(names(on), shown());
		// A pull down reloads and keeps only the first page again.
		drag(true);
		assertEquals(names(on.subList(0, 10)), shown());

		// the header row makes the third good position 3
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		// The detail screen gets the good's id as a String extra.
		assertEquals(on.get(2).get("id").getAsString(),
				next(gm, GoodsDetailActivity.class).getIntent().getStringExtra("goodId"));

		tab(R.id.rb_good_yxj, seeded(0).size());
		assertEquals(names(seeded(0)), shown());
	}

	@Test
	public void searchReplacesTheListWithTheTabsMatchesAndAMissToasts() {
		open();
		gm.findViewById(R.id.bt_sousuo).performClick();
		SearchActivity search = next(gm, SearchActivity.class);
		type(search, R.id.et_serach, "奶茶");
		search.findViewById(R.id.bt_sousuo).performClick();
		waitFor(search::isFinishing);
		// The finished search screen's result is handed to gm by hand through its shadow.
		shadowOf(gm).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// only the on-sale tab's milk tea, not the one off sale
		List<JsonObject> match = seed("goods", g -> num(g, "shopId") == 1 && num(g, "status") == 1
				&& g.get("productName").getAsString().contains("奶茶"));
		// Exactly one seeded on-sale good of shop 1 must match, so the list is the header plus one
		// row.
		assertEquals(1, match.size());
		waitFor(() -> lv.getCount() == 2);
		assertEquals(names(match), shown());

		gm.findViewById(R.id.bt_sousuo).performClick();
		search = next(gm, SearchActivity.class);
		type(search, R.id.et_serach, "火锅");
		search.findViewById(R.id.bt_sousuo).performClick();
		// A search that finds nothing shows the network toast and keeps the search screen open.
		waitForToast("网络不给力，请稍后重试");
		assertFalse(search.isFinishing());
	}

	@Test
	public void editShowsTheSavedNameAndPriceAtOnceAndAfterReload() {
		open();
		JsonObject good = seeded(1).get(0);
		act(good.get("productName").getAsString(), "编辑");
		UpdateGoodsActivity edit = next(gm, UpdateGoodsActivity.class);
		// The edit screen opens filled with the good's seeded name and price.
		assertEquals(good.get("productName").getAsString(), text(edit.getWindow().getDecorView(), R.id.et_good_name));
		assertEquals(good.get("price").getAsString(), text(edit.getWindow().getDecorView(), R.id.et_price));
		type(edit, R.id.et_good_name, "大瓶果粒橙");
		type(edit, R.id.et_price, "8.8");
		edit.findViewById(R.id.btn_save).performClick();
		waitFor(edit::isFinishing);
		// By the time the edit screen is finishing, the success toast is the latest one shown.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The visible row changes without a reload.
		waitFor(() -> text(lv.getChildAt(1), R.id.tv_dn).equals("大瓶果粒橙"));
		assertEquals("8.8元", text(lv.getChildAt(1), R.id.tv_jq));

		// A reload from the server shows the same values, so they were saved.
		drag(true);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("大瓶果粒橙", text(row, R.id.tv_dn));
		assertEquals("8.8元", text(row, R.id.tv_jq));
	}

	@Test
	public void offSaleAndOnSaleMoveTheGoodBetweenTabs() {
		open();
		List<String> on = names(seeded(1)), off = names(seeded(0));
		String good = on.get(0);
		act(good, "下架");
		waitForToast("下架成功");
		// Ten items are left: the header and nine goods, because the removed good was taken out of
		// the ten on the first page.
		waitFor(() -> lv.getCount() == 10);
		assertEquals(on.subList(1, 10), shown());

		// it is the newest good, so it leads the off-sale tab
		tab(R.id.rb_good_yxj, off.size() + 1);
		assertEquals(good, shown().get(0));
		assertEquals(off, shown().subList(1, off.size() + 1));
		act(good, "上架");
		waitForToast("上架成功");
		// Putting it back on sale leaves only the seeded off-sale goods in this tab.
		waitFor(() -> lv.getCount() == off.size() + 1);
		assertEquals(off, shown());

		// The on-sale tab reloads with the good back at the top of the first page.
		tab(R.id.rb_good_sale, 10);
		assertEquals(on.subList(0, 10), shown());
	}

	@Test
	public void deleteTakesTheGoodOutOfBothTabs() {
		open();
		List<String> on = names(seeded(1));
		String good = on.get(0);
		act(good, "删除");
		waitForToast("删除成功");
		// The row goes away before any reload.
		waitFor(() -> !shown().contains(good));
		drag(true);
		// After a reload the first page is the next ten goods, indexes 1 to 10, which needs at
		// least eleven on-sale seeds.
		assertEquals(on.subList(1, 11), shown());
		tab(R.id.rb_good_yxj, seeded(0).size());
		// The off-sale tab is unchanged, so the deleted good was not just moved there.
		assertEquals(names(seeded(0)), shown());
	}

	@Test
	public void addGoesThroughBothCategoryLevelsAndTheListReloadsWithIt() {
		open();
		gm.findViewById(R.id.bt_add_goods).performClick();
		GoodsAddActivity add = next(gm, GoodsAddActivity.class);
		type(add, R.id.add_title, "旺仔牛奶");
		type(add, R.id.add_price, "4.5");
		type(add, R.id.add_stock, "30");
		type(add, R.id.et_desc, "新品上架");

		add.findViewById(R.id.rl_good_type).performClick();
		// The category flow opens the top level first.
		GoodsTypeTwoActivity top = next(add, GoodsTypeTwoActivity.class);
		JsonObject drinks = seed("categories", c -> num(c, "shopId") == 1 && num(c, "parentId") == 0
				&& c.get("cateName").getAsString().equals("饮料")).get(0);
		pick(top, "饮料");
		shadowOf(add).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
		// Picking a top-level category stores its id as a string under cateId in the Edit
		// preferences. The adding screen then opens the second level.
		assertEquals(String.valueOf(num(drinks, "id")), add.getSharedPreferences("Edit", Context.MODE_PRIVATE).getString("cateId", ""));

		GoodsTypeActivity sub = next(add, GoodsTypeActivity.class);
		List<JsonObject> subs = seed("categories", c -> num(c, "parentId") == num(drinks, "id"));
		// Picks the last child category of 饮料.
		String last = subs.get(subs.size() - 1).get("cateName").getAsString();
		pick(sub, last);
		shadowOf(add).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		assertEquals(last, text(add.getWindow().getDecorView(), R.id.add_type));

		add.findViewById(R.id.iv_tj).performClick();
		waitForToast("添加成功");
		waitFor(add::isFinishing);
		// The list reloads to a first page of ten, with the new good in front of nine seeded
		// goods.
		waitFor(() -> shown().size() == 10 && shown().get(0).equals("旺仔牛奶"));
		List<String> on = names(seeded(1));
		assertEquals(on.subList(0, 9), shown().subList(1, 10));
	}

	/** Adds a good with the category answered as the category screen answers, and lets the list get the event. */
	private void add(String name) {
		gm.findViewById(R.id.bt_add_goods).performClick();
		GoodsAddActivity add = next(gm, GoodsAddActivity.class);
		type(add, R.id.add_title, name);
		type(add, R.id.add_price, "4.5");
		type(add, R.id.add_stock, "30");
		// The first seeded category of shop 1 with a non-zero parentId, which makes it a
		// second-level category.
		JsonObject cate = seed("categories", c -> num(c, "shopId") == 1 && num(c, "parentId") != 0).get(0);
		add.findViewById(R.id.rl_good_type).performClick();
		// The id goes back as an int extra and the name under cateName.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("id", num(cate, "id")).putExtra("cateName", cate.get("cateName").getAsString()));
		add.findViewById(R.id.iv_tj).performClick();
		waitFor(add::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addReloadsTheShownTabAndPagingStartsAgain() {
		open();
		List<String> on = names(seeded(1));
		// Loading page two first lets the test show that the add resets paging: the list falls
		// back to ten rows.
		drag(false);
		add("旺仔牛奶");
		waitFor(() -> shown().size() == 10 && shown().get(0).equals("旺仔牛奶"));
		drag(false);
		// After the next pull up, the full list is the new good followed by every seeded on-sale
		// good.
		on.add(0, "旺仔牛奶");
		assertEquals(on, shown());

		tab(R.id.rb_good_yxj, seeded(0).size());
		add("旺仔小馒头");
		waitFor(() -> lv.getCount() == seeded(0).size() + 1);
		// Adding while the off-sale tab is shown reloads that tab. The new good is not in it, and
		// the tab keeps only the seeded off-sale goods.
		assertEquals(names(seeded(0)), shown());
	}

	@Test
	public void addWithAMissingFieldToastsAndSendsNothing() {
		open();
		gm.findViewById(R.id.bt_add_goods).performClick();
		GoodsAddActivity add = next(gm, GoodsAddActivity.class);
		// The count taken before the taps lets the test check that exactly three toasts follow
		// from the three taps.
		int toasts = ShadowToast.shownToastCount();
		add.findViewById(R.id.iv_tj).performClick();
		assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());
		type(add, R.id.add_title, "旺仔牛奶");
		add.findViewById(R.id.iv_tj).performClick();
		assertEquals("请输入商品价格", ShadowToast.getTextOfLatestToast());
		type(add, R.id.add_price, "4.5");
		add.findViewById(R.id.iv_tj).performClick();
		// Stock is still empty, yet this tap asks for the category, so an empty stock is not what
		// stops it.
		assertEquals("请选择商品分类", ShadowToast.getTextOfLatestToast());

		// A reload shows the same first page as the seeds, so nothing was added.
		drag(true);
		assertEquals(names(seeded(1).subList(0, 10)), shown());
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertFalse(add.isFinishing());
		// No screen was started by the failed taps.
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
