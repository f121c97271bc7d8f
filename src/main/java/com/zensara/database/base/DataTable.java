/*
 * Base class for tables in one SQLite database that turns JSON rows into insert and update
 * statements and maps between integer ids and Mongo-style "_id" strings. Each JSON row's fields
 * are flattened to strings by getFieldValue, kept only when columnExist finds a matching column,
 * quoted by doubling single quotes, and written either as an UPDATE of the row found by a lookup
 * query or as an INSERT ... SELECT with a newly allocated id. Column sets and the users id maps
 * sit in static maps, so every instance shares them for the life of the process. Query results can
 * be sent back out as a JSON array string, and changes are announced to java.util.Observer
 * instances through notifyChanged.
 */
package com.zensara.database.base;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

@SuppressLint({"UseSparseArrays", "UseSparseArrays"})
public class DataTable extends Observable {
	public static interface CancelUpdate {
		public boolean isCanceled();
	}
	
	// Each code in g_pendcode maps to the value at the same index in g_pdecode. "&amp;" comes last
	// so that "&amp;dot;" turns into "&dot;" and not into ",".
	final static String[] g_pendcode = {"&dot;", "&ln;", "&amp;"};
	final static String[] g_pdecode = {",", "\n", "&"};
	
	// Keyed by the table name exactly as passed to columnExist, including any "db." prefix, so
	// "userDb.users" and "users" are cached separately. Created lazily and never cleared here, so
	// a column added after the first lookup stays unseen.
	private static Map<String, Set<String>> g_tableSchema = null;
	// Integer id to "_id" for the users table, filled by id2MongoId; static, so it is shared by
	// all instances.
	private static Map<Integer, String> g_userMongoIdCache = new HashMap<Integer, String>();
	private static Map<Integer, String> g_kbaseMongoIdCache = new HashMap<Integer, String>();
	// "_id" to integer id for the users table, filled by mongoId2Id.
	private static Map<String, Integer> g_userIdCache = new HashMap<String, Integer>();
	private static Map<String,Integer> g_kbaseIdCache = new HashMap<String, Integer>();
	
	// The highest id this instance has handed out through lastId(); it is per instance, not
	// static.
	private int m_lastId = 0;
	protected SQLiteDatabase m_db;
	protected String m_tableName = "";
	
	protected DataTable(SQLiteDatabase db, String tableName) {
		m_db = db;
		m_tableName = tableName;
	}
	
	// Callers must pair this with endTransaction and call setTransactionSuccessful in between for
	// the work to commit; on Android, ending without it rolls back.
	public void beginTransaction() {
		m_db.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		m_db.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		m_db.endTransaction();
	}
	
	// Returns the largest ts as stored, compared by SQLite ordering, or an empty string when the
	// table has no rows.
	public String lastModified() {
		String lastTime = "";
		
		final String sqlStr = String.format("select ts from %s order by ts desc limit 1", m_tableName);
        Cursor sqlResult = m_db.rawQuery(sqlStr, null);
        if (sqlResult.moveToFirst()) {
        	lastTime = sqlResult.getString(0);
        }
        
        sqlResult.close();
        
        return lastTime;
	}
	
	public boolean columnExist(String tableName, String fieldName) {
		if (g_tableSchema == null) {
			g_tableSchema = new HashMap<String, Set<String>>();
		}
		
		Set<String> schema = g_tableSchema.get(tableName);
		if (schema == null) {
			try {
				String dbName = "";
				String tbName = tableName;
				int pos = tableName.indexOf(".");
				if (pos > 0) {
					dbName = tableName.substring(0, pos) + ".";
					tbName = tableName.substring(pos+1);
				}
				schema = new HashSet<String>();
				String sql = String.format("PRAGMA %stable_info(%s)", dbName, tbName);
				Cursor sqlResult = m_db.rawQuery(sql, null);
				if (sqlResult.moveToFirst()) {
					do {
						schema.add(sqlResult.getString(1));
					} while (sqlResult.moveToNext());
				}
				sqlResult.close();
				// An empty set is stored too, so a missing table is not queried again.
				g_tableSchema.put(tableName, schema);
			} catch (Exception e) {
				Log.e("db", e.toString());
			}
		}
		
		return schema.contains(fieldName);
	}
	
	// Calendar millis count from the epoch in UTC whatever the time zone; integer division drops
	// the fraction, e.g. 1700000000999 ms gives 1700000000 s.
	public static long nowUtc() {
    	Calendar cal = Calendar.getInstance();
    	long time = cal.getTimeInMillis();
    	return time/1000;
    }
	
	public static long adjustedNowUtc() {
		// Adds the offset kept in Pref to the device time, so both must be in seconds.
		return nowUtc() + Pref.instance().timeDiff(); 
	}
	
	// Each call reads the table again and never returns less than one more than the last id it
	// gave. Example: max id 41 gives 42 first; after rows up to 50 are inserted, the next is 51.
	protected int lastId() {
		m_lastId = Math.max(m_lastId + 1, lastId(m_tableName));
		return m_lastId;
	}
	
	protected int lastId(String tableName) {
		return lastId(m_db, tableName);
	}
	
	// Gives the next free id, not the last one: ids 3 and 7 give 8, and an empty table gives 1.
	protected int lastId(SQLiteDatabase db, String tableName) {
		int id = 1;
		final String sqlStr = String.format("select id from %s order by id desc limit 1", tableName);
        Cursor cursor = db.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
        	id = cursor.getInt(0) + 1;
        }
        
        cursor.close();
        return id;
	}
	
	// Each code is searched for again after replacing, so a decoded "&" that forms a new "&amp;"
	// is decoded too. Example: "&amp;amp;" ends as "&".
	protected String decodeString(String value) {
		String result = value;
		
		int pos = -1;
		for (int i = 0; i < g_pendcode.length; i++) {
			do {
				pos = result.indexOf(g_pendcode[i]);
				if (pos < 0) break;
				result = result.replace(g_pendcode[i], g_pdecode[i]);
			} while (true);
		}
		
		return result;
	}

	// Finds the first row matching conditions, which is inserted as raw SQL, and updates it by id;
	// if none matches, inserts a new row. SQL errors are only logged, and the return value stays 0
	// either way.
	protected int updateRow(String tableName, String[] fields, String[] row, String conditions, Map<String, String> extraValues) {
		int result = 0;
		
		StringBuilder sqlStr = new StringBuilder();
		
		sqlStr.append("select id from ").append(tableName).append(" where ").append(conditions);
        Cursor sqlResult = m_db.rawQuery(sqlStr.toString(), null);
        if (sqlResult.moveToFirst()) {
        	int id = sqlResult.getInt(0);
	        
	        StringBuilder setStr = new StringBuilder();
	        // fields and row are paired by index and stop at the shorter array; "id" is skipped so
	        // the found row keeps its id, and names that are not columns are skipped.
	        for (int i = 0; i < fields.length && i < row.length; ++i) {
	        	String key = fields[i];
				if (key.equals("id")) continue;
				if (!columnExist(tableName, key)) continue;
				
				String value = row[i];
				if (value == null) value = "";
				if (setStr.length() != 0) {
					setStr.append(",");
				}
				
				setStr.append(key);
				setStr.append("='");
				// Doubling quotes keeps the value inside one SQL literal, e.g. O'Neil becomes
				// 'O''Neil'.
				setStr.append(value.replace("'", "''"));
				setStr.append("'");
	        }
	        
	        // Each extra value is written as a quoted literal after the row's fields.
	        if (extraValues != null) {
	        	Set<String> extraKeys = extraValues.keySet();
	        	for (Iterator<String> extraKeyIte = extraKeys.iterator(); extraKeyIte.hasNext(); ) {
	        		String key = extraKeyIte.next();
	        		String value = extraValues.get(key).toString();
	        		
	        		setStr.append(",");
					setStr.append(key);
					setStr.append("='");
					setStr.append(value.replace("'", "''"));
					setStr.append("'");
	        	}
	        }
	        
	        sqlStr.setLength(0);
	        sqlStr.append("update ").append(tableName).append(" set ").append(setStr).append(" where id = ").append(id);
        } else {					// 当前记录不存在本地，需要插入
        	// The new row gets one more than the table's current largest id.
        	int id = lastId(tableName);
        	
        	// Both lists start with the id entry, so each later entry is written after a comma and
        	// the two lists stay in the same order.
        	StringBuilder columnStr = new StringBuilder("`id`");
        	StringBuilder selectStr = new StringBuilder(String.format("%d as `id`", id));
        	
        	for (int i = 0; i < fields.length && i < row.length; ++i) {
	        	String key = fields[i];
				if (key.equals("id")) continue;
				if (!columnExist(tableName, key)) continue;
				
				String value = row[i];
				if (value == null) value = "";
				
				if (selectStr.length() != 0) {
					selectStr.append(",");
					columnStr.append(",");
				}
				
				selectStr.append("'").append(value.replace("'", "''")).append("' as ").append(key);
				columnStr.append(key);
	        }

        	if (extraValues != null) {
	        	Set<String> extraKeys = extraValues.keySet();
	        	for (Iterator<String> extraKeyIte = extraKeys.iterator(); extraKeyIte.hasNext(); ) {
	        		String key = extraKeyIte.next();
	        		String value = extraValues.get(key).toString();

					selectStr.append(",").append("'").append(value.replace("'", "''")).append("' as ").append(key);
					columnStr.append(",").append(key);
	        	}
	        }
        	
        	sqlStr.setLength(0);
        	// Example: fields {name}, row {"Bo"}, id 5 gives insert into t (`id`,name) select 5 as
        	// `id`,'Bo' as name.
        	sqlStr.append("insert into ").append(tableName).append(" (").append(columnStr).append(") select ").append(selectStr);
        }

        sqlResult.close();

		try {
			m_db.execSQL(sqlStr.toString());
		} catch (SQLException se) {
			Log.e("db", se.toString());
		}
		
		return result;
	}
	
	protected int updateRow(JsonNode row, String conditions, Map<String, String> extraValues) {
		return updateRow(m_db, m_tableName, row, conditions, extraValues);
	}
	
	// Returns 0 on success, for a JSON null row, or -1 when the statement fails.
	protected int updateRow(SQLiteDatabase db, String tableName, JsonNode row, String conditions, Map<String, String> extraValues) {
		int result = 0;
		
		if (row.isNull()) return result;
		
		StringBuilder sqlStr = new StringBuilder();
		
		// Copies the map, because matched keys are removed below and the caller's map, shared by
		// every row in updateRows, must keep all its keys.
		if (extraValues != null) extraValues = new HashMap<String, String>(extraValues);
		// With no conditions the row is matched by its own "_id"; String.valueOf turns a null id
		// into "null".
		if (conditions.length() == 0) {
			sqlStr.append("select id from ").append(tableName).append(" where _id = '").append(String.valueOf(mongoId(row)).replace("'", "''")).append("'");
		} else {
			sqlStr.append("select id from ").append(tableName).append(" where ").append(conditions);
		}
		
        Cursor sqlResult = db.rawQuery(sqlStr.toString(), null);
        if (sqlResult.moveToFirst()) {
        	int id = sqlResult.getInt(0);
	        
	        StringBuilder setStr = new StringBuilder();
	        Iterator<String> ite = row.getFieldNames();
            for (;ite.hasNext();) {
            	String key = ite.next();
				if (key.equals("id")) continue;
				if (!columnExist(tableName, key)) continue;
				
				String value = getFieldValue(row, key);

				// A key in extraValues overrides the JSON value, and the key is removed from this
				// row's copy of the map, so it is not written again below.
				if (extraValues != null && extraValues.containsKey(key)) {
					value = extraValues.get(key);
					extraValues.remove(key);
				}
				
				if (setStr.length() != 0) {
					setStr.append(",");
				}
				
				setStr.append(key);
				setStr.append("='");
				setStr.append(value.replace("'", "''"));
				setStr.append("'");
            }
            
            // After the loop, "sync" is still present only when the row had no sync column field;
            // the update then writes sync=1 whatever value the map holds, e.g. {sync:"0"} still
            // gives sync=1. No other extra keys are written on this path.
            if (extraValues != null && extraValues.containsKey("sync")) {
            	setStr.append(",sync=1");
            }
            
	        sqlStr.setLength(0);
	        sqlStr.append("update ").append(tableName).append(" set ").append(setStr).append(" where id = ").append(id);
        } else {					// 当前记录不存在本地，需要插入
        	// Takes the id from the JSON when it has one. Otherwise it comes from lastId() for
        	// this table, or from a fresh query for another table.
        	int id = getLastId(row, tableName);
        	
        	StringBuilder columnStr = new StringBuilder("`id`");
        	StringBuilder selectStr = new StringBuilder(String.format("%d as `id`", id));
        	
        	Iterator<String> ite = row.getFieldNames();
        	for (;ite.hasNext();) {
            	String key = ite.next();
				if (key.equals("id")) continue;
				if (!columnExist(tableName, key)) continue;
				
				String value = getFieldValue(row, key);
				if (value == null) value = "";

				if (extraValues != null && extraValues.containsKey(key)) {
					value = extraValues.get(key);
					extraValues.remove(key);
				}
				
				if (selectStr.length() != 0) {
					selectStr.append(",");
					columnStr.append(",");
				}
				
				selectStr.append("'").append(value.replace("'", "''")).append("' as ").append(key);
				columnStr.append(key);
            }
        	
        	// Only extra keys the row did not consume are left here, so each column appears once
        	// in the insert.
        	if (extraValues != null) {
	        	Set<String> extraKeys = extraValues.keySet();
	        	for (Iterator<String> extraKeyIte = extraKeys.iterator(); extraKeyIte.hasNext(); ) {
	        		String key = extraKeyIte.next();
	        		String value = extraValues.get(key).toString();

					selectStr.append(",").append("'").append(value.replace("'", "''")).append("' as ").append(key);
					columnStr.append(",").append(key);
	        	}
	        }
        	
        	sqlStr.setLength(0);
        	sqlStr.append("insert into ").append(tableName).append(" (").append(columnStr).append(") select ").append(selectStr);
        }
        
        sqlResult.close();

		try {
			db.execSQL(sqlStr.toString());
		} catch (SQLException se) {
			result = -1;
			Log.e("db", se.toString());			
		}
		
		return result;
	}
	
	protected int updateRows(JsonNode rows, Map<String, String> extraValues) {
		return updateRows(m_tableName, rows, extraValues);
	}
	
	// Every element is matched by "_id". Returns 0 when all succeed, else minus the number that
	// succeeded, e.g. 10 rows with 3 failures gives -7; when every row fails, the result is also
	// 0.
	protected int updateRows(String tableName, JsonNode rows, Map<String, String> extraValues) {
		int result = 0;
		
		int errorNum = 0;
		for (int i = 0; i < rows.size(); ++i) {
			JsonNode row = rows.get(i);
			if (updateRow(m_db, tableName, row, "", extraValues) < 0) {
				++errorNum;
			}
		}
		
		if (errorNum > 0) {
			int succeedNum = rows.size() - errorNum;
			result = -1 * succeedNum; 
		}
		
		return result;
	}
	
	
	// The builders are only presized buffers; insertRow clears them before use.
	protected int insertRow(JsonNode row) {
		int id = lastId(m_tableName);
		StringBuilder columnStr = new StringBuilder(1024*9/2);
        StringBuilder selectStr = new StringBuilder(1024*8/2);
        return insertRow(m_db, m_tableName, row, id, columnStr, selectStr);
	}
	
	protected int insertRow(String tableName, JsonNode row) {
		int id = lastId(tableName);
		StringBuilder columnStr = new StringBuilder(1024*3/4);
        StringBuilder selectStr = new StringBuilder(1024*2/4);
        return insertRow(m_db, tableName, row, id, columnStr, selectStr);
	}
	
	// Reuses the caller's builders: columnStr ends up holding the whole statement and selectStr
	// the value list. The id argument is always used, and a JSON "id" field is ignored. Returns 0
	// on success or for a JSON null row, and -1 on an SQL error.
	protected int insertRow(SQLiteDatabase db, String tableName, JsonNode row, int id, StringBuilder columnStr, StringBuilder selectStr) {
		int result = 0;
		
		try {
			if (row.isNull()) return result;
			
			columnStr.setLength(0);
	        columnStr.append("insert into ").append(tableName).append(" (").append("id");
	        
	        selectStr.setLength(0);
	        selectStr.append(id);
	        selectStr.append(" as id");
	        
	        Iterator<String> ite = row.getFieldNames();
	        while (ite.hasNext()) {
	        	String key = ite.next();
				if (key.equals("id")) continue;
				if (!columnExist(tableName, key)) continue;
				
				String value = getFieldValue(row, key);
				
				selectStr.append(",").append("'").append(value.replace("'", "''")).append("' as ").append(key);
				columnStr.append(",").append(key);
	        }
	        columnStr.append(") select ");
	        
	        final String sqlStr = columnStr.append(selectStr).toString();

			db.execSQL(sqlStr);
		} catch (SQLException e) {
			result = -1;
			
			e.printStackTrace();

			Log.e("db", e.toString());			
		}
		
		return result;
	}
	
	protected int insertRows(JsonNode rows) {
		return insertRows(m_tableName, rows);
	}
	
	// 避免单个字符串太长的问题，每行的操作单独执行
	protected int insertRows(String tableName, JsonNode rows) {
		int result = 0;
		
		int errorNum = 0;
		int id = lastId(tableName);
		
		StringBuilder columnStr = new StringBuilder(1024*9/2);
        StringBuilder selectStr = new StringBuilder(1024*8/2);
		
		for (int i = 0; i < rows.size(); ++i, id++) {
			JsonNode row = rows.get(i);
			if (insertRow(m_db, tableName, row, id, columnStr, selectStr) < 0) {
				++errorNum;
			}
		}
		
		if (errorNum > 0) {
			int succeedNum = rows.size() - errorNum;
			result = -1 * succeedNum; 
		}
		
		return result;
	}
	
	// First column of the first row, or an empty string when the query returns no rows.
	public String getStringBySql(String sql) {
		String value = "";
		
		Cursor result = m_db.rawQuery(sql, null);
		if (result.moveToFirst()) {
			value = result.getString(0);
		}
		result.close();
		
		return value;
	}
	
	public String getStringBySql(String sql, SQLiteDatabase db) {
		String value = "";
		
		Cursor result = db.rawQuery(sql, null);
		if (result.moveToFirst()) {
			value = result.getString(0);
		}
		result.close();
		
		return value;
	}
	
	// Returns -1 when the query returns no rows, so a stored -1 looks the same as no row.
	public int getIntBySql(String sql) {
		int value = -1;
		
		Cursor result = m_db.rawQuery(sql, null);
		if (result.moveToFirst()) {
			value = result.getInt(0);
		}
		result.close();
		
		return value;
	}
	
	public int getIntBySql(String sql, SQLiteDatabase db) {
		int value = -1;
		
		Cursor result = db.rawQuery(sql, null);
		if (result.moveToFirst()) {
			value = result.getInt(0);
		}
		result.close();
		
		return value;
	}
	
	// "_id" is either a plain string or an object holding "$id", e.g. {"_id":{"$id":"abc"}} gives
	// "abc"; with no "_id" field the result is an empty string.
	public String mongoId(JsonNode row) {
		JsonNode idNode = row.get("_id");
		String s = idNode != null ? idNode.getTextValue() : "";
		if (idNode != null) {
			JsonNode node = idNode.get("$id");
			if (node != null) {
				s = node.getTextValue();
			} else {
				s = idNode.getTextValue();
			}
		}
		
		return s;
	}
	
	// The field is either a number or an object holding "sec", e.g. {"ts":{"sec":1500}} gives
	// 1500; a missing field gives 0.
	public int dateFromMongoDate(JsonNode row, String fieldName) {
		int t = 0;
		JsonNode idNode = row.get(fieldName);
		if (idNode != null) {
			JsonNode node = idNode.get("sec");
			if (node != null) {
				t = node.asInt();
			} else {
				t = idNode.asInt();
			}
		}
		
		return t;
	}
	
	public String id2MongoId(int id) {
		return id2MongoId(id, "id", m_tableName);
	}
	
	public String id2MongoId(int id, String tableName) {
		return id2MongoId(id, "id", tableName);
	}
	
	// Only the users table with field "id" uses the cache; everything else queries the table in
	// the userDb schema each time.
	public String id2MongoId(int id, String fieldName, String tableName) {
		String idString = "";
		
		boolean addToCache = cacheMongoId(fieldName, tableName);
		if (addToCache) {
			idString = id2MongoIdInCache(id, tableName);
		}
		
		// An empty string means a cache miss or no cache, so the database is queried.
		if (idString.length() == 0) {
			Cursor result = m_db.rawQuery(String.format("Select _id from userDb.%s where %s =%d", tableName, fieldName, id), null);			
			if (result.moveToFirst()) {
				idString = result.getString(0); 
			}
			result.close();
			
			if (addToCache) {
				addId2MongoIdToCache(id, tableName, idString);
			}
		}
		
		return idString;
	}
	
	public int mongoId2Id(String mongoId) {
		return mongoId2Id(mongoId, m_tableName);
	}
	
	// 0 means not found. Only users lookups by id are cached, and a cached 0 is looked up again on
	// the next call.
	public int mongoId2Id(String mongoId, String tableName) {
		int id = 0;
		boolean addToCache = cacheMongoId("id", tableName);
		if (addToCache) {
			id = mongoId2IdInCache(mongoId, tableName);
		}
		
		if (id == 0) {
			Cursor result = m_db.rawQuery(String.format("Select id from %s where _id ='%s'", tableName, String.valueOf(mongoId).replace("'", "''")), null);			
			if (result.moveToFirst()) {
				id = result.getInt(0); 
			}
			result.close();
			
			if (addToCache) {
				addMongoId2IdToCache(mongoId, tableName, id);
			}
		}
		
		return id;
	}
	
	// Runs the query with bound args and turns each row into a JSON object of column name to
	// string, with SQL NULL and "null" both stored as "". Returns the array text, or an empty
	// string rather than "[]" when no row matches.
	protected String dataForSync(String sqlStr, String... args) {
		String data = "";
		
		Cursor sqlResult = m_db.rawQuery(sqlStr, args);
        if (sqlResult.moveToFirst()) {
        	ArrayNode rows = JsonNodeFactory.instance.arrayNode();
	        do {
	        	ObjectNode row = JsonNodeFactory.instance.objectNode();
	        	
	        	int columnCount = sqlResult.getColumnCount();
	        	for (int i = 0; i < columnCount; ++i) {
	        		String value = sqlResult.getString(i);
	        		if (value == null || value.equals("null")) value = "";
	        		row.put(sqlResult.getColumnName(i), value);
	        	}
	        	
	        	rows.add(row);
	        } while (sqlResult.moveToNext());
	        data = rows.toString();
        }
        
        sqlResult.close();
        return data;
	}
	
	// Flattening rules: "_id" goes through mongoId, {"$id":x} gives x, {"sec":n} gives n as text,
	// text stays as it is, arrays are joined with "|" (e.g. ["a",2] gives "a|2"), booleans give
	// "1" or "0", and anything else gives its JSON text. A result of "null" becomes "".
	protected String getFieldValue(JsonNode row, String fieldName) {
		String value = "";
		
		if (fieldName.equals("_id")) {
			return mongoId(row);
		}
		
		JsonNode node = row.get(fieldName);
		if (node != null) {
			if (node.has("$id")) {
				node = node.get("$id");
				value = node.getTextValue();
			} else if (node.has("sec")) {
				node = node.get("sec");
				value = node.asText();
			} else if (node.isTextual()) {
				value = node.getTextValue();
			} else if (node.isArray()) {
				for (int j = 0; j < node.size(); ++j) {
					String v = "";
					JsonNode t = node.get(j);
					if (t.isTextual()) {
						v = t.getTextValue();
					} else {
						v = t.toString();
					}
					
					if (value.length() > 0) {
						value += "|";
					}
					
					value += v; 
				}
			} else if (node.isBoolean()) {
				value = node.asBoolean() ? "1" : "0";
			} else {
				value = node.toString();
			}
		}
		
		if (value.equals("null")) value = "";
		
		return value;
	}
	
	private int getLastId(JsonNode row, String tableName) {
		JsonNode idNode = row.get("id");
		// A JSON "id" is read with asInt. For this instance's own table, lastId() also advances
		// m_lastId, so repeated inserts get increasing ids.
		int id = idNode != null ? idNode.asInt() : tableName.equals(m_tableName) ? lastId() : lastId(tableName);
		return id;
	}
	
	// Only lookups of the users table by "id" use the static caches.
	private boolean cacheMongoId(String fieldName, String tableName) {
		boolean cached = false;
		if (tableName.equals("users") && fieldName.equals("id")) {
			cached = true;
		}
		
		return cached;
	}
	
	private String id2MongoIdInCache(int id, String tableName) {
		String mongoId = "";
		if (tableName.equals("users") && g_userMongoIdCache.containsKey(id)) {
			mongoId = g_userMongoIdCache.get(id);
		}
		
		return mongoId;
	}

	private void addId2MongoIdToCache(int id, String tableName, String mongoId) {
		if (tableName.equals("users")) {
			g_userMongoIdCache.put(id, mongoId);
		} else if (tableName.equals("kbases")) {
			g_kbaseMongoIdCache.put(id, mongoId);
		}
	}
	
	private int mongoId2IdInCache(String mongoId, String tableName) {
		int id = 0;
		if (tableName.equals("users") && g_userIdCache.containsKey(mongoId)) {
			id = g_userIdCache.get(mongoId);
		} else if (tableName.equals("kbases") && g_kbaseIdCache.containsKey(mongoId)) {
			id = g_kbaseIdCache.get(mongoId);			
		}
		
		return id;
	}
	
	private void addMongoId2IdToCache(String mongoId, String tableName, int id) {
		if (tableName.equals("users")) {
			g_userIdCache.put(mongoId, id);
		} else if (tableName.equals("kbases")) {
			g_kbaseIdCache.put(mongoId, id);
		}
	}
	
	// Placeholders follow this order: each kept field except id, then each name in extraValues,
	// then _id last. Example: fields {id,name,age} give "update t set name=?,age=? where _id = ?",
	// binding 1 to name, 2 to age and 3 to _id.
	protected SQLiteStatement createUpdateStatement(String tableName, String[] fields, List<String> extraValues) {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("update ").append(tableName).append(" set ");
		boolean hasField = false;
		for (int i = 0; i < fields.length; ++i) {
        	String key = fields[i];
			if (key.equals("id")) continue;
			if (!columnExist(tableName, key)) continue;
			
			if (hasField) {
				sqlStr.append(",");
			}
			hasField = true;
			
			sqlStr.append(key);
			sqlStr.append("=?");
        }
		
		// Here the list holds column names, not values; their values are bound by the caller.
		if (extraValues != null) {
			for (int i = 0; i < extraValues.size(); ++i) {
				sqlStr.append(",");
				sqlStr.append(extraValues.get(i));
				sqlStr.append("=?");
			}
		}
		
		sqlStr.append(" where _id = ?");
		
		return m_db.compileStatement(sqlStr.toString());
	}
	
	/**
	 * Replaces the table's rows with rows exported from the old database: comma separated, "&" for
	 * an empty value. Their kbiid holds the kbase _id, which is mapped to the kbase id.
	 */
	protected int importRowsWithKbaseIds(String[] fieldNames, String content) {
		// split drops trailing empty strings, and an empty content gives one empty row.
		String[] rows = content.split("\n");
		// The delete and all inserts share one transaction. On an exception
		// setTransactionSuccessful is skipped, so endTransaction rolls back the delete too.
		m_db.beginTransaction();
		m_db.execSQL("delete from " + m_tableName);
		SQLiteStatement insertStatement = createInsertStatement(m_tableName, fieldNames, null);
		int i = 0;
		try {
			for (; i < rows.length; i++) {
				String[] row = rows[i].split(",");
				insertStatement.clearBindings();
				// Binding at j+1 matches the statement only when fieldNames starts with "id" and
				// every later name is a column, since createInsertStatement puts id first and
				// drops names that are not columns.
				for (int j = 0; j < fieldNames.length; j++) {
					// A missing trailing cell or a lone "&" becomes an empty value; no other
					// decoding is done here.
					String value = j < row.length && !row[j].equals("&") ? row[j] : "";
					if (fieldNames[j].equals("kbiid")) {
						// The exported kbiid is a kbase "_id"; when the kbases table has no match,
						// the lookup gives 0 and an empty value is stored.
						int kbaseId = mongoId2Id(value, "kbases");
						value = kbaseId > 0 ? String.valueOf(kbaseId) : "";
					}
					insertStatement.bindString(j + 1, value);
				}
				insertStatement.executeInsert();
			}
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("test", "import " + m_tableName + " error i=" + i + e.toString());
		}
		insertStatement.close();
		m_db.endTransaction();
		// i reaches rows.length only when every row was inserted; otherwise 0 is returned after
		// the rollback.
		return i < rows.length ? 0 : rows.length;
	}

	// Placeholder 1 is always id, followed by the kept fields in order, then the extraValues
	// names, each bound positionally by the caller.
	protected SQLiteStatement createInsertStatement(String tableName, String[] fields, List<String> extraValues) {
		StringBuilder sqlStr = new StringBuilder();
		
		StringBuilder columnStr = new StringBuilder("`id`");
    	StringBuilder selectStr = new StringBuilder("? as `id` ");
    	
    	for (int i = 0; i < fields.length; ++i) {
        	String key = fields[i];
			if (key.equals("id")) continue;
			if (!columnExist(tableName, key)) continue;
			
			selectStr.append(",");
			columnStr.append(",");
			
			selectStr.append("? as ").append(key);
			columnStr.append(key);
        }
    	
    	if (extraValues != null) {
        	for (int i = 0; i < extraValues.size(); ++i) {
        		String key = extraValues.get(i);

				selectStr.append(",? as ").append(key);
				columnStr.append(",").append(key);
        	}
        }
    	
    	sqlStr.append("insert into ").append(tableName).append(" (").append(columnStr).append(") select ").append(selectStr);
		
		return m_db.compileStatement(sqlStr.toString());
	}
	
	public String newMongoId() {
		return "";
	}
	
	public void notifyChanged(DataChangedNotify notify) {
		// Observable.notifyObservers does nothing unless setChanged was called first; it then
		// passes notify to each observer and clears the flag.
		setChanged();
		notifyObservers(notify);
	}
}
