/*
 * Reads and caches knowledge records, called krecords, and links each one to the user's
 * memorization row. Records live in per-package schemas named krDb_<pkid>, memorization rows in
 * userDb.mems, audio offsets in voiceDb_<id>.voices, and downloaded records in a separate cache
 * database. The id-listing methods return KrecordIdInfoOfBook or KrecordIdInfoOfKbase objects.
 * getKrecordsByIds later pages through those objects and turns them into Krecord objects,
 * optionally attaching MemItem data through memsByKrecords. Filters for new or due items come from
 * levelConditions, and SQL ordering comes from the two getStudySqlOrder methods. Column lists in
 * fieldsForQueryKrecord and s_fieldsForQueryMems must stay in step with the positional cursor
 * reads that parse them.
 */
package com.zensara.database.krecord;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.mems.MemItem;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.codehaus.jackson.JsonNode;

/**
 * Table helper bound to the "krecords" table. Its queries run on the inherited m_db and name
 * schemas explicitly, so every krDb_<pkid>, userDb and voiceDb_<id> schema they use must be
 * reachable from that connection.
 */
@SuppressLint("UseSparseArrays")
public class Krecords extends DataTable {

	/**
	 * Learn modes consumed by levelConditions and krecordsCountByLearnMode. REVIEWANDNEW and
	 * REVIEWONLY build the same due-date filter, NEWONLY selects rows whose level is missing or 0,
	 * and LEARNED selects levels from 1 to 15.
	 */
	public static final int LEARN_MODE_REVIEWANDNEW = -1;
	public static final int LEARN_MODE_NEWONLY      = 0;
	public static final int LEARN_MODE_REVIEWONLY   = 1;
	public static final int LEARN_MODE_LEARNED      = 3;
	
	/**
	 * Study orders turned into SQL by getStudySqlOrder and getStudySqlOrderOfReview. RANDOM adds
	 * no ORDER BY, and the id-listing callers shuffle the result in Java instead.
	 */
	public static final int KRECORDS_ORDER_AUTO 			= 0;
	public static final int KRECORDS_ORDER_HARDFIRST 		= 1;
	public static final int KRECORDS_ORDER_EASYFIRST		= 2;
	public static final int KRECORDS_ORDER_RANDOM 			= 3;
	public static final int KRECORDS_ORDER_ALPHABETIC 		= 4;
	public static final int KRECORDS_ORDER_ALPHABETIC_INVERTED 		= 5;
	public static final int KRECORDS_ORDER_REVERSED 		= 6;
	
	/**
	 * Lazily filled map from package id to whether that package's krecords table has a decoration
	 * column. Each pkid is probed at most once for the life of this object.
	 */
	private Map<Integer, Boolean> DecorationOfPacks = new HashMap<Integer, Boolean>();
	
	public Krecords(SQLiteDatabase db) {
		super(db, "krecords");
	}

	private boolean hasDecorationField(int pkid){
		
		boolean result = false;
		
		if (DecorationOfPacks.containsKey(pkid))
			result = DecorationOfPacks.get(pkid);
		else
		{
			String dbName = String.format("krDb_%d",pkid);
			
			String sql = String.format("PRAGMA %s.table_info(krecords)", dbName);
			
	        Cursor sqlResult = m_db.rawQuery(sql, null);
	
	        if (sqlResult.moveToFirst()) {
	            do {
	                String field_name = sqlResult.getString(1);
	            	
	                if (field_name.equals("decoration")) 
	                {
	                	result = true;
	                	break;
	                }
	            } while (sqlResult.moveToNext());
	        }
	        
	        sqlResult.close();
	        
	        DecorationOfPacks.put(pkid, result);
	        
		}
		
        return result;
	}
	
	/**
	 * Returns true when voiceDb_<voiceId>.voices has a row named exactly key, using plain equality
	 * rather than the NOCASE match used by getAudioInfo. Single quotes are doubled, so a key like
	 * it's becomes the literal 'it''s'. Any exception, such as a voice schema that isn't present,
	 * is logged and yields false.
	 */
	public boolean hasAudioInfo(String key, int voiceId)
	{
		boolean result = false;
		try
		{
			String sqlStr = String.format("SELECT pos FROM voiceDb_%d.voices WHERE name='%s'", voiceId, key.replace("'", "''"));
			
			Cursor cursor = m_db.rawQuery(sqlStr, null);
			
			if (cursor.moveToFirst())
			{
				result = true;
			}
			cursor.close();
		}
		catch (Exception e) {
			Log.e("test", e.toString());
		}
		
		return result;
	}
	/**
	 * Appends audio offsets to info.positions and the matching lengths to info.lens, which stay
	 * parallel lists. In multi mode each word separated by a comma or semicolon is looked up on
	 * its own, and words not found are skipped, so the lists can be shorter than the word count.
	 * In single mode the whole key is matched case-insensitively and only the first row is used.
	 * Exceptions are logged, and whatever was appended before the failure stays in info.
	 */
	public boolean getAudioInfo(String key, int voiceId, boolean multi, AudioFileInfo info)
	{
		boolean result = false;
		
		try 
		{
			String sqlStr;
			Cursor cursor;
			
			if (multi)
			{
				// The split, for example, turns "Hello; world," into "Hello" and " world";
				// trimming then gives "world".
				String[] words = key.split("[,;]");
				for (int i = 0; i < words.length; i++)
				{
					String word = words[i].trim();

					// Empty pieces from doubled or trailing separators, as in "a,,b", are ignored
					// rather than queried.
					if (word.length() == 0) continue;
					
					sqlStr = String.format("SELECT pos,len FROM voiceDb_%d.voices WHERE name='%s'", voiceId, word.replace("'", "''"));
					cursor = m_db.rawQuery(sqlStr, null);
					
					if (cursor.moveToFirst())
					{
						info.positions.add(cursor.getInt(0));
						info.lens.add(cursor.getInt(1));
					}
					else
					{
						// The first cursor is closed before the variable is reused. The close
						// after the if/else then releases whichever cursor is current.
						cursor.close();
						
						// retry with the lower-cased word
						sqlStr = String.format("SELECT pos,len FROM voiceDb_%d.voices WHERE name='%s'", voiceId, word.toLowerCase().replace("'", "''"));
						cursor = m_db.rawQuery(sqlStr, null);
						
						if (cursor.moveToFirst())
						{
							info.positions.add(cursor.getInt(0));
							info.lens.add(cursor.getInt(1));
						}
					}
					cursor.close();
				}
				
				// The result tests the size of info's list, not the matches from this call. An
				// info object that already holds entries therefore yields true even if no word
				// matched now.
				result = info.positions.size() > 0;
			}
			else
			{
				sqlStr = String.format("SELECT pos,len FROM voiceDb_%d.voices WHERE name='%s' COLLATE NOCASE", voiceId, key.replace("'", "''"));
			
				cursor = m_db.rawQuery(sqlStr, null);
				
				if (cursor.moveToFirst())
				{
					
					info.positions.add(cursor.getInt(0));
					info.lens.add(cursor.getInt(1));
					
					result = true;
				}								
				
				cursor.close();
			}
		} 
		catch (Exception e) 
		{
			Log.e("test", e.toString());
		}

		return result;
	}
	
	/**
	 * Looks up a record by its integer id and fills its mem. When the query doesn't return exactly
	 * one row, a fresh empty Krecord is returned instead of null, so callers must inspect its
	 * fields.
	 */
	public Krecord krecordById(int pkid, String bookMongoId, int krecordId)
	{
		String sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord WHERE id=%d",
									fieldsForQueryKrecord(), pkid, krecordId);
        
		Krecord krecord = new Krecord();

		List<Krecord> krecords = krecordsBySql(sqlStr, bookMongoId, m_db);
		if (krecords.size() == 1)
		{
			krecord = krecords.get(0);
			krecord = memsByKrecord(krecord);
		}
		
        return krecord;
	}
	
	
	/**
	 * Same lookup as krecordById, but keyed on the text _id column. An empty Krecord again signals
	 * no single match.
	 */
	public Krecord krecordByMongoId(int pkid, String bookMongoId, String krecord_mongoId)
	{
		String sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord WHERE _id='%s'",
									  fieldsForQueryKrecord(), pkid, krecord_mongoId);

		Krecord krecord = new Krecord();

		List<Krecord> krecords = krecordsBySql(sqlStr, bookMongoId, m_db);
		if (krecords.size() == 1)
		{
			krecord = krecords.get(0);
			krecord = memsByKrecord(krecord);
		}

		return krecord;
	}
/**
 * Reads from the cache database, whose krecords table has no schema prefix. Two extra columns,
 * kbiid and bkid, are appended so krecordsBySql sees 10 columns and replaces book_mongoId with the
 * cached book id. The mem still comes from userDb.mems on m_db.
 */
public Krecord cacheKrecordByMongoId(String bookMongoId, String krecord_mongoId)
{
	String sqlStr = String.format("SELECT %s, Krecord.kbiid, Krecord.bkid FROM krecords as Krecord WHERE _id='%s'",
								  fieldsForQueryKrecord(), krecord_mongoId);


	Krecord krecord = new Krecord();

	List<Krecord> krecords = krecordsBySql(sqlStr, bookMongoId, Database.instance().cacheDb());
	if (krecords.size() == 1)
	{
		krecord = krecords.get(0);
		krecord = memsByKrecord(krecord);
		krecord.location = Krecord.KR_LOC_CACHE;
	}

	return krecord;
}
	
	/**
	 * Returns a page of a book's records in id order. A bkiid above 0 restricts rows to that book
	 * inside a shared package, while 0 or less reads the whole package. A limit of 0 or less means
	 * no LIMIT clause, and SQLite's "limit a,b" means offset a, count b.
	 */
	public List<Krecord> getKrecords(Book book, int limitIndex, int limit)
	{
		int pkid = book.pkid;
		
		// A null database means the package isn't available, and an empty list is returned. The
		// query itself still runs on m_db through the krDb_<pkid> schema name; db is only needed
		// for getBkiid.
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db == null) return new ArrayList<Krecord>();
		
	    int bkiid = Database.instance().Books().getBkiid(db, book);
        
	    String sqlStr;
	    if (bkiid > 0)
	    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord where bkiid = %d order by Krecord.id", fieldsForQueryKrecord(), book.pkid, bkiid);
	    else	
	    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord order by Krecord.id", fieldsForQueryKrecord(), book.pkid);
        
	    if (limit > 0)
	    {
	    	sqlStr += String.format(" limit %d,%d", limitIndex, limit);
	    }
	    
	    List<Krecord> krecords = krecordsBySql(sqlStr, book.mongoId, m_db);
		
		return krecords;
	}
	
	/**
	 * Lists only record ids, ordered by getStudySqlOrder. The LIMIT is applied before the RANDOM
	 * shuffle, so shuffling only mixes ids within the fetched page. Without a package database,
	 * ids is left as the object's initial value.
	 */
	public KrecordIdInfoOfBook getKrecordIds(Book book, int limitIndex, int limit, int studyOrder)
	{
		KrecordIdInfoOfBook idInfo = new KrecordIdInfoOfBook();
		
		int pkid = book.pkid;
		
		idInfo.pkid = pkid;
		idInfo.bookMongoId = book.mongoId;
		idInfo.order = studyOrder;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);
	
		    
		    String order = getStudySqlOrder(studyOrder);
		    
		    String sqlStr;
		    if (bkiid > 0)
		    	sqlStr = String.format("SELECT Krecord.id FROM krDb_%d.krecords as Krecord where bkiid = %d %s", book.pkid, bkiid, order);
		    else	
		    	sqlStr = String.format("SELECT Krecord.id FROM krDb_%d.krecords as Krecord %s", book.pkid, order);
	        
		    if (limit > 0)
		    {
		    	sqlStr += String.format(" limit %d,%d", limitIndex, limit);
		    }
		    
		    idInfo.ids = getKrecordIdsBySql(sqlStr);
		    
		    if (studyOrder == KRECORDS_ORDER_RANDOM)
		    {
		    	Collections.shuffle(idInfo.ids);
		    }
		}
	    
	    
	    
		return idInfo;		
	}
	
	/**
	 * Takes the first count records in id order, optionally leaving out decoration rows, then
	 * shuffles them. The result is a shuffled prefix of the book, not a random sample of all its
	 * records, and a count of 0 or less returns an empty list.
	 */
	public List<Krecord> getKrecordsOfRandedOrder(Book book, int count, boolean noDecoration)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		if (count > 0)
		{
			int pkid = book.pkid;
			
			SQLiteDatabase db = Database.instance().krecordsDb(pkid);
			if (db == null) return krecords;
			
		    int bkiid = Database.instance().Books().getBkiid(db, book);
	        
		    String sqlStr;
		    if (bkiid > 0)
		    {
		    	// The decoration filter is added only when the caller asks for it and the
		    	// package's table actually has the column.
		    	if (noDecoration && hasDecorationField(pkid))
		    		sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord where bkiid = %d and decoration = 0 order by Krecord.id limit 0, %d", fieldsForQueryKrecord(), book.pkid, bkiid, count);
		    	else
		    		sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord where bkiid = %d order by Krecord.id limit 0, %d", fieldsForQueryKrecord(), book.pkid, bkiid, count);
		    }
		    else	
		    {
		    	if (noDecoration && hasDecorationField(pkid))
		    		sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord Where decoration = 0 order by Krecord.id limit 0, %d", fieldsForQueryKrecord(), book.pkid, count);
		    	else
		    		sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord order by Krecord.id limit 0, %d", fieldsForQueryKrecord(), book.pkid, count);
		    }
	        
		    krecords = krecordsBySql(sqlStr, book.mongoId, m_db);
		    Collections.shuffle(krecords);
	
		}
	    
		return krecords;		
	}
	
	
	/**
	 * Collects column 0 of every row as an int, in cursor order.
	 */
	private List<Integer> getKrecordIdsBySql(String sqlStr)
	{
		List<Integer> ids = new ArrayList<Integer>();
		
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			do 
			{
				int id = cursor.getInt(0);
				ids.add(id);
			} 
			while (cursor.moveToNext());
		}
		
		cursor.close();

		return ids;
	}
	
	
	/**
	 * Finds records not yet learned. The LEFT JOIN gives records with no mem row a NULL Mem.level,
	 * and levelConditions(NEWONLY) accepts those as well as level 0.
	 */
	public KrecordIdInfoOfBook getKrecordIdsOfUnLearned(Book book, int studyOrder)
	{
		int pkid = book.pkid;

		KrecordIdInfoOfBook idInfo = new KrecordIdInfoOfBook();
		idInfo.pkid = pkid;
		idInfo.bookMongoId = book.mongoId;
		idInfo.order = studyOrder;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);

			// Mem rows are keyed by the record's ref_id, not its _id. All records that share a
			// ref_id therefore share one memorization row.
			String joins = " LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";

			StringBuilder conditions = new StringBuilder();
			conditions.append(" WHERE");

			if (bkiid > 0)
				conditions.append(String.format(" Krecord.bkiid = %d AND ", bkiid));

			if (hasDecorationField(pkid))
				conditions.append(" Krecord.decoration = 0 AND ");

			// The parentheses keep the OR inside levelConditions from escaping the AND chain.
			// Without them, "bkiid = 5 AND Mem.level IS NULL OR Mem.level = 0" would also match
			// level-0 rows of other books.
			conditions.append("(");
			conditions.append(levelConditions(Krecords.LEARN_MODE_NEWONLY));
			conditions.append(")");


			String sqlStr = String.format("SELECT Krecord.id FROM krDb_%d.krecords as Krecord %s %s %s", pkid, joins, conditions, getStudySqlOrder(studyOrder));

			idInfo.ids = getKrecordIdsBySql(sqlStr);

			if (studyOrder == Krecords.KRECORDS_ORDER_RANDOM)
				Collections.shuffle(idInfo.ids);
		}
		
		
		
		return idInfo;
	}

	/**
	 * Lists ids of a book's records that are due, meaning Mem.nrt is at most the adjusted current
	 * time. Records without a mem row have a NULL nrt and fail that comparison, even though the
	 * join is a LEFT JOIN.
	 */
	public KrecordIdInfoOfBook getKrecordIdsOfReviewFromBook(Book book)
	{
		int pkid = book.pkid;
		
		KrecordIdInfoOfBook idInfo = new KrecordIdInfoOfBook();
		idInfo.pkid = pkid;
		idInfo.bookMongoId = book.mongoId;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);
		    
			String joins = " LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";
			
			StringBuilder conditions = new StringBuilder();
			conditions.append(" WHERE");
			
			if (bkiid > 0)
				conditions.append(String.format(" Krecord.bkiid = %d AND ", bkiid));

			conditions.append("(");
			conditions.append(levelConditions(Krecords.LEARN_MODE_REVIEWONLY));
			conditions.append(")");
				
			
			String sqlStr = String.format("SELECT Krecord.id FROM krDb_%d.krecords as Krecord %s %s", pkid, joins, conditions);
			
			idInfo.ids = getKrecordIdsBySql(sqlStr);
		}

		return idInfo;
	}
	
	/**
	 * Resolves every due mem row of a kbase to a book and a record id, and tags each with a
	 * location code. The code is 1 when the book is installed, 0 when the record is in the cache
	 * and -1 when it must be downloaded; rows that need downloading also raise needDownloadNum.
	 * When downloads are excluded, or the mem has an empty book id, the entry falls back to the
	 * dictionary book addressed by the ref id.
	 */
	public KrecordIdInfoOfKbase getKrecordIdsOfReviewFromKbase(int kbaseId, String dictBookMongoId, boolean includeNeedDownload)
	{
		KrecordIdInfoOfKbase info = new KrecordIdInfoOfKbase();
		
		Set<String> existBookIds = Database.instance().Books().existBookIds(kbaseId);
		
		StringBuilder conditions = new StringBuilder();
		conditions.append(" WHERE (");
		
		conditions.append(levelConditions(Krecords.LEARN_MODE_REVIEWONLY));
		conditions.append(")");
		conditions.append(String.format(" AND Mem.kbiid = %d", kbaseId));
				
		String sqlStr = String.format("SELECT Mem.krid, Mem.bkid, Mem.krid1, Mem.bkid1 FROM userDb.mems as Mem %s", conditions);

		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			do
			{
				String refid = cursor.getString(0);
				String bkid = cursor.getString(1);
				String krid1 = cursor.getString(2);
				String bkid1 = cursor.getString(3);
				String krid = refid;
				
				// The alternate pair replaces the original only when both krid1 and bkid1 are
				// non-empty. If only one of them is set, the original krid and bkid are kept
				// together.
				if (krid1 != null && krid1.length() > 0 && (bkid1 != null && bkid1.length() > 0))
				{
					bkid = bkid1;
					krid = krid1;
				}

				if (bkid.length() == 0)
				{
					info.add(dictBookMongoId, refid, refid, 1);
				}
				else
				{
					// Lookup order matters: an installed book wins over the cache, and the cache
					// wins over a download. A record present in both an installed book and the
					// cache is therefore tagged 1.
					if (existBookIds.contains(bkid))	// krecord in book
						info.add(bkid, krid, refid, 1);
					else if (krecordExistInCache(krid))// in cache Db
						info.add(bkid, krid, refid, 0);
					else
					{
						if (includeNeedDownload)
						{
							info.add(bkid, krid, refid, -1);
							info.needDownloadNum++;
						}
						else
						{
							info.add(dictBookMongoId, refid, refid, 1);
						}
					} 
				}
				
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return info;
	}
	
	/**
	 * Fills krecord.mem in place from the first mems row whose krid equals krecord.refId, and
	 * returns the same object. When no row matches, the mem fields are left as they were. Columns
	 * are read in the order given by s_fieldsForQueryMems.
	 */
	public Krecord memsByKrecord(Krecord krecord)
	{
		StringBuilder conditions = new StringBuilder();
		
		conditions.append(" WHERE Mem.krid ='");
		conditions.append(krecord.refId);
		conditions.append("'");

		String sqlStr = String.format("SELECT %s FROM userDb.mems AS `Mem` %s", s_fieldsForQueryMems(), conditions);
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			int cols = 0;
			
			krecord.mem.id		 				 = cursor.getInt(cols++);
			krecord.mem.level 					 = cursor.getInt(cols++);
			krecord.mem.difficulty 				 = cursor.getInt(cols++);
			krecord.mem.memo 					 = cursor.getString(cols++);
			krecord.mem.ts 	 					 = cursor.getInt(cols++);
			krecord.mem.krecord_id 				 = cursor.getString(cols++);		
			krecord.mem.last1_krecord_id 		 = cursor.getString(cols++);
			krecord.mem.bkid 					 = cursor.getString(cols++);	
			krecord.mem.bkid1 					 = cursor.getString(cols++);
		}
		
		cursor.close();
		
		return krecord;
	}
	/**
	 * Loads mems for many records with a single IN query, then gives each record the first MemItem
	 * whose krecord_id equals its refId. Records without a match keep their existing mem, and
	 * records sharing a refId receive the same MemItem object. Only the first seven selected
	 * columns are copied into each item.
	 */
	private List<Krecord> memsByKrecords(List<Krecord> krecords)
	{
		StringBuilder conditions = new StringBuilder();
		
		conditions.append(" WHERE Mem.krid in (");
		
		for (int i = 0; i < krecords.size(); i++)
		{
			if (i > 0) conditions.append(",");
			Krecord krecord = krecords.get(i);
			conditions.append("'").append(krecord.refId).append("'");
		}
		
		conditions.append(")");
		
		String sqlStr = String.format("SELECT %s FROM userDb.mems AS `Mem` %s", s_fieldsForQueryMems(), conditions);
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		
		List<MemItem> memItems = new ArrayList<MemItem>();
		if (cursor.moveToFirst())
		{
			do 
			{
				int cols = 0;
				MemItem item = new MemItem();
				
				
				item.id		 				 = cursor.getInt(cols++);
				item.level 					 = cursor.getInt(cols++);
				item.difficulty 			 = cursor.getInt(cols++);
				item.memo 					 = cursor.getString(cols++);
				item.ts 	 				 = cursor.getInt(cols++);
				item.krecord_id 			 = cursor.getString(cols++);		
				item.last1_krecord_id 		 = cursor.getString(cols++);
				
				memItems.add(item);
			} 
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		if (memItems.size() > 0)
		{
			for (int i = 0; i < krecords.size(); i++)
			{
				Krecord krecord = krecords.get(i);
				
				for (int j = 0; j < memItems.size(); j++)
				{
					MemItem item = memItems.get(j);
					
					if (item.krecord_id.equals(krecord.refId))
					{
						krecord.mem = item;
						break;
					}
				}
			}
		}
		
		return krecords;
	}
	
	/**
	 * Builds an IN list from ids[limitIndex] up to, but not including, ids[limitIndex+limit],
	 * clipped to the list size. For example, ids [7,3,9,4] with limitIndex 1 and limit 2 gives "in
	 * (3,9)". Rows come back in the order set by the study order's ORDER BY, or in SQLite's own
	 * order when that is empty, not in the order of idInfo.ids.
	 */
	public List<Krecord> getKrecordsByIds(KrecordIdInfoOfBook idInfo, int limitIndex, int limit, boolean withMem, int studyOrder)
	{
		StringBuilder conditions = new StringBuilder();
		
		conditions.append(" WHERE Krecord.id in (");

		for (int i = limitIndex; i < (limitIndex+limit) && i < idInfo.ids.size(); i++)
		{
			if (i > limitIndex) conditions.append(",");
			conditions.append(idInfo.ids.get(i));
		}
		conditions.append(")");
		
		String sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s %s", fieldsForQueryKrecord(), idInfo.pkid, conditions, getStudySqlOrder(studyOrder));
		
	    List<Krecord> krecords = krecordsBySql(sqlStr, idInfo.bookMongoId, m_db);
		
	    if (withMem)
			krecords = memsByKrecords(krecords);
	    
		return krecords;
	}
	
	/**
	 * Builds Krecord stubs straight from the kbase id entries, setting only mongoId, refId,
	 * book_mongoId and location. No krDb query runs here; question and answer stay unset until
	 * loaded elsewhere. Mem data is attached only when withMem is set and the page is non-empty.
	 */
	public List<Krecord> getKrecordsByIds(KrecordIdInfoOfKbase idInfo, int limitIndex, int limit, boolean withMem)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();

		for (int i = limitIndex; i < (limitIndex+limit) && i < idInfo.ids.size(); i++)
		{
			Krecord krecord  = new Krecord();
			
			krecord.mongoId = idInfo.ids.get(i).krid;
			krecord.refId = idInfo.ids.get(i).refid;
			krecord.book_mongoId = idInfo.ids.get(i).bkid;
			krecord.location = idInfo.ids.get(i).location;
			
			krecords.add(krecord);
		}
	
	    if (withMem && krecords.size() > 0)
			krecords = memsByKrecords(krecords);
	    
		return krecords;
	}
	
	/**
	 * Same stub building as the kbase overload, fed from NoteKrecordIdInfo entries.
	 */
	public List<Krecord> getKrecordsByIds(NoteKrecordIdInfo idInfo, int limitIndex, int limit, boolean withMem)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();

		for (int i = limitIndex; i < (limitIndex+limit) && i < idInfo.ids.size(); i++)
		{
			Krecord krecord  = new Krecord();
			
			krecord.mongoId = idInfo.ids.get(i).krid;
			krecord.refId = idInfo.ids.get(i).refid;
			krecord.book_mongoId = idInfo.ids.get(i).bkid;
			krecord.location = idInfo.ids.get(i).location;
			
			krecords.add(krecord);
		}
	
	    if (withMem && krecords.size() > 0)
			krecords = memsByKrecords(krecords);
	    
		return krecords;
	}
	
	/**
	 * Returns (id, question) pairs for every id in idInfo, ignoring paging, in the order SQLite
	 * returns the rows.
	 */
	public List<Pair<Integer, String>> getQuestionByIds(KrecordIdInfoOfBook idInfo)
	{
		List<Pair<Integer, String>> rtv = new ArrayList<Pair<Integer, String>>();
		
		StringBuilder conditions = new StringBuilder();
		
		conditions.append(" WHERE Krecord.id in (");
		
		for (int i = 0; i < idInfo.ids.size(); i++)
		{
			if (i > 0) conditions.append(",");
			conditions.append(idInfo.ids.get(i));
		}
		conditions.append(")");
		
		String sqlStr = String.format("SELECT id, question FROM krDb_%d.krecords as Krecord %s", idInfo.pkid, conditions);
		
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			do{
				rtv.add(new Pair<Integer, String>(cursor.getInt(0), cursor.getString(1)));
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		return rtv;
	}
	
	
	/**
	 * Returns every record of the book, with no level filter, and attaches mems afterwards. This
	 * query joins the unqualified table name mems rather than userDb.mems. A studyOrder of 0,
	 * which is both LEARN_MODE_NEWONLY and KRECORDS_ORDER_AUTO, keeps id order. Any other value
	 * uses getStudySqlOrderOfReview, which gives no ORDER BY for RANDOM, the alphabetic orders and
	 * REVERSED.
	 */
	public List<Krecord> getKrecordsForLearn(Book book, int limitIndex, int limit, int studyOrder)
	{
		int pkid = book.pkid;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db == null) return new ArrayList<Krecord>();
		
	    int bkiid = Database.instance().Books().getBkiid(db, book);
	    
	    
		String joins = " LEFT JOIN mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";
		
		String limitStr = "";
		if (limit > 0) limitStr = String.format(" limit %d,%d", limitIndex, limit);
		
		String order = "order by Krecord.id";
		if (studyOrder != Krecords.LEARN_MODE_NEWONLY)
			order = getStudySqlOrderOfReview(studyOrder);
		
	    String sqlStr;
	    if (bkiid > 0)
	    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s WHERE Krecord.bkiid = %d %s %s", 
	    							fieldsForQueryKrecord(), book.pkid, joins, bkiid, order, limitStr);
	    else	
	    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s %s %s", 
	    							fieldsForQueryKrecord(), book.pkid, joins, order, limitStr);
	    
	    List<Krecord> krecords = krecordsBySql(sqlStr, book.mongoId, m_db);
	    krecords = memsByKrecords(krecords);
	    
		
		return krecords;
	}
	
	
	/**
	 * Counts distinct ref_ids of the book that are due for review.
	 */
	public int krecordsCountOfReview(Book book)
	{
		return krecordsCountByLearnMode(book, Krecords.LEARN_MODE_REVIEWONLY);
	}

	/**
	 * Like getKrecordsForLearn but limited to due rows, then mems are attached. The same rule
	 * applies: studyOrder 0 sorts by id, and other values use the mem-based review order.
	 */
	public List<Krecord> getKrecordsOfReviewFromBook(Book book, int limitIndex, int limit, int studyOrder)
	{
		int pkid = book.pkid;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db == null) return new ArrayList<Krecord>();
		
	    int bkiid = Database.instance().Books().getBkiid(db, book);
		
		String joins = " LEFT JOIN mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";
		String limitStr = "";
		if (limit > 0)
			limitStr = String.format(" limit %d,%d", limitIndex, limit);
		
		String order = "order by Krecord.id";
		if (studyOrder != Krecords.LEARN_MODE_NEWONLY)
			order = getStudySqlOrderOfReview(studyOrder);
		
		StringBuilder conditions = new StringBuilder();
		conditions.append(" WHERE");
		
		if (bkiid > 0)
			conditions.append(String.format(" Krecord.bkiid = %d AND", bkiid));
		
		conditions.append(" (");
		conditions.append(levelConditions(Krecords.LEARN_MODE_REVIEWONLY));
		conditions.append(")");
		
	    String sqlStr;

		sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s %s %s %s", fieldsForQueryKrecord(), book.pkid, joins, conditions.toString(), order, limitStr);

	    List<Krecord> krecords = krecordsBySql(sqlStr, book.mongoId, m_db);
	    krecords = memsByKrecords(krecords);


		return krecords;
	}

	/**
	 * Builds records from due mem rows rather than from krDb. A kbaseId of 0 or less drops the
	 * kbase filter. Each row is placed in an installed book, the cache, the need-download state if
	 * allowed, or, failing those, the dictionary by ref id. Rows that fit none of these are
	 * dropped, so a page can hold fewer than limit records.
	 */
	public List<Krecord> getKrecordsOfReviewFromKbase(int kbaseId, String dictBookMongoId, int limitIndex, int limit, int studyOrder, boolean includeNeedDownload)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		Set<String> existBookIds = Database.instance().Books().existBookIds(kbaseId);
		
		StringBuilder conditions = new StringBuilder();
		conditions.append(" WHERE (");
		conditions.append(levelConditions(Krecords.LEARN_MODE_REVIEWONLY));
		conditions.append(")");
		if (kbaseId > 0)
		{
			conditions.append(String.format(" AND Mem.kbiid = %d", kbaseId));
		}

		
		String limitStr = "";
		if (limit > 0)
			limitStr = String.format(" limit %d,%d", limitIndex, limit);
		
		String order = getStudySqlOrderOfReview(studyOrder);
		
		String sqlStr = String.format("SELECT %s FROM mems as Mem %s %s %s", s_fieldsForQueryMems(), conditions, order, limitStr);
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		
		
		if (cursor.moveToFirst())
		{
			do
			{
				
				Krecord krecord  = new Krecord();
				
				int cols = 0;
				
				krecord.mem.id		 				 = cursor.getInt(cols++);
				krecord.mem.level 					 = cursor.getInt(cols++);		
				krecord.mem.difficulty 				 = cursor.getInt(cols++);
				krecord.mem.memo 					 = cursor.getString(cols++);
				krecord.mem.ts						 = cursor.getInt(cols++);
				krecord.mem.krecord_id 				 = cursor.getString(cols++);		
				krecord.mem.last1_krecord_id 		 = cursor.getString(cols++);
				krecord.mem.bkid 					 = cursor.getString(cols++);	
				krecord.mem.bkid1 					 = cursor.getString(cols++);
				
				
				// Here bkid1 and last1_krecord_id are each preferred on their own whenever
				// non-empty. The id-listing variant instead requires both to be present.
				if (krecord.mem.bkid1 != null && krecord.mem.bkid1.length() > 0)
					krecord.book_mongoId = krecord.mem.bkid1;
				else
					krecord.book_mongoId = krecord.mem.bkid;
				
				if (krecord.mem.last1_krecord_id != null && krecord.mem.last1_krecord_id.length() > 0)
					krecord.mongoId = krecord.mem.last1_krecord_id;
				else
					krecord.mongoId = krecord.mem.krecord_id;
				
				krecord.refId = krecord.mem.krecord_id;
				
				
				if (existBookIds.contains(krecord.book_mongoId))
				{
					krecord.location = Krecord.KR_LOC_NORMAL;
					krecords.add(krecord);
				}
				else
				{
					if (krecordExistInCache(krecord.mongoId))
					{
						krecord.location = Krecord.KR_LOC_CACHE;
						krecords.add(krecord);
					}
					else
					{
						if (includeNeedDownload)
						{
							krecord.location = Krecord.KR_LOC_NEED_DOWNLOAD;
							krecords.add(krecord);
						}
						else
						{
							// Fallback only when a dictionary book id is given and the ref id
							// exists in the dictionary package. The record is then rewritten to
							// point at that book, using the ref id as its id.
							if (dictBookMongoId.length() > 0 && inDict(krecord.refId)) // krecord_id更换，但能在库中找到。
							{
								krecord.location = Krecord.KR_LOC_USEREF;
								krecord.book_mongoId = dictBookMongoId;
								krecord.mongoId = krecord.refId;

								krecords.add(krecord);
							}
						}						
					}
					
				}
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
				
		
		return krecords;
	}

	/**
	 * Checks whether the dictionary package has a record whose _id equals refId, passing refId as
	 * a bound argument. The result is false for a null refId or when the dictionary package isn't
	 * available.
	 */
	public boolean inDict(String refId)
	{
		boolean result = false;
		if (refId != null)
		{
			int dictPkid = Database.instance().Books().dictPickId();

			SQLiteDatabase db = Database.instance().krecordsDb(dictPkid);
			if (db != null)
			{
				String sqlStr = String.format("SELECT id FROM krDb_%d.krecords as Krecord WHERE _id=?", dictPkid);
				Cursor cursor = m_db.rawQuery(sqlStr, new String[] { refId });
				if (cursor.moveToFirst())
					result = true;
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Counts distinct ref_ids of the book that are new, meaning they have no mem row or are at
	 * level 0, leaving out decoration rows where that column exists.
	 */
	public int krecordsCountOfUnLearned(Book book)
	{
		return krecordsCountByLearnMode(book, Krecords.LEARN_MODE_NEWONLY) ;
	}
	
	/**
	 * Returns full rows for new records, without mems attached. The ordering always comes from
	 * getStudySqlOrderOfReview, so AUTO and EASYFIRST sort by the joined Mem columns, and records
	 * with no mem row have NULL values in those columns.
	 */
	public List<Krecord> getKrecordsOfUnLearned(Book book, int limitIndex, int limit, int studyOrder)
	{
		int pkid = book.pkid;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db == null) return new ArrayList<Krecord>();
	    int bkiid = Database.instance().Books().getBkiid(db, book);
	    
	    
		String joins = " LEFT JOIN mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";
		
		String limitStr = "";
		if (limit > 0) limitStr = String.format(" limit %d,%d", limitIndex, limit);
		
		String order = getStudySqlOrderOfReview(studyOrder);
		
		StringBuilder conditions = new StringBuilder();
		conditions.append(" WHERE ");
		
		if (bkiid > 0)
			conditions.append(String.format("Krecord.bkiid = %d AND ", bkiid));
		
		if (hasDecorationField(pkid))
			conditions.append("Krecord.decoration = 0 AND ");
		
		conditions.append("(");
		conditions.append(levelConditions(Krecords.LEARN_MODE_NEWONLY)); 
		conditions.append(")");		
	    
	    String sqlStr;

	    sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s %s %s %s", fieldsForQueryKrecord(), book.pkid, joins, conditions.toString(), order, limitStr);

		List<Krecord> krecords = krecordsBySql(sqlStr, book.mongoId, m_db);
	    
	    
		
		return krecords;				
	}
	
	
	
	/**
	 * Parses a sync payload whose blocks are separated by the two characters "&|". Block 0 is a
	 * comma-separated list of table names, and block i is written into table i-1. For example,
	 * "krecords,notes&|A&|B" sends A to krecords and B to notes, and blocks beyond the name count
	 * are ignored. Everything runs in one transaction that rolls back if an exception reaches the
	 * catch here. The method always returns 0, and the _ids of krecords rows are appended to
	 * krecordIds.
	 */
	public int updateCache(String data, List<String> krecordIds)
	{
		int result = 0;
		
		String[] lines = data.split("[&]{1}[|]{1}");
		
		if (lines.length > 0)
		{
			// first line lists the table names of the following blocks
			String[] tables = lines[0].split(",");
			
			SQLiteDatabase cacheDb = Database.instance().cacheDb();
			// With a missing or closed cache database nothing is written, and krecordIds is left
			// unchanged.
			if (cacheDb != null && cacheDb.isOpen())
			{
				cacheDb.beginTransaction();
				
				String tableName;
				try 
				{
					for (int i = 1; i < lines.length && i <= tables.length; i++)
					{
						tableName = tables[i-1];
						
						insertCacheData(cacheDb, tableName, lines[i], krecordIds);
					}
					
					cacheDb.setTransactionSuccessful();
				} 
				catch (Exception e) 
				{
					Log.e("test", e.toString());
				}
				finally
				{
					cacheDb.endTransaction();
				}
			}
			
		}
		
		return result;
	}
	
	private void insertCacheData(SQLiteDatabase cacheDb, String tableName, String data, List<String> krecordIds)
	{
		StringBuilder valueBuilder = new StringBuilder();
		StringBuilder fieldBuilder = new StringBuilder();
		
		String[] lines = data.split("\n");
		
		String lastLine = "";
		
		if (lines.length > 0)
		{
			int lastId = lastId(cacheDb, tableName);
			
			String[] fieldNames = ("id,"+lines[0]).split(",");
			
			for (int i = 1; i < lines.length; i++)
			{
				// Only a line identical to the one before it is skipped. Duplicates that aren't
				// adjacent are processed again, and the delete-by-_id step keeps just the latest
				// copy.
				if (lastLine.equals(lines[i])) continue;
				
				lastLine = lines[i];
				
				valueBuilder.setLength(0);
				valueBuilder.append(lastId);
				// The counter advances for every processed line, even when its insert later fails,
				// so ids can skip numbers.
				lastId++;
				
				fieldBuilder.setLength(0);
				fieldBuilder.append("id");
				String _id = "";
				List<Object> bindArgs = new ArrayList<Object>();
				
				String[] values = lines[i].split(",");
				for (int j=0; j < values.length; j++)
				{
					fieldBuilder.append(",").append(quoteIdentifier(fieldNames[j+1]));
					valueBuilder.append(",?");
					bindArgs.add(decodeString(values[j]));
					
					if (fieldNames[j+1].equals("_id"))
					{
						_id = values[j];
						
						if (tableName.equals("krecords"))
							krecordIds.add(values[j]);
					}
						
				}
				
				
				
				String sqlStr;
				try
				{
					// Deleting by _id before inserting makes a re-downloaded record replace its
					// earlier copy instead of adding a duplicate row. A failure in either
					// statement is logged, and the loop goes on to the next line.
					sqlStr = String.format("delete from %s where _id = ?", quoteIdentifier(tableName));
					cacheDb.execSQL(sqlStr, new Object[] { _id });
					
					sqlStr = String.format("insert into %s (%s) values(%s)", quoteIdentifier(tableName), fieldBuilder.toString(), valueBuilder.toString());
					Log.v("sync", sqlStr);
					cacheDb.execSQL(sqlStr, bindArgs.toArray());
				}
				catch (Exception e) 
				{
					Log.v("test", e.toString());
				}
				
			}
			
		}		
	}
	
	
	
	/**
	 * Quotes a SQL identifier by trimming it, doubling inner double quotes and wrapping it in
	 * double quotes. For example, ` my"col ` becomes "my""col".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}
	
	// subclass job
	public int updateBook(JsonNode rows, String book_mongoId, CancelUpdate cancelUpdate)
	{
		return 0;
	}
	
	public int update(JsonNode row, String book_mongoId) 
	{
		return 0;
	}
	
	
	/**
	 * Returns the four book id columns from the first estvocabbooks row of the kbase, in column
	 * order, so callers can index them by slot. The result is empty when no row exists, and single
	 * entries can be null.
	 */
	public Vector<String> getEstvocabBookIdsByKbaseId(int kbaseId)
	{
		Vector<String> bookIds = new Vector<String>();

		String sqlStr = "SELECT book1_id, book2_id, book3_id, book4_id FROM estvocabbooks WHERE kbiid = ";
		sqlStr += kbaseId;
		
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			for (int i = 0; i < 4; ++i)
			{
				bookIds.add(cursor.getString(i));
			}
		}
		
		cursor.close();
		
		return bookIds;		
	}
	
	
	
	/**
	 * Lists ids of the book's records whose Mem.level falls in the kbase's range for the given
	 * scope. Equal bounds use "=", otherwise the range is inclusive at both ends. Records without
	 * a mem row have a NULL level and are never matched.
	 */
	public KrecordIdInfoOfBook getKrecordIdsByLevelKbase(Book book, Kbase kbase, Kbase.RANK_SCOPE filter)
	{
		KrecordIdInfoOfBook idInfo = new KrecordIdInfoOfBook();
		
		int pkid = book.pkid;
		
		idInfo.pkid 			= pkid;
		idInfo.bookMongoId 		= book.mongoId;
        
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);
		    
		    Pair<Integer, Integer> levelPair = Database.instance().Kbases().levelRange(kbase, filter);
		    
		    int minLevel = levelPair.first;
		    int maxLevel = levelPair.second;
		    
		    String levelConditions;
		    
		    if (minLevel == maxLevel)
		    	levelConditions = String.format(" Mem.level= %d", minLevel);
		    else
		    	levelConditions = String.format(" Mem.level>= %d AND Mem.level<= %d", minLevel, maxLevel);
		    
			String joins = " LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)";
			
			StringBuilder conditions = new StringBuilder();
			conditions.append(" WHERE");
			
			if (bkiid > 0)
				conditions.append(String.format(" Krecord.bkiid = %d AND", bkiid));

			conditions.append(levelConditions);
				
			String sqlStr = String.format("SELECT Krecord.id FROM krDb_%d.krecords as Krecord %s %s", pkid, joins, conditions);
			idInfo.ids = getKrecordIdsBySql(sqlStr);
		}
		

		return idInfo;		
	}
	
	/**
	 * Collects up to total records, for example as distractor choices, excluding any whose _id is
	 * in ignoreIds. They come first from the given book, then from the base book in estvocab slot
	 * 2, then from the dictionary book. Each later source is asked only for the shortfall: with
	 * total 4 and 3 from the book, the next source is asked for 1. The kbase and dictionary
	 * sources are used only when kbaseId is above 0, and a remaining shortfall is only logged.
	 */
	public List<Krecord> prepareChoiceItems(String book_mongoId, int kbaseId, String dict_book_id, List<String>ignoreIds, int total)
	{
		StringBuilder strIgnoreIds = new StringBuilder();
		for (int i = 0; i < ignoreIds.size(); i++)
		{
			if (strIgnoreIds.length() > 0) strIgnoreIds.append(",");
			strIgnoreIds.append("'").append(ignoreIds.get(i)).append("'");
		}
		
		String ignoreStr = "";
		if (strIgnoreIds.length() > 0)
			ignoreStr = String.format(" Krecord._id not in(%s)", strIgnoreIds.toString());;
		
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		// The list is still empty here, so this only skips the lookups when total is 0 or less.
		if (krecords.size() < total)
		{
			if (book_mongoId.length() > 0)
			{
				List<Krecord> randKrecords = getKrecordsOfRandedOrder(book_mongoId, total - krecords.size(), ignoreStr);
				krecords.addAll(randKrecords);
			}
			
			if (krecords.size() < total && kbaseId > 0)
			{
				List<Krecord> randKrecords;
				
				List<String> bookIds = new ArrayList<String>();
				bookIds = getEstvocabBookIdsByKbaseId(kbaseId);
				
				if (bookIds.size() > 2) // 基础词库
				{
					randKrecords = getKrecordsOfRandedOrder(bookIds.get(2), total - krecords.size(), ignoreStr);
					krecords.addAll(randKrecords);
				}
				
				if (krecords.size() < total && dict_book_id.length() > 0)
				{
					randKrecords = getKrecordsOfRandedOrder(dict_book_id, total - krecords.size(), ignoreStr);
					krecords.addAll(randKrecords);
				}
				
				
				if (krecords.size() < total)
				{
					Log.v("test", "prepareChoiceItems error");
				}
			}
		}
		
		return krecords;
	}
	
	/**
	 * Samples count records from a book found by its id. A small book, where max(count,
	 * item_count) is less than count, returns its first total rows in id order without shuffling.
	 * Otherwise it reads blocks of limit rows starting at a random block boundary. Each row is
	 * kept with probability 1/multi, and reading wraps to the start at most twice.
	 */
	public List<Krecord> getKrecordsOfRandedOrder(String book_mongoId, int count, String extraCondition)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		if (book_mongoId.length() > 0)
		{
			String fields = fieldsForQueryKrecord();
			
			Database database = Database.instance();
			
			Book book = database.Books().bookById(book_mongoId);
			if (book == null)
				return krecords;
			
			int pkid = book.pkid;
			
			SQLiteDatabase db = Database.instance().krecordsDb(pkid);
			if (db == null) return krecords;
			
		    int bkiid = Database.instance().Books().getBkiid(db, book);

		    
		    int total = Math.max(book.count, book.item_count);
		    
		    if (total < count)
		    {
			    String sqlStr;
			    if (bkiid > 0)
			    {
			    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord where Krecord.bkiid = %d %s order by Krecord.id limit %d,%d", 
		    			fields, pkid, bkiid, extraCondition.length() > 0 ? "and "+extraCondition : "", 0, total);

			    }
			    else	
			    {
			    	sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s order by Krecord.id limit %d,%d",
		    			fields, pkid, extraCondition.length() > 0 ? " where "+extraCondition : "", 0, total);
			    }
		    	
			    krecords = krecordsBySql(sqlStr, book_mongoId, m_db);
		    }
		    else
		    {
		    	// pick randomly from consecutive blocks, starting at a random block and wrapping around at most twice
		    	int multi = Math.min(2, total/count);
		    	// Worked example: total 1000 and count 3 give multi = min(2, 333) = 2, fetchCount
		    	// = max(5, 30/1000 = 0) = 5 and limit = max(50, 10) = 50. randRange is then 20, so
		    	// the start is k*50 with k from 0 to 19. With total 40 and count 40, multi is 1,
		    	// every row is kept and the start is 0.
		    	int fetchCount = Math.max(5, multi *5 *count/total);
		    	int limit = Math.max(50, multi * fetchCount);
		    	
		    	
		    	int randRange = total/limit;
		    	int begIndex = 0;
		    	if (randRange == 0)
		    		begIndex = 0;
		    	else
		    		begIndex = (new Random().nextInt(randRange))*limit;
		    	
		    	// Each pass advances one block. After the block offset moves past total it resets
		    	// to 0 and counts a circle, so the loop stops after two wraps even if fewer than
		    	// count rows were found.
		    	for (int circle = 0; krecords.size() < count && circle < 2; )
		    	{
			    	String sqlStr = String.format("SELECT %s FROM krDb_%d.krecords as Krecord %s order by Krecord.id limit %d,%d", 
			    								   fields, pkid,extraCondition.length() > 0 ? " where "+extraCondition : "", begIndex, limit);

				    List<Krecord>randKrecords = krecordsBySql(sqlStr, book_mongoId, m_db);
	
				    int i = 0;
				    for (; i < randKrecords.size() && krecords.size() < count; i++)
				    {
				    	// nextInt(multi) is 0 half the time when multi is 2, and always 0 when
				    	// multi is 1.
				    	if (new Random().nextInt(multi) == 0)
				    		krecords.add(randKrecords.get(i));
				    }
				    
				    begIndex += limit;
				    
				    if (begIndex > total)
				    {
				    	begIndex = 0;
				    	circle++;
				    }				    	
		    	}
		    }
		}
	
	    
		return krecords;		
	}
	
	
	/**
	 * Returns up to count records next to the record with id which. Forward takes ids below it
	 * ordered by ord descending, so the nearest earlier record comes first. Otherwise it takes ids
	 * above it ordered by ord ascending. Ids are compared by id, but rows are sorted by the ord
	 * column.
	 */
	public List<Krecord> getKrecordOfgetKrecordsOfSiblings(Book book, int count, int which, boolean forward, boolean noDecoration)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		int pkid = book.pkid;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db == null) return krecords;
		
	    int bkiid = Database.instance().Books().getBkiid(db, book);
	    
	    String fields = fieldsForQueryKrecord();
		
		StringBuilder sqlStr = new StringBuilder(String.format("SELECT %s FROM krDb_%d.krecords as Krecord Where ", fields, pkid));

		if (bkiid > 0)
	    	sqlStr.append(String.format(" Krecord.bkiid = %d AND ", bkiid));
			    
	    if (noDecoration && hasDecorationField(pkid))
	    {
	    	sqlStr.append(" Krecord.decoration = 0 AND ");
		}
	    
		sqlStr.append("Krecord.id");
		sqlStr.append(forward ? "<" : ">");
		sqlStr.append(which);
		sqlStr.append(" order by ord "+ (forward ? "DESC" : "ASC"));
		sqlStr.append(" limit "+count);
		
		
		krecords = krecordsBySql(sqlStr.toString(), book.mongoId, m_db);
	
		return krecords;		
	}	
	
	
	/**
	 * Counts distinct ref_ids that pass levelConditions(learnMode), skipping decoration rows where
	 * that column exists. NEWONLY and REVIEWANDNEW use a LEFT JOIN, so records with no mem row
	 * still count. For example, NEWONLY counts a never-studied record because its Mem.level is
	 * NULL. Other modes use an INNER JOIN, which needs a mem row.
	 */
	private int krecordsCountByLearnMode(Book book, int learnMode)
	{
		int count = 0;
		
		int pkid = book.pkid;
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);
		    
		    String joinMethod = " INNER";
		    if (learnMode == Krecords.LEARN_MODE_NEWONLY || learnMode == Krecords.LEARN_MODE_REVIEWANDNEW)
		    	joinMethod = " LEFT";
		    
		    
			String joins = String.format(" %s JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`)", joinMethod);
			
			StringBuilder conditions = new StringBuilder();
			conditions.append(" WHERE");
			if (bkiid > 0)
				conditions.append(String.format(" Krecord.bkiid = %d AND ", bkiid));
			
			if (hasDecorationField(pkid))
				conditions.append(" Krecord.decoration = 0 AND ");
			
			conditions.append("(");
			conditions.append(levelConditions(learnMode));
			conditions.append(")");
	
			
			String sqlStr = String.format("SELECT count(distinct ref_id) FROM krDb_%d.krecords as Krecord %s %s", pkid, joins, conditions);
		    
			count = getIntBySql(sqlStr);		    
		}

        
	    return count;
	}	
	
	/**
	 * Only the alphabetic orders produce SQL, sorting on the upper-cased question so the order
	 * ignores case. Every other order returns an empty string, leaving row order to SQLite or to a
	 * later shuffle.
	 */
	public static String getStudySqlOrder(int studyOrder)
	{
		String order = "";
		
		switch (studyOrder)
		{
		case KRECORDS_ORDER_AUTO:
		case KRECORDS_ORDER_EASYFIRST:
			break;
		case KRECORDS_ORDER_HARDFIRST:
			break;
		case KRECORDS_ORDER_RANDOM:
			break;
			
		case KRECORDS_ORDER_ALPHABETIC:
			order = " order by UPPER(`Krecord`.`question`)";
			break;
		case KRECORDS_ORDER_ALPHABETIC_INVERTED:
			order = " order by UPPER(`Krecord`.`question`) DESC";
			break;
			
		case KRECORDS_ORDER_REVERSED:
			break;
		}
		
		return order;
	}
	
	/**
	 * AUTO and EASYFIRST sort by most recent ts first, then lower df, then higher level. HARDFIRST
	 * sorts by higher df first, then lower level, then older ts. The returned clause names the Mem
	 * alias, so it only works in queries that define Mem; other orders return an empty string.
	 */
	public static String getStudySqlOrderOfReview(int studyOrder)
	{
		String order = "";
		
		switch (studyOrder)
		{
		case KRECORDS_ORDER_AUTO:
		case KRECORDS_ORDER_EASYFIRST:
			order = " order by `Mem`.`ts` DESC, `Mem`.`df`, `Mem`.`level` DESC";
			break;
		case KRECORDS_ORDER_HARDFIRST:
			order = " order by `Mem`.`df` DESC, `Mem`.`level`, `Mem`.`ts`";
			break;
		case KRECORDS_ORDER_RANDOM:
			break;
		case KRECORDS_ORDER_ALPHABETIC:
			
			break;
		case KRECORDS_ORDER_ALPHABETIC_INVERTED:
			break;
		case KRECORDS_ORDER_REVERSED:
			break;
		}
		
		return order;
	}
	

	
	
	
	/**
	 * Reads the eight columns from fieldsForQueryKrecord by position, on the database passed in.
	 * An empty or null ref_id falls back to the record's own _id, so a mem lookup still has a key.
	 * A 9th column sets kbaseId, and a 10th replaces book_mongoId; only the cache query in
	 * cacheKrecordByMongoId selects them.
	 */
	private List<Krecord> krecordsBySql(String sqlStr, String book_mongoId, SQLiteDatabase db)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		
		Cursor cursor = db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst())
		{
			int columnCount = cursor.getColumnCount();
			do
			{
				Krecord krecord = new Krecord();
				
				int cols = 0;
				krecord.krecordId  	= cursor.getInt(cols++);
				krecord.mongoId 	= cursor.getString(cols++);		
				krecord.refId 	= cursor.getString(cols++);		
				if (krecord.refId == null || krecord.refId.length() == 0)
					krecord.refId = krecord.mongoId;
				krecord.book_mongoId= book_mongoId;
				krecord.type  		= cursor.getInt(cols++);
				krecord.question	= cursor.getString(cols++);		
				krecord.answer		= cursor.getString(cols++);
				krecord.notes		= cursor.getString(cols++);
				krecord.notes1 		= cursor.getString(cols++);	
				
				// cache queries add the kbiid and bkid columns
				if (columnCount >= 9)
				{
					krecord.kbaseId		= cursor.getInt(cols++);	
				}
				if (columnCount >= 10)
				{
					krecord.book_mongoId		= cursor.getString(cols++);	
				}
				
				krecords.add(krecord);
			} 
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return krecords;
	}
	
	/**
	 * Returns a bare WHERE fragment with no surrounding parentheses; the NEWONLY form contains an
	 * OR, so callers wrap it. The due test compares Mem.nrt with adjustedNowUtc(). Modes other
	 * than the four constants produce an empty string.
	 */
	public static String levelConditions(int learnMode)
	{
		String conditions = "";
		
		if (learnMode == LEARN_MODE_LEARNED)
		{
			conditions = String.format("Mem.level > 0 AND Mem.level <= %d", 15);
		}
		else
		{
			if (learnMode == LEARN_MODE_NEWONLY)
				conditions = "Mem.level IS NULL OR Mem.level = 0";
	
			if (learnMode == LEARN_MODE_REVIEWONLY || learnMode == LEARN_MODE_REVIEWANDNEW)
				conditions = String.format("Mem.nrt <= %d", adjustedNowUtc());
		}
		
		return conditions;		
	}	
	
	
	/**
	 * This column order is a contract with the positional reads in krecordsBySql; qtype is read
	 * into type.
	 */
	private String fieldsForQueryKrecord()
	{
		return ("Krecord.id, Krecord._id, Krecord.ref_id, Krecord.qtype, " + 
				"Krecord.question, Krecord.answer, Krecord.notes, " +
				"Krecord.notes1");
	}
	
	/**
	 * This column order is a contract with memsByKrecord, memsByKrecords and
	 * getKrecordsOfReviewFromKbase. df is read into difficulty, krid into krecord_id and krid1
	 * into last1_krecord_id.
	 */
	private String s_fieldsForQueryMems()
	{
		return "Mem.id, Mem.level, Mem.df, Mem.memo, Mem.ts, Mem.krid, Mem.krid1, Mem.bkid, Mem.bkid1";
	}
	
	/**
	 * Returns true when the cache database's krecords table has a row with this _id, passed as a
	 * bound argument. String.valueOf turns a null krid into the text "null".
	 */
	public boolean krecordExistInCache(String krid)
	{
		boolean result = false;
		
		String sqlStr = "select id from krecords where _id = ?";
		Cursor cursor = Database.instance().cacheDb().rawQuery(sqlStr, new String[] { String.valueOf(krid) });
		
		if (cursor.moveToFirst())
			result = true;
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Collects the book's questions in lowercase into a set, so questions that differ only by case
	 * count once. The page limit applies before deduplication, so the set can be smaller than
	 * limit. This query runs on the package database returned by krecordsDb, not on m_db.
	 */
	public Set<String> getQuestions(Book book, int limitIndex, int limit)
	{
		Set<String> questions = new HashSet<String>();
		
		int pkid = book.pkid;
		
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null)
		{
		    int bkiid = Database.instance().Books().getBkiid(db, book);
		    
		    String sqlStr = "";
		    
			String limitStr = "";
			if (limit > 0)
				limitStr = String.format(" limit %d,%d", limitIndex, limit);
			
			String order = "order by Krecord.id";
				
			if (bkiid > 0)
				sqlStr = String.format("SELECT Krecord.question FROM krDb_%d.krecords as Krecord  WHERE Krecord.bkiid = %d %s %s", book.pkid, bkiid, order, limitStr);
			else
				sqlStr = String.format("SELECT Krecord.question FROM krDb_%d.krecords as Krecord %s %s", book.pkid, order, limitStr);

		    Cursor cursor = db.rawQuery(sqlStr, null);
		    if (cursor.moveToFirst())
		    {
		    	do
		    	{
		    		questions.add(cursor.getString(0).toLowerCase());
		    	}
		    	while(cursor.moveToNext());
		    }
		    cursor.close();
		}
		
		return questions;
	}
}
