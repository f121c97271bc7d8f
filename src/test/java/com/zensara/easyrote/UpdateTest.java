package com.zensara.easyrote;

import static com.zensara.easyrote.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * J33: the update text from the stub (its update.version against the app's versionCode 1), and
 * the APK download, which the stub's APK (a plain zip) ends in the signature refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final List<Integer> notified = new ArrayList<Integer>();
	private ApkDownloader apk;

	@Before
	public void setUp() throws IOException {
		TestApp.start();
		apk = ApkDownloader.instance();
		// checkUpdateText looks the installed version up by its context's Java package
		apk.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
		});
		apk.addObserver((o, data) -> notified.add(((ApkDownloadNotify) data).m_id));
	}

	@After
	public void tearDown() {
		System.clearProperty("stub.update.version");
		System.clearProperty("stub.apk.file");
		TestApp.stop();
	}

	@Test
	public void newerVersionIsOfferedAndItsUnsignedApkRefused() {
		System.setProperty("stub.update.version", "2");
		System.setProperty("stub.apk.file", "stubs/server/data/files/books/packs/pack_1.zip");
		apk.checkUpdate();
		assertTrue(waitFor(() -> notified.contains(ApkDownloader.NOTIFY_HAS_UPDATE), 20000));
		assertEquals(2, apk.newApkVersion());

		assertTrue(apk.startDownload());
		assertTrue(waitFor(() -> notified.contains(ApkDownloader.NOTIFY_DOWNLOAD_FAILED), 20000));
		assertEquals(Arrays.asList(ApkDownloader.NOTIFY_HAS_UPDATE, ApkDownloader.NOTIFY_DOWNLOAD_STARTED),
				notified.subList(0, 2));
		assertTrue("APK served", notified.contains(ApkDownloader.NOTIFY_DOWNLOAD_PROGRESS));
		assertFalse(notified.contains(ApkDownloader.NOTIFY_DOWNLOAD_FINISHED));
		assertFalse("refused APK deleted", new File(apk.apkFileName()).exists());
		assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void equalVersionOffersNothingAndDropsTheOldApk() throws IOException {
		File old = new File(apk.apkFileName());
		assertTrue(old.createNewFile());
		apk.checkUpdate();
		assertTrue(waitFor(() -> !old.exists(), 20000));
		assertEquals(1, apk.newApkVersion());
		assertTrue(notified.isEmpty());
	}
}
