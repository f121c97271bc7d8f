/*
 * Stand-in for the app's server, written for this project (not the real server's code).
 * StubServer: a small HTTP server on 127.0.0.1 that answers what the client sends
 * (util/httpclient/HttpTask, SessionController, the Sync* classes, the downloaders): accounts,
 * login cookies, captcha, the synced study data (Store), word records for packs not installed,
 * and the content files (packs, voices, pictures, apps, update text, APK) with md5 and Range.
 * Tests start it in-process with start(port, stateDir); main() runs it alone.
 */
package com.zensara.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StubServer {
	public static final int DEFAULT_PORT = 8765;
	static final String COOKIE = "ERSESSID";
	static final String[] LINK_FIELDS = {"_id", "ref_id", "qtype", "question", "answer", "notes", "notes1", "kbiid", "bkid"};
	static final String FILES_DIR = "stubs/server/data/files";
	static final String LINK_DATA_FILE = "stubs/server/data/linkdata.json";
	static final int NEW_USER_GRPID = 3;

	/** A browser-style session: the logged-in account and the captcha code last drawn for it. */
	static class Session {
		volatile String userId;
		volatile String captcha;
	}

	private final HttpServer m_http;
	private final ExecutorService m_pool;
	private final File m_filesDir;
	private final File m_linkDataFile;
	private final Store m_store;
	private final Map<String, Session> m_sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, String> m_md5 = new ConcurrentHashMap<String, String>();
	private volatile String m_lastCaptcha;
	private Map<String, JsonNode> m_linkData;
	private long m_linkDataStamp = -1;

	/**
	 * Starts on 127.0.0.1:port (0 picks a free port). The update check reads the system
	 * properties stub.update.version (default 1) and stub.apk.file (default none).
	 */
	public static StubServer start(int port, File stateDir) throws IOException {
		StubServer s = new StubServer(port, stateDir);
		s.m_http.start();
		return s;
	}

	private StubServer(int port, File stateDir) throws IOException {
		m_store = new Store(stateDir);
		m_filesDir = new File(FILES_DIR).getAbsoluteFile();
		m_linkDataFile = new File(LINK_DATA_FILE);
		m_pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_http.setExecutor(m_pool);
		m_http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					send(ex, 500, "text/plain; charset=utf-8", "server error");
				} catch (IOException | RuntimeException alreadySent) {
					// the reply had started: the client sees a cut body
				}
			} finally {
				ex.close();
			}
		});
	}

	public void stop() {
		m_http.stop(0);
		m_pool.shutdownNow();
	}

	public int port() {
		return m_http.getAddress().getPort();
	}

	/** The value for the app's server_domain: ends with '/' as the client's URLs need. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Standalone run: StubServer [port [stateDir]]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File state = new File(args.length > 1 ? args[1] : "target/stub-state");
		StubServer s = start(port, state);
		System.out.println("stub server at " + s.baseUrl() + ", state in " + state.getAbsolutePath()
				+ ", files in " + s.m_filesDir);
	}

	private static String cfg(String key, String def) {
		return System.getProperty("stub." + key, def);
	}

	// ---------------------------------------------------------------- routing

	private void handle(HttpExchange ex) throws IOException {
		// The client joins "server_domain/" with "/path": the target starts "//", which URI
		// would read as an authority, so the raw target is used and runs of slashes are one.
		String target = ex.getRequestURI().toString();
		int q = target.indexOf('?');
		String path = (q >= 0 ? target.substring(0, q) : target).replaceAll("/{2,}", "/");
		if (path.startsWith("/"))
			path = path.substring(1);
		Map<String, String> form = form(ex, q >= 0 ? target.substring(q + 1) : null);

		switch (path) {
		case "sync2/login":
			login(ex, form);
			return;
		case "sync2/reg":
			register(ex, form);
			return;
		case "site/logout":
			Session s = session(ex);
			if (s != null)
				s.userId = null;
			json(ex, 200, "{\"error\":0}");
			return;
		case "sync2/userInfo":
		case "sync2/userExtendInfo":
		case "sync2/dynamicData":
		case "sync2/linkData":
			sync(ex, path, form);
			return;
		case "download/easyword-android_update.txt":
			send(ex, 200, "text/plain; charset=utf-8", "version=" + Integer.parseInt(cfg("update.version", "1").trim())
					+ "\nurl=" + baseUrl() + "download/easyword-android.apk\ndesc=\n");
			return;
		case "download/easyword-android.apk":
			String apk = cfg("apk.file", "");
			sendFile(ex, apk.length() > 0 && new File(apk).isFile() ? new File(apk) : null);
			return;
		case "stub/captcha":
		case "stub/setgroup":
			hook(ex, path, form);
			return;
		default:
		}
		if (path.startsWith("sync2/captcha/refresh/")) {
			Session s = session(ex);
			if (s == null)
				s = newSession(ex);
			s.captcha = Captcha.newCode();
			m_lastCaptcha = s.captcha;
			json(ex, 200, "{\"url\":\"sync2/captcha/image/" + Store.hex(Store.bytes(6)) + ".png\"}");
		} else if (path.startsWith("sync2/captcha/image/")) {
			Session s = session(ex);
			if (s == null || s.captcha == null)
				send(ex, 404, "text/plain; charset=utf-8", "no captcha");
			else
				send(ex, 200, "image/png", Captcha.png(s.captcha));
		} else if (path.endsWith(".md5")) {
			File zip = resolve(path.substring(0, path.length() - 4) + ".zip");
			if (zip == null)
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			else
				send(ex, 200, "text/plain", md5(zip));
		} else {
			// pictures: books/krs/<yyMMdd>/<id>_<sub>.jpg are kept as krs/<id>_<sub>.jpg
			Matcher m = Pattern.compile("books/krs/[^/]+/([^/]+)").matcher(path);
			sendFile(ex, resolve(m.matches() ? "krs/" + m.group(1) : path));
		}
	}

	// ---------------------------------------------------------------- accounts

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		String email = form.getOrDefault("LoginForm[email]", "");
		String password = form.getOrDefault("LoginForm[password]", "");
		ObjectNode user = m_store.userByEmail(email);
		if (user == null || email.trim().length() == 0) {
			json(ex, 200, errors("email", "该邮箱尚未注册"));
		} else if (!m_store.checkPassword(user, password)) {
			json(ex, 200, errors("password", "密码不正确"));
		} else {
			Session s = session(ex);
			if (s == null)
				s = newSession(ex);
			s.userId = user.get("_id").getTextValue();
			json(ex, 200, "{\"error\":0}");
		}
	}

	private void register(HttpExchange ex, Map<String, String> form) throws IOException {
		String email = form.getOrDefault("RegForm[email]", "").trim();
		String username = form.getOrDefault("RegForm[username]", "");
		String password = form.getOrDefault("RegForm[password]", "");
		String code = form.getOrDefault("RegForm[verifycode]", "").trim();
		Session s = session(ex);
		Map<String, String> errors = new LinkedHashMap<String, String>();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errors.put("email", "邮箱格式不正确");
		else if (m_store.userByEmail(email) != null)
			errors.put("email", "该邮箱已被注册");
		if (username.length() < 2 || username.length() > 30 || Pattern.compile("[%/*<> @]").matcher(username).find())
			errors.put("username", "昵称须为2-30个字符，且不能含有 % / * < > @ 和空格");
		else if (m_store.userByName(username) != null)
			errors.put("username", "该昵称已被使用");
		if (password.length() < 6 || password.length() > 16)
			errors.put("password", "密码须为6-16个字符");
		else if (!password.equals(form.get("RegForm[password_confirm]")))
			errors.put("password", "两次输入的密码不一致");
		if (s == null || s.captcha == null || !s.captcha.equalsIgnoreCase(code))
			errors.put("verifycode", "验证码不正确");
		if (!errors.isEmpty()) {
			ObjectNode reply = Store.NODES.objectNode();
			reply.put("error", 1);
			ObjectNode e = reply.putObject("errors");
			for (Map.Entry<String, String> entry : errors.entrySet())
				e.putArray(entry.getKey()).add(entry.getValue());
			reply.put("errmsg", errors.values().iterator().next());
			json(ex, 200, reply.toString());
			return;
		}
		m_store.addUser(email, username, password, NEW_USER_GRPID);
		s.captcha = null;
		json(ex, 200, "{\"error\":0}");
	}

	private static String errors(String field, String message) {
		ObjectNode reply = Store.NODES.objectNode();
		reply.put("error", 1);
		reply.putObject("errors").putArray(field).add(message);
		reply.put("errmsg", message);
		return reply.toString();
	}

	// ---------------------------------------------------------------- sync2 data

	private void sync(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		Session s = session(ex);
		String uid = s == null ? null : s.userId;
		if (uid == null || m_store.user(uid) == null) {
			json(ex, 403, "{\"error\":403,\"errmsg\":\"请先登录\"}");
			return;
		}
		switch (path) {
		case "sync2/userInfo":
			json(ex, 200, m_store.userInfo(uid, form.get("userpref")).toString());
			break;
		case "sync2/userExtendInfo":
			String asked = form.getOrDefault("uid", "");
			if (asked.length() > 0 && !asked.equals(uid))
				json(ex, 403, "{\"error\":403,\"errmsg\":\"用户不符\"}");
			else
				json(ex, 200, m_store.extendInfo(uid, form).toString());
			break;
		case "sync2/dynamicData":
			send(ex, 200, "text/plain; charset=utf-8", m_store.dynamicData(uid, form));
			break;
		default:
			send(ex, 200, "text/plain; charset=utf-8", linkData(form));
		}
	}

	/** The asked word records (krecords[i] = record _id), as the client's cache takes them. */
	private String linkData(Map<String, String> form) throws IOException {
		Map<String, JsonNode> records = linkRecords();
		StringBuilder out = new StringBuilder("krecords&|").append(String.join(",", LINK_FIELDS));
		for (int i = 0; ; i++) {
			String id = form.get("krecords[" + i + "]");
			if (id == null)
				break;
			JsonNode r = records.get(id.trim());
			if (r == null)
				continue;
			out.append('\n');
			for (int k = 0; k < LINK_FIELDS.length; k++)
				out.append(k > 0 ? "," : "").append(Store.escape(Store.txt(r, LINK_FIELDS[k])));
		}
		return out.append("{error:0}").toString();
	}

	private synchronized Map<String, JsonNode> linkRecords() throws IOException {
		if (m_linkData == null || m_linkDataStamp != m_linkDataFile.lastModified()) {
			m_linkData = new HashMap<String, JsonNode>();
			m_linkDataStamp = m_linkDataFile.lastModified();
			if (m_linkDataFile.isFile()) {
				for (JsonNode r : (ArrayNode) Store.MAPPER.readTree(m_linkDataFile))
					m_linkData.put(Store.txt(r, "_id"), r);
			}
		}
		return m_linkData;
	}

	// ---------------------------------------------------------------- test hooks

	private void hook(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		if (path.equals("stub/captcha")) {
			String code = m_lastCaptcha;	// the code drawn last
			if (code == null)
				send(ex, 404, "text/plain; charset=utf-8", "no captcha");
			else
				send(ex, 200, "text/plain; charset=utf-8", code);
		} else {
			if (m_store.setGroup(form.getOrDefault("email", ""), (int) Store.parseLong(form.get("grpid"))))
				json(ex, 200, "{\"error\":0}");
			else
				json(ex, 404, "{\"error\":1,\"errmsg\":\"no such user\"}");
		}
	}

	// ---------------------------------------------------------------- sessions and forms

	private Session session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && m_sessions.containsKey(kv[1]))
					return m_sessions.get(kv[1]);
			}
		}
		return null;
	}

	private Session newSession(HttpExchange ex) {
		String id = Store.hex(Store.bytes(16));
		Session s = new Session();
		m_sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
		return s;
	}

	/** Query and url-encoded body fields; bracketed names such as memstats[0] stay flat keys. */
	private static Map<String, String> form(HttpExchange ex, String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(query, form);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), form);
		return form;
	}

	private static void parseForm(String s, Map<String, String> form) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0)
				continue;
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	// ---------------------------------------------------------------- files

	/** The file under the files dir for a served path (no "." or ".." segments), or null. */
	private File resolve(String path) {
		for (String seg : path.split("/")) {
			if (seg.length() == 0 || seg.equals(".") || seg.equals(".."))
				return null;
		}
		File f = new File(m_filesDir, path);
		return f.isFile() ? f : null;
	}

	/** Lowercase hex MD5 of a file, 32 chars, cached until the file changes. */
	private String md5(File f) throws IOException {
		String key = f.getPath() + "|" + f.length() + "|" + f.lastModified();
		String sum = m_md5.get(key);
		if (sum == null) {
			try (InputStream in = new FileInputStream(f)) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0;)
					md.update(buf, 0, n);
				sum = Store.hex(md.digest());
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			m_md5.put(key, sum);
		}
		return sum;
	}

	/** Sends a file, or 404; "Range: bytes=N-" gives 206, a start past the end 416. */
	private void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found");
			return;
		}
		long size = f.length();
		long from = 0;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (from >= size) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + size);
				send(ex, 416, "text/plain; charset=utf-8", "range not satisfiable");
				return;
			}
			status = 206;
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		long length = size - from;
		ex.sendResponseHeaders(status, length > 0 ? length : -1);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[65536];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				length -= n;
			}
		}
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Always a body with its Content-Length (the client fails on responses without an entity). */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
