/*
 * Robolectric tests of the customer tab and the add-customer screen against a freshly seeded
 * server per test. They cover sorting with letter headers, the SideBar index, opening a RongIM
 * private chat, the RongIM user-info provider, searching buyers and adding one, plus the empty,
 * duplicate and error cases. Rows are read by calling the adapter's getView directly, so every row
 * can be checked, not just those laid out. Some tests hold or watch AsyncTask.SERIAL_EXECUTOR,
 * relying on background tasks running one at a time, to control when the list loads or to know
 * that earlier searches are done.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dm.xiaoyuan666.view.SideBar;
import com.google.gson.JsonObject;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class CustomerTest extends AppTest {

	/**
	 * The seeded user with this id; get(0) throws if there is none.
	 */
	static JsonObject user(int id) {
		return seed("users", u -> num(u, "id") == id).get(0);
	}

	static String nick(int id) {
		return user(id).get("nickname").getAsString();
	}

	/** Waits for the customer list below root and returns it. */
	static ListView customers(View root) {
		// A ListView can exist before its data arrives; a non-null adapter marks the finished
		// load.
		waitFor(() -> find(root, R.id.lv_customer) != null
				&& ((ListView) find(root, R.id.lv_customer)).getAdapter() != null);
		return find(root, R.id.lv_customer);
	}

	/** Each row as "header|title", header empty where it is hidden. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing no recycled view builds every row fresh, including its header's visibility,
			// whether or not it is on screen.
			View row = list.getAdapter().getView(i, null, list);
			View header = row.findViewById(R.id.catalog);
			// Gives "A|nick" under a shown header and "|nick" where the header is hidden.
			rows.add((header.getVisibility() == View.VISIBLE ? text(row, R.id.catalog) : "") + "|" + text(row, R.id.title));
		}
		return rows;
	}

	static AddFriendActivity search(AddFriendActivity add, String keyword) {
		type(add, R.id.et_serach, keyword);
		add.findViewById(R.id.bt_sousuo).performClick();
		return add;
	}

	static void tapAdd(ListView list, int position) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.btAddFriend).performClick();
	}

	/** Glide has put the loaded picture in place of the placeholder. */
	static boolean loaded(ImageView image) {
		// Checks that layer 1 of the TransitionDrawable in the view is a GlideDrawable, which
		// tells a loaded picture from the placeholder.
		return image.getDrawable() instanceof TransitionDrawable
				&& ((TransitionDrawable) image.getDrawable()).getDrawable(1) instanceof GlideDrawable;
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one has been closed, so a wait on
		// the title keeps polling.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void customerTabListsChatsAndAddsACustomer() throws Exception {
		MainActivity main = signIn();
		View tabs = main.getWindow().getDecorView();
		ListView list = customers(tabs);
		// the seeded customers, sorted by the pinyin initial of their nicknames
		assertEquals("[1,2,3,4,5]", seed("merchants", m -> num(m, "id") == 1).get(0).get("customers").toString());
		assertEquals(Arrays.asList("A|" + nick(4), "L|" + nick(2), "W|" + nick(3), "X|" + nick(5), "Z|" + nick(1)),
				rows(list));

		// With checkActivities on, starting an intent that resolves to no declared activity fails,
		// so the chat intent must resolve.
		shadowOf(main.getApplication()).checkActivities(true);
		// Row 1 is buyer 2, so the chat must target "u2" and be titled with that buyer's name.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		Uri uri = chat.getData();
		assertEquals("rong://com.dm.xiaoyuan666/conversation/private", uri.buildUpon().clearQuery().toString());
		assertEquals("u2", uri.getQueryParameter("targetId"));
		assertEquals(user(2).get("name").getAsString(), uri.getQueryParameter("title"));
		// Users reach RongIM under "u" plus their id, carrying name and icon.
		UserInfo info = RongIM.getUserInfoProvider().getUserInfo("u5");
		assertEquals(user(5).get("name").getAsString(), info.getName());
		assertEquals(user(5).get("icon").getAsString(), info.getPortraitUri().toString());

		find(tabs, R.id.bt_add).performClick();
		// Searching "9527" must find exactly one buyer, user 6.
		AddFriendActivity add = search(next(main, AddFriendActivity.class), "9527");
		ListView found = add.findViewById(R.id.id_addfriend_listview);
		waitFor(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(user(6).get("name").getAsString(), text(row, R.id.tvFriendName));
		// the buyer's picture replaces the placeholder once loaded
		waitFor(() -> found.getChildCount() == 1 && loaded((ImageView) found.getChildAt(0).findViewById(R.id.ivFriendIcon)));
		tapAdd(found, 0);
		waitFor(add::isFinishing);
		// A successful add must close the search screen and show a dialog titled with the success
		// text.
		waitFor(() -> "好友添加成功".equals(dialogTitle()));

		// the buyer is now a customer: a fresh list has them last, under #
		List<String> again = rows(customers(start(ConversationListActivity.class, null).getWindow().getDecorView()));
		// Buyer 6 sorts after the five others under "#", as PinyinComparator places "#" entries
		// last.
		assertEquals(6, again.size());
		assertEquals("#|" + nick(6), again.get(5));
	}

	@Test
	public void sortHeadersAndLetterIndex() throws Exception {
		signIn();
		// Code 1036 links buyers 8, 7 and 6 to merchant 1 through the server, before the list
		// opens.
		for (int id : new int[] { 8, 7, 6 }) {
			assertEquals(1, post(1036, "{\"merchantId\":\"1\",\"userId\":\"" + id + "\"}").get("resCode").getAsInt());
		}
		ConversationListActivity screen = start(ConversationListActivity.class, null);
		View root = screen.getWindow().getDecorView();
		ListView list = customers(root);
		// a header only where the letter changes; names without a letter last under #
		assertEquals(Arrays.asList("A|" + nick(4), "|" + nick(8), "B|" + nick(7), "L|" + nick(2), "W|" + nick(3),
				"X|" + nick(5), "Z|" + nick(1), "#|" + nick(6)), rows(list));

		// sidrbar is the letter index and dialog the text view it shows the touched letter in.
		SideBar bar = find(root, R.id.sidrbar);
		View shown = find(root, R.id.dialog);
		waitFor(() -> bar.getHeight() > 0 && list.getChildCount() > 0);
		// Before the jump the first Z row, position 6, is below the visible rows.
		assertTrue(list.getLastVisiblePosition() < 6);
		touch(bar, MotionEvent.ACTION_DOWN, "Z");
		assertEquals("Z", text(root, R.id.dialog));
		assertEquals(View.VISIBLE, shown.getVisibility());
		// the list jumps to the first customer under Z
		waitFor(() -> list.getSelectedItemPosition() == 6 && list.getFirstVisiblePosition() > 0);
		assertTrue(list.getLastVisiblePosition() >= 6);
		// a letter without customers is shown but keeps the place; letting go hides it
		touch(bar, MotionEvent.ACTION_MOVE, "C");
		assertEquals("C", text(root, R.id.dialog));
		touch(bar, MotionEvent.ACTION_UP, "C");
		assertEquals(View.INVISIBLE, shown.getVisibility());
		// After the looper settles the selection is still 6, so touching C, which has no
		// customers, moved nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, list.getSelectedItemPosition());
	}

	@Test
	public void letterTouchedBeforeTheListLoadsKeepsTheScreen() {
		signIn();
		// an earlier background task still runs: the customer list waits behind it
		CountDownLatch hold = new CountDownLatch(1);
		// This task blocks the serial executor, so the list's AsyncTask cannot run until the latch
		// opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			View root = start(ConversationListActivity.class, null).getWindow().getDecorView();
			SideBar bar = find(root, R.id.sidrbar);
			waitFor(() -> bar.getHeight() > 0);
			// A letter touched before the list has an adapter must still show, without the screen
			// failing.
			touch(bar, MotionEvent.ACTION_DOWN, "L");
			assertEquals("L", text(root, R.id.dialog));
			touch(bar, MotionEvent.ACTION_UP, "L");
			hold.countDown();
			// Once released, the load must still finish with all five seeded customers.
			assertEquals(5, customers(root).getAdapter().getCount());
		} finally {
			// Counting down again in finally frees the executor even when an assertion fails, so
			// later tests are not blocked behind it.
			hold.countDown();
		}
	}

	@Test
	public void customerWithoutPictureLeavesTheOthersFound() throws Exception {
		// the server starts from a seed where buyer 4, first in the sorted list, has no picture
		Path dir = Files.createTempDirectory("stubs");
		// The server is started from this directory, so it needs its key store alongside the
		// edited seed.
		Files.copy(Paths.get("stubs/server.p12"), dir.resolve("server.p12"));
		String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8);
		// Removing that icon field leaves user 4 without a picture in this server's data.
		Files.write(dir.resolve("seed.json"), seed.replace("\"icon\":\"http://www.campus-shop.example/img/user4.png\",", "")
				.getBytes(StandardCharsets.UTF_8));
		// The per-test server is stopped and replaced; the @After method then stops the new one.
		server.stop();
		System.setProperty("stubs.dir", dir.toString());
		try {
			server = StubServer.start();
		} finally {
			// Clearing the property keeps later starts from reading this temporary directory.
			System.clearProperty("stubs.dir");
			Files.delete(dir.resolve("seed.json")); // read at the start
			Files.delete(dir.resolve("server.p12"));
			Files.delete(dir);
		}
		// A customer with no picture must not stop the list from loading all five.
		assertEquals(5, customers(signIn().getWindow().getDecorView()).getAdapter().getCount());
		UserInfo five = RongIM.getUserInfoProvider().getUserInfo("u5");
		assertEquals(user(5).get("icon").getAsString(), five.getPortraitUri().toString());
		UserInfo four = RongIM.getUserInfoProvider().getUserInfo("u4");
		assertEquals(user(4).get("name").getAsString(), four.getName());
		// User 4 keeps a name but gets a null portrait, while user 5's portrait is still its icon.
		assertNull(four.getPortraitUri());
	}

	/**
	 * Aims at the middle of the letter's slice: on a 540-pixel bar, "Z" at index 25 gives y = 25.5
	 * × 540 / 27 = 510, which SideBar maps back to 25.
	 */
	static void touch(SideBar bar, int action, String letter) {
		int index = Arrays.asList(SideBar.letters).indexOf(letter);
		float y = (index + 0.5f) * bar.getHeight() / SideBar.letters.length;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
	}

	@Test
	public void merchantWithoutCustomersSeesTheHint() throws Exception {
		// Any seeded school and shop category will do for registering a new shop through code
		// 1021.
		int school = num(seed("schools", s -> true).get(0), "id");
		int cate = num(seed("shopCates", c -> true).get(0), "id");
		assertEquals(1, post(1021, "{\"name\":\"newshop\",\"password\":\"pw1\",\"school\":\"" + school
				+ "\",\"cateId\":\"" + cate + "\"}").get("resCode").getAsInt());
		View tabs = signIn("newshop", "pw1").getWindow().getDecorView();
		// A merchant with no customers must see the hint, the letter bar hidden and the list left
		// without an adapter.
		assertEquals("暂时没有客户，可点击右上角添加", waitText(tabs, R.id.no_customer));
		assertEquals(View.INVISIBLE, find(tabs, R.id.sidrbar).getVisibility());
		assertNull(((ListView) find(tabs, R.id.lv_customer)).getAdapter());
	}

	@Test
	public void searchMissShowsTheServersMessage() throws Exception {
		signIn();
		AddFriendActivity add = search(start(AddFriendActivity.class, null), "li");
		ListView found = add.findViewById(R.id.id_addfriend_listview);
		waitFor(() -> found.getAdapter() != null);
		// "li" matches at least one buyer, so the list has rows before the search that misses.
		assertTrue(found.getAdapter().getCount() > 0);
		// a second search that matches nobody clears the earlier rows
		search(add, "nobody");
		// The expected text is whatever the server answers to code 1037 for this keyword.
		String message = post(1037, "{\"keyword\":\"nobody\"}").get("resMsg").getAsString();
		assertEquals(message, waitText(add.getWindow().getDecorView(), R.id.id_no_friend_tv));
		assertEquals(View.VISIBLE, add.findViewById(R.id.id_no_friend_tv).getVisibility());
		// After the looper idles, the old rows must be gone from both the adapter and the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, found.getAdapter().getCount());
		assertEquals(0, found.getChildCount());
	}

	@Test
	public void searchTappedTwiceListsEachMatchOnce() {
		signIn();
		// Two searches for the same keyword are started back to back.
		AddFriendActivity add = search(search(start(AddFriendActivity.class, null), "9527"), "9527");
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true)); // runs once both searches have answered
		waitFor(done::get);
		ListView found = add.findViewById(R.id.id_addfriend_listview);
		waitFor(() -> found.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		// The one match must be listed once, not once per search.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(1, found.getChildCount());
	}

	@Test
	public void addingACustomerTwiceShowsTheServersMessage() throws Exception {
		signIn();
		// buyer 2 is one of the seeded customers already
		AddFriendActivity add = search(start(AddFriendActivity.class, null), user(2).get("name").getAsString());
		ListView found = add.findViewById(R.id.id_addfriend_listview);
		waitFor(() -> found.getAdapter() != null);
		tapAdd(found, 0);
		// Posting 1036 again gets the server's message for an existing customer; the screen must
		// show it as the dialog title and stay open with its list.
		String message = post(1036, "{\"merchantId\":\"1\",\"userId\":\"2\"}").get("resMsg").getAsString();
		waitFor(() -> message.equals(dialogTitle()));
		assertFalse(add.isFinishing());
		assertNotNull(found.getAdapter());
	}
}
