package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.database.Database;
import com.zensara.model.user.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An account that is not activated (group 4) and has learned more than 500 items is offered
 * activation instead of a learning run; once the server has moved it to an activated group, the
 * dialog's retry syncs the user's group and learning starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private static final String B2 = "5e0a1c00b000000000000002";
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
	public void unactivatedUserPast500ItemsActivatesByRetryingTheSync() throws Exception {
		TestApp.registerAndLogin("act@example.com", "act", "secret1");
		TestApp.bindSyncService();
		// the server puts the account in the unactivated group; a user-info sync brings it over
		TestApp.stubGet("stub/setgroup?email=act@example.com&grpid=4");
		DataSyncServiceController.instance().syncController.syncUserInfo(1);
		// Waits for the sync to end before checking, since activated() reads the group that the
		// sync stored.
		assertTrue(TestApp.waitFor(() -> !DataSyncServiceController.instance().syncController.isSyncing(), 20000));
		assertFalse(UserModel.instance().activated());
		// fixture: 501 learned items
		String uid = UserModel.instance().userMongoId();
		// 501 is the smallest count past the 500 limit that triggers the activation offer.
		for (int i = 0; i < 501; i++) {
			ContentValues v = new ContentValues();
			v.put("uid", uid);
			v.put("krid", "fixture" + i);
			v.put("kbiid", 1);
			v.put("level", 3);
			v.put("sync", 1);
			Database.instance().baseDb().insert("userDb.mems", null, v);
		}

		LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, new Intent(app, LearnActivity.class)
				.putExtra("option", 1).putExtra("learnCount", 6).putExtra("bookMongoId", B2).putExtra("kbaseId", 1)).setup().get();
		Dialog dlg = TestApp.alert();
		assertTrue(TestApp.alertText().contains(app.getString(R.string.no_activate_tip)));
		assertEquals(app.getString(R.string.activate_retry), ((TextView) dlg.findViewById(R.id.msgbox_btn_ok)).getText().toString());

		// Group 3 is set on the server before the click, so the retry's user-info sync brings an
		// activated group.
		TestApp.stubGet("stub/setgroup?email=act@example.com&grpid=3");
		dlg.findViewById(R.id.msgbox_btn_ok).performClick();
		// the sync brings group 3 and learning starts (its wait dialog) instead of a new offer
		assertTrue(TestApp.waitFor(() -> shown(app.getString(R.string.learn_init_data_message)), 20000));
		assertTrue(UserModel.instance().activated());
		assertFalse(learn.isFinishing());
		// the session's data loaded before the next test's app starts
		assertTrue(TestApp.waitFor(() -> "0/6".equals(LearnTest.progress(learn)), 20000));
	}

	private static boolean shown(String message) {
		// Looks through every dialog shown so far, because the wait dialog is not necessarily the
		// latest one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView info = (TextView) d.findViewById(R.id.progressBarInfo);
			if (info != null && info.getText().toString().equals(message))
				return true;
		}
		return false;
	}
}
