/*
 * Keeps per-user, per-book counts keyed by rank in the user_book_count_caches table, with each row
 * stamped by a created time. Every method first turns the integer user id into the user's mongo id
 * through id2MongoId, and binds that as uid. saveBookRankCount writes one row per rank.
 * bookRankCount reads back the rows created at or after a given time, and countOfUnLearned reads
 * the rank 0 row. The clearCount overloads drop a user's rows for all books or for one book.
 */
package com.zensara.database.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserBookCountCache extends DataTable {

    public UserBookCountCache(SQLiteDatabase db) {
        super(db, "userDb.user_book_count_caches");
    }

    /**
     * Returns the count from the rank 0 row for this user and book, or -1 when no such row exists.
     * Rank and the created floor are fixed at 0 here, so a row matches whatever its creation time.
     */
    public int countOfUnLearned(int userId, String book_mongoId) {
        int count = -1;

        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format(
                "select count from userDb.user_book_count_caches where " +
                        "uid = ? and bkid = ? and rank = %d and created >= %d",
                0, 0);
        Cursor sqlResult = m_db.rawQuery(sqlStr, new String[]{user_mongoId, book_mongoId});
        if(sqlResult.moveToFirst()) {
            count = sqlResult.getInt(0);
        }
        sqlResult.close();

        return count;
    }

    // Maps each rank to its cached count for entries created at or after lastTime.
    public Map<Integer, Integer> bookRankCount(int userId, String book_mongoId, long lastTime) {
        Map<Integer, Integer> results = new HashMap<Integer, Integer>();
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format(
                "select rank, count from userDb.user_book_count_caches where " +
                        "uid = ? and bkid = ? and created >= %d",
                 lastTime);
        Cursor sqlResult = m_db.rawQuery(sqlStr, new String[]{user_mongoId, book_mongoId});
        // When several rows share a rank, the one read last wins in the map. When no rows match,
        // the map comes back empty.
        if(sqlResult.moveToFirst()) {
            do {
                results.put(sqlResult.getInt(0), sqlResult.getInt(1));
            } while(sqlResult.moveToNext());
        }
        sqlResult.close();

        return results;
    }

    /**
     * Upserts one row per map entry, and every row gets the same created stamp. The returned flag
     * is never set to anything but true, so a database error surfaces from execSQL rather than as
     * false.
     */
    public boolean saveBookRankCount(int userId, String book_mongoId, Map<Integer, Integer> rankCounts, long lastTime) {
        boolean result = true;
        String user_mongoId = id2MongoId(userId, "users");

        long now = adjustedNowUtc();
        // The stamp is the later of the clock and lastTime, so a later bookRankCount with the same
        // lastTime still sees these rows. With lastTime 5000 and a clock reading 4000, the rows
        // get created 5000 and pass created >= 5000.
        if (lastTime > now) {
            now = lastTime;
        }

        String sqlStr;
        String tableName = "userDb.user_book_count_caches";

        for (Iterator<Map.Entry<Integer, Integer>> it = rankCounts.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Integer> entry = it.next();
            Integer rank = entry.getKey();
            Integer count = entry.getValue();

            String condition = String.format("uid=? and bkid=? and rank=%d", rank);
            sqlStr = String.format("select id from %s where %s", tableName, condition);
            
            int id;
            Object[] bindArgs;
            // Looks up an existing row for this user, book and rank. Whether it finds one decides
            // between update and insert.
            Cursor sqlResult = m_db.rawQuery(sqlStr, new String[]{user_mongoId, book_mongoId});

            if(sqlResult.moveToFirst()) {
                id = sqlResult.getInt(0);
                sqlStr = String.format("update %s set count=%d , created=%d where id =%d",
                        tableName, count, now, id);
                // Every value of the update is formatted into the SQL, so it binds nothing.
                bindArgs = new Object[0];
            }
            else {
                // A new row takes its id from lastId on this table, and only uid and bkid are
                // bound.
                id = lastId(tableName);
                sqlStr = String.format(
                        "insert into %s (id, uid, bkid, rank, count, created) select %d as id, "
                                + "? as uid, ? as bkid, %d as rank, %d as count, %d as created",
                        tableName, id, rank, count, now );
                bindArgs = new Object[]{user_mongoId, book_mongoId};
            }

            // The lookup cursor is closed before the chosen write runs.
            sqlResult.close();

            m_db.execSQL(sqlStr, bindArgs);
        }

        return result;
    }
    
    public void clearCount(int userId) {
    	String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = "delete from userDb.user_book_count_caches where uid = ?";
        m_db.execSQL(sqlStr, new Object[]{user_mongoId});
    }

    /**
     * bookId is matched against bkid directly, the same column the other methods fill from
     * book_mongoId.
     */
    public void clearCount(int userId, String bookId) {
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = "delete from userDb.user_book_count_caches where uid = ? and bkid=?";
        m_db.execSQL(sqlStr, new Object[]{user_mongoId, bookId});
    }
}
