package com.zensara.easyrote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.zensara.controller.dataSync.DataSyncService;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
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
import org.robolectric.shadows.ShadowStatFs;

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
	 * folder, Pref, Database and SessionController given the context as EntryActivity gives it,
	 * and Pref's server addresses pointed at the stub.
	 */
	public static StubServer start() throws IOException {
		reset();
		stop();
		s_stub = StubServer.start(0, Files.createTempDirectory("stub-state").toFile());
		// The device's part: 1 GB free on the data partition (Robolectric's StatFs reports 0).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
		Context app = RuntimeEnvironment.getApplication();
		Pref pref = Pref.instance();
		pref.setContext(app);
		pref.setServerDomain(s_stub.baseUrl());
		pref.setString("mobile_server_domain", s_stub.baseUrl());
		pref.setString("update_url", s_stub.baseUrl() + "download/easyword-android_update.txt");
		Database.instance().setContext(app);
		SessionController.instance().setContext(app);
		return s_stub;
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
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataSyncService.class),
				Robolectric.setupService(DataSyncService.class).onBind(null));
	}

	/** The sync service bound as the home screen binds it, and waited for. */
	public static void bindSyncService() {
		provideSyncService();
		DataSyncServiceController.instance().startService(RuntimeEnvironment.getApplication());
		assertTrue("sync service bound", waitFor(() -> DataSyncServiceController.instance().syncController != null, 5000));
	}

	/** Installs the shipped databases as SessionController.checkDb does, and waits for it. */
	public static void installDb() {
		SessionController.instance().checkDb();
		assertTrue("database installed", waitFor(() -> Pref.instance().dbInstalled(), 20000));
	}

	/** Enters as the visitor (user 27), as the login screen's visitor button does. */
	public static void enterVisitor() {
		installDb();
		SessionController.instance().enterVisitorMode();
		assertTrue("visitor entered", waitFor(() -> Database.instance().isOpen(), 20000));
	}

	/**
	 * Registers an account on the stub through SessionController (the captcha code read from the
	 * stub's test hook) and logs in with it. Returns the user's id.
	 */
	public static int registerAndLogin(String email, String userName, String password) throws IOException {
		installDb();
		SessionController session = SessionController.instance();
		List<Integer> notified = new ArrayList<Integer>();
		Observer observer = (o, data) -> notified.add(((SessionNotify) data).m_id);
		session.addObserver(observer);
		try {
			session.getCheckCode();
			assertTrue("captcha", waitFor(() -> notified.contains(SessionController.NOTIFY_CHECKCODE_SUCCEED), 20000));
			session.regUser(email, userName, password, stubGet("stub/captcha"));
			assertTrue("registered", waitFor(() -> notified.contains(SessionController.NOTIFY_REG_SUCCEED), 20000));
			session.login(email, password, "", true);
			assertTrue("logged in", waitFor(() -> notified.contains(SessionController.NOTIFY_LOGIN_SUCCEED), 20000));
		} finally {
			session.deleteObserver(observer);
		}
		return Pref.instance().userId();
	}

	/** A GET on the stub, e.g. one of its test hooks; the body as text. */
	public static String stubGet(String path) throws IOException {
		try (InputStream in = new URL(s_stub.baseUrl() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/**
	 * Runs the main looper (posted results of AsyncTasks and HTTP tasks) until cond holds.
	 * False when timeoutMs passed first.
	 */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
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
			root = Paths.get(loader.getResource("com/zensara/pref/Pref.class").toURI()).getParent().getParent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = root.getParent().getParent().relativize(p).toString();
				if (!name.endsWith(".class") || name.contains("/R.class") || name.contains("/R$")) {
					continue;
				}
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
			if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType().isPrimitive()) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(null);
			if (value instanceof Map) {
				((Map) value).clear();
			} else if (value instanceof Collection) {
				((Collection) value).clear();
			} else if (value != null && f.getType() == c && f.getName().equals("g_instance") && c.getSimpleName().equals("ErSkinContext")) {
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
