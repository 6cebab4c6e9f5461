// Stand-in for the backend's Merchant codes 1019-1037 (but 1022, 1025, 1026) and Index codes 1005 (schools) and 1007 (good detail).
package stubserver;

import com.google.gson.*;
import java.util.*;

class Handlers2 {
	static Object handle(Db db, String module, int code, JsonObject json) {
		if (module.equals("Index")) {
			if (code == 1005) return schools(db, json);
			if (code == 1007) return good(db, json);
			throw new Fail("未知请求：" + module + " " + code);
		}
		switch (code) {
		case 1019: {
			String field = Map.of("2", "nickname", "3", "qq", "4", "sex", "5", "signature").get(Db.s(json, "type"));
			if (field == null) throw new Fail("参数错误：type");
			merchant(db, json).addProperty(field, Db.s(json, "centent"));
			return new Db.Ok("修改成功", null);
		}
		case 1020: {
			JsonObject m = merchant(db, json);
			if (!m.get("password").getAsString().equals(Db.s(json, "oldPassword"))) throw new Fail("原密码错误");
			if (Db.s(json, "password").isEmpty()) throw new Fail("新密码不能为空");
			m.addProperty("password", Db.s(json, "password"));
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
			shop(db, m, Db.i(json, "shopId"));
			m.addProperty("shopId", Db.i(json, "shopId"));
			return new Db.Ok("切换成功", null);
		}
		case 1028: {
			JsonObject m = merchant(db, json), cur = db.find("shops", m.get("shopId").getAsInt());
			String name = Db.s(json, "shopName").trim();
			if (name.isEmpty()) throw new Fail("店铺名称不能为空");
			newShop(db, m, name, cur == null ? 1 : cur.get("cateId").getAsInt(), cur == null || !cur.has("schoolId") ? null : cur.get("schoolId").getAsString());
			return new Db.Ok("添加成功", null);
		}
		case 1029: {
			JsonObject m = merchant(db, json), q = new JsonObject();
			q.add("name", m.get("name"));
			q.add("password", m.get("password"));
			return Handlers1.handle(db, 1022, q);
		}
		case 1030: return searchOrders(db, json);
		case 1031: {
			JsonObject m = byName(db, Db.s(json, "name"));
			if (m == null) throw new Fail("账号不存在");
			if (Db.s(json, "password").isEmpty()) throw new Fail("新密码不能为空");
			m.addProperty("password", Db.s(json, "password"));
			return new Db.Ok("密码重置成功", null);
		}
		case 1033: {
			JsonArray r = new JsonArray();
			for (JsonObject c : db.where("categories", "shopId", Db.i(json, "shopId")))
				if (c.get("parentId").getAsInt() == 0) r.add(Db.pick(c, "id", "cateName"));
			if (r.size() == 0) throw new Fail("暂无分类");
			return r;
		}
		case 1034: {
			JsonObject m = merchant(db, json), c = db.get("comments", Db.i(json, "commentId"), "评论不存在");
			JsonObject g = db.find("goods", c.get("productId").getAsInt());
			if (g == null) throw new Fail("评论不存在");
			shop(db, m, g.get("shopId").getAsInt());
			String content = Db.s(json, "content").trim();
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
			try { uid = Integer.parseInt(Db.s(json, "userId").replaceFirst("^u", "")); } catch (NumberFormatException e) { throw new Fail("参数错误：userId"); }
			db.get("users", uid, "用户不存在");
			if (cs.contains(new JsonPrimitive(uid))) throw new Fail("该用户已经是您的客户");
			cs.add(uid);
			return new Db.Ok("添加成功", null);
		}
		case 1037: {
			String k = Db.s(json, "keyword").trim().toLowerCase();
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
		return db.get("merchants", Db.i(json, "merchantId"), "商家不存在");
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
		String name = Db.s(json, "name").trim(), pass = Db.s(json, "password");
		if (name.isEmpty() || pass.isEmpty()) throw new Fail("账号和密码不能为空");
		if (byName(db, name) != null) throw new Fail("该账号已存在");
		int cate = Db.i(json, "cateId");
		db.get("shopCates", cate, "分类不存在");
		String school = Db.s(json, "school");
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
		JsonObject s = shop(db, merchant(db, json), Db.i(json, "shopId"));
		int type = Db.i(json, "type");
		String k = Db.s(json, "search").trim().toLowerCase();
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
		JsonObject g = db.get("goods", Db.i(json, "id"), "商品不存在");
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
