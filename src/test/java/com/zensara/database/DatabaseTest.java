/*
 * Checks the rules of the database tables by starting the app in the test harness as the visitor,
 * then driving the same model calls and sync update methods the app uses. Results are read back
 * with SQL through the attached aliases userDb, notebookDb, bookDb and krDb_n. tearDown stops the
 * app after each test so that no table state carries over between tests. The B2..B5 ids are books
 * that the shipped catalogue and the fixtures expect.
 */
package com.zensara.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zensara.database.apps.BookApp;
import com.zensara.database.apps.BookApps;
import com.zensara.database.books.BookBase;
import com.zensara.database.books.Pack;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NoteKrecords;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.database.mems.Hardranks;
import com.zensara.easyrote.TestApp;
import com.zensara.model.books.BookModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped databases installed and opened for the visitor as the login screen does, then the
 * rules of the tables the sync and book list jobs rest on, through the calls the app makes. The
 * visitor has no users row, so its uid is '', as for Pref's user 0 that the sync updates use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private static final String B2 = "5e0a1c00b000000000000002";
	private static final String B3 = "5e0a1c00b000000000000003";
	private static final String B4 = "5e0a1c00b000000000000004";
	private static final String B5 = "5e0a1c00b000000000000005";

	private Database db;

	/**
	 * start must come before enterVisitor, and Database.instance() is taken last, so db is the
	 * database opened for the visitor.
	 */
	@Before
	public void installAndOpen() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
		db = Database.instance();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void installedDatabasesAnswerThroughTheirAliases() {
		// a new user's study data and notebook are empty, the catalogue and an opened pack are not
		assertEquals(0, TestApp.count("select count(*) from userDb.mems"));
		assertEquals(0, TestApp.count("select count(*) from notebookDb.krecords"));
		assertTrue(TestApp.count("select count(*) from bookDb.books") > 0);
		// Pack 2 is opened through krecordsDb before the query that reads its krDb_2 alias.
		assertNotNull(db.krecordsDb(2));
		assertTrue(TestApp.count("select count(*) from krDb_2.krecords") > 0);
	}

	/** A book catalogue download that is no zip is refused, and the catalogue in use stays. */
	@Test
	public void aBrokenCatalogueDownloadLeavesTheCatalogue() throws Exception {
		// A file in the temp folder under the catalogue's zip name, holding plain text.
		File download = new File(Pref.instance().tempDir(), "books.zip");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), "not a zip".getBytes());
		assertFalse(db.installBookDbFile(download.getPath()));

		long books = TestApp.count("select count(*) from bookDb.books");
		// Closing and reopening for the current user checks that the catalogue attached after the
		// refusal has the same number of books as before.
		db.close();
		assertTrue(db.open(Pref.instance().userId()));
		assertEquals(books, TestApp.count("select count(*) from bookDb.books"));
	}

	/** A note added after a sync put notes in the notebook takes an id after theirs. */
	@Test
	public void aNoteAfterSyncedNotesIsKept() {
		NoteKrecords notes = db.NoteKrecords();
		assertTrue(notes.addNote(note("n1"), 1, false));
		// The raw insert stands in for a synced note: it takes max(id) + 1 in SQL, bypassing
		// addNote, so the next addNote has to place n3 after it for three live rows to remain.
		db.baseDb().execSQL("insert into notebookDb.krecords (id, _id, ref_id, link_id, kbiid, ts, del, sync, link_bkid)"
				+ " select max(id) + 1, 'n2', 'n2', 'n2', 1, 0, 0, 1, ? from notebookDb.krecords", new Object[] { B2 });
		assertTrue(notes.addNote(note("n3"), 1, false));
		assertEquals(3, TestApp.count("select count(*) from notebookDb.krecords where del = 0"));
	}

	/**
	 * A minimal note whose mongo id and ref id are both the given id, in book B2.
	 */
	private static Krecord note(String id) {
		Krecord k = new Krecord();
		k.mongoId = id;
		k.refId = id;
		k.book_mongoId = B2;
		return k;
	}

	@Test
	public void favBooksAddRemoveAndServerList() throws Exception {
		BookModel books = BookModel.instance();
		books.addFavBook(B2);
		books.addFavBook(B3);
		books.removeFavBook(B3);
		assertTrue(books.isFavorited(B2));
		assertFalse(books.isFavorited(B3));
		// the favourites tab's list (filter 1)
		assertEquals(Arrays.asList(B2), ids(db.Books().simpleBookListWithKbase(1, 1, 0, -1)));
		// Both the add and the removal are pending: the upload has two rows, and the second
		// carries sync "2".
		JsonNode upload = json(UserModel.instance().userFavBookDataForSync());
		assertEquals(2, upload.size());
		assertEquals("1", upload.get(0).get("kbiid").getTextValue());
		assertEquals("2", upload.get(1).get("sync").getTextValue());

		// B5 is added after the upload: the server list (B2, B4) that the sync hands over does not
		// hold it yet.
		books.addFavBook(B5);
		// The server's list takes over the synced rows: B4 becomes a favourite and B3 stays gone.
		// Only B5, added after the upload, is still pending. uid "" matches the visitor.
		db.FavBooks().update(json("[{\"uid\":\"\",\"bkid\":\"" + B2 + "\",\"kbiid\":1,\"ts\":100},"
				+ "{\"uid\":\"\",\"bkid\":\"" + B4 + "\",\"kbiid\":1,\"ts\":200}]"));
		assertTrue(books.isFavorited(B4));
		assertFalse(books.isFavorited(B3));
		JsonNode pending = json(UserModel.instance().userFavBookDataForSync());
		assertEquals(1, pending.size());
		assertEquals(B5, pending.get(0).get("bkid").getTextValue());
	}

	@Test
	public void usedBooksKeepTheLastLearnedFirst() throws Exception {
		// the server's rows as the sync hands them over
		db.UsedBooks().update(json("[{\"uid\":\"\",\"bkid\":\"" + B2 + "\",\"kbiid\":1,\"reading\":0,\"ts\":100},"
				+ "{\"uid\":\"\",\"bkid\":\"" + B3 + "\",\"kbiid\":1,\"reading\":0,\"ts\":200},"
				+ "{\"uid\":\"\",\"bkid\":\"5e0a1c00b000000000000099\",\"kbiid\":2,\"reading\":0,\"ts\":300}]"));
		UserModel user = UserModel.instance();
		assertEquals(Arrays.asList(B3, B2), user.usedBookIdByKbase(1));
		assertEquals("", user.userUsedBookDataForSync());

		// learning in B2, then the recent books tab's list (filter 2)
		user.addUsedBook(B2);
		assertEquals(Arrays.asList(B2, B3), user.usedBookIdByKbase(1));
		assertEquals(Arrays.asList(B2, B3), ids(db.Books().simpleBookListWithKbase(1, 2, 0, -1)));
		JsonNode pending = json(user.userUsedBookDataForSync());
		assertEquals(1, pending.size());
		assertEquals(B2, pending.get(0).get("bkid").getTextValue());
	}

	@Test
	public void packsListEveryPackButTheDictionaryWithItsInstallState() {
		// Every pack except the dictionary's: 7 of them. Each reports a size equal to its
		// pack_N.rdb file on disk and a books JSON holding "name"; pack 8 is expected to have
		// syncFlag -1 and the others 1.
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
		// The shipped hours are 4, 8, 16. The update changes rank 2 to 10 hours and adds rank 4
		// with 32, and lastModified is the later ts as text.
		assertEquals(Arrays.asList(4, 8, 16), hardranks.rankHours());
		hardranks.update(json("[{\"_id\":\"5e0a1c008000000000000002\",\"rank\":2,\"hours\":10,\"ts\":1600000000},"
				+ "{\"_id\":\"5e0a1c008000000000000004\",\"rank\":4,\"name\":\"专家\",\"hours\":32,\"ts\":1600000001}]"));
		assertEquals(Arrays.asList(4, 10, 16, 32), hardranks.rankHours());
		assertEquals("1600000001", hardranks.lastModified());

		BookApps apps = db.BookApps();
		// The top level "0" holds two apps, and the app listed books B2..B5 in that order.
		List<BookApp> top = apps.getApps("0");
		assertEquals(2, top.size());
		assertTrue(top.get(0).type > 0);
		List<BookApp> books = apps.getBooks("5e0a1c00d000000000000002");
		assertEquals(Arrays.asList(B2, B3, B4, B5), appIds(books));
		assertEquals("小学英语词汇", books.get(0).name);

		// The update replaces the whole app tree: only a1 is left at the top, its books follow ord
		// (B4 with ord 1 before B5 with ord 2), and the old app lists nothing.
		apps.update(json("{\"bookapps\":[{\"_id\":\"a1\",\"parent_id\":\"0\",\"name\":\"新\",\"type\":0,\"ord\":1}],"
				+ "\"bookapp_books\":[{\"bookapp_id\":\"a1\",\"bkid\":\"" + B5 + "\",\"ord\":2},{\"bookapp_id\":\"a1\",\"bkid\":\"" + B4 + "\",\"ord\":1}]}"));
		assertEquals(Arrays.asList("a1"), appIds(apps.getApps("0")));
		assertEquals(Arrays.asList(B4, B5), appIds(apps.getBooks("a1")));
		assertEquals(0, apps.getBooks("5e0a1c00d000000000000002").size());
	}

	@Test
	public void subKrecordsAreTheDictionaryWordsOfAnAnswer() {
		// initIgnoreWords must run before subKrecords. In the sample, the markup, "The", "and" and
		// "a" give no id, "zebra" has no dictionary record, and the two dog forms give one id. The
		// result is cat, dog, book in the order they first appear.
		SubKrecord.initIgnoreWords();
		List<String> ids = SubKrecord.subKrecords(db.Books().dictPickId(), "<p>The Cat and a dog, the dog's book; zebra</p>");
		assertEquals(Arrays.asList("5e0a1c00c100000000000007", "5e0a1c00c100000000000012", "5e0a1c00c100000000000006"), ids);
	}

	private static JsonNode json(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	/**
	 * Keeps the list's order so that the assertions also check ordering.
	 */
	private static List<String> ids(List<BookBase> books) {
		List<String> ids = new ArrayList<String>();
		for (BookBase book : books) ids.add(book.mongoId);
		return ids;
	}

	private static List<String> appIds(List<BookApp> apps) {
		List<String> ids = new ArrayList<String>();
		for (BookApp app : apps) ids.add(app.id);
		return ids;
	}
}
