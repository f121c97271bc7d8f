package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.pref.Pref;


import org.codehaus.jackson.JsonNode;

/**
 * The user's favourite books. sync: 0 added here, 1 synced, 2 removed here (the row stays until
 * the server has been told).
 */
public class FavBooks extends DataTable implements UpdateTable {
	public FavBooks(SQLiteDatabase db) {
		super(db, "userDb.favbooks");
	}

	public boolean isFavorited(int userId, String bookId) {
		// Removed rows (sync 2) are still stored but no longer count as favourites.
		Cursor cursor = m_db.rawQuery("select id from userDb.favbooks where uid = ? and bkid = ? and sync < 2",
				new String[]{id2MongoId(userId, "users"), bookId});
		boolean favorited = cursor.moveToFirst();
		cursor.close();
		return favorited;
	}

	public void add(int userId, String bookId) {
		// The book's kbase id is looked up now and stored with the favourite.
		String kbaseId = String.valueOf(Database.instance().Books().simpleBookById(bookId).kbaseId);
		// Re-adding a removed book updates its row back to sync 0 with the current time.
		save(id2MongoId(userId, "users"), bookId, kbaseId, String.valueOf(adjustedNowUtc()), 0);
	}

	public void remove(int userId, String bookId) {
		// The row is only marked here; the next update() deletes it.
		m_db.execSQL("update userDb.favbooks set sync = 2, ts = ? where uid = ? and bkid = ?",
				new Object[]{adjustedNowUtc(), id2MongoId(userId, "users"), bookId});
	}

	public String dataForSync(int userId) {
		// Everything the server has not confirmed: additions (0) and removals (2).
		return dataForSync("select * from userDb.favbooks where uid = ? and sync != 1", id2MongoId(userId, "users"));
	}

	/**
	 * The server sends every favourite of the user ({uid, bkid, kbiid, ts}), removed ones left
	 * out. Synced and removed rows are dropped first; a book added since the upload keeps sync 0.
	 */
	@Override
	public int update(JsonNode rows) {
		String uid = id2MongoId(Pref.instance().userId(), "users");
		// One transaction: an exception keeps the old rows.
		m_db.beginTransaction();
		try {
			// Removed rows go here; the server's list no longer holds them.
			m_db.execSQL("delete from userDb.favbooks where uid = ? and sync != 0", new Object[]{uid});
			for (int i = 0; i < rows.size(); i++) {
				JsonNode row = rows.get(i);
				save(uid, getFieldValue(row, "bkid"), getFieldValue(row, "kbiid"), getFieldValue(row, "ts"), 1);
			}
			m_db.setTransactionSuccessful();
		} finally {
			m_db.endTransaction();
		}
		return 0;
	}

	/** Rows exported from the old database. */
	public int importData(String[] fieldNames, String content) {
		return importRowsWithKbaseIds(fieldNames, content);
	}

	private void save(String uid, String bookId, String kbaseId, String ts, int sync) {
		// Matched on uid and bkid whatever the sync value, so each user has one row per book.
		Cursor cursor = m_db.rawQuery("select id from userDb.favbooks where uid = ? and bkid = ?", new String[]{uid, bookId});
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		if (id > 0) {
			m_db.execSQL("update userDb.favbooks set kbiid = ?, ts = ?, sync = ? where id = ?", new Object[]{kbaseId, ts, sync, id});
		} else {
			m_db.execSQL("insert into userDb.favbooks (id, uid, bkid, kbiid, ts, sync) values (?, ?, ?, ?, ?, ?)",
					new Object[]{lastId(m_tableName), uid, bookId, kbaseId, ts, sync});
		}
	}
}
