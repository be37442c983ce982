// Stands in for the app's backend: every endpoint the app calls, answered from state in memory.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {
	public static volatile String version = "2.1";
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> cleartext = Collections.synchronizedList(new ArrayList<String>());
	public static volatile String maintenance = null;
	public static final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String[] CLIPS = { "intro", "ready", "urge", "win", "lose", "draw" };
	private static final String[] EDITABLE = { "name", "sex", "height", "weight", "birthyear", "birthday", "starbody",
			"city", "b1", "b2", "b3", "mobile", "dream", "statename", "tjr", "c_qq", "email", "experience", "skills",
			"header", "photo1", "photo2", "photo3", "photo4", "photo5", "photo6", "photo7", "photo8", "photo9" };
	private static final List<String> ENDPOINTS = Arrays.asList("check_version", "phone_login", "third_login",
			"user_uloguser_reg", "third_setbase02", "file_upload", "get_game_objuser_info", "user_b_edit02",
			"get_userwealth", "dreams_list2", "dynamic_list", "praise_dynamic", "user_dynamic_sys_list", "adv_list02",
			"activity_list02", "join_activity", "get_hd_act_list", "add_hd_act", "get_hd_need_list", "add_hd_need",
			"get_hd_chat_list2", "add_hd_chat2", "get_latest_hd_chat_list2", "game_objusers_list02",
			"get_user_to_user_intimacy", "get_player_gameinfo", "game_results", "get_user_latest_battle_list",
			"gifts_shop_list02", "buy_all_by_netpay02", "get_gameuser_works_list", "unlock_work", "photo_list",
			"photo_add", "photo_del", "photo_report");
	private static final byte[] MP4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's',
			'o', 'm', 'm', 'p', '4', '2' };

	private static HttpServer http;
	private static HttpsServer https;

	private static JsonObject seed;
	private static long seq;
	private static Map<String, User> users;
	private static Map<String, String> thirds;
	private static Map<String, byte[]> files;
	private static Map<String, JsonObject> fileMeta;
	private static List<User> stars;
	private static List<JsonObject> activities, dynamics, sysfeed, adverts, gifts, works;
	public static List<JsonObject> reports;
	private static Map<String, List<JsonObject>> albums, threads;
	private static Map<String, String> joins;
	private static Set<String> praises, unlocks;
	private static Map<String, Integer> intimacy;
	private static Map<String, Map<String, Long>> battles;
	private static Map<String, JsonObject> orders;
	private static User agency;

	static class User {
		String id, loguser, password = "", type, key, index;
		int beans, card1, card2;
		JsonObject p = new JsonObject();
	}

	public static synchronized void start() {
		if (http != null) {
			return;
		}
		try {
			reset();
			SSLContext ssl = SSLContext.getInstance("TLS");
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stubserver.keystore", "stubs/server.jks")), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			ssl.init(kmf.getKeyManagers(), null, null);
			final HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
			final HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 443), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer x : new HttpServer[] { h, s }) {
				x.createContext("/", StubServer::handle);
				x.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
			}
			Thread starter = new Thread(() -> {
				h.start();
				s.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			http = h;
			https = s;
		} catch (Exception e) {
			throw new IllegalStateException("stub server failed to start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server on 127.0.0.1:80 and :443");
		Thread.sleep(Long.MAX_VALUE);
	}

	public static synchronized void reset() throws IOException {
		seed = JsonParser.parseString(new String(Files.readAllBytes(new File(System.getProperty("stubserver.seed",
				"stubs/seed.json")).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		seq = 100000;
		users = new LinkedHashMap<>();
		thirds = new HashMap<>();
		files = new HashMap<>();
		fileMeta = new HashMap<>();
		stars = new ArrayList<>();
		albums = new HashMap<>();
		threads = new HashMap<>();
		joins = new LinkedHashMap<>();
		praises = new HashSet<>();
		unlocks = new HashSet<>();
		intimacy = new HashMap<>();
		battles = new HashMap<>();
		orders = new HashMap<>();
		reports = new ArrayList<>();
		calls.clear();
		cleartext.clear();
		replies.clear();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
			String[] v = e.getValue().getAsString().split("[ x]");
			int w = v.length > 2 ? Integer.parseInt(v[1]) : 120, h = v.length > 2 ? Integer.parseInt(v[2]) : 120;
			putFile(e.getKey(), png(v[0], w, h), "photo", "png", w, h);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) {
			putFile(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8), "page", "html", 0, 0);
		}
		for (JsonElement e : seed.getAsJsonArray("sounds")) {
			putFile(e.getAsString(), "#!AMR\n".getBytes(StandardCharsets.US_ASCII), "sound", "amr", 0, 0);
		}
		agency = seedUser(seed.getAsJsonObject("agency"));
		for (JsonObject o : list("stars")) {
			User x = seedUser(o);
			stars.add(x);
			Map<String, byte[]> clips = new LinkedHashMap<>();
			for (String c : CLIPS) {
				clips.put(c + "/" + c + "1.mp4", MP4);
			}
			files.put(str(x.p, "gfile"), zip(clips));
			for (int i = 9; i >= 1; i--) {
				if (x.p.has("photo" + i)) {
					addPhoto(x.id, str(x.p, "photo" + i), "0", "2014-05-01 12:00:00");
				}
			}
		}
		index(stars.size(), stars.toArray());
		activities = list("activities");
		dynamics = list("dynamics");
		sysfeed = list("sysfeed");
		adverts = list("adverts");
		gifts = list("gifts");
		works = list("works");
		for (JsonObject w : works) {
			Map<String, byte[]> content = new LinkedHashMap<>();
			if ("1".equals(str(w, "type"))) {
				content.put("clip.mp4", MP4);
			} else {
				int i = 1;
				for (JsonElement c : w.getAsJsonArray("_colors")) {
					content.put(i++ + ".png", png(c.getAsString(), 320, 480));
				}
			}
			files.put(str(w, "fid"), zip(content));
		}
	}

	public static synchronized String[] addUser(String name, String password, String type) {
		User x = newUser(type);
		x.p.addProperty("name", name);
		x.password = password;
		return new String[] { x.id, x.loguser, x.key };
	}

	public static synchronized String replyNeed(String userId, String text) {
		return text(agency, "need:" + userId, text);
	}

	public static synchronized String replyChat(String fromId, String toId, String text) {
		return text(users.get(fromId), pair(fromId, toId), text);
	}

	public static synchronized void setIntimacy(String userId, String starId, int value) {
		intimacy.put(userId + "|" + starId, value);
	}

	public static synchronized String profileField(String userId, String key) {
		return str(users.get(userId).p, key);
	}

	public static synchronized boolean sizeAsSent(String fid) {
		return num(str(fileMeta.get(fid), "fsize")) == files.get(fid).length;
	}

	public static synchronized void setBeans(String userId, int beans) {
		users.get(userId).beans = beans;
	}

	public static synchronized byte[] setFile(String fid, byte[] b) {
		return files.put(fid, b);
	}

	public static synchronized boolean payOrder(String orderId) {
		JsonObject o = orders.get(orderId);
		if (o == null || o.has("_paid")) {
			return false;
		}
		o.addProperty("_paid", "1");
		User x = users.get(str(o, "_user"));
		int n = Integer.parseInt(str(o, "_value")) * Integer.parseInt(str(o, "count"));
		String kind = str(o, "_kind");
		if (kind.equals("bean")) {
			x.beans += n;
		} else if (kind.equals("card1")) {
			x.card1 += n;
		} else {
			x.card2 += n;
		}
		return true;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, byte[]> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"),
					ex.getRequestBody().readAllBytes());
			JsonObject q = new JsonObject();
			if (parts.containsKey("p")) {
				q = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(parts.get("p")),
						StandardCharsets.UTF_8)).getAsJsonObject();
			}
			calls.add(name);
			if (!(ex instanceof HttpsExchange)) {
				cleartext.add(name);
			}
			if (System.getProperty("stubserver.verbose") != null) {
				System.err.println("stubserver " + name + " " + q);
			}
			if (replies.containsKey(name)) {
				String reply = replies.get(name);
				send(ex, reply == null ? 500 : 200, reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (name.equals("file_get") || name.equals("file_get3")) {
				byte[] b;
				synchronized (StubServer.class) {
					b = me(q) == null ? null : files.get(str(q, "f"));
				}
				if (b == null) {
					ex.sendResponseHeaders(me(q) == null ? 403 : 404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-type", "application/octet-stream");
				send(ex, 200, b);
				return;
			}
			JsonObject r;
			synchronized (StubServer.class) {
				r = call(name, q, parts.get("f"));
			}
			if (r == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-type", "text/plain; charset=utf-8");
			send(ex, 200, Base64.getEncoder().encode(GSON.toJson(r).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
		ex.sendResponseHeaders(code, b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	private static JsonObject call(String name, JsonObject q, byte[] f) {
		JsonObject r;
		if (!ENDPOINTS.contains(name)) {
			return null;
		}
		switch (name) {
		case "check_version":
			r = ok("");
			r.add("infos", infos());
			return r;
		case "phone_login": {
			String miss = miss(q, "u", "p");
			if (miss != null) {
				return missing(miss);
			}
			for (User x : users.values()) {
				if (x.loguser.equals(str(q, "u")) && !x.password.isEmpty() && x.password.equals(str(q, "p"))) {
					return login(x);
				}
			}
			return err("2", "账号或密码错误");
		}
		case "third_login": {
			String miss = miss(q, "third", "uid");
			if (miss != null) {
				return missing(miss);
			}
			String id = thirds.get(str(q, "third") + "|" + str(q, "uid"));
			if (id == null) {
				id = newUser("third").id;
				thirds.put(str(q, "third") + "|" + str(q, "uid"), id);
			}
			return login(users.get(id));
		}
		case "user_uloguser_reg": {
			String miss = miss(q, "name", "password");
			if (miss != null) {
				return missing(miss);
			}
			if (byName(str(q, "name")) != null) {
				return err("2", "该用户名已被注册");
			}
			User x = newUser("third");
			x.p.addProperty("name", str(q, "name"));
			x.password = str(q, "password");
			r = ok("注册成功");
			JsonObject u = new JsonObject();
			u.addProperty("id", x.id);
			u.addProperty("type", x.type);
			u.addProperty("k", x.key);
			u.addProperty("loguser", x.loguser);
			r.add("user", u);
			return r;
		}
		}
		User me = me(q);
		if (me == null) {
			return err("1002", "账号已过期，请重新登录");
		}
		if (maintenance != null) {
			return err("3", maintenance);
		}
		switch (name) {
		case "third_setbase02": {
			String miss = miss(q, "name", "header");
			if (miss != null) {
				return missing(miss);
			}
			User other = byName(str(q, "name"));
			if (other != null && other != me) {
				return err("2", "该昵称已被使用");
			}
			if (!files.containsKey(str(q, "header"))) {
				return err("3", "文件不存在");
			}
			me.p.addProperty("name", str(q, "name"));
			me.p.addProperty("sex", q.has("sex") ? str(q, "sex") : "0");
			me.p.addProperty("header", str(q, "header"));
			me.p.add("itype", q.has("itype") ? q.get("itype") : new JsonArray());
			me.type = "normal";
			r = ok("资料已保存");
			r.addProperty("k", me.key);
			return r;
		}
		case "file_upload": {
			if (f == null) {
				return missing("f");
			}
			String fid = "f" + next();
			putFile(fid, f, str(q, "ftype"), str(q, "ext"), num(str(q, "fwidth")), num(str(q, "fheight")));
			fileMeta.get(fid).addProperty("owner", me.id);
			fileMeta.get(fid).addProperty("lenght", str(q, "lenght"));
			fileMeta.get(fid).addProperty("fsize", str(q, "fsize"));
			r = ok("上传成功");
			r.addProperty("fid", fid);
			return r;
		}
		case "get_game_objuser_info": {
			User x = users.get(q.has("uid") ? str(q, "uid") : me.id);
			if (x == null) {
				return err("2", "用户不存在");
			}
			r = ok("");
			JsonObject d = profile(me, x);
			d.addProperty("id", x.id);
			d.addProperty("type", x.type);
			r.add("d", d);
			return r;
		}
		case "user_b_edit02": {
			if (q.has("uid") && !str(q, "uid").equals(me.id)) {
				return err("2", "只能修改自己的资料");
			}
			if (q.has("name")) {
				User other = byName(str(q, "name"));
				if (str(q, "name").isEmpty() || (other != null && other != me)) {
					return err("2", "该昵称已被使用");
				}
			}
			for (String key : EDITABLE) {
				if (q.has(key) && (key.startsWith("photo") || key.equals("header")) && !files.containsKey(str(q, key))) {
					return err("3", "文件不存在");
				}
			}
			for (String key : EDITABLE) {
				if (q.has(key)) {
					me.p.addProperty(key, str(q, key));
				}
			}
			if (q.has("itype")) {
				me.p.add("itype", q.get("itype"));
			}
			return ok("修改成功");
		}
		case "get_userwealth":
			r = ok("");
			r.addProperty("wealth", str(me.p, "money"));
			return r;
		case "dreams_list2": {
			List<JsonObject> l = new ArrayList<>();
			for (User x : stars) {
				if (!q.has("type") || str(q, "type").equals(str(x.p, "sex"))) {
					JsonObject o = profile(me, x);
					o.addProperty("id", x.id);
					o.addProperty("count", String.valueOf(l.size() + 1));
					l.add(o);
				}
			}
			r = ok("");
			r.addProperty("count", String.valueOf(l.size()));
			r.add("datas", page(l, q));
			return r;
		}
		case "dynamic_list": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : dynamics) {
				JsonObject d = clean(o);
				User s = users.get(str(o, "suid"));
				if (s != null) {
					d.addProperty("suname", str(s.p, "name"));
					d.addProperty("suheader", str(s.p, "header"));
					d.addProperty("sutype", str(s.p, "starbody"));
				}
				d.addProperty("prasie", praises.contains(me.id + "|" + str(o, "id")) ? "1" : "0");
				d.addProperty("prasiecount", String.valueOf(praiseCount(str(o, "id"))));
				l.add(d);
			}
			r = ok("");
			r.add("d", page(l, q));
			return r;
		}
		case "praise_dynamic": {
			String dyid = str(q, "dyid");
			if (find(dynamics, dyid) == null) {
				return err("3", "动态不存在");
			}
			if (str(q, "type").equals("0")) {
				praises.remove(me.id + "|" + dyid);
			} else {
				praises.add(me.id + "|" + dyid);
			}
			r = ok("");
			r.addProperty("count", String.valueOf(praiseCount(dyid)));
			return r;
		}
		case "user_dynamic_sys_list":
			r = ok("");
			r.add("d", page(cleanAll(sysfeed), q));
			return r;
		case "adv_list02":
			r = ok("");
			r.add("datas", page(cleanAll(adverts), q));
			return r;
		case "activity_list02": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : activities) {
				if ((!str(q, "type").equals("3") || joins.containsKey(me.id + "|" + str(o, "id")))
						&& (!q.has("atype") || str(q, "atype").equals(str(o, "atype")))) {
					l.add(clean(o));
				}
			}
			r = ok(l.isEmpty() ? "暂无活动" : "");
			r.add("d", page(l, q));
			return r;
		}
		case "join_activity": {
			String aid = str(q, "aid");
			if (find(activities, aid) == null) {
				return err("3", "活动不存在");
			}
			if (joins.containsKey(me.id + "|" + aid)) {
				return err("2", "您已经报过名了");
			}
			joins.put(me.id + "|" + aid, next());
			r = ok("报名成功");
			r.addProperty("amid", joins.get(me.id + "|" + aid));
			return r;
		}
		case "get_hd_act_list":
			if (find(activities, str(q, "acid")) == null) {
				return err("3", "活动不存在");
			}
			return thread("act:" + str(q, "acid"), q);
		case "add_hd_act":
			if (find(activities, str(q, "acid")) == null) {
				return err("3", "活动不存在");
			}
			return post(me, "act:" + str(q, "acid"), q, "vext");
		case "get_hd_need_list":
			return thread("need:" + me.id, q);
		case "add_hd_need":
			return post(me, "need:" + me.id, q, "vext");
		case "get_hd_chat_list2": {
			if (!users.containsKey(str(q, "aid"))) {
				return err("3", "用户不存在");
			}
			r = thread(pair(me.id, str(q, "aid")), q);
			JsonArray d = new JsonArray();
			for (JsonElement e : r.getAsJsonArray("d")) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				m.addProperty("acid", str(q, "aid"));
				d.add(m);
			}
			r.add("d", d);
			return r;
		}
		case "add_hd_chat2":
			if (!users.containsKey(str(q, "aid")) || str(q, "aid").equals(me.id)) {
				return err("3", "用户不存在");
			}
			return post(me, pair(me.id, str(q, "aid")), q, "voiceext");
		case "get_latest_hd_chat_list2": {
			List<JsonObject> l = new ArrayList<>();
			for (Map.Entry<String, List<JsonObject>> e : threads.entrySet()) {
				String[] ab = e.getKey().split("[:|]");
				if (ab[0].equals("chat") && (ab[1].equals(me.id) || ab[2].equals(me.id)) && !e.getValue().isEmpty()) {
					JsonObject m = e.getValue().get(0);
					User other = users.get(ab[1].equals(me.id) ? ab[2] : ab[1]);
					JsonObject o = new JsonObject();
					for (String key : new String[] { "index", "ctype", "text", "photo", "voice", "length" }) {
						o.addProperty(key, str(m, key));
					}
					o.addProperty("id", e.getKey());
					o.addProperty("hdid", str(m, "id"));
					o.addProperty("voiceext", str(m, "vext"));
					o.addProperty("suid", other.id);
					o.addProperty("suname", str(other.p, "name"));
					o.addProperty("suheader", str(other.p, "header"));
					l.add(o);
				}
			}
			l.sort((a, b) -> Long.compare(num(str(b, "index")), num(str(a, "index"))));
			r = ok("");
			r.add("datas", page(l, q));
			return r;
		}
		case "game_objusers_list02": {
			List<JsonObject> l = new ArrayList<>();
			for (User x : stars) {
				JsonObject o = profile(me, x);
				o.addProperty("uid", x.id);
				o.addProperty("uname", str(x.p, "name"));
				o.addProperty("uloguser", x.loguser);
				o.addProperty("uheader", str(x.p, "header"));
				o.addProperty("glevle", str(x.p, "glevel"));
				o.addProperty("levle", str(x.p, "glevel"));
				l.add(o);
			}
			r = ok("");
			r.add("d", page(l, q));
			return r;
		}
		case "get_user_to_user_intimacy":
			if (!users.containsKey(str(q, "uid"))) {
				return err("3", "用户不存在");
			}
			r = ok("");
			r.addProperty("intimacy", String.valueOf(intimacy(me.id, str(q, "uid"))));
			return r;
		case "get_player_gameinfo":
			r = ok("");
			r.add("d", wallet(me, new JsonObject()));
			return r;
		case "game_results": {
			User star = users.get(str(q, "uid"));
			String result = str(q, "result");
			if (star == null || !stars.contains(star)) {
				return err("3", "用户不存在");
			}
			if (!Arrays.asList("win", "lose", "draw").contains(result)) {
				return missing("result");
			}
			if (me.beans <= 0) {
				return err("2", "星豆不足，请购买星豆");
			}
			if (q.has("card")) {
				if (me.card1 <= 0) {
					return err("2", "先知卡不足");
				}
				me.card1--;
			}
			me.beans--;
			int gain = result.equals("win") ? 100 : result.equals("draw") ? 50 : 20;
			intimacy.put(me.id + "|" + star.id, intimacy(me.id, star.id) + gain);
			battles.computeIfAbsent(me.id, k -> new HashMap<>()).put(star.id, Long.parseLong(next()));
			r = wallet(me, ok(""));
			r.addProperty("intimacy", String.valueOf(intimacy(me.id, star.id)));
			return r;
		}
		case "get_user_latest_battle_list": {
			List<JsonObject> l = new ArrayList<>();
			for (Map.Entry<String, Long> e : battles.getOrDefault(me.id, new HashMap<>()).entrySet()) {
				User x = users.get(e.getKey());
				JsonObject o = new JsonObject();
				o.addProperty("index", String.valueOf(e.getValue()));
				o.addProperty("uid", x.id);
				o.addProperty("uname", str(x.p, "name"));
				o.addProperty("uphoto", str(x.p, "header"));
				for (String key : new String[] { "mphoto", "pphoto", "isplaying", "gfile", "prob", "glevel" }) {
					o.addProperty(key, str(x.p, key));
				}
				o.addProperty("intimacy", String.valueOf(intimacy(me.id, x.id)));
				l.add(o);
			}
			l.sort((a, b) -> Long.compare(num(str(b, "index")), num(str(a, "index"))));
			r = ok("");
			r.add("d", page(l, q));
			return r;
		}
		case "gifts_shop_list02": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : gifts) {
				if (!q.has("type") || q.getAsJsonArray("type").contains(o.get("_kind"))) {
					l.add(clean(o));
				}
			}
			r = ok("");
			r.add("datas", page(l, q));
			return r;
		}
		case "buy_all_by_netpay02": {
			JsonObject g = find(gifts, str(q, "pid"));
			int count = (int) num(str(q, "count"));
			if (g == null) {
				return err("3", "商品不存在");
			}
			if (count < 1) {
				return missing("count");
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", next());
			o.addProperty("price", String.valueOf(num(str(g, "price")) * count));
			o.addProperty("title", str(g, "title"));
			o.addProperty("detail", str(g, "title") + " x" + count);
			o.addProperty("count", String.valueOf(count));
			orders.put(str(o, "id"), o);
			r = ok("");
			r.add("d", o.deepCopy());
			o.addProperty("_user", me.id);
			o.addProperty("_kind", str(g, "_kind"));
			o.addProperty("_value", str(g, "value"));
			return r;
		}
		case "get_gameuser_works_list": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : works) {
				if (str(o, "uid").equals(str(q, "uid"))) {
					JsonObject w = clean(o);
					w.addProperty("state", str(o, "_state").equals("1") || unlocks.contains(me.id + "|" + str(o, "id"))
							? "1" : "0");
					l.add(w);
				}
			}
			r = ok("");
			r.add("d", page(l, q));
			return r;
		}
		case "unlock_work":
			if (find(works, str(q, "guwid")) == null) {
				return err("3", "作品不存在");
			}
			unlocks.add(me.id + "|" + str(q, "guwid"));
			return ok("解锁成功");
		case "photo_list":
			r = ok("");
			r.add("datas", page(albums.getOrDefault(q.has("uid") ? str(q, "uid") : me.id, new ArrayList<>()), q));
			return r;
		case "photo_add":
			if (!files.containsKey(str(q, "photo"))) {
				return err("3", "文件不存在");
			}
			addPhoto(me.id, str(q, "photo"), q.has("type") ? str(q, "type") : "0", now());
			return ok("发布照片成功");
		case "photo_del": {
			List<JsonObject> l = albums.getOrDefault(me.id, new ArrayList<>());
			JsonObject o = find(l, str(q, "pid"));
			if (o == null) {
				return err("3", "照片不存在");
			}
			l.remove(o);
			return ok("删除成功");
		}
		case "photo_report": {
			JsonObject o = new JsonObject();
			o.addProperty("u", me.id);
			for (String key : new String[] { "uid", "fid", "note" }) {
				o.addProperty(key, str(q, key));
			}
			reports.add(o);
			return ok("举报成功");
		}
		}
		return null;
	}

	private static User me(JsonObject q) {
		synchronized (StubServer.class) {
			User x = users.get(str(q, "u"));
			return x != null && x.key.equals(str(q, "k")) ? x : null;
		}
	}

	private static JsonObject login(User x) {
		JsonObject r = ok("登录成功");
		r.addProperty("k", x.key);
		JsonObject u = new JsonObject();
		u.addProperty("id", x.id);
		u.addProperty("header", str(x.p, "header"));
		u.addProperty("type", x.type);
		u.addProperty("name", str(x.p, "name"));
		r.add("user", u);
		r.add("infos", infos());
		return r;
	}

	private static JsonObject infos() {
		JsonObject o = new JsonObject();
		o.addProperty("ver_duoku", version);
		o.addProperty("update_duoku", str(seed, "update"));
		o.addProperty("update_android", str(seed, "update"));
		o.addProperty("info_android", str(seed, "updateInfo"));
		return o;
	}

	private static JsonObject profile(User me, User x) {
		JsonObject d = clean(x.p);
		d.addProperty("loguser", x.loguser);
		d.addProperty("index", x.index == null ? x.id : x.index);
		if (d.has("birthday")) {
			d.addProperty("birhday", str(d, "birthday"));
		}
		if (!d.has("itype")) {
			d.add("itype", new JsonArray());
		}
		d.addProperty("intimacy", String.valueOf(intimacy(me.id, x.id)));
		return d;
	}

	private static JsonObject wallet(User x, JsonObject o) {
		o.addProperty("card1", String.valueOf(x.card1));
		o.addProperty("card2", String.valueOf(x.card2));
		o.addProperty("beans", String.valueOf(x.beans));
		return o;
	}

	private static JsonObject thread(String key, JsonObject q) {
		JsonObject r = ok("");
		r.add("d", page(threads.getOrDefault(key, new ArrayList<>()), q));
		return r;
	}

	private static JsonObject post(User me, String key, JsonObject q, String extKey) {
		String ctype = str(q, "ctype");
		String bad = ctype.equals("text") ? (str(q, "text").isEmpty() ? "text" : null)
				: ctype.equals("photo") ? (files.containsKey(str(q, "photo")) ? null : "photo")
				: ctype.equals("sound") ? (files.containsKey(str(q, "voice")) && num(str(q, "length")) >= 0 ? null : "voice")
				: "ctype";
		if (bad != null) {
			return missing(bad);
		}
		String id = text(me, key, str(q, "text"));
		JsonObject m = threads.get(key).get(0);
		m.addProperty("ctype", ctype);
		m.addProperty("photo", str(q, "photo"));
		m.addProperty("voice", str(q, "voice"));
		m.addProperty("vext", str(q, extKey));
		m.addProperty("length", q.has("length") ? str(q, "length") : "0");
		m.addProperty("rtype", q.has("rtype") ? str(q, "rtype") : "0");
		JsonObject r = ok("发送成功");
		r.addProperty("id", id);
		r.addProperty("index", id);
		return r;
	}

	private static String text(User from, String key, String text) {
		String id = next();
		JsonObject m = new JsonObject();
		m.addProperty("id", id);
		m.addProperty("index", id);
		m.addProperty("suid", from.id);
		m.addProperty("suname", str(from.p, "name"));
		m.addProperty("suheader", str(from.p, "header"));
		m.addProperty("ctype", "text");
		m.addProperty("text", text);
		m.addProperty("photo", "");
		m.addProperty("voice", "");
		m.addProperty("vext", "");
		m.addProperty("length", "0");
		m.addProperty("rtype", "0");
		m.addProperty("acid", key.startsWith("act:") ? key.substring(4) : "");
		m.addProperty("time", now());
		threads.computeIfAbsent(key, k -> new ArrayList<>()).add(0, m);
		return id;
	}

	private static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? "chat:" + a + "|" + b : "chat:" + b + "|" + a;
	}

	private static JsonArray page(List<JsonObject> l, JsonObject q) {
		long from = num(str(q, "index"));
		long count = q.has("count") ? num(str(q, "count")) : 15;
		JsonArray a = new JsonArray();
		for (JsonObject o : l) {
			if (a.size() < count && (from <= 0 || num(str(o, "index")) < from)) {
				a.add(o);
			}
		}
		return a;
	}

	private static User newUser(String type) {
		User x = new User();
		x.id = next();
		x.loguser = String.valueOf(8000000 + users.size());
		x.type = type;
		x.key = Long.toHexString(Double.doubleToLongBits(Math.random()));
		JsonObject n = seed.getAsJsonObject("newUser");
		x.p.addProperty("sex", str(n, "sex"));
		x.p.addProperty("money", str(n, "money"));
		x.beans = (int) num(str(n, "beans"));
		x.card1 = (int) num(str(n, "card1"));
		x.card2 = (int) num(str(n, "card2"));
		users.put(x.id, x);
		return x;
	}

	private static User seedUser(JsonObject o) {
		User x = new User();
		x.id = str(o, "id");
		x.loguser = str(o, "loguser");
		x.type = "normal";
		x.key = Long.toHexString(Double.doubleToLongBits(Math.random()));
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (!e.getKey().equals("id") && !e.getKey().equals("loguser")) {
				x.p.add(e.getKey(), e.getValue());
			}
		}
		users.put(x.id, x);
		return x;
	}

	private static User byName(String name) {
		for (User x : users.values()) {
			if (str(x.p, "name").equals(name)) {
				return x;
			}
		}
		return null;
	}

	private static void addPhoto(String uid, String fid, String type, String date) {
		JsonObject m = fileMeta.get(fid);
		JsonObject o = new JsonObject();
		String id = next();
		o.addProperty("id", id);
		o.addProperty("index", id);
		o.addProperty("photo", fid);
		o.addProperty("pdate", date);
		o.addProperty("width", str(m, "width"));
		o.addProperty("height", str(m, "height"));
		o.addProperty("size", String.valueOf(files.get(fid).length));
		o.addProperty("type", type);
		albums.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, o);
	}

	private static void putFile(String fid, byte[] b, String ftype, String ext, long w, long h) {
		files.put(fid, b);
		JsonObject m = new JsonObject();
		m.addProperty("ftype", ftype);
		m.addProperty("ext", ext);
		m.addProperty("width", String.valueOf(w));
		m.addProperty("height", String.valueOf(h));
		fileMeta.put(fid, m);
	}

	private static int intimacy(String u, String other) {
		return intimacy.getOrDefault(u + "|" + other, 0);
	}

	private static int praiseCount(String dyid) {
		int n = 0;
		for (String s : praises) {
			if (s.endsWith("|" + dyid)) {
				n++;
			}
		}
		return n;
	}

	private static List<JsonObject> list(String key) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray(key)) {
			l.add(e.getAsJsonObject().deepCopy());
		}
		index(l.size(), l.toArray());
		return l;
	}

	private static void index(int n, Object[] items) {
		for (int i = 0; i < n; i++) {
			if (items[i] instanceof User) {
				((User) items[i]).index = String.valueOf(n - i);
			} else if (!((JsonObject) items[i]).has("index")) {
				((JsonObject) items[i]).addProperty("index", String.valueOf(n - i));
			}
		}
	}

	private static JsonObject find(List<JsonObject> l, String id) {
		for (JsonObject o : l) {
			if (str(o, "id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static JsonObject clean(JsonObject o) {
		JsonObject c = new JsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (!e.getKey().startsWith("_")) {
				c.add(e.getKey(), e.getValue().deepCopy());
			}
		}
		return c;
	}

	private static List<JsonObject> cleanAll(List<JsonObject> l) {
		List<JsonObject> c = new ArrayList<>();
		for (JsonObject o : l) {
			c.add(clean(o));
		}
		return c;
	}

	private static JsonObject ok(String m) {
		return err("1", m);
	}

	private static JsonObject err(String c, String m) {
		JsonObject r = new JsonObject();
		r.addProperty("c", c);
		r.addProperty("m", m);
		return r;
	}

	private static String miss(JsonObject q, String... keys) {
		for (String key : keys) {
			if (str(q, key).isEmpty()) {
				return key;
			}
		}
		return null;
	}

	private static JsonObject missing(String key) {
		return err("3", "缺少参数：" + key);
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static long num(String s) {
		try {
			return (long) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static synchronized String next() {
		return String.valueOf(++seq);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Map<String, byte[]> parts(String type, byte[] b) {
		Map<String, byte[]> m = new HashMap<>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";,]+)\"?").matcher(type == null ? "" : type);
		if (!bm.find()) {
			return m;
		}
		byte[] delim = ("\r\n--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (i >= 0) {
			int hs = i + delim.length;
			int he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
			int next = he < 0 ? -1 : indexOf(b, delim, he + 4);
			if (next < 0) {
				break;
			}
			Matcher nm = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(new String(b, hs, he - hs,
					StandardCharsets.ISO_8859_1));
			if (nm.find()) {
				m.put(nm.group(1), Arrays.copyOfRange(b, he + 4, next));
			}
			i = next + 2;
		}
		return m;
	}

	private static int indexOf(byte[] b, byte[] p, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) {
				if (b[i + j] != p[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			Set<String> dirs = new HashSet<>();
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				int slash = e.getKey().indexOf('/');
				if (slash > 0 && dirs.add(e.getKey().substring(0, slash + 1))) {
					z.putNextEntry(new ZipEntry(e.getKey().substring(0, slash + 1)));
					z.closeEntry();
				}
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return bo.toByteArray();
	}

	private static byte[] png(String rgb, int w, int h) throws IOException {
		int c = Integer.parseInt(rgb, 16);
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int o = y * (w * 3 + 1) + 1 + x * 3;
				raw[o] = (byte) (c >> 16);
				raw[o + 1] = (byte) (c >> 8);
				raw[o + 2] = (byte) c;
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater(9))) {
			d.write(raw);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(bo, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24),
				(byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(bo, "IDAT", idat.toByteArray());
		chunk(bo, "IEND", new byte[0]);
		return bo.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream bo, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		bo.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		bo.write(t);
		bo.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long v = crc.getValue();
		bo.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}
}
