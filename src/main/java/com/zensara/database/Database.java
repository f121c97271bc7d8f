/*
 * Keeps one process-wide SQLite connection for the signed-in user. A base database file is opened
 * read-write, and the shared book database, the per-user database and the per-user notebook
 * database are attached to it as bookDb, userDb and notebookDb, next to a separate cache
 * connection. File names are built from Pref's appKey, serverName and user id. When a file is
 * missing, it is unpacked from a zipped raw resource template and renamed into place. Pack record
 * and voice databases are attached on demand in small bounded sets. Accessor objects are built
 * lazily on the base connection and dropped by close(), so setContext must come before any install
 * and open must come before any accessor use.
 */
package com.zensara.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Author.Authors;
import com.zensara.database.apps.BookApps;
import com.zensara.database.books.BookCollection;
import com.zensara.database.books.Books;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.Packs;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.cache.UserBookCountCache;
import com.zensara.database.cache.UserKbaseCountCache;
import com.zensara.database.dict.EsDicts;
import com.zensara.database.easyrote.Easyrote;
import com.zensara.database.evaluate.EstvocabBooks;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.krecord.Krecords;
import com.zensara.database.krecord.NoteKrecords;
import com.zensara.database.mems.Hardranks;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.Mems;
import com.zensara.database.schedule.Schedules;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Userexts;
import com.zensara.database.user.Userinfos;
import com.zensara.database.user.Users;
import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * card database.
 */
public class Database {

	/**
	 * Created lazily by instance() and never replaced, so every caller shares the same connections
	 * and attach lists.
	 */
	private static Database					g_database			= null;
	/**
	 * krecordsDb evicts only when more than this many pack databases are attached. Up to five can
	 * therefore be attached at once: with five attached, a new pack first evicts the oldest.
	 */
	private static int						MAX_ATTACH_KRDB_NUM	= 4;
	/**
	 * Same rule as for packs, so at most two voice databases are attached at once.
	 */
	private static int						MAX_ATTACH_VOICEDB_NUM	= 1;
	/**
	 * Set by installBookDbFile after it stages a ".new" book file, and cleared by bookDbFile when
	 * it swaps that file in.
	 */
	private boolean							m_hasNewDb			= false;

	/**
	 * Every attached schema (bookDb, userDb, notebookDb, krDb_<id>, voiceDb_<id>) lives on this
	 * connection. It is null before openBaseDb and after close.
	 */
	private SQLiteDatabase					m_baseDb			= null;
	/**
	 * Kept in attach order; index 0 is the oldest and is the one krecordsDb evicts.
	 */
	private List<Integer> 					m_attachPackIds		= new ArrayList<Integer>();
	private SQLiteDatabase					m_cacheDb			= null;
	/**
	 * Attach order of voice databases; index 0 is evicted first by kbaseVoiceDb.
	 */
	private List<Integer> 					m_attachKbaseVoiceIds	= new ArrayList<Integer>();

	private Users							m_users				= null;
	private Authors							m_authors			= null;
	private Schedules						m_schedules			= null;
	private Kbases							m_kbases			= null;
	private Packs							m_packs				= null;
	private Books							m_books				= null;
	private BookApps						m_bookApps			= null;
	private BookCollection					m_bookCollection	= null;
	private UserCurrentBook					m_currentBook		= null;
	private UserBookCountCache				m_userBookCountCache	= null;
	private UserKbaseCountCache				m_userKrecordCountCache	= null;
	private Userinfos						m_userinfos			= null;
	private Userexts						m_userexts			= null;
	private UserPrefs						m_userPrefs			= null;
	private UsedBooks						m_usedBooks			= null;
	private Estvocabs						m_estvocabs			= null;
	private Krecords						m_krecords			= null;
	private NoteKrecords					m_noteKrecords		= null;
	private Mems							m_mems				= null;
	private MemStat							m_memStat			= null;
	private FavBooks						m_favBooks			= null;
	private EstvocabBooks					m_estvocabBooks		= null;
	private Hardranks						m_hardranks			= null;
	private Easyrote						m_easyrote			= null;
	private EsDicts							m_esdict			= null;
	private Exams							m_exams				= null;
	/**
	 * 0 means no user is open; isOpen and open(int) rely on this.
	 */
	private int								m_curUserId			= 0;
	/**
	 * Needed only by the installers, to read raw resources; install and updatePartDb fail on a
	 * null context.
	 */
	private Context							m_context			= null;

	private Database() {
	}

	/**
	 * Synchronized lazy creation. Besides this method, only krecordsDb and kbaseVoiceDb are
	 * synchronized.
	 */
	public static synchronized Database instance() {
		if (g_database == null) {
			g_database = new Database();
		}
		
		return g_database;
	}
	
	public SQLiteDatabase baseDb() {
		return m_baseDb;
	}

	/**
	 * Returns the same base connection, because the book file is reached through the attached
	 * schema name bookDb rather than through its own connection.
	 */
	public SQLiteDatabase bookDb() {
		return m_baseDb;
	}

	public SQLiteDatabase cacheDb() {
		return m_cacheDb;
	}
	
	/**
	 * For kbaseId 1 this checks "<audioPath>/books/voices/pack_kbase_1_voices.rdb". An empty
	 * string means the file is absent, and attachVoice treats that as a failure.
	 */
	private String kbaseVoiceDbFile(int kbaseId) {
		String dbFileName = String.format("%s/books/voices/pack_kbase_%d_voices.rdb", Pref.instance().audioPath(), kbaseId);

		File file = new File(dbFileName);
		if (!file.exists()) {
			dbFileName = "";
		}
		
		return dbFileName; 
	}
	
	/**
	 * For pack 7 this checks "<krecordsDatabaseDir>/pack_7.rdb". An empty result tells attachPack
	 * there is nothing to attach.
	 */
	private String krecordDbFile(int pkid) {
		String dbFileName = String.format("%s/pack_%d.rdb", Pref.instance().krecordsDatabaseDir(), pkid);

		File file = new File(dbFileName);
		if (!file.exists()) {
			dbFileName = "";
		}
		
		return dbFileName; 
	}
	
	/**
	 * Returns true at once if the pack is already attached, without rechecking the file. Otherwise
	 * it attaches the file as schema krDb_<packId> and records the id only after ATTACH succeeds,
	 * so a missing file or a failed ATTACH leaves the list unchanged and returns false.
	 */
	private boolean attachPack(int packId) {
		boolean ok = true;
		if (!m_attachPackIds.contains(packId)) {
			ok = false;
			String dbFileName = krecordDbFile(packId);
			if (dbFileName.length() > 0) {
				try {
					String attachDatabase = String.format("ATTACH DATABASE '%s' as krDb_%d;", dbFileName, packId);
	
					m_baseDb.execSQL(attachDatabase);
					
					m_attachPackIds.add(packId);
					
					ok = true;
				} catch (Exception e) {
					Log.e("test", e.toString());
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Issues DETACH unconditionally, so the caller must know the pack is attached.
	 */
	private void dettachPack(int packId) {
		String attachDatabase = String.format("DETACH DATABASE krDb_%d;", packId);
		m_baseDb.execSQL(attachDatabase);
		
		// Integer.valueOf selects List.remove(Object); a bare int would call remove(int) and drop
		// an entry by position.
		m_attachPackIds.remove(Integer.valueOf(packId));
	}
	
	/**
	 * Evicts before attaching. With [3,5,8,9,11] attached, a request for 12 detaches 3 and
	 * attaches 12, giving [5,8,9,11,12]. Returns the base connection, on which queries name the
	 * krDb_<packId> schema, or null when the pack file is absent or cannot be attached.
	 */
	public synchronized SQLiteDatabase krecordsDb(int packId) {
		
		if (!m_attachPackIds.contains(packId)) {
			 if (m_attachPackIds.size() > MAX_ATTACH_KRDB_NUM) {
				int pkid = m_attachPackIds.get(0);
				 // The entry is removed here by index, so the by-value removal inside dettachPack
				 // finds nothing left to remove.
				 m_attachPackIds.remove(0);
				 
				 dettachPack(pkid);
			 }
		}

		if (attachPack(packId)) {
			return m_baseDb;
		} else {
			return null;
		}
	}
	
	/**
	 * Mirrors attachPack for voice files: already attached means true, and a new attachment is
	 * recorded under schema voiceDb_<kbaseId> only on success.
	 */
	private boolean attachVoice(int kbaseId) {
		boolean ok = true;
		if (!m_attachKbaseVoiceIds.contains(kbaseId)) {
			ok = false;
			String dbFileName = kbaseVoiceDbFile(kbaseId);
			if (dbFileName.length() > 0) {
				try {
					String attachDatabase = String.format("ATTACH DATABASE '%s' as voiceDb_%d;", dbFileName, kbaseId);
	
					m_baseDb.execSQL(attachDatabase);
					m_attachKbaseVoiceIds.add(kbaseId);
					
					ok = true;
				} catch (Exception e) {
					Log.e("test", e.toString());
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Unlike dettachPack, this is a no-op for an id that is not attached.
	 */
	private void dettachVoice(int kbaseId) {
		if (m_attachKbaseVoiceIds.contains(kbaseId)) {
			String attachDatabase = String.format("DETACH DATABASE voiceDb_%d;", kbaseId);
			m_baseDb.execSQL(attachDatabase);
			
			m_attachKbaseVoiceIds.remove(Integer.valueOf(kbaseId)); 
		}
	}
	
	/**
	 * With [1,2] attached, a request for 3 detaches 1 and attaches 3, leaving [2,3]. Returns null
	 * when the voice file is absent or cannot be attached.
	 */
	public synchronized SQLiteDatabase kbaseVoiceDb(int kbaseId) {
		if (!m_attachKbaseVoiceIds.contains(kbaseId)) {
			 if (m_attachKbaseVoiceIds.size() > MAX_ATTACH_VOICEDB_NUM) {
				int kId = m_attachKbaseVoiceIds.get(0);
				// The list entry is removed inside dettachVoice by value, so no index removal is
				// needed here.
				dettachVoice(kId);
			 }
		}

		if (attachVoice(kbaseId)) {
			return m_baseDb;
		} else {
			return null;
		}
	}
	
	public void setContext(Context context) {
		m_context = context;
	}

	/**
	 * Opens for whatever user id Pref currently reports; the same rules as open(int) apply.
	 */
	public boolean open() {
		return open(Pref.instance().userId());
	}
	
	/**
	 * Both names are resolved inside databaseDir. Returns false when the source file is absent or
	 * File.renameTo fails.
	 */
	private boolean renameDb(String oldName, String newName) {
		boolean result = false;
		
		File file = new File(Pref.instance().databaseDir(), oldName);
		if (file.exists()) {
			File file2 = new File(Pref.instance().databaseDir(), newName);
			result = file.renameTo(file2);
		}
		
		return result;
	}
	
	/**
	 * The target is "<appKey>_<serverName>.rdb". When it is missing, the easyrote.rdb template is
	 * unpacked if absent and then renamed, which consumes the template. The path is set only when
	 * the rename succeeds, so "" signals failure to openBaseDb.
	 */
	private String baseDbFile() {
		String path = "";

		String dbFileName = String.format("%s_%s.rdb", Pref.instance().appKey(), Pref.instance().serverName());		
		File file = new File(Pref.instance().databaseDir(), dbFileName);
		if (!file.exists()) { 
			File file1	= new File(Pref.instance().databaseDir(), "easyrote.rdb");
			if (!file1.exists()) {
				// The unpack result is not checked here; only the rename result decides the
				// returned path.
				installDbFile("easyrote.rdb", Pref.instance().databaseDir(), R.raw.easyrote);
			}
			boolean ok = renameDb("easyrote.rdb", dbFileName);
			if (ok)
				path = file.getAbsolutePath();
		} else {
			path = file.getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * Resolving all five paths first may unpack and rename templates as a side effect, and any
	 * empty path aborts before anything opens. The cache connection stays open, while the book,
	 * user and notebook files are opened only as probes and then attached to m_baseDb. On a false
	 * result m_baseDb may still be open; open(int) then calls close() to release it.
	 */
	private boolean openBaseDb(int userId) {
		String baseDbPath 		= baseDbFile();
		String bookDbPath 		= bookDbFile();
		String userDbPath 	= userDbFile(userId);
		String cacheDbPath		= cacheDbFile();
		String notebookDbPath 	= notebookDbFile(userId);
		boolean result 			= false;
		
		if (baseDbPath.length() > 0 && bookDbPath.length() > 0 && userDbPath.length() > 0 && cacheDbPath.length() > 0 && notebookDbPath.length() > 0) {
			File file = new File(baseDbPath);
			
			m_baseDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			
			if (m_baseDb.isOpen()) {
				//check that the other dbs can be opened
				try {
					// Any exception from the probes is swallowed and leaves result false, which
					// skips the attach step.
					m_cacheDb = SQLiteDatabase.openDatabase(cacheDbPath, null, SQLiteDatabase.OPEN_READWRITE);
					if (m_cacheDb.isOpen()) {
						SQLiteDatabase bookDb = SQLiteDatabase.openDatabase(bookDbPath, null, SQLiteDatabase.OPEN_READWRITE);
						SQLiteDatabase userDb = SQLiteDatabase.openDatabase(userDbPath, null, SQLiteDatabase.OPEN_READWRITE);
						SQLiteDatabase notebookDb = SQLiteDatabase.openDatabase(notebookDbPath, null, SQLiteDatabase.OPEN_READWRITE);
						if (bookDb.isOpen() && userDb.isOpen() && notebookDb.isOpen())
							result = true;
						else
							result = false;
						
						// The probe connections are closed whatever the outcome; only the base and
						// cache connections stay open.
						bookDb.close();
						userDb.close();
						notebookDb.close();
					}
				} catch (Exception e) {
				}

				if (result) {
					//attach other db
					StringBuilder attachDatabase = new StringBuilder();
					try {
						// The schema names bookDb, userDb and notebookDb are how these files are
						// reached through m_baseDb afterwards.
						attachDatabase.append("ATTACH DATABASE '").append(bookDbPath).append("' as ").append("bookDb").append(";");
						m_baseDb.execSQL(attachDatabase.toString());
						
						attachDatabase.setLength(0);
						attachDatabase.append("ATTACH DATABASE '").append(userDbPath).append("' as ").append("userDb").append(";");
						m_baseDb.execSQL(attachDatabase.toString());
						
						attachDatabase.setLength(0);
						attachDatabase.append("ATTACH DATABASE '").append(notebookDbPath).append("' as ").append("notebookDb").append(";");
						m_baseDb.execSQL(attachDatabase.toString());
					} catch (Exception e) {
						// Deleting all three files makes the next open re-create them from the
						// bundled templates through bookDbFile, userDbFile and notebookDbFile.
						File data = new File(bookDbPath);
						data.delete();
						File data2 = new File(userDbPath);
						data2.delete();
						File noteData = new File(notebookDbPath);
						noteData.delete();
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A staged "<name>.new" file, written by installBookDbFile, takes priority: the live file is
	 * deleted, the staged one is renamed over it and m_hasNewDb is cleared. Otherwise this behaves
	 * like baseDbFile with the books.rdb template and the name "<appKey>_books_<serverName>.rdb".
	 */
	private String bookDbFile() {
		String path = "";
		String dbFileName = String.format("%s_books_%s.rdb", Pref.instance().appKey(), Pref.instance().serverName());
		
		File file = new File(Pref.instance().databaseDir(), dbFileName);
		File file2	= new File(Pref.instance().databaseDir(), dbFileName + ".new");
		if (file2.exists()) {
			file.delete();
			file2.renameTo(file);
			
			path	= file.getAbsolutePath();
			m_hasNewDb = false;
		} else if (!file.exists()) {			
			File file3	= new File(Pref.instance().databaseDir(), "books.rdb");
			if (!file3.exists()) {
				installDbFile("books.rdb", Pref.instance().databaseDir(), R.raw.books);
			}
			boolean ok = renameDb("books.rdb", dbFileName);
			if (ok)
				path = file.getAbsolutePath();
		} else {
			path 		= file.getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * For userId 42 the target is "<appKey>_42_<serverName>.rdb", created from the mems.rdb
	 * template when missing. Each user gets a separate copy.
	 */
	private String userDbFile(int userId) {
		String path = "";
		String dbFileName = String.format("%s_%d_%s.rdb", Pref.instance().appKey(), userId, Pref.instance().serverName());
		
		File file = new File(Pref.instance().databaseDir(), dbFileName);		
		if (!file.exists()) {
			File file3	= new File(Pref.instance().databaseDir(), "mems.rdb");
			if (!file3.exists()) {
				installDbFile("mems.rdb", Pref.instance().databaseDir(), R.raw.mems);
			}
			boolean ok = renameDb("mems.rdb", dbFileName);
			if (ok)
				path = file.getAbsolutePath();
		} else {
			path = file.getAbsolutePath();
		}
		
		return path;
	}

	/**
	 * No template is unpacked here, so a missing named file resolves only if cache.rdb was left by
	 * install(false); otherwise "" is returned and openBaseDb fails.
	 */
	private String cacheDbFile() {
		String path = "";
		String dbFileName = String.format("%s_cache_%s.rdb", Pref.instance().appKey(), Pref.instance().serverName());

		File file = new File(Pref.instance().databaseDir(), dbFileName);
		if (!file.exists()) {
			boolean ok = renameDb("cache.rdb", dbFileName);
			if (ok)
				path = file.getAbsolutePath();
		} else {
			path = file.getAbsolutePath();
		}

		return path;
	}

	/**
	 * Per-user notebook file "<appKey>_notebook_<userId>_<serverName>.rdb", created from the
	 * notebook.rdb template when missing.
	 */
	private String notebookDbFile(int userId) {
		String path = "";
		String dbFileName = String.format("%s_notebook_%d_%s.rdb", Pref.instance().appKey(), userId, Pref.instance().serverName());

		File file = new File(Pref.instance().databaseDir(), dbFileName);
		if (!file.exists()) {
			File file3	= new File(Pref.instance().databaseDir(), "notebook.rdb");
			if (!file3.exists()) {
				installDbFile("notebook.rdb", Pref.instance().databaseDir(), R.raw.notebook);
			}
			boolean ok = renameDb("notebook.rdb", dbFileName);
			if (ok)
				path = file.getAbsolutePath();
		} else {
			path = file.getAbsolutePath();
		}

		return path;
	}
	
	public boolean open(int userId) {
		boolean result = false;
		// userId 0 or below always fails, and 0 also means "closed" in m_curUserId. Reopening the
		// same user is a no-op; switching users closes the current one before openBaseDb runs.
		if (userId > 0) {
			
			if (m_curUserId > 0 && m_curUserId != userId)
				close();
			if (m_curUserId == userId) {
				result = true;
			} else if (openBaseDb(userId)) {
				m_curUserId = userId;
				result = true;
			} else {
				// A failed open also runs close(), releasing any connection that openBaseDb left
				// open and keeping m_curUserId at 0.
				close();
			}
		}
		
		return result;
	}
	/**
	 * Reflects only m_curUserId, which is set solely after openBaseDb succeeds.
	 */
	public boolean isOpen() {
		return m_curUserId > 0;
	}
	
	/**
	 * Dropping every accessor makes the next getter build a new one on the next connection. The
	 * attach lists are cleared because attachments end with the connection. EsDicts is the one
	 * accessor closed explicitly. Exceptions are printed, not thrown.
	 */
	public void close() {
		try {
			m_curUserId = 0;
			
			m_users 	= null;
			m_authors 	= null;
			m_schedules 	= null;
			m_kbases 		= null;
			m_packs 		= null;
			m_books 		= null;
			m_bookApps 	= null;
			m_bookCollection 	= null;
			
			m_currentBook 		= null;
			m_userBookCountCache 	= null;
			m_userKrecordCountCache	= null;
			m_userinfos 		= null;
			m_userexts 			= null;
			m_userPrefs 	= null;
			m_usedBooks 	= null;
			m_estvocabs 	= null;
			m_krecords 		= null;
			m_noteKrecords = null;
			
			if (m_esdict != null)
				m_esdict.close();
			m_esdict	= null;
					
			m_mems 			= null;
			m_memStat 		= null;
			m_favBooks 	    = null;
			m_estvocabBooks 	= null;
			m_hardranks 	= null;
			m_easyrote 		= null;
			m_exams 		= null;
			
			if (m_baseDb != null) {
				// Clearing the lists before closing makes krecordsDb and kbaseVoiceDb attach again
				// after a reopen instead of assuming old schemas still exist.
				m_attachPackIds.clear();
				m_attachKbaseVoiceIds.clear();
				
				m_baseDb.close();
				m_cacheDb.close();
				m_cacheDb	= null;
				m_baseDb	= null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For userId 42 this deletes "<appKey>_42_<serverName>.rdb" and the notebook file, each with
	 * its SQLite "-shm" and "-wal" side files. It does not close any connection.
	 */
	public void removeUserDbFiles(int userId) {
		List<String> fileNames	= new ArrayList<String>();
		
		String userDbFileName = String.format("%s_%d_%s.rdb", Pref.instance().appKey(), userId, Pref.instance().serverName());
		fileNames.add(userDbFileName);
		
		String notedbFileName = String.format("%s_notebook_%d_%s.rdb", Pref.instance().appKey(), userId, Pref.instance().serverName());
		fileNames.add(notedbFileName);

		for (int i = 0; i < fileNames.size(); ++i) {
			File file = new File(Pref.instance().databaseDir(), fileNames.get(i));
			file.delete();
			
			file = new File(Pref.instance().databaseDir(), fileNames.get(i) + "-shm");
			file.delete();
			
			file = new File(Pref.instance().databaseDir(), fileNames.get(i) + "-wal");
			file.delete();
		}
	}
	
	
	/**
	 * Each getter below follows this pattern. The accessor captures m_baseDb when it is
	 * constructed and is cached until close(), so a getter called before open keeps the null
	 * connection until then.
	 */
	public Users Users() {
		if (m_users == null) {
			m_users = new Users(m_baseDb);
		}
		return m_users;
	}
	
	public Authors Authors() {
		if (m_authors == null) {
			m_authors = new Authors(m_baseDb);
		}
		return m_authors;
	}
	
	public Schedules Schedules() {
		if (m_schedules == null) {
			m_schedules = new Schedules(m_baseDb);
		}
		return m_schedules;
	}
	
	public Kbases Kbases() {
		if (m_kbases == null) {
			m_kbases = new Kbases(m_baseDb);
		}
		return m_kbases;
	}
	
	public Packs Packs() {
		if (m_packs == null) {
			m_packs = new Packs(m_baseDb);
		}
		return m_packs;
	}
	
	public Books Books() {
		if (m_books == null) {
			m_books = new Books(m_baseDb);
		}
		return m_books;
	}

	public BookApps BookApps() {
		if (m_bookApps == null) {
			m_bookApps = new BookApps(m_baseDb);
		}
		return m_bookApps;
	}
	
	public BookCollection BookCollection() {
		if (m_bookCollection == null) {
			m_bookCollection = new BookCollection(m_baseDb);
		}
		return m_bookCollection;
	}
	
	public UserCurrentBook userCurrentBook() {
		if (m_currentBook == null) {
			m_currentBook = new UserCurrentBook(m_baseDb);
		}
		return m_currentBook;
	}
	
	public UserBookCountCache UserBookCountCache() {
		if (m_userBookCountCache == null) {
			m_userBookCountCache = new UserBookCountCache(m_baseDb);
		}
		return m_userBookCountCache;
	}
	
	public UserKbaseCountCache UserKbaseCountCache() {
		if (m_userKrecordCountCache == null) {
			m_userKrecordCountCache = new UserKbaseCountCache(m_baseDb);
		}
		return m_userKrecordCountCache;
	}
	
	public Userinfos Userinfos() {
		if (m_userinfos == null) {
			m_userinfos = new Userinfos(m_baseDb);
		}
		return m_userinfos;
	}
	
	public Userexts Userexts() {
		if (m_userexts == null) {
			m_userexts = new Userexts(m_baseDb);
		}
		return m_userexts;
	}

	public UserPrefs UserPrefs() {
		if (m_userPrefs == null) {
			m_userPrefs = new UserPrefs(m_baseDb);
		}
		return m_userPrefs;
	}
	
	public UsedBooks UsedBooks() {
		if (m_usedBooks == null) {
			m_usedBooks = new UsedBooks(m_baseDb);
		}
		return m_usedBooks;
	}
	
	public Estvocabs Estvocabs() {
		if (m_estvocabs == null) {
			m_estvocabs = new Estvocabs(m_baseDb);
		}
		return m_estvocabs;
	}
	
	public Krecords Krecords() {
		if (m_krecords == null) {
			m_krecords = new Krecords(m_baseDb);
		}
		return m_krecords;
	}
	
	public NoteKrecords NoteKrecords() {
		if (m_noteKrecords == null) {
			m_noteKrecords = new NoteKrecords(m_baseDb);
		}
		return m_noteKrecords;
	}
	
	public Mems Mems() {
		if (m_mems == null) {
			m_mems = new Mems(m_baseDb);
		}
		return m_mems;
	}
	
	public MemStat MemStat() {
		if (m_memStat == null) {
			m_memStat = new MemStat(m_baseDb);
		}
		return m_memStat;
	}

	public FavBooks FavBooks() {
		if (m_favBooks == null) {
			m_favBooks = new FavBooks(m_baseDb);
		}
		return m_favBooks;
	}

	public EstvocabBooks EstvocabBooks() {
		if (m_estvocabBooks == null) {
			m_estvocabBooks = new EstvocabBooks(m_baseDb);
		}
		return m_estvocabBooks;
	}
	
	public Hardranks Hardranks() {
		if (m_hardranks == null) {
			m_hardranks = new Hardranks(m_baseDb);
		}
		return m_hardranks;
	}
	
	/**
	 * EsDicts is the only accessor that close() closes explicitly before dropping it.
	 */
	public EsDicts EsDicts() {
		if (m_esdict == null) {
			m_esdict	= new EsDicts(m_baseDb);
		}
		return m_esdict;
	}

	public Easyrote easyrote() {
		if (m_easyrote == null) {
			m_easyrote = new Easyrote(m_baseDb);
		}
		return m_easyrote;
	}
	
	public Exams Exams() {
		if (m_exams == null) {
			m_exams = new Exams(m_baseDb);
		}
		return m_exams;
	}
	
	//install part db file: books.rdb, dict.rdb, easyrote.rdb, packs
	public boolean updatePartDb() {
		// The bookDbFile call may itself apply a staged ".new" file or unpack a template before
		// the resolved file is deleted. That deletion makes the next bookDbFile rename the freshly
		// unpacked books.rdb into place.
		boolean installed = false;
		
		String bookDbPath 		= bookDbFile();
		if (bookDbPath.length() > 0) {
			File data = new File(bookDbPath);
			data.delete();
		}

		// The && chain stops at the first failed install, leaving the later templates and packs
		// untouched.
		if (installDbFile("books.rdb", Pref.instance().databaseDir(), R.raw.books) && 
				installDbFile("dict.rdb", Pref.instance().databaseDir(), R.raw.dict) &&
				installDbFile("easyrote.rdb", Pref.instance().databaseDir(), R.raw.easyrote) &&
				installPacks())
			installed = true;
		
		return installed;
	}
	
	/**
	 * Books, mems and notebook templates are always unpacked, and dict only when absent. With
	 * easyroteDbOnly the method stops there. Otherwise easyrote, cache, packs, voice packs and app
	 * images follow in that order, and the first failure ends the chain with false.
	 */
	public boolean install(boolean easyroteDbOnly) {
		boolean installed = false;
		if (installDbFile("books.rdb", Pref.instance().databaseDir(), R.raw.books) && installDbFile("mems.rdb", Pref.instance().databaseDir(), R.raw.mems)
				&& installDbFile("notebook.rdb", Pref.instance().databaseDir(), R.raw.notebook)) {
			File file3	= new File(Pref.instance().databaseDir(), "dict.rdb");
			
			if (file3.exists() || installDbFile("dict.rdb", Pref.instance().databaseDir(), R.raw.dict)) {
				if (easyroteDbOnly)
					installed	= true;
				else if (installDbFile("easyrote.rdb", Pref.instance().databaseDir(), R.raw.easyrote) && 
						installDbFile("cache.rdb", Pref.instance().databaseDir(), R.raw.cache) &&
						installPacks()
						&& installVoicePacks()
						&& installAppsImg())
					installed = true;
			}
		}
		
		return installed;
	}

	/**
	 * Overwrites path/fileName with the first entry of the zipped raw resource. A resource with no
	 * entries still leaves an empty file and returns true; only an IOException gives false.
	 */
	private boolean installDbFile(String fileName, String path, int resourceId) {
		boolean result = true;
		File dbFile = new File(path, fileName);
		
		if (dbFile != null) {
			try {
				OutputStream os = new BufferedOutputStream(new FileOutputStream(dbFile));

				InputStream is = m_context.getResources().openRawResource(resourceId);

				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				
				try {
					// Only the first zip entry is copied; any other entries are ignored.
					ZipEntry ze = zis.getNextEntry();
					if (ze != null) {
						byte[] buffer = new byte[16384];
						int count;

						while ((count = zis.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}

						// go to next for dummy
						zis.getNextEntry();
					}
				} finally {
					zis.close();
				}

				os.flush();
				is.close();
				os.close();
			} catch (IOException e) {
				Log.e("db", "Error install db: " + dbFile, e);
				result	= false;
			}
		}
		
		return result;
	}
	
	/**
	 * Only top-level entries are written; directories and names containing '/' are skipped.
	 * "pack_7.md5" goes to the md5 directory and "pack_7.rdb" to the krecords directory,
	 * overwriting any existing file.
	 */
	private boolean installPacks() {
		boolean result = true;
		
		Pref pref = Pref.instance();
		String packsPath	= pref.krecordsDatabaseDir();
		String md5Path		= pref.md5DirForWrite();
		try {
			InputStream is = m_context.getResources().openRawResource(R.raw.packs);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

			try {
				ZipEntry ze;
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((ze = zis.getNextEntry()) != null) {
					
					String filename = ze.getName();
					
					if (ze.isDirectory() || filename.contains("/"))
						continue;
					
					String path = filename.endsWith(".md5") ? (md5Path) : packsPath;
					
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(path + "/" + filename));
					
					while ((count = zis.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
					
					os.flush();
					os.close();
				}
			} finally {
				zis.close();
			}

			is.close();
		} catch (IOException e) {
			Log.e("db", "Error packs: ", e);

			result = false;
		}
		
		return result;
	}

	/**
	 * Same extraction rule as installPacks, but every top-level entry goes to the app image
	 * directory.
	 */
	private boolean installAppsImg() {
		boolean result = true;
		
		Pref pref = Pref.instance();
		String appsPath	= pref.appImgDirForWrite();
		try {
			InputStream is = m_context.getResources().openRawResource(R.raw.apps);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

			try {
				ZipEntry ze;
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((ze = zis.getNextEntry()) != null) {
					
					String filename = ze.getName();
					
					if (ze.isDirectory() || filename.contains("/"))
						continue;
					
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(appsPath + "/" + filename));
					
					while ((count = zis.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
					
					os.flush();
					os.close();
				}
			} finally {
				zis.close();
			}

			is.close();
		} catch (IOException e) {
			Log.e("db", "Error installAppsImg: " + e.toString());

			result = false;
		}
		
		return result;
	}
	
	/**
	 * Extracts the top-level entries of a downloaded zip into the krecords directory. Every
	 * created path is recorded, so an IOException deletes all files written so far, including a
	 * partly written one, and returns false.
	 */
	public boolean unzipPackFile(String fileName) {
		boolean result		= true;
		String packsPath	= Pref.instance().krecordsDatabaseDir();
		
		//for delete
		List<String> createFiles	= new ArrayList<String>();
		
		try {
			InputStream is = new FileInputStream(fileName);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

			try {
				ZipEntry ze;
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((ze = zis.getNextEntry()) != null) {
					
					String filename = ze.getName();
					
					if (!ze.isDirectory() && !filename.contains("/")) {
						BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(packsPath + "/" + filename));
						
						createFiles.add(packsPath + "/" + filename);
						
						while ((count = zis.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
						
						os.flush();
						os.close();
					}

					if (ze.isDirectory())
					{
						
					}
					
				}
			} finally {
				zis.close();
			}

			is.close();
		} catch (IOException e) {
			Log.e("db", "Error packs: ", e);

			result = false;
			
			for (int i = 0; i < createFiles.size(); ++i) {
				File file = new File(createFiles.get(i));
				file.delete();
			}
		}
		
		return result;
	}

	/**
	 * Maps kbaseId 1 to pack id 38; every other id gives 0.
	 */
	private int voicePkidOfKbase(int kbaseId) {
		int pkid = 0;
		if (kbaseId == 1)
			pkid = 38;
		
		return pkid;
	}
	
	/**
	 * Copies top-level entries, skipping any name containing "pack_null_voices.md5": ".md5" files
	 * go to the md5 directory and the rest to the voices directory. It then handles the collected
	 * ".zip" and ".dat" names. "pack_12_voices.zip" yields pack 12 and is unzipped, while
	 * "pack_kbase_1_voices.dat" marks the pack of kbase 1 as installed. Names must fit exactly
	 * these patterns, or Integer.parseInt throws NumberFormatException out of this method.
	 */
	private boolean installVoicePacks() {
		boolean result = true;
		
		List<String> voicePackFiles	= new ArrayList<String>();

		Pref pref = Pref.instance();
		String voicesPath	= Pref.instance().audioPath() + "/books/voices/";
		if (!FileUtil.fileExist(voicesPath)) {
			FileUtil.makeDirs(voicesPath);
		}
		String md5Path		= pref.md5DirForWrite();
		try {
			InputStream is = m_context.getResources().openRawResource(R.raw.voices);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

			try {
				ZipEntry ze;
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((ze = zis.getNextEntry()) != null) {
					
					String filename = ze.getName();
					
					if (ze.isDirectory() || filename.contains("/"))
						continue;
					
					//skip pack_null_voices.md5
					if (filename.contains("pack_null_voices.md5"))
						continue;
					
					String path = filename.endsWith(".md5") ? (md5Path) : voicesPath;
					
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(path + "/" + filename));
					
					while ((count = zis.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
					
					os.flush();
					os.close();
					
					if (filename.endsWith(".zip") || filename.endsWith(".dat"))
						voicePackFiles.add(filename);
				}
			} finally {
				zis.close();
			}

			is.close();
		} catch (IOException e) {
			Log.e("db", "Error packs: ", e);

			result = false;
		}
		
		if (result)	{
			for(int i = 0; i < voicePackFiles.size(); i++) {
				String fileName	= voicePackFiles.get(i);
				if (!fileName.contains("_kbase")) {
					int pkid		= Integer.parseInt(fileName.replace("pack_", "").replace("_voices.zip", ""));
					// The first failed pack ends the loop, so later packs in the list are neither
					// unzipped nor marked installed.
					if (!unzipVoice(pkid, voicesPath + "/" + fileName))
						return false;
				} else {
					int kbaseId		= Integer.parseInt(fileName.replace("pack_kbase_", "").replace("_voices.dat", ""));
					int pkid		= voicePkidOfKbase(kbaseId);
					Pref.instance().setVoicePackInstalled(pkid, true);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false for pkid 0 or below without touching the file. Otherwise every non-directory
	 * entry, subfolders included, is extracted under the voices directory with parent folders
	 * created, and the pack is marked installed only after the whole zip is read. The source zip
	 * is deleted whether or not extraction succeeded.
	 */
	private boolean unzipVoice(int pkid, String packFileName) {
		boolean result;
		
		if (pkid <= 0) {
			result = false;
		} else {
			result 		= true;
			String voicesPath	=  Pref.instance().audioPath() + "/books/voices/";
			try {
				InputStream is = new FileInputStream(packFileName);

				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

				try {
					ZipEntry ze;
					byte[] buffer = new byte[8 * 1024];
					int count;
					while ((ze = zis.getNextEntry()) != null) {
						
						String filename = ze.getName();
						
						if (!ze.isDirectory()) {
							String mp3FileName	= voicesPath + "/" + filename;
							// Entries whose canonical path falls outside the voices directory are
							// skipped. An IOException from canonicalization aborts the whole unzip
							// with false.
							if (!isInsideDir(new File(voicesPath), new File(mp3FileName)))
								continue;
							// Always positive here, because mp3FileName starts with the voices
							// directory path.
							int pos	= mp3FileName.lastIndexOf("/");
							if (pos > 0) {
								FileUtil.makeDirs(mp3FileName.substring(0, pos));
								BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(mp3FileName));
								
								while ((count = zis.read(buffer)) != -1) {
									os.write(buffer, 0, count);
								}
								
								os.flush();
								os.close();
							}
						}
						
					}
				} finally {
					zis.close();
				}

				is.close();
				
				Pref.instance().setVoicePackInstalled(pkid, true);
			} catch (IOException e) {
				Log.e("db", "Error voice packs: ", e);
	
				result = false;
			}
			
			// The pack zip is removed even after a failure, so a failed pack must be fetched
			// again.
			File file = new File(packFileName);
			file.delete();
		}
		
		return result;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator stops "/a/voices2/x" from passing as inside "/a/voices".
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Writes the first entry of the given zip to "<book db path>.new" without touching the live
	 * file; the next bookDbFile call swaps it in. Calling bookDbFile here can itself apply an
	 * older staged file first.
	 */
	public boolean installBookDbFile(String bookZipFile) {
		boolean result = true;
		
		File file = null;
		try {
			String bookDbPath 		= bookDbFile();
			if (bookDbPath.length() == 0)
				return false;
			
			file = new File(bookDbPath + ".new");
			
			if (file != null) {
				OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
	
				InputStream is = new FileInputStream(bookZipFile);
	
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				
				try {
					ZipEntry ze = zis.getNextEntry();
					if (ze != null) {
						byte[] buffer = new byte[16384];
						int count;
	
						while ((count = zis.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
	
						// go to next for dummy
						zis.getNextEntry();
					}
				} finally {
					zis.close();
				}
	
				os.flush();
				is.close();
				os.close();
				
				// A zip with no entries, or an empty first entry, leaves a zero-length file; this
				// is treated as failure, and the staged file is deleted in the catch block.
				if (file.length() == 0)
					throw new IOException("No book database in " + bookZipFile);
				
				m_hasNewDb	= true;
			}
		} catch (IOException e) {
			Log.e("db", "Error installBookDbFile", e);
			result	= false;
			if (file != null)
				file.delete();
		}
		
		return result;
	}
	
	/**
	 * True from a successful installBookDbFile until bookDbFile next swaps the staged file in.
	 */
	public boolean hasNewDb() {
		return m_hasNewDb;
	}

}
