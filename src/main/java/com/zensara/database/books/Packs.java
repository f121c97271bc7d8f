package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The content packs listed in the book database. A pack is installed when its file
 * pack_<pkid>.rdb is in the packs directory.
 */
public class Packs extends DataTable {
	public Packs(SQLiteDatabase db) {
		super(db, "bookDb.packs");
	}

	// Ids of every installed pack file, the dictionary pack included.
	public List<Integer> existPackIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// list() gives null for a missing or unreadable directory, which yields an empty list.
		String[] names = new File(Pref.instance().krecordsDatabaseDir()).list();
		if (names != null) {
			for (String name : names) {
				// Only pack_<digits>.rdb counts; temporary and other files are ignored.
				if (name.matches("pack_\\d+\\.rdb")) {
					// Strips "pack_" (5 chars) and ".rdb" (4): pack_12.rdb gives 12.
					ids.add(Integer.parseInt(name.substring(5, name.length() - 4)));
				}
			}
		}
		return ids;
	}

	// Every pack but the dictionary pack, with its install state; the voice state is left to
	// PackModel.
	public List<Pack> packs(int dictPackId) {
		List<Pack> packs = new ArrayList<Pack>();
		// Column order must match the reads below.
		Cursor cursor = m_db.rawQuery("select id, name, description, books, books_count, books0_count, size, voice_size, has_voice, voice_pkiid"
				+ " from bookDb.packs where id != ? order by id", new String[]{String.valueOf(dictPackId)});
		if (cursor.moveToFirst()) {
			do {
				Pack pack = new Pack();
				int i = 0;
				pack.pkid = cursor.getInt(i++);
				pack.name = cursor.getString(i++);
				pack.desc = cursor.getString(i++);
				pack.books = cursor.getString(i++);
				pack.books_count = cursor.getInt(i++);
				pack.books0_count = cursor.getInt(i++);
				pack.size = cursor.getInt(i++);
				pack.voiceSize = cursor.getInt(i++);
				pack.hasVoicePack = cursor.getInt(i++) > 0;
				pack.voicePkid = cursor.getInt(i++);

				File file = new File(Pref.instance().krecordsDatabaseDir(), String.format("pack_%d.rdb", pack.pkid));
				// PackModel.SYNC_PACK_DOWNLOADED (1) or SYNC_PACK_NEED_DOWNLOAD (-1)
				pack.syncFlag = file.exists() ? 1 : -1;
				// 0 when the file is missing.
				pack.dbSize = (int) file.length();
				packs.add(pack);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return packs;
	}
}
