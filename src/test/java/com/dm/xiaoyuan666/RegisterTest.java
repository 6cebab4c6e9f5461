/*
 * Drives merchant sign-up and password reset through Robolectric, starting each time from the
 * sign-in screen. The helpers chain into one path: openRegister follows the register link,
 * openShopForm fills account and password and moves on to the shop form, openSchools with
 * tapSchool and openCategories with pickCategory fill the two choice fields, and the tests then
 * press finish and check screens, toasts and whether the account can sign in. locateAt has to run
 * before openSchools, because without a last known location the school button starts nothing, as
 * noLocationFixOpensNothing checks. Expected schools and categories are computed from the seed
 * records rather than written as constants.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

	/**
	 * The toast the shop form shows when finish is pressed while the school or the category is
	 * still empty; both checks in finishWithoutSchoolOrCategorySendsNothing compare against it.
	 */
	private static final String CHOOSE = "请选择学校和商品分类";

	/** The device's last known location is at that seeded school. */
	private static void locateAt(JsonObject school) {
		// Registered through the LocationManager shadow, so getLastKnownLocation for the GPS
		// provider returns this fix to the app.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(school.get("lat").getAsDouble());
		l.setLongitude(school.get("lng").getAsDouble());
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	private static JsonObject school(int id) {
		// get(0) throws IndexOutOfBoundsException when no seeded school has that id.
		return seed("schools", s -> num(s, "id") == id).get(0);
	}

	private static RegisterActivity openRegister() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.tv_reg).performClick();
		// Robolectric does not launch activities started from another, so next takes the register
		// screen that the login screen asked for.
		return next(login, RegisterActivity.class);
	}

	/** From the sign-in screen through 注册 and 下一步 to the shop form. */
	private static ShopActivity openShopForm(RegisterActivity[] register, String user, String pass) {
		// The one-slot array hands the register screen back to the caller alongside the returned
		// shop form, so tests can later check whether both of them close.
		register[0] = openRegister();
		type(register[0], R.id.et_reg_user, user);
		type(register[0], R.id.et_reg_pass, pass);
		register[0].findViewById(R.id.btn_next).performClick();
		return next(register[0], ShopActivity.class);
	}

	/** The school button opens the school list; waits for its rows and returns that screen. */
	private static SelectShoolActivity openSchools(ShopActivity shop) {
		shop.findViewById(R.id.iv_school_select).performClick();
		// The list is started for a result; peeking leaves that intent queued, so tapSchool can
		// later take it with getNextStartedActivity and pass it to receiveResult.
		waitFor(() -> shadowOf(shop).peekNextStartedActivityForResult() != null);
		SelectShoolActivity select = start(SelectShoolActivity.class, shadowOf(shop).peekNextStartedActivity());
		ListView list = select.findViewById(R.id.listview);
		// The adapter is set only once the rows are in, so waiting on it means the rows can be
		// read.
		waitFor(() -> list.getAdapter() != null);
		return select;
	}

	/** Taps the row showing that text and hands its result back to the shop form. */
	private static void tapSchool(ShopActivity shop, SelectShoolActivity select, String name) {
		ListView list = select.findViewById(R.id.listview);
		Adapter a = list.getAdapter();
		// Every row whose name matches is clicked; if none matches, nothing is clicked and the
		// isFinishing assertion below fails.
		for (int i = 0; i < a.getCount(); i++) {
			if (name.equals(text(a.getView(i, null, list), R.id.tv_name))) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
			}
		}
		assertTrue(select.isFinishing());
		// Results are not delivered between activities here, so the list's result code and intent
		// are fed to the shop form by hand, together with the request intent peeked in
		// openSchools.
		shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivity(), shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());
	}

	/** The category button shows the popup menu; returns it once shown. */
	private static PopupMenu openCategories(ShopActivity shop) {
		shop.findViewById(R.id.iv_shop_type).performClick();
		waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		return popup;
	}

	private static void pickCategory(PopupMenu popup, String name) {
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// getTitle returns a CharSequence, hence contentEquals; performIdentifierAction with
			// flag 0 selects the item as a tap would.
			if (name.contentEquals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
	}

	@Test
	public void newMerchantRegistersWithNearestSchoolAndCategoryThenSignsIn() {
		RegisterActivity[] register = new RegisterActivity[1];
		ShopActivity shop = openShopForm(register, "newshop", "pw2024");

		// standing at a school: the list gives the seeded schools nearest first, grouped under their areas
		JsonObject here = school(6);
		locateAt(here);
		// A degree of longitude shrinks with latitude, so longitude differences are scaled by
		// cos(lat) before hypot; at 30° cos is about 0.866, so 0.01° of longitude counts as
		// 0.00866 against 0.01° of latitude.
		double cos = Math.cos(Math.toRadians(here.get("lat").getAsDouble()));
		List<JsonObject> schools = seed("schools", s -> true);
		// List.sort is stable, so schools at equal distance keep their seed order.
		schools.sort(Comparator.comparingDouble(s -> Math.hypot(
				(s.get("lng").getAsDouble() - here.get("lng").getAsDouble()) * cos,
				s.get("lat").getAsDouble() - here.get("lat").getAsDouble())));
		// The LinkedHashMap keeps areas in the order their nearest school appears, and each area's
		// schools follow its header together even when a school of another area is nearer than
		// some of them.
		Map<String, List<String>> areas = new LinkedHashMap<>();
		for (JsonObject s : schools) {
			areas.computeIfAbsent(s.get("areaname").getAsString(), k -> new ArrayList<>())
					.add(s.get("schoolname").getAsString());
		}
		List<String> expected = new ArrayList<>();
		areas.forEach((area, names) -> {
			expected.add(area);
			expected.addAll(names);
		});
		SelectShoolActivity select = openSchools(shop);
		ListView list = select.findViewById(R.id.listview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list), R.id.tv_name));
		}
		assertEquals(expected, rows);
		// The seeded school we stand at is at distance 0 and sorts first, so row 0 is its area
		// header and row 1 the school itself.
		assertEquals(here.get("schoolname").getAsString(), rows.get(1));

		// The second nearest school is picked, so the field must show the tapped row and not
		// simply the nearest one.
		String picked = schools.get(1).get("schoolname").getAsString();
		tapSchool(shop, select, picked);
		assertEquals(picked, text(shop.getWindow().getDecorView(), R.id.et_shop_school));

		// the categories of the seed, in order, in the popup menu; picking one fills the field
		PopupMenu popup = openCategories(shop);
		List<JsonObject> cates = seed("shopCates", c -> true);
		assertEquals(cates.size(), popup.getMenu().size());
		for (int i = 0; i < cates.size(); i++) {
			assertEquals(cates.get(i).get("cate_name").getAsString(), popup.getMenu().getItem(i).getTitle().toString());
		}
		String cate = cates.get(2).get("cate_name").getAsString();
		pickCategory(popup, cate);
		assertEquals(cate, text(shop.getWindow().getDecorView(), R.id.et_shop_type));

		// 完成: both registration screens close and the new account signs in
		shop.findViewById(R.id.btn_finish).performClick();
		waitFor(shop::isFinishing);
		// Both registration screens have to close; a sign-in with the new credentials then works
		// only if the server stored the account.
		waitFor(register[0]::isFinishing);
		signIn("newshop", "pw2024");
	}

	@Test
	public void finishWithoutSchoolOrCategorySendsNothing() {
		RegisterActivity[] register = new RegisterActivity[1];
		ShopActivity shop = openShopForm(register, "newshop", "pw2024");
		shop.findViewById(R.id.btn_finish).performClick();
		assertEquals(CHOOSE, ShadowToast.getTextOfLatestToast());

		// a category alone is not enough either
		pickCategory(openCategories(shop), seed("shopCates", c -> true).get(0).get("cate_name").getAsString());
		shop.findViewById(R.id.btn_finish).performClick();
		assertEquals(CHOOSE, ShadowToast.getTextOfLatestToast());
		// Exactly two toasts: one per finish press, and no other toast was shown in between.
		assertEquals(2, ShadowToast.shownToastCount());

		// nothing was registered
		waitFor(() -> true);
		assertFalse(shop.isFinishing());
		assertFalse(register[0].isFinishing());
		// The login attempt with the would-be credentials is refused, so neither press created the
		// account.
		LoginActivity login = tryLogin("newshop", "pw2024");
		waitForToast("登录失败，用户名或密码错误");
		assertFalse(login.isFinishing());
	}

	@Test
	public void existingAccountGetsTheServersMessageAndKeepsItsPassword() {
		RegisterActivity[] register = new RegisterActivity[1];
		// The account name is one the server already holds; the new password should not replace
		// the stored one.
		ShopActivity shop = openShopForm(register, "merchant", "other1");
		locateAt(school(1));
		tapSchool(shop, openSchools(shop), school(1).get("schoolname").getAsString());
		pickCategory(openCategories(shop), seed("shopCates", c -> true).get(0).get("cate_name").getAsString());
		shop.findViewById(R.id.btn_finish).performClick();
		waitForToast("该账号已存在");
		assertFalse(shop.isFinishing());
		waitFor(() -> true);
		assertFalse(register[0].isFinishing());

		// The attempted password is refused and the plain signIn still works, so the existing
		// account kept its password.
		LoginActivity login = tryLogin("merchant", "other1");
		waitForToast("登录失败，用户名或密码错误");
		assertFalse(login.isFinishing());
		signIn();
	}

	@Test
	public void noLocationFixOpensNothing() {
		// No locateAt here, so there is no last known location; the school button starts no screen
		// and the school field stays empty.
		ShopActivity shop = openShopForm(new RegisterActivity[1], "newshop", "pw2024");
		shop.findViewById(R.id.iv_school_select).performClick();
		waitFor(() -> true);
		assertNull(shadowOf(shop).getNextStartedActivity());
		assertEquals("", text(shop.getWindow().getDecorView(), R.id.et_shop_school));
	}

	@Test
	public void emptyAccountOrPasswordStaysOnRegister() {
		RegisterActivity register = openRegister();
		type(register, R.id.et_reg_user, "newshop");
		register.findViewById(R.id.btn_next).performClick();
		// The check runs on the click itself, so the toast and the absent next screen are asserted
		// without waiting.
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetAndOnlyTheNewOneSignsIn() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.tv_forget_psw).performClick();
		ForgetPswActivity forget = next(login, ForgetPswActivity.class);
		// The reset screen reuses the register screen's field ids for account and new password.
		type(forget, R.id.et_reg_user, "merchant");
		type(forget, R.id.et_reg_pass, "fresh99");
		forget.findViewById(R.id.btn_next).performClick();
		waitFor(forget::isFinishing);

		// The earlier password is refused after the reset, and only the new one signs in.
		LoginActivity old = tryLogin("merchant", "123456");
		waitForToast("登录失败，用户名或密码错误");
		assertFalse(old.isFinishing());
		signIn("merchant", "fresh99");
	}
}
