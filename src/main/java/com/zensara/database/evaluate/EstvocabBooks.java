/*
 * Writes an array of JSON rows into the estvocabbooks table in one transaction, matching each
 * existing row by its escaped kbiid.
 */
package com.zensara.database.evaluate;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;

public class EstvocabBooks extends DataTable implements UpdateTable {

	public EstvocabBooks(SQLiteDatabase db) {
		super(db, "estvocabbooks");
	}

	@Override
	public int update(JsonNode dataNode) {
		int errorNum = 0;
		m_db.beginTransaction();
		try{
			for (int i = 0; i < dataNode.size(); ++i) {
				JsonNode data = dataNode.get(i);
				
				String where = String.format("kbiid=%s", 
						DatabaseUtils.sqlEscapeString(getFieldValue(data, "kbiid")));
				int result = updateRow(data, where, null);
				// A negative updateRow result counts as a failure, but the loop goes on.
				if (result < 0) errorNum++;
			}
			// Reached only if no exception escapes the loop; otherwise endTransaction rolls the
			// batch back.
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_db.endTransaction();
		
		if (errorNum > 0) {
			String format = "EstvocabBooks::update errorNum = " + errorNum + ", total =" + dataNode.size();
			Log.e("db", format);
			// Returns the negated count of rows that did not fail, e.g. 5 rows with 2 failures
			// gives -3.
			return -1 * (dataNode.size() - errorNum);
		}
		return 0;		
	}

}
