/*
 * Sends study data on a round trip through the stub server: an account marks words, or saves a
 * favourite and an exam score, a sync pushes them, then TestApp.reinstall wipes the device and a
 * login to the same account brings them back, and userDb rows are compared before and after. Syncs
 * are started four ways: the SyncActivity button, the home screen on start, AutoSyncController on
 * a screen-off broadcast, and the settings sync button of a manager. A sync counts as done only
 * once the rows are marked synced and the sync controller has stopped syncing.
 */
package com.zensara.easyrote;

import static com.zensara.easyrote.TestApp.count;
import static com.zensara.easyrote.TestApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensara.controller.dataSync.AutoSyncController;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.learn.MarkController;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.exam.ExamModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;

import java.util.ArrayList;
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
 * Study data synced with the stub and brought back by a second install of the same account:
 * marked words (synced from SyncActivity), favourite books and exam scores (synced on screen-off
 * by AutoSyncController, brought back by the manager's sync button in the settings); the home
 * screen's sync of an online session; the sync log screen following a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String B2 = "5e0a1c00b000000000000002";
	private static final String B3 = "5e0a1c00b000000000000003";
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
	public void markedWordsComeBackOnASecondInstall() throws Exception {
		TestApp.registerAndLogin("words@example.com", "words", "secret1");
		// Bound before marking, so the sync controller exists when SyncActivity asks for it.
		TestApp.bindSyncService();
		List<Krecord> words = KrecordModel.instance().getKrecords(B2, 0, 3);
		assertEquals(3, words.size());
		for (Krecord k : words)
			MarkController.instance().mark(k, 4);
		// The marks are written in the background; the wait counts the 3 rows as learned but not
		// yet synced.
		MarkController.instance().saveAndCommit();
		assertTrue(TestApp.waitFor(() -> count("select count(*) from userDb.mems where level > 0 and sync = 0") == 3, 10000));

		startSyncActivityAndWait();
		// After the push every mem has sync = 1 and a non-empty _id.
		assertEquals(0, count("select count(*) from userDb.mems where sync != 1 or _id = ''"));
		List<String> before = rows("select krid, level from userDb.mems order by krid");

		TestApp.reinstall();
		TestApp.login("words@example.com", "secret1");
		TestApp.bindSyncService();
		// The wiped install starts with no mems, so whatever matches below came from the stub.
		assertEquals(0, count("select count(*) from userDb.mems"));
		startSyncActivityAndWait();
		assertEquals(before, rows("select krid, level from userDb.mems order by krid"));
		assertTrue(MemModel.instance().hasSynced());
	}

	@Test
	public void theHomeScreenSyncsAnAccountsWordsBackButNoVisitor() throws Exception {
		TestApp.enterVisitor();
		TestApp.bindSyncService();
		// A visitor's home screen starts no sync; it is torn down and the database closed before
		// another user logs in.
		ActivityController<EasyroteActivity> visitorHome = Robolectric.buildActivity(EasyroteActivity.class).setup();
		assertFalse(DataSyncServiceController.instance().syncController.isSyncing());
		visitorHome.pause().stop().destroy();
		Database.instance().close();

		TestApp.registerAndLogin("back@example.com", "back", "secret1");
		for (Krecord k : KrecordModel.instance().getKrecords(B2, 0, 3))
			MarkController.instance().mark(k, 4);
		MarkController.instance().saveAndCommit();
		assertTrue(TestApp.waitFor(() -> count("select count(*) from userDb.mems where level > 0") == 3, 10000));
		// The home screen's own start-up sync pushes the 3 marks; no reference to it is kept.
		Robolectric.buildActivity(EasyroteActivity.class).setup();
		assertTrue(TestApp.waitFor(() -> count("select count(*) from userDb.mems where sync != 1 or _id = ''") == 0
				&& !DataSyncServiceController.instance().syncController.isSyncing(), 20000));
		List<String> before = rows("select krid, level from userDb.mems order by krid");

		TestApp.reinstall();
		TestApp.login("back@example.com", "secret1");
		// Only the binder is registered here; the home screen built below binds the service
		// itself.
		TestApp.provideSyncService();
		// the sync's prompt as each notice finds it, before the home screen's SyncDialog (listed
		// after this one) moves it on
		List<String> prompts = new ArrayList<String>();
		// Added before the home screen exists, so it is called ahead of the home screen's
		// SyncDialog and reads each prompt before it changes.
		DataSyncServiceController.instance().addListener(new DataSyncServiceController.DataSyncServiceListener() {
			public void onSyncServiceConnected() {
			}

			public void onSyncNotify(SyncNotify notify) {
				Dialog prompt = ShadowDialog.getLatestDialog();
				if (prompt != null)
					prompts.add(((TextView) prompt.findViewById(R.id.progressBarInfo)).getText().toString());
			}
		});
		EasyroteActivity home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		TextView learned = (TextView) home.findViewById(R.id.statisticbarview).findViewById(R.id.statPrompt);
		String threeLearned = String.format(home.getString(R.string.statistic_prompt), 3);
		assertTrue(TestApp.waitFor(() -> threeLearned.equals(learned.getText().toString()), 20000));
		assertEquals(before, rows("select krid, level from userDb.mems order by krid"));
		// The collected prompts serve as the failure message.
		assertTrue(prompts.toString(), prompts.contains(home.getString(R.string.firstSyncTip)));
	}

	@Test
	public void favouritesAndExamScoresSyncOnScreenOffAndComeBack() throws Exception {
		TestApp.registerAndLogin("fav@example.com", "fav", "secret1");
		TestApp.bindSyncService();
		// Listens for the screen-off broadcast sent further down.
		AutoSyncController.instance().start(app);

		BookModel.instance().addFavBook(B3);
		// The first 4 words of the exam are marked as passed, and the score is taken from those.
		ExamModel exam = new ExamModel(5, 2, 0, B2);
		exam.loadKrecords();
		for (int i = 0; i < 4; i++) {
			exam.setCurIndex(i);
			exam.setPassedCount();
		}
		int score = exam.getExamScores();
		exam.saveHistory(42);

		// Screen-off starts the sync; the exam row's sync flag is waited for, then the sync's end,
		// before the favourite is checked.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(TestApp.waitFor(() -> count("select count(*) from userDb.exams where sync = 1") == 1, 20000));
		assertTrue(TestApp.waitFor(() -> !DataSyncServiceController.instance().syncController.isSyncing(), 20000));
		assertEquals(1, count("select count(*) from userDb.favbooks where sync = 1"));

		// the second install belongs to a manager, who has the settings' sync button
		TestApp.stubGet("stub/setgroup?email=fav@example.com&grpid=1");
		TestApp.reinstall();
		TestApp.login("fav@example.com", "secret1");
		TestApp.bindSyncService();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.toolbarLayout).getVisibility());
		settings.findViewById(R.id.setting_btn_sync).performClick();
		assertTrue(TestApp.waitFor(() -> MemModel.instance().hasSynced()
				&& !DataSyncServiceController.instance().syncController.isSyncing(), 20000));

		assertEquals(1, count("select count(*) from userDb.favbooks where bkid = ?", B3));
		// score and elapsed joined by rows() with ",", elapsed being the 42 saved above.
		assertEquals(score + ",42", rows("select score, elapsed from userDb.exams where bkid = ?", B2).get(0));
	}

	@Test
	public void syncLogShowsTheLinesOfARunningSync() throws Exception {
		TestApp.registerAndLogin("log@example.com", "logger", "secret1");
		TestApp.bindSyncService();
		// Built before the sync so it receives the log lines while the sync runs.
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();

		startSyncActivityAndWait();
		String text = ((TextView) log.findViewById(R.id.editTextLog)).getText().toString();
		assertTrue(text, text.contains("onSyncFinished: sync mems succeed"));
	}

	private void startSyncActivityAndWait() {
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// button1 enabled means the screen is ready; after the click it is disabled until the sync
		// ends, so the second wait also checks the controller has stopped.
		assertTrue(TestApp.waitFor(() -> activity.findViewById(R.id.button1).isEnabled(), 5000));
		activity.findViewById(R.id.button1).performClick();
		assertTrue(TestApp.waitFor(() -> activity.findViewById(R.id.button1).isEnabled()
				&& !DataSyncServiceController.instance().syncController.isSyncing(), 20000));
	}
}
