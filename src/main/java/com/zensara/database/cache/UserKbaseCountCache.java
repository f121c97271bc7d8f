/*
 * Caches per-user, per-kbase counts keyed by rank in the user_krecord_count_caches table, and each
 * row carries a created time. Every method maps the integer user id to a mongo id with id2MongoId
 * and binds it as uid, while the kbase id is formatted into the SQL as kbiid. saveKbaseRankCount
 * upserts one row per rank, and kbaseRankCount reads the rows created since a given time. The two
 * sum methods total counts over rank ranges, and isCacheEmpty tells whether any row exists for a
 * kbase. The clearCount overloads delete rows for a whole user or for one kbase.
 */
package com.zensara.database.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserKbaseCountCache extends DataTable {

    /**
     * Map keyed by kbase id. The clearCount overloads empty it, or drop one kbase's entry,
     * alongside the rows they delete.
     */
    private Map<Integer, Integer> m_checkedMap = new HashMap<Integer, Integer>();

    public UserKbaseCountCache(SQLiteDatabase db) {
        super(db, "userDb.user_krecord_count_caches");
    }

    // Maps each rank to its cached count for entries created at or after lastTime.
    public Map<Integer, Integer> kbaseRankCount(int userId, int kbaseId, long lastTime) {
        String user_mongoId = id2MongoId(userId, "users");

        Map<Integer, Integer> results = new HashMap<Integer, Integer>();
        String sql = String.format("select rank, count from userDb.user_krecord_count_caches where " +
                "uid = ? and kbiid = %d and created >= %d", kbaseId, lastTime);
        Cursor cursor = m_db.rawQuery(sql, new String[]{user_mongoId});

        // A rank repeated across rows keeps the last count read. With no matching rows the map is
        // empty.
        if(cursor.moveToFirst()) {
            do {
                int rank = cursor.getInt(0);
                int count = cursor.getInt(1);
                
                results.put(rank, count);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        return results;
    }

    /**
     * Upserts one row per rank entry, all stamped with the current adjusted UTC time. Unlike the
     * book cache, there is no lastTime floor here, and the returned flag stays true.
     */
    public boolean saveKbaseRankCount(int userId, int kbaseId, Map<Integer, Integer> rankCounts) {
        boolean result = true;
        String user_mongoId = id2MongoId(userId, "users");

        long now = adjustedNowUtc();

        String sqlStr;
        String tableName = "userDb.user_krecord_count_caches";

        for (Iterator<Map.Entry<Integer, Integer>> it = rankCounts.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Integer> entry = it.next();
            Integer rank = entry.getKey();
            Integer count = entry.getValue();

            String condition = String.format("uid=? and kbiid=%d and rank=%d",
                    kbaseId, rank);
            sqlStr = String.format("select id from %s where %s", tableName, condition);

            int id;
            Object[] bindArgs;
            // If a row exists for this user, kbase and rank, its count and created are updated in
            // place. Otherwise a row is inserted with an id from lastId, and only uid is bound.
            Cursor sqlResult = m_db.rawQuery(sqlStr, new String[]{user_mongoId});

            if(sqlResult.moveToFirst()) {
                id = sqlResult.getInt(0);
                sqlStr = String.format("update %s set count=%d, created=%d where id = %d",
                        tableName, count, now, id);
                bindArgs = new Object[0];
            }
            else {
                id = lastId(tableName);
                sqlStr = String.format(
                        "insert into %s (id, uid, kbiid, rank, count, created) "
                        + "select %d  as id, ? as uid, %d as kbiid, %d as rank, %d as count, %d as created",
                        tableName, id, kbaseId, rank, count, now);
                bindArgs = new Object[]{user_mongoId};
            }

            // The lookup cursor is closed before execSQL runs the chosen statement.
            sqlResult.close();
            m_db.execSQL(sqlStr, bindArgs);
        }
        
        return result;
    }

    /**
     * Totals the counts over every rank above zero. With ranks 1, 2 and 3 holding 3, 4 and 5, this
     * returns 12.
     */
    public int getKbaseStudyCount(int userId, int kbaseId) {
        int studyCnt = 0;
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("select sum(count) as cnt from userDb.user_krecord_count_caches where " +
                "uid =? and kbiid =%d and rank > 0", kbaseId);
        Cursor cursor = m_db.rawQuery(sqlStr, new String[]{user_mongoId});
        if (cursor.moveToFirst()) {
            studyCnt = cursor.getInt(0);
        }
        cursor.close();
        return studyCnt;
    }

    /**
     * Totals ranks 1 and 2 only. For the same rows as above, holding 3, 4 and 5, that gives 7.
     */
    public int getKbaseFinishedCount(int userId, int kbaseId) {
        int finishedCnt = 0;
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("select sum(count) as cnt from userDb.user_krecord_count_caches where " +
                "uid =? and kbiid =%d and (rank = 1 or rank = 2)",
                kbaseId);
        Cursor cursor = m_db.rawQuery(sqlStr, new String[]{user_mongoId});
        if (cursor.moveToFirst()) {
            finishedCnt = cursor.getInt(0);
        }
        cursor.close();
        return finishedCnt;
    }
    
    public void clearCount(int userId) {
    	m_checkedMap.clear();
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = "delete from userDb.user_krecord_count_caches where uid = ?";
        m_db.execSQL(sqlStr, new Object[]{user_mongoId});
    }

    public void clearCount(int userId, int kbaseId) {
        m_checkedMap.remove(kbaseId);
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("delete from userDb.user_krecord_count_caches where uid = ? and kbiid=%d",
                kbaseId);
        m_db.execSQL(sqlStr, new Object[]{user_mongoId});
    }

    /**
     * Returns true only when count(*) reads zero for this user and kbase. Any existing row makes
     * it false, whatever its created time.
     */
    public boolean isCacheEmpty(int userId, int kbaseId) {
        boolean resultVal = false;

        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("select count(*) from userDb.user_krecord_count_caches where " +
                "uid = ? and kbiid =%d", kbaseId);
        Cursor cursor = m_db.rawQuery(sqlStr, new String[]{user_mongoId});
        if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
            resultVal = true;
        }

        cursor.close();
        return resultVal;
    }
}
