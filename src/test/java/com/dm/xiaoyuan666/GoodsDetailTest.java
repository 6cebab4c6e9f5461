/*
 * Drives the goods-detail screen under Robolectric and checks what it shows against the seed
 * records for goods, comments and users. open starts the screen for a good id and waits for the
 * name. assertShows then compares the header fields, the description rows and the recommendation
 * grid, which sits in the list's footer. commentRows switches the same list to the comment tab,
 * where the footer is gone and row 0 is a count header. The tests cover the first view, loading a
 * recommendation into the same screen, a stored reply, and a recommendation deleted on the server
 * while it is shown.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GoodsDetailTest extends AppTest {

	private GoodsDetailActivity open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class);
		// The good id goes in as a String extra named goodId. Waiting on the name view keeps the
		// assertions from reading a screen that has not been filled yet.
		GoodsDetailActivity detail = start(GoodsDetailActivity.class, intent.putExtra("goodId", String.valueOf(id)));
		waitText(detail.getWindow().getDecorView(), R.id.tv_good_name);
		return detail;
	}

	private static JsonObject good(int id) {
		// get(0) throws when no seeded good has that id, so an unknown id fails the test here.
		return seed("goods", g -> num(g, "id") == id).get(0);
	}

	/** The other on-sale recommended goods of the good's shop, in seed order. */
	private static List<JsonObject> recommended(int id) {
		int shop = num(good(id), "shopId");
		// Status 1 is on sale. The good itself is left out, so good 1's grid should list only its
		// shop's other recommended goods.
		return seed("goods", g -> num(g, "shopId") == shop && num(g, "id") != id && num(g, "status") == 1
				&& g.get("recommended").getAsBoolean());
	}

	private static List<JsonObject> comments(int id) {
		List<JsonObject> l = seed("comments", c -> num(c, "productId") == id);
		// Ascending daysAgo puts the newest comment first; comments 0, 3 and 1 days old come out
		// in the order 0, 1, 3.
		l.sort(Comparator.comparingInt(c -> num(c, "daysAgo")));
		return l;
	}

	private static ListView list(GoodsDetailActivity detail) {
		return detail.findViewById(R.id.lv_good);
	}

	/** The recommendation grid: the list's footer. */
	private static GridView grid(GoodsDetailActivity detail) {
		ListView lv = list(detail);
		// On the detail tab the grid is the single footer, so the adapter's last position is that
		// footer view.
		assertEquals(1, lv.getFooterViewsCount());
		return find(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.gv_recommend);
	}

	private static List<String> cells(GridView gv, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			l.add(text(gv.getAdapter().getView(i, null, gv), id));
		}
		return l;
	}

	private static void assertShows(GoodsDetailActivity detail, int id) {
		JsonObject g = good(id);
		View root = detail.getWindow().getDecorView();
		assertEquals(g.get("productName").getAsString(), text(root, R.id.tv_good_name));
		// the app's JSON prints a whole price without ".0"
		assertEquals("￥" + g.get("price").getAsBigDecimal().stripTrailingZeros().toPlainString(), text(root, R.id.tv_price));
		assertEquals("销量:" + num(g, "sales") + "件", text(root, R.id.tv_sale));
		assertEquals("库存:" + num(g, "repertory") + "件", text(root, R.id.tv_repertory));
		ListView lv = list(detail);
		List<String> rows = new ArrayList<>(), depict = new ArrayList<>();
		// The loop stops before the last position, which holds the footer grid, so rows gets only
		// the description lines, in order.
		for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {
			rows.add(text(lv.getAdapter().getView(i, null, lv), R.id.txt_good_describe));
		}
		// Each depict entry is an object whose own depict field holds the line's text.
		g.getAsJsonArray("depict").forEach(d -> depict.add(d.getAsJsonObject().get("depict").getAsString()));
		assertEquals(depict, rows);
		List<String> names = new ArrayList<>();
		recommended(id).forEach(r -> names.add(r.get("productName").getAsString()));
		assertEquals(names, cells(grid(detail), R.id.tv_main));
	}

	/** Switches to the comment tab and returns the list's rows: the count header, then the comments. */
	private static List<View> commentRows(GoodsDetailActivity detail) {
		detail.findViewById(R.id.rb_good_comment).performClick();
		ListView lv = list(detail);
		// After the tab switch the footer is gone, so every adapter position is a real row and the
		// loop takes them all.
		assertEquals(0, lv.getFooterViewsCount());
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			rows.add(lv.getAdapter().getView(i, null, lv));
		}
		return rows;
	}

	@Test
	public void goodShowsDetailsRecommendationsAndComments() {
		signIn();
		GoodsDetailActivity detail = open(1);
		assertShows(detail, 1);
		ImageView icon = detail.findViewById(R.id.iv_icon);
		// Only the icon's presence is checked, after waiting for a drawable to be set.
		waitFor(() -> icon.getDrawable() != null);
		GridView gv = grid(detail);
		List<JsonObject> rec = recommended(1);
		for (int i = 0; i < rec.size(); i++) {
			View cell = gv.getAdapter().getView(i, null, gv);
			assertEquals(num(rec.get(i), "commentNum") + "人评价", text(cell, R.id.tv_recommend));
			// A delta of 0 means the rating must equal the seeded grade exactly.
			assertEquals(rec.get(i).get("grade").getAsFloat(), ((RatingBar) find(cell, R.id.rating)).getRating(), 0);
		}

		List<View> rows = commentRows(detail);
		List<JsonObject> cs = comments(1);
		// There is one more row than there are comments, because row 0 is the count and grade
		// header.
		assertEquals(cs.size() + 1, rows.size());
		assertEquals(num(good(1), "commentNum") + "人评价", text(rows.get(0), R.id.tv_pj));
		assertEquals(good(1).get("grade").getAsFloat(), ((RatingBar) find(rows.get(0), R.id.rating)).getRating(), 0);
		for (int i = 0; i < cs.size(); i++) {
			JsonObject c = cs.get(i), user = seed("users", u -> num(u, "id") == num(c, "userId")).get(0);
			View row = rows.get(i + 1);
			String reply = c.get("replyContent").getAsString();
			assertEquals(user.get("name").getAsString(), text(row, R.id.txt_name));
			assertEquals(c.get("centent").getAsString(), text(row, R.id.txt_comment));
			// The seeds hold an age in days, so the expected date is today minus that age, in
			// LocalDate's ISO yyyy-MM-dd text.
			assertEquals(LocalDate.now().minusDays(num(c, "daysAgo")).toString(), text(row, R.id.txt_time));
			assertEquals(reply, text(row, R.id.txt_answer));
			// The shop avatar shows only next to a non-empty reply. An empty reply must hide it as
			// GONE.
			assertEquals(reply.isEmpty() ? View.GONE : View.VISIBLE, find(row, R.id.shop_image).getVisibility());
		}
	}

	@Test
	public void tappingARecommendationLoadsItIntoTheSameScreen() {
		signIn();
		GoodsDetailActivity detail = open(1);
		GridView gv = grid(detail);
		int id = num(recommended(1).get(0), "id");
		// The same activity instance, detail, is reused after the click, so the new good loads
		// into this screen.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		// Waiting for the new name means the reload is finished before assertShows reads every
		// field.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_good_name).equals(good(id).get("productName").getAsString()));
		assertShows(detail, id);
	}

	@Test
	public void replyIsStoredAndShownWhenTheGoodIsOpenedAgain() {
		signIn();
		GoodsDetailActivity detail = open(1);
		detail.findViewById(R.id.rb_good_comment).performClick();
		ListView lv = list(detail);
		List<JsonObject> cs = comments(1);
		// the first comment without a reply, tapped on screen
		int at = 0;
		// Finds the first comment with an empty reply. Good 1 needs at least one such comment, or
		// get runs past the end and throws.
		while (!cs.get(at).get("replyContent").getAsString().isEmpty()) {
			at++;
		}
		int index = at;
		// Rows are read here as laid-out children, not fresh adapter views, because the click and
		// the reply box act on the real row. Child index + 1 skips the header.
		waitFor(() -> lv.getChildCount() == cs.size() + 1);
		View row = lv.getChildAt(index + 1);
		assertEquals(cs.get(index).get("centent").getAsString(), text(row, R.id.txt_comment));
		row.performClick();
		// Advancing the main looper 200 ms lets delayed work posted by the click run before the
		// box is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		View box = find(row, R.id.rl_replay);
		assertEquals(View.VISIBLE, box.getVisibility());
		((TextView) find(row, R.id.et_replay)).setText("欢迎再来");
		find(row, R.id.bt_replay).performClick();
		waitForToast("回复成功");
		// After a successful reply the box is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, box.getVisibility());

		// Reopening good 1 loads the comments again, which shows the reply was stored and not only
		// kept on screen.
		List<View> rows = commentRows(open(1));
		for (int i = 0; i < cs.size(); i++) {
			String reply = i == index ? "欢迎再来" : cs.get(i).get("replyContent").getAsString();
			assertEquals(reply, text(rows.get(i + 1), R.id.txt_answer));
		}
		assertEquals(View.VISIBLE, find(rows.get(index + 1), R.id.shop_image).getVisibility());
	}

	@Test
	public void goodTheServerNoLongerKnowsShowsNoDataAndKeepsTheScreen() throws Exception {
		signIn();
		GoodsDetailActivity detail = open(1);
		// Kept so the test can show later that the failed load leaves the grid's adapter object in
		// place.
		Adapter cellsBefore = grid(detail).getAdapter();
		// the first recommendation is deleted elsewhere (code 1014) while this screen shows it
		int id = num(recommended(1).get(0), "id");
		// Posts code 1014 straight to the server, outside the app, with the product id as
		// URL-encoded JSON in a form body. The reply must contain resCode 1.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.shop.example/index.php/Api/Merchant/index.html").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("code=1014&json=" + URLEncoder.encode("{\"productId\":" + id + "}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"resCode\":1"));

		GridView gv = grid(detail);
		// The tapped cell now names a good the server no longer has.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		waitForToast("没有更多数据");
		assertShows(detail, 1);
		// The screen still shows good 1 and keeps the very same grid adapter instance.
		assertEquals(cellsBefore, grid(detail).getAdapter());
	}
}
