package com.zensara.controller.learn;

import com.zensara.database.base.DataTable;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemOrizeItem;
import com.zensara.model.krecord.KrecordModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the items of one study session and keeps one MemOrizeItem per item. Indices count over
 * every batch of the session: setSize holds the first batch, addSize appends each later one.
 *
 * Order: items are served in the order LearnModel loaded them (which already mixes new and review
 * items for the chosen option). An item not known (pass 0) is put back and served again once
 * REDO_DISTANCE more items have been shown, or as soon as nothing else is left; it stays until it
 * is known, ranked by hand or skipped.
 *
 * Grading: pass 1 (known) and 2 (ranked by hand) end the item; the owner gets passed(index,
 * passed, redo) with redo = the times it was not known here, so a clean pass levels up and a pass
 * after a redo takes the kbase downgrade. Pass -1 (skip) ends the item unsaved, unless it was
 * already not known once: then it is saved as not known (passed 0) and due again at once
 * (failed_schedule -1). stop() saves the same way every item that is still waiting for its redo.
 */
public class LearnAlgorithm {
	/**
	 * How many other items are shown before a not-known item comes back.
	 */
	private static final int REDO_DISTANCE = 4;

	private static final int STATE_NEW = 0;
	private static final int STATE_SHOWN = 1;
	private static final int STATE_REDO = 2;
	private static final int STATE_DONE = 3;

	/**
	 * m_state goes NEW, SHOWN, then REDO any number of times, then DONE; only clear() brings a
	 * DONE item back.
	 */
	class LearnItem {
		MemOrizeItem m_mem = new MemOrizeItem();
		int m_state = STATE_NEW;
		/**
		 * Times graded not known here; copied into m_mem.failed_count.
		 */
		int m_redo = 0;
		// the serve count from which the item may be shown again
		int m_dueStep = 0;
	}

	private LearnAlgorithmInterface m_listener;
	private List<LearnItem> m_items = new ArrayList<LearnItem>();
	/**
	 * Only passed on to the listener with each batch; indices do not depend on it.
	 */
	private int m_totalCount = 0;
	/**
	 * -1 before the first next() and after stop() or clear(); pass() does nothing then.
	 */
	private int m_curIndex = -1;
	/**
	 * Counts next() calls; every m_dueStep is compared against it.
	 */
	private int m_step = 0;
	private int m_passedCount = 0;
	private int m_skipedCount = 0;

	public LearnAlgorithm(LearnAlgorithmInterface listener) {
		m_listener = listener;
	}

	/**
	 * Starts a session of total items with its first batch of batchSize items.
	 */
	public void setSize(int total, int batchSize) {
		clear();
		m_totalCount = total;
		addSize(batchSize);
	}

	/**
	 * Appends the next batch.
	 */
	public void addSize(int batchSize) {
		for (int i = 0; i < batchSize; i++) {
			m_items.add(new LearnItem());
		}
		// An empty batch sends no addItem.
		if (batchSize > 0) {
			m_listener.addItem(m_totalCount, batchSize);
		}
	}

	/**
	 * Picks the item to show and returns its index, or -1 when none is left. A not-known item whose
	 * turn has come goes first, then the next unseen item, then the waiting item due soonest.
	 */
	public int next() {
		// Advanced before choosing, so an item due at step s can be served on the s-th call.
		m_step++;
		int index = -1;
		int waiting = -1;
		for (int i = 0; i < m_items.size(); i++) {
			LearnItem item = m_items.get(i);
			// The current item is left out so nothing is served twice in a row while others
			// remain.
			if (item.m_state == STATE_DONE || i == m_curIndex) {
				continue;
			}
			if (item.m_state == STATE_NEW) {
				if (index < 0) {
					index = i;
				}
			} else if (waiting < 0 || item.m_dueStep < m_items.get(waiting).m_dueStep) {
				waiting = i;
			}
		}

		// A due waiting item beats an unseen one; with no unseen item left, the waiting one comes
		// early.
		if (waiting >= 0 && (index < 0 || m_items.get(waiting).m_dueStep <= m_step)) {
			index = waiting;
		}
		// The current item is served again only when it is the last one left.
		if (index < 0 && m_curIndex >= 0 && m_curIndex < m_items.size()
				&& m_items.get(m_curIndex).m_state != STATE_DONE) {
			index = m_curIndex;
		}

		if (index >= 0) {
			LearnItem item = m_items.get(index);
			if (item.m_state == STATE_NEW) {
				item.m_state = STATE_SHOWN;
				item.m_dueStep = m_step;
			}
			m_curIndex = index;
		}
		return index;
	}

	/**
	 * Grades the current item: 1 known, 0 not known, -1 skipped, 2 ranked by hand.
	 */
	public void pass(int passed) {
		// Nothing to grade before the first next() or after stop().
		if (m_curIndex < 0 || m_curIndex >= m_items.size()) {
			return;
		}
		int index = m_curIndex;
		LearnItem item = m_items.get(index);
		// A finished item is graded once, so counts and callbacks never repeat.
		if (item.m_state == STATE_DONE) {
			return;
		}

		if (passed >= 0) {
			// A skip leaves the time as it was.
			item.m_mem.ts = DataTable.adjustedNowUtc();
		}

		if (passed == 0) {
			item.m_redo++;
			item.m_mem.failed_count = item.m_redo;
			item.m_state = STATE_REDO;
			// Example: graded not known at step 3, due from step 7, so steps 4 to 6 serve other
			// items.
			item.m_dueStep = m_step + REDO_DISTANCE;
		} else if (passed > 0) {
			item.m_state = STATE_DONE;
			m_passedCount++;
			// The grade reaches the owner before the removal notice.
			m_listener.passed(index, passed, item.m_redo);
			m_listener.removeItem(index);
		} else {
			m_skipedCount++;
			if (item.m_redo > 0) {
				leaveNotKnown(index);
			}
			item.m_state = STATE_DONE;
			m_listener.removeItem(index);
		}

		// A not-known grade leaves the item waiting, so only passes and skips can end the session.
		if (allDone()) {
			m_listener.finishStudy();
		}
	}

	/**
	 * Ends the current run: every item still waiting for its redo is saved as not known.
	 */
	public void stop() {
		// Sends no removeItem or finishStudy and leaves the passed and skipped counts as they are.
		for (int i = 0; i < m_items.size(); i++) {
			LearnItem item = m_items.get(i);
			if (item.m_state != STATE_DONE && item.m_redo > 0) {
				leaveNotKnown(i);
				// Marked done so a second stop() or a late pass() does not save it again.
				item.m_state = STATE_DONE;
			}
		}
		m_curIndex = -1;
	}

	public void clear() {
		m_items.clear();
		m_totalCount = 0;
		m_curIndex = -1;
		m_step = 0;
		m_passedCount = 0;
		m_skipedCount = 0;
	}

	public MemOrizeItem getItem(int index) {
		if (index >= 0 && index < m_items.size()) {
			return m_items.get(index).m_mem;
		}
		return null;
	}

	/**
	 * Seconds add up over every showing of the item.
	 */
	public void setItemElapsedTime(int index, int seconds) {
		MemOrizeItem mem = getItem(index);
		if (mem != null) {
			mem.elapsed_time += seconds;
		}
	}

	public void setItemLevel(int index, int level) {
		MemOrizeItem mem = getItem(index);
		if (mem != null) {
			mem.level = level;
		}
	}

	public void setItemLastLevel(int index, int level) {
		MemOrizeItem mem = getItem(index);
		if (mem != null) {
			mem.last_level = level;
		}
	}

	public void setItemNextTime(int index, int time) {
		MemOrizeItem mem = getItem(index);
		if (mem != null) {
			mem.next_time = time;
		}
	}

	public void setItemInfo(int index, Krecord krecord) {
		MemOrizeItem mem = getItem(index);
		if (mem != null) {
			// krecord and krecord.mem must not be null; indices out of range are ignored.
			mem.kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
			mem.krecord_mongoId = krecord.mongoId;
			mem.krecord_refId = krecord.refId;
			mem.book_mongoId = krecord.book_mongoId;
			mem.answer = krecord.answer;
			mem.mem_id = krecord.mem.id;
		}
	}

	/**
	 * The time the item was last graded in this session, 0 if it was not.
	 */
	public long learnTime(int index) {
		MemOrizeItem mem = getItem(index);
		return mem != null ? mem.ts : 0;
	}

	public int passedCount() {
		return m_passedCount;
	}

	public int skipedCount() {
		return m_skipedCount;
	}

	private void leaveNotKnown(int index) {
		m_items.get(index).m_mem.failed_schedule = -1;
		// Reported as passed 0 with the redo count, like any not-known grade.
		m_listener.passed(index, 0, m_items.get(index).m_redo);
	}

	private boolean allDone() {
		// No items at all counts as all done.
		for (int i = 0; i < m_items.size(); i++) {
			if (m_items.get(i).m_state != STATE_DONE) {
				return false;
			}
		}
		return true;
	}
}
