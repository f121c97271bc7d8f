package com.zensara.controller.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.easyrote.TestApp;
import com.zensara.model.user.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LearnAlgorithm's rules: the order items are served in, what a pass, a fail and a skip hand to
 * the session, and the levels and review times LearnController and MemModel make of that.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnAlgorithmTest {
	private final List<String> calls = new ArrayList<String>();
	private final LearnAlgorithmInterface recorder = new LearnAlgorithmInterface() {
		public void addItem(int itemCount, int newItem) {
			calls.add("add " + itemCount + " " + newItem);
		}

		public void passed(int index, int passed, int redo) {
			calls.add("passed " + index + " " + passed + " " + redo);
		}

		public void removeItem(int index) {
			calls.add("remove " + index);
		}

		public void finishStudy() {
			calls.add("finish");
		}
	};

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private int[] serve(LearnAlgorithm a, int... grades) {
		int[] served = new int[grades.length];
		for (int i = 0; i < grades.length; i++) {
			served[i] = a.next();
			a.pass(grades[i]);
		}
		return served;
	}

	@Test
	public void itemsComeInLoadedOrderAndANotKnownOneComesBackFourItemsLater() {
		LearnAlgorithm a = new LearnAlgorithm(recorder);
		a.setSize(8, 6);
		// item 1 is not known at the 2nd serve, so it is due at the 6th, before item 5
		int[] served = serve(a, 1, 0, 1, 1, -1, 1, 1);
		assertEquals("[0, 1, 2, 3, 4, 1, 5]", java.util.Arrays.toString(served));
		assertEquals(5, a.passedCount());
		assertEquals(1, a.skipedCount());
		assertEquals(1, a.getItem(1).failed_count);
		assertEquals("[add 8 6, passed 0 1 0, remove 0, passed 2 1 0, remove 2, passed 3 1 0, remove 3, remove 4, "
				+ "passed 1 1 1, remove 1, passed 5 1 0, remove 5, finish]", calls.toString());
		assertEquals(-1, a.next());

		// the next batch goes on from index 6; a last item not known comes back at once
		calls.clear();
		a.addSize(2);
		assertEquals("[6, 7, 7]", java.util.Arrays.toString(serve(a, 1, 0, 1)));
		assertEquals("[add 8 2, passed 6 1 0, remove 6, passed 7 1 1, remove 7, finish]", calls.toString());
	}

	@Test
	public void aSkipOrAStopAfterNotKnownSavesItAsNotKnownDueAtOnce() {
		LearnAlgorithm a = new LearnAlgorithm(recorder);
		a.setSize(2, 2);
		assertEquals(0, a.learnTime(0));
		// both not known; with nothing new left, item 0 comes back early and is skipped
		assertEquals("[0, 1, 0]", java.util.Arrays.toString(serve(a, 0, 0, -1)));
		assertTrue(a.learnTime(0) > 0);
		// item 0 is saved as not known, due at once; item 1 still waits for its redo
		assertEquals(-1, a.getItem(0).failed_schedule);
		assertEquals("[add 2 2, passed 0 0 1, remove 0]", calls.toString());
		a.setItemElapsedTime(1, 6);
		a.setItemElapsedTime(1, 4);
		assertEquals(10, a.getItem(1).elapsed_time);
		calls.clear();
		a.stop();
		assertEquals("[passed 1 0 1]", calls.toString());
		assertEquals(-1, a.getItem(1).failed_schedule);
		// stopped: nothing more to grade
		a.pass(1);
		assertEquals(1, calls.size());
	}

	private static void mem(String refId, int level, long nrt) {
		Database.instance().baseDb().execSQL("insert into userDb.mems (ts, uid, krid, kbiid, level, bkid, krid1, bkid1, nrt, sync)"
				+ " values (0, '', ?, 1, ?, ?, ?, ?, ?, 1)", new Object[] { refId, level, BOOK2, refId, BOOK2, nrt });
	}

	private static long[] row(String refId) {
		Cursor c = Database.instance().baseDb().rawQuery("select level, nrt, failed from userDb.mems where krid = ?", new String[] { refId });
		try {
			c.moveToFirst();
			return new long[] { c.getLong(0), c.getLong(1), c.getLong(2) };
		} finally {
			c.close();
		}
	}

	private static final String BOOK2 = "5e0a1c00b000000000000002";

	@Test
	public void levelsFromTheKbaseSchemes() throws Exception {
		TestApp.enterVisitor();
		UserModel.instance().load();
		long now = DataTable.adjustedNowUtc();
		// apple 14, book 7, cat 3: all due
		mem("5e0a1c00c100000000000003", 14, now - 1);
		mem("5e0a1c00c100000000000006", 7, now - 1);
		mem("5e0a1c00c100000000000007", 3, now - 1);
		LearnController learn = LearnController.instance();
		List<Integer> notices = new ArrayList<Integer>();
		learn.addObserver((o, data) -> notices.add(((LearnNotify) data).m_id));
		learn.start(3, 0, 3, BOOK2, 0);
		assertTrue(TestApp.waitFor(() -> notices.contains(LearnController.NOTIFY_STARTED), 10000));

		for (int i = 0; i < 3; i++) {
			assertTrue(learn.next());
			String q = learn.getItem().question;
			if (q.equals("apple")) {
				learn.learnAs(1, 5);           // 14 -> 15: finished, never due
			} else if (q.equals("book")) {
				learn.learnAs(0, 5);           // not known, and the run ends before its redo
			} else {
				assertTrue(learn.markAs(4));   // ranked by hand: rank 4 starts at level 10
				learn.learnAs(2, 5);
			}
		}
		learn.stop();
		long end = DataTable.adjustedNowUtc();
		assertTrue(TestApp.waitFor(() -> row("5e0a1c00c100000000000006")[0] != 7, 10000));

		assertEquals(15, row("5e0a1c00c100000000000003")[0]);
		assertEquals(Integer.MAX_VALUE, row("5e0a1c00c100000000000003")[1]);
		// 7 less the downgrade for level 7 (3), due again at once
		long[] book = row("5e0a1c00c100000000000006");
		assertEquals(4, book[0]);
		assertEquals(1, book[2]);
		assertTrue(book[1] >= now && book[1] <= end);
		long[] cat = row("5e0a1c00c100000000000007");
		assertEquals(10, cat[0]);
		assertTrue(cat[1] - now >= 4147200 && cat[1] - end <= 6220800);
	}
}
