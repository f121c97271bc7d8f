/*
 * Reads flags for a user, located by mongo id, from userDb.userinfos, and reloads that table from
 * comma-separated text in importData.
 */
package com.zensara.database.user;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

public class Userinfos extends DataTable {
public Userinfos(SQLiteDatabase db) {
	super(db,"userDb.userinfos");
}
public boolean checkIntegerity(int id) {
    String sqlStr = "SELECT isintegrity from userDb.userinfos where uid ='" + id2MongoId(id, "users") + "'";
    // Any nonzero isintegrity value counts as true.
    return getIntBySql(sqlStr) != 0;
}

public int genderById(int id) {
    String sqlStr = "SELECT gender from userDb.userinfos where uid ='" + id2MongoId(id, "users") + "'";
    return getIntBySql(sqlStr);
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
			// split drops trailing empty fields, so a line ending in a comma comes up short and is
			// skipped below; "&" carries an empty field through instead.
			String[] row = rows[i].split(",");
			// skip rows whose field count doesn't match
			if (row.length != fieldNames.length) {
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
		Log.e("test", "import userinfos  error i=" + i + e.toString());
		errorCount++;
	}
	insertStatement.close();
	// Only a run with no exception commits, so the table delete and all inserts apply together;
	// otherwise -1 is returned and the old rows remain.
	if (errorCount == 0) {
		m_db.setTransactionSuccessful();
	}
	m_db.endTransaction();
	result = errorCount == 0 ? rows.length : -1;
    return result;
}

}
