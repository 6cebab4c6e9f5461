// Stand-in for the backend's database: the seed data (stubs/seed.json) held in memory as a Gson tree.
package stubserver;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Db {
	static final String HOST = "http://www.campus-shop.example";
	final JsonObject root;
	final Map<String, String> tokens = new ConcurrentHashMap<>();   // IM token -> user id ("m1")
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>();  // upload name -> bytes, served at /upload/<name>

	Db(File seed) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** A top-level array of the seed: merchants, shops, shopCates, categories, goods, users, comments, orders, schools, visits. */
	JsonArray arr(String name) { return root.getAsJsonArray(name); }

	/** The records of an array, as objects. */
	List<JsonObject> all(String name) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : arr(name)) l.add(e.getAsJsonObject());
		return l;
	}

	/** The records whose int field equals value. */
	List<JsonObject> where(String name, String field, int value) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject o : all(name)) if (o.has(field) && o.get(field).getAsInt() == value) l.add(o);
		return l;
	}

	/** The record with that id, or null. */
	JsonObject find(String name, int id) {
		List<JsonObject> l = where(name, "id", id);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Like find, but a missing record fails with msg. */
	JsonObject get(String name, int id, String msg) {
		JsonObject o = find(name, id);
		if (o == null) throw new Fail(msg);
		return o;
	}

	int nextId(String name) {
		int max = 0;
		for (JsonObject o : all(name)) max = Math.max(max, o.get("id").getAsInt());
		return max + 1;
	}

	/** Gives o the next id, appends it and returns it. */
	JsonObject add(String name, JsonObject o) {
		o.addProperty("id", nextId(name));
		arr(name).add(o);
		return o;
	}

	/** Today minus days, "yyyy-MM-dd". */
	static String date(int daysAgo) {
		return LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}

	/** Now minus days, "yyyy-MM-dd HH:mm:ss". */
	static String time(int daysAgo) {
		return LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** A request field as int / string (numbers and numeric strings both work); fails when missing or bad. */
	static int i(JsonObject json, String key) {
		try { return json.get(key).getAsInt(); } catch (RuntimeException e) { throw new Fail("参数错误：" + key); }
	}

	static String s(JsonObject json, String key) {
		JsonElement e = json == null ? null : json.get(key);
		if (e == null || e.isJsonNull()) throw new Fail("参数错误：" + key);
		return e.getAsString();
	}

	/** An order as the API gives it: {id, userName, userId, time, status, totalPrice, info:[{number, price, productName, productId, productImg}]}. */
	JsonObject order(JsonObject o) {
		JsonObject u = find("users", o.get("userId").getAsInt()), r = new JsonObject();
		r.addProperty("id", o.get("id").getAsInt());
		r.addProperty("userName", u == null ? "" : u.get("name").getAsString());
		r.addProperty("userId", o.get("userId").getAsInt());
		r.addProperty("time", time(o.get("daysAgo").getAsInt()));
		r.addProperty("status", o.get("status").getAsString());
		r.addProperty("totalPrice", o.get("totalPrice").getAsString());
		JsonArray info = new JsonArray();
		for (JsonElement e : o.getAsJsonArray("info")) {
			JsonObject l = e.getAsJsonObject(), g = find("goods", l.get("productId").getAsInt()), x = new JsonObject();
			x.addProperty("number", l.get("number").getAsInt());
			x.addProperty("price", l.get("price").getAsString());
			x.addProperty("productName", g == null ? "" : g.get("productName").getAsString());
			x.addProperty("productId", l.get("productId").getAsInt());
			x.addProperty("productImg", g == null ? "" : g.get("thumbUrl").getAsString());
			info.add(x);
		}
		r.add("info", info);
		return r;
	}

	/** Copies the named fields of o into a new object. */
	static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys) if (o.has(k)) r.add(k, o.get(k));
		return r;
	}

	/** A success answer with its own message (handlers may return it instead of bare data). */
	static final class Ok {
		final String msg; final Object data;
		Ok(String msg, Object data) { this.msg = msg; this.data = data; }
	}
}
