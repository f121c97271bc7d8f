package com.zensara.controller.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zensara.database.base.DataTable;
import com.zensara.easyrote.LearnTest;
import com.zensara.easyrote.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LearnAlgorithm's rules: the order items are served in and what a pass, a fail and a skip hand
 * to the session; then the finished level a pass at the top level gives through LearnController.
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

	/**
	 * Each grade goes to the item served just before it: 1 known, 0 not known, -1 skipped. Returns
	 * the served indices in order.
	 */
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
		// The recorder sees these two sizes as addItem(8, 6).
		a.setSize(8, 6);
		// item 1 is not known at the 2nd serve, so it is due at the 6th, before item 5
		int[] served = serve(a, 1, 0, 1, 1, -1, 1, 1);
		assertEquals("[0, 1, 2, 3, 4, 1, 5]", java.util.Arrays.toString(served));
		// Worked count for grades 1,0,1,1,-1,1,1: items 0, 2, 3, 1 (on its redo) and 5 pass, which
		// makes 5. Item 4 is the one skip.
		assertEquals(5, a.passedCount());
		assertEquals(1, a.skipedCount());
		assertEquals(1, a.getItem(1).failed_count);
		// A skip (item 4) gets only a remove, with no passed call. Item 1's pass carries redo 1
		// because it was not known once.
		assertEquals("[add 8 6, passed 0 1 0, remove 0, passed 2 1 0, remove 2, passed 3 1 0, remove 3, remove 4, "
				+ "passed 1 1 1, remove 1, passed 5 1 0, remove 5, finish]", calls.toString());
		// Once finish has been sent, next() returns -1.
		assertEquals(-1, a.next());

		// the next batch goes on from index 6; a last item not known comes back at once
		calls.clear();
		// addSize keeps the first number at 8 and continues the indices from 6.
		a.addSize(2);
		assertEquals("[6, 7, 7]", java.util.Arrays.toString(serve(a, 1, 0, 1)));
		assertEquals("[add 8 2, passed 6 1 0, remove 6, passed 7 1 1, remove 7, finish]", calls.toString());
	}

	@Test
	public void aSkipOrAStopAfterNotKnownSavesItAsNotKnownDueAtOnce() {
		LearnAlgorithm a = new LearnAlgorithm(recorder);
		a.setSize(2, 2);
		// both not known; with nothing new left, item 0 comes back early and is skipped
		assertEquals("[0, 1, 0]", java.util.Arrays.toString(serve(a, 0, 0, -1)));
		// item 0 is saved as not known, due at once; item 1 still waits for its redo
		assertEquals(-1, a.getItem(0).failed_schedule);
		assertEquals("[add 2 2, passed 0 0 1, remove 0]", calls.toString());
		calls.clear();
		a.stop();
		// stop() hands over the item still waiting for its redo, graded 0 with redo 1.
		assertEquals("[passed 1 0 1]", calls.toString());
		assertEquals(-1, a.getItem(1).failed_schedule);
		// stopped: nothing more to grade
		a.pass(1);
		// The count stays at the one call from stop(), so pass() after stop() reaches the session
		// no more.
		assertEquals(1, calls.size());
	}

	@Test
	public void aPassAtTheTopLevelFinishesTheWord() throws Exception {
		TestApp.enterVisitor();
		long now = DataTable.adjustedNowUtc();
		// apple at level 14, the kbase's last before 15 (finished), due
		LearnTest.mem(LearnTest.APPLE, 14, now - 86400, now - 1);
		LearnController learn = LearnController.instance();
		List<Integer> notices = new ArrayList<Integer>();
		learn.addObserver((o, data) -> notices.add(((LearnNotify) data).m_id));
		learn.start(3, 0, 1, LearnTest.B2, 0);
		assertTrue(TestApp.waitFor(() -> notices.contains(LearnController.NOTIFY_STARTED), 10000));

		assertTrue(learn.next());
		assertEquals("apple", learn.getItem().question);
		learn.learnAs(1, 5);
		learn.stop();
		// The level is saved off the test thread after stop(), so the test waits for it to leave
		// 14.
		assertTrue(TestApp.waitFor(() -> LearnTest.mem(LearnTest.APPLE)[0] != 14, 10000));
		// finished: level 15, never due again
		assertEquals(15, LearnTest.mem(LearnTest.APPLE)[0]);
		// A due time of Integer.MAX_VALUE is what keeps a finished word from ever coming due.
		assertEquals(Integer.MAX_VALUE, LearnTest.mem(LearnTest.APPLE)[1]);
	}
}
