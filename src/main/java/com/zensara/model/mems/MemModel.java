/*
 * Keeps the current user's memorization data in step with the database: it answers count and rank
 * queries per book or kbase, saves study results, and schedules the next review of each item.
 * Count queries read from two layers of cache, in-memory maps keyed by book id and user
 * count-cache tables keyed by the last modified time, and fall back to the Mems tables. saveMems
 * records which books and kbases were touched; resetAfterLearned then drops their caches, and
 * notifyAfterLearned or notifyAfterMark tell observers and empty those lists, so the reset must
 * run before either notify. Sync follows the same reset-then-notify order for all caches.
 */
package com.zensara.model.mems;

import android.annotation.SuppressLint;

import com.zensara.database.Database;
import com.zensara.database.base.DataChangedNotify;
import com.zensara.database.base.DataTable;
import com.zensara.database.books.Book;
import com.zensara.database.cache.UserBookCountCache;
import com.zensara.database.cache.UserKbaseCountCache;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.database.mems.HardAverageItem;
import com.zensara.database.mems.HardRank;
import com.zensara.database.mems.MemOrizeItem;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.Mems;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.database.mems.ReminderTask;
import com.zensara.database.mems.TaskItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Random;
import java.util.Vector;

public class MemModel extends Observable {
	/**
	 * Lazily creates the single shared instance; synchronized so two threads cannot each build
	 * one.
	 */
	public static synchronized MemModel instance() {
		if (g_memModel == null) {
			g_memModel = new MemModel();
		}
		
		return g_memModel;
	}
	
	/* public api*/
	public int studyCountByKbase(int kbaseId) {
		int userId = Pref.instance().userId();
		Database database = Database.instance();
		Mems mems = database.Mems();
		
		return mems.studyCountByKbase(userId, kbaseId);
	}
	
	/**
	 * Note books are counted by NoteKrecordModel with no caching; other books are memoized in
	 * m_krecordCountOfReview until clearBookRankCount drops them. A null or empty id that is not
	 * cached yields 0.
	 */
	public int krecordsCountOfReview(String book_mongoId) {
		int count = 0;
		if(BookModel.instance().isNoteBook(book_mongoId)) {
			count = NoteKrecordModel.instance().krecordsCountOfReview();
		} else if(m_krecordCountOfReview.containsKey(book_mongoId)) {
			count = m_krecordCountOfReview.get(book_mongoId);
		} else if(book_mongoId != null && book_mongoId.length() > 0) {
			Book book = BookModel.instance().bookById(book_mongoId);
			count = Database.instance().Krecords().krecordsCountOfReview(book);
			m_krecordCountOfReview.put(book_mongoId, count);
		}
		return count;
	}
	
	/**
	 * Same lookup order as krecordsCountOfReview, but over the unlearned counts map;
	 * getBookIdForSchedule relies on it to test whether a book still has new records.
	 */
	public int krecordsCountOfUnLearned(String book_mongoId) {
		int count = 0;
		if(BookModel.instance().isNoteBook(book_mongoId)) {
			count = NoteKrecordModel.instance().krecordsCountOfUnLearned();
		} else if(m_krecordCountOfUnLearned.containsKey(book_mongoId)) {
			count = m_krecordCountOfUnLearned.get(book_mongoId);
		} else if(book_mongoId != null && book_mongoId.length() > 0) {
			Book book = BookModel.instance().bookById(book_mongoId);
			count = Database.instance().Krecords().krecordsCountOfUnLearned(book);
			m_krecordCountOfUnLearned.put(book_mongoId, count);
		}
		return count;
	}
	
	@SuppressLint("UseSparseArrays") 
	public Map<Integer, RankCountInfo> bookRankCount(String book_mongoId, int kbaseId, boolean readCacheOnly)  {
		Map<Integer, RankCountInfo> results;
		if(BookModel.instance().isNoteBook(book_mongoId)) {
			results = NoteKrecordModel.instance().bookRankCount();
		} else {
			int userId = Pref.instance().userId();
			Database database = Database.instance();
			Mems mems = database.Mems();
		
			results = new HashMap<Integer, RankCountInfo>();
			Map<Integer, String> _rankNames = KbaseModel.instance().rankNames(kbaseId);
			Iterator<Entry<Integer, String>>  nameIte = _rankNames.entrySet().iterator();
			while(nameIte.hasNext()) {
				Entry<Integer, String> entry = nameIte.next();
			
				Integer rank = entry.getKey();
				String name = entry.getValue();
			
				results.put(rank, new RankCountInfo(0, name));
			}
		
			long lastTime = mems.lastModifiedTimeByUserId(userId, kbaseId);
			UserBookCountCache cache = database.UserBookCountCache();
			// The cache entry is valid only for this lastTime, so any later change in the kbase
			// makes it come back empty and forces a recount.
			Map<Integer, Integer> rankCounts = cache.bookRankCount(userId, book_mongoId, lastTime);
			if(rankCounts.size() <= 0 && !readCacheOnly) {
				Book book = BookModel.instance().bookById(book_mongoId);
			
				Map<Integer, Integer>  levelCounts = mems.bookLevelCount(userId, book);

				int total = 0;
				Iterator<Entry<Integer, Integer>>  ite = levelCounts.entrySet().iterator();
				while(ite.hasNext()) {
					Entry<Integer, Integer> entry = ite.next();
				
					Integer level = entry.getKey();
					Integer count = entry.getValue();
				
					// Positive levels fold into ranks through the kbase's level to rank table;
					// zero and negative levels are used as rank keys as they are. Every resulting
					// key, plus 0 and -2, must exist in rankNames or get() returns null and the
					// update throws.
					if (level > 0) {
						int rank = KbaseModel.instance().rankFromLevel(kbaseId, level);
						results.get(rank).count += count;	
					} else {
						int rank = level;	
						results.get(rank).count += count;
					}
					
					// Level 0 is left out of total because rank 0 is recomputed below from the
					// book size.
					if(level != 0) {
						total += count;
					}
				}
				// Unlearned count is book size minus records seen at any non-zero level, clamped
				// at 0. Example: count 100, levels {0:5, 1:20, -1:3} gives total 23 and rank 0 =
				// 77, replacing the 5 added above.
				results.get(0).count = book.count - total;
				if(results.get(0).count < 0) {
					results.get(0).count = 0;
				}
				results.get(-2).count = mems.difficultyLevelCountOfBook(userId, book, Mems.DIFFICULTY_THRESHOLD_VALUE);
				
				// Nothing is cached when the user has no level rows, so an empty result is
				// recomputed on every call.
				if(levelCounts.size() > 0) {
					//保存到cache中去
					Iterator<Entry<Integer, RankCountInfo>>  resultIte = results.entrySet().iterator();
					while(resultIte.hasNext()) {
						Entry<Integer, RankCountInfo> entry = resultIte.next();
					
						Integer rank = entry.getKey();
						int count = entry.getValue().count;
					
						// The empty map returned by the cache is reused as the buffer written
						// back.
						rankCounts.put(rank, count);
					}
				
					cache.saveBookRankCount(userId, book_mongoId, rankCounts, lastTime);
				}
			} else {
				Iterator<Entry<Integer, Integer>>  ite = rankCounts.entrySet().iterator();
				while(ite.hasNext()) {
					Entry<Integer, Integer> entry = ite.next();
				
					Integer rank = entry.getKey();
					Integer count = entry.getValue();
				
					results.get(rank).count = count;
				}
			}
		}
		
		return results;
	}
	
	@SuppressLint("UseSparseArrays") 
	public Map<Integer, RankCountInfo> kbaseRankCount(int kbaseId, boolean readCacheOnly)  {
		int userId = Pref.instance().userId();
		Database database = Database.instance();
		Mems mems = database.Mems();
		
		//定义初始化的results
		Map<Integer, RankCountInfo> results = new HashMap<Integer, RankCountInfo>();
		Map<Integer, String> _rankNames = KbaseModel.instance().rankNames(kbaseId);
		Iterator<Entry<Integer, String>>  nameIte = _rankNames.entrySet().iterator();
		while(nameIte.hasNext()) {
			Entry<Integer, String> entry = nameIte.next();
			
			Integer rank = entry.getKey();
			String name = entry.getValue();
			
			results.put(rank, new RankCountInfo(0, name));
		}
		
		long lastTime = mems.lastModifiedTimeByUserId(userId, kbaseId);
		UserKbaseCountCache cache = database.UserKbaseCountCache();
		 Map<Integer, Integer> rankCounts = cache.kbaseRankCount(userId, kbaseId, lastTime);
		if(rankCounts.size() <= 0 && !readCacheOnly) {
			//读取所有的等级信息
			Map<Integer, Integer>  levelCounts = mems.kbaseLevelCount(userId, kbaseId);
			
			Iterator<Entry<Integer, Integer>>  ite = levelCounts.entrySet().iterator();
			while(ite.hasNext()) {
				Entry<Integer, Integer> entry = ite.next();
				
				Integer level = entry.getKey();
				Integer count = entry.getValue();
				
				if (level > 0) {
					RankCountInfo info = results.get(KbaseModel.instance().rankFromLevel(kbaseId, level));
					info.count += count;	
				} else {
					RankCountInfo info = results.get(level.intValue());	
					info.count += count;
				}
			}
			//定义 困难等级的个数
			results.get(-2).count = mems.difficultyLevelCountOfKbase(userId, kbaseId, Mems.DIFFICULTY_THRESHOLD_VALUE);

			if(levelCounts.size() > 0) {
				//保存到cache中去
				Iterator<Entry<Integer, RankCountInfo>>  resultIte = results.entrySet().iterator();
				while(resultIte.hasNext()) {
					Entry<Integer, RankCountInfo> entry = resultIte.next();
					
					Integer rank = entry.getKey();
					int count = entry.getValue().count;
					
					rankCounts.put(rank, count);
				}
				
				cache.saveKbaseRankCount(userId, kbaseId, rankCounts);
			}
		} else {
			//返回cache的内容,修改当前results的值
			Iterator<Entry<Integer, Integer>>  ite = rankCounts.entrySet().iterator();
			while(ite.hasNext()) {
				Entry<Integer, Integer> entry = ite.next();
				
				Integer rank = entry.getKey();
				Integer count = entry.getValue();
				
				results.get(rank).count = count;
			}
		}
		
		return results;
	}
	
	/**
	 * Turns the user's score in seconds into a major/minor rank. Each entry of rankHours is the
	 * hours per minor step, and a major rank spans five steps. Example: rankHours [10, 20], score
	 * 216000 s gives myHours 30; 30 <= 50 so major 1, minor 30/10 = 3. With myHours 60 the first
	 * band fails, total becomes 50, and 60 <= 150 gives major 2, minor (60-50)/20 = 0.
	 */
	public HardRank hardrank() {
		int userId = Pref.instance().userId();
		Database database = Database.instance();
		MemStat memStat = database.MemStat();
		
		HardRank hardRank = new HardRank();
		hardRank.major = 1;
		hardRank.minor = 0;
		
		int mySeconds = memStat.score(userId);
		if(mySeconds > 0) {
			List<Integer> rankHours = Database.instance().Hardranks().rankHours();
			
			int totalHours = 0;
			int myHours = mySeconds / 3600 / 2;
			
			for(int i = 0;i< rankHours.size();i++) {
				//乘5表示每个rank一共5级，从0-4
				int currentRankHours = rankHours.get(i) * 5;

				if(myHours <= totalHours + currentRankHours) {
					hardRank.major = i + 1;
					hardRank.minor = (myHours - totalHours) / rankHours.get(i);
					break;
				}
				totalHours += currentRankHours;
			}
			
			if(hardRank.major == 0) {
				hardRank.major = rankHours.size();
				hardRank.minor = 5;
			}
		}
		return hardRank;
	}
	
	/**
	 * Difficulty value from study time: the larger of 35 + 1.5*sqrt(7-day average hours) and 35 +
	 * 2*sqrt(today's hours), capped at 40. Example: average 4 h gives 38, today 1 h gives 37, so
	 * hardValue is 38.
	 */
	public HardAverageItem hardIndex() {
		int userId = Pref.instance().userId();
		Database database = Database.instance();
		MemStat memStat = database.MemStat();
		
		HardAverageItem item = new HardAverageItem();

		int days = 7;
		long time = 0;
		long todayTime = 0;
		long now = DataTable.adjustedNowUtc();
		
		// Day i is sampled at now minus i days, so i == 0 is today and its time is kept separately
		// before the sum grows.
		for(int i=0;i<days;i++) {
			time += memStat.userPeriodStudyTime(userId, MemStat.STAT_DAILY, now - ((long)i)*24*3600);
			if (i == 0) {
				todayTime = time;
			}
		}
		
		time /= days;
		
		item.hardValue = 35+Math.sqrt(time / 3600.0)*1.5;
		item.hardValue = Math.max(item.hardValue, 35+Math.sqrt(todayTime / 3600.0)*2);
		item.hardValue = Math.min(item.hardValue, 40);
		item.averageStudyTime = (int)time;
		
		return item;
	}
	
	public int todayStudyTime() {
		int userId = Pref.instance().userId();
		
		return Database.instance().MemStat().userPeriodStudyTime(userId, MemStat.STAT_DAILY, DataTable.adjustedNowUtc());
	}
	
	public int totalStudyTime() {
		int userId = Pref.instance().userId();
		
		return Database.instance().MemStat().totalStudyTime(userId);
	}
	
	/**
	 * Drops the cached counts and the cached record id lists for every book and kbase touched by
	 * saveMems, and records each book as used. It does not empty the touched lists, which
	 * notifyAfterLearned or notifyAfterMark do afterwards.
	 */
	public void resetAfterLearned() {
		for(int kbaseId : m_learnedKbases) {
			clearKbaseRankCache(kbaseId);

			//学习完之后需要清空取题库的缓存
			KrecordModel.instance().resetKrecordIdsOfKbase(kbaseId);
		}
		
		for(String bookId : m_learnedBooks) {
			clearBookRankCount(bookId);
			
			//添加最近一次学习的词库
			UserModel.instance().addUsedBook(bookId);
			
			//清空词库取词的缓存
			KrecordModel.instance().resetKrecordIdsOfBook(bookId);
		}
	}
	
	/**
	 * Sends one stats notice per touched kbase and book, then MEMS_ADDED, and marks that a sync is
	 * needed.
	 */
	public void notifyAfterLearned() {
		for(int kbaseId : m_learnedKbases) {
			notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_KBASE, "", kbaseId));
		}
		m_learnedKbases.clear();
		
		for(String bookId : m_learnedBooks) {
			notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_BOOK, bookId, 0));
		}
		m_learnedBooks.clear();
		
		notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_ADDED));
		m_needSync = true;
	}
	
	/**
	 * Like notifyAfterLearned but sends no MEMS_ADDED notice and leaves m_needSync unchanged.
	 */
	public void notifyAfterMark() {
		for(int kbaseId : m_learnedKbases) {
			notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_KBASE, "", kbaseId));
		}
		m_learnedKbases.clear();
		
		for(String bookId : m_learnedBooks) {
			notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_BOOK, bookId, 0));
		}
		m_learnedBooks.clear();
	}
	
	/**
	 * Passing 0 and an empty id makes both clear helpers drop every cached count for the user, not
	 * a single entry.
	 */
	public void resetAfterSync() {
		clearKbaseRankCache(0);
		clearBookRankCount("");
	}
	
	public void notifyAfterSync() {
		notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_RESET));
		m_needSync = false;
	}
	
	/**
	 * Each valid item is written in its own transaction, so an exception stops the remaining items
	 * while earlier ones stay committed; the outer catch only logs it. Items with ts <= 0 or a
	 * missing id are skipped.
	 */
	public void saveMems(List<MemOrizeItem> learnInfos) {
	
		if(learnInfos.size() == 0) {		
			return ;
		}
	
		Database db = Database.instance();
		Mems mems = db.Mems();
		SubKrecord.initIgnoreWords();
		try {
			MemStat memStat = db.MemStat();
			Pref pref = Pref.instance();
			int userId = pref.userId();
			
			List<Integer> learnKbaseIds = new ArrayList<Integer>();
			for(int i=0;i<learnInfos.size();i++) {			
				MemOrizeItem item = learnInfos.get(i);
				if(item.ts <= 0) {
					continue;
				}
				
				if(item.kbaseId == 0 || item.krecord_mongoId == null || item.krecord_refId == null || item.book_mongoId == null) {
					Log.v("test", "saveMems error");
					continue;
				}
				
				// The next review time is set on the item before mems.save, which stores it.
				item.nextReviewTime = nextReviewTime(item);
				
				//subkrecord_mongoId
				List<String> subKrecordIds = null;
				// Sub-record ids are looked up only when the item has an answer and a dictionary
				// book is set.
				if(item.answer != null && BookModel.instance().dictBookId().length() > 0) {
					int dictPkid = BookModel.instance().dictPickId();
					Log.v("test", "get sub krecords");
					subKrecordIds = SubKrecord.subKrecords(dictPkid, item.answer);
					Log.v("test", "get sub krecords end");
				}
				
				//学习信息记录
				mems.beginTransaction();
				try {
				Kbase kbase = KbaseModel.instance().kbaseById(item.kbaseId);
				Kbase relKbase = KbaseModel.instance().kbaseById(kbase.rel_kbiid);
				// mems.save appends to learnKbaseIds, which is read after the loop to update
				// per-kbase learn stats.
				mems.save(userId, item, subKrecordIds, relKbase, learnKbaseIds);
		
				memStat.saveMemstats(userId, item, kbase);
			
				mems.setTransactionSuccessful();
				} finally {
					mems.endTransaction();
				}
				
				
				// The contains checks keep each book and kbase once, so later resets and notices
				// run once per id.
				if(!m_learnedBooks.contains(item.book_mongoId)) {
					m_learnedBooks.add(item.book_mongoId);
				}
				
				if(!m_learnedKbases.contains(item.kbaseId)) {
					m_learnedKbases.add(item.kbaseId);
				}
			}
			
			//可以将下面的操作整理到库方法中去
			for (int i=0;i<learnKbaseIds.size();i++) {		
				memStat.learn(userId, learnKbaseIds.get(i));
			}
		} catch(Exception e) {
			Log.e("model", "saveMems: catch an exception:"+e.toString());
		}
	}
	
	public boolean hasSynced() {
		int userId = Pref.instance().userId();
			
		return Database.instance().Mems().hasSynced(userId);
	}
	
	public boolean needSync() {
		return m_needSync;
	}
	
	public ReminderTask reminderTask( ) {
		int userId = Pref.instance().userId();
		
		ReminderTask rTask;
		// With the database closed an empty task is returned instead of querying it.
		if(!Database.instance().isOpen()) {
			rTask = new ReminderTask();
		} else {
			rTask = Database.instance().Mems().reminderTask(userId);
		
			//更新bookId
			Iterator<Entry<Integer, TaskItem>> ite = rTask.tasks.entrySet().iterator();
			while(ite.hasNext()) {
				Entry<Integer, TaskItem> entry = ite.next();
			
				int kbaseId = entry.getKey();
				TaskItem item = entry.getValue();
							
				// Only tasks with something to learn or time spent get a book chosen; others keep
				// their stored bookId.
				if(item.learnCount > 0 || item.time > 0) {
					item.bookId = getBookIdForSchedule(item.bookId, kbaseId);
				}
			}
		}
		
		return rTask;
	}
	/**
	 * Fills the four lists passed in through MemStat and returns the start time it reports; any
	 * exception is swallowed and 0 is returned.
	 */
	public long getStudyInfoByTime(int kbaseId, int totalCount, int cTimeType,List<Double> learnValues,
			List<Double> reviewValues,List<Double> finishedVaules,List<Double> timeValues) {
		long begTime = 0;
		Database db = Database.instance();
		try {
			MemStat memStat = db.MemStat();
			begTime = memStat.getStudyInfoByTime(kbaseId,totalCount, cTimeType, learnValues,
			reviewValues,finishedVaules,timeValues);
		} catch(Exception e) {
		}
		return begTime;	
	}
	/*
	  private api
	  1. 选择bookID
	      1.1 选择指定的wordbook
	      1.2 选择用过的wordbook
	      1.3 选择估计词汇书的wordbook
	      1.4 随机选择一个wordbook
	 */
	private String getBookIdForSchedule(String scheduleBookId, int kbaseId) {
		String selectedBookId = "";
		try {
			if (scheduleBookId != null && scheduleBookId.length() > 0) {
				Book book = BookModel.instance().bookById(scheduleBookId);
				if (book != null && BookModel.instance().krecordExist(book.mongoId)) {
					//判断是否是未学习的记录
					int count = krecordsCountOfUnLearned(book.mongoId);
					if (count > 0) {
						selectedBookId = book.mongoId;
						return selectedBookId;
					}
				}
			}
		} catch(Exception e) {
			Log.v("test", e.toString());
		}
	
		//先选出来已经加入过的词库
		try {
			if (selectedBookId.length() == 0) {
				List<String> bookIds = UserModel.instance().usedBookIdByKbase(kbaseId);
				for (int i=0;i<bookIds.size();i++) {
					Book book = BookModel.instance().bookById(bookIds.get(i));
					if (book != null && BookModel.instance().krecordExist(book.mongoId)) {
						//判断是否是未学习的记录
						int count = krecordsCountOfUnLearned(book.mongoId);
						if (count > 0) {
							selectedBookId = book.mongoId;
							return selectedBookId;
						}
					}
				}
			}		
		} catch(Exception e) {
			Log.v("test", e.toString());
		}
	
		try {
			//选择估计词汇书本
			if (selectedBookId.length() == 0) {
				Vector<String> bookIds = Database.instance().Krecords().getEstvocabBookIdsByKbaseId(kbaseId);
				for(int i=0;i<bookIds.size();i++) {
					Book book = BookModel.instance().bookById(bookIds.get(i));
					if (book != null && BookModel.instance().krecordExist(book.mongoId)) {
						//判断是否是未学习的记录
						int count = krecordsCountOfUnLearned(book.mongoId);
						if (count > 0) {
							selectedBookId = book.mongoId;
							return selectedBookId;
						}
					}
				}		
			}
		} catch(Exception e) {
			Log.v("test", e.toString());
		}
	
		//随机选择词库，最多尝试几次
		try {
			if (selectedBookId.length() == 0) {
				int tryNum = 0;
				// The loop runs while tryNum <= 3, so at most four random books are tried; an
				// empty id from randomBookIdByKbase ends the search at once.
				do { 
					String bookId =BookModel.instance().randomBookIdByKbase(kbaseId);
					if(bookId.length() == 0) {
						return selectedBookId;
					}
				
					int count = krecordsCountOfUnLearned(bookId);
					if (count > 0) {
						selectedBookId = bookId;
						return selectedBookId;
					}
					tryNum++;
				} while(tryNum <= 3);
			}
		} catch(Exception e) {
			Log.v("test", e.toString());
		}

		return selectedBookId;
	}
	
	/**
	 * Returns the next review time in seconds. With no failures: level 0 reviews at ts, levels 1
	 * to 14 add the kbase's review interval, and other levels get Integer.MAX_VALUE. After a
	 * failure the base is now, plus 2 hours when last_level is below 7 or 1 day otherwise, unless
	 * failed_schedule is -1 or last_level is 0.
	 */
	private long nextReviewTime(MemOrizeItem item) {
		long ts = item.ts;
		long added = 0;
		
		if(item.failed_count == 0) {
			if(item.level >= 0 && item.level < 15) {
				if(item.level == 0) {
					added = 0;
				} else {
					added = KbaseModel.instance().reviewScheme(item.kbaseId, item.level);
				}
			} else {
				ts = Integer.MAX_VALUE;
			}
		} else {
			ts = DataTable.adjustedNowUtc();
			if(item.failed_schedule != -1 && item.last_level != 0) {
				if(item.last_level < 7) {
					added = 2*60*60;
				} else {
					added = 24*60*60;
				}
			}
		}
		
		ts += added;
		// Jitter of up to a fifth of the interval, whose parity picks the sign. Example: 7200 s
		// added gives an offset in 0 to 1439, so the time moves by up to 1439 s either way.
		if(added > 0) {
			//在剩余时间中随机选择一个时间量加入
			Random random = new Random();
			int offset = random.nextInt((int)(added/5));
			
			if((offset)%2 == 0) {
				ts += offset;
			} else {
				ts -= offset;
			}
		}
		
		return ts;
	}
	
	/**
	 * An empty id clears both in-memory count maps; otherwise only that book's entries. The
	 * database cache is cleared with the same id.
	 */
	private void clearBookRankCount(String book_mongoId) {
		if(book_mongoId.length() > 0) {
			m_krecordCountOfReview.remove(book_mongoId);
			m_krecordCountOfUnLearned.remove(book_mongoId);
		} else {
			m_krecordCountOfReview.clear();
			m_krecordCountOfUnLearned.clear();
		}
		
		int userId = Pref.instance().userId();
		Database.instance().UserBookCountCache().clearCount(userId, book_mongoId);
	}
	
	/**
	 * A kbaseId of 0 or less clears every kbase count cached for the user.
	 */
	private void clearKbaseRankCache(int kbaseId) {
		int userId = Pref.instance().userId();
		
		if(kbaseId > 0) {
			Database.instance().UserKbaseCountCache().clearCount(userId, kbaseId);
		} else {
			Database.instance().UserKbaseCountCache().clearCount(userId);
		}
	}
	
	/**
	 * setChanged must come first: Observable only delivers notifyObservers when the changed flag
	 * is set.
	 */
	private void notifyChanged(DataChangedNotify notify) {
		setChanged();
		notifyObservers(notify);
	}
	
	private static MemModel g_memModel = null; 
	private MemModel() {}
	
	/* 是否每次都需要同步uploadData？！ */
	private boolean m_needSync = false;
	private List<String> m_learnedBooks = new ArrayList<String>();
	private List<Integer> m_learnedKbases = new ArrayList<Integer>();
	
	/**
	 * In-memory count caches keyed by book id; entries live until clearBookRankCount removes them.
	 */
	private HashMap<String, Integer> m_krecordCountOfReview = new HashMap<String, Integer>();
	private HashMap<String, Integer> m_krecordCountOfUnLearned = new HashMap<String, Integer>();
}
