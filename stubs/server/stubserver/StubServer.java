// Stand-in for the app's backend: an HTTP (port 80) and HTTPS (port 443) server on 127.0.0.1 serving the API,
// pages and images for every host name, its data seeded from stubs/seed.json.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
	static final Gson GSON = new GsonBuilder().serializeNulls().create();
	final Db db;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private StubServer() throws Exception {
		File dir = new File(System.getProperty("stubs.dir", "stubs"));
		db = new Db(new File(dir, "seed.json"));
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", this::serve);
			s.setExecutor(pool);
			s.start();
		}
	}

	/** Seeds the data afresh and starts listening. */
	public static StubServer start() {
		System.setProperty("java.awt.headless", "true");
		try {
			return new StubServer();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server failed to start", e);
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	/** Stops the plain-HTTP listener only: requests that must travel encrypted still get through on HTTPS. */
	public void stopHttp() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server listening on http://127.0.0.1:80/ and https://127.0.0.1:443/ (all host names of stubs/hosts)");
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.matches("/index\\.php/Api/(Merchant|Index)/index\\.html")) {
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				send(ex, 200, "application/json; charset=utf-8", api(path.contains("/Merchant/") ? "Merchant" : "Index", form).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/index.php/Api/Merchant/index/code/1026/merchantId/")) {
				send(ex, 200, "application/json; charset=utf-8", upload(path.substring(path.lastIndexOf('/') + 1), ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/im/connect")) {
				String user = db.tokens.get(form(new String(body, StandardCharsets.UTF_8)).get("token"));
				send(ex, user == null ? 404 : 200, "text/plain; charset=utf-8", (user == null ? "unknown token" : user).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/index.php/Home/Index/")) {
				String page = path.substring(path.lastIndexOf('/') + 1);
				String title = page.equals("about") ? "关于我们" : page.equals("merchant") ? "使用帮助" : "活动";
				String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
						+ "</h1><p>校园商家版：管理店铺、商品、订单与顾客。</p></body></html>";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/upload/") && db.uploads.containsKey(path.substring(8))) {
				send(ex, 200, "image/jpeg", db.uploads.get(path.substring(8)));
			} else if (path.matches(".*\\.(png|jpg|jpeg|gif)")) {
				send(ex, 200, "image/png", png(path));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String api(String module, Map<String, String> form) {
		JsonObject res = new JsonObject();
		try {
			String j = form.get("json");
			JsonObject json = j == null || j.isEmpty() ? new JsonObject() : JsonParser.parseString(j).getAsJsonObject();
			int code;
			try { code = Integer.parseInt(form.get("code")); } catch (RuntimeException e) { throw new Fail("参数错误：code"); }
			Object out;
			synchronized (db) {
				out = module.equals("Merchant") && (code <= 1018 || code == 1022 || code == 1025)
						? Handlers.handle(db, code, json) : Handlers.handle(db, module, code, json);
			}
			String msg = "成功";
			if (out instanceof Db.Ok) { msg = ((Db.Ok) out).msg; out = ((Db.Ok) out).data; }
			res.addProperty("resCode", 1);
			res.addProperty("resMsg", msg);
			res.add("resData", out == null ? new JsonPrimitive("") : GSON.toJsonTree(out));
		} catch (Fail f) {
			res.addProperty("resCode", 0);
			res.addProperty("resMsg", f.getMessage());
		} catch (JsonParseException | IllegalStateException e) {
			res.addProperty("resCode", 0);
			res.addProperty("resMsg", "参数错误");
		}
		return GSON.toJson(res);
	}

	/** Code 1026: the multipart part "head" becomes the merchant's icon. */
	private String upload(String merchantId, String type, byte[] body) {
		JsonObject res = new JsonObject();
		synchronized (db) {
			JsonObject m = db.find("merchants", Integer.parseInt(merchantId.replaceAll("\\D", "0")));
			byte[] head = type == null || !type.contains("boundary=") ? null : part(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), "head");
			if (m == null || head == null || head.length == 0) {
				res.addProperty("resCode", 0);
				res.addProperty("resMsg", m == null ? "商家不存在" : "没有收到图片");
			} else {
				String name = "m" + merchantId + "-" + System.nanoTime() + ".jpg";
				db.uploads.put(name, head);
				m.addProperty("icon", Db.HOST + "/upload/" + name);
				res.addProperty("resCode", 1);
				res.addProperty("resMsg", "上传成功");
				res.addProperty("resData", m.get("icon").getAsString());
			}
		}
		return GSON.toJson(res);
	}

	/** The content of the form-data part with that name, or null. */
	static byte[] part(byte[] body, String boundary, String name) {
		String s = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + boundary;
		for (int at = s.indexOf(sep); at >= 0; ) {
			int next = s.indexOf("\r\n" + sep, at + sep.length());
			int head = s.indexOf("\r\n\r\n", at);
			if (next < 0 || head < 0 || head > next) return null;
			if (s.substring(at, head).matches("(?is).*name=\"" + name + "\".*"))
				return Arrays.copyOfRange(body, head + 4, next);
			at = next + 2;
		}
		return null;
	}

	static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String kv : body.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** A plain one-colour PNG, its colour taken from the path. */
	static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}
}
