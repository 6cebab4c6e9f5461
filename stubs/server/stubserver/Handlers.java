// Stand-in for the backend's API: the Merchant codes (1026, the avatar upload, is read in StubServer) and the Index codes 1005 (schools) and 1007 (good detail).
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.Db.i;
import static stubserver.Db.s;

/**
 * Serves each request code from the seed tree held in Db and changes those objects in place, so
 * unlike a backend with a database, nothing it adds, edits or deletes outlasts the process.
 */
class Handlers {
	static final int PAGE = 10;

	static Object handle(Db db, int code, JsonObject json) {
		switch (code) {
		case 1001: {
			JsonObject shop = shop(db, json), r = new JsonObject();
			int n = 0; double sum = 0;
			for (JsonObject o : paid(db, shop, 1)) { n++; sum += o.get("totalPrice").getAsDouble(); }
			r.addProperty("OrderNum", n);
			r.addProperty("price", money(sum));
			r.addProperty("pv", visits(db, shop, 1, "visitors"));
			JsonObject banner = new JsonObject();
			banner.add("img", shop.get("banner"));
			banner.addProperty("url", Db.HOST + "/index.php/Home/Index/banner");
			r.add("banner", banner);
			return r;
		}
		case 1002:
			return Db.pick(shop(db, json), "id", "shopName", "depict", "logo", "banner");
		case 1003: {
			JsonObject shop = shop(db, json), r = new JsonObject(), sh = new JsonObject();
			List<JsonObject> l = goods(db, shop, 1);
			if (i(json, "type") == 2) l.removeIf(g -> !g.get("recommended").getAsBoolean());
			else l.sort(Comparator.comparingInt(g -> g.get("createdDaysAgo").getAsInt()));
			JsonArray a = new JsonArray();
			for (JsonObject g : page(l, i(json, "page") - 1, json, "没有更多数据"))
				a.add(Db.pick(g, "id", "thumbUrl", "productName", "commentNum", "price", "grade"));
			sh.add("ShopName", shop.get("shopName"));
			sh.add("depict", shop.get("depict"));
			sh.add("logo", shop.get("logo"));
			r.add("product", a);
			r.add("shop", sh);
			return r;
		}
		case 1004: {
			String st = s(json, "status");
			if (!st.equals("0") && !st.equals("1")) throw new Fail("参数错误：status");
			db.get("goods", i(json, "productId"), "商品不存在").addProperty("status", Integer.parseInt(st));
			return new Db.Ok(st.equals("0") ? "下架成功" : "上架成功", null);
		}
		case 1005:
			shop(db, json).addProperty("depict", s(json, "centent").trim());
			return new Db.Ok("修改成功", null);
		case 1006: {
			String name = s(json, "shopName").trim();
			if (name.isEmpty()) throw new Fail("店铺名称不能为空");
			shop(db, json).addProperty("shopName", name);
			return new Db.Ok("修改成功", null);
		}
		case 1007: {
			int type = i(json, "type");
			List<JsonObject> l = db.where("orders", "shopId", shop(db, json).get("id").getAsInt());
			if (type != 0) l.removeIf(o -> o.get("status").getAsInt() != type - 1);
			l.sort(Comparator.comparingInt((JsonObject o) -> o.get("daysAgo").getAsInt()).thenComparing(o -> -o.get("id").getAsInt()));
			JsonArray a = new JsonArray();
			for (JsonObject o : page(l, i(json, "page"), json, "没有更多订单")) a.add(db.order(o));
			return a;
		}
		case 1008: {
			JsonObject o = db.get("orders", i(json, "orderId"), "订单不存在");
			if (o.get("status").getAsInt() != 1) throw new Fail("该订单不是待发货订单");
			o.addProperty("status", 2);
			return new Db.Ok("发货成功", null);
		}
		case 1009: {
			JsonObject o = db.get("orders", i(json, "orderId"), "订单不存在"), r = db.order(o);
			JsonObject u = db.get("users", o.get("userId").getAsInt(), "买家不存在");
			for (String k : new String[] {"consignee", "phone", "address"}) r.add(k, u.get(k));
			return r;
		}
		case 1010: {
			List<JsonObject> l = goods(db, shop(db, json), i(json, "type") == 2 ? 0 : 1);
			JsonArray a = new JsonArray();
			for (JsonObject g : page(l, i(json, "page"), json, "没有更多商品")) a.add(row(g));
			return a;
		}
		case 1011: {
			JsonObject shop = shop(db, json), g = new JsonObject(), d = new JsonObject();
			String name = s(json, "productName").trim();
			if (name.isEmpty()) throw new Fail("请输入商品名称");
			int cate = i(json, "cateId");
			JsonObject c = db.find("categories", cate);
			if (c == null || c.get("shopId").getAsInt() != shop.get("id").getAsInt()) throw new Fail("请选择商品分类");
			g.add("shopId", shop.get("id"));
			g.addProperty("categoryId", cate);
			g.addProperty("productName", name);
			g.addProperty("price", number(json, "price", "请输入正确的价格"));
			g.addProperty("repertory", (int) number(json, "repertory", "请输入正确的库存"));
			for (String k : new String[] {"sales", "commentNum", "createdDaysAgo"}) g.addProperty(k, 0);
			g.addProperty("grade", 5.0);
			g.addProperty("status", 1);
			g.addProperty("recommended", false);
			db.add("goods", g);
			String img = Db.HOST + "/img/goods" + g.get("id").getAsInt() + ".png";
			g.addProperty("thumbUrl", img);
			d.addProperty("img", img);
			d.addProperty("depict", json.has("depict") ? json.get("depict").getAsString() : "");
			JsonArray rows = new JsonArray();
			rows.add(d);
			g.add("depict", rows);
			return new Db.Ok("添加成功", null);
		}
		case 1012: {
			JsonObject g = db.get("goods", i(json, "productId"), "商品不存在");
			String name = s(json, "productName").trim();
			if (name.isEmpty()) throw new Fail("请输入商品名称");
			g.addProperty("price", number(json, "price", "请输入正确的价格"));
			g.addProperty("productName", name);
			return new Db.Ok("修改成功", null);
		}
		case 1013: {
			JsonArray a = new JsonArray();
			for (JsonObject c : db.where("categories", "parentId", i(json, "cateId"))) a.add(Db.pick(c, "id", "cateName"));
			if (a.size() == 0) throw new Fail("该分类没有子分类");
			return a;
		}
		case 1014:
			db.arr("goods").remove(db.get("goods", i(json, "productId"), "商品不存在"));
			return new Db.Ok("删除成功", null);
		case 1015: {
			String q = s(json, "productName").trim();
			JsonArray a = new JsonArray();
			for (JsonObject g : goods(db, shop(db, json), i(json, "type") == 2 ? 0 : 1))
				if (g.get("productName").getAsString().contains(q)) a.add(row(g));
			if (q.isEmpty() || a.size() == 0) throw new Fail("没有找到相关商品");
			return a;
		}
		case 1016: {
			JsonObject shop = shop(db, json), r = new JsonObject();
			int n = days(json);
			long[] v = new long[7], pv = new long[7];
			for (JsonObject x : db.where("visits", "shopId", shop.get("id").getAsInt())) {
				int d = x.get("daysAgo").getAsInt();
				if (d < n) { v[part(d, n)] += x.get("visitors").getAsLong(); pv[part(d, n)] += x.get("pv").getAsLong(); }
			}
			r.addProperty("beginTime", Db.date(n - 1));
			r.addProperty("AllVisitorCount", String.valueOf(Arrays.stream(v).sum()));
			r.addProperty("allPv", String.valueOf(Arrays.stream(pv).sum()));
			r.add("visitorCount", series(n, v, "visitor_count"));
			r.add("pv", series(n, pv, "pv"));
			return r;
		}
		case 1017: {
			JsonObject shop = shop(db, json), r = new JsonObject();
			int n = days(json);
			double[] pay = new double[7];
			long[] cnt = new long[7];
			Map<Integer, Integer> sold = new HashMap<>();
			for (JsonObject o : paid(db, shop, n)) {
				int p = part(o.get("daysAgo").getAsInt(), n);
				pay[p] += o.get("totalPrice").getAsDouble();
				cnt[p]++;
				for (JsonElement e : o.getAsJsonArray("info"))
					sold.merge(e.getAsJsonObject().get("productId").getAsInt(), e.getAsJsonObject().get("number").getAsInt(), Integer::sum);
			}
			long[] payL = new long[7];
			for (int k = 0; k < 7; k++) payL[k] = Math.round(pay[k]);
			r.addProperty("beginTime", Db.date(n - 1));
			r.addProperty("allPay", money(Arrays.stream(pay).sum()));
			r.addProperty("allReceipt", String.valueOf(Arrays.stream(cnt).sum()));
			r.add("orderPay", series(n, payL, "payNum"));
			r.add("receipt", series(n, cnt, "receiptNum"));
			JsonArray sales = new JsonArray();
			sold.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue() != 0 ? b.getValue() - a.getValue() : a.getKey() - b.getKey())
					.limit(10).forEach(e -> {
						JsonObject g = db.find("goods", e.getKey()), x = new JsonObject();
						if (g == null) return;
						x.addProperty("id", e.getKey());
						x.add("img", g.get("thumbUrl"));
						x.add("productName", g.get("productName"));
						x.addProperty("count", e.getValue());
						sales.add(x);
					});
			r.add("sales", sales);
			return r;
		}
		case 1018: {
			JsonObject m = db.get("merchants", i(json, "merchantId"), "商家不存在");
			JsonObject r = Db.pick(m, "icon", "nickname", "sex", "qq", "signature");
			r.add("loginName", m.get("name"));
			return r;
		}
		case 1022: {
			String name = s(json, "name"), pw = s(json, "password");
			for (JsonObject m : db.all("merchants"))
				if (m.get("name").getAsString().equals(name) && m.get("password").getAsString().equals(pw)) {
					JsonObject r = Db.pick(m, "id", "name", "icon"), shop = db.get("shops", m.get("shopId").getAsInt(), "店铺不存在");
					r.add("shop", Db.pick(shop, "id", "logo", "shopName"));
					return new Db.Ok("登录成功", r);
				}
			throw new Fail("账号或密码错误");
		}
		case 1025: {
			String id = s(json, "id");
			if (!id.matches("m\\d+") || db.find("merchants", Integer.parseInt(id.substring(1))) == null) throw new Fail("用户不存在");
			String token = "tok-" + id + "-" + UUID.randomUUID();
			db.tokens.put(token, id);
			return token;
		}
		default:
			throw new Fail("未知请求：" + code);
		}
	}

	/** The shop shopId, which must belong to merchantId when the request names one. */
	static JsonObject shop(Db db, JsonObject json) {
		JsonObject shop = db.get("shops", i(json, "shopId"), "店铺不存在");
		if (json.has("merchantId") && shop.get("merchantId").getAsInt() != i(json, "merchantId")) throw new Fail("店铺不存在");
		return shop;
	}

	/** The shop's goods of that status, newest id first. */
	static List<JsonObject> goods(Db db, JsonObject shop, int status) {
		List<JsonObject> l = db.where("goods", "shopId", shop.get("id").getAsInt());
		l.removeIf(g -> g.get("status").getAsInt() != status);
		l.sort(Comparator.comparingInt(g -> -g.get("id").getAsInt()));
		return l;
	}

	/** Page p (from 0) of l; a refresh (upDownFlag 1) gives everything up to that page. Empty fails with msg. */
	static List<JsonObject> page(List<JsonObject> l, int p, JsonObject json, String msg) {
		int from = json.has("upDownFlag") && i(json, "upDownFlag") == 1 ? 0 : p * PAGE, to = Math.min(l.size(), (p + 1) * PAGE);
		if (p < 0 || from >= to) throw new Fail(msg);
		return l.subList(from, to);
	}

	static JsonObject row(JsonObject g) {
		return Db.pick(g, "id", "thumbUrl", "productName", "repertory", "sales", "price");
	}

	/** The shop's paid orders (status 1..4) of the last n days. */
	static List<JsonObject> paid(Db db, JsonObject shop, int n) {
		List<JsonObject> l = db.where("orders", "shopId", shop.get("id").getAsInt());
		l.removeIf(o -> o.get("daysAgo").getAsInt() >= n || o.get("status").getAsInt() < 1 || o.get("status").getAsInt() > 4);
		return l;
	}

	static long visits(Db db, JsonObject shop, int n, String field) {
		long sum = 0;
		for (JsonObject x : db.where("visits", "shopId", shop.get("id").getAsInt()))
			if (x.get("daysAgo").getAsInt() < n) sum += x.get(field).getAsLong();
		return sum;
	}

	static int days(JsonObject json) {
		int t = i(json, "type");
		if (t < 1 || t > 3) throw new Fail("参数错误：type");
		return new int[] {7, 30, 90}[t - 1];
	}

	/** Which of the 7 parts (0 oldest .. 6 today) of an n-day period a day belongs to. */
	static int part(int daysAgo, int n) {
		return 6 - daysAgo * 7 / n;
	}

	/** 7 rows {time: the part's last day, key: value}. */
	static JsonArray series(int n, long[] vals, String key) {
		String[] time = new String[7];
		for (int d = n - 1; d >= 0; d--) time[part(d, n)] = Db.date(d);
		JsonArray a = new JsonArray();
		for (int k = 0; k < 7; k++) {
			JsonObject x = new JsonObject();
			x.addProperty("time", time[k]);
			x.addProperty(key, vals[k]);
			a.add(x);
		}
		return a;
	}

	static double number(JsonObject json, String key, String msg) {
		try {
			double v = Double.parseDouble(s(json, key).trim());
			if (v < 0 || Double.isNaN(v) || Double.isInfinite(v)) throw new Fail(msg);
			return v;
		} catch (NumberFormatException e) {
			throw new Fail(msg);
		}
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static Object handle(Db db, String module, int code, JsonObject json) {
		if (module.equals("Index")) {
			if (code == 1005) return schools(db, json);
			if (code == 1007) return good(db, json);
			throw new Fail("未知请求：" + module + " " + code);
		}
		switch (code) {
		case 1019: {
			String field = Map.of("2", "nickname", "3", "qq", "4", "sex", "5", "signature").get(s(json, "type"));
			if (field == null) throw new Fail("参数错误：type");
			merchant(db, json).addProperty(field, s(json, "centent"));
			return new Db.Ok("修改成功", null);
		}
		case 1020: {
			JsonObject m = merchant(db, json);
			if (!m.get("password").getAsString().equals(s(json, "oldPassword"))) throw new Fail("原密码错误");
			if (s(json, "password").isEmpty()) throw new Fail("新密码不能为空");
			m.addProperty("password", s(json, "password"));
			return new Db.Ok("密码修改成功", null);
		}
		case 1021: return register(db, json);
		case 1023: {
			JsonArray r = new JsonArray();
			for (JsonObject c : db.all("shopCates")) r.add(Db.pick(c, "id", "cate_name"));
			if (r.size() == 0) throw new Fail("暂无分类");
			return r;
		}
		case 1024: {
			JsonArray r = new JsonArray();
			for (JsonObject s : db.where("shops", "merchantId", merchant(db, json).get("id").getAsInt())) r.add(Db.pick(s, "id", "logo", "shopName"));
			if (r.size() == 0) throw new Fail("暂无店铺");
			return r;
		}
		case 1027: {
			JsonObject m = merchant(db, json);
			shop(db, m, i(json, "shopId"));
			m.addProperty("shopId", i(json, "shopId"));
			return new Db.Ok("切换成功", null);
		}
		case 1028: {
			JsonObject m = merchant(db, json), cur = db.find("shops", m.get("shopId").getAsInt());
			String name = s(json, "shopName").trim();
			if (name.isEmpty()) throw new Fail("店铺名称不能为空");
			newShop(db, m, name, cur == null ? 1 : cur.get("cateId").getAsInt(), cur == null || !cur.has("schoolId") ? null : cur.get("schoolId").getAsString());
			return new Db.Ok("添加成功", null);
		}
		case 1029: {
			JsonObject m = merchant(db, json), q = new JsonObject();
			q.add("name", m.get("name"));
			q.add("password", m.get("password"));
			return handle(db, 1022, q);
		}
		case 1030: return searchOrders(db, json);
		case 1031: {
			JsonObject m = byName(db, s(json, "name"));
			if (m == null) throw new Fail("账号不存在");
			if (s(json, "password").isEmpty()) throw new Fail("新密码不能为空");
			m.addProperty("password", s(json, "password"));
			return new Db.Ok("密码重置成功", null);
		}
		case 1033: {
			JsonArray r = new JsonArray();
			for (JsonObject c : db.where("categories", "shopId", i(json, "shopId")))
				if (c.get("parentId").getAsInt() == 0) r.add(Db.pick(c, "id", "cateName"));
			if (r.size() == 0) throw new Fail("暂无分类");
			return r;
		}
		case 1034: {
			JsonObject m = merchant(db, json), c = db.get("comments", i(json, "commentId"), "评论不存在");
			JsonObject g = db.find("goods", c.get("productId").getAsInt());
			if (g == null) throw new Fail("评论不存在");
			shop(db, m, g.get("shopId").getAsInt());
			String content = s(json, "content").trim();
			if (content.isEmpty()) throw new Fail("回复内容不能为空");
			c.addProperty("replyContent", content);
			return new Db.Ok("回复成功", null);
		}
		case 1035: {
			JsonArray r = new JsonArray();
			for (JsonElement e : merchant(db, json).getAsJsonArray("customers")) {
				JsonObject u = db.find("users", e.getAsInt());
				if (u == null) continue;
				JsonObject p = Db.pick(u, "name", "nickname", "icon");
				p.addProperty("id", "u" + e.getAsInt());
				JsonArray row = new JsonArray();
				row.add(p);
				r.add(row);
			}
			if (r.size() == 0) throw new Fail("暂时没有客户");
			return r;
		}
		case 1036: {
			JsonArray cs = merchant(db, json).getAsJsonArray("customers");
			int uid;
			try { uid = Integer.parseInt(s(json, "userId").replaceFirst("^u", "")); } catch (NumberFormatException e) { throw new Fail("参数错误：userId"); }
			db.get("users", uid, "用户不存在");
			if (cs.contains(new JsonPrimitive(uid))) throw new Fail("该用户已经是您的客户");
			cs.add(uid);
			return new Db.Ok("添加成功", null);
		}
		case 1037: {
			String k = s(json, "keyword").trim().toLowerCase();
			if (k.isEmpty()) throw new Fail("请输入关键字");
			JsonArray r = new JsonArray();
			for (JsonObject u : db.all("users"))
				if (u.get("name").getAsString().toLowerCase().contains(k) || u.get("nickname").getAsString().toLowerCase().contains(k))
					r.add(Db.pick(u, "id", "name", "icon"));
			if (r.size() == 0) throw new Fail("没有找到该用户");
			return r;
		}
		}
		throw new Fail("未知请求：" + module + " " + code);
	}

	static JsonObject merchant(Db db, JsonObject json) {
		return db.get("merchants", i(json, "merchantId"), "商家不存在");
	}

	static JsonObject byName(Db db, String name) {
		for (JsonObject m : db.all("merchants")) if (m.get("name").getAsString().equals(name)) return m;
		return null;
	}

	/** The merchant's shop with that id; fails when it is someone else's. */
	static JsonObject shop(Db db, JsonObject m, int id) {
		JsonObject s = db.find("shops", id);
		if (s == null || s.get("merchantId").getAsInt() != m.get("id").getAsInt()) throw new Fail("店铺不存在");
		return s;
	}

	static JsonObject newShop(Db db, JsonObject m, String name, int cateId, String schoolId) {
		JsonObject s = new JsonObject();
		s.addProperty("merchantId", m.get("id").getAsInt());
		s.addProperty("shopName", name);
		s.addProperty("depict", "");
		s.addProperty("cateId", cateId);
		if (schoolId != null) s.addProperty("schoolId", schoolId);
		db.add("shops", s);
		int id = s.get("id").getAsInt();
		s.addProperty("logo", Db.HOST + "/img/shop" + id + "-logo.png");
		s.addProperty("banner", Db.HOST + "/img/shop" + id + "-banner.png");
		return s;
	}

	static Object register(Db db, JsonObject json) {
		String name = s(json, "name").trim(), pass = s(json, "password");
		if (name.isEmpty() || pass.isEmpty()) throw new Fail("账号和密码不能为空");
		if (byName(db, name) != null) throw new Fail("该账号已存在");
		int cate = i(json, "cateId");
		db.get("shopCates", cate, "分类不存在");
		String school = s(json, "school");
		try { db.get("schools", Integer.parseInt(school), "学校不存在"); } catch (NumberFormatException e) { throw new Fail("学校不存在"); }
		JsonObject m = new JsonObject();
		m.addProperty("name", name);
		m.addProperty("password", pass);
		m.addProperty("nickname", name);
		m.addProperty("sex", "保密");
		m.addProperty("qq", "");
		m.addProperty("signature", "");
		m.add("customers", new JsonArray());
		db.add("merchants", m);
		m.addProperty("icon", Db.HOST + "/img/merchant" + m.get("id").getAsInt() + ".png");
		m.addProperty("shopId", newShop(db, m, name + "的店铺", cate, school).get("id").getAsInt());
		return new Db.Ok("注册成功", null);
	}

	static Object searchOrders(Db db, JsonObject json) {
		JsonObject s = shop(db, merchant(db, json), i(json, "shopId"));
		int type = i(json, "type");
		String k = s(json, "search").trim().toLowerCase();
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject o : db.where("orders", "shopId", s.get("id").getAsInt())) {
			if (type != 0 && o.get("status").getAsInt() != type - 1) continue;
			JsonObject u = db.find("users", o.get("userId").getAsInt());
			boolean hit = u != null && (u.get("name").getAsString().toLowerCase().contains(k) || u.get("nickname").getAsString().toLowerCase().contains(k));
			for (JsonElement e : o.getAsJsonArray("info")) {
				JsonObject g = db.find("goods", e.getAsJsonObject().get("productId").getAsInt());
				hit |= g != null && g.get("productName").getAsString().toLowerCase().contains(k);
			}
			if (hit) found.add(o);
		}
		found.sort(Comparator.<JsonObject>comparingInt(o -> o.get("daysAgo").getAsInt()).thenComparingInt(o -> -o.get("id").getAsInt()));
		JsonArray r = new JsonArray();
		for (JsonObject o : found) r.add(db.order(o));
		if (r.size() == 0) throw new Fail("没有找到相关订单");
		return r;
	}

	/** Index 1005: schools nearest to (lng, lnt) first, grouped by area in that order. */
	static Object schools(Db db, JsonObject json) {
		double lng, lat;
		try { lng = json.get("lng").getAsDouble(); lat = json.get("lnt").getAsDouble(); } catch (RuntimeException e) { throw new Fail("参数错误：lng, lnt"); }
		List<JsonObject> l = db.all("schools");
		double cos = Math.cos(Math.toRadians(lat));
		l.sort(Comparator.comparingDouble(s -> Math.pow((s.get("lng").getAsDouble() - lng) * cos, 2) + Math.pow(s.get("lat").getAsDouble() - lat, 2)));
		Map<String, JsonArray> areas = new LinkedHashMap<>();
		for (JsonObject s : l) areas.computeIfAbsent(s.get("areaname").getAsString(), a -> new JsonArray()).add(Db.pick(s, "id", "schoolname"));
		JsonArray r = new JsonArray();
		for (Map.Entry<String, JsonArray> a : areas.entrySet()) {
			JsonObject o = new JsonObject();
			o.addProperty("areaname", a.getKey());
			o.add("school", a.getValue());
			r.add(o);
		}
		if (r.size() == 0) throw new Fail("附近没有学校");
		return r;
	}

	/** Index 1007: a good with its description, the shop's other recommended goods and its comments, newest first. */
	static Object good(Db db, JsonObject json) {
		JsonObject g = db.get("goods", i(json, "id"), "商品不存在");
		JsonObject r = Db.pick(g, "price", "productName", "sales", "repertory", "commentNum", "grade", "thumbUrl");
		r.add("depict", g.get("depict").deepCopy());
		JsonArray rec = new JsonArray();
		for (JsonObject o : db.where("goods", "shopId", g.get("shopId").getAsInt()))
			if (o.get("id").getAsInt() != g.get("id").getAsInt() && o.get("status").getAsInt() == 1 && o.get("recommended").getAsBoolean())
				rec.add(Db.pick(o, "commentNum", "grade", "id", "productName", "thumbUrl"));
		r.add("recommend", rec);
		JsonObject shop = db.find("shops", g.get("shopId").getAsInt());
		List<JsonObject> cs = db.where("comments", "productId", g.get("id").getAsInt());
		cs.sort(Comparator.comparingInt(c -> c.get("daysAgo").getAsInt()));
		JsonArray com = new JsonArray();
		for (JsonObject c : cs) {
			JsonObject u = db.find("users", c.get("userId").getAsInt()), o = Db.pick(c, "id", "centent", "replyContent", "grade");
			o.addProperty("icon", shop == null ? "" : shop.get("logo").getAsString());
			o.addProperty("time", Db.time(c.get("daysAgo").getAsInt()));
			o.addProperty("userIcon", u == null ? "" : u.get("icon").getAsString());
			o.addProperty("userName", u == null ? "" : u.get("name").getAsString());
			com.add(o);
		}
		r.add("Comment", com);
		return r;
	}
}
