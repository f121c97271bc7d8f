package com.zensara.controller.dataSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zensara.database.Database;
import com.zensara.easyrote.TestApp;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the client reads the server's sync replies: the "&|" table stream of sync2/dynamicData
 * (escapes, empty tables, the placeholder name, the trailer) and the replies that must fail a
 * sync. Logged in on the stub, then the sync talks to a server in the test that answers what
 * each case sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRepliesTest {
	private static final String B2 = "5e0a1c00b000000000000002";
	private HttpServer server;
	private int status;
	private String body;
	private DataSyncController controller;
	private final List<SyncNotify> notices = new ArrayList<SyncNotify>();
	/** Files the server sends by their name, in place of the body. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.registerAndLogin("rules@example.com", "rules", "secret1");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			byte[] b = files.getOrDefault(path.substring(path.lastIndexOf('/') + 1), body.getBytes(StandardCharsets.UTF_8));
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		Pref.instance().setServerDomain("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		Application app = RuntimeEnvironment.getApplication();
		controller = new DataSyncController();
		controller.onCreate(app);
		controller.addSyncListener(notices::add);
	}

	@After
	public void tearDown() {
		server.stop(0);
		TestApp.stop();
	}

	@Test
	public void tableStreamRowsEscapesEmptyTablesAndTrailer() {
		String uid = UserModel.instance().userMongoId();
		String krid = KrecordModel.instance().getKrecords(B2, 0, 1).get(0).refId;
		// mem has one row; ms0 is empty (bare separator); "ts" is the placeholder, not a table
		reply(200, "mem,ms0,ts&|_id,ts,uid,krid,kbiid,level,bkid,df,memo,krid1,bkid1,nrt,failed\n"
				+ "5e0a1c00d10000000000000a,1700000100," + uid + "," + krid + ",1,4," + B2 + ",0,a&dot;b&ln;c&amp;d,,,0,2\n"
				+ "&|&|1700000123{error:0}");
		assertEquals(SyncStatus.SYNC_FINISHED, syncMems().m_status);

		assertEquals(List.of("4|a,b\nc&d|1|2"), TestApp.rows("select level || '|' || memo || '|' || sync || '|' || failed from userDb.mems where _id = ?",
				"5e0a1c00d10000000000000a"));
		assertEquals(1700000123, Database.instance().Mems().lastSyncTime(Pref.instance().userId()));
	}

	@Test
	public void errorRepliesFailTheSync() {
		int before = Database.instance().Mems().lastSyncTime(Pref.instance().userId());

		reply(200, "{error:5}");
		SyncNotify n = syncMems();
		assertEquals(SyncStatus.SYNC_FAILED, n.m_status);
		assertEquals(SyncError.ERROR_DATA, n.m_errorCode);

		// nothing may follow the trailer
		reply(200, "mem,ts&|&|1700000123{error:0}\n");
		assertEquals(SyncError.ERROR_DATA, syncMems().m_errorCode);
		assertEquals(before, Database.instance().Mems().lastSyncTime(Pref.instance().userId()));

		// user info without a user row
		reply(200, "{\"error\":0}");
		n = sync(() -> controller.syncUserInfo(1), SyncType.SYNC_USERINFO);
		assertEquals(SyncStatus.SYNC_FAILED, n.m_status);
		assertEquals(SyncError.ERROR_DATA, n.m_errorCode);

		// an HTTP error, after the controller's three tries
		reply(403, "forbidden");
		n = syncMems();
		assertEquals(SyncStatus.SYNC_FAILED, n.m_status);
		assertEquals(SyncError.ERROR_NETWORK, n.m_errorCode);
	}

	@Test
	public void aCutAppPictureZipFailsTheSyncAndIsFetchedAgain() throws Exception {
		String dir = "stubs/server/data/files/download/sync/";
		byte[] zip = Files.readAllBytes(Paths.get(dir + "img_apps_1.zip"));
		files.put("apps_1.md5", "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		files.put("apps_1.zip", Files.readAllBytes(Paths.get(dir + "apps_1.zip")));
		files.put("img_apps_1.md5", "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.UTF_8));
		files.put("img_apps_1.zip", Arrays.copyOf(zip, 800)); // cut inside the last picture
		reply(200, "");
		File icon = new File(Pref.instance().appImgDirForRead(), "bookapp_5e0a1c00d000000000000003.png");
		icon.delete();
		assertEquals(SyncStatus.SYNC_FAILED, sync(() -> controller.syncApps(), SyncType.SYNC_APPS).m_status);

		// the same pictures' MD5 again: the whole zip is fetched this time
		files.put("img_apps_1.zip", zip);
		assertEquals(SyncStatus.SYNC_FINISHED, sync(() -> controller.syncApps(), SyncType.SYNC_APPS).m_status);
		assertTrue(icon.exists());
	}

	private void reply(int status, String body) {
		this.status = status;
		this.body = body;
	}

	private SyncNotify syncMems() {
		return sync(() -> controller.syncMems(), SyncType.SYNC_MEMS);
	}

	/** Starts a sync and returns the finished or failed notice of its type, once the run is over. */
	private SyncNotify sync(Runnable start, SyncType type) {
		notices.clear();
		start.run();
		assertTrue(TestApp.waitFor(() -> !notices.isEmpty() && !controller.isSyncing()
				&& notices.get(notices.size() - 1).m_type == SyncType.SYNC_ALL, 20000));
		for (SyncNotify n : notices) {
			if (n.m_type == type && (n.m_status == SyncStatus.SYNC_FINISHED || n.m_status == SyncStatus.SYNC_FAILED))
				return n;
		}
		throw new AssertionError("no end notice for " + type);
	}
}
