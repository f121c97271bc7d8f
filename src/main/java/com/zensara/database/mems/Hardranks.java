package com.zensara.database.mems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * The study ranks (rank, name, hours), synced from the server as "hardranks".
 */
public class Hardranks extends DataTable implements UpdateTable {

	public Hardranks(SQLiteDatabase db) {
		// The table name is unqualified, unlike userDb.usedbooks, so SQLite's default schema
		// search finds it.
		super(db, "hardranks");
	}

	// Hours of each minor step, one entry per rank in rank order.
	public List<Integer> rankHours() {
		List<Integer> hours = new ArrayList<Integer>();
		// An empty table gives an empty list. Index i is the i-th rank in ascending order, not
		// necessarily rank i.
		Cursor cursor = m_db.rawQuery("select hours from hardranks order by rank", null);
		if (cursor.moveToFirst()) {
			do {
				hours.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return hours;
	}

	// Rows are matched on their _id.
	@Override
	public int update(JsonNode rows) {
		return updateRows(rows, null);
	}
}
