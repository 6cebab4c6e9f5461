/*
 * Checks signing the merchant in and what the login screen does on its next start. Several tests
 * start LoginActivity a second time to see whether it shows the form or goes straight to
 * MainActivity, which depends on what an earlier sign-in left saved. Also checked are: home's
 * figures for today against the seeded visits and orders, a wrong or empty password, password
 * changes made while the plain HTTP side is stopped, and a saved token the restarted server no
 * longer knows.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginTest extends AppTest {

	@Test
	public void merchantSignsInAndHomeShowsTodaysFigures() {
		MainActivity main = signIn();
		View home = main.getWindow().getDecorView();
		waitText(home, R.id.fk);
		assertEquals("小园零食铺", text(home, R.id.dp_nick));
		// today's visitors, and today's paid orders and their sum, from the seeds of shop 1
		int visitors = 0;
		// Visitors are summed over every shop-1 visit record from today, so several records add up
		// to one figure.
		for (JsonObject v : seed("visits", v -> num(v, "shopId") == 1 && num(v, "daysAgo") == 0)) {
			visitors += num(v, "visitors");
		}
		List<JsonObject> paid = seed("orders", o -> num(o, "shopId") == 1 && num(o, "daysAgo") == 0
				&& num(o, "status") >= 1 && num(o, "status") <= 4);
		double sum = 0;
		for (JsonObject o : paid) {
			sum += o.get("totalPrice").getAsDouble();
		}
		assertTrue(visitors > 0 && paid.size() > 0);
		assertEquals(String.valueOf(visitors), text(home, R.id.fk));
		assertEquals(String.valueOf(paid.size()), text(home, R.id.dd));
		// Locale.ROOT keeps the decimal point a dot whatever the default locale; sums of 12.5 and
		// 8 show as 20.50.
		assertEquals(String.format(Locale.ROOT, "%.2f", sum), text(home, R.id.xs));

		// the next start goes straight to the main screen
		LoginActivity again = start(LoginActivity.class, null);
		// No login button means the form was never inflated.
		assertNull(again.findViewById(R.id.btn_login));
		waitFor(again::isFinishing);
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysAndNextStartShowsTheForm() {
		LoginActivity login = tryLogin("merchant", "wrong");
		waitForToast("登录失败，用户名或密码错误");
		assertFalse(login.isFinishing());
		// A rejected password keeps the screen open and starts no other screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		LoginActivity again = start(LoginActivity.class, null);
		assertNotNull(again.findViewById(R.id.btn_login));
	}

	@Test
	public void emptyFieldSendsNothing() {
		LoginActivity login = tryLogin("merchant", "");
		// the only toast: no sign-in was started
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotNull(start(LoginActivity.class, null).findViewById(R.id.btn_login));
		assertFalse(login.isFinishing());
	}

	@Test
	public void passwordsTravelOnlyOverHttps() {
		signIn();
		// With plain HTTP stopped, the password change and the reset below must still finish, so
		// both have to work without it.
		server.stopHttp();
		UpdatePasswordActivity pass = start(UpdatePasswordActivity.class, null);
		type(pass, R.id.et_update_pass, "123456");
		type(pass, R.id.et_update_pass1, "654321");
		pass.findViewById(R.id.btn_save).performClick();
		waitFor(pass::isFinishing);
		ForgetPswActivity forget = start(ForgetPswActivity.class, null);
		type(forget, R.id.et_reg_user, "merchant");
		type(forget, R.id.et_reg_pass, "fresh99");
		forget.findViewById(R.id.btn_next).performClick();
		waitFor(forget::isFinishing);

		// Clearing the user preferences forces a real sign-in with the new password instead of a
		// saved session.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		tryLogin("merchant", "fresh99");
		waitFor(() -> ShadowToast.showedToast("登录成功"));
	}

	@Test
	public void rejectedSavedTokenShowsTheForm() {
		signIn();
		// the restarted server no longer knows the IM token saved at sign-in
		server.stop();
		// The field gets the new server so that later steps talk to it.
		server = StubServer.start();
		LoginActivity again = start(LoginActivity.class, null);
		waitFor(() -> again.findViewById(R.id.btn_login) != null);
		type(again, R.id.et_login_user, "merchant");
		type(again, R.id.et_login_pass, "123456");
		again.findViewById(R.id.btn_login).performClick();
		waitFor(again::isFinishing);
		// Signing in through the form still reaches the main screen.
		next(again, MainActivity.class);
	}
}
