/*
 * Stand-in for the app's server, written for this project (not the real server's code).
 * Store: the accounts and each account's synced study data, merged as the client uploads them
 * and kept as JSON files in the state folder, so a new install of the same account gets its data
 * back. Rows keep a private "modified" time; a reply hands out rows changed after the client's
 * last sync time plus every row touched by the request itself.
 */
package com.zensara.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

class Store {
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final JsonNodeFactory NODES = JsonNodeFactory.instance;
	static final SecureRandom RANDOM = new SecureRandom();

	// Fields of the "&|" tables the client's writers accept (never id, sync or offsets).
	static final String[] MEM_FIELDS = {"_id", "ts", "uid", "krid", "kbiid", "level", "bkid", "df", "memo", "krid1", "bkid1", "nrt", "failed"};
	static final String[] MEM_NEWER_FIELDS = {"ts", "level", "df", "nrt", "memo", "kbiid", "bkid", "krid1", "bkid1"};
	static final String[] STAT_VALUES = {"time", "score", "new", "rvw", "fin"};
	static final String[] NOTE_FIELDS = {"_id", "ref_id", "link_id", "kbiid", "ts", "del", "link_bkid"};
	static final String[] USER_DATA_TABLES = {"mem", "ms0", "ms1", "ms2", "ms3", "ms4",
		"kms0", "kms1", "kms2", "kms3", "kms4", "notes", "exams", "estvocabs", "usedbooks", "favbooks", "currentbooks"};

	private final File m_dir;
	private ObjectNode m_users;		// _id -> account
	private long m_clock;			// last time handed out
	private final Map<String, ObjectNode> m_data = new HashMap<String, ObjectNode>();

	Store(File dir) throws IOException {
		m_dir = dir;
		if (!m_dir.isDirectory() && !m_dir.mkdirs())
			throw new IOException("cannot create " + m_dir);
		File f = new File(m_dir, "users.json");
		ObjectNode root = f.exists() ? (ObjectNode) MAPPER.readTree(f) : NODES.objectNode();
		m_users = root.get("users") instanceof ObjectNode ? (ObjectNode) root.get("users") : NODES.objectNode();
		m_clock = root.path("clock").asLong();
	}

	// ---------------------------------------------------------------- accounts

	synchronized ObjectNode userByEmail(String email) {
		return findUser("email", email);
	}

	synchronized ObjectNode userByName(String username) {
		return findUser("username", username);
	}

	synchronized ObjectNode user(String id) {
		return (ObjectNode) m_users.get(id);
	}

	private ObjectNode findUser(String field, String value) {
		for (Iterator<JsonNode> it = m_users.getElements(); it.hasNext();) {
			ObjectNode u = (ObjectNode) it.next();
			if (u.path(field).asText().equalsIgnoreCase(value.trim()))
				return u;
		}
		return null;
	}

	synchronized ObjectNode addUser(String email, String username, String password, int grpid) throws IOException {
		String id;
		do {
			// The client derives its local user id as abs(("\"" + _id + "\"").hashCode()); 27 is the
			// visitor's and MIN_VALUE stays negative.
			id = newId();
			int h = ("\"" + id + "\"").hashCode();
			if (h != Integer.MIN_VALUE && Math.abs(h) != 27)
				break;
		} while (true);
		ObjectNode u = NODES.objectNode();
		u.put("_id", id);
		u.put("email", email.trim());
		u.put("username", username);
		String salt = hex(bytes(8));
		u.put("salt", salt);
		u.put("password", hash(salt, password));
		u.put("grpid", grpid);
		u.put("vip", 0);
		u.put("role", "user");
		u.put("ts", now());
		u.put("del", 0);
		u.put("notebkid", newId());
		ObjectNode exts = u.putObject("exts");
		exts.put("reward_points", 0);
		exts.put("contribution", 0);
		u.putObject("prefs");
		m_users.put(id, u);
		saveUsers();
		return u;
	}

	synchronized boolean checkPassword(ObjectNode user, String password) {
		return hash(user.path("salt").asText(), password).equals(user.path("password").asText());
	}

	synchronized boolean setGroup(String email, int grpid) throws IOException {
		ObjectNode u = findUser("email", email);
		if (u == null)
			return false;
		u.put("grpid", grpid);
		u.put("ts", now());
		saveUsers();
		return true;
	}

	// ---------------------------------------------------------------- sync2/userInfo

	/** Merges the uploaded user prefs (newest ts wins) and returns the user row as the client reads it. */
	synchronized ObjectNode userInfo(String uid, String userpref) throws IOException {
		ObjectNode u = user(uid);
		ObjectNode newest = null;
		for (JsonNode r : rows(userpref)) {
			if (newest == null || num(r, "ts") >= num(newest, "ts"))
				newest = (ObjectNode) r;
		}
		ObjectNode prefs = (ObjectNode) u.get("prefs");
		if (newest != null && (prefs.size() == 0 || num(newest, "ts") >= num(prefs, "ts"))) {
			prefs.removeAll();
			prefs.putAll(newest);
			prefs.remove("id");
			prefs.remove("uid");
			prefs.remove("sync");
			saveUsers();
		}

		ObjectNode reply = NODES.objectNode();
		reply.put("error", 0);
		reply.put("serverTime", (int) Math.max(System.currentTimeMillis() / 1000, m_clock));
		ObjectNode out = reply.putObject("user");
		for (Iterator<Map.Entry<String, JsonNode>> it = u.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			if (e.getKey().equals("salt") || e.getKey().equals("password"))
				continue;
			if (e.getKey().equals("prefs") && e.getValue().size() == 0)
				continue;
			out.put(e.getKey(), e.getValue().isObject() ? copy(e.getValue()) : e.getValue());
		}
		return reply;
	}

	// ---------------------------------------------------------------- sync2/userExtendInfo

	synchronized ObjectNode extendInfo(String uid, Map<String, String> form) throws IOException {
		ObjectNode data = data(uid);
		long last = parseLong(form.get("last_sync_time"));
		long now = tick();
		Set<JsonNode> touched = Collections.newSetFromMap(new IdentityHashMap<JsonNode, Boolean>());

		// exams and estvocabs: one row per (book, ts) / (kbase, ts), a later upload replaces it
		upsert(data, "exams", form.get("exams"), uid, now, touched, new String[] {"bkid", "ts"}, false);
		upsert(data, "estvocabs", form.get("estvocabs"), uid, now, touched, new String[] {"kbiid", "ts"}, false);
		// books in use, favourite books and the current book: one row each, the newest ts wins
		upsert(data, "usedbooks", form.get("usedbooks"), uid, now, touched, new String[] {"bkid"}, true);
		upsert(data, "favbooks", form.get("favbooks"), uid, now, touched, new String[] {"bkid"}, true);
		upsert(data, "currentbooks", form.get("currentbook"), uid, now, touched, new String[] {"erid"}, true);
		saveData(uid);

		ObjectNode reply = NODES.objectNode();
		reply.put("error", 0);
		ArrayNode a = changed(data, "exams", last, touched);
		if (a.size() > 0)
			reply.put("exams", a);
		a = changed(data, "estvocabs", last, touched);
		if (a.size() > 0)
			reply.put("estvocabs", a);
		// Used and favourite books go out as the whole current list whenever one of them changed,
		// so a book removed on another install goes away here too (removed ones, sync 2, are left out).
		for (String t : new String[] {"usedbooks", "favbooks"}) {
			if (changed(data, t, last, touched).size() > 0) {
				ArrayNode all = NODES.arrayNode();
				for (JsonNode r : (ArrayNode) data.get(t)) {
					if (!r.path("sync").asText().equals("2"))
						all.add(clean(r));
				}
				reply.put(t, all);
			}
		}
		ObjectNode current = null;
		for (JsonNode r : (ArrayNode) data.get("currentbooks")) {
			if (current == null || num(r, "ts") > num(current, "ts"))
				current = (ObjectNode) r;
		}
		if (current != null && (num(current, "modified") > last || touched.contains(current)))
			reply.put("currentBook", clean(current));
		reply.put("sync_ts", now);
		return reply;
	}

	private void upsert(ObjectNode data, String table, String uploaded, String uid, long now,
			Set<JsonNode> touched, String[] key, boolean newestWins) {
		ArrayNode stored = (ArrayNode) data.get(table);
		for (JsonNode r : rows(uploaded)) {
			ObjectNode row = (ObjectNode) r;
			row.remove("id");
			row.put("uid", uid);
			ObjectNode cur = null;
			for (JsonNode s : stored) {
				boolean same = true;
				for (String k : key)
					same &= keyText(s, k).equals(keyText(row, k));
				if (same) {
					cur = (ObjectNode) s;
					break;
				}
			}
			if (cur == null) {
				cur = stored.addObject();
				cur.put("_id", txt(row, "_id").length() > 0 ? txt(row, "_id") : newId());
			}
			if (cur.size() == 1 || !newestWins || num(row, "ts") >= num(cur, "ts")) {
				String id = txt(cur, "_id");
				cur.putAll(row);
				cur.put("_id", id);
				// only favbooks keep sync: 2 marks a removed book
				if (!table.equals("favbooks") || !txt(row, "sync").equals("2"))
					cur.remove("sync");
			}
			cur.put("modified", now);
			touched.add(cur);
		}
	}

	private ArrayNode changed(ObjectNode data, String table, long last, Set<JsonNode> touched) {
		ArrayNode out = NODES.arrayNode();
		for (JsonNode r : (ArrayNode) data.get(table)) {
			if (num(r, "modified") > last || touched.contains(r))
				out.add(clean(r));
		}
		return out;
	}

	private static ObjectNode copy(JsonNode r) {
		ObjectNode c = NODES.objectNode();
		c.putAll((ObjectNode) r);
		return c;
	}

	private static ObjectNode clean(JsonNode r) {
		ObjectNode c = copy(r);
		c.remove("modified");
		c.remove("sync");
		c.remove("id");
		return c;
	}

	// ---------------------------------------------------------------- sync2/dynamicData

	/** Merges mems, the ten stat tables and the notes, and answers in the "&|" table format. */
	synchronized String dynamicData(String uid, Map<String, String> form) throws IOException {
		ObjectNode data = data(uid);
		long last = parseLong(form.get("last_sync_time"));
		long now = tick();
		Set<JsonNode> touched = Collections.newSetFromMap(new IdentityHashMap<JsonNode, Boolean>());

		// mems: one per word (krid); the newer ts brings the learning state, failures add up
		ArrayNode mems = (ArrayNode) data.get("mem");
		Map<String, ObjectNode> byId = new HashMap<String, ObjectNode>();
		Map<String, ObjectNode> byKrid = new HashMap<String, ObjectNode>();
		for (JsonNode m : mems) {
			byId.put(txt(m, "_id"), (ObjectNode) m);
			byKrid.put(txt(m, "krid"), (ObjectNode) m);
		}
		for (JsonNode r : rows(form.get("mems"))) {
			String id = txt(r, "_id");
			String krid = txt(r, "krid");
			ObjectNode cur = id.length() > 0 ? byId.get(id) : null;
			if (cur == null)
				cur = byKrid.get(krid);
			if (cur == null) {
				if (krid.length() == 0)
					continue;
				cur = mems.addObject();
				cur.put("_id", id.length() > 0 ? id : newId());
				cur.put("krid", krid);
				for (String f : MEM_NEWER_FIELDS)
					cur.put(f, txt(r, f));
				cur.put("failed", num(r, "failed"));
				byId.put(txt(cur, "_id"), cur);
				byKrid.put(krid, cur);
			} else {
				if (num(r, "ts") >= num(cur, "ts")) {
					for (String f : MEM_NEWER_FIELDS)
						cur.put(f, txt(r, f));
				}
				cur.put("failed", num(cur, "failed") + num(r, "offset_failed"));
			}
			cur.put("uid", uid);
			cur.put("modified", now);
			touched.add(cur);
		}

		// memstats: one row per (kbase, period start), the "all" period one per kbase; the
		// uploaded offsets are added to the totals, a new row takes the uploaded totals
		for (int k = 0; k < 2; k++) {
			for (int p = 0; p <= 4; p++) {
				String table = (k == 1 ? "kms" : "ms") + p;
				ArrayNode stats = (ArrayNode) data.get(table);
				Map<String, ObjectNode> byKey = new HashMap<String, ObjectNode>();
				for (JsonNode s : stats)
					byKey.put(statKey(s, k == 1, p), (ObjectNode) s);
				String param = String.format("%s[%d]", k == 1 ? "kbasememstats" : "memstats", p);
				for (JsonNode r : rows(form.get(param))) {
					String key = statKey(r, k == 1, p);
					ObjectNode cur = byKey.get(key);
					if (cur == null) {
						cur = stats.addObject();
						cur.put("_id", txt(r, "_id").length() > 0 ? txt(r, "_id") : newId());
						if (k == 1)
							cur.put("kbiid", num(r, "kbiid"));
						cur.put("ts0", num(r, "ts0"));
						for (String f : STAT_VALUES)
							cur.put(f, num(r, f));
						byKey.put(key, cur);
					} else {
						for (String f : STAT_VALUES)
							cur.put(f, num(cur, f) + num(r, "offset_" + f));
					}
					if (p == 0)
						cur.put("ts", Math.max(num(cur, "ts"), num(r, "ts")));
					cur.put("uid", uid);
					cur.put("modified", now);
					touched.add(cur);
				}
			}
		}

		// notes: one per word record _id, the newest ts wins (del=1 is a removal)
		ArrayNode notes = (ArrayNode) data.get("notes");
		Map<String, ObjectNode> noteById = new HashMap<String, ObjectNode>();
		for (JsonNode n : notes)
			noteById.put(txt(n, "_id"), (ObjectNode) n);
		for (JsonNode r : rows(form.get("notes"))) {
			String id = txt(r, "_id");
			if (id.length() == 0 || !txt(r, "kbiid").matches("-?\\d+"))
				continue;	// the client can only take notes with an id and a numeric kbase
			ObjectNode cur = noteById.get(id);
			if (cur == null) {
				cur = notes.addObject();
				noteById.put(id, cur);
			}
			if (cur.size() == 0 || num(r, "ts") >= num(cur, "ts")) {
				for (String f : NOTE_FIELDS)
					cur.put(f, txt(r, f));
			}
			cur.put("modified", now);
			touched.add(cur);
		}
		saveData(uid);

		boolean wholeNotebook = "1".equals(form.get("get_whole_notebook"));
		String[] names = {"mem", "ms0", "ms1", "ms2", "ms3", "ms4", "kms0", "kms1", "kms2", "kms3", "kms4", "notes"};
		StringBuilder body = new StringBuilder();
		for (String t : names) {
			String[] fields;
			if (t.equals("mem"))
				fields = MEM_FIELDS;
			else if (t.equals("notes"))
				fields = NOTE_FIELDS;
			else
				fields = statFields(t.startsWith("k"), t.endsWith("0"));
			StringBuilder rowsText = new StringBuilder();
			for (JsonNode r : (ArrayNode) data.get(t)) {
				if (num(r, "modified") > last || touched.contains(r) || (wholeNotebook && t.equals("notes"))) {
					for (int i = 0; i < fields.length; i++)
						rowsText.append(i > 0 ? "," : "").append(escape(txt(r, fields[i])));
					rowsText.append('\n');
				}
			}
			// a table without rows is the bare separator, with no field line
			if (rowsText.length() > 0)
				body.append(String.join(",", fields)).append('\n').append(rowsText);
			body.append("&|");
		}
		body.append(now).append("{error:0}");

		// the last header name (ts, for the sync time after the tables) is one the client skips
		return String.join(",", names) + ",ts&|" + body;
	}

	private static String[] statFields(boolean kbase, boolean all) {
		String s = kbase ? "_id,uid,kbiid,ts0,time,score,new,rvw,fin" : "_id,uid,ts0,time,score,new,rvw,fin";
		return (all ? s + ",ts" : s).split(",");
	}

	private static String statKey(JsonNode r, boolean kbase, int period) {
		return (kbase ? num(r, "kbiid") : 0) + "/" + (period == 0 ? 0 : num(r, "ts0"));
	}

	/** The "&|" format's escapes: & first, then the field and line separators. */
	static String escape(String v) {
		return v.replace("&", "&amp;").replace(",", "&dot;").replace("\n", "&ln;");
	}

	// ---------------------------------------------------------------- helpers

	/** Each sync reply gets a later time than the one before, so "modified > last" misses nothing. */
	private long tick() throws IOException {
		m_clock = Math.max(System.currentTimeMillis() / 1000, m_clock + 1);
		saveUsers();
		return m_clock;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** 24 lowercase hex digits, the first 8 the time in seconds (as the client's ids expect). */
	static String newId() {
		return String.format("%08x", now()) + hex(bytes(8));
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return hex(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The client's upload: a JSON array of row objects, or "" for none. */
	private static Iterable<JsonNode> rows(String json) {
		ArrayNode out = NODES.arrayNode();
		if (json != null && json.trim().length() > 0) {
			try {
				JsonNode n = MAPPER.readTree(json);
				for (JsonNode r : n) {
					if (r.isObject())
						out.add(r);
				}
			} catch (IOException e) {
				// not an array of rows: nothing to merge
			}
		}
		return out;
	}

	static String txt(JsonNode r, String f) {
		JsonNode n = r.get(f);
		return n == null || n.isNull() ? "" : n.isTextual() ? n.getTextValue() : n.asText();
	}

	private static String keyText(JsonNode r, String f) {
		String t = txt(r, f);
		return t.matches("-?\\d+") ? String.valueOf(Long.parseLong(t)) : t;
	}

	static long num(JsonNode r, String f) {
		return parseLong(txt(r, f));
	}

	static long parseLong(String s) {
		if (s == null)
			return 0;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	private ObjectNode data(String uid) throws IOException {
		ObjectNode d = m_data.get(uid);
		if (d == null) {
			File f = dataFile(uid);
			d = f.exists() ? (ObjectNode) MAPPER.readTree(f) : NODES.objectNode();
			for (String t : USER_DATA_TABLES) {
				if (!(d.get(t) instanceof ArrayNode))
					d.putArray(t);
			}
			m_data.put(uid, d);
		}
		return d;
	}

	private File dataFile(String uid) {
		return new File(m_dir, "sync_" + uid + ".json");
	}

	private void saveData(String uid) throws IOException {
		write(dataFile(uid), m_data.get(uid));
	}

	private void saveUsers() throws IOException {
		ObjectNode root = NODES.objectNode();
		root.put("clock", m_clock);
		root.put("users", m_users);
		write(new File(m_dir, "users.json"), root);
	}

	private static void write(File f, JsonNode node) throws IOException {
		File tmp = new File(f.getPath() + ".tmp");
		MAPPER.writeValue(tmp, node);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
