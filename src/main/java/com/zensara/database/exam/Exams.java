/*
 * Keeps the user's exam history. saveHistory inserts local rows with sync 0, and dataForSync
 * serialises rows not marked sync 1. update replaces the user's unsynced rows with server rows
 * marked sync 1, and queryExams returns the latest results for a book.
 */
package com.zensara.database.exam;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class Exams extends DataTable implements UpdateTable {

	public Exams(SQLiteDatabase db) {
		super(db, "userDb.exams");
	}

	@Override
	public int update(JsonNode dataNode) {
		int errorNum = 0;
		
		// The current user's rows with sync 0 are deleted before the server rows go in; this runs
		// before beginTransaction, so a rollback does not restore them.
		removeLocal();
		m_db.beginTransaction();		
		try {
			for (int i = 0; i < dataNode.size(); i++) {
				ObjectNode data = (ObjectNode) dataNode.get(i);
				// Server rows are stamped sync 1 so removeLocal and dataForSync both skip them
				// later.
				data.put("sync", 1);
				
				// Rows are matched by user, book and timestamp; a row whose ts fails to parse or
				// whose update throws is skipped and not counted as an error.
				try {
					long ts = Integer.parseInt(getFieldValue(data, "ts"));
					String where = String.format("uid=%s and bkid=%s and ts=%d", 
							DatabaseUtils.sqlEscapeString(getFieldValue(data, "uid")),
							DatabaseUtils.sqlEscapeString(getFieldValue(data, "bkid")), ts);
					int result = updateRow(data, where, null);
					if (result < 0) ++errorNum;
				} catch (Exception e) {}
			}
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_db.endTransaction();

		if (errorNum > 0) {
			String format = "Exams::update errorNum = " + errorNum + ", total =" + dataNode.size();
			Log.e("db", format);
			// Returns the negated count of rows that did not fail, e.g. 4 rows with 1 failure
			// gives -3.
			return -1 * (dataNode.size() - errorNum);
		}
		return 0;		
	}

	/**
	 * Maps the numeric user id to the users mongo id, then hands a query for that user's rows with
	 * sync other than 1 to the inherited dataForSync.
	 */
	public String dataForSync(int userId) {
		String uid = id2MongoId(userId, "users");
		String query = String.format("select * from userDb.exams where uid = '%s' and sync != 1", uid);
		String data = dataForSync(query);
		return data;
	}
	
	private void removeLocal() {
		Pref pref = Pref.instance();
		String uid = id2MongoId(pref.userId(), "users");
		String query = String.format("delete from userDb.exams where uid = '%s' and sync = 0", uid);
		m_db.execSQL(query);
	}
	
	public int saveHistory(int kbaseId, String bkid, int count, int score, int elapsed) {
		int r = 0;
		String sql = null;
		// The id comes from the inherited lastId on this table and ts from adjustedNowUtc; sync 0
		// marks the row as local until update replaces it.
		int maxId = lastId("userDb.exams");
		long now = adjustedNowUtc();
		Pref pref = Pref.instance();
		int userId = pref.userId();
		String uid = id2MongoId(userId, "users");
		sql = String
				.format("insert into userDb.exams (id, uid, kbiid, bkid, count, score, elapsed, ts, sync)"
						+ " values(%d, '%s', %d, '%s', %d, %d, %d, %d, 0)",
						maxId, uid, kbaseId, bkid, count, score, elapsed, now);
		m_db.execSQL(sql);
		return r;
	}
	
	/**
	 * Returns up to count latest exams for the book, oldest first: the query sorts by ts
	 * descending and each row is inserted at index 0, so ts 30, 20, 10 end up as 10, 20, 30.
	 */
	public List<Exam> queryExams(String bkid, int count){
		List<Exam> mylist = new ArrayList<Exam>();
		
		String sql = String.format("select count, score, elapsed, ts from userDb.exams" 
								 + " where bkid = '%s' order by ts desc limit %d",
								 bkid, count);
		Cursor c = m_db.rawQuery(sql.toString(), null);
		if(c.moveToFirst()){
			do {
				Exam e = new Exam();
				e.count = c.getInt(0);
				e.score = c.getInt(1);
				e.elapsed =c.getInt(2);
				e.ts = c.getInt(3);
				mylist.add(0, e);
			} while(c.moveToNext());
		}
		c.close();
		return mylist;
	}
}
