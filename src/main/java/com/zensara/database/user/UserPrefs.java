/*
 * Stores per-user study preferences in userDb.userprefs, keyed by the user's mongo id that
 * id2MongoId looks up from the int id. userPrefById maps one row onto a UserPref, and save updates
 * or inserts that row and marks it unsynced. dataForSync returns the row while its sync flag is
 * not 1, and importData reloads the whole table from comma-separated text.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

public class UserPrefs extends DataTable {
	public UserPrefs(SQLiteDatabase db) {
		super(db,"userDb.userprefs");
	}
	public UserPref userPrefById(int id) {
		String uid_mongoId = id2MongoId(id, "users");
		// Columns are read by position, so the select list order fixes which UserPref field gets
		// which value: review_order fills study_item_order, review_pattern fills study_pattern and
		// show_new_answer fills show_first_study_answer. A user with no row gets a UserPref with
		// default values.
		String sql = String.format("select skin_id, review_order, review_pattern, easyread, show_new_answer,def_qtype, pause_yes, pause_no from userDb.userprefs where uid = '%s'", uid_mongoId);
		UserPref pref = new UserPref();
		Cursor	cursor = m_db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			int i = 0;
			pref.skin_id = cursor.getInt(i++);
			pref.study_item_order = cursor.getInt(i++);
			pref.study_pattern = cursor.getInt(i++);
			pref.easyread = cursor.getInt(i++);
			pref.show_first_study_answer = cursor.getInt(i++);
			pref.display_qtype = cursor.getInt(i++);
			pref.pause_yes = cursor.getInt(i++);
			pref.pause_no = cursor.getInt(i++);
		}
		cursor.close();
		return pref;		
	}
	public void save(int uid, UserPref pref) {
		String uid_mongoId = id2MongoId(uid, "users");
		String sqlStr = String.format("select id from userDb.userprefs where uid = '%s'",uid_mongoId);
		long now = adjustedNowUtc();
		Cursor result = m_db.rawQuery(sqlStr, null);
		// An existing row is updated in place; otherwise a new row is inserted with its id taken
		// from lastId. Neither branch writes skin_id or easyread. Both set sync to 0 and ts to
		// now, so dataForSync picks the row up.
		if (result.moveToFirst()) {
			sqlStr = String.format("update userDb.userprefs set review_order=%d, review_pattern=%d, show_new_answer=%d, def_qtype=%d, pause_yes=%d, pause_no=%d, ts=%d, sync = 0 where uid='%s'",
					pref.study_item_order, pref.study_pattern, pref.show_first_study_answer,pref.display_qtype, pref.pause_yes, pref.pause_no, now, uid_mongoId);
		} else {
			int id = lastId("userDb.userprefs");
			String columnStr = "id,review_order,review_pattern,show_new_answer,def_qtype,pause_yes,pause_no,ts,uid,sync";
			String selectStr = String.format("%d, %d, %d, %d, %d, %d, %d, %d,'%s', 0",
					id, pref.study_item_order, pref.study_pattern, pref.show_first_study_answer, pref.display_qtype, pref.pause_yes, pref.pause_no, now, uid_mongoId);
			sqlStr = String.format("insert into userDb.userprefs (%s) values(%s)",columnStr, selectStr);
		}
		result.close();
		m_db.execSQL(sqlStr);
	}
	public String dataForSync(int uid) {
        String uid_mongoId = id2MongoId(uid, "users");
        String sqlStr = String.format("select skin_id, review_order, review_pattern, easyread, show_new_answer, def_qtype, pause_yes, pause_no, ts from userDb.userprefs where uid = '%s' and sync != 1", uid_mongoId);
        return dataForSync(sqlStr);
	}
	public int importData(String[] fieldNames, String content) {
		int errorCount = 0;
        int result = 0;
        if (content.length() == 0) {
            return result;
        }
		m_db.beginTransaction();
		String[] rows = content.split("\n");
		String tableName = m_tableName;
		String sqlStr = String.format("delete from %s ",tableName);
		m_db.execSQL(sqlStr);
		SQLiteStatement insertStatement = createInsertStatement(tableName, fieldNames, null /*exclusionFields*/ );
		int i = 0;
		try {
			for (; i < rows.length; i++) {
				String[] row = rows[i].split(",");
				// skip rows whose field count doesn't match
				if (row.length != fieldNames.length) {
					// Unlike the current-book import, lines with too few or too many fields are
					// skipped rather than padded. They still count in the returned total: two
					// lines, one of them short, return 2.
					continue;
				}
				insertStatement.clearBindings();
				for (int j = 0; j < fieldNames.length; j++) {
					if (row[j].equals("&")) {
						row[j] = "";
					}
					insertStatement.bindString(j+1, j < row.length ? row[j] : "");
				}
				insertStatement.executeInsert();
			}
		} catch (Exception e) {
			Log.e("test", "import userprefs  error i=" + i + e.toString());
			errorCount++;
		}
		insertStatement.close();
		if (errorCount == 0) {
			m_db.setTransactionSuccessful();
		}
		m_db.endTransaction();
		result = errorCount == 0 ? rows.length : -1;
        return result;
	}	
}
