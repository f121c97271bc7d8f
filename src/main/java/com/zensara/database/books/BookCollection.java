package com.zensara.database.books;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

/**
 * Members of the book collections (collection_id, bkid, ord); Books queries them directly.
 */
public class BookCollection extends DataTable {
	/**
	 * The table lives in the attached bookDb database, hence the prefix.
	 */
	public BookCollection(SQLiteDatabase db) {
		super(db, "bookDb.books_collections");
	}
}
