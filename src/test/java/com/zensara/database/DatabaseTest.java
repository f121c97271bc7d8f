package com.zensara.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.apps.BookApp;
import com.zensara.database.apps.BookApps;
import com.zensara.database.books.Book;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.Pack;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.database.mems.Hardranks;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shipped databases installed and opened as EntryActivity and SessionController do, then the
 * rules of the tables the sync, book list and import jobs rest on. The visitor has no users row,
 * so its uid is '', as for Pref's user 0 that the sync updates use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private static final int VISITOR = 27;
	private static final String KBASE1 = "5e0a1c00a000000000000001";
	private static final String B2 = "5e0a1c00b000000000000002";
	private static final String B3 = "5e0a1c00b000000000000003";
	private static final String B4 = "5e0a1c00b000000000000004";
	private static final String B5 = "5e0a1c00b000000000000005";

	private Database db;

	@Before
	public void installAndOpen() {
		Application app = RuntimeEnvironment.getApplication();
		Pref.instance().setContext(app);
		db = Database.instance();
		db.setContext(app);
		assertTrue(db.install(false));
		assertTrue(db.open(VISITOR));
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void installedDatabasesAnswerThroughTheirAliases() {
		assertEquals(1, db.Kbases().allKbases().size());
		assertEquals("5e0a1c00b000000000000001", db.Books().dictBookId());
		assertEquals(7, db.Books().bookIdList(1).size());
		assertEquals(0, count(db.baseDb(), "select count(*) from userDb.mems"));
		assertEquals(0, count(db.baseDb(), "select count(*) from notebookDb.krecords"));
		assertEquals(0, count(db.cacheDb(), "select count(*) from krecords"));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), sorted(db.Packs().existPackIds()));
		assertNotNull(db.krecordsDb(2));
		assertEquals(6, count(db.baseDb(), "select count(*) from krDb_2.krecords"));
	}

	@Test
	public void favBooksAddRemoveAndServerList() throws Exception {
		FavBooks fav = db.FavBooks();
		fav.add(VISITOR, B2);
		fav.add(VISITOR, B3);
		fav.remove(VISITOR, B3);
		assertTrue(fav.isFavorited(VISITOR, B2));
		assertFalse(fav.isFavorited(VISITOR, B3));
		assertEquals(Arrays.asList(B2), ids(db.Books().bookListWithKbase(1, 1)));
		JsonNode upload = json(fav.dataForSync(VISITOR));
		assertEquals(2, upload.size());
		assertEquals("1", upload.get(0).get("kbiid").getTextValue());
		assertEquals("2", upload.get(1).get("sync").getTextValue());

		// B5 is added after the upload: the server list (B2, B4) does not hold it yet.
		fav.add(VISITOR, B5);
		fav.update(json("[{\"uid\":\"\",\"bkid\":\"" + B2 + "\",\"kbiid\":1,\"ts\":100},"
				+ "{\"uid\":\"\",\"bkid\":\"" + B4 + "\",\"kbiid\":1,\"ts\":200}]"));
		assertTrue(fav.isFavorited(VISITOR, B4));
		assertFalse(fav.isFavorited(VISITOR, B3));
		JsonNode pending = json(fav.dataForSync(VISITOR));
		assertEquals(1, pending.size());
		assertEquals(B5, pending.get(0).get("bkid").getTextValue());
	}

	@Test
	public void usedBooksKeepTheLastLearnedFirst() throws Exception {
		UsedBooks used = db.UsedBooks();
		used.update(json("[{\"uid\":\"\",\"bkid\":\"" + B2 + "\",\"kbiid\":1,\"reading\":0,\"ts\":100},"
				+ "{\"uid\":\"\",\"bkid\":\"" + B3 + "\",\"kbiid\":1,\"reading\":0,\"ts\":200},"
				+ "{\"uid\":\"\",\"bkid\":\"5e0a1c00b000000000000099\",\"kbiid\":2,\"reading\":0,\"ts\":300}]"));
		assertEquals(Arrays.asList(B3, B2), used.usedBookIdByKbase(VISITOR, 1));
		assertEquals("", used.dataForSync(VISITOR));

		assertTrue(used.updateBookLearned(VISITOR, B2, 1, 0) > 0);
		assertEquals(Arrays.asList(B2, B3), used.usedBookIdByKbase(VISITOR, 1));
		assertEquals(Arrays.asList(B2, B3), ids(db.Books().bookListWithKbase(1, 2)));
		JsonNode pending = json(used.dataForSync(VISITOR));
		assertEquals(1, pending.size());
		assertEquals(B2, pending.get(0).get("bkid").getTextValue());
	}

	@Test
	public void importDataTakesEntryActivityExports() {
		// field lists and line format of EntryActivity's importFavBooks/importUsedBook ("&" = empty,
		// kbiid = the kbase _id in the old database)
		String[] favFields = {"id", "ts", "sync", "bkid", "uid", "kbiid"};
		assertEquals(2, db.FavBooks().importData(favFields, "1,100,1," + B2 + ",&," + KBASE1 + "\n2,200,2," + B3 + ",&,&\n"));
		assertTrue(db.FavBooks().isFavorited(VISITOR, B2));
		assertFalse(db.FavBooks().isFavorited(VISITOR, B3));
		assertEquals(1, count(db.baseDb(), "select kbiid from userDb.favbooks where id = 1"));

		String[] usedFields = {"id", "ts", "reading", "sync", "bkid", "uid", "kbiid"};
		assertEquals(2, db.UsedBooks().importData(usedFields, "1,100,0,1," + B2 + ",&," + KBASE1 + "\n2,300,0,1," + B3 + ",&," + KBASE1 + "\n"));
		assertEquals(Arrays.asList(B3, B2), db.UsedBooks().usedBookIdByKbase(VISITOR, 1));
	}

	@Test
	public void packsListEveryPackButTheDictionaryWithItsInstallState() {
		List<Pack> packs = db.Packs().packs(db.Books().dictPickId());
		assertEquals(7, packs.size());
		for (Pack pack : packs) {
			File file = new File(Pref.instance().krecordsDatabaseDir(), "pack_" + pack.pkid + ".rdb");
			assertEquals(pack.pkid == 8 ? -1 : 1, pack.syncFlag);
			assertEquals(file.length(), pack.dbSize);
			assertTrue(pack.books.contains("\"name\""));
		}
		assertTrue(packs.get(6).hasVoicePack);
		assertEquals(38, packs.get(6).voicePkid);
	}

	@Test
	public void hardranksAndBookAppsTakeTheServerRows() throws Exception {
		Hardranks hardranks = db.Hardranks();
		assertEquals(Arrays.asList(4, 8, 16), hardranks.rankHours());
		hardranks.update(json("[{\"_id\":\"5e0a1c008000000000000002\",\"rank\":2,\"hours\":10,\"ts\":1600000000},"
				+ "{\"_id\":\"5e0a1c008000000000000004\",\"rank\":4,\"name\":\"专家\",\"hours\":32,\"ts\":1600000001}]"));
		assertEquals(Arrays.asList(4, 10, 16, 32), hardranks.rankHours());
		assertEquals("1600000001", hardranks.lastModified());

		BookApps apps = db.BookApps();
		List<BookApp> top = apps.getApps("0");
		assertEquals(2, top.size());
		assertTrue(top.get(0).type > 0);
		List<BookApp> books = apps.getBooks("5e0a1c00d000000000000002");
		assertEquals(Arrays.asList(B2, B3, B4, B5), appIds(books));
		assertEquals("小学英语词汇", books.get(0).name);

		apps.update(json("{\"bookapps\":[{\"_id\":\"a1\",\"parent_id\":\"0\",\"name\":\"新\",\"type\":0,\"ord\":1}],"
				+ "\"bookapp_books\":[{\"bookapp_id\":\"a1\",\"bkid\":\"" + B5 + "\",\"ord\":2},{\"bookapp_id\":\"a1\",\"bkid\":\"" + B4 + "\",\"ord\":1}]}"));
		assertEquals(Arrays.asList("a1"), appIds(apps.getApps("0")));
		assertEquals(Arrays.asList(B4, B5), appIds(apps.getBooks("a1")));
		assertEquals(0, apps.getBooks("5e0a1c00d000000000000002").size());
	}

	@Test
	public void subKrecordsAreTheDictionaryWordsOfAnAnswer() {
		SubKrecord.initIgnoreWords();
		List<String> ids = SubKrecord.subKrecords(db.Books().dictPickId(), "<p>The Cat and a dog, the dog's book; zebra</p>");
		assertEquals(Arrays.asList("5e0a1c00c100000000000007", "5e0a1c00c100000000000012", "5e0a1c00c100000000000006"), ids);
	}

	private static int count(SQLiteDatabase sqlDb, String sql) {
		Cursor cursor = sqlDb.rawQuery(sql, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	private static JsonNode json(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	private static List<Integer> sorted(List<Integer> values) {
		List<Integer> copy = new ArrayList<Integer>(values);
		Collections.sort(copy);
		return copy;
	}

	private static List<String> ids(List<Book> books) {
		List<String> ids = new ArrayList<String>();
		for (Book book : books) ids.add(book.mongoId);
		return ids;
	}

	private static List<String> appIds(List<BookApp> apps) {
		List<String> ids = new ArrayList<String>();
		for (BookApp app : apps) ids.add(app.id);
		return ids;
	}
}
