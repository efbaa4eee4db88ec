/*
 * STAND-IN, not the real service: the course platform (organisation profile, passport login,
 * course detail, statistic, video and download addresses, file host), the connectivity probe and
 * the app's own server (com.talrivel.utils.Address), none of which can be had here. It runs
 * in-process for the tests and the start example, on loopback ports 80 and 443; stubs/hosts points
 * every host name the app uses at it. Every answer is computed from stubs/data.json and the request
 * (session cookie, MD5 password, flow key and sign, purchases, plays left, conversion, Range).
 * Purchases are a billing stand-in: nothing is bought unless a test calls buy().
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CoursePlatform {
	private static JSONObject data;
	/** session cookie value -> user name */
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** path handed out by statistic -> course item id */
	private static final Map<String, String> paths = new ConcurrentHashMap<String, String>();
	/** "user:id" for each course, item or point bought */
	private static final Set<String> purchases = ConcurrentHashMap.newKeySet();

	/** Starts serving; a second start in the same JVM finds the ports taken and reuses them. */
	public static synchronized void start() throws Exception {
		if (data != null) {
			return;
		}
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", CoursePlatform::handle);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
		} catch (BindException e) {
			System.out.println("stand-in already serving: " + e.getMessage());
		}
	}

	/** The billing stand-in: only a test's own call records a purchase. */
	public static void buy(String user, String id) {
		purchases.add(user + ":" + id);
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = params(ex);
			String path = ex.getRequestURI().getPath();
			String action = path + "?" + q.get("action");
			String user = sessions.get(cookie(ex));
			if (path.startsWith("/files/")) {
				file(ex, path.substring(7));
			} else if (path.startsWith("/state/") || path.equals("/")) {
				send(ex, 200, "text/plain", path.getBytes(StandardCharsets.UTF_8));
			} else if (action.equals("/course.do?videoUrlForMobile")) {
				ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + videoUrl(q));
				send(ex, 302, "text/plain", new byte[0]);
			} else if (path.equals("/login.do")) {
				json(ex, login(ex, q));
			} else if (action.equals("/organization.do?getOrgAdminProfile")) {
				JSONObject org = obj("orgs", q.get("organizationId"));
				json(ex, org == null ? fail("机构不存在") : ok().fluentPut("outChainMode", org.getString("mode")));
			} else if (action.equals("/course.do?getCourseDetail")) {
				json(ex, detail(q.get("courseId"), user));
			} else if (action.equals("/course.do?statistic")) {
				json(ex, statistic(q, user));
			} else if (action.equals("/course.do?getVideoUrlForOfflineDownload")) {
				json(ex, offlinePath(q, user));
			} else if (action.equals("/studyCenter.do?getUserInfo")) {
				json(ex, user == null ? fail("not_login") : ok().fluentPut("username", user)
						.fluentPut("myFavoriteTotalCount", "0").fluentPut("customCourseTotalCount", "0")
						.fluentPut("optionalCourseTotalCount", "" + purchases.stream().filter(p -> p.startsWith(user + ":")).count())
						.fluentPut("photoUrl", ""));
			} else if (path.equals("/webapp/course/details")) {
				json(ex, appDetails(q));
			} else if (path.equals("/webapp/kpoint/verification")) {
				json(ex, appVerification(q));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (IOException e) {
			// the client went away (Downloader reads only the length of a plain GET)
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static JSONObject login(HttpExchange ex, Map<String, String> q) {
		String password = data.getJSONObject("users").getString(q.get("j_username"));
		JSONObject answer = new JSONObject().fluentPut("iI", false).fluentPut("iP", false).fluentPut("alertMessage", "");
		if (password == null || !md5(password).equals(q.get("j_password"))) {
			return answer.fluentPut("success", false).fluentPut("message", "用户名或密码错误").fluentPut("sS", 1);
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, q.get("j_username"));
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		return answer.fluentPut("success", true).fluentPut("message", "登录成功").fluentPut("sS", 0);
	}

	private static JSONObject detail(String courseId, String user) {
		JSONObject course = obj("courses", courseId);
		if (course == null) {
			return fail("课程不存在");
		}
		double price = course.getDoubleValue("price");
		JSONObject overview = new JSONObject().fluentPut("id", courseId).fluentPut("courseTitle", course.getString("title"))
				.fluentPut("owner", course.getString("org")).fluentPut("photoUrl", "http://www.veldelin.com/photo/" + courseId + ".jpg")
				.fluentPut("coursePhotoUrl", "http://www.veldelin.com/photo/" + courseId + ".jpg").fluentPut("createTime", 1450000000000L)
				.fluentPut("courseType", course.containsKey("children") ? "bundle" : "single")
				.fluentPut("totalLength", "0").fluentPut("studyTimes", "0").fluentPut("commentCnt", "0")
				.fluentPut("canRead", price == 0 || bought(user, courseId)).fluentPut("price", price)
				.fluentPut("isExternalLink", false).fluentPut("isFree", price == 0);
		if (course.containsKey("threewinType")) {
			overview.put("threewinType", course.getString("threewinType"));
		}
		JSONObject answer = new JSONObject().fluentPut("overviewInfo", overview).fluentPut("descriptionInfo",
				new JSONObject().fluentPut("FTopicTitle", "精实").fluentPut("STopicTitle", "").fluentPut("TTopicTitle", "")
						.fluentPut("description", course.getString("title")).fluentPut("tags", ""));
		JSONArray list = new JSONArray();
		if (course.containsKey("children")) {
			for (String id : course.getJSONArray("children").toJavaList(String.class)) {
				list.add(new JSONObject().fluentPut("id", id).fluentPut("courseTitle", obj("courses", id).getString("title"))
						.fluentPut("description", "").fluentPut("photoUrl", "").fluentPut("courseType", "single"));
			}
			return answer.fluentPut("childrenCourseList", new JSONObject().fluentPut("list", list));
		}
		for (String id : course.getJSONArray("items").toJavaList(String.class)) {
			JSONObject item = obj("items", id);
			list.add(new JSONObject().fluentPut("id", id).fluentPut("contentType", item.getString("contentType"))
					.fluentPut("contentTitle", item.getString("title")).fluentPut("timesLeft", item.getString("timesLeft"))
					.fluentPut("convertStatus", item.getString("convert")));
		}
		return answer.fluentPut("courseContentList", new JSONObject().fluentPut("list", list));
	}

	/** Checks the learner (session, or flow key and sign) and the item; answers a path for videoUrlForMobile. */
	private static JSONObject statistic(Map<String, String> q, String user) {
		String id = q.get("id"), courseId = q.get("courseId");
		JSONObject course = obj("courses", courseId), item = obj("items", id);
		if (course == null || item == null || !course.getJSONArray("items").contains(id)) {
			return fail("课程不存在");
		}
		JSONObject org = obj("orgs", course.getString("org"));
		if (q.containsKey("key")) {
			if (!"flow".equals(org.getString("mode")) || !org.getString("key").equals(q.get("key"))
					|| !md5(courseId + id).equals(q.get("sign"))) {
				return fail("校验失败");
			}
		} else if (user == null) {
			return fail("请先登录");
		} else if (!canRead(user, course, courseId, id)) {
			return fail("请购买后观看");
		}
		if (course.containsKey("expires") && LocalDate.parse(course.getString("expires")).isBefore(LocalDate.now())) {
			return fail("已过课程有效期！");
		}
		if ("0".equals(item.getString("timesLeft"))) {
			return fail("播放次数已用完");
		}
		return newPath(id);
	}

	private static JSONObject offlinePath(Map<String, String> q, String user) {
		String id = q.get("id"), courseId = q.get("courseId");
		JSONObject course = obj("courses", courseId);
		if (course == null || !course.getJSONArray("items").contains(id)) {
			return fail("not_exist");
		}
		boolean flow = "flow".equals(obj("orgs", course.getString("org")).getString("mode"));
		return flow || (user != null && canRead(user, course, courseId, id)) ? newPath(id) : fail("no_auth");
	}

	private static JSONObject newPath(String itemId) {
		String path = UUID.randomUUID().toString().replace("-", "");
		paths.put(path, itemId);
		return ok().fluentPut("message", "success").fluentPut("path", path);
	}

	/** Where videoUrlForMobile redirects: the item's file, or a page naming what is wrong. */
	private static String videoUrl(Map<String, String> q) {
		String itemId = paths.get(q.get("id"));
		if (itemId == null) {
			return "/state/not_login";
		}
		if (!itemId.equals(q.get("courseId"))) {
			return "/state/no_auth";
		}
		JSONObject item = obj("items", itemId);
		if (item == null) {
			return "/state/not_exist";
		}
		String convert = item.getString("convert");
		return "done".equals(convert) ? "/files/" + item.getString("file") : "/state/" + convert;
	}

	private static boolean canRead(String user, JSONObject course, String courseId, String itemId) {
		return (course.getDoubleValue("price") == 0 || bought(user, courseId))
				&& (obj("items", itemId).getDoubleValue("price") == 0 || bought(user, itemId));
	}

	private static boolean bought(String user, String id) {
		return user != null && purchases.contains(user + ":" + id);
	}

	/** The file's bytes, or the asked Range (206), sent in pieces as a real line would. */
	private static void file(HttpExchange ex, String name) throws Exception {
		JSONObject item = null;
		for (String id : data.getJSONObject("items").keySet()) {
			if (name.equals(obj("items", id).getString("file"))) {
				item = obj("items", id);
			}
		}
		if (item == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] bytes = content(name, item.getIntValue("size"));
		int from = 0, to = bytes.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			String[] parts = range.substring("bytes=".length()).split("-", 2);
			from = Integer.parseInt(parts[0]);
			to = parts[1].isEmpty() ? to : Math.min(to, Integer.parseInt(parts[1]));
			if (from > to) {
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
		OutputStream out = ex.getResponseBody();
		for (int pos = from; pos <= to; pos += 8192) {
			out.write(bytes, pos, Math.min(8192, to + 1 - pos));
			out.flush();
			Thread.sleep(40);
		}
	}

	/** The bytes of a stand-in file: a pattern made from its name. */
	public static byte[] content(String name, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (name.hashCode() + i * 7 + i / 251);
		}
		return bytes;
	}

	private static JSONObject appDetails(Map<String, String> q) {
		String courseId = q.get("courseId");
		JSONObject course = app("courses", courseId);
		if (course == null) {
			return fail("课程不存在");
		}
		JSONArray packages = new JSONArray();
		for (String id : course.getJSONArray("packages").toJavaList(String.class)) {
			packages.add(new JSONObject().fluentPut("id", Integer.parseInt(id))
					.fluentPut("name", app("packages", id).getString("name")));
		}
		String current = q.containsKey("currentCourseId") ? q.get("currentCourseId") : course.getJSONArray("packages").getString(0);
		JSONArray chapters = new JSONArray();
		for (Object o : app("packages", current).getJSONArray("chapters")) {
			JSONObject chapter = (JSONObject) o;
			JSONArray points = new JSONArray();
			for (String id : chapter.getJSONArray("points").toJavaList(String.class)) {
				points.add(new JSONObject().fluentPut("id", Integer.parseInt(id))
						.fluentPut("name", app("points", id).getString("name")));
			}
			chapters.add(new JSONObject().fluentPut("id", chapter.get("id")).fluentPut("name", chapter.get("name"))
					.fluentPut("childKpoints", points));
		}
		boolean isok = course.getDoubleValue("price") == 0 || bought(q.get("userId"), "app" + courseId);
		return ok().fluentPut("message", "").fluentPut("entity", new JSONObject().fluentPut("isok", isok)
				.fluentPut("course", new JSONObject().fluentPut("id", Integer.parseInt(courseId)))
				.fluentPut("coursePackageList", packages).fluentPut("courseKpoints", chapters));
	}

	private static JSONObject appVerification(Map<String, String> q) {
		String pointId = q.get("kpointId");
		JSONObject point = app("points", pointId);
		if (point == null) {
			return fail("章节不存在");
		}
		if (point.getDoubleValue("price") > 0 && !bought(q.get("userId"), pointId)) {
			return fail("请购买");
		}
		return ok().fluentPut("message", "").fluentPut("entity", new JSONObject().fluentPut("isok", true)
				.fluentPut("fileType", point.getString("fileType"))
				.fluentPut("videoUrl", "http://www.veldelin.com/course.do?action=play&courseItemId=" + point.getString("item")
						+ "&courseId=" + point.getString("course")));
	}

	private static JSONObject obj(String table, String id) {
		return id == null ? null : data.getJSONObject(table).getJSONObject(id);
	}

	/** A row of the app server's data. */
	private static JSONObject app(String table, String id) {
		return id == null ? null : data.getJSONObject("app").getJSONObject(table).getJSONObject(id);
	}

	private static JSONObject ok() {
		return new JSONObject().fluentPut("success", true);
	}

	private static JSONObject fail(String message) {
		return new JSONObject().fluentPut("success", false).fluentPut("message", message);
	}

	private static String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				if (part.trim().startsWith("JSESSIONID=")) {
					return part.trim().substring("JSESSIONID=".length());
				}
			}
		}
		return "";
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			query = query + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = new HashMap<String, String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			// the login form: each part is headers, a blank line, then the value
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
				if (name >= 0 && value > name) {
					params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.length() - 2));
				}
			}
		}
		for (String pair : String.valueOf(query).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return params;
	}

	private static void json(HttpExchange ex, JSONObject answer) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8",
				JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
