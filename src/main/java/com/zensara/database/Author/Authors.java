package com.zensara.database.Author;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

/**
 * Book authors; Books reads their nick names through a join.
 */
public class Authors extends DataTable {
	/**
	 * The table lives in the attached bookDb database, hence the prefix.
	 */
	public Authors(SQLiteDatabase db) {
		super(db, "bookDb.authors");
	}
}
