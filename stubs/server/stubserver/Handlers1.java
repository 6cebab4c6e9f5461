// Stand-in for the backend's Merchant codes 1001-1018, 1022 (sign-in) and 1025 (IM token).
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.Db.i;
import static stubserver.Db.s;

class Handlers1 {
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
}
