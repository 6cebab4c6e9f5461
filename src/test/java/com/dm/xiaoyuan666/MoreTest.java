/*
 * Checks the 我的 tab of the main screen and the screens it leads to. myTab clicks the third tab and
 * waits for its logout button. The tests then check the menu rows and what each one opens, the
 * notification switch as kept by JPush, the help and about web pages, logging out, and that the
 * tab's activity follows the main screen through pause, resume and destroy.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.jpush.android.api.JPushInterface;

public class MoreTest extends AppTest {

	/** Taps the main screen's 我的 tab and returns the screen, which then shows that tab's page. */
	private static View myTab(MainActivity main) {
		TabWidget tabs = ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget();
		// Index 2 is checked by its title first, so a reordered tab bar fails here instead of
		// clicking the wrong tab.
		assertEquals("我的", text(tabs.getChildTabViewAt(2), R.id.tv_title));
		tabs.getChildTabViewAt(2).performClick();
		waitFor(() -> find(main.getWindow().getDecorView(), R.id.bt_tcdl) != null);
		return main.getWindow().getDecorView();
	}

	@Test
	public void myTabListsTheMenuAndEachRowOpensItsScreen() {
		MainActivity main = signIn();
		ListView list = find(myTab(main), R.id.more_list);
		// The three arrays run in parallel: row i must show texts[i] and icons[i], and open
		// screens[i].
		String[] texts = {"账号设置", "通知消息", "使用帮助", "关于我们"};
		int[] icons = {R.drawable.my_account, R.drawable.tz, R.drawable.my_help, R.drawable.my_about};
		Class<?>[] screens = {MyCountActivity.class, NotificationMsgActivity.class, HelpActivity.class, AboutActivity.class};
		assertEquals(texts.length, list.getAdapter().getCount());
		for (int i = 0; i < texts.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.textview)).getText().toString());
			// The icon is compared by the drawable resource it was created from.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// start from its own row.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void notificationSwitchIsKeptByThePushService() {
		signIn();
		NotificationMsgActivity msg = start(NotificationMsgActivity.class, null);
		CheckBox box = msg.findViewById(R.id.checkbox_sound);
		assertTrue(box.isChecked());
		// The switch starts checked. Unchecking it must stop push.
		box.performClick();
		assertTrue(JPushInterface.isPushStopped(msg));
		msg.findViewById(R.id.bt_back).performClick();
		assertTrue(msg.isFinishing());

		NotificationMsgActivity again = start(NotificationMsgActivity.class, null);
		CheckBox box2 = again.findViewById(R.id.checkbox_sound);
		// A new screen reads the stopped state and shows the box unchecked. Checking it resumes
		// push, and a third screen shows it checked again.
		assertFalse(box2.isChecked());
		box2.performClick();
		assertFalse(JPushInterface.isPushStopped(again));
		assertTrue(((CheckBox) start(NotificationMsgActivity.class, null).findViewById(R.id.checkbox_sound)).isChecked());
	}

	/** Checks the screen's web view loaded the path, the stand-in server serves it as a page titled like the screen, and back closes it. */
	private static void page(Activity screen, int webView, String path, int title) throws IOException {
		// The web view's last loaded URL is fetched again over HTTP to check what the server
		// returns for it.
		URL url = new URL(shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl());
		assertEquals(path, url.getPath());
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		try (InputStream in = c.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The html is passed as the failure message, so a wrong page gets printed.
			assertTrue(html, html.contains("<title>" + screen.getString(title) + "</title>"));
		}
		screen.findViewById(R.id.bt_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void helpAndAboutLoadTheServedPages() throws IOException {
		signIn();
		// Each screen must load its own path and show a page whose title matches the screen's
		// title string.
		page(start(HelpActivity.class, null), R.id.wv_help, "/index.php/Home/Index/merchant", R.string.title_activity_help);
		page(start(AboutActivity.class, null), R.id.wv_about, "/index.php/Home/Index/about", R.string.title_activity_about);
	}

	@Test
	public void logoutClearsTheSignInAndShowsTheForm() {
		MainActivity main = signIn();
		find(myTab(main), R.id.bt_tcdl).performClick();
		// Logging out finishes the main screen and starts the login screen with its form.
		assertTrue(main.isFinishing());
		assertNotNull(next(main, LoginActivity.class).findViewById(R.id.btn_login));
		// Both the USER and the Token preferences must be empty.
		assertTrue(main.getSharedPreferences("USER", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(main.getSharedPreferences("Token", Context.MODE_PRIVATE).getAll().isEmpty());
		// the next start shows the form again
		assertNotNull(start(LoginActivity.class, null).findViewById(R.id.btn_login));

		// started alone, the screen closes itself
		signIn();
		// Started on its own rather than as a tab, MoreActivity also finishes itself on logout and
		// opens the form.
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.id.bt_tcdl).performClick();
		assertTrue(more.isFinishing());
		assertNotNull(next(more, LoginActivity.class).findViewById(R.id.btn_login));
	}

	@Test
	public void tabScreensAreResumedPausedAndDestroyedWithTheMainScreen() {
		LoginActivity login = tryLogin("merchant", "123456");
		waitFor(login::isFinishing);
		// Built with an ActivityController so the test can pause, resume and destroy the main
		// screen by hand.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		View page = myTab(main.get());
		// The tab's activity is taken as the context of its logout button, and home's activity as
		// the context of the fk view in the view pager.
		Activity tab = (Activity) find(((TabHost) main.get().findViewById(R.id.tabhost)).getCurrentView(), R.id.bt_tcdl).getContext();
		Activity home = (Activity) find(main.get().findViewById(R.id.viewpager), R.id.fk).getContext();
		assertTrue(tab.isResumed());
		main.pause();
		assertFalse(tab.isResumed());
		main.resume();
		assertTrue(tab.isResumed());
		// logging out closes the main screen, and the screens of its tabs and pages go with it
		find(page, R.id.bt_tcdl).performClick();
		// Drives the main screen to destroyed. Both child activities must be destroyed along with
		// it.
		main.pause().stop().destroy();
		assertTrue(tab.isDestroyed() && home.isDestroyed());
	}
}
