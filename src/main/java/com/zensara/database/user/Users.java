/*
 * Looks up user attributes in userDb.users by local int id. It reaches sibling tables through the
 * user's mongo id: preferences, sync timestamps, and group and vip names in the base database.
 * update applies a server user record, spreading its exts, infos, prefs and schedules parts into
 * their own tables in one transaction before writing the user row itself. importData reloads the
 * users table from comma-separated text.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class Users extends DataTable {
public Users(SQLiteDatabase db) {
	super(db,"userDb.users");
}
public int idByEmail(String email) {
	int id = getIntBySql("SELECT id FROM userDb.users where email ='"+String.valueOf(email).replace("'", "''")+"'");
	return id;
}
public String mongoIdById(int id) {
	String mongoId = getStringBySql("SELECT _id FROM userDb.users where id ="+id);
	return mongoId;
}

public String nameById(int id) {
	String name = getStringBySql("SELECT username FROM userDb.users where id ="+id);
	return name;
}

public String emailById(int id) {
	String email = getStringBySql("SELECT email FROM userDb.users where id ="+id);
	return email;
}
	
public String groupNameById(int id) {
    int i = groupIDById(id);
	return groupName(i);
}

public int groupIDById(int id) {
	int i = getIntBySql("select users.grpid from userDb.users where users.id =" +id);
    return i;
}

public String notebookIdById(int id) {
	String notebookId = getStringBySql("SELECT notebkid FROM userDb.users where id =" + id);
	return notebookId;
}

public String vipnameById(int id) {
    int i = vipgradeById(id);
	return vipName(i);
}

public int vipgradeById(int id) {
	int i = getIntBySql("select vip from userDb.users where id =" +id);
    return i;
}
public int studyScheme(int id) {
	// userprefs rows are keyed by mongo id, not by the int id, hence the id2MongoId lookup.
	int i = getIntBySql("SELECT review_pattern from userDb.userprefs where uid ='" +id2MongoId(id, "users") + "'");
	return  i;
}

public int studyOrder(int id) {
	int i = getIntBySql("SELECT review_order from userDb.userprefs where uid ='" + id2MongoId(id, "users") + "'");
	return  i;
}

public int update(JsonNode row) {
	int result = 0;
	String _id = mongoId(row);
	m_db.beginTransaction();
	try {
		// All three sub-tables are matched on uid equal to the user's mongo id, and each
		// sub-object is stamped with that uid before writing.
		String condition = String.format("uid='%s'", String.valueOf(_id).replace("'", "''"));
		ObjectNode subRow = (ObjectNode)row.get("exts");
		if (subRow != null) {
			subRow.put("uid", _id);
			updateRow(m_db, "userDb.userexts", subRow, condition, null);
		}
		ObjectNode subRow1 = (ObjectNode)row.get("infos");
		if (subRow1 != null) {
			subRow1.put("uid", _id);
			updateRow(m_db, "userDb.userinfos", subRow1, condition, null);
		}
		ObjectNode subRow2 = (ObjectNode)row.get("prefs");
		if (subRow2 != null) {
			subRow2.put("uid", _id);
			// Prefs from the server are marked sync 1, so dataForSync in UserPrefs does not send
			// them back.
			subRow2.put("sync", 1);
			updateRow(m_db, "userDb.userprefs", subRow2, condition, null);
		}
		JsonNode subRows = row.get("schedules");
		if (subRows != null) {
			// Schedules.update opens its own transaction nested in this one and catches its own
			// errors. With SQLiteDatabase, a nested transaction ended without success makes the
			// outer one roll back at endTransaction.
			Database.instance().Schedules().update(_id, subRows);
		}
	} catch (Exception e) {
		e.printStackTrace();
		m_db.endTransaction();
		return -1;
	}
	m_db.setTransactionSuccessful();
	m_db.endTransaction();
	// The user row itself is written after the commit, outside the transaction. A failure in the
	// sub-tables returns -1 before this point; otherwise the result of this write is returned.
	result = updateRow(row, "", null);
	return result;
}
public int importData(String[] fieldNames, String content) {
	int errorCount = 0;
    int result = 0;
    if (content.length() == 0) {
        return result;
    }
	m_db.beginTransaction();
	String[] rows = content.split("\n");
	String tableName = m_tableName;
	String sqlStr = String.format("delete from %s ",tableName);
	m_db.execSQL(sqlStr);
	SQLiteStatement insertStatement = createInsertStatement(tableName, fieldNames, null /*exclusionFields*/ );
	int i = 0;
	try {
		for (; i < rows.length; i++) {
			String[] row = rows[i].split(",");
			// skip rows whose field count doesn't match
			if (row.length != fieldNames.length) {
				// Mismatched lines still count toward the returned total of rows.length.
				continue;
			}
			insertStatement.clearBindings();
			for (int j = 0; j < fieldNames.length; j++) {
				if (row[j].equals("&")) {
					row[j] = "";
				}
				insertStatement.bindString(j+1, j < row.length ? row[j] : "");
			}
			insertStatement.executeInsert();
		}
	} catch (Exception e) {
		Log.e("test", "import users  error i=" + i + e.toString());
		errorCount++;
	}
	insertStatement.close();
	// Only an error-free run commits, so the table delete and the inserts apply together; on
	// failure the earlier users rows stay and -1 is returned.
	if (errorCount == 0) {
		m_db.setTransactionSuccessful();
	}
	m_db.endTransaction();
	result = errorCount == 0 ? rows.length : -1;
    return result;
}

private String groupName(int groupID) {
	// Group and vip names live in the base database, so these queries pass
	// Database.instance().baseDb() instead of using m_db.
	String groupname = getStringBySql("select groups.name from groups where groups.id =" + groupID , Database.instance().baseDb());
	return groupname;
}
private String vipName(int vip) {
	String vipName = getStringBySql("select vip_indexes.name from vip_indexes where vip_indexes.grade =" + vip , Database.instance().baseDb());
	return vipName;
}

public boolean isManager(int uid) {
    boolean rtv = false;
    String sql = String.format("SELECT grpid,role from userDb.users where users.id = %d", uid);
    Cursor result = m_db.rawQuery(sql, null);
    if (result.moveToFirst()) {
        int groupId = result.getInt(0);
        String role = result.getString(1).toLowerCase();
        // Group id 1, or a role containing "admin" or "manager" in any letter case, makes the user
        // a manager; e.g. role "SiteAdmin" matches.
        if (groupId == 1 || role.contains("admin") || role.contains("manager")) {
            rtv = true;
        }
    }
    result.close();
    return rtv;
}

public boolean canDownloadUsedBooks(int uid) {
	return isManager(uid);
}
public int lastSyncTime(int uid) {
    int result = 0;
    String sqlStr = String.format("select ext_info_ts from userDb.last_sync where uid = '%s'",id2MongoId(uid, "users"));
    Cursor sqlResult = m_db.rawQuery(sqlStr, null);
    // A user with no last_sync row reads as 0.
    if (sqlResult.moveToFirst()) {
        result = sqlResult.getInt(0);
    }
    sqlResult.close();
    return result;
}

public void setLastSyncTime(int uid, int ts) {
    String uid_mongoId = id2MongoId(uid, "users");
    String whereClause = String.format("uid='%s'",uid_mongoId);
    ObjectNode row = JsonNodeFactory.instance.objectNode();
    row.put("ext_info_ts", ts);
    row.put("uid", uid_mongoId);
    updateRow(m_db, "userDb.last_sync", row, whereClause,null);
}
}
