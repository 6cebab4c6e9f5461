package com.dm.xiaoyuan666;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shared by the tests: a freshly seeded stand-in server per test, and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The records of one array of the seed data (stubs/seed.json) that match, for expected values. */
	public static List<JsonObject> seed(String array, Predicate<JsonObject> filter) {
		List<JsonObject> list = new ArrayList<>();
		try (Reader reader = new FileReader("stubs/seed.json", java.nio.charset.StandardCharsets.UTF_8)) {
			for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray(array)) {
				if (filter.test(e.getAsJsonObject())) {
					list.add(e.getAsJsonObject());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	public static int num(JsonObject record, String field) {
		return record.get(field).getAsInt();
	}

	/** Asks the stand-in server directly (test setup, and the server's own messages). */
	public static JsonObject post(int code, String json) throws Exception {
		String body = new OkHttpClient().newCall(new Request.Builder()
				.url("http://www.campus.example/index.php/Api/Merchant/index.html")
				.post(new FormEncodingBuilder().add("code", String.valueOf(code)).add("json", json).build()).build())
				.execute().body().string();
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started: " + intent,
				intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return start(type, intent);
	}

	/** Finds a view below root, also inside the screens that MainActivity's tabs embed (findViewById stops there). */
	@SuppressWarnings("unchecked")
	public static <V extends View> V find(View root, int id) {
		if (root.getId() == id) {
			return (V) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), id);
				if (found != null) {
					return (V) found;
				}
			}
		}
		return null;
	}

	public static String text(View root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	/** Waits until the view is on screen with some text, and returns that text. */
	public static String waitText(View root, int id) {
		waitFor(() -> find(root, id) != null && !text(root, id).isEmpty());
		return text(root, id);
	}

	public static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Fills in the sign-in form and presses 登录. */
	public static LoginActivity tryLogin(String user, String password) {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.et_login_user, user);
		type(login, R.id.et_login_pass, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Signs in through the sign-in screen and returns the main screen it opens. */
	public static MainActivity signIn(String user, String password) {
		LoginActivity login = tryLogin(user, password);
		waitFor(login::isFinishing);
		return next(login, MainActivity.class);
	}

	/** Signs the seeded merchant in. */
	public static MainActivity signIn() {
		return signIn("merchant", "123456");
	}
}
