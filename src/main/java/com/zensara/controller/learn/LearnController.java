/*
 * Drives one study session: it loads records in batches on a background task, feeds the batch size
 * to a LearnAlgorithm that picks the order, and maps the algorithm's indexes onto the model's
 * current batch. Calls go start, then next, learnAs or markAs while studying, continueStudy for
 * another batch, and stop at the end. The algorithm calls back through LearnAlgorithmInterface;
 * passed works out the new memory level and queues an async save. The sync service reports record
 * downloads through onSyncNotify. Observers receive LearnNotify objects whose codes are the
 * NOTIFY_ constants; m_learnedCount, the number of records in earlier batches, is the offset
 * shared by all index conversions.
 */
package com.zensara.controller.learn;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.learn.LearnModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class LearnController extends Observable implements
		LearnAlgorithmInterface, DataSyncServiceController.DataSyncServiceListener {

	public static final int NOTIFY_STARTED = 0;
	public static final int NOTIFY_ADD = 1;
	public static final int NOTIFY_REMOVE = 2;
	public static final int NOTIFY_FINISH = 3;
	public static final int NOTIFY_FINISH_NODATA = 4;
	public static final int NOTIFY_KBASECHANGED = 5;
	public static final int NOTIFY_BOOKCHANGED = 6;
	public static final int NOTIFY_KRECORD_DOWNLOADED = 7;
	public static final int NOTIFY_KRECORD_DOWNLOAD_FAILED = 8;
	public static final int NOTIFY_USE_REFID = 9;

	private static final int MAX_LEARN_COUNT_UNACTIVATED_USER = 500;
	
	/**
	 * Measured in seconds: 60*60*24*100 = 8,640,000, which is 100 days.
	 */
	private static final int MAX_REVIEW_TIME = 60 * 60 * 24 * 100;		/*max value for next time*/
	
	private static LearnController g_learnController = null;

	private String m_curBookId;
	private int m_curKbaseId;
	private LearnAlgorithm m_learnAlgorithm = null;
	private LearnModel m_model = null;
	private Map<Integer, String> m_rankNames;
	private int m_learnedCount = 0;
	private Book m_book = null;

	public static LearnController instance() {
		if (g_learnController == null) {
			g_learnController = new LearnController();
		}
		return g_learnController;
	}

	private LearnController() {
		m_learnAlgorithm = new LearnAlgorithm(this);
		m_model = new LearnModel();
	}

	/**
	 * Runs loadData off the UI thread, then on the UI thread sizes the algorithm and reports
	 * whether there is anything to study.
	 */
	class LoadDataTask extends AsyncTask<Void, Void, Integer> {
		LoadDataTask() {
			Log.e("learnCtrl", "LearnController.loadData() start");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int error = loadData();
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result < 0) {
				sendNotify(new LearnNotify(NOTIFY_FINISH_NODATA));
			} else {
				Log.e("learnCtrl", "LearnController.loadData() end");
				// A count of zero means no earlier batch exists, so the algorithm gets the session
				// total as well as the batch size; later batches only extend it.
				if (m_learnedCount == 0) {
					m_learnAlgorithm.setSize(m_model.totalCountForLearn(),
							m_model.getKrecordsSize());
				} else {
					m_learnAlgorithm.addSize(m_model.getKrecordsSize());
				}
				if (m_model.getKrecordsSize() > 0) {
					int fixed = m_model.checkUseRefid();
					if (fixed > 0) {
						sendNotify(new LearnNotify(NOTIFY_USE_REFID));
					}
					// Any missing record content is requested before observers are told the
					// session has started.
					startDownload();
					sendNotify(new LearnNotify(NOTIFY_STARTED));
				} else {
					// An empty batch after earlier ones means the session ran out of records; an
					// empty first batch means there was nothing to study.
					if (m_learnedCount > 0) {
						sendNotify(new LearnNotify(NOTIFY_FINISH));
					} else {
						sendNotify(new LearnNotify(NOTIFY_FINISH_NODATA));
					}
				}
				Log.e("learnCtrl", "LearnController.loadData() end 2");
			}
		}
	}
	
	/**
	 * Returns -1 before the month preceding the cut-off, the days left (counted as 30 minus the
	 * day of the month) during that month, and 0 from the cut-off onward; Calendar.MONTH is
	 * zero-based.
	 */
	public int checkDateForUpdate() {
		int days = -1;
		Calendar cd = Calendar.getInstance();
		final int EXPIRE_YEAR = 2013;
		final int EXPIRE_MONTH = 5;
		
		int year = cd.get(Calendar.YEAR);
		int month = cd.get(Calendar.MONTH);
		
		if (year == EXPIRE_YEAR) {
			if (month >= EXPIRE_MONTH) {
				days = 0;
			}
			else if (month == EXPIRE_MONTH - 1) {
				days = 30 - cd.get(Calendar.DAY_OF_MONTH);
			}
		}
		else if (year > EXPIRE_YEAR) {
			days = 0;
		}
		
		return days;
	}
	
	/**
	 * True only for a user who is not activated and has studied more than 500 records in this
	 * kbase; 500 gives false and 501 gives true.
	 */
	public boolean checkActivateState(int kbaseId) {
		boolean out = false;
		
		if (!UserModel.instance().activated()) {
			int countOfKbase = MemModel.instance().studyCountByKbase(kbaseId);
			if (countOfKbase > MAX_LEARN_COUNT_UNACTIVATED_USER) {
				out = true;
			}
			else {
				out = false;
			}
		}
		
		return out;
	}

	public void start(int learnOption, int studyCount, int reviewCount,
			String bookMongoId, int kbaseId) throws Exception {
		// Clearing m_curKbaseId makes the checkCurrentKbase call below treat any positive id as a
		// change, so rank names reload and observers are told.
		m_curKbaseId = 0;
		m_learnedCount = 0;
		m_book = null;
		boolean needDownload = SessionController.instance().isOnline();
		m_model.start(learnOption, studyCount, reviewCount, needDownload);
		if (!TextUtils.isEmpty(bookMongoId)) {
			m_curBookId = bookMongoId;
			m_model.setBookMongoId(bookMongoId);
			m_book = BookModel.instance().bookById(bookMongoId);
			// A kbaseId of 0 with a book means the book's own kbase is used.
			if (kbaseId == 0) {
				m_model.setCurKbaseId(m_book.kbaseId);
			} else {
				m_model.setCurKbaseId(kbaseId);
			}

		} else if (kbaseId > 0) {
			m_curBookId = "";
			m_model.setBookMongoId("");
			m_model.setCurKbaseId(kbaseId);
		}
		checkCurrentKbase(kbaseId);
		// The listener is registered before loading so that download results started by
		// onPostExecute are not missed.
		addListenService();
		new LoadDataTask().execute();
	}

	public void continueStudy() {
		// Stops the algorithm before the next batch loads; getMoreKrecords folds the finished
		// batch into m_learnedCount.
		m_learnAlgorithm.stop();
		new LoadDataTask().execute();
	}

	public void saveMem() {
		m_model.commitSave();
	}

	public void stop() {
		// Listening stops and any download is cancelled first; pending memories are then committed
		// before resetMems discards them.
		removeService();
		m_learnAlgorithm.stop();
		m_model.commitSave();
		m_model.resetMems();
		m_model.stop();
		m_learnAlgorithm.clear();
		KrecordModel.instance().clearCache();
	}

	public boolean next() {
		boolean out = false;

		// The algorithm returns a session-wide index, which is turned into a position in the
		// current batch before the bounds check.
		int index = decreaseIndex(m_learnAlgorithm.next());
		if (index >= 0 && index < m_model.getKrecordsSize()) {
			m_model.setCurIndex(index);
			Krecord krecord = m_model.getItem();
			if (krecord != null) {
				// Records with a non-positive id skip the book and kbase tracking.
				if (krecord.krecordId > 0) {
					checkCurrentBook();
					int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(
							krecord);
					checkCurrentKbase(kbaseId);
				}
				out = true;
			}
		}
		return out;
	}

	public boolean previous() {
		boolean out = false;
		int index = m_model.getCurIndex();
		if (index > 0) {
			m_model.setCurIndex(index - 1);
			Krecord krecord = m_model.getItem();
			if (krecord.krecordId > 0) {
				checkCurrentBook();
				int kbaseId = KrecordModel.instance()
						.kbaseIdOfKrecord(m_model.getItem());
				checkCurrentKbase(kbaseId);
			}
			out = true;
		}
		return out;
	}

	/**
	 * A passedType of -2 records only the elapsed time, without the pass call; the time goes to
	 * the session-wide index, so the batch index is offset by m_learnedCount.
	 */
	public void learnAs(int passedType, int lastLearnTime) {
		if (lastLearnTime > 0) {
			m_learnAlgorithm.setItemElapsedTime(increaseIndex(m_model.getCurIndex()), lastLearnTime);
		}
		if (passedType != -2){
			m_learnAlgorithm.pass(passedType);
		}
	}

	/**
	 * Returns false when the record already has that rank. Otherwise the new level is written to
	 * the algorithm and the next review is pushed to the 100-day maximum.
	 */
	public boolean markAs(int rank) {
		boolean changed = false;
		int cur_rank = currentRank();
		if (cur_rank != rank) {
			int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(m_model.getItem());
			int level = KbaseModel.instance().levelFromRank(kbaseId, rank);
			m_learnAlgorithm.setItemLevel(increaseIndex(m_model.getCurIndex()), level);
			m_learnAlgorithm.setItemNextTime(increaseIndex(m_model.getCurIndex()), MAX_REVIEW_TIME);
			changed = true;
		}
		return changed;
	}

	public int rankCount() {
		int count = 0;
		if (m_rankNames != null) {
			count = m_rankNames.size();
		}
		return count;
	}

	public String rankName(int rank) {
		String name = "";
		if (m_rankNames != null && m_rankNames.containsKey(rank)) {
			name = m_rankNames.get(rank);
		}

		return name;
	}

	/**
	 * A level of 0 counts as level 1 once the algorithm holds a learn time for this item, so a
	 * record first seen this session shows the first studied rank.
	 */
	public int currentRank() {
		int rank = 0;
		Krecord krecord = m_model.getItem();
		if (krecord != null) {
			int level = krecord.mem.level;
			if (level == 0) {
				if (m_learnAlgorithm.learnTime(increaseIndex(m_model.getCurIndex())) > 0) {
					level = 1;
				}
			}
			int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
			rank = KbaseModel.instance().rankFromLevel(kbaseId, level);
		}
		return rank;
	}

	public String currentRankName() {
		int rank = currentRank();
		String rankName = rankName(rank);
		return rankName;
	}

	public String currentBookName() {
		String out = "";
		if (m_book != null) {
			out = m_book.getFullName();
		} else {
			Book book = BookModel.instance().bookById(m_curBookId);
			if (book != null) {
				out = book.getFullName();
			}
		}
		return out;
	}

	public String currentKbaseName() {
		Kbase kbase = KbaseModel.instance().kbaseById(m_curKbaseId);
		return kbase != null ? kbase.name : "";
	}

	/**
	 * True when the batch holds records and the total goes beyond them and all earlier batches: a
	 * total of 50 with 20 learned and 20 loaded gives 50 > 40, so true.
	 */
	public boolean hasMore() {
		return m_model.getKrecordsSize() != 0
				&& m_model.totalCountForLearn() > m_learnedCount
						+ m_model.getKrecordsSize();
	}

	/**
	 * For OPTION_NEW_ALL the total grows with each loaded batch. Other options use the model's
	 * fixed total.
	 */
	public int totalCount() {
		if (m_model.learnOption() == LearnModel.OPTION_NEW_ALL) {
			return m_learnedCount + m_model.getKrecordsSize();
		} else {
			return m_model.totalCountForLearn();
		}
	}

	/**
	 * Falls back to the stored memory timestamp when the algorithm has no learn time for the item
	 * in this session.
	 */
	public long lastLearnTime() {
		long out = 0;
		out = m_learnAlgorithm.learnTime(increaseIndex(m_model.getCurIndex()));
		if (out == 0) {
			Krecord krecord = m_model.getItem();
			out = krecord.mem.ts;
		}
		return out;
	}

	public int passedCount() {
		return m_learnAlgorithm.passedCount();
	}

	public int skipCount() {
		return m_learnAlgorithm.skipedCount();
	}
	
	public Krecord getItem() {
		Krecord krecord = m_model.getItem();
		if (krecord == null) {
			Log.e("test", "getItem error");
		}
		return krecord;
	}
	
	/**
	 * Get n krecords from current pool
	 * @param count how many countents
	 * @return result list
	 */
	public List<Krecord> randomSampling(int count) {
		return m_model.randomSampling(count);
	}
	
	public List<Krecord> siblings(int level, boolean smaller) {
		return m_model.siblings(level, smaller);
	}

	private void sendNotify(LearnNotify object) {
		// Observable.notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers(object);
	}

	@Override
	public void addItem(int itemCount, int newItem) {
		sendNotify(new LearnNotify(LearnController.NOTIFY_ADD, itemCount,
				newItem));
	}

	/**
	 * The index is session-wide. It is reduced for the model lookup, but the algorithm setters
	 * take it unchanged.
	 */
	@Override
	public void passed(int index, int passed, int redoTime) {
		if (decreaseIndex(index) < m_model.getKrecordsSize()) {
			Krecord krecord = m_model.getItem(decreaseIndex(index));
			if (krecord.krecordId > 0) {
				int oldLevel = krecord.mem.level;
				int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
				m_learnAlgorithm.setItemLastLevel(index, oldLevel);
				// A passed value of 2 keeps the level and only saves item info. A pass with no
				// redo raises the level by one: 0 or below becomes 1, and the level stays put from
				// 15 up. Any other result lowers it by the kbase's downgrade amount, with 1 as the
				// floor; for example, level 5 with a downgrade of 3 gives 2.
				if (passed != 2) {
					int newLevel;
					if (passed > 0 && redoTime == 0) {
						newLevel = oldLevel;
						if (newLevel <= 0) {
							newLevel = 1;
						} else if (newLevel < 15) {
							newLevel = oldLevel + 1;
						}
					} else {
						int decVal = KbaseModel.instance().downgradeScheme(kbaseId, oldLevel);
						newLevel = oldLevel - decVal;
						if (newLevel < 1) {
							newLevel = 1;
						}
					}
					m_learnAlgorithm.setItemLevel(index, newLevel);
				}
				m_learnAlgorithm.setItemInfo(index, krecord);
				m_model.asyncSave(m_learnAlgorithm.getItem(index));
			}
		}
	}

	@Override
	public void removeItem(int index) {
		sendNotify(new LearnNotify(LearnController.NOTIFY_REMOVE, index));
	}

	@Override
	public void finishStudy() {
		sendNotify(new LearnNotify(LearnController.NOTIFY_FINISH));
	}

	public void reStartDownload() {
		startDownload();
	}

	/**
	 * The model fills both lists with what is missing; a sync runs only when at least one book id
	 * is returned and the sync service is connected.
	 */
	public void startDownload() {
		List<String> bookIds = new ArrayList<String>();
		List<String> krecordIds = new ArrayList<String>();
		SessionController sessionCtrl = SessionController.instance();
		m_model.checkNeedDownload(bookIds, krecordIds, sessionCtrl.isOnline());
		if (bookIds.size() > 0) {
			DataSyncServiceController ctrl = DataSyncServiceController
					.instance();
			if (ctrl.syncController != null) {
				ctrl.syncController.syncKrecords(bookIds, krecordIds);
			}
		}
	}

	public void cancelDownload() {
		DataSyncServiceController ctrl = DataSyncServiceController.instance();
		if (ctrl.syncController != null) {
			ctrl.syncController.cancelSyncKreocrds();
		}
	}

	// krecordIndex = learnIndex + learnedCount;
	// learnIndex = krecordIndex - learnedCount;
	private int decreaseIndex(int index) {
		// Turns a session-wide index into a batch index. With 20 earlier records, index 23 becomes
		// 3; an index below 20 is returned unchanged.
		if (index >= m_learnedCount) {
			index -= m_learnedCount;
		}
		return index;
	}

	private int increaseIndex(int index) {
		return m_learnedCount + index;
	}

	/**
	 * Runs only when the session was not started for a specific book; it follows the book of the
	 * current record and reports a change of book.
	 */
	private void checkCurrentBook() {
		if (m_book == null) {
			Krecord krecord = m_model.getItem();
			if (krecord != null && krecord.book_mongoId != null) {
				String bookId = krecord.book_mongoId;
				if (!bookId.equals(m_curBookId)) {
					m_curBookId = bookId;
					sendNotify(new LearnNotify(LearnController.NOTIFY_BOOKCHANGED));
				}
			}
		}
	}

	/**
	 * A kbaseId of 0 or below never changes the current kbase.
	 */
	private void checkCurrentKbase(int kbaseId) {
		if (kbaseId > 0 && kbaseId != m_curKbaseId) {
			m_curKbaseId = kbaseId;
			m_rankNames = KbaseModel.instance().rankNames(m_curKbaseId);
			sendNotify(new LearnNotify(LearnController.NOTIFY_KBASECHANGED));
		}
	}

	/**
	 * Selects the records database for the picked dictionary, then loads a batch and prepares
	 * choice items; any exception is reported as -1, which onPostExecute turns into
	 * NOTIFY_FINISH_NODATA.
	 */
	private int loadData() {
		int out = 0;
		try {
			int pickId = Database.instance().Books().dictPickId();
			Database.instance().krecordsDb(pickId);
			getMoreKrecords();
			m_model.createChoiceItems();
			SubKrecord.initIgnoreWords();
		} catch (Exception ex) {
			Log.e("learnCtrl", "LearnController.loadData() exception:"
					+ ex.toString());
			out = -1;
		}
		return out;
	}

	private void getMoreKrecords() {
		// Must run before getMore replaces the batch, so the offset counts the finished batch.
		m_learnedCount += m_model.getKrecordsSize();
		m_model.getMore();
	}

	private void addListenService() {
		DataSyncServiceController ctrl = DataSyncServiceController.instance();
		ctrl.addListener(this);
	}

	private void removeService() {
		cancelDownload();
		DataSyncServiceController ctrl = DataSyncServiceController.instance();
		ctrl.removeListener(this);
	}

	@Override
	public void onSyncServiceConnected() {

	}

	@Override
	public void onSyncNotify(SyncNotify notify) {
		// SYNC_STARTED and other sync types are ignored. After a failed sync the records are still
		// reloaded before the failure is reported.
		if (notify.m_type == SyncType.SYNC_KRECORDS) {
			if (notify.m_status != SyncStatus.SYNC_STARTED) {
				if (notify.m_status == SyncStatus.SYNC_FINISHED) {
					if (m_model.reloadKrecord()) {
						sendNotify(new LearnNotify(
								LearnController.NOTIFY_KRECORD_DOWNLOADED));
					} else {
						sendNotify(new LearnNotify(
								LearnController.NOTIFY_KRECORD_DOWNLOAD_FAILED));
					}
				} else if (notify.m_status == SyncStatus.SYNC_FAILED) {
					m_model.reloadKrecord();
					sendNotify(new LearnNotify(
							LearnController.NOTIFY_KRECORD_DOWNLOAD_FAILED));
				}
			}
		}
	}

}
