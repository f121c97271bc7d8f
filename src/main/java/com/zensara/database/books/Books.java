/*
 * Reads book records from several attached SQLite schemas (bookDb, userDb, kbases and per-pack
 * krDb_N) through the inherited m_db handle and maps cursor rows to Book or BookBase objects.
 * Queries are built as strings. The full form is the column list from baseField plus extraField,
 * read back by getBook; the short form is baseField only, read by getSimpleBook. The constructor
 * caches the dictionary book's id and pack id once, and the list, id and child queries use them to
 * skip that book. m_changed picks which query getParentIds runs, and reset clears it.
 */
package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

public class Books extends DataTable {
	/**
	 * Id of the dictionary book, stored as the first row found by initDictIds; stays null if no
	 * kbase row points at an existing book.
	 */
	private String m_dictId;
	/**
	 * pkiid of that same dictionary book row, or 0 when none was found.
	 */
	private int m_dictPickId;
	private boolean m_changed = false;

	public Books(SQLiteDatabase db)
	{
		// super must run first because initDictIds reads m_db, which it sets.
		super(db, "bookDb.books");
		initDictIds();
	}
	
	private int bookCount(SQLiteDatabase db, int pkid){
		// Starts at 1 so that a query returning no row counts as "not more than one" in getBkiid.
		int count = 1;
		String sqlStr = String.format("select count(*) from krDb_%d.books", pkid);
		Cursor sqlResult = db.rawQuery(sqlStr, null);
    	if(sqlResult.moveToFirst()){
    		count = sqlResult.getInt(0);
    	}
    	sqlResult.close();
    	
    	return count;
	}
	
	public Set<String> existBookIds(int kbaseId){
		Set<String> ids = new HashSet<String>();
		
		List<Integer> packIds = Database.instance().Packs().existPackIds();
		StringBuilder pkidBuilder = new StringBuilder();
		for(int i=0; i<packIds.size(); i++){
			if(i > 0) pkidBuilder.append(",");
			pkidBuilder.append(packIds.get(i));
		}
		
		
		String sqlStr;
		if(kbaseId > 0){
			sqlStr = String.format("select _id from bookDb.books where kbiid = %d and pkiid in (%s)", kbaseId, pkidBuilder.toString());
		}else{
			sqlStr = String.format("select _id from bookDb.books where pkiid in (%s)", pkidBuilder.toString());
		}

		Cursor result = m_db.rawQuery(sqlStr, null);
		if(result.moveToFirst()){
			do{
				ids.add(result.getString(0));
			}while(result.moveToNext());
		}
		result.close();
		return ids;
	}
	
	public int getBkiid(SQLiteDatabase db, BookBase book){
		int bkiid = 0;
		// The pack-local id is read only when the pack table has more than one row; with zero or
		// one row (or no count row) the result stays 0.
		if(bookCount(db, book.pkid) > 1)
		{
			String sqlStr = String.format("select id from krDb_%d.books where _id=?", book.pkid);
			Cursor sqlResult = db.rawQuery(sqlStr, new String[]{book.mongoId});
	    	if(sqlResult.moveToFirst()){
	    		bkiid = sqlResult.getInt(0);
	    	}
	    	sqlResult.close();
		}
		
		return bkiid;
	}
	
	/**
	 * Returns false if no dictionary book was found at construction, because m_dictId stays
	 * null.
	 */
	public boolean isDict(String bookId){
		// compareTo is non-zero for any differing string, so this is plain equality against the
		// cached id.
		return m_dictId != null && m_dictId.compareTo(bookId) == 0;
	}
	
	public String dictBookId(){
		// Gives an empty string rather than null so callers can use the result without a null
		// check.
		return m_dictId != null ? m_dictId : "";
	}
	
	public int dictPickId(){
		return m_dictPickId;
	}
	
	/**
	 * filter 0 lists visible books, 1 lists favourites, 2 lists recently used books; any other
	 * value just applies the type and dictionary exclusions.
	 */
	public List<Book> bookListWithKbase(int kbaseId, int filter){
		String sqlStr = sqlStringForBooklistWithKbase(kbaseId, filter, false);
		
		Cursor result = m_db.rawQuery(sqlStr, null);
		List<Book> books = new ArrayList<Book>();
		if(result.moveToFirst()){
			do{
				Book book = getBook(result);
				books.add(book);
			}while(result.moveToNext());
		}
		
		result.close();
		
		return books;
	}
	
	public List<BookBase> simpleBookListWithKbase(int kbaseId, int filter, int limitIndex, int limitCount){
		String sqlStr = sqlStringForBooklistWithKbase(kbaseId, filter, true);
		// limitCount of 0 or less means no LIMIT; otherwise SQLite's "LIMIT offset, count" form is
		// used, so (20, 10) returns rows 21 to 30.
		if(limitCount > 0){
			sqlStr += String.format(" LIMIT %d, %d", limitIndex, limitCount);
		}
		
		Cursor result = m_db.rawQuery(sqlStr, null);
		List<BookBase> books = new ArrayList<BookBase>();
		if(result.moveToFirst()){
			do{
				BookBase book = getSimpleBook(result);
				books.add(book);
			}while(result.moveToNext());
		}
		result.close();
		
		return books;
	}
	
	public String randomBookIdByKbase(int kbaseId, List<Integer> installPackIds){
		// With no pack ids the IN list would be empty, so an empty id is returned early.
		if(installPackIds.size() == 0) return "";
		
		String s = "";
		StringBuilder ids = new StringBuilder();
		for(int i=0; i<installPackIds.size(); i++){
			if(i > 0) ids.append(",");
			ids.append(installPackIds.get(i));
		}
		
		String sqlStr = String.format("SELECT _id FROM bookDb.books where kbiid=%d and pkiid in (%s)", kbaseId, ids);
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		
		if (cursor.moveToFirst()) {
			Random random = new Random();
			// nextInt gives 0..count-1 and move is relative to the first row, so for 5 rows and
			// index 3 the cursor lands on the fourth row.
			int index = random.nextInt(cursor.getCount());
			cursor.move(index);
			s = cursor.getString(0);
		}
		cursor.close();
	    return s;
	}
	
	private String sqlStringForBooklistWithKbase(int kbaseId, int filter, boolean simple){
		String sqlHeader;
		if(simple){
			sqlHeader = getSimpleQuerySql();
		}else{
			sqlHeader = getQuerySql();
		}
		StringBuilder sqlStr = new StringBuilder(sqlHeader);
		
		String orderStr = "";
		// The JOIN clauses must be appended before the WHERE clause, and the ORDER BY is held back
		// in orderStr until every condition is added.
		if(filter == 1){
			// sync < 2 limits favourites to rows whose sync value is 0 or 1.
			sqlStr.append(" JOIN userDb.favbooks AS fb on(fb.bkid = books._id and fb.sync < 2)");
		}else if(filter == 2){
			sqlStr.append(" JOIN userDb.usedbooks AS ub on(ub.bkid = books._id)");
	    	orderStr = " ORDER BY ub.ts desc";
		}
		
		if(filter == 2){
			//最近使用的，过滤掉类型1、2、4和dict_book
			sqlStr.append(" where books.type != 1 and books.type != 2 and books.type != 4 AND books._id NOT IN (SELECT distinct dict_bkid FROM kbases where dict_bkid is not null)");
		}
		else{
			//过滤掉dict_book
			sqlStr.append(" where books.type != 4 AND books._id NOT IN (SELECT distinct dict_bkid FROM kbases where dict_bkid is not null)");
		}
		
		// kbaseId of 0 or less means all knowledge bases. Example: kbaseId 3 with filter 0 yields
		// the header, the type/dictionary WHERE, "and books.kbiid=3", then "AND books.visible =
		// 1".
		if(kbaseId > 0){
			sqlStr.append(String.format(" and books.kbiid=%d", kbaseId));
		} 
		
		if(filter==0){
			sqlStr.append(" AND books.visible = 1");
		} 
		
		sqlStr.append(orderStr);
		
		return sqlStr.toString();
	}
	
	public List<Book> childBookList(String book_mongoId){
		List<Book> books = new ArrayList<Book>();
		StringBuilder sqlStr = new StringBuilder(getQuerySql());
		// Children are books listed in books_collections under the given collection id, in that
		// table's ord order and then by timestamp.
		sqlStr.append(" inner join (select bkid, ord from bookDb.books_collections where collection_id =?) as tmp on tmp.bkid = books._id where books.type != 4");
		sqlStr.append(" order by tmp.ord, books.ts");
		
		Cursor cursor = m_db.rawQuery(sqlStr.toString(), new String[]{book_mongoId});
		if (cursor.moveToFirst()) {
		    do {
				Book book = getBook(cursor);
				// The dictionary book is dropped here in Java, and each kept child triggers two
				// more queries to fill its direct parents and direct children.
				if(!isDict(book.mongoId)){
					book.parentIds = getParentIds(book.mongoId);
					book.childIds = getChildIds(book.mongoId, false);
					books.add(book);
				}
				
		    } while (cursor.moveToNext());
		}
		cursor.close();
		
		return books;
	}
	
	public List<BookBase> childSimpleBookList(String book_mongoId, int limitIndex, int limitCount){
		List<BookBase> books = new ArrayList<BookBase>();
		// Unlike childBookList this keeps type 4 and dictionary books and reads only the base
		// columns, which getSimpleBook expects.
		String sqlStr = String.format("SELECT %s FROM bookDb.books_collections INNER join bookDb.books ON (books._id=books_collections.bkid) LEFT JOIN bookDb.authors on (authors._id = books.author_id)  WHERE books_collections.collection_id=? order by books_collections.ord, books.ts", baseField());
		
		if(limitCount > 0){
			sqlStr += String.format(" LIMIT %d, %d", limitIndex, limitCount);
		}
		
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		if (cursor.moveToFirst()) {
		    do {
				BookBase book = getSimpleBook(cursor);
				books.add(book);	
		    } while (cursor.moveToNext());
		}
		cursor.close();
		
		return books;
	}
	
	public int childBookCount(String book_mongoId){
		// The inner join means collection entries whose book row is missing are not counted.
		String sqlStr = String.format("SELECT %s FROM bookDb.books_collections INNER join bookDb.books ON (books._id=books_collections.bkid) WHERE books_collections.collection_id=?", "COUNT(*)");
		
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
	public List<String> getParentIds(String book_mongoId){
		List<String> ids = new ArrayList<String>();
		
		String sqlStr;
		// With m_changed false, only parent collections that exist as books are returned; reset
		// sets the flag back to false.
		if(!m_changed){
			sqlStr = "SELECT books._id from bookDb.books_collections inner join bookDb.books on books._id = collection_id where bkid =?";
		}else{
			sqlStr = "SELECT books._id from bookDb.books_collections where bkid =?";
		}
		
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		if(cursor.moveToFirst()){
			do{
				ids.add(cursor.getString(0));
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		return ids;
	}
	
	public List<String> getChildIds(String book_mongoId, boolean recursive){
		List<String> ids = new ArrayList<String>();
		// The private overload appends into the shared list so that recursive calls collect into a
		// single result.
		getChildIds(book_mongoId, ids, recursive);
		
		return ids;
	}
	
	private void getChildIds(String book_mongoId, List<String> ids, boolean recursive){
		String sqlStr = "SELECT books._id from bookDb.books_collections inner join bookDb.books on books._id = bkid where collection_id =?";
		
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		if(cursor.moveToFirst()){
			do{
				String childId = cursor.getString(0);
				// An id already in the list is not added again, but with recursive set the walk
				// still descends into that child.
				if(!ids.contains(childId)){
					ids.add(childId);
				}
				
				// Depth-first: each child's own children are added right after it, before the next
				// sibling.
				if(recursive) getChildIds(childId, ids, recursive);
			}while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	public List<Book> lastLearnedBooks(int userId, int limit){
		// The integer user id is mapped to the user's _id string, because usedbooks.uid is matched
		// against that value.
		String user_mongoId = id2MongoId(userId, "users");
		List<Book> books = new ArrayList<Book>();
		
		String joins = " inner JOIN (select bkid, ts from userDb.usedbooks where usedbooks.uid =?) AS `UsedBooks` ON (`UsedBooks`.`bkid` = `Book`.`_id`)";
		// Only _id and name are selected, so the other Book fields keep their defaults; the most
		// recently used book comes first.
		String sqlStr = String.format("SELECT Book._id, Book.name FROM bookDb.books as Book %s order by UsedBooks.ts desc limit 0,%d", joins, limit);
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{user_mongoId});
		if(cursor.moveToFirst()){
			do{
				Book book = new Book();
				book.mongoId = cursor.getString(0);
				book.name = cursor.getString(1);
				books.add(book);
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		return books;
	}
	
	public List<String> bookIdList(int kbaseId){
		// Sorted by the integer books.id; the dictionary book is removed in the loop through
		// isDict rather than in SQL.
		StringBuilder sqlStr = new StringBuilder("select books._id from bookDb.books where books.type != 4");
		String orderStr = " order by books.id";
		
		if(kbaseId > 0){
			sqlStr.append(String.format(" and books.kbiid=%d", kbaseId));
		} 
		
		sqlStr.append(orderStr);
		
		Cursor cursor = m_db.rawQuery(sqlStr.toString(), null);
		
		List<String> ids = new ArrayList<String>();
		if (cursor.moveToFirst()) {
		    do {
				String bookId = cursor.getString(0);
				if(!isDict(bookId))
				{
					ids.add(bookId);
				}
				
		    } while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return ids;
	}
	
	public Book bookById(String book_mongoId){
		// Stays null when no row matches.
		Book book = null;
		
		String sqlStr = String.format("%s where books._id = ?", getQuerySql());
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		if (cursor.moveToFirst()) {
			book = getBook(cursor);
		}
		cursor.close();
		
		return book;
	}
	
	public BookBase simpleBookById(String book_mongoId) {
		// Unlike bookById, a missing id returns this empty BookBase, not null.
		BookBase book = new BookBase();
		String sqlStr = String.format("%s where books._id = ?", getSimpleQuerySql());
		Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book_mongoId});
		if(cursor.moveToFirst()){
			book = getSimpleBook(cursor);
		}
		cursor.close();
		
		return book;
	}
	
	public int update(JsonNode row){
		return 0;
	}
	
	public void removeBooks(List<String> bookIds){
	}
	
	public void reset(){
		if(m_changed){
			m_changed = false;
		}
	}

	private Book getBook(Cursor cursor){
		Book book = new Book();
		
		int i = 0;
		// Column order must match baseField followed by extraField; the index i walks them in that
		// order.
		book.id = cursor.getInt(i++);
		book.pkid = cursor.getInt(i++);
		book.mongoId = cursor.getString(i++);
		book.name = cursor.getString(i++);
		book.fullName = cursor.getString(i++);
		book.author = cursor.getString(i++);
		book.item_count = cursor.getInt(i++);
		book.count = cursor.getInt(i++);
		book.kbaseId = cursor.getInt(i++);
		book.type = cursor.getInt(i++);
		
		book.modified = cursor.getString(i++);
		String pkiids = cursor.getString(i++);
		// Only a value containing a comma is parsed, so "3,7," gives [3, 7] with the empty piece
		// skipped, while a single "5" leaves book.pkids unassigned.
		if(pkiids != null && pkiids.contains(",")){
			book.pkids = new ArrayList<Integer>();
			String[] values = pkiids.split(",");
			for(int j=0; j<values.length; j++){
				if(values[j].length() > 0){
					book.pkids.add(Integer.parseInt(values[j]));
				}
			}
		}
		
		String kbids = cursor.getString(i++);
		// kbiids follows the same rule as pkiids: only comma-separated values fill book.kbids.
		if(kbids != null && kbids.contains(",")){
			book.kbids = new ArrayList<Integer>();
			String[] values = kbids.split(",");
			for(int j=0; j<values.length; j++){
				if(values[j].length() > 0){
					book.kbids.add(Integer.parseInt(values[j]));
				}
			}
		}
		return book;
	}
	
	private BookBase getSimpleBook(Cursor cursor){
		BookBase book = new BookBase();
		
		int i = 0;
		// Reads only the ten baseField columns, so it also works on rows from the full query.
		book.id = cursor.getInt(i++);
		book.pkid = cursor.getInt(i++);
		book.mongoId = cursor.getString(i++);
		book.name = cursor.getString(i++);
		book.fullName = cursor.getString(i++);
		book.author = cursor.getString(i++);
		book.item_count = cursor.getInt(i++);
		book.count = cursor.getInt(i++);
		book.kbaseId = cursor.getInt(i++);
		book.type = cursor.getInt(i++);
		
		return book;
	}
	
	private void initDictIds(){
		// Only the first matching row is used, so a single dictionary book is assumed across all
		// kbases.
		String sqlStr = "SELECT books._id, books.pkiid FROM kbases inner join bookDb.books on books._id= dict_bkid where dict_bkid > 0";
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		int i = 0;
		if(cursor.moveToFirst()){
			m_dictId = cursor.getString(i++);
			m_dictPickId = cursor.getInt(i++);
		}
		cursor.close();
	}
	
	private String getQuerySql(){
		String sqlStr = String.format("SELECT %s %s  FROM bookDb.books left join bookDb.authors on (authors._id = books.author_id)", baseField(), extraField());
		return sqlStr;
	}
	
	private String getSimpleQuerySql(){
		String sqlStr = String.format("SELECT %s FROM bookDb.books LEFT JOIN bookDb.authors on (authors._id = books.author_id)", baseField());
		return sqlStr;
	}
	
	private static String m_baseFieldStr = null;
	private String baseField(){
		// Built once and held in a static field shared by all instances; the result is the ten
		// columns joined by commas with no spaces.
		if(m_baseFieldStr == null){
			String[] fieldNames = {"books.id", "books.pkiid", "books._id", "books.name", "books.full_name", "authors.nick", "books.item_count", "books.count", "books.kbiid", "books.type"};
			StringBuilder fieldsStr = new StringBuilder();
			for(int i=0; i<fieldNames.length; i++){
				String separator = i > 0 ? "," : "";
				fieldsStr.append(separator + fieldNames[i]);
			}
			m_baseFieldStr = fieldsStr.toString();
		}
		
		return m_baseFieldStr;
	}
	
	private String extraField(){
		String[] fieldNames = {"books.ts", "books.pkiids", "books.kbiids"};
		StringBuilder fieldsStr = new StringBuilder();
		
		for(int i=0; i<fieldNames.length; i++){
			// Each name is prefixed with a comma so the result can follow baseField directly,
			// giving ",books.ts,books.pkiids,books.kbiids".
			fieldsStr.append(",");
			fieldsStr.append(fieldNames[i]);
		}
		
		return fieldsStr.toString();
	}
	
	public String bookText(Book book){
		String bookTextStr = "";
		SQLiteDatabase db = Database.instance().krecordsDb(book.pkid);
		// Text is read only when the pack's database is available; otherwise, or when there is no
		// row or the text is null, an empty string is returned.
		if(db != null){
			String sqlStr = String.format("SELECT text FROM krDb_%d.books WHERE _id = ?", book.pkid);
			Cursor cursor = m_db.rawQuery(sqlStr, new String[]{book.mongoId});
			if(cursor.moveToFirst()){
				String text = cursor.getString(0);
				if(text != null) bookTextStr = text;
			}
			cursor.close();
		}
		
		return bookTextStr;
	}
}
