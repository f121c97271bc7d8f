/*
 * Keeps a process-wide cache of how many knowledge records are noted and passes note queries on to
 * the database layer. instance() lazily builds the single model, and its constructor reads the
 * live and deleted totals through reset(). addNote and removeNote change the database, adjust the
 * cached totals, copy the live total into the notebook Book and tell Observable listeners with
 * NOTIFY_NOTE_ADDED or NOTIFY_NOTE_REMOVE. m_edited stays true after any successful change until
 * resetEditFlag clears it. bookRankCount merges the current knowledge base's rank names with
 * per-level note counts.
 */
package com.zensara.model.krecord;

import android.annotation.SuppressLint;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NoteKrecordIdInfo;
import com.zensara.database.mems.Mems;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class NoteKrecordModel extends Observable {
	public static int NOTIFY_NOTE_ADDED = 1;
	public static int NOTIFY_NOTE_REMOVE = 2;
	
	private static NoteKrecordModel g_noteKrecordModel = null;
	
	private boolean m_edited = false;
	private int m_total;
	/**
	 * Count of removed notes; it counts toward the limit along with live notes, so removing a note
	 * never frees a slot in canAddNote.
	 */
	private int m_totalDel;
	
	private static int MAX_NOTE_NUM = 2000;
	
	private NoteKrecordModel() {
		reset();
	}
	
	public synchronized static NoteKrecordModel instance() {
		if(g_noteKrecordModel == null) {
			g_noteKrecordModel = new NoteKrecordModel();			
		}
		return g_noteKrecordModel;
	}
	
	/**
	 * Only a non-negative result re-reads the live total and syncs the notebook; m_totalDel is not
	 * refreshed here.
	 */
	public int update(String[] fieldNames, String content) {
		List<Integer> kbaseIds = KbaseModel.instance().validKbaseIds();
		String dictMongoId = BookModel.instance().dictBookId(); 
		int result = Database.instance().NoteKrecords().update(fieldNames, content, kbaseIds, dictMongoId);
		if(result >= 0) {
			m_total = Database.instance().NoteKrecords().total(false);
			setNotebook();
		}
		return result;
	}
	
	/**
	 * Errors are logged and swallowed, leaving the totals as they were (zero on first
	 * construction).
	 */
	public void reset() {
		try{
			m_total = Database.instance().NoteKrecords().total(false);
			m_totalDel = Database.instance().NoteKrecords().totalOfDel();
		}catch(Exception e){
			Log.e("test", e.toString());
		}
		
	}
	
	/**
	 * Both count fields of the notebook Book are overwritten with the cached live total.
	 */
	private void setNotebook() {
		Book book = BookModel.instance().noteBook();
		book.count = m_total;
		book.item_count = m_total;
	}
	
	public int itemCount() {
		return m_total;
	}
	
	public boolean editFlag() {
		return m_edited;
	}
	
	public void resetEditFlag() {
		m_edited = false;
	}
	
	public boolean isNoted(String krecordMongoId) {
		return Database.instance().NoteKrecords().isNoted(krecordMongoId);
	}
	
    /**
     * Uses <=, so one add is still allowed at exactly the limit: 1990 live plus 10 deleted is
     * 2000, which passes, so the live total reaches 1991 and the combined total 2001.
     */
    public boolean canAddNote() {
		return (m_total + m_totalDel <= MAX_NOTE_NUM);
	}
    
	public int addNote(Krecord krecord) {
		if (!canAddNote()) {
			return -1;
		}
		
		int kbase_id = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		// last argument tells whether the note limit has just been reached
		boolean flag = Database.instance().NoteKrecords().addNote(krecord, kbase_id, (m_total + m_totalDel == MAX_NOTE_NUM));

		// Only m_total grows on success; a database failure returns -1, the same value as a
		// refusal at the limit.
		if(flag) {
			// sended notify
			m_edited = true;
			m_total = m_total + 1;
			setNotebook();
			sendNotify(NOTIFY_NOTE_ADDED);
			
			return 0;
		} else {
			return -1;
		}
	}
    
	/**
	 * Moves one from the live count to the deleted count, so m_total + m_totalDel stays the same.
	 */
	public boolean removeNote(String krecordMongoId) {
		boolean flag = Database.instance().NoteKrecords().removeNote(krecordMongoId);
		
		if(flag) {
			// sended notify
			m_edited = true;
			m_totalDel = m_totalDel + 1;
			m_total = m_total - 1;
			setNotebook();
			sendNotify(NOTIFY_NOTE_REMOVE);
		}
		
		return flag;
	}
	
	public NoteKrecordIdInfo getKrecordIds(boolean autoDownload) {
		NoteKrecordIdInfo notebook = Database.instance().NoteKrecords().getNoteKrecordIds(0, 0, autoDownload);
		return notebook;
	}
	
	public int krecordsCountOfUnLearned() {
		return Database.instance().NoteKrecords().krecordsCountOfUnLearned();
	}
	
	/**
	 * The current dictionary book id is passed along with the paging and order arguments.
	 */
	public NoteKrecordIdInfo getKrecordsOfUnLearned(int limitIndex,
			int limit, int studyOrder, boolean includeNeedDownload) {
		String dictId = BookModel.instance().dictBookId();
		return Database.instance().NoteKrecords().getKrecordsOfUnLearned(limitIndex, limit, studyOrder, includeNeedDownload, dictId);
	}
	
	public int krecordsCountOfReview() {
		return Database.instance().NoteKrecords().krecordsCountOfReview();
	}
	
	public NoteKrecordIdInfo getKrecordsOfReview(int limitIndex, int limit, int studyOrder, boolean includeNeedDownload) {
		String dictId = BookModel.instance().dictBookId();
		return Database.instance().NoteKrecords().getKrecordsOfReview(limitIndex, limit, studyOrder, includeNeedDownload, dictId);
	}
	
	public NoteKrecordIdInfo getKrecordsForLearn(int limitIndex, int limit, int studyOrder, boolean includeNeedDownload) {
		String dictId = BookModel.instance().dictBookId();
		return Database.instance().NoteKrecords().getKrecordsForLearn(limitIndex, limit, studyOrder, includeNeedDownload, dictId);
	}
	
	public NoteKrecordIdInfo getKrecordIdsByLevel(Kbase.RANK_SCOPE filter) {
		return Database.instance().NoteKrecords().getKrecordIdsByLevel(filter);
	}
	
	public Krecord krecordByMongoId(String bookMongoId, String krecordMongoId, int location) {
		return KrecordModel.instance().krecordByMongoId(bookMongoId, krecordMongoId, location);
	}
	
	public List<Krecord> getKrecordsByIds(NoteKrecordIdInfo info, int limitIndex, int limit, boolean withMems) {
		return Database.instance().Krecords().getKrecordsByIds(info, limitIndex, limit, withMems);
	}
	
	/**
	 * The lint check that suggests SparseArray for Integer-keyed maps is suppressed here.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, RankCountInfo> bookRankCount() {
		int kbaseId = KbaseModel.instance().currentKbaseId();
		// Every rank name is seeded with a zero count first, because the loop below dereferences
		// results.get(rank) directly.
		Map<Integer, RankCountInfo> results = new HashMap<Integer, RankCountInfo>();
		Map<Integer, String> _rankNames = KbaseModel.instance().rankNames(kbaseId);
		Iterator<Map.Entry<Integer, String>> nameIte = _rankNames.entrySet().iterator();
		while (nameIte.hasNext()) {
			Map.Entry<Integer, String> entry = nameIte.next();
			Integer rank = entry.getKey();
			String name = entry.getValue();
			results.put(rank, new RankCountInfo(0, name));
		}

		int total = 0;
		Map<Integer, Integer> levelCounts = Database.instance().NoteKrecords().LevelCount();
		Iterator<Map.Entry<Integer, Integer>> it = levelCounts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			Integer level = entry.getKey();
			Integer count = entry.getValue();
			// Positive levels are mapped to a rank through rankFromLevel; zero and negative levels
			// are used as rank keys unchanged.
			if(level > 0) {
				int rank = KbaseModel.instance().rankFromLevel(kbaseId, level);
				results.get(rank).count +=  count;
			} else {
				int rank = level;
				results.get(rank).count += count;
			}

			// Level 0 is left out of total, because rank 0 is recomputed from it below.
			if(level != 0) {
				total += count;
			}
		}

		// Rank 0 gets the live total minus notes with a nonzero level, replacing what the loop
		// added. For example, 50 live and 42 counted gives 8, and a negative result is clamped to
		// 0.
		results.get(0).count =  (m_total - total);
		if(results.get(0).count < 0) {
			results.get(0).count = 0;
		}
		// Rank -2 is replaced by the count of notes at or past the difficulty threshold,
		// discarding any loop sum for that key.
		results.get(-2).count = Database.instance().NoteKrecords().difficultyLevelCountOfBook(Mems.DIFFICULTY_THRESHOLD_VALUE);
		return results;
	}
	
	/**
	 * setChanged must come first, or Observable.notifyObservers sends nothing.
	 */
	protected void sendNotify(int notify) {
		this.setChanged();
		this.notifyObservers(notify);
	}
}
