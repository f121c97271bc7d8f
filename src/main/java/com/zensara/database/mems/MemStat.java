/*
 * Keeps per-user study statistics in ten SQLite tables under the userDb schema: one per period
 * (all-time, hourly, daily, weekly, monthly), each in an overall and a per-kbase variant, chosen
 * by tablePrefix. Local study results enter through saveMemstats, which turns one memorize event
 * into count and time deltas and adds them to each period's bucket row, marking it unsynced.
 * dataForSync reads unsynced rows out for upload, while update merges server rows back in after
 * discarding unsynced local rows, and importData replaces a table wholesale. createdTimeFromTs
 * maps a seconds timestamp to the start of its period, the ts0 key that bucket lookups and the
 * chart query getStudyInfoByTime depend on.
 */
package com.zensara.database.mems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

public class MemStat extends DataTable {
    /**
     * Number of periods; tablePrefix accepts only period values 0 through 4, below this count.
     */
    public static final int MEM_STATES_NUM = 5;
	public static final int STAT_ALL = 0;
	public static final int STAT_HOURLY = 1;
	public static final int STAT_DAILY = 2;
	public static final int STAT_WEEKLY = 3;
	public static final int STAT_MONTHLY = 4;
	public static final int HARDRANK_MINOR_LEVEL_COUNT = 5;
	/**
	 * Indexed by the STAT_ constants; tablePrefix joins an entry with memstats or kbasememstats,
	 * so STAT_DAILY with a kbase gives userDb.dailykbasememstats.
	 */
	static String[] table_prefix = {"all", "hourly", "daily", "weekly", "monthly"};
	
	public MemStat (SQLiteDatabase db) {
		// The base table is the overall all-time table; the methods below name their tables
		// through tablePrefix or literal names instead.
		super(db, "userDb." + table_prefix[0] + "memstats");
	}
	/**
	 * Empties both variants of every period, ten tables in all.
	 */
	public void removeAllForTest () {
		for (int i = 0; i <= 4; i++) {
			 for (int j = 0; j < 2; j++) { 
				String tableName = tablePrefix(i, j == 0);
			    final String sqlStr = String.format("delete from " + tableName); 
			    m_db.execSQL(sqlStr); 
			}
		}
	}
	/**
	 * Selects the user's rows whose sync flag is not 1, such as rows updateStatRecord marks with
	 * sync = 0, and hands the query to the inherited dataForSync. Per-kbase tables add kbiid and
	 * only the all-time table carries ts, matching the columns updateStatRecord writes.
	 */
	public String dataForSync(int userId, int period, boolean isKbase) {
		String tableName = tablePrefix(period, isKbase); 
		String user_mongoId = id2MongoId(userId, "users");
		String fieldsStr = "_id, uid, ts0, time, score, new, rvw, fin, offset_time, offset_score, offset_new, offset_rvw, offset_fin";
		if (isKbase)
			fieldsStr = fieldsStr + ", kbiid";
		
		if (period == 0) {
			fieldsStr = fieldsStr + ", ts";
		}
		final String sqlStr = String.format("select %s from %s where uid = '%s' and (sync != 1)", fieldsStr, tableName, user_mongoId);
	
		return dataForSync(sqlStr);
	}
	
	/**
	 * Finds the column of the server id within the field list so update can read each row's _id.
	 */
	private int getMongoIdIndex (String[] fieldNames) {
		int mongoIdIndex = 0;
		for (int i = 0; i < fieldNames.length; i++)
		{
			if (fieldNames[i].equals("_id"))
			{
				mongoIdIndex = i;
				break;
			}
			
		}
		if (mongoIdIndex == fieldNames.length)
			mongoIdIndex = -1;
		
		return mongoIdIndex;
	}
 
	/**
	 * Merges server rows, given as newline-separated lines of comma-separated values in fieldNames
	 * order, into one period table. Each incoming row updates the row with the same _id or is
	 * inserted, with every offset reset to 0 and sync set to 1, so merged rows are not selected
	 * for upload until changed locally again.
	 */
	public int update (int period, String[] fieldNames, String content, boolean isKbase) {
		int result = 0;
		String tableName = tablePrefix(period, isKbase);
		// Local rows with sync = 0 are dropped first so server totals replace them instead of
		// being added on top.
		removeLocalMemStats (tableName);
		int _idIndex = getMongoIdIndex(fieldNames);
		String[] rows = content.split("\n");
		final StringBuilder mongoIds = new StringBuilder(rows.length * 27+64/*max string length*/);
		// One IN query finds which incoming ids already exist, instead of a lookup per row.
		mongoIds.append(String.format("select _id from %s where _id in(", tableName));
		int i;
		for (i = 0; i < rows.length; i++) {
			String[] row = rows[i].split(",");
			// quotes are doubled so the id stays a single SQL literal
			String mongoId = row[_idIndex].replace("'", "''");
			if (i == 0)
				mongoIds.append("'").append(mongoId).append("'");
			else 
				mongoIds.append(",'").append(mongoId).append("'");
		}
		mongoIds.append(")");

		Cursor sqlResult = m_db.rawQuery(mongoIds.toString(), null);

		Set<String> existIds = new HashSet<String>();
		if (sqlResult.moveToFirst()) {
			do {
				String key = sqlResult.getString(0);
				existIds.add(key);
			} while (sqlResult.moveToNext());
		}
		sqlResult.close();
		
		// New rows take ids counting up from this value, since the insert binds lastId before
		// incrementing it: if it returns 40, the first new row gets 40 and the next 41.
		int lastId = lastId(tableName);

		// The five offset columns and sync are bound after the server fields in both statements.
		List<String> extraValues = new ArrayList<String>();
		extraValues.add("offset_time");
		extraValues.add("offset_score");
		extraValues.add("offset_new");
		extraValues.add("offset_rvw");
		extraValues.add("offset_fin");
		extraValues.add("sync");
		SQLiteStatement updateStatement = createUpdateStatement(tableName, fieldNames, extraValues);
		SQLiteStatement insertStatement = createInsertStatement(tableName, fieldNames, extraValues);
		// All writes share one transaction; if any throws, the exception is printed and
		// endTransaction runs without success, so SQLite rolls the whole merge back.
		m_db.beginTransaction();

		try {
			for (i = 0; i < rows.length; i++) {
				String[] row = rows[i].split(",");
				String mongoId = row[_idIndex];
				if (existIds.contains(mongoId)) {
					updateStatement.clearBindings();
					int j = 0;
					for (j = 0; j < fieldNames.length; j++) {
						// Rows shorter than the field list bind empty strings for the missing
						// trailing columns.
						updateStatement.bindString(j + 1,  j < row.length ? row[j] : "");	
					}
					// Binding order is fields, five zero offsets, sync, then the _id for the where
					// clause; with 3 fields the offsets go to 4 through 8, sync to 9 and the id to
					// 10.
					for (int k = 0; k < 5; k++) {
						updateStatement.bindLong(j + 1, 0);
						j++;
					}
					updateStatement.bindString(j + 1, "1");
					updateStatement.bindString(j + 1 + 1, mongoId);
					updateStatement.execute();
				}else {
					insertStatement.clearBindings();
					lastId++;
					// Position 1 is the local id, so fields start at 2; with 3 fields the offsets
					// take 5 through 9 and sync 10.
					insertStatement.bindLong(1, lastId - 1);
					int j = 0;
					for (j = 0; j < fieldNames.length; j++) {
						insertStatement.bindString(j + 2,  j < row.length ? row[j] : "");
					}
					for (int k = 1; k <= 5; k++) {
						insertStatement.bindLong(j + 2, 0);
						j++;
					}
					insertStatement.bindString(j + 2, "1");
					insertStatement.executeInsert();
				}
			}
			updateStatement.close(); 
			insertStatement.close(); 
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_db.endTransaction();
		
		
		return result;
	}
	/**
	 * Replaces a period table with the given rows in one transaction: the table is emptied and
	 * each line inserted. A line whose value count differs from fieldNames stops the loop, but the
	 * transaction still commits, keeping the lines before it. An exception skips
	 * setTransactionSuccessful, so the finally block rolls back, the delete included.
	 */
	public int importData (int period, String[] fieldNames, String content, boolean isKbase) {
		int result = 0;
		// Loaded once so kbiid values can be mapped from server ids to local kbase ids.
		List<Kbase> kbases = Database.instance().Kbases().allKbases();
		String tableName = tablePrefix(period, isKbase);
		String[] rows = content.split("\n");
		m_db.beginTransaction();
		try {

			final String sqlStr = String.format("delete from %s ", tableName); 
		    m_db.execSQL(sqlStr); 
		
		SQLiteStatement insertStatement = createInsertStatement(tableName, fieldNames, null); 
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i].split(",");
			if (fieldNames.length != row.length)
			{
				Log.v("test", "error");
				break;
			}
			insertStatement.clearBindings();
			
			for (int j = 0; j < fieldNames.length; j++) {
				// The kbiid column arrives as a kbase's server id and is stored as the local id;
				// an id with no matching kbase becomes an empty string.
				if (fieldNames[j].equals("kbiid"))
				{
					String kbiid = "";
					for (int m = 0; m < kbases.size(); m++) {
						if (kbases.get(m).mongoId.equals(row[j]))
						{
							kbiid = "" + kbases.get(m).id;
							break;
						}
					} 
					row[j] = kbiid;
				}
				else if (j < row.length && row[j].equals("&"))
					row[j] = "";
				insertStatement.bindString(j + 1,  j < row.length ? row[j] : "");
			}
			insertStatement.executeInsert();
		}
		insertStatement.close(); 
		m_db.setTransactionSuccessful();
		
		} finally {
		m_db.endTransaction();
		}
		return result;
	}
	public int update (int period, JsonNode rows, boolean isKbase) {
		return 0;
	}
	/**
	 * Drops rows written locally and not yet merged, which updateStatRecord marks with sync = 0.
	 */
	private void removeLocalMemStats(String tableName) {

		final String sqlStr = String.format("delete from %s where sync = 0", tableName); 
	    m_db.execSQL(sqlStr); 

	}
	
	/**
	 * Reads one kbase's counters for the period bucket containing time; with no matching row, the
	 * new item is returned as constructed.
	 */
	MemStatItem periodKbaseStudyAttributes(String userId, int period, long time, int kbaseId) {

		MemStatItem rtv = new MemStatItem();
		String tableName =  tablePrefix(period, true);
		final String sqlStr = String.format("select time, score, new, rvw, fin from %s where uid='%s' and kbiid=%d and ts0=%d",  
				tableName, userId, kbaseId, createdTimeFromTs(period, time));
		Cursor cursor = m_db.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
            rtv.time = cursor.getInt(0);
            
            rtv.score = cursor.getInt(1);

            rtv.new_count = cursor.getInt(2);

            rtv.review_count = cursor.getInt(3);

            rtv.finish_count = cursor.getInt(4);
        }
        cursor.close();
		return rtv;
	}
	
	/**
	 * Fills the four lists with one value per time slot for a chart of a kbase's study, starting
	 * at the returned beginTime in seconds. cTimeType picks the range and slot size: 0 today by
	 * hour, 1 the last 48 hours by hour, 2 this week by day, 3 this month by day, 4 the last 26
	 * weeks by week, 5 and 6 the last 12 or 24 months by month. Slots without a row hold 0.
	 */
	public long getStudyInfoByTime (int kbaseId, int totalCount, int cTimeType, List<Double> learnValues, List<Double> reviewValues, 
			List<Double> finishedValues, List<Double> timeValues) {
		long beginTime = DataTable.nowUtc();
		int sType = 1;
		int step = -1;
		int year = 0;
		int month = 0;
		// Counts the current slot too, so elapsed whole steps plus 1 give the number of slots to
		// pad up to.
		int realCount = 1;
		switch (cTimeType)
		{
			case 0:
				Calendar cal = Calendar.getInstance(); 
				int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
				long todayZeroTime = createdTimeFromTs(STAT_DAILY, beginTime);
				// The daily bucket is the local date as UTC midnight; subtracting the zone offset
				// gives local midnight, e.g. an offset of 28800000 ms moves it back 28800 s.
				beginTime = todayZeroTime - zoneOffset/1000;

				sType = STAT_HOURLY;
				step = 3600;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
			case 1:
				// 169200 s is 47 hours, so with the current hour included the range covers 48
				// hourly slots: realCount = 1 + 47 = 48.
				beginTime = createdTimeFromTs(MemStat.STAT_HOURLY, beginTime)-169200;
				sType = STAT_HOURLY;
				step = 3600;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
			case 2:
				beginTime = createdTimeFromTs(MemStat.STAT_WEEKLY, beginTime);
				sType = STAT_DAILY;
				step = 3600*24;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
			case 3:
				beginTime = createdTimeFromTs(STAT_MONTHLY, beginTime);
				sType = STAT_DAILY;
				step = 3600*24;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
			case 4:
				beginTime = createdTimeFromTs(MemStat.STAT_WEEKLY, beginTime);
				// Moves back 25 weeks from this week's start, giving 26 weekly slots.
				beginTime = beginTime - 86400*(7*25);
				sType = STAT_WEEKLY;
				step = 86400*7;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
			case 5:
			case 6:
				createdTimeFromTs(MemStat.STAT_MONTHLY, beginTime);

				cal = Calendar.getInstance(); 
				// Starts 11 or 23 months back so the current month makes 12 or 24 slots.
				cal.add(Calendar.MONTH, -1*(5 == cTimeType ? 11 :23));
				beginTime = cal.getTimeInMillis()/1000;
				beginTime = createdTimeFromTs(MemStat.STAT_MONTHLY, beginTime);
				// Year and month of the start let monthly rows be placed by calendar month, since
				// months differ in length and step stays -1.
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				sType = STAT_MONTHLY;
				realCount += (int)((DataTable.nowUtc() - beginTime)/step);
				break;
		}
		
		String tableName =  tablePrefix(sType, true);
		final String sqlStr = String.format("select ts0, time, new, rvw,fin from %s where kbiid=%d and ts0>=%d order by ts0", tableName, kbaseId, beginTime); 
		Cursor cursor = m_db.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
        	do {
        		long created = cursor.getInt(0);
        		int pos;
        		// Fixed-length slots: a row at beginTime + 3 * 3600 with hourly steps goes to slot
        		// 3.
        		if (step != -1)
        			pos = (int)((created-beginTime)/step);
        		else
        		{
        			Calendar c = Calendar.getInstance(); 
					c.setTimeInMillis(1000*created);  
					int current_year = c.get(Calendar.YEAR);
					int current_month = c.get(Calendar.MONTH);
					
        			// Month distance from the start, e.g. from month 10 of one year to month 2 of
        			// the next: 12 + 2 - 10 = 4.
        			pos = (current_year - year)*12 + current_month - month;
        		}
        		// Rows come ordered by ts0, so once one falls past totalCount slots the rest do
        		// too.
        		if (pos >= totalCount)
        			break;
        		// Pads skipped slots with zeros so each list index equals its slot number before
        		// the row's values are appended.
        		while (pos > timeValues.size())
        		{
        			timeValues.add((double) 0);
        			learnValues.add((double) 0);
        			reviewValues.add((double) 0);
        			finishedValues.add((double) 0);
        		}
        		Log.v("test", "time="+ cursor.getDouble(1) + ", learn="+ cursor.getDouble(2) + ", review=" + cursor.getDouble(3) +",finished="+cursor.getDouble(4));
				timeValues.add(cursor.getDouble(1));
				learnValues.add(cursor.getDouble(2));
				reviewValues.add(cursor.getDouble(3));
				finishedValues.add(cursor.getDouble(4));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Caps the padding target at totalCount so trailing empty slots up to now are filled
        // without going past it.
        if (realCount > totalCount)
        {
        	Log.v("test", "error");
        	realCount = totalCount;
        }
        if (timeValues.size() < realCount)
        {
        	while (realCount > timeValues.size())
        	{
        		timeValues.add((double) 0);
        		learnValues.add((double) 0);
        		reviewValues.add((double) 0);
        		finishedValues.add((double) 0);
        	}
        	return beginTime;
        }
		return beginTime;
	}
	
	/**
	 * Maps a time in seconds to the start of its period bucket, the ts0 value rows are keyed by.
	 * Hourly floors to a multiple of 3600, e.g. 7265 becomes 7200; daily, weekly and monthly take
	 * the local calendar date and return midnight of that day, of the week start or of the first
	 * of the month as a UTC time; any other type, STAT_ALL included, returns the time unchanged.
	 */
	long createdTimeFromTs(int statType, long _time) {
		long rtv = 0;
		if (statType == STAT_HOURLY) {
			rtv = 3600*(_time/3600);
		} else if (statType == STAT_DAILY) {
			Date dt = new Date(_time*1000);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dt);
			rtv = Date.UTC(calendar.get(Calendar.YEAR)-1900, calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0)/1000;
		} else if (statType == STAT_WEEKLY) {
			Date dt = new Date(_time*1000);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dt);
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK is 1 on Sunday, so day + 1 - weekDay is that week's Sunday; Date.UTC
			// rolls a day below 1 into the previous month.
			rtv = Date.UTC(calendar.get(Calendar.YEAR)-1900, calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH) + 1 - weekDay,  0, 0, 0)/1000;
		} else if (statType == STAT_MONTHLY) {
			Date dt = new Date(_time*1000);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dt);
			rtv = Date.UTC(calendar.get(Calendar.YEAR)-1900, calendar.get(Calendar.MONTH),
					1, 0, 0, 0)/1000;
		} else {
			rtv = _time;
		}
		
		return rtv;
	}
	/**
	 * Reads the stored time of the overall bucket containing time for the period, or 0 when no
	 * such row exists.
	 */
	public int userPeriodStudyTime(int userId, int period, long time) {
		int res = 0;
		String tableName = tablePrefix(period, false);
		final String sqlStr = String.format("select time from %s where ts0 = %d limit 0, 1", tableName, createdTimeFromTs(period, time)); 
		Cursor cursor = m_db.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
            do { 
                res = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
		return res;
	}
	
	/**
	 * Returns the time of the first row in the all-time table, or 0 when it is empty.
	 */
	public int totalStudyTime (int userId) {
		int result = 0;
        final String sqlStr = String.format("select time from allmemstats");
        Cursor sqlResult = m_db.rawQuery(sqlStr, null);
        if (sqlResult.moveToFirst()) {
        	result = sqlResult.getInt(0);
        }
        sqlResult.close();
		
		return result;
	}
	
	/**
	 * Returns an empty name for a period outside 0 to 4.
	 */
	private String tablePrefix(int prefix, boolean isKbase) {
		String table = "";
		if (prefix >= 0 && prefix < MEM_STATES_NUM)
		{
			table = "userDb." + table_prefix[prefix] + (isKbase ? "kbasememstats" : "memstats");
		}
		
		return table;
	}
 
	/**
	 * Records one memorize event in all five periods: for each it builds the event's own deltas
	 * for the bucket containing the item's ts and adds them to that bucket's kbase row and overall
	 * row. The finish threshold is the first value of levelRange(kbase, 4).
	 */
	public void saveMemstats(int userId,
							 MemOrizeItem memOrizeItem,
							 Kbase kbase)
	{
		List<Map<Pair<Integer,Integer>,MemStatItem>> memstats = new ArrayList<Map<Pair<Integer,Integer>,MemStatItem>>();
		final String userMongoId = id2MongoId(userId, "users");
		final int number = 5;
		for(int i = 0; i < number; i++)
		{
			// Each period gets a new map, so the item found below is always new and holds only
			// this event's deltas.
			memstats.add(new HashMap<Pair<Integer,Integer>,MemStatItem>());
			Map<Pair<Integer,Integer>,MemStatItem> statMap = memstats.get(i);
			//calculate: 1)new_count, 2)review_count, 3)finish_count, 4)time
			final int ts = (int) createdTimeFromTs(i, memOrizeItem.ts);
			final Pair<Integer,Integer> key = Pair.create(ts, memOrizeItem.kbaseId);
			if (!statMap.containsKey(key))
				statMap.put(key, new MemStatItem());
			MemStatItem sa = statMap.get(key); 
			Pair<Integer,Integer> levelPair = Database.instance().Kbases().levelRange(kbase,4);
			// A first-time learn counts as new, and also as finished if it lands at or above the
			// finish threshold at once.
			if (memOrizeItem.last_level == 0 && memOrizeItem.level > 0)
			{
				sa.new_count ++;
				if(memOrizeItem.level >= levelPair.first)
					sa.finish_count++;
			} else {	

				// Otherwise a review needs a previous level and a new level from 1 to 15, and
				// finish counts only when the level crosses the threshold from below.
				if (memOrizeItem.last_level != 0 && memOrizeItem.level > 0 && memOrizeItem.level <= 15)
					sa.review_count ++;
				if (memOrizeItem.level >= levelPair.first && memOrizeItem.last_level < levelPair.first)
					sa.finish_count++;
			}
			sa.time += memOrizeItem.elapsed_time;
			// Score is time plus the counts weighted by the kbase, e.g. time 30 with one new item
			// and new_weight 10 gives 40.
			sa.score = sa.time + sa.new_count*kbase.new_weight 
					 + sa.review_count*kbase.review_weight 
					 + sa.finish_count*kbase.finish_weight;
			statMap.put(key, sa);
			//update records
			if (key.second > 0) {
				//kbase record, kbaseId>0
				updateStatRecord(userMongoId, i, key.first, key.second, sa);
			}
			//overall record, kbaseId=0
			updateStatRecord(userMongoId, i, key.first, 0, sa);
		}
	}
	
	/**
	 * Adds a delta to the row identified by user, kbase for kbase tables, and bucket start except
	 * in the all-time table, which keys on user and kbase alone. Totals and offset columns both
	 * grow by the delta and sync becomes 0, so dataForSync picks the row up; a missing row is
	 * inserted with totals and offsets both equal to the delta and a new server id.
	 */
	private void updateStatRecord(String userId, 
			int stat, int created, int kbaseId, MemStatItem statInfo) {
		String tableName = tablePrefix(stat, kbaseId > 0);
		String sqlStr;
		sqlStr = String.format("select id from %s where uid = '%s'", tableName, userId);
		if(kbaseId>0) {
			sqlStr += String.format(" and kbiid = %d", kbaseId);
		}
		if(stat!=STAT_ALL) {
			sqlStr += String.format(" and ts0 = %d", created);
		}
		Cursor sqlResult = m_db.rawQuery(sqlStr, null);
		if(sqlResult.moveToFirst()) {
			int id = sqlResult.getInt(0);
			String setStr;
			setStr = String.format("time = time + %d, offset_time = offset_time + %d",
					statInfo.time, statInfo.time);
			setStr += String.format(", new = new + %d, offset_new = offset_new + %d",
					statInfo.new_count, statInfo.new_count);
			setStr += String.format(", rvw = rvw + %d, offset_rvw = offset_rvw + %d",
					statInfo.review_count, statInfo.review_count);
			setStr += String.format(", fin = fin + %d, offset_fin = offset_fin + %d",
					statInfo.finish_count, statInfo.finish_count);
			setStr += String.format(", score = score + %d, offset_score = offset_score + %d",
					statInfo.score, statInfo.score);
			// Only all-time rows carry a ts column, set to the adjusted current time.
			if (STAT_ALL == stat)
				setStr += String.format(", ts = %d", adjustedNowUtc());
			sqlStr = String.format("update %s set %s, sync = 0 where id = %s", tableName, setStr, id);
		} else {
			// The inserted row takes the value lastId returns as its local id.
			int id = lastId(tableName);
			String columnStr = "id, _id, uid, ts0, time, score, new, rvw, fin, offset_time, offset_score, offset_new, offset_rvw, offset_fin";
			String selectStr = String.format("%d, '%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d",
					id,newMongoId(),userId,created,
					statInfo.time,statInfo.score,statInfo.new_count,statInfo.review_count,statInfo.finish_count,
					statInfo.time,statInfo.score,statInfo.new_count,statInfo.review_count,statInfo.finish_count);
			if(kbaseId>0) {
				columnStr += ", kbiid";
				selectStr += String.format(", %d", kbaseId);
			}
			if (STAT_ALL == stat) {
				columnStr += ", ts";
				selectStr += String.format(", %d", adjustedNowUtc());
			}
			sqlStr = String.format("insert into %s (%s) values(%s)",
					tableName, columnStr, selectStr);
		}
		sqlResult.close();
		m_db.execSQL(sqlStr);
	}
	
	/**
	 * Returns the score of the first row of the all-time table, or 0 when it is empty.
	 */
	public int score(int userId) {
		int score = 0;
        final String sqlStr = String.format("select score from userDb.allmemstats");
        Cursor sqlResult = m_db.rawQuery(sqlStr, null);
        if (sqlResult.moveToFirst()) {
        	score = sqlResult.getInt(0);
        }
        sqlResult.close();
		return score;
	}

	/**
	 * Lists each positive kbiid of the all-time kbase table once, in the order first seen.
	 */
	public List<Integer> kbaseIds(int userId) {
		List<Integer> kbaseIds = new ArrayList<Integer>();
		final String sqlStr = String.format("select kbiid from userDb.allkbasememstats");
		Cursor cursor = m_db.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
            do { 
                final int kbaseId = cursor.getInt(0);
                if (kbaseId > 0 && !kbaseIds.contains(kbaseId))
                	kbaseIds.add(kbaseId);
            } while (cursor.moveToNext());
        }
        cursor.close();
		return kbaseIds;
	}
	
	/**
	 * Makes sure the all-time kbase table has a row for this kbase, inserting one with zero time
	 * and score, an empty _id, and ts0 and ts set to now; an existing row is left as it is.
	 */
	public void learn(int userId, int kbaseId) {
		final String userMongoId = id2MongoId(userId, "users");
        final String sqlStr = String.format("SELECT id FROM userDb.allkbasememstats where kbiid = %d", kbaseId);
        Cursor cursor = m_db.rawQuery(sqlStr, null);
        if (!cursor.moveToFirst())
        {
        	cursor.close();
        	int id = lastId("userDb.allkbasememstats");
        	String columnStr = "id, _id, uid, kbiid, time, score, ts0, ts";
        	long ts = adjustedNowUtc();
    	    String selectStr = String.format("%d, '%s', '%s', %d, 0, 0, %d, %d",
    		id,"", userMongoId, kbaseId,ts,ts);
        	
    	    final String sqlStr2 = String.format("insert into userDb.allkbasememstats (%s) values(%s)", columnStr, selectStr);
        	m_db.execSQL(sqlStr2);
        }else
        	cursor.close();
	}
}
