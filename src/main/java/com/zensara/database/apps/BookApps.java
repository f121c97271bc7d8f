package com.zensara.database.apps;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * The app tree: bookapps holds folders (type > 0) and apps under their parent_id ("0" = top),
 * bookapp_books the books of each app. dataChanged tells readers to load the tree again.
 */
public class BookApps extends DataTable implements UpdateTable {
	/**
	 * update() leaves this alone; it changes only through setDataChanged.
	 */
	private boolean m_dataChanged = false;

	public BookApps(SQLiteDatabase db) {
		super(db, "bookapps");
	}

	public boolean dataChanged() {
		return m_dataChanged;
	}

	public void setDataChanged(boolean changed) {
		m_dataChanged = changed;
	}

	public List<BookApp> getApps(String parentId) {
		// Column order must match the reads in appsBySql.
		return appsBySql("select _id, name, type, ord, shortcut, session_count from bookapps where parent_id = ? order by ord", parentId);
	}

	// The books of an app, as apps whose id is the book id.
	public List<BookApp> getBooks(String appId) {
		// The zeros fill type, shortcut and session_count; the left join keeps a book missing from
		// bookDb, with a null name.
		return appsBySql("select bookapp_books.bkid, books.name, 0, bookapp_books.ord, 0, 0 from bookapp_books"
				+ " left join bookDb.books on books._id = bookapp_books.bkid where bookapp_books.bookapp_id = ? order by bookapp_books.ord", appId);
	}

	/**
	 * Takes the whole tree, {"bookapps": [{_id, parent_id, name, type, ord, shortcut,
	 * session_count, ts}], "bookapp_books": [{bookapp_id, bkid, ord}]}, in place of the old one.
	 */
	@Override
	public int update(JsonNode dict) {
		// One transaction: readers never see a half-replaced tree, and an exception keeps the old
		// rows.
		m_db.beginTransaction();
		try {
			for (String table : new String[]{"bookapps", "bookapp_books"}) {
				m_db.execSQL("delete from " + table);
				JsonNode rows = dict.get(table);
				// A missing key leaves that table empty.
				if (rows != null) {
					insertRows(table, rows);
				}
			}
			m_db.setTransactionSuccessful();
		} finally {
			m_db.endTransaction();
		}
		return 0;
	}

	private List<BookApp> appsBySql(String sqlStr, String id) {
		List<BookApp> apps = new ArrayList<BookApp>();
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{id});
		// No rows give an empty list.
		if (cursor.moveToFirst()) {
			do {
				BookApp app = new BookApp();
				int i = 0;
				app.id = cursor.getString(i++);
				app.name = cursor.getString(i++);
				app.type = cursor.getInt(i++);
				app.ordinal = cursor.getInt(i++);
				app.shortcut = cursor.getInt(i++);
				app.sessionCount = cursor.getInt(i++);
				apps.add(app);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return apps;
	}
}
