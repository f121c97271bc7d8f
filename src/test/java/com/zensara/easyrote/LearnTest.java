/*
 * Drives the learning flow end to end under Robolectric. Each test starts the app as a visitor,
 * opens the option screen for book B2, follows its recorded start intent into LearnActivity and
 * grades items by clicking the screen's buttons. The helpers read the shown item from the
 * LearnController singleton and compare by reference to see when it changes. Each grade is spaced
 * past the click guard, then the test waits for the next item, because moving on happens later.
 * After the session ends, the tests read the saved rows and statistics counters with SQL and
 * compare them with the grades given.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zensara.controller.learn.LearnController;
import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.krecord.Krecord;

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

/**
 * The learning jobs through the app's own screens: choose an option for a book, run the session
 * (know, don't know, skip), and what the session leaves in userDb.mems and the statistics tables.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {
	/**
	 * Book id used both to open the option screen and as bkid and bkid1 of fixture mems rows, so
	 * fixture rows and learning sessions refer to the same book.
	 */
	public static final String B2 = "5e0a1c00b000000000000002";
	// book 2's apple, book and cat: their dictionary records, which mems.krid names
	public static final String APPLE = "5e0a1c00c100000000000003";
	static final String BOOK = "5e0a1c00c100000000000006";
	static final String CAT = "5e0a1c00c100000000000007";

	/**
	 * Every test needs a started app entered as a visitor before any screen is built; tearDown
	 * stops it again so the next test's start begins afresh.
	 */
	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Starts LearnOptionActivity for the book, picks the option and returns the started LearnActivity. */
	static LearnActivity startFromOptions(String bookId, int optionId) {
		return learnFromOptions(bookId, optionId).get();
	}

	/**
	 * Selects the option before pressing start, then checks that the option screen finished
	 * itself. Robolectric only records the next started activity, so its intent is read from the
	 * shadow and built as a real LearnActivity, set up through resume.
	 */
	static ActivityController<LearnActivity> learnFromOptions(String bookId, int optionId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnOptionActivity.class);
		intent.putExtra("book", bookId);
		LearnOptionActivity options = Robolectric.buildActivity(LearnOptionActivity.class, intent).setup().get();
		options.findViewById(optionId).performClick();
		options.findViewById(R.id.start).performClick();
		assertTrue(options.isFinishing());
		Intent learn = shadowOf(options).getNextStartedActivity();
		assertEquals(LearnActivity.class.getName(), learn.getComponent().getClassName());
		return Robolectric.buildActivity(LearnActivity.class, learn).setup();
	}

	/**
	 * The label shows done/total, e.g. "0/6" for a fresh option-1 session of six items.
	 */
	static String progress(Activity a) {
		return ((TextView) a.findViewById(R.id.learnProgress)).getText().toString();
	}

	/**
	 * Tests keep the returned reference and compare with != to see when another item is shown.
	 */
	static Krecord current() {
		return LearnController.instance().getItem();
	}

	/** A click as a person makes it: later than the screen's 250 ms double-click guard. */
	static void click(Activity a, int id) throws InterruptedException {
		Thread.sleep(300);
		a.findViewById(id).performClick();
	}

	/** Grades the shown item and waits until the next one is shown. */
	static void gradeAndWait(Activity a, int id) throws InterruptedException {
		// Polls up to 5 s for a different item than the one captured before the click. A press
		// that leaves the same item up, such as btnFail, would fail this wait, so those presses
		// use click instead.
		Krecord shown = current();
		click(a, id);
		assertTrue(TestApp.waitFor(() -> current() != shown, 5000));
	}

	/**
	 * Assumes a dialog is showing when called.
	 */
	static void dialogOk() {
		TestApp.alert().findViewById(R.id.msgbox_btn_ok).performClick();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A mems row as a sync from another device leaves it (fixture). */
	public static void mem(String refId, int level, long ts, long nrt) {
		// Fixed values: an empty uid, kbiid 1, sync 1, the same refId in krid and krid1 and B2 in
		// bkid and bkid1. ts is the last review and nrt the due time, both on the
		// DataTable.adjustedNowUtc clock.
		Database.instance().baseDb().execSQL("insert into userDb.mems (ts, uid, krid, kbiid, level, bkid, krid1, bkid1, nrt, sync)"
				+ " values (?, '', ?, 1, ?, ?, ?, ?, ?, 1)", new Object[] { ts, refId, level, B2, refId, B2, nrt });
	}

	/**
	 * Returns {level, nrt, ts, failed, sync} for the first row with this krid, or null when there
	 * is none; the cursor is closed in finally even if a read throws.
	 */
	public static long[] mem(String refId) {
		Cursor c = Database.instance().baseDb().rawQuery(
				"select level, nrt, ts, failed, sync from userDb.mems where krid = ?", new String[] { refId });
		try {
			return c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4) } : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void learnABookWithOption1() throws Exception {
		// the home screen the session starts from, and comes back to at its end
		TestApp.provideSyncService();
		// Built and paused first so that it exists during the session and can be resumed at the
		// end to read its statistics bar.
		ActivityController<EasyroteActivity> home = Robolectric.buildActivity(EasyroteActivity.class).setup().pause();
		LearnActivity learn = startFromOptions(B2, R.id.option1);
		assertTrue(TestApp.waitFor(() -> "0/6".equals(progress(learn)), 10000));

		// Lower bound for the failed item's due time, which must fall inside the session.
		long start = DataTable.adjustedNowUtc();
		Krecord known = current();
		gradeAndWait(learn, R.id.btnPass);
		assertEquals("1/6", progress(learn));

		// Not known: the answer stays up until the next press, and the item comes back later.
		Krecord failed = current();
		click(learn, R.id.btnFail);
		// A condition that is never true makes this a plain 300 ms sleep, so the next assertions
		// prove no move happened.
		TestApp.waitFor(() -> false, 300);
		assertEquals(failed, current());
		assertEquals("1/6", progress(learn));
		// This press only leaves the shown answer and is not counted: progress reaches just 2/6
		// after the following skip.
		gradeAndWait(learn, R.id.btnPass);

		Krecord skipped = current();
		gradeAndWait(learn, R.id.btnSkip);
		assertEquals("2/6", progress(learn));

		List<Krecord> seen = new ArrayList<Krecord>();
		// Relies on the failed item being served again, or the loop would not end; seen keeps the
		// items passed meanwhile, in order.
		while (current() != failed) {
			seen.add(current());
			gradeAndWait(learn, R.id.btnPass);
		}
		// The failed item came back and is known now.
		gradeAndWait(learn, R.id.btnPass);
		// Counts known, the redone item and every seen item. For example, with two seen items
		// passed is 4, the skip makes progress 5/6, and BACK reports 1 left.
		int passed = 2 + seen.size();
		assertEquals((passed + 1) + "/6", progress(learn));

		// Finish: BACK asks with the count of the items left, OK ends and saves.
		learn.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(TestApp.alertText().contains(String.valueOf(6 - passed - 1)));
		dialogOk();
		assertTrue(learn.isFinishing());
		// Saving completes after the screen finishes, so the test polls for the failed item's row.
		assertTrue(TestApp.waitFor(() -> mem(failed.refId) != null, 10000));
		long end = DataTable.adjustedNowUtc();

		// A clean pass from new: level 1, due after the kbase's level-1 interval (300 s) +-20 %.
		for (Krecord k : new Krecord[] { known, seen.get(0) }) {
			long[] m = mem(k.refId);
			assertEquals(1, m[0]);
			assertTrue(m[1] - m[2] >= 240 && m[1] - m[2] <= 360);
			assertEquals(0, m[3]);
			assertEquals(0, m[4]);
		}
		// Known after a redo: level 1, failure counted, due again at once (it was new).
		long[] m = mem(failed.refId);
		assertEquals(1, m[0]);
		assertEquals(1, m[3]);
		// A due time inside the session window means it was set to the save time, not pushed out
		// by an interval.
		assertTrue(m[1] >= start && m[1] <= end);
		// Skipped: nothing saved.
		assertEquals(null, mem(skipped.refId));
		// Each passed item adds one mems row and one "new" in every statistics table; the skip
		// adds to none.
		assertEquals(passed, TestApp.count("select count(*) from userDb.mems"));
		assertEquals(passed, TestApp.count("select new from userDb.allmemstats"));
		assertEquals(passed, TestApp.count("select new from userDb.allkbasememstats where kbiid = 1"));
		assertEquals(passed, TestApp.count("select sum(new) from userDb.dailymemstats"));

		// the home screen's statistics bar counts the session's words
		TextView learned = (TextView) home.resume().get().findViewById(R.id.statisticbarview).findViewById(R.id.statPrompt);
		String prompt = String.format(string(R.string.statistic_prompt), passed);
		assertTrue(TestApp.waitFor(() -> prompt.equals(learned.getText().toString()), 10000));
	}

	/** Leaving while a graded item's answer still shows: the move to the next item finds the screen gone. */
	@Test
	public void leavingDuringTheAnswersPause() throws Exception {
		// The controller is kept so the screen can be taken through pause, stop and destroy.
		ActivityController<LearnActivity> controller = learnFromOptions(B2, R.id.option1);
		LearnActivity learn = controller.get();
		assertTrue(TestApp.waitFor(() -> "0/6".equals(progress(learn)), 10000));
		click(learn, R.id.btnPass);
		// Torn down right after the pass, while the answer still shows. No assertion follows, so
		// the test passes as long as the delayed move does not throw.
		controller.pause().stop().destroy();
		// the pause after a known item is 1000 - 250 ms
		TestApp.waitFor(() -> false, 1000);
	}

	@Test
	public void option3ReviewsDueItems() throws Exception {
		// Fixture times use the app's adjusted clock, so "due" here matches what the session sees.
		long now = DataTable.adjustedNowUtc();
		// apple and book are due at level 3, cat is not due yet
		mem(APPLE, 3, now - 86400, now - 60);
		mem(BOOK, 3, now - 86400, now - 60);
		mem(CAT, 3, now - 3600, now + 86400);

		// Only the two due rows are served, hence a total of 2.
		LearnActivity learn = startFromOptions(B2, R.id.option3);
		assertTrue(TestApp.waitFor(() -> "0/2".equals(progress(learn)), 10000));
		Krecord known = current();
		gradeAndWait(learn, R.id.btnPass);
		Krecord failed = current();
		click(learn, R.id.btnFail);
		// the next press moves on; the only item left is the one not known
		click(learn, R.id.btnPass);
		assertEquals(failed, current());
		// This press grades the redo, and with nothing left the session shows the finish dialog
		// instead of another item.
		click(learn, R.id.btnPass);
		assertTrue(TestApp.waitFor(() -> TestApp.alert() != null, 5000));
		assertTrue(TestApp.alertText().contains(string(R.string.learn_finish_message)));
		assertEquals("2/2", progress(learn));
		dialogOk();
		assertTrue(learn.isFinishing());
		// The failed item's level leaving 3 signals that the save has run.
		assertTrue(TestApp.waitFor(() -> mem(failed.refId)[0] != 3, 10000));

		// clean pass: one level up, due after the level-4 interval (86400 s) +-20 %
		long[] m = mem(known.refId);
		assertEquals(4, m[0]);
		// 86400 s × 0.8 = 69120 and × 1.2 = 103680.
		assertTrue(m[1] - m[2] >= 69120 && m[1] - m[2] <= 103680);
		// known only after a redo: the kbase's downgrade for level 3 (1), due in 2 h +-20 %
		m = mem(failed.refId);
		assertEquals(2, m[0]);
		assertEquals(1, m[3]);
		// 7200 s × 0.8 = 5760 and × 1.2 = 8640.
		assertTrue(m[1] - m[2] >= 5760 && m[1] - m[2] <= 8640);
		// not due: not served
		assertEquals(3, mem(CAT)[0]);
		// Both graded items already had rows, so they count as reviews and none as new.
		assertEquals(2, TestApp.count("select rvw from userDb.allmemstats"));
		assertEquals(0, TestApp.count("select new from userDb.allmemstats"));
	}

	@Test
	public void option2StopsAtTheExpiryNotice() throws Exception {
		// The notice is up right after setup, before any session loads, and OK closes the learn
		// screen.
		LearnActivity learn = startFromOptions(B2, R.id.option2);
		assertNotNull(TestApp.alert());
		assertTrue(TestApp.alertText().contains(string(R.string.expire_tip)));
		dialogOk();
		assertTrue(learn.isFinishing());
	}
}
