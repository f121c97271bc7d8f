/*
 * Manages the notebook table of saved krecords as soft-deleted rows that carry a sync flag.
 * addNote and removeNote write rows, the count and query methods read live rows (del = 0), and
 * update replaces unsynced local rows with pulled server data. Study queries LEFT JOIN each row's
 * ref_id to userDb.mems so filters and orders from Krecords can use Mem columns. Every id list
 * passes through getNoteKrecordIdsBySql, which tags each id with where its content is found. Local
 * writes set sync to 0, pulled rows set it to 1, and dataForSync sends the rows that are not 1.
 */
package com.zensara.database.krecord;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * 生词本
 *
 */
public class NoteKrecords extends DataTable
{
	public NoteKrecords(SQLiteDatabase db)
	{
	    // Queries name both notebookDb and userDb by schema, so the connection must have both
	    // attached.
	    super(db,"notebookDb.krecords");
	    // A null database is only logged here, not rejected.
	    if(db == null) {
	    	Log.v("test", "error");
	    }
	}
	
	public boolean isNoted(String krecordMongoId) 
	{
		StringBuilder sql = new StringBuilder();
		// Only a row that is not soft-deleted counts, so a removed note gives false.
		sql.append(String.format("select id from %s where link_id = ? and del = 0", m_tableName));
		Cursor cursor = m_db.rawQuery(sql.toString(), new String[] { String.valueOf(krecordMongoId) });
		boolean r = cursor.moveToFirst();
		cursor.close();
		return r;
	}
	
	public boolean addNote(Krecord krecord, int kbaseId, boolean overwrite) 
	{
		boolean r = false;
		try 
		{
			// With overwrite, the oldest soft-deleted row must be purged first; if none exists,
			// the insert is skipped and false is returned.
			if (overwrite && !deleteNoUsed()) 
			{
				return r;
			}
			
			// Soft-deletes any live note for the same krecord first, so adding it again leaves one
			// live row for that mongoId.
			removeNote(krecord.mongoId);
			int id = lastId();
			// The krecord mongoId fills both _id and link_id. Numbers are formatted into the SQL
			// and strings are bound as parameters; sync = 0 marks the row for the next
			// dataForSync.
			String sql = String.format("insert into %s(id, _id, ref_id, link_id, kbiid, ts, del, sync, link_bkid) values(%d, ?, ?, ?, %d, %d, 0, 0, ?)", m_tableName, id, kbaseId, adjustedNowUtc()); 
			m_db.execSQL(sql, new Object[] { String.valueOf(krecord.mongoId), String.valueOf(krecord.refId), String.valueOf(krecord.mongoId), String.valueOf(krecord.book_mongoId) });
			r = true;
		} 
		catch(SQLException e) 
		{
			
		}
		// False means either the overwrite purge found nothing or the insert threw an
		// SQLException.
		return r;
	}
	
	public boolean removeNote(String krecordMongoId) 
	{
		boolean r =true;
		// Soft delete: the row stays with del = 1 and sync = 0, so dataForSync pushes the
		// deletion. Matching nothing is not an error and still returns true.
		String sql = String.format("update %s set del = 1, sync = 0 where link_id = ? and del = 0", m_tableName);
		m_db.execSQL(sql, new Object[] { String.valueOf(krecordMongoId) });
		return r;
	}
	
	public int total(boolean includeDel) 
	{
		int result = 0;
		String sqlQuery = null;
		if(!includeDel) {
			sqlQuery = String.format("select count(*) from %s where del = 0", m_tableName);
		} else {
			sqlQuery = String.format("select count(*) from %s", m_tableName);
		}
		Cursor cursor = m_db.rawQuery(sqlQuery.toString(), null);
		if(cursor.moveToFirst()){
			result  =  cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
	
	public int totalOfDel() 
	{
		int result = 0;
		// Counts rows whose del is exactly 1, while deleteNoUsed treats any nonzero del as
		// deleted.
		String sqlQuery = String.format("select count(*) from %s where del = 1", m_tableName);
		Cursor cursor = m_db.rawQuery(sqlQuery.toString(), null);
		if(cursor.moveToFirst()){
			result  =  cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
	
	public NoteKrecordIdInfo getNoteKrecordIds(int offset, int limit, boolean needDownload) 
	{
        String sql = String.format("SELECT link_bkid, link_id, ref_id FROM %s where del = 0 order by ts desc", m_tableName);
		// SQLite's "limit offset,count" form: offset 20 with limit 10 gives rows 21 to 30. A limit
		// of 0 or less returns every row and ignores offset.
		if (limit > 0) {
			sql += String.format(" limit %d,%d", offset, limit);
		}
		// An empty dictMongoId turns off the dictionary fallback in getNoteKrecordIdsBySql.
		return getNoteKrecordIdsBySql(sql, needDownload,"");
	}
	
	public int krecordsCountOfUnLearned()
	{
	   // The filter from Krecords.levelConditions in new-only mode tests the joined Mem columns.
	   // Parentheses keep any OR inside it under del = 0.
	   String conditions = Krecords.levelConditions(Krecords.LEARN_MODE_NEWONLY);
	   conditions = "  where del = 0 AND (" + conditions + ")";
		 String sql = String.format("SELECT count(*) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s", 
				m_tableName, conditions);
		 int result = 0;
		 Cursor cursor = m_db.rawQuery(sql, null);	
		 if(cursor.moveToFirst())
		 {
				result =  cursor.getInt(0);
		 }
		 cursor.close();	
		 return result;
	}
	
	public NoteKrecordIdInfo getKrecordsOfUnLearned(int offset, int limit, int order, boolean needDownload,String dictMongoId)
	{
      String sqlLimit = "";
      if (limit > 0) {
			sqlLimit = String.format(" limit %d,%d", offset, limit);
		}
		String sqlOrder = "";
		
		// The auto and random orders add no ORDER BY, so rows come back in database order.
		if(order != Krecords.KRECORDS_ORDER_AUTO && order != Krecords.KRECORDS_ORDER_RANDOM){
			sqlOrder = Krecords.getStudySqlOrderOfReview(order);
		}
		String levelCondtion = Krecords.levelConditions(Krecords.LEARN_MODE_NEWONLY);
		levelCondtion = "  where del = 0 AND (" + levelCondtion + ")";
		// Clauses must stay in WHERE, ORDER BY, LIMIT order; sqlOrder and sqlLimit may be empty
		// strings.
		String sql = String.format("SELECT link_bkid, link_id, ref_id FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",m_tableName,  levelCondtion, sqlOrder, sqlLimit);
		return getNoteKrecordIdsBySql(sql, needDownload,dictMongoId);
	}
	
	public int krecordsCountOfReview()
	{
	   // Same count as krecordsCountOfUnLearned, with the review-only filter.
	   String conditions = Krecords.levelConditions(Krecords.LEARN_MODE_REVIEWONLY);
		 String sql = String.format("SELECT count(*) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s", 
				m_tableName, "  where del = 0 AND (" + conditions + ")");
		 
		 int result = 0;
		 Cursor cursor = m_db.rawQuery(sql, null);	
		 if(cursor.moveToFirst())
		 {
				result =  cursor.getInt(0);
		 }
		 cursor.close();	
		 return result;
	}
	
	public NoteKrecordIdInfo getKrecordsOfReview(int offset, int limit, int order, boolean needDownload,String dictMongoId)
	{
		  String sqlLimit = "";
	      if (limit > 0) {
				sqlLimit = String.format(" limit %d,%d", offset, limit);
			}
			String sqlOrder = "";
			
			if(order != Krecords.KRECORDS_ORDER_AUTO && order != Krecords.KRECORDS_ORDER_RANDOM){
				sqlOrder = Krecords.getStudySqlOrderOfReview(order);
			}
			String levelCondtion = Krecords.levelConditions(Krecords.LEARN_MODE_REVIEWONLY);
			levelCondtion = "  where del = 0 AND (" + levelCondtion + ")";
			String sql = String.format("SELECT link_bkid, link_id, ref_id FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",m_tableName,  levelCondtion, sqlOrder, sqlLimit);
			return getNoteKrecordIdsBySql(sql, needDownload,dictMongoId);
	}
	
	public NoteKrecordIdInfo getKrecordsForLearn(int offset, int limit, int order, boolean needDownload,String dictMongoId)
	{
	      String sqlLimit = "";
	      if (limit > 0) {
				sqlLimit = String.format(" limit %d,%d", offset, limit);
			}
			String sqlOrder = "";
			
			if(order != Krecords.KRECORDS_ORDER_AUTO && order != Krecords.KRECORDS_ORDER_RANDOM){
				sqlOrder = Krecords.getStudySqlOrderOfReview(order);
			}
		
			// There is no level filter, so every live note is returned; the LEFT JOIN serves only
			// the Mem columns the order may use.
			String sql = String.format("SELECT link_bkid, link_id, ref_id FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) where del = 0 %s %s",m_tableName, sqlOrder,  sqlLimit);
			return getNoteKrecordIdsBySql(sql, needDownload,dictMongoId);
	}
	
	public NoteKrecordIdInfo getKrecordIdsByLevel(Kbase.RANK_SCOPE filter) {
		// 查出已经学会的的Mems。
		String conditions = null;
		// The learned scope means Mem.level 1 to 15, and any other scope narrows this to 10 to 15.
		// A note without a Mem row has a NULL level, which fails both bounds, so it drops out.
		if(Kbase.RANK_SCOPE.RANK_SCOPE_LEARNED == filter) {
			conditions = String.format(" Mem.level>= %d AND Mem.level<= %d", 1, 15);
		} else {
			conditions =  String.format(" Mem.level>= %d AND Mem.level<= %d", 10, 15);
		}
		String sql = String.format("SELECT link_bkid, link_id, ref_id FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s ",m_tableName, "  where del = 0 AND (" +  conditions + ")");
		// With needDownload false and an empty dict id, only rows found in a present book or in
		// the cache are kept.
		return getNoteKrecordIdsBySql(sql, false, "");
	}
	
	/**
	 * Silences Android lint's advice to use a SparseArray for an Integer-keyed map.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> LevelCount() 
	{
		StringBuilder sqlStr = new StringBuilder("SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM userDb.mems AS `Mem`");
		// The inner JOIN counts only Mems linked to live notes.
		sqlStr.append(String.format(" JOIN %s AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid` AND `Krecord`.`del` = 0)", m_tableName));
		// Level 0 is left out. The DESC order is lost once the results go into a HashMap.
		sqlStr.append(" WHERE `Mem`.`level` != 0 GROUP BY `Mem`.`level` ORDER BY `Mem`.`level` DESC");
		Map<Integer, Integer> results = new HashMap<Integer, Integer>();
		Cursor sqlResult = m_db.rawQuery(sqlStr.toString(), null);
		if (sqlResult.moveToFirst()) {			
			do {
				int level = sqlResult.getInt(0);
				int count = sqlResult.getInt(1);
				results.put(level, count);
			} while (sqlResult.moveToNext());
		}
		sqlResult.close();
		return results;
	}
	
	public int difficultyLevelCountOfBook(int difficultyLevel)
	{
		int coundOfLevel = 0;
		StringBuilder sqlStr = new StringBuilder("SELECT COUNT(*) AS `count` FROM ");
		sqlStr.append(String.format("%s AS Krecord", m_tableName));
		// distinct krid makes each note count once even when several Mem rows pass. With
		// difficultyLevel 3, notes with some df above 3 are counted.
		sqlStr.append(String.format(" JOIN (select distinct krid from userDb.mems where df>%d) AS Mem ON (Krecord.ref_id = Mem.krid and Krecord.del = 0)", difficultyLevel));
		
		Cursor sqlResult = m_db.rawQuery(sqlStr.toString(),null);
		if(sqlResult.moveToFirst()) {
			coundOfLevel = sqlResult.getInt(0);
		}
		sqlResult.close();	
		return coundOfLevel;
	}		
	
	public String dataForSync() {
		// Selects every row not yet marked synced, local soft deletes included; the inherited
		// dataForSync(String) serialises them.
		String sql = String.format("select * from %s where sync != 1", m_tableName);
		return dataForSync(sql);
	}
	
	public int update(String[] fieldNames, String content, final List<Integer> kbaseIds, String dictMongId) {
		int error = 0;
		int _idIndex = 0;
		int kbiidIndex = 0;
		int i = 0;
		//inner id make sure record not dup when pull data;
		for(i = 0 ; i < fieldNames.length;i++) {
			if(fieldNames[i].equals("_id"))	{
				_idIndex = i;
			} else if(fieldNames[i].equals("kbiid")) {
				kbiidIndex = i;
			}
		}
		if(_idIndex == fieldNames.length) {
			error = -1;			
		}
		else {
			// Rows are split on newlines and values on commas, in fieldNames order. Empty content
			// still gives one empty row, whose kbiid parse throws and rolls the pass back.
			String[] rows = content.split("\n");
			if( rows.length >0) {
				// The purge and all row writes share one transaction, so a failure on any row also
				// restores the unsynced local rows.
				m_db.beginTransaction();
				try 
				{
					// Drops rows with sync = 0 first, so pulled data replaces pending local
					// changes instead of merging with them.
					removeLocal();
					
					Map<String, String> extraValues = new HashMap<String, String>();
					// Every row written here is marked synced, so dataForSync will not send it
					// back.
					extraValues.put("sync", "1");			
					 
					for(i = 0 ; i < rows.length;i++) {
						String row = rows[i];
						String[] values = row.split(",");
						int kbiid = Integer.parseInt(values[kbiidIndex]);
						// 不在有效范围内的Krecord,丢掉。
						if(!kbaseIds.contains(kbiid)) {
							continue;
						}
						
						// _id is the match key; sqlEscapeString wraps it in quotes and doubles any
						// inner single quote.
						String conditions = String.format("_id = %s", DatabaseUtils.sqlEscapeString(values[_idIndex]));
						updateRow(m_tableName, fieldNames, values, conditions, extraValues);
					}
					// Reached only if no row threw; otherwise endTransaction rolls everything
					// back.
					m_db.setTransactionSuccessful();
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}
				m_db.endTransaction();			
			}
		}	
		// Exceptions are only printed, so a rolled-back pass also returns 0.
		return error;
	}
	
	private void removeLocal() 
	{
		String sqlStr = String.format("delete from %s where sync = 0", m_tableName);
		m_db.execSQL(sqlStr);
	}
	
	private boolean deleteNoUsed() {
		boolean r = false;
		// Picks the oldest soft-deleted row by ts, counting any nonzero del.
		String sqlQuery = String.format("select id from %s where del != 0 order by ts limit 1", m_tableName);
		Cursor cursor = m_db.rawQuery(sqlQuery, null);
		int id = 0;
		if(cursor.moveToFirst()){
			id  =  cursor.getInt(0);
		}
		cursor.close();	
		
		// An id of 0 stands for nothing found, and the false result makes addNote skip its insert.
		if(id > 0) {
			String sql = String.format("delete from %s where id = %d", m_tableName, id);
			m_db.execSQL(sql);
			r = true;
		}

		return r;
	} 
	
	private NoteKrecordIdInfo getNoteKrecordIdsBySql(String sql, boolean needDownload, String dictMongoId) 
	{
		NoteKrecordIdInfo info = new NoteKrecordIdInfo();
		Cursor cursor = m_db.rawQuery(sql, null);	
		if(cursor.moveToFirst()) 
		{						
			// The set of present book ids is fetched once per query, not once per row.
			Set<String> bkids = Database.instance().Books().existBookIds(0);
			
			do {
				String bkid = cursor.getString(0);
				String krid = cursor.getString(1);
				String refid = cursor.getString(2);
				
				// The location is NORMAL when the book is present, else CACHE when the krecord is
				// cached, else NEED_DOWNLOAD.
				int location = Krecord.KR_LOC_NEED_DOWNLOAD;
				if(bkids.contains(bkid)) {
					location = Krecord.KR_LOC_NORMAL;	
				} else if(Database.instance().Krecords().krecordExistInCache(krid)){
					location = Krecord.KR_LOC_CACHE;
				} else {
					Log.v("test", "need download:" + krid + "," + refid);
				}
				
				// With needDownload, rows are kept whatever their location. Otherwise a row
				// needing download is dropped, unless dictMongoId is non-empty and inDict(refid)
				// holds. In that case it is added under dictMongoId with refid as both ids and
				// KR_LOC_USEREF, e.g. (dictMongoId, refid, refid, 2).
				if(needDownload || location != Krecord.KR_LOC_NEED_DOWNLOAD) {
					info.add(bkid, krid, refid, location);
				} else {
					if(dictMongoId.length() > 0 && Database.instance().Krecords().inDict(refid)) {
						info.add(dictMongoId, refid, refid, Krecord.KR_LOC_USEREF);
					}
				}
				
			}while(cursor.moveToNext());	
		}
		cursor.close();	
		return info;
	}
	
}
