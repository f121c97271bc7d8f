/*
 * Keeps, for each user and erid value, the book the user is currently on, in userDb.current_books.
 * Users are addressed by the mongo id looked up from their local int id. The sync flag separates
 * origins: setCurrentBook writes sync 0, update writes server data with sync 1, and dataForSync
 * returns only rows whose sync is not 1, so only local changes go out. importData replaces the
 * whole table from comma-separated lines.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class UserCurrentBook extends DataTable {
	public UserCurrentBook(SQLiteDatabase db) {
		super(db, "userDb.current_books");
	}
	public String dataForSync(int uid) {
		String uidMongoId = id2MongoId(uid, "users");
		String sqlStr = "select * from " + m_tableName + " where uid ='" +quoteValue(uidMongoId) + "' and sync != 1";
		return dataForSync(sqlStr);
	}
	public int setCurrentBook(int uid, String erid, String bookId) {
		//save current book
		int result = 0;
		// A null or empty book id is ignored and reported as 0 without touching the table.
		if (bookId == null || bookId.length() == 0) {
			return 0;
		}
		String uid_mongoId = id2MongoId(uid, "users");
		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("uid", uid_mongoId);
		row.put("bkid", bookId);
		row.put("erid", erid);
		row.put("ts", adjustedNowUtc());
		row.put("sync", 0);
		String condition = String.format("uid='%s' and erid='%s'",quoteValue(uid_mongoId),quoteValue(erid));	    
		// Matching on uid and erid targets the row for that pair only.
		result = updateRow(row, condition, null);
		return result;  
	}
	public String getCurrentBook(int uid, String erid) {
		// Returns an empty string when the user has no current book for this erid.
		String result = "";
		String uid_mongoId = id2MongoId(uid, "users");
        String sqlStr = "select bkid from " + m_tableName + " where uid ='" + quoteValue(uid_mongoId) + "' and erid='" + quoteValue(erid) + "'";
        Cursor sqlResult = m_db.rawQuery(sqlStr, null);
        if (sqlResult.moveToFirst()) {
        	result = sqlResult.getString(0);
        }
        sqlResult.close();
        return result;
	}
	public int update(JsonNode row) {
		ObjectNode newRow = (ObjectNode)row;
		String uid = getFieldValue(row, "uid");
		String erid = getFieldValue(row, "erid");
		newRow.put("sync", 1);
	    String condition = String.format("uid='%s' and erid='%s'",quoteValue(uid),quoteValue(erid));	    
	    return updateRow(row, condition, null);
	}

	private static String quoteValue(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public int importData(String[] fieldNames, String content) {
		int errorCount = 0;
		if (content.length() == 0) {
			return 0;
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
				insertStatement.clearBindings();
				for (int j = 0; j < fieldNames.length; j++) {
					// A field of "&" stands for an empty value. Missing trailing fields are also
					// bound as empty strings, so short lines are still inserted rather than
					// skipped. E.g. "u1,&" with three field names binds "u1", "", "".
					if (j < row.length && row[j].equals("&")) {
						row[j] = "";
					}
					insertStatement.bindString(j+1, j < row.length ? row[j] : "");
				}
				insertStatement.executeInsert();
			}
		} catch (Exception e) {
			Log.e("test", "import currentbook  error i=" + i + e.toString());
			errorCount++;
		}
		insertStatement.close();
		// The table delete above and the inserts commit only when every line went in; one failing
		// line rolls the whole import back and returns -1.
		if (errorCount == 0) {
			m_db.setTransactionSuccessful();
		}
		m_db.endTransaction();
		return errorCount == 0 ? rows.length : -1;
	}
}
