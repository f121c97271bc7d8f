/*
 * Stores vocabulary estimate results per user and knowledge base in a local table, merges rows
 * pulled from the server, and hands unsynced rows back for upload. update first deletes the
 * current user's rows with sync 0, then writes each incoming row with sync set to 1 inside one
 * transaction, matched on uid, kbiid and ts. saveHistory inserts local results with sync 0, which
 * dataForSync later selects for upload. The read methods return either the latest quantity or the
 * most recent results in time order.
 */
package com.zensara.database.evaluate;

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

public class Estvocabs extends DataTable implements UpdateTable{
	
	public Estvocabs(SQLiteDatabase db) {
		super(db, "userDb.estvocabs");
	}

	@Override
	public int update(JsonNode dataNode) {
		int errorNum = 0;
		
		// This delete runs outside the transaction, so it is not rolled back if the loop below
		// fails.
		removeLocal();
		m_db.beginTransaction();		
		try {
			for (int i = 0; i < dataNode.size(); i++) {
				ObjectNode data = (ObjectNode) dataNode.get(i);
				data.put("sync", 1);
				
				// A row whose ts or kbiid is missing or not an integer throws here and is skipped
				// without being counted in errorNum.
				try {
					long ts = Integer.parseInt(getFieldValue(data, "ts"));
					long kbiid = Integer.parseInt(getFieldValue(data, "kbiid"));
					String where = String.format("uid=%s and kbiid=%d and ts=%d", 
							DatabaseUtils.sqlEscapeString(getFieldValue(data, "uid")), kbiid, ts);
					int result = updateRow(data, where, null);
					if (result < 0) ++errorNum;
				} catch (Exception e) {}
			}
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// endTransaction commits only when setTransactionSuccessful was reached; otherwise every
		// row written in the loop is rolled back.
		m_db.endTransaction();

		if (errorNum > 0) {
			String format = "ErEstvocabs::update errorNum = " + errorNum + ", total =" + dataNode.size();
			Log.e("db", format);
			// Returns the negated count of rows that did not fail, e.g. 10 rows with 3 failures
			// gives -7; a full success returns 0.
			return -1 * (dataNode.size() - errorNum);
		}
		return 0;		
	}

	public String dataForSync(int userId) {
		String uid = id2MongoId(userId, "users");
		String query = String.format("select * from userDb.estvocabs where uid ='%s' and sync != 1", uid);
		String data = dataForSync(query);
		return data;
	}
	
	private void removeLocal() {
		String uid = id2MongoId(Pref.instance().userId(), "users");
		String query = "delete from userDb.estvocabs where sync = 0 and uid = ?";
		m_db.execSQL(query, new Object[] { uid });
	}
	
	public int saveHistory(int kbasedId, int score, int total, int span) {
		int r = 0;
		String sql = null;
		int maxId = lastId("userDb.estvocabs");
		long now = adjustedNowUtc();
		Pref pref = Pref.instance();
		int userId = pref.userId();
		String uid = id2MongoId(userId, "users");
		sql = String
				.format("insert into userDb.estvocabs (id, uid, kbiid, finish, quantity, elapsed, sync, ts)"
						+ " values(%d, '%s', %d, %d, %d, %d, 0, %d)",
						maxId, uid, kbasedId, score, total, span, now);
		m_db.execSQL(sql);
		return r;
	}
	
	public int estvocabsByKbase(int kbaseId, int userId){
		String uid = id2MongoId(userId, "users");
		int score = 0;
		// Picks the newest row by created and yields 0 when no row matches.
		String sql = String.format("select quantity from userDb.estvocabs where kbiid = %d and uid = '%s' order by created DESC limit 1", kbaseId, uid);
		Cursor c = m_db.rawQuery(sql, null);
		if(c.moveToFirst())
			score = c.getInt(0);
		c.close();
		return score;
	}
	
	public List<Estvocab> queryEstvocabs(int kbaseId, int count){
		List<Estvocab> mylist = new ArrayList<Estvocab>();
		
		String sql = String.format("select finish, quantity, elapsed, ts from userDb.estvocabs" 
								 + " where kbiid = %d order by ts desc limit %d",
								 kbaseId, count);
		Cursor c = m_db.rawQuery(sql.toString(), null);
		if(c.moveToFirst()){
			do {
				Estvocab e = new Estvocab();
				e.finish = c.getInt(0);
				e.quantity = c.getInt(1);
				e.elapsed =c.getInt(2);
				e.ts = c.getInt(3);
				// Inserting at index 0 reverses the newest-first cursor order, so ts 30, 20, 10
				// become a list ordered 10, 20, 30.
				mylist.add(0, e);
			} while(c.moveToNext());
		}
		c.close();
		return mylist;
	}
}
