/*
 * Holds the user's level changes in memory, keyed by record refId, until a background SaveTask
 * writes them through MemModel. mark turns a rank into a level and ignores marks that change
 * nothing. markLevel replaces any pending entry and updates the record's level at once, and
 * lastLevel reads the pending level. Map access is synchronized on the instance so marks made
 * during a save are not lost.
 */
package com.zensara.controller.learn;

import android.os.AsyncTask;

import com.zensara.database.base.DataTable;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemOrizeItem;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MarkController {
	private static MarkController g_markController = null;
	private Map<String, MemOrizeItem> m_items = null;
	
	/**
	 * Saves a copy of the pending items, then removes those not marked again meanwhile. An exception leaves the items pending,
	 * and observers are notified either way.
	 */
	class SaveTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			if (m_items != null) {
				try {
					List<MemOrizeItem> items = new ArrayList<MemOrizeItem>();
					// The items are copied under the lock so that saveMems runs without it,
					// leaving markLevel free to work during the save.
					synchronized (MarkController.this) {
					Collection<MemOrizeItem> values = m_items.values();
					Iterator<MemOrizeItem> ite = values.iterator();
					while(ite.hasNext()){
						items.add(ite.next());
				    }
					}
					MemModel.instance().saveMems(items);
					MemModel.instance().resetAfterLearned();
					synchronized (MarkController.this) {
						for (MemOrizeItem saved : items) {
							MemOrizeItem now = m_items.get(saved.krecord_refId);
							// The identity check removes an entry only if no newer mark replaced
							// it while the save ran.
							if (now == saved) {
								m_items.remove(saved.krecord_refId);
							} else if (now != null) {
								// the newer mark starts from the level just saved
								now.last_level = saved.level;
							}
						}
					}
				} catch (Exception ex) {
					Log.e("model", "MarkController.saveTask exception:" + ex.toString());
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			MemModel.instance().notifyAfterMark();
		}
	}
	
	public static MarkController instance() {
		if (g_markController == null) {
			g_markController = new MarkController();
		}
		return g_markController;
	}
	
	private MarkController() {
		
	}
	
	public void mark(Krecord krecord, int rank) {
		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		int level = KbaseModel.instance().levelFromRank(kbaseId, rank);
		if (level != krecord.mem.level) {
			markLevel(krecord, level);
		}
	}
	
	public synchronized void markLevel(Krecord krecord, int level) {
		if (m_items == null) {
			m_items = new HashMap<String, MemOrizeItem>();
		}
		
		MemOrizeItem prev = m_items.get(krecord.refId);
		MemOrizeItem item = new MemOrizeItem();
		// The first pending mark keeps the level from before any marking. Marking level 2 as 4 and
		// then as 5 before a save still leaves last_level at 2.
		item.last_level = prev == null ? krecord.mem.level : prev.last_level;
		m_items.put(krecord.refId, item);
		
		item.kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		item.krecord_mongoId = krecord.mongoId;
		item.krecord_refId = krecord.refId;
		item.book_mongoId = krecord.book_mongoId;
		item.level = level;
		item.next_time = -1;
		item.ts = DataTable.adjustedNowUtc();
		// The record's level changes now, so a repeated mark to the same rank is ignored even
		// before saving.
		krecord.mem.level = level;
	}
	
	public synchronized int lastLevel(Krecord krecord) {
		// -2 means no pending mark exists for this record.
		int level = -2;
		if (m_items != null) {
			MemOrizeItem item = m_items.get(krecord.refId);
			if(item != null){
				level = item.level;
			}
		}
		return level;
	}
	
	public synchronized boolean needSave() {
		return m_items != null && m_items.size() > 0;
	}
	
	public synchronized void saveAndCommit() {
		if (m_items != null && m_items.size() > 0) {
			new SaveTask().execute();
		}
	}
}
