/*
 * Each test starts the app fresh and enters either as a visitor or as a registered user. It seeds
 * notebook rows straight into notebookDb.krecords with note(), then drives NoteBookActivity or
 * LearnActivity through helpers shared with LearnTest and TestApp. It checks the outcome in both
 * the views and the database rows, which is the only state the steps share. Saving, loading and
 * server fetches finish off the test thread, so every check of their results polls with
 * TestApp.waitFor and a timeout.
 */
package com.zensara.easyrote;

import static com.zensara.easyrote.LearnTest.B2;
import static com.zensara.easyrote.LearnTest.click;
import static com.zensara.easyrote.LearnTest.current;
import static com.zensara.easyrote.LearnTest.mem;
import static com.zensara.easyrote.LearnTest.progress;
import static com.zensara.easyrote.LearnTest.startFromOptions;
import static com.zensara.easyrote.LearnTest.string;
import static com.zensara.easyrote.TestApp.alert;
import static com.zensara.easyrote.TestApp.alertText;
import static com.zensara.easyrote.TestApp.count;
import static com.zensara.easyrote.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.ImageTextButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The notebook jobs: ranks set by hand from a word row, notes added and removed from the learning
 * screen (and the 2000 limit), the notebook list and studying it, and a noted word whose record is
 * not on the device fetched from the server into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteBookTest {
	// book 2's apple and book (their own _id), book 8's airport (pack 8 is not installed)
	static final String APPLE_KR = "5e0a1c00c200000000000001";
	static final String BOOK_KR = "5e0a1c00c200000000000002";
	static final String B8 = "5e0a1c00b000000000000008";
	static final String AIRPORT = "5e0a1c00c800000000000001";

	/**
	 * Every test gets a freshly started app, so rows seeded by one test cannot leak into the next.
	 */
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** A note as a sync from another device leaves it (fixture). */
	private static void note(String krId, String refId, String bookId, int del) {
		// link_id repeats krId, and sync = 1 marks the row as already synced; del 0 is a live note
		// and del 1 a removed one.
		Database.instance().baseDb().execSQL("insert into notebookDb.krecords (_id, ref_id, link_id, link_bkid, kbiid, ts, del, sync)"
				+ " values (?, ?, ?, ?, 1, 0, ?, 1)", new Object[] { krId, refId, krId, bookId, del });
	}

	private static long noteDel(String krId) {
		// Only the newest row for the word is read, so after an add and a remove the check sees
		// the latest state, whether the remove updated the row or wrote a new one.
		return count("select del from notebookDb.krecords where link_id = ? order by id desc limit 1", krId);
	}

	private static NoteBookActivity openNotebook() {
		return Robolectric.buildActivity(NoteBookActivity.class).setup().get();
	}

	private static KrecordListItem row(NoteBookActivity notebook, int position) {
		ListView list = (ListView) notebook.findViewById(R.id.notes);
		// The ListView creates no child views until its items are populated, and getChildAt would
		// return null without this call.
		shadowOf(list).populateItems();
		return (KrecordListItem) list.getChildAt(position);
	}

	@Test
	public void setARankByHandFromAWordRow() throws Exception {
		TestApp.enterVisitor();
		note(APPLE_KR, LearnTest.APPLE, B2, 0);
		// The controller is kept so the screen can be closed later, because that close is what
		// writes the rank.
		ActivityController<NoteBookActivity> controller = Robolectric.buildActivity(NoteBookActivity.class).setup();
		NoteBookActivity notebook = controller.get();

		KrecordListItem row = row(notebook, 0);
		row.findViewById(R.id.mark_button).performClick();
		View menu = notebook.findViewById(R.id.markLayout);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ImageTextButton finished = (ImageTextButton) menu.findViewById(R.id.note_btn_finished);
		// the kbase's rank 4 (掌握, levels 10-14) sits on this button
		assertEquals(4, ((Integer) finished.getTag()).intValue());
		tap(finished);
		// The tap only queues the work, so the test polls for the menu to hide, for up to 5 s.
		assertTrue("menu closed", TestApp.waitFor(() -> menu.getVisibility() == View.GONE, 5000));

		// saved when the screen closes
		controller.pause().stop().destroy();
		// The mem row appears asynchronously after destroy, so the reads below wait for it first.
		assertTrue(TestApp.waitFor(() -> mem(LearnTest.APPLE) != null, 10000));
		long[] m = mem(LearnTest.APPLE);
		// Rank 4 stores the lowest level of its range, 10; elements 1 and 2 must differ by between
		// 4147200 (48 × 86400) and 6220800 (72 × 86400).
		assertEquals(10, m[0]);
		assertTrue(m[1] - m[2] >= 4147200 && m[1] - m[2] <= 6220800);
		assertEquals(0, m[4]);
	}

	@Test
	public void addAWordToTheNotebookAndRemoveIt() throws Exception {
		TestApp.enterVisitor();
		LearnActivity learn = startFromOptions(B2, R.id.option1);
		// "0/6" means the six words of book 2 are loaded, so current() has a word to read.
		assertTrue(TestApp.waitFor(() -> "0/6".equals(progress(learn)), 10000));
		String word = current().mongoId;

		click(learn, R.id.btnMenu);
		View menu = learn.findViewById(R.id.markLayout);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A word that is not noted offers only "add", never "remove".
		assertEquals(View.GONE, menu.findViewById(R.id.note_btn_removenote).getVisibility());
		tap(menu.findViewById(R.id.note_btn_addnote));
		assertEquals(0, noteDel(word));
		// Adding writes exactly one live row.
		assertEquals(1, count("select count(*) from notebookDb.krecords"));

		click(learn, R.id.btnMenu);
		// Once noted, the menu swaps "add" for "remove".
		assertEquals(View.GONE, menu.findViewById(R.id.note_btn_addnote).getVisibility());
		tap(menu.findViewById(R.id.note_btn_removenote));
		assertEquals(1, noteDel(word));
	}

	@Test
	public void theNotebookRefusesANoteOver2000() throws Exception {
		TestApp.enterVisitor();
		// 2001 notes, all removed: removed notes still count toward the limit
		Database.instance().baseDb().execSQL("insert into notebookDb.krecords (_id, ref_id, link_id, link_bkid, kbiid, ts, del, sync)"
				+ " with recursive n(i) as (select 1 union all select i + 1 from n where i < 2001)"
				+ " select 'x' || i, 'x' || i, 'x' || i, ?, 1, 0, 1, 1 from n", new Object[] { B2 });
		// The 2001 removed rows already exceed the limit before the first note is tried.
		LearnActivity learn = startFromOptions(B2, R.id.option1);
		assertTrue(TestApp.waitFor(() -> "0/6".equals(progress(learn)), 10000));

		click(learn, R.id.btnMenu);
		tap(learn.findViewById(R.id.note_btn_addnote));
		assertTrue(alertText().contains(string(R.string.remove_error_tip_1)));
		// The refusal shows the tip and adds no row, so the count stays 2001.
		assertEquals(2001, count("select count(*) from notebookDb.krecords"));
	}

	@Test
	public void openTheNotebookAndStudyIt() throws Exception {
		TestApp.enterVisitor();
		note(APPLE_KR, LearnTest.APPLE, B2, 0);
		note(BOOK_KR, LearnTest.BOOK, B2, 0);
		NoteBookActivity notebook = openNotebook();
		// The header is the item_count string, a space and the number of live notes.
		assertEquals(string(R.string.item_count) + " 2", ((TextView) notebook.findViewById(R.id.textview_number)).getText().toString());
		assertEquals("apple", row(notebook, 0).krecord().question);
		assertEquals("book", row(notebook, 1).krecord().question);

		// Studying goes through the options screen with the notebook's own book id, and that id
		// also becomes the current book.
		notebook.findViewById(R.id.btn_study).performClick();
		String noteBookId = BookModel.instance().noteBookId();
		Intent options = shadowOf(notebook).getNextStartedActivity();
		assertEquals(LearnOptionActivity.class.getName(), options.getComponent().getClassName());
		assertEquals(noteBookId, options.getStringExtra("book"));
		assertEquals(noteBookId, UserModel.instance().currentBookId());

		LearnActivity learn = startFromOptions(noteBookId, R.id.option1);
		// A notebook of two notes gives a session of 2, and it opens without an alert.
		assertTrue(TestApp.waitFor(() -> "0/2".equals(progress(learn)), 10000));
		assertTrue(current().question.equals("apple") || current().question.equals("book"));
		assertNull(alert());
	}

	@Test
	public void fetchAMissingWordRecordFromTheServer() throws Exception {
		// Unlike the other tests, this one logs in and binds the sync service, so the record can
		// come from the server.
		TestApp.registerAndLogin("learner@example.com", "learner", "secret1");
		TestApp.bindSyncService();

		// The word belongs to book 8, whose pack is absent, so no local record exists for it.
		note(AIRPORT, AIRPORT, B8, 0);
		NoteBookActivity notebook = openNotebook();
		assertTrue(TestApp.waitFor(() -> "airport".equals(
				KrecordModel.instance().krecordByMongoId(B8, AIRPORT, Krecord.KR_LOC_CACHE).question), 20000));
		// The list row picks up the fetched record once the cache holds it, and its location is
		// then cache or beyond.
		assertTrue(TestApp.waitFor(() -> "airport".equals(row(notebook, 0).krecord().question), 5000));
		assertTrue(row(notebook, 0).krecord().location >= Krecord.KR_LOC_CACHE);
	}
}
