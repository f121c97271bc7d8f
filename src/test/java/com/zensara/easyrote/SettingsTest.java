package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.session.SessionController;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens: a study setting changed through SettingActivity and SettingOptionActivity
 * lands in userDb.userprefs unsynced and reaches the server with the sync that closing the
 * settings starts; another registered user's local data removed from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void changedSettingIsSavedUnsyncedAndSentAtTheNextSync() throws Exception {
		// The account must be logged in and the sync service bound before the settings close, or
		// the sync that finish() starts has nothing to run on.
		TestApp.registerAndLogin("set@example.com", "setter", "secret1");
		TestApp.bindSyncService();

		// The settings screen is built first because its finish() at the end is what saves the
		// pref and starts the sync.
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		// row 7 of the list (after its header) = pause after "know"; option row 4 (after the header) = 3 s
		ActivityController<SettingOptionActivity> option = Robolectric.buildActivity(SettingOptionActivity.class,
				new Intent(app, SettingOptionActivity.class).putExtra("pos", 7)).setup();
		ListView options = (ListView) option.get().findViewById(R.id.listview);
		// Choosing an option row is the whole interaction: the option screen finishes itself, as
		// the next line checks.
		shadowOf(options).performItemClick(4);
		assertTrue(option.get().isFinishing());

		settings.get().finish();
		String mongoId = UserModel.instance().userMongoId();
		// 3000 is the 3 s pause in milliseconds; sync = 0 marks the pref as not yet on the server.
		assertEquals(List.of("3000,0"), TestApp.rows("select pause_yes, sync from userDb.userprefs where uid = ?", mongoId));

		// finish() started syncUserInfo(0): the server keeps the pref and hands it back, written as synced
		assertTrue(TestApp.waitFor(() -> !DataSyncServiceController.instance().syncController.isSyncing(), 20000));
		// The same value with sync = 1 shows the row was written back from the server's answer,
		// not left as the local edit.
		assertEquals(List.of("3000,1"), TestApp.rows("select pause_yes, sync from userDb.userprefs where uid = ?", mongoId));
	}

	@Test
	public void removesAnotherRegisteredUsersData() throws Exception {
		// The other user is registered first and logged out, so the session below belongs to "me"
		// while the other user's database file stays on disk.
		int other = TestApp.registerAndLogin("other@example.com", "other", "secret1");
		SessionController.instance().logout();
		int me = TestApp.registerAndLogin("me@example.com", "me", "secret1");
		TestApp.bindSyncService();
		// Each user's database file is named appKey_userId_serverName.rdb, so the other user's id
		// picks out its file.
		File otherDb = new File(Pref.instance().databaseDir(),
				String.format("%s_%d_%s.rdb", Pref.instance().appKey(), other, Pref.instance().serverName()));
		assertTrue(otherDb.exists());

		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		ListView list = (ListView) settings.get().findViewById(R.id.list);
		// user rows follow the header and the 13 setting rows; each row's view id is its user id
		View row = null;
		// Index 14 skips the header and the 13 setting rows; the loop stops at the first row whose
		// id matches.
		for (int i = 14; row == null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v.getId() == other)
				list.performItemClick(row = v, i, i);
		}
		assertTrue(row != null);
		// The removal happens only when the confirmation box's OK is pressed, so the file checks
		// come after this click.
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick();

		assertFalse(otherDb.exists());
		String regusers = FileUtil.getContentOfFile(Pref.instance().tempDir() + "/regusers.txt");
		assertFalse(regusers.contains("other@example.com"));
		// regusers.txt keeps an "email,id" entry for each user still registered, so the current
		// user must remain.
		assertTrue(regusers.contains("me@example.com," + me));
	}
}
