/*
 * Reads and rewrites a user's study schedules in the userDb.schedules table. scheduleList and
 * scheduleByKbaseId turn rows into Schedule objects. update replaces all of one user's rows from a
 * JSON array inside a transaction, and importData wipes the whole table and reloads it from
 * comma-separated text. Kbase references arrive as mongo ids and are stored as local kbase ids, so
 * importData depends on the kbase table being loaded already.
 */
package com.zensara.database.schedule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class Schedules extends DataTable {
	public Schedules(SQLiteDatabase db) {
		super(db,"userDb.schedules");
	}
	public List<Schedule> scheduleList(String uid) {
		List<Schedule> rtv = new ArrayList<Schedule>();
		// Only rows with a positive count or time count as scheduled, and they come back in id
		// order. Columns are read by position, so the select list order must match the getter
		// sequence below.
		String sqlStr = String.format("select kbiid, bkid, count, time from userDb.schedules where (count > 0 or time > 0) and uid = '%s' order by id",quoteValue(uid));
		Cursor result = m_db.rawQuery(sqlStr, null);
		if (result.moveToFirst()) {
			do {
				Schedule schedule = new Schedule();
				int i = 0;
				schedule.kbaseId = result.getInt(i++);
				schedule.bookId = result.getString(i++);
				schedule.count = result.getInt(i++);
				schedule.time = result.getDouble(i++);
				rtv.add(schedule);
			} while (result.moveToNext());
		}
		result.close();
		return rtv;
	}
	Schedule scheduleByKbaseId(int kbaseId) {
		// When no row matches, the caller gets this blank Schedule with default field values; when
		// several match, only the first is read.
		Schedule schedule = new Schedule();
		String sqlStr = String.format("select kbiid, bkid, count, time from userDb.schedules where (count > 0 or time > 0) and kbiid = %d",kbaseId);
		Cursor result = m_db.rawQuery(sqlStr, null);
		if (result.moveToFirst()) {
			int i = 0;
			schedule.kbaseId = result.getInt(i++);
			schedule.bookId = result.getString(i++);
			schedule.count = result.getInt(i++);
			schedule.time = result.getDouble(i++);
		}
		result.close();
		return schedule;
	}
	public int update(String uid, JsonNode rows) {
		int result = 0;
		m_db.beginTransaction();
		try {
			// Deleting first makes this a full replacement, so an empty rows array leaves the user
			// with no schedules. On any exception nothing is committed: the delete is rolled back
			// too and -1 is returned.
			removeLocal(uid);
			for (int i = 0; i < rows.size(); i++) {
				ObjectNode row = (ObjectNode)rows.get(i);
				row.put("uid", uid);
				insertRow(row);
			}
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			result = -1;
			Log.e("test", "update schedules error " + e.toString());
		}
		m_db.endTransaction();
		return result;
	}

	public int importData(String[] fieldNames, String content) {
		int errorCount = 0;
		if (content.length() == 0) {
			return 0;
		}
		List<Kbase> kbases = Database.instance().Kbases().allKbases();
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
					// kbase mongo ids are mapped to local kbase ids
					if (fieldNames[j].equals("kbiid")) {
						String kbiid = "";
						for (int m = 0; m < kbases.size(); m++) {
							// A mongo id with no matching kbase is stored as an empty string
							// rather than failing the row.
							if (kbases.get(m).mongoId.equals(row[j])) {
								kbiid = "" + kbases.get(m).id;
								break;
							}
						}
						row[j] = kbiid;		
					} else {
						if (j < row.length && row[j].equals("&")) {
							row[j] = "";
						}
					}
					insertStatement.bindString(j+1, j < row.length ? row[j] : "");
				}
				insertStatement.executeInsert();
			}
			insertStatement.close();
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			errorCount++;
			Log.e("test", "import schedules error i=" + i + e.toString());
		}
		m_db.endTransaction();
		// The count returned is the number of text lines, e.g. "a,b\nc,d" gives 2. Success is only
		// marked inside the try, so a failure also rolls back the table delete above.
		return errorCount == 0 ? rows.length : -1;
	}
	private void removeLocal(String uid) {
		String sqlStr = String.format("delete from userDb.schedules where uid = '%s'",quoteValue(uid));
		m_db.execSQL(sqlStr);
	}
	private static String quoteValue(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
}
