/*
 * Looks up dictionary entries in two stores. One is a separate index database, dict.rdb, whose
 * per-letter tables map a word to an id; the other is the krecords table of the dictionary book
 * picked by Books().dictPickId(). A key lookup first resolves the word to an id in the index, then
 * loads the entry's fields from the krecords store by that id. The constructor opens the index,
 * which stays null when no dict.rdb file is found, and then every lookup by key yields nothing.
 * close releases only that index connection.
 */
package com.zensara.database.dict;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EsDicts extends DataTable {

    /**
     * Connection to the dict.rdb index. openIndex opens it read-write, and it stays null when no
     * file was found.
     */
    private SQLiteDatabase m_dictDb = null;

    public EsDicts(SQLiteDatabase db) {
        super(db, "krecords");
        openIndex();
    }

    public void close() {
        if (m_dictDb != null)
            m_dictDb.close();
    }

    /**
     * Returns null when the key resolves to no index id.
     */
    public EsDict getItemContent(String queryKey) {
        EsDict content = null;

        int id = getIndexId(queryKey);
        if (id >= 0) {
            content = getItemContent(id);
        }
        return content;
    }

    public String getItemRefId(String queryKey) {
        String refId = null;

        int id = getIndexId(queryKey);
        if (id >= 0) {
            refId = getItemRefId(id);
        }
        return refId;
    }

    /**
     * Reads ref_id from the krDb_<pick id> database returned by krecordsDb. It yields null if that
     * database is absent or has no row with this id.
     */
    public String getItemRefId(int kid) {
        String refId = null;

        int dictPickId = Database.instance().Books().dictPickId();
        SQLiteDatabase db = Database.instance().krecordsDb(dictPickId);
        if (db != null) {
            String sqlStr = String.format("SELECT ref_id FROM krDb_%d.krecords where id = %d", dictPickId, kid);
            Cursor c = db.rawQuery(sqlStr, null);
            if (c.moveToFirst()) {
                refId = c.getString(0);
            }
            c.close();
        }
        return refId;
    }

    /**
     * This only checks that krecordsDb has a database for the picked book. The query itself runs
     * through getContent on this table's own connection, using the schema-qualified krDb_<id>
     * name.
     */
    public EsDict getItemContent(int kid) {
        EsDict content = null;

        int dictPickId = Database.instance().Books().dictPickId();
        SQLiteDatabase db = Database.instance().krecordsDb(dictPickId);
        if (db != null) {
            String sqlStr = String.format("SELECT id, _id, ref_id, question, answer, notes, notes1 FROM krDb_%d.krecords where id = %d", dictPickId, kid);
            content = getContent(sqlStr, null);
        }
        return content;
    }

    /**
     * Returns the resolved entry first, followed by up to limitNum - 1 other index rows whose
     * question starts with the key; these carry only id and question. With limitNum 5, that is at
     * most five items, and a key that does not resolve gives an empty list.
     */
    public List<EsDict> getListItems(String queryKey, int limitNum) {
        List<EsDict> ls = new ArrayList<EsDict>();

        EsDict dict = getItemContent(queryKey);
        if (dict != null) {
            ls.add(dict);
            if (m_dictDb != null && m_dictDb.isOpen()) {
                String sqlStr;
                try {
                    // The table is picked by the key's lowercased first letter, so Apple and apple
                    // both search dict_a. The %% becomes a literal percent sign for the LIKE
                    // prefix pattern, and the resolved id is excluded so the entry is not listed
                    // twice.
                    char firstChar = queryKey.toLowerCase().charAt(0);
                    String tableName = "dict_" + firstChar;
                    sqlStr = String.format("SELECT id, question FROM %s where question like ? || '%%' and id != %d COLLATE NOCASE limit %d", tableName, dict.id, limitNum - 1);
                    Cursor c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey});
                    if (c.moveToFirst()) {
                        do {
                            EsDict content = new EsDict();
                            content.id = c.getInt(0);
                            content.question = c.getString(1);
                            ls.add(content);
                        } while (c.moveToNext());
                    }
                    c.close();
                } catch (Exception e) {
                }
            }
        }

        return ls;
    }

    /**
     * Builds an EsDict from the first row of a query whose columns come in the order id, _id,
     * ref_id, question, answer, notes, notes1, as getItemContent selects them. Any exception is
     * logged.
     */
    private EsDict getContent(String sqlStr, String[] queryKeys) {
        EsDict content = null;

        try {
            SQLiteDatabase db = m_db;
            Cursor c = db.rawQuery(sqlStr, queryKeys);

            if(c.moveToFirst()) {
                int idx = 0;
                content = new EsDict();
                content.id = c.getInt(idx++);
                content.mongoId = c.getString(idx++);
                content.refId = c.getString(idx++);
                // An empty ref_id falls back to the entry's own mongo id.
                if (content.refId.length() == 0) {
                    content.refId = content.mongoId;
                }
                content.question = c.getString(idx++);
                content.answer = c.getString(idx++);
                content.notes = c.getString(idx++);
                content.notes1 = c.getString(idx++);
                // book_mongoId comes from the dictionary book id, not from the row.
                content.book_mongoId = Database.instance().Books().dictBookId();
            }

            c.close();
        } catch(Exception e) {
            Log.e("test", e.toString());
        }

        return content;
    }


    // Exact case-insensitive match first, then the first prefix match.
    private int getIndexId(String queryKey) {
        int id = -1;
        String sqlStr;
        try {
            // Returns -1 for an empty key, a closed or missing index, or no match. It also returns
            // -1 on any exception, such as when no dict_ table exists for the first character.
            if (queryKey.length() > 0 && m_dictDb != null && m_dictDb.isOpen()) {
                char firstChar = queryKey.toLowerCase().charAt(0);
                String tableName = "dict_" + firstChar;
                sqlStr = String.format("SELECT id FROM %s where question =? COLLATE NOCASE limit 1", tableName);
                Cursor c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey});
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                    c.close();
                } else {
                    c.close();
                    sqlStr = String.format("SELECT id FROM %s where question like ? || '%%' COLLATE NOCASE limit 1", tableName);
                    c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey});
                    if (c.moveToFirst()) {
                        id = c.getInt(0);
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
        }
        return id;
    }

    private boolean openIndex() {
        boolean ret = false;

        // dict.rdb is looked for in the database directory first and then in the app data
        // directory. If neither holds it, m_dictDb stays null.
        File file = new File(Pref.instance().databaseDir(), "dict.rdb");
        if (!file.exists()) {
            file = new File(Pref.instance().appDataDir(), "dict.rdb");
            if (!file.exists()) return ret;
        }

        m_dictDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ret = m_dictDb.isOpen();

        return ret;
    }
}
