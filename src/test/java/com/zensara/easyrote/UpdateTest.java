/*
 * Drives the home screen's update check through Robolectric, with system properties setting the
 * version the server reports and the file it serves as the APK. Each test builds EasyroteActivity
 * and waits up to 20 seconds for the background check. It then presses the dialog's OK button and
 * inspects the alerts, the ids ApkDownloader sends its observers, the APK file and the wake lock.
 * The cases are a newer version refused after transfer, a newer version refused for lack of room,
 * and an equal version that offers nothing.
 */
package com.zensara.easyrote;

import static com.zensara.easyrote.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.zensara.controller.downloader.ApkDownloadNotify;
import com.zensara.controller.downloader.ApkDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J33 from the home screen: its update check reads the stub's update text (update.version against
 * the app's versionCode 1); "download now" fetches the stub's APK (a plain zip), which ends in the
 * signature refusal, or, with too little room, is refused before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Ids of every ApkDownloadNotify seen by the observer, in arrival order; JUnit makes a new
	 * test instance per method, so each test starts with an empty list.
	 */
	private final List<Integer> notified = new ArrayList<Integer>();

	@Before
	public void setUp() throws IOException {
		TestApp.start();
		TestApp.enterVisitor();
		TestApp.bindSyncService();
		// Registered before any activity is built, so the update check's first notification is not
		// missed.
		ApkDownloader.instance().addObserver((o, data) -> notified.add(((ApkDownloadNotify) data).m_id));
	}

	@After
	public void tearDown() {
		// Cleared so that a version or APK path set by one test does not carry over into the next,
		// which matters for the equal-version case that sets neither.
		System.clearProperty("stub.update.version");
		System.clearProperty("stub.apk.file");
		TestApp.stop();
	}

	@Test
	public void newerVersionIsOfferedAndItsUnsignedApkRefused() {
		System.setProperty("stub.update.version", "2");
		System.setProperty("stub.apk.file", "stubs/server/data/files/books/packs/pack_1.zip");
		EasyroteActivity home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		String tip = home.getString(R.string.update_apk_tip, "");
		assertTrue(waitFor(() -> TestApp.alertText().equals(tip), 20000));
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick(); // download now

		String failed = home.getString(R.string.apk_download_failed);
		assertTrue(waitFor(() -> TestApp.alertText().equals(failed), 20000));
		List<Dialog> shown = ShadowDialog.getShownDialogs(); // the tip (dismissed), downloading, failed
		assertEquals(3, shown.size());
		assertEquals(home.getString(R.string.apk_downloading), TestApp.alertText(shown.get(1)));
		// Progress without finished means bytes arrived but the download was never reported
		// complete, which matches the failed alert above.
		assertTrue("APK served", notified.contains(ApkDownloader.NOTIFY_DOWNLOAD_PROGRESS));
		assertFalse(notified.contains(ApkDownloader.NOTIFY_DOWNLOAD_FINISHED));
		assertFalse("refused APK deleted", new File(ApkDownloader.instance().apkFileName()).exists());
		assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void downloadWithoutRoomIsRefusedBeforeItStarts() {
		System.setProperty("stub.update.version", "2");
		EasyroteActivity home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		assertTrue(waitFor(() -> notified.contains(ApkDownloader.NOTIFY_HAS_UPDATE), 20000));
		// Registered after the check but before the click, so the room check made on pressing OK
		// sees 25600 free blocks of 4096 bytes, that is 104857600 bytes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 25600, 25600); // 100 MB free
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick();

		assertEquals(home.getString(R.string.apk_download_nospace, 180), TestApp.alertText());
		// The exact list shows that no progress notification followed the refusal.
		assertEquals(Arrays.asList(ApkDownloader.NOTIFY_HAS_UPDATE, ApkDownloader.NOTIFY_DOWNLOAD_NOSPACE), notified);
		assertEquals(null, ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void equalVersionOffersNothingAndDropsTheOldApk() throws IOException {
		File old = new File(ApkDownloader.instance().apkFileName());
		assertTrue(old.createNewFile());
		Robolectric.buildActivity(EasyroteActivity.class).setup();
		assertTrue(waitFor(() -> !old.exists(), 20000));
		assertEquals(1, ApkDownloader.instance().newApkVersion());
		assertTrue(notified.isEmpty());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
