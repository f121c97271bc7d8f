/*
 * Reads a user's reward points and contribution from the attached userDb userexts table, matching
 * uid against id2MongoId(id, "users").
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

public class Userexts extends DataTable {
public Userexts(SQLiteDatabase db) {
	super(db,"userDb.userexts");
}
public Userext rewardPointContById(int id) {
    String sqlStr = "select reward_points, contribution from userDb.userexts where uid ='"
				+ id2MongoId(id, "users") + "'";
	Cursor cursor = m_db.rawQuery(sqlStr, null);
	Userext userExt = new Userext();
	// When no row matches, the caller gets a fresh Userext rather than null.
	if (cursor.moveToFirst()) {
		userExt.rewardPoint = cursor.getInt(0);
		userExt.contribution = cursor.getInt(1);
	}
	cursor.close();
	return userExt;
}
}
