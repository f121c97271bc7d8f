package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.pref.Pref;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * The books the user has learned in, one row per book; ts is the last time. sync: 0 changed here,
 * 1 synced.
 */
public class UsedBooks extends DataTable implements UpdateTable {
	public UsedBooks(SQLiteDatabase db) {
		super(db, "userDb.usedbooks");
	}

	// Returns the number of rows written (1).
	public int updateBookLearned(int userId, String bookId, int kbaseId, int reading) {
		// sync 0 marks the row as changed here, so dataForSync sends it on the next sync. ts is
		// stamped with adjustedNowUtc().
		save(id2MongoId(userId, "users"), bookId, String.valueOf(kbaseId), String.valueOf(reading), String.valueOf(adjustedNowUtc()), 0);
		return 1;
	}

	// Most recently used first.
	public List<String> usedBookIdByKbase(int userId, int kbaseId) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = m_db.rawQuery("select bkid from userDb.usedbooks where uid = ? and kbiid = ? order by ts desc",
				new String[]{id2MongoId(userId, "users"), String.valueOf(kbaseId)});
		if (cursor.moveToFirst()) {
			do {
				ids.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ids;
	}

	public String dataForSync(int userId) {
		// Rows the server sent are saved with sync 1, so only rows changed on this device go back.
		return dataForSync("select * from userDb.usedbooks where uid = ? and sync != 1", id2MongoId(userId, "users"));
	}

	// The server sends rows {uid, bkid, kbiid, reading, ts}; each one replaces the user's row of
	// that book and is marked synced.
	@Override
	public int update(JsonNode rows) {
		// Server rows are filed under the current user from Pref. A uid inside a row is never
		// read.
		String uid = id2MongoId(Pref.instance().userId(), "users");
		// Either all rows are saved or none: an exception skips setTransactionSuccessful, so
		// endTransaction rolls back.
		m_db.beginTransaction();
		try {
			for (int i = 0; i < rows.size(); i++) {
				JsonNode row = rows.get(i);
				save(uid, getFieldValue(row, "bkid"), getFieldValue(row, "kbiid"), getFieldValue(row, "reading"), getFieldValue(row, "ts"), 1);
			}
			m_db.setTransactionSuccessful();
		} finally {
			m_db.endTransaction();
		}
		// Returns 0 whatever the number of rows saved.
		return 0;
	}

	/** Rows exported from the old database. */
	public int importData(String[] fieldNames, String content) {
		return importRowsWithKbaseIds(fieldNames, content);
	}

	/**
	 * Upsert keyed on (uid, bkid). An existing row keeps its id and uid and has all other columns
	 * replaced. A new row takes its id from lastId.
	 */
	private void save(String uid, String bookId, String kbaseId, String reading, String ts, int sync) {
		Cursor cursor = m_db.rawQuery("select id from userDb.usedbooks where uid = ? and bkid = ?", new String[]{uid, bookId});
		// A missing row reads as id 0, which leads to an insert. Stored ids are taken to be
		// positive.
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		if (id > 0) {
			m_db.execSQL("update userDb.usedbooks set kbiid = ?, reading = ?, ts = ?, sync = ? where id = ?",
					new Object[]{kbaseId, reading, ts, sync, id});
		} else {
			m_db.execSQL("insert into userDb.usedbooks (id, uid, bkid, kbiid, reading, ts, sync) values (?, ?, ?, ?, ?, ?, ?)",
					new Object[]{lastId(m_tableName), uid, bookId, kbaseId, reading, ts, sync});
		}
	}
}
