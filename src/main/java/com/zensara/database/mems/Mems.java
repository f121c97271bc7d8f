/*
 * Stores a user's per-word memorization records (level, difficulty, next review time, failure
 * counts) in the mems table and answers study and review questions from them. Local learning
 * results enter through save, which updates or inserts one row and can promote the word's
 * sub-records. Server data enters through update, which merges rows by _id, and importData, which
 * replaces the whole table. Rows written locally get sync=0 and rows from the server get sync=1,
 * so dataForSync and removeLocalMems both depend on that flag. Reminder and task queries combine
 * due rows (nrt at or before now) with schedules and today's statistics.
 */
package com.zensara.database.mems;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.database.books.BookBase;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.schedule.Schedule;
import com.zensara.database.schedule.Schedules;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Table access goes through the inherited m_db and m_tableName, and the UpdateTable contract is
 * met by the JsonNode update overload.
 */
@SuppressLint("UseSparseArrays") public class Mems extends DataTable implements UpdateTable {
	static int ACHIEVED_LEVEL = 10;

	public Mems(SQLiteDatabase db) {
		// The table name carries the userDb schema prefix, so every query built from m_tableName
		// targets the attached user database.
		super(db, "userDb.mems");
	}

	/**
	 * Clears the mems table and the cached book and krecord counts and exams tables that are
	 * derived from or tied to it, so test runs start from an empty state.
	 */
	public void removeAllForTest() {
		String sqlStr = String.format("delete from %s", m_tableName);
		m_db.execSQL(sqlStr);

		sqlStr = String.format("delete from userDb.user_book_count_caches");
		m_db.execSQL(sqlStr);

		sqlStr = String.format("delete from userDb.user_krecord_count_caches");
		m_db.execSQL(sqlStr);

		sqlStr = String.format("delete from userDb.exams");
		m_db.execSQL(sqlStr);
	}

	/**
	 * Returns the newest ts among the user's rows, limited to one kbase when kbaseId is positive
	 * and taken across all kbases otherwise; returns 0 when the user has no rows.
	 */
	public long lastModifiedTimeByUserId(int userId, int kbaseId) {
		String user_mongoId = id2MongoId(userId, "users");

		long lastModified = 0;
		String sqlStr;
		if (kbaseId > 0) {
			sqlStr = String.format(
					"select ts from %s where uid = '%s' and kbiid = %d order by ts DESC limit 1",
					m_tableName, user_mongoId, kbaseId);
		} else {
			sqlStr = String.format(
					"select ts from %s where uid = '%s' order by ts DESC limit 1",
					m_tableName, user_mongoId);
		}
		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			lastModified = sqlResult.getLong(0);
		}
		sqlResult.close();

		return lastModified;
	}

	// 每一级别的记单词数
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> bookLevelCount(int userId, BookBase book) {
		Map<Integer, Integer> results = new HashMap<Integer, Integer>();

		// Krecords live in a separate per-pack database, attached under the name krDb_<pkid>, so
		// the join below needs that pack's connection.
		int pkid = book.pkid;
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		// When the pack database is unavailable the result is an empty map rather than null.
		if (db != null) {
			int bkiid = Database.instance().Books().getBkiid(db, book);

			String sqlStr = String
					.format("SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM %s AS `Mem`",
							m_tableName);
			// A positive bkiid limits the join to this book's krecords; the distinct ref_id
			// subquery makes each mem join at most once even when several krecords of the book
			// share a ref_id, so counts are not inflated.
			if (bkiid > 0) {
				sqlStr += String
						.format(" JOIN (select distinct ref_id from krDb_%d.krecords where krecords.bkiid= %d) AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid`)",
								pkid, bkiid);
			} else {
				sqlStr += String
						.format(" JOIN krDb_%d.krecords AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid`)",
								pkid, bkiid);
			}
			// Level 0 rows are left out, so the map holds only levels that have at least one row;
			// callers get no entry, not a zero, for an empty level.
			sqlStr += " WHERE `Mem`.`level` != 0 GROUP BY `Mem`.`level` ORDER BY `Mem`.`level` DESC";

			Cursor sqlResult = db.rawQuery(sqlStr, null);
			if (sqlResult.moveToFirst()) {
				do {
					int level = sqlResult.getInt(0);
					int count = sqlResult.getInt(1);

					results.put(level, count);
				} while (sqlResult.moveToNext());
			}
			sqlResult.close();

		}
		return results;
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> kbaseLevelCount(int userId, int kbaseId) {
		Map<Integer, Integer> results = new HashMap<Integer, Integer>();

		String sqlStr = String
				.format("SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM %s AS `Mem` WHERE `Mem`.`kbiid` = %d AND `Mem`.`level` != 0 GROUP BY `Mem`.`level`",
						m_tableName, kbaseId);
		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			do {
				int level = sqlResult.getInt(0);
				int count = sqlResult.getInt(1);

				results.put(level, count);
			} while (sqlResult.moveToNext());
		}
		sqlResult.close();

		return results;
	}

	/**
	 * Counts rows with a positive level, across every kbase when kbaseId is zero or negative; the
	 * user is not part of the filter.
	 */
	public int studyCountByKbase(int userId, int kbaseId) {
		String sqlStr = String.format("select count(*) from %s where level > 0",
				m_tableName);
		if (kbaseId > 0) {
			sqlStr = String.format(
					"select count(*) from %s where level > 0 and kbiid=%d",
					m_tableName, kbaseId);
		}
		int count = 0;
		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();

		return count;
	}

	/**
	 * Records one learning result for a krecord: finds any existing row by krid, then either skips
	 * it, updates it with the new level, difficulty and review time, or inserts a new row, and
	 * afterwards may raise the word's sub-records. New kbase ids are appended to learnKbaseIds,
	 * which is shared with updateMemOfSubKrecord.
	 */
	public int save(int userId, MemOrizeItem learnInfo,
			List<String> subKrecordIds, Kbase kbase, List<Integer> learnKbaseIds) {
		int result = 0;
		String userMongoId = id2MongoId(userId, "users");

		String sqlStr;
		int memId;
		String sqlResult = String.format(
				"select id, df, ts, nrt, bkid1 from %s where krid = '%s'",
				m_tableName, learnInfo.krecord_refId);
		Cursor result2 = m_db.rawQuery(sqlResult, null);
		long ts = learnInfo.ts;
		long nextTime = learnInfo.nextReviewTime;
		boolean hasErrorMem = false;

		if (result2.moveToFirst()) {
			int index = 0;
			memId = result2.getInt(index++);
			// A caller-supplied mem id that differs from the row found by krid wins, and the
			// mismatch flag turns off the "not yet due" skip below so the update still happens.
			if (learnInfo.mem_id > 0 && learnInfo.mem_id != memId) {
				Log.e("test", "duplicate mem id");
				memId = learnInfo.mem_id;
				hasErrorMem = true;
			}

			int oldDifficulty = result2.getInt(index++);
			int oldTs = result2.getInt(index++);
			int oldNextReviewTime = result2.getInt(index++);
			String oldBookId = result2.getString(index++);

			// Difficulty moves from the stored value according to how many times the word was
			// failed in this session.
			int newDifficulty = adjustDifficulty(oldDifficulty,
					learnInfo.failed_count, false);
			// The result is dropped if it is older than the stored ts, or if it is a clean review
			// that arrives while the stored next review time is still in the future, so early
			// reviews do not push the schedule.
			if (ts < oldTs // 旧的记录
					|| (!hasErrorMem // 重复id产生的记录
							&& learnInfo.failed_count == 0 // 成功的记忆
							&& learnInfo.next_time != -1 // 复习记忆
					&& oldNextReviewTime > ts // 新的记忆
					)) {
				result2.close();
				return result;
			}

			// update
			String setStr = String.format(
					"ts =%d, level= %d, df = %d, nrt = %d, sync=0", ts,
					learnInfo.level, newDifficulty, nextTime);

			// 如果忆己，bkid1不会变化，因为书籍不会改变
			if (!Database.instance().Books().isDict(learnInfo.book_mongoId)
					|| oldBookId.length() != 24) {
				setStr += String.format(",krid1 = '%s', bkid1 = '%s'",
						learnInfo.krecord_mongoId, learnInfo.book_mongoId);
			}

			// Failure counts accumulate in SQL rather than being overwritten, so repeated saves
			// add up.
			if (learnInfo.failed_count > 0) {
				setStr += String.format(
						", failed=failed+%d, offset_failed=offset_failed+%d",
						learnInfo.failed_count, learnInfo.failed_count);
			}
			sqlStr = String.format("update %s set %s where id = %d",
					m_tableName, setStr, memId);
		} else {
			// insert into...
			memId = lastId(m_tableName);

			// A brand-new row starts at difficulty 0 because adjustDifficulty returns the old
			// value unchanged when isNew is true.
			int newDifficulty = adjustDifficulty(0, learnInfo.failed_count,
					true);
			String columnStr = "id, _id, ts, uid, krid, kbiid, level, bkid, df, memo, krid1, bkid1, nrt, failed, offset_failed, sync";
			String selectStr = String
					.format("%d, '%s', '%s', '%s', '%s', %d, %d, '%s',  %d, '', '%s', '%s', %d, %d, %d, 0",
							memId, newMongoId(), ts, userMongoId,
							learnInfo.krecord_refId, learnInfo.kbaseId,
							learnInfo.level, learnInfo.book_mongoId,
							newDifficulty, learnInfo.krecord_mongoId,
							learnInfo.book_mongoId, nextTime,
							learnInfo.failed_count, learnInfo.failed_count);
			sqlStr = String.format("insert into %s (%s) values(%s)",
					m_tableName, columnStr, selectStr);

			// Only inserts register the kbase as newly learned; an update of an existing row
			// leaves learnKbaseIds as it was.
			if (!learnKbaseIds.contains(learnInfo.kbaseId)) {
				learnKbaseIds.add(learnInfo.kbaseId);
			}
		}

		// The cursor is closed before the write so the read is finished when execSQL runs.
		result2.close();

		if (sqlStr.length() > 0) {
			m_db.execSQL(sqlStr);

			// Sub-records are touched only after the main row has been written and only when the
			// caller passes a kbase.
			if (kbase != null) {
				updateMemOfSubKrecord(subKrecordIds, kbase, learnInfo.level,
						learnInfo.ts, learnKbaseIds);
			}
		}

		return result;
	}

	/**
	 * The next review time is the study timestamp plus the interval the kbase's review scheme
	 * gives for this level, for example ts 1000 and an interval of 600 give 1600.
	 */
	private long subKrecordNextReviewTime(int kbaseId, int level, long ts) {
		return (ts + KbaseModel.instance().reviewScheme(kbaseId, level));
	}

	/**
	 * Raises each sub-record to the given level: an existing row is updated only if its level is
	 * lower and not -1, and a missing row is inserted under the kbase's dictionary book. Nothing
	 * runs when the level is -1 or the list is null or empty.
	 */
	private void updateMemOfSubKrecord(List<String> subKrecordIds, Kbase kbase,
			int level, long ts, List<Integer> learnKbaseIds) {
		if (level == -1 || subKrecordIds == null || subKrecordIds.size() == 0) {
			return;
		}

		// The user comes from preferences rather than a parameter, so inserted sub-records belong
		// to the currently logged-in user.
		final Pref pref = Pref.instance();
		int userId = pref.userId();
		String user_mongoId = id2MongoId(userId, "users");

		String sqlStr;
		int memId;
		int subKrecordLevel;

		for (int i = 0; i < subKrecordIds.size(); i++) {
			String subKrecordId = subKrecordIds.get(i);

			sqlStr = String.format(
					"select id, level from mems where krid = '%s'",
					subKrecordId);
			Cursor result2 = m_db.rawQuery(sqlStr, null);

			if (result2.moveToFirst()) {
				// update
				memId = result2.getInt(0);
				subKrecordLevel = result2.getInt(1);

				// Sub-records never move down: a row already at or above the new level, or at -1,
				// is left alone.
				if (subKrecordLevel >= level || subKrecordLevel == -1) {
					result2.close();
					continue;
				}

				String setStr = String.format(
						"ts =%d, level= %d, nrt = %d, sync=0", ts, level,
						subKrecordNextReviewTime(kbase.id, level, ts));

				sqlStr = String.format("update %s set %s where id = %d",
						"mems", setStr, memId);

			} else {
				// insert into...
				memId = lastId("mems");

				// The sub-record uses its own id as krid1 and starts at difficulty 0 with no
				// failure counts.
				String columnStr = "id, ts, uid, krid, kbiid, level, df, memo, krid1, bkid, bkid1, nrt,sync";
				String selectStr = String
						.format("%d, %d, '%s', '%s', %d, %d, 0, '', '%s', '%s', '%s', %d, 0",
								memId,
								ts,
								user_mongoId,
								subKrecordId,
								kbase.id,
								level,
								subKrecordId,
								kbase.dict_book_id,
								kbase.dict_book_id,
								subKrecordNextReviewTime(kbase.id, level, ts));

				sqlStr = String.format("insert into `%s` (%s) values(%s)",
						"mems", columnStr, selectStr);

				if (!learnKbaseIds.contains(kbase.id)) {
					learnKbaseIds.add(kbase.id);
				}
			}

			result2.close();

			if (sqlStr.length() > 0) {
				m_db.execSQL(sqlStr);
			}
		}
	}

	/**
	 * Merges server rows given as newline-separated, comma-separated values in the order of
	 * fieldNames: rows whose _id already exists are updated and others are inserted, all inside
	 * one transaction. Returns the number of rows on success or -1 if any row failed, in which
	 * case none are kept.
	 */
	public int update(final String[] fieldNames, final String content) {
		int errorCount = 0;

		int _idIndex = 0;
		int i = 0;
		for (i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals("_id")) {
				_idIndex = i;
				break;
			}
		}

		if (_idIndex == fieldNames.length)
			return -1;

		// Rows with sync=0 are deleted before merging, so the server copy replaces any local
		// changes that were not marked as sent.
		removeLocalMems();

		String[] rows = content.split("\n");

		// Builds one IN query over all incoming _id values, each escaped as an SQL string, to
		// learn in a single round trip which rows already exist.
		StringBuilder mongoIds = new StringBuilder(rows.length * 27 + 64);
		mongoIds.append("select _id, ts from mems where _id in(");

		for (i = 0; i < rows.length; i++) {
			String[] row = rows[i].split(",");

			String mongoId = row[_idIndex];
			if (i != 0) {
				mongoIds.append(",");
			}
			DatabaseUtils.appendEscapedSQLString(mongoIds, mongoId);
		}
		mongoIds.append(")");

		Cursor sqlResult = m_db.rawQuery(mongoIds.toString(), null);
		Map<String, Integer> existIds = new HashMap<String, Integer>();
		if (sqlResult.moveToFirst()) {
			do {
				String key = sqlResult.getString(0);
				int value = sqlResult.getInt(1);
				existIds.put(key, value);
			} while (sqlResult.moveToNext());
		}
		sqlResult.close();

		String tableName = m_tableName;
		int lastId = lastId(tableName);

		List<String> extraValues = new ArrayList<String>();
		extraValues.add("sync");
		extraValues.add("offset_failed");

		// Both statements take the fieldNames columns followed by the extra sync and offset_failed
		// columns, so the binding positions below must keep that order.
		SQLiteStatement updateStatement = createUpdateStatement(tableName,
				fieldNames, extraValues);
		SQLiteStatement insertStatement = createInsertStatement(tableName,
				fieldNames, extraValues);

		m_db.beginTransaction();

		try {
			for (i = 0; i < rows.length; i++) {
				String[] row = rows[i].split(",");
				String mongoId = row[_idIndex];

				Integer oldModified = existIds.get(mongoId);
				if (oldModified != null) {
					// update
					updateStatement.clearBindings();

					int col_i;
					// Update bindings: position k+1 holds field k, with every value decoded and
					// missing trailing columns bound as empty; then sync=1, offset_failed=0, and
					// finally the _id for the where clause.
					for (col_i = 0; col_i < fieldNames.length; col_i++) {
						String val = (col_i < row.length ? decodeString(row[col_i])
								: "");
						updateStatement.bindString(col_i + 1, val);
					}
					updateStatement.bindString(col_i + 1, "1");
					updateStatement.bindString(col_i + 2, "0");
					updateStatement.bindString(col_i + 3, mongoId);
					updateStatement.execute();
				} else {
					// insert
					insertStatement.clearBindings();

					// Inserts get consecutive local ids starting from lastId, so position 1 is the
					// id and every field is shifted one place to the right.
					long _id = lastId++;
					insertStatement.bindLong(1, _id);

					int col_i;
					for (col_i = 0; col_i < fieldNames.length; col_i++) {
						// On insert only the memo column is decoded; other fields are bound as
						// received.
						if (fieldNames[col_i].equals("memo")) {
							String val = col_i < row.length ? decodeString(row[col_i])
									: "";
							insertStatement.bindString(col_i + 1 + 1, val);
						} else {
							String val = col_i < row.length ? row[col_i] : "";
							insertStatement.bindString(col_i + 1 + 1, val);
						}

					}
					insertStatement.bindString(col_i + 1 + 1, "1");
					insertStatement.bindString(col_i + 1 + 2, "0");

					insertStatement.executeInsert();
				}
			}

			// Statements are closed before the commit is marked so the transaction ends with no
			// open statements.
			updateStatement.close();
			insertStatement.close();

			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("test", "save mems error i=" + i + e.toString());
			errorCount++;
		}

		// Without setTransactionSuccessful, endTransaction rolls back, so an exception on any row
		// also undoes the rows written before it.
		m_db.endTransaction();

		return errorCount == 0 ? rows.length : -1;
	}

	// 导入记单词数据
	public int importData(String fieldNames[], String content) {
		// Replaces the whole table with the given rows and returns the smallest ts found on rows
		// whose last two columns are empty or missing, 0 when no row qualifies, or -1 on failure.
		int errorCount = 0;
		int minTs = 0;
		if (content.length() == 0) {
			return 0;
		}

		List<Kbase> kbases = Database.instance().Kbases().allKbases();

		// The delete runs inside the transaction, so a failed import rolls back to the old rows
		// instead of leaving the table empty.
		m_db.beginTransaction();

		String[] rows = content.split("\n");

		String tableName = m_tableName;
		String sqlStr = String.format("delete from %s ", tableName);
		m_db.execSQL(sqlStr);

		SQLiteStatement insertStatement = createInsertStatement(tableName,
				fieldNames, null);

		int i = 0;
		try {
			for (i = 0; i < rows.length; i++) {
				String[] row = rows[i].split(",");

				insertStatement.clearBindings();
				for (int j = 0; j < fieldNames.length; j++) {
					// The kbiid column arrives as a kbase mongo id and is replaced by the matching
					// local kbase id, or by an empty string when no local kbase matches.
					if (fieldNames[j].equals("kbiid")) {
						String kbiid = "";
						for (int m = 0; m < kbases.size(); m++) {
							if (kbases.get(m).mongoId.equals(row[j])) {
								kbiid = "" + kbases.get(m).id;
								break;
							}
						}
						row[j] = kbiid;
					} else {
						// A lone "&" in a cell stands for an empty value.
						if (j < row.length && row[j].equals("&")) {
							row[j] = "";
						}
					}

					insertStatement.bindString(j + 1, j < row.length ? row[j]
							: "");

					// Column 2 is read as the ts; for example two qualifying rows with ts 500 and
					// 300 leave minTs at 300.
					if (j >= fieldNames.length - 2
							&& (j >= row.length || row[j].length() == 0)) {
						int ts = Integer.parseInt(row[2]);
						if (minTs == 0 || minTs > ts) {
							minTs = ts;
						}
					}
				}

				insertStatement.executeInsert();
			}

			insertStatement.close();

			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("test", "save mems error i=" + i + e.toString());
			errorCount++;
		}

		m_db.endTransaction();

		return errorCount == 0 ? minTs : -1;
	}

	@Override
	public int update(JsonNode rows) {
		return 0;
	}

	/**
	 * True only when a last_sync row exists for the user with mem_ts above 0; a missing row or a
	 * null database gives false.
	 */
	public boolean hasSynced(int userId) {
		boolean synced = false;

		if (m_db == null) {
			return false;
		}

		String sqlStr = String.format(
				"select mem_ts from userDb.last_sync where uid = '%s'",
				id2MongoId(userId, "users"));

		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			if (sqlResult.getInt(0) > 0) {
				synced = true;
			} else {
				synced = false;
			}
		}
		sqlResult.close();

		return synced;
	}

	/**
	 * Returns the stored mem_ts for the user, or 0 when no last_sync row exists.
	 */
	public int lastSyncTime(int userId) {
		int lastCommitTime = 0;

		String sqlStr = String.format(
				"select mem_ts from userDb.last_sync where uid = '%s'",
				id2MongoId(userId, "users"));

		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			lastCommitTime = sqlResult.getInt(0);
		}
		sqlResult.close();

		return lastCommitTime;
	}

	/**
	 * Writes mem_ts into the user's last_sync row through the inherited updateRow, matching on
	 * uid.
	 */
	public void setLastSyncTime(int userId, int time) {
		String user_mongoId = id2MongoId(userId, "users");
		String condition = String.format("uid='%s'", user_mongoId);

		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("mem_ts", time);
		row.put("uid", user_mongoId);

		updateRow(m_db, "last_sync", row, condition, null);
	}

	/**
	 * Selects the user's rows not yet marked as synced (sync != 1), which covers rows written by
	 * save and updateMemOfSubKrecord, and hands them to the inherited serializer.
	 */
	public String dataForSync(int userId) {
		String user_mongoId = id2MongoId(userId, "users");

		String sqlStr = String.format(
				"select * from %s where uid = '%s' and sync != 1", m_tableName,
				user_mongoId);
		return dataForSync(sqlStr);
	}

	/**
	 * Sets the task type: 1 when any row is due for review, 2 when nothing is due but a schedule
	 * still has work today, -1 when neither holds but statistics list kbases for the user, and 0
	 * otherwise. The task map is filled in every case.
	 */
	public ReminderTask reminderTask(int userId) {
		ReminderTask task = new ReminderTask();
		task.type = 0; // 没有需要学习的书籍，也不需要复习
		// The due check reads one row only; no user filter is applied.
		String sqlStr = String
				.format("select Mem.id from %s as Mem where %s limit 0, 1",
						m_tableName, reviewLevelConditions());

		boolean needLearn = false;
		Cursor sqlResult = m_db.rawQuery(sqlStr.toString(), null);
		if (sqlResult.moveToFirst()) {
			needLearn = true;
		}
		sqlResult.close();

		task.tasks = tasks();

		// 普通的学习任务
		if (!needLearn) {
			if (task.tasks.size() > 0) {
				needLearn = true;
				task.type = 2; // 需要学习, 但是没有需要复习的书籍
			}

			if (!needLearn) {
				Database database = Database.instance();
				List<Integer> rs = database.MemStat().kbaseIds(userId);

				if (rs.size() > 0) {
					task.type = -1;
				}
			}
		} else {
			task.type = 1;
		}

		return task;
	}

	/**
	 * Builds today's tasks per kbase: for each schedule whose kbase still exists, the remaining
	 * new words and study time are the schedule targets minus today's totals, each clamped at
	 * zero. Review counts are then added for kbases with due rows.
	 */
	private Map<Integer, TaskItem> tasks() {
		final Pref pref = Pref.instance();
		int userId = pref.userId();
		String user_mongoId = id2MongoId(userId, "users");

		Map<Integer, TaskItem> taskItems = new HashMap<Integer, TaskItem>();

		Database database = Database.instance();
		Kbases kbases = database.Kbases();
		Schedules schedules = database.Schedules();
		MemStat memstat = database.MemStat();

		List<Schedule> rs = schedules.scheduleList(user_mongoId);
		for (int i = 0; i < rs.size(); i++) {
			int kbaseId = rs.get(i).kbaseId;
			String bookId = rs.get(i).bookId;

			// 只要出现已经不存在的kbase，则该计划无效
			Kbase kbase = kbases.kbaseById(kbaseId);
			if (kbase == null) {
				continue;
			}

			MemStatItem memstatItem = memstat.periodKbaseStudyAttributes(
					user_mongoId, MemStat.STAT_DAILY, adjustedNowUtc(),
					kbaseId);

			// For example a target of 20 new words with 5 learned today leaves 15, and 0.5 hours
			// is 1800 seconds, so 600 already studied leaves 1200.
			int newCount = Math.max(rs.get(i).count - memstatItem.new_count, 0);
			int time = Math.max(
					(int) (rs.get(i).time * 3600) - memstatItem.time, 0);

			// A schedule whose targets are already met today adds no entry here, though a due
			// review can still add one later.
			if (newCount > 0 || time > 0) {
				TaskItem item = new TaskItem();

				item.bookId = bookId;
				item.learnCount = newCount;
				item.reviewCount = 0;
				item.time = time;

				taskItems.put(kbaseId, item);
			}
		}

		// 统计各个词库的复习单词数
		reviewCountOfKbase(user_mongoId, taskItems);

		return taskItems;
	}

	/**
	 * A row is due when its next review time is at or before the adjusted current UTC time.
	 */
	private String reviewLevelConditions() {
		String conditions = String.format("Mem.nrt <= %d",
				adjustedNowUtc());
		return conditions;
	}

	/**
	 * Adds per-kbase counts of due rows to the task map, creating review-only entries with no book
	 * and no learning target for kbases that have no schedule entry.
	 */
	private void reviewCountOfKbase(String userId,
			Map<Integer, TaskItem> taskItems) {
		String sqlStr = String
				.format("select count(*), Mem.kbiid from %s as Mem where %s group by Mem.kbiid",
						m_tableName, reviewLevelConditions());

		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			do {
				int reviewCount = sqlResult.getInt(0);
				int kbiid = sqlResult.getInt(1);

				if (reviewCount > 0) {
					if (!taskItems.containsKey(kbiid)) {
						TaskItem item = new TaskItem();

						item.bookId = "";
						item.learnCount = 0;
						item.time = 0;
						item.reviewCount = reviewCount;

						taskItems.put(kbiid, item);
					} else {
						TaskItem item = taskItems.get(kbiid);
						item.reviewCount = reviewCount;
					}
				} else {
					// A kbase reported with no due rows and nothing left to learn is removed from
					// the tasks.
					if (taskItems.containsKey(kbiid)
							&& taskItems.get(kbiid).learnCount <= 0) {
						taskItems.remove(kbiid);
					}
				}
			} while (sqlResult.moveToNext());
		}
		sqlResult.close();
	}

	public static int DIFFICULTY_THRESHOLD_VALUE = 3;

	/**
	 * Counts the book's krecords whose mem has difficulty above the threshold, across the whole
	 * pack when the book has no positive bkiid; returns 0 when the pack database is unavailable.
	 */
	public int difficultyLevelCountOfBook(int userId, BookBase book,
			int difficulty) {
		int count = 0;

		int pkid = book.pkid;
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);

		if (db != null) {
			int bkiid = Database.instance().Books().getBkiid(db, book);

			String sqlStr = String.format(
					"SELECT COUNT(*) AS `count` FROM krDb_%d.krecords AS Krecord",
					pkid);
			sqlStr += String
					.format(" JOIN (select distinct krid from %s where df>%d) AS Mem ON (Krecord.ref_id = Mem.krid)",
							m_tableName, difficulty);
			if (bkiid > 0) {
				sqlStr += String.format(" WHERE Krecord.bkiid = %d", bkiid);
			}

			Cursor sqlResult = m_db.rawQuery(sqlStr, null);
			if (sqlResult.moveToFirst()) {
				count = sqlResult.getInt(0);
			}
			sqlResult.close();
		}

		return count;
	}

	/**
	 * Counts the user's rows in one kbase with difficulty strictly above the given value.
	 */
	public int difficultyLevelCountOfKbase(int userId, int kbaseId,
			int difficulty) {
		int count = 0;
		String user_mongoId = id2MongoId(userId, "users");

		String sqlStr = String
				.format("SELECT COUNT(*) FROM %s where uid='%s' and df > %d and kbiid=%d",
						m_tableName, user_mongoId, difficulty, kbaseId);

		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();

		return count;
	}

	// Failures raise the difficulty; a clean pass roughly halves it.
	private int adjustDifficulty(int oldVal, int forgetNum, boolean isNew) {
		int rtv = oldVal;
		if (!isNew) {
			if (forgetNum > 0) {
				rtv = oldVal + (forgetNum + 2) / 3;
			} else if (forgetNum == 0 && oldVal > 1) {
				rtv = oldVal / 2 + ((oldVal == 2) ? 0 : 1);
			}
		}
		return rtv;
	}

	/**
	 * Deletes every row with sync=0, whatever the user, so local changes not yet sent are lost;
	 * update calls this before merging.
	 */
	private void removeLocalMems() {
		String sqlStr = String.format("delete from %s where sync = 0",
				m_tableName);
		m_db.execSQL(sqlStr);
	}
}
