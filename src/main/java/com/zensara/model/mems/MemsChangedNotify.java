/*
 * Event payload that MemModel sends to its observers, holding a type code and, for the stats
 * types, the book id or kbase id that changed.
 */
package com.zensara.model.mems;

import com.zensara.database.base.DataChangedNotify;

public class MemsChangedNotify extends DataChangedNotify {
	public String m_bookId;
	public int m_kbaseId;
	
	MemsChangedNotify(int type) {
		super(type);
	}

	MemsChangedNotify(int type, String bookId, int kbaseId) {
		super(type);
		m_bookId = bookId;
		m_kbaseId = kbaseId;
	}

	public static int MEMS_RESET = 1;
	public static int MEMS_ADDED = 2;
	public static int MEMS_STAT_BOOK = 3;
	public static int MEMS_STAT_KBASE = 4;
}
