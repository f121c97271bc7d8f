package com.zensara.easyrote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zensara.controller.dataSync.DataSyncService;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the job tests share: a fresh app process (Robolectric keeps static fields between tests),
 * the stub server on a free port with the server settings pointed at it, and waiting for the
 * app's background work.
 */
public final class TestApp {
	private static StubServer s_stub;

	private TestApp() {
	}

	/**
	 * Fresh app state: singletons and caches forgotten, the stub started with an empty state
	 * folder, then the app's part (see startApp).
	 */
	public static StubServer start() throws IOException {
		// Static state is dropped before anything starts, so the stub and the app's singletons
		// below are built anew for this test.
		reset();
		stop();
		// A new temp folder on every start means the stub never sees state left by an earlier
		// test.
		s_stub = StubServer.start(0, Files.createTempDirectory("stub-state").toFile());
		startApp();
		return s_stub;
	}

	/**
	 * The device (free room, sound durations), then Pref, Database and SessionController given the
	 * context as EntryActivity gives it, and Pref's server addresses pointed at the stub.
	 */
	private static void startApp() {
		// The device's part: 1 GB free on the data partition (Robolectric's StatFs reports 0), and
		// every sound plays for 100 ms (Robolectric's MediaPlayer knows no durations).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
		// Every sound gets a duration of 100 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Context app = RuntimeEnvironment.getApplication();
		Pref pref = Pref.instance();
		pref.setContext(app);
		pref.setServerDomain(s_stub.baseUrl());
		pref.setString("mobile_server_domain", s_stub.baseUrl());
		pref.setString("update_url", s_stub.baseUrl() + "download/easyword-android_update.txt");
		Database.instance().setContext(app);
		SessionController.instance().setContext(app);
	}

	/**
	 * A second install on a wiped device: the app's files and preferences gone, a new process
	 * (start()'s app part again); the stub keeps running with its accounts.
	 */
	public static void reinstall() {
		// The database is closed before its files are deleted, and the preferences are cleared
		// before reset, so that startApp finds neither.
		Database.instance().close();
		Context app = RuntimeEnvironment.getApplication();
		deleteTree(app.getFilesDir());
		deleteTree(app.getExternalFilesDir(null));
		// commit() writes synchronously, so the cleared preferences are in place before startApp
		// reads them.
		app.getSharedPreferences("preferences", 0).edit().clear().commit();
		reset();
		startApp();
	}

	private static void deleteTree(File f) {
		// listFiles gives null for a plain file, which is then just deleted; the result of delete
		// is not checked.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				deleteTree(c);
		}
		f.delete();
	}

	public static StubServer stub() {
		return s_stub;
	}

	public static void stop() {
		if (s_stub != null) {
			s_stub.stop();
			s_stub = null;
		}
	}

	/** The device's part of bindService: Robolectric hands the app no binder of its own. */
	public static void provideSyncService() {
		Application app = RuntimeEnvironment.getApplication();
		// This must run before startService, or bindService finds no binder to hand back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataSyncService.class),
				Robolectric.setupService(DataSyncService.class).onBind(null));
	}

	/** The sync service bound as the home screen binds it, and waited for. */
	public static void bindSyncService() {
		provideSyncService();
		DataSyncServiceController.instance().startService(RuntimeEnvironment.getApplication());
		// The wait gives up after 5 s; it succeeds only once the controller holds its sync
		// controller.
		assertTrue("sync service bound", waitFor(() -> DataSyncServiceController.instance().syncController != null, 5000));
	}

	/** Installs the shipped databases as SessionController.checkDb does, and waits for it. */
	public static void installDb() {
		SessionController.instance().checkDb();
		assertTrue("database installed", waitFor(() -> Pref.instance().dbInstalled(), 20000));
	}

	/**
	 * Enters as the visitor (user 27), as the login screen's visitor button does, and loads the
	 * user as the home screen's user panel does.
	 */
	public static void enterVisitor() {
		installDb();
		SessionController.instance().enterVisitorMode();
		assertTrue("visitor entered", waitFor(() -> Database.instance().isOpen(), 20000));
		UserModel.instance().load();
	}

	/**
	 * Registers an account on the stub through SessionController (the captcha code read from the
	 * stub's test hook) and logs in with it. Returns the user's id.
	 */
	public static int registerAndLogin(String email, String userName, String password) throws IOException {
		installDb();
		SessionController session = SessionController.instance();
		List<Integer> notified = new ArrayList<Integer>();
		// Any notification whose data is not a SessionNotify throws ClassCastException here.
		Observer observer = (o, data) -> notified.add(((SessionNotify) data).m_id);
		// The observer is added before the request so that no notification is missed; the finally
		// removes it even when an assertion fails.
		session.addObserver(observer);
		try {
			session.getCheckCode();
			assertTrue("captcha", waitFor(() -> notified.contains(SessionController.NOTIFY_CHECKCODE_SUCCEED), 20000));
			// The captcha code is read from the stub only after it reported that it sent one.
			session.regUser(email, userName, password, stubGet("stub/captcha"));
			assertTrue("registered", waitFor(() -> notified.contains(SessionController.NOTIFY_REG_SUCCEED), 20000));
		} finally {
			session.deleteObserver(observer);
		}
		login(email, password);
		return Pref.instance().userId();
	}

	/** Logs in on the stub as the login screen does (auto-login on, the databases installed first). */
	public static void login(String email, String password) {
		installDb();
		SessionController session = SessionController.instance();
		List<Integer> notified = new ArrayList<Integer>();
		Observer observer = (o, data) -> notified.add(((SessionNotify) data).m_id);
		session.addObserver(observer);
		try {
			session.login(email, password, "", true);
			assertTrue("logged in", waitFor(() -> notified.contains(SessionController.NOTIFY_LOGIN_SUCCEED), 20000));
		} finally {
			session.deleteObserver(observer);
		}
	}

	/** A GET on the stub, e.g. one of its test hooks; the body as text. */
	public static String stubGet(String path) throws IOException {
		// The path is appended to baseUrl as is, with no separator added.
		try (InputStream in = new URL(s_stub.baseUrl() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Types text into a field of the screen. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A finger's tap: ImageTextButtons raise their click from touch events. */
	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp at the view's origin (0, 0), which is enough for a click
		// raised from touch events.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The newest alert (ErAlertDialog) still showing, or null; a loading dialog may be newer. */
	public static Dialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The search runs from newest to oldest; dismissed dialogs and dialogs without
		// msgbox_info, such as a loading dialog, are passed over.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(R.id.msgbox_info) != null) {
				return d;
			}
		}
		return null;
	}

	/** The message of the newest alert still showing (an HTML page in its web view), "" for none. */
	public static String alertText() {
		Dialog alert = alert();
		return alert == null ? "" : alertText(alert);
	}

	/** The message of that alert, "" while it has none. */
	public static String alertText(Dialog alert) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) alert.findViewById(R.id.msgbox_info)).getLastLoadDataWithBaseURL();
		// The result stays "" until the web view has been given its page.
		return page == null ? "" : page.data;
	}

	/**
	 * The first column of the first row of a query on Database.baseDb() (userDb, bookDb,
	 * notebookDb and the opened packs attached); args fill its ? marks.
	 */
	public static long count(String sql, Object... args) {
		// Each argument goes through String.valueOf, so a null argument binds as the text "null"
		// and not as SQL NULL.
		Cursor c = Database.instance().baseDb().rawQuery(sql, strings(args));
		try {
			// A query that returns no row fails the test instead of returning 0.
			assertTrue(sql, c.moveToFirst());
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** Every row of a query on Database.baseDb(), its columns joined with ","; args fill its ? marks. */
	public static List<String> rows(String sql, Object... args) {
		List<String> rows = new ArrayList<String>();
		Cursor c = Database.instance().baseDb().rawQuery(sql, strings(args));
		try {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A NULL column appears as the text "null" in the joined row.
					sb.append(i > 0 ? "," : "").append(c.getString(i));
				}
				rows.add(sb.toString());
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static String[] strings(Object[] args) {
		String[] out = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			out[i] = String.valueOf(args[i]);
		}
		return out;
	}

	/**
	 * Runs the main looper (posted results of AsyncTasks and HTTP tasks) until cond holds.
	 * False when timeoutMs passed first.
	 */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// The looper is idled before every check, so the condition is always tested at least
			// once, even when timeoutMs is 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The loop polls every 20 ms. An interrupt ends the wait with false.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Robolectric keeps static fields from one test to the next: drop the app's singletons
	 * (static fields of app types, and the HTTP cookie context), empty its static caches, and give
	 * ErSkinContext a new instance.
	 */
	public static void reset() {
		ClassLoader loader = TestApp.class.getClassLoader();
		Path root;
		try {
			// This gives the com/zensara folder that holds the compiled Pref class. It works only
			// when classes lie in a directory: a jar URL here ends in IllegalStateException.
			root = Paths.get(loader.getResource("com/zensara/pref/Pref.class").toURI()).getParent().getParent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Names are made relative to the folder two levels above root, so they read like
				// "com/zensara/pref/Pref.class".
				String name = root.getParent().getParent().relativize(p).toString();
				// The R classes, which hold resource ids, are left as they are.
				if (!name.endsWith(".class") || name.contains("/R.class") || name.contains("/R$")) {
					continue;
				}
				// Six characters strip ".class". The class is loaded without initializing it, but
				// reading a static field in resetClass initializes it.
				resetClass(Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false, loader));
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	private static void resetClass(Class<?> c) throws ReflectiveOperationException {
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			// Final fields cannot be set this way, and primitive fields keep their values from the
			// last test.
			if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType().isPrimitive()) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(null);
			// Maps and collections are emptied in place, so the field stays non-null and every
			// holder of the same object sees it empty.
			if (value instanceof Map) {
				((Map) value).clear();
			} else if (value instanceof Collection) {
				((Collection) value).clear();
			} else if (value != null && f.getType() == c && f.getName().equals("g_instance") && c.getSimpleName().equals("ErSkinContext")) {
				// ErSkinContext must have a no-argument constructor, or this throws
				// NoSuchMethodException.
				Constructor<?> ctor = c.getDeclaredConstructor();
				ctor.setAccessible(true);
				f.set(null, ctor.newInstance());
			} else if (value != null && (f.getType().getName().startsWith("com.zensara.")
					|| f.getType().getName().startsWith("org.apache.http."))) {
				f.set(null, null);
			}
		}
	}
}
