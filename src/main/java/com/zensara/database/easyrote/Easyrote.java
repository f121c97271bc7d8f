/*
 * Reads the easyrote row for the current client id, taken from Pref, and either caches its
 * knowledge-base id or copies the whole row into an EasyroteData. update writes a row through the
 * inherited updateRow with an empty where clause.
 */
package com.zensara.database.easyrote;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;

import org.codehaus.jackson.JsonNode;

public class Easyrote extends DataTable {
	
	/**
	 * Zero means not yet loaded; the first defaultKbaseId call runs the query and fills it.
	 */
	private int m_defaultKbaseId;

	public Easyrote(SQLiteDatabase db) {
		super(db, "easyrote");
		m_defaultKbaseId = 0;
	}
	
	public int update(JsonNode data) {
		return updateRow(data, "", null);
	}
	
	public int defaultKbaseId() {
		// If no row matches, the field stays 0, so the query runs again on the next call.
		if (m_defaultKbaseId == 0) {
			Pref pref = Pref.instance();
			String sql = String
					.format("select kbiid from easyrote where er_id = %d",
							pref.clientId());
			Cursor cursor = m_db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				m_defaultKbaseId = cursor.getInt(0);
			}
			cursor.close();
		}
		return m_defaultKbaseId;
	}
	
	public EasyroteData data() {
		EasyroteData data = new EasyroteData();
		
		Pref pref = Pref.instance();
		String sql = String.format(
	    		"SELECT _id, id, name, kbiid, app_key, bkid, bookapp_id, version FROM easyrote WHERE er_id=%d",
	    		pref.clientId());
		Cursor cursor = m_db.rawQuery(sql,  null);
		// Columns are read by a running index in select-list order, so the SQL and these reads
		// must change together; with no row, the EasyroteData defaults are returned.
		if (cursor.moveToFirst()) {
			int index = 0;
			data.mongoId = cursor.getString(index++);
			data.id = cursor.getInt(index++);
			data.name = cursor.getString(index++);
			data.kbaseId = cursor.getInt(index++);
			data.app_key = cursor.getString(index++);
			data.book_mongoId = cursor.getString(index++);
			data.bookapp_id = cursor.getString(index++);
			data.version = cursor.getInt(index++);
		}
		cursor.close();
		return data;
	}
}
