/*
 * Checks the statistics screen, a visitors tab and a trades tab, each with a period choice,
 * totals, a seven-point line chart and, on trades, a best-seller ranking. Expected figures are
 * recomputed from the seed records of shop 1, visits for the visitor tab and orders with status 1
 * to 4 for trades, and bucketed by parts into seven parts of the period. Tabs are fragments added
 * to the data_fragment container when first shown, so tab waits for the child to exist; switching
 * tabs hides the other one. The last two tests check that a quick second period switch leaves only
 * its figures and that Volley dispatcher threads do not grow with switches and fall back when the
 * screen is destroyed.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StatsTest extends AppTest {

	/** Opens the statistics from the home screen's 数据统计 entry. */
	private static DataAnalysisActivity openStats() {
		MainActivity main = signIn();
		find(main.findViewById(R.id.viewpager), R.id.ll_sjtj).performClick();
		return next(main, DataAnalysisActivity.class);
	}

	/** The view of tab i (0 visitors, 1 trades), once its fragment has been added to the container. */
	private static View tab(DataAnalysisActivity stats, int i) {
		ViewGroup container = stats.findViewById(R.id.data_fragment);
		waitFor(() -> container.getChildCount() > i);
		return container.getChildAt(i);
	}

	private static List<JsonObject> visits(int n) {
		// daysAgo below n, so n 7 covers today (0) through six days ago.
		return seed("visits", v -> num(v, "shopId") == 1 && num(v, "daysAgo") < n);
	}

	private static List<JsonObject> paid(int n) {
		// Orders with status 1 to 4 inclusive count as paid.
		return seed("orders", o -> num(o, "shopId") == 1 && num(o, "daysAgo") < n && num(o, "status") >= 1 && num(o, "status") <= 4);
	}

	/** Sums of value over the records, per seventh of the n days: the last part ends today, a day d days ago is in part 6 - 7d/n. */
	private static double[] parts(List<JsonObject> records, int n, ToDoubleFunction<JsonObject> value) {
		double[] sums = new double[7];
		for (JsonObject r : records) {
			// Integer division. For n 30: d 0 goes to part 6, d 4 to 6 since 28/30 is 0, d 5 to 5
			// since 35/30 is 1, d 29 to 0 since 203/30 is 6; for n 7 each day is its own part, 6 -
			// d. daysAgo must stay below n to keep the index within 0 to 6.
			sums[6 - 7 * num(r, "daysAgo") / n] += value.applyAsDouble(r);
		}
		return sums;
	}

	private static double sum(double[] parts) {
		return Arrays.stream(parts).sum();
	}

	/** The chart row: x labels from the period's first to its last day, the given lines, y axis capped at their maximum. */
	private static void assertChart(View tab, int listId, int n, double[]... lines) {
		ListView lv = find(tab, listId);
		assertEquals(1, lv.getAdapter().getCount());
		LineChart chart = find(lv.getAdapter().getView(0, null, lv), R.id.chart);
		LineData data = chart.getData();
		// Seven x labels: the date n - 1 days ago, five blanks, then today.
		assertEquals(Arrays.asList(LocalDate.now().minusDays(n - 1).toString(), "", "", "", "", "", LocalDate.now().toString()),
				data.getXVals());
		assertEquals(lines.length, data.getDataSets().size());
		double max = 0;
		for (int s = 0; s < lines.length; s++) {
			for (int k = 0; k < 7; k++) {
				// Each point is compared with the rounded part sum, and the left axis maximum must
				// equal the largest rounded value over all lines.
				assertEquals(Math.round(lines[s][k]), data.getDataSets().get(s).getYVals().get(k).getVal(), 0);
				max = Math.max(max, Math.round(lines[s][k]));
			}
		}
		assertEquals(max, chart.getAxisLeft().getAxisMaxValue(), 0);
	}

	private static void assertVisitors(View tab, int n) {
		double[] visitors = parts(visits(n), n, v -> num(v, "visitors")), pv = parts(visits(n), n, v -> num(v, "pv"));
		// Totals are shown as whole numbers, hence the cast to long.
		assertEquals(String.valueOf((long) sum(visitors)), text(tab, R.id.all_vistor));
		assertEquals(String.valueOf((long) sum(pv)), text(tab, R.id.all_pv));
		assertChart(tab, R.id.lv_visitor, n, visitors, pv);
	}

	private static String money(int n) {
		// Locale.ROOT keeps a point as the decimal mark whatever the default locale.
		return String.format(Locale.ROOT, "%.2f", sum(parts(paid(n), n, o -> o.get("totalPrice").getAsDouble())));
	}

	/** Totals (money, orders), chart and the first rows of the ranking over the paid orders of the last n days. */
	private static void assertTrades(View tab, int n, int rankRows) {
		double[] money = parts(paid(n), n, o -> o.get("totalPrice").getAsDouble()), orders = parts(paid(n), n, o -> 1);
		assertEquals(money(n), text(tab, R.id.all_pay));
		assertEquals(String.valueOf(paid(n).size()), text(tab, R.id.all_receipt));
		assertChart(tab, R.id.lv, n, money, orders);

		assertEquals(n + "天销量排行榜", text(tab, R.id.tv_xiaol));
		Map<Integer, Integer> units = new TreeMap<>();
		for (JsonObject o : paid(n)) {
			for (JsonElement e : o.getAsJsonArray("info")) {
				// Units sold per product across every paid order's info entries; the TreeMap keeps
				// product ids in ascending order.
				units.merge(num(e.getAsJsonObject(), "productId"), num(e.getAsJsonObject(), "number"), Integer::sum);
			}
		}
		// best first; equal counts in id order
		List<Map.Entry<Integer, Integer>> best = new ArrayList<>(units.entrySet());
		// List.sort is stable, so after this descending sort equal counts stay in ascending id
		// order.
		best.sort((a, b) -> b.getValue() - a.getValue());
		ListView lv = find(tab, R.id.lv_sale_top);
		assertTrue(lv.getAdapter().getCount() >= rankRows);
		for (int i = 0; i < rankRows; i++) {
			int id = best.get(i).getKey();
			View row = lv.getAdapter().getView(i, null, lv);
			// Row i shows its rank as i + 1 followed by ". ", the product name from the seed
			// goods, and the unit count.
			assertEquals((i + 1) + ". ", text(row, R.id.sort));
			assertEquals(seed("goods", g -> num(g, "id") == id).get(0).get("productName").getAsString(), text(row, R.id.tv_product_name));
			assertEquals(best.get(i).getValue() + "单", text(row, R.id.tv_number));
		}
	}

	@Test
	public void visitorTabShowsTheLastSevenDays() {
		DataAnalysisActivity stats = openStats();
		View visitors = tab(stats, 0);
		waitText(visitors, R.id.all_vistor);
		assertVisitors(visitors, 7);
	}

	@Test
	public void tradeTabShowsTheLastSevenDaysAndOpensTheOrders() {
		DataAnalysisActivity stats = openStats();
		stats.findViewById(R.id.data_btn2).performClick();
		View trades = tab(stats, 1);
		waitText(trades, R.id.all_pay);
		// Showing the trades tab hides the visitors tab with GONE.
		assertEquals(View.GONE, tab(stats, 0).getVisibility());
		// ten goods sold in these seven days
		assertTrades(trades, 7, 10);
		assertEquals(10, ((ListView) find(trades, R.id.lv_sale_top)).getAdapter().getCount());

		find(trades, R.id.rl_ddgl).performClick();
		next(stats, TradesManagementActivity.class);
	}

	@Test
	public void periodSwitchReloadsAndEachTabKeepsItsPeriod() {
		DataAnalysisActivity stats = openStats();
		View visitors = tab(stats, 0);
		waitText(visitors, R.id.all_vistor);
		find(visitors, R.id.rb_data_mouth).performClick();
		String month = String.valueOf((long) sum(parts(visits(30), 30, v -> num(v, "visitors"))));
		// Waiting on the month total means the 30-day reply has replaced the weekly figures.
		waitFor(() -> text(visitors, R.id.all_vistor).equals(month));
		assertVisitors(visitors, 30);

		stats.findViewById(R.id.data_btn2).performClick();
		View trades = tab(stats, 1);
		waitText(trades, R.id.all_pay);
		find(trades, R.id.rb_data_jd).performClick();
		waitFor(() -> text(trades, R.id.all_pay).equals(money(90)));
		// Over 90 days only the first three ranking rows are compared.
		assertTrades(trades, 90, 3);

		// back and forth: each tab still shows its own period
		stats.findViewById(R.id.data_btn1).performClick();
		waitFor(() -> visitors.getVisibility() == View.VISIBLE && trades.getVisibility() == View.GONE);
		// The visitors tab still has its month button checked and its 30-day figures after the
		// round trip.
		assertTrue(((CompoundButton) find(visitors, R.id.rb_data_mouth)).isChecked());
		assertVisitors(visitors, 30);
		stats.findViewById(R.id.data_btn2).performClick();
		waitFor(() -> trades.getVisibility() == View.VISIBLE);
		assertTrades(trades, 90, 3);
	}

	@Test
	public void aQuickSecondPeriodSwitchShowsOnlyTheLastPeriod() {
		DataAnalysisActivity stats = openStats();
		stats.findViewById(R.id.data_btn2).performClick();
		View trades = tab(stats, 1);
		waitText(trades, R.id.all_pay);
		find(trades, R.id.rb_data_mouth).performClick();
		find(trades, R.id.rb_data_zhou).performClick();
		// Month then week are clicked back to back; the chart list filling means at least one
		// reply is in.
		waitFor(() -> ((ListView) find(trades, R.id.lv)).getAdapter().getCount() > 0);
		// both replies are in well before this
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		// After the extra 1.5 s the week figures still show, so a month reply arriving later did
		// not overwrite them.
		assertTrades(trades, 7, 10);
	}

	private static long dispatchers() {
		// Only live dispatcher threads are counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	@Test
	public void periodSwitchesAddNoRequestThreadsAndLeavingEndsThem() {
		MainActivity main = signIn();
		long before = dispatchers();
		find(main.findViewById(R.id.viewpager), R.id.ll_sjtj).performClick();
		// Built through an ActivityController rather than start, so the screen can be paused,
		// stopped and destroyed at the end.
		ActivityController<DataAnalysisActivity> c = Robolectric.buildActivity(DataAnalysisActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		View visitors = tab(c.get(), 0);
		waitText(visitors, R.id.all_vistor);
		c.get().findViewById(R.id.data_btn2).performClick();
		View trades = tab(c.get(), 1);
		waitText(trades, R.id.all_pay);
		// The count with both tabs loaded; later period and tab switches must not change it.
		long open = dispatchers();
		find(trades, R.id.rb_data_jd).performClick();
		waitFor(() -> text(trades, R.id.all_pay).equals(money(90)));
		find(trades, R.id.rb_data_zhou).performClick();
		waitFor(() -> text(trades, R.id.all_pay).equals(money(7)));
		c.get().findViewById(R.id.data_btn1).performClick();
		find(visitors, R.id.rb_data_mouth).performClick();
		waitFor(() -> text(visitors, R.id.all_vistor).equals(String.valueOf((long) sum(parts(visits(30), 30, v -> num(v, "visitors"))))));
		assertEquals(open, dispatchers());
		c.pause().stop().destroy();
		// Destroying the screen ends its dispatchers, bringing the count back to what it was
		// before the screen opened.
		waitFor(() -> dispatchers() == before);
	}
}
