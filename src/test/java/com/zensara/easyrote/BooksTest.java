/*
 * Drives the book and pack screens under Robolectric and checks what each user step leaves behind
 * in the models, preferences, files and started intents. Most tests enter as a visitor. The
 * download and catalogue tests register and log in on the stub and bind the sync service first. A
 * test walks a chain of screens by building an activity, clicking one of its views, and then
 * building the next activity from the intent that the shadow application reports as started next.
 * The helpers locate a book's row in an expandable adapter, click that row by its flat position,
 * and read a TextView's text from either a view or an activity.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.database.Database;
import com.zensara.database.books.BookBase;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.AppList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * The book and pack jobs through their screens: picking a book in the book tabs, opening a book
 * from the apps grid, favourites, a word's detail page, pack and voice-pack downloads from the
 * stub, the catalogue refresh and a book's text.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
	/**
	 * Book ids in the stub catalogue. The tests rely on B2 having six words with apple first, on
	 * B7 having a text, and on B8's words being installed only by its pack download.
	 */
	private static final String B2 = "5e0a1c00b000000000000002";
	private static final String B3 = "5e0a1c00b000000000000003";
	private static final String B7 = "5e0a1c00b000000000000007";
	private static final String B8 = "5e0a1c00b000000000000008";

	private Application app;

	@Before
	public void setUp() throws IOException {
		TestApp.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * With pick set to 1 the book tabs act as a picker: the tapped book becomes the current book
	 * and the whole tab host closes.
	 */
	@Test
	public void aBookPickedInTheBookTabsBecomesCurrent() {
		TestApp.enterVisitor();
		Intent intent = new Intent(app, TabhostActivity.class)
				.putExtra("btnId", R.id.list_btn_image_books).putExtra("pick", 1);
		TabhostActivity host = Robolectric.buildActivity(TabhostActivity.class, intent).setup().get();
		// The tab is a child activity that the host's LocalActivityManager keeps under the id
		// booklist, so its views are searched on that child and not on the host.
		BookExpandableListActivity tab = (BookExpandableListActivity) host.getLocalActivityManager().getActivity("booklist");
		// the parent LocalActivityManager gives the tab on a device; Robolectric's ShadowActivity drops it
		shadowOf(tab).setParent(host);
		ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.book_expand_list);
		// The list may still be empty right after setup(), so the test polls for up to 10000 ms
		// until group 0 has children before it expands and clicks.
		assertTrue(TestApp.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0, 10000));

		list.expandGroup(0);
		// childIndex searches every group, but clickChild always packs group 0, so this only works
		// while B3 sits in the first group.
		clickChild(list, childIndex(list.getExpandableListAdapter(), B3));
		assertEquals(B3, UserModel.instance().currentBookId());
		assertTrue(host.isFinishing());
	}

	@Test
	public void aBookOpensFromTheAppsGridWithItsWordList() {
		TestApp.enterVisitor();
		Intent intent = new Intent(app, TabhostActivity.class).putExtra("btnId", R.id.list_btn_image_book);
		TabhostActivity host = Robolectric.buildActivity(TabhostActivity.class, intent).setup().get();
		AppsShowActivity apps = (AppsShowActivity) host.getLocalActivityManager().getActivity("appicon");
		// the root's first item is the folder 英语词汇; it opens as another apps tab
		((GridView) apps.findViewById(R.id.book_image_grid)).performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent from the queue, so each later call sees only
		// what the next click started.
		Intent folder = shadowOf(app).getNextStartedActivity();
		assertEquals("5e0a1c00d000000000000001", folder.getStringExtra(AppList.ITEM_NAME));

		TabhostActivity host2 = Robolectric.buildActivity(TabhostActivity.class, folder).setup().get();
		AppsShowActivity folderTab = (AppsShowActivity) host2.getLocalActivityManager().getActivity("appicon");
		GridView grid = (GridView) folderTab.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent books = shadowOf(app).getNextStartedActivity();
		// The folder's single item opens a list of four books, and the book list must show all
		// four of them.
		assertEquals(4, books.getStringArrayExtra("books").length);

		BookListActivity bookList = Robolectric.buildActivity(BookListActivity.class, books).setup().get();
		ListView list = (ListView) bookList.findViewById(R.id.booklistview);
		assertTrue(TestApp.waitFor(() -> list.getAdapter().getCount() == 4, 10000));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(B2, open.getStringExtra("book"));
		// The open intent carries the book's word count, so the detail counter and the word list
		// below expect 6.
		assertEquals(6, open.getIntExtra("item_count", 0));

		ListView words = wordList(Robolectric.buildActivity(BookOperationActivity.class, open).setup().get());
		// getView with a null convertView builds a new row, which is cast to KrecordListItem to
		// read the word it holds.
		KrecordListItem first = (KrecordListItem) words.getAdapter().getView(0, null, words);
		assertEquals("apple", first.krecord().question);
	}

	@Test
	public void aFavouriteIsAddedAndRemovedOnTheBookScreen() {
		TestApp.enterVisitor();
		BookOperationActivity book = openBook(B2);
		book.findViewById(R.id.btn_fav).performClick();
		assertTrue(BookModel.instance().isFavorited(B2));
		assertEquals(View.VISIBLE, book.findViewById(R.id.btn_del_fav).getVisibility());

		// A standalone favourites tab (filter 1) is kept as a controller so it can be paused and
		// resumed later.
		ActivityController<BookExpandableListActivity> favTab = Robolectric.buildActivity(
				BookExpandableListActivity.class, new Intent().putExtra("filter", 1)).setup();
		ExpandableListAdapter favs = ((ExpandableListView) favTab.get().findViewById(R.id.book_expand_list)).getExpandableListAdapter();
		assertTrue(TestApp.waitFor(() -> childIndex(favs, B2) >= 0, 10000));

		book.findViewById(R.id.btn_del_fav).performClick();
		assertFalse(BookModel.instance().isFavorited(B2));
		assertEquals(View.VISIBLE, book.findViewById(R.id.btn_fav).getVisibility());
		// The tab is paused and resumed after the removal, and the test then waits for B2 to leave
		// the favourites list.
		favTab.pause().resume();
		assertTrue(TestApp.waitFor(() -> childIndex(favs, B2) < 0, 10000));
	}

	@Test
	public void aWordsDetailPageOpensFromTheListAndPagesToTheNextWord() {
		TestApp.enterVisitor();
		ListView words = wordList(openBook(B2));
		words.getAdapter().getView(0, null, words).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The intent is resolved through the package manager, not read from its component, so the
		// check also covers an intent that names only an action.
		assertEquals(KrecordDetailActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		KrecordDetailActivity page = Robolectric.buildActivity(KrecordDetailActivity.class, intent).setup().get();
		assertEquals("apple", text(page, R.id.questionPanel));
		// The counter reads position over the book's six words: 1/6 for apple, then 2/6 after
		// paging once.
		assertEquals("1/6", text(page, R.id.layout_pg_title));
		page.findViewById(R.id.btnNextItem).performClick();
		assertEquals("book", text(page, R.id.questionPanel));
		assertEquals("2/6", text(page, R.id.layout_pg_title));
		// a vocabulary book has no text to read
		assertEquals(View.GONE, page.findViewById(R.id.btnReadBook).getVisibility());
	}

	@Test
	public void aPackDownloadsFromItsPageResumingAPartialZipAndFailsOffline() throws IOException {
		TestApp.enterVisitor();
		PackDetailActivity page = Robolectric.buildActivity(PackDetailActivity.class,
				new Intent(app, PackDetailActivity.class).putExtra("pkid", 8)).setup().get();
		View button = page.findViewById(R.id.download_pack);
		TestApp.tap(button);
		// The first tap happens before any login, and the button's label switches to the failure
		// text.
		assertEquals(app.getString(R.string.download_pack_failed), text(button, R.id.imgbtn_tv));

		// online, the sync service bound as the home screen binds it, and half of the zip already
		// downloaded: the rest comes with a Range request
		TestApp.registerAndLogin("reader@example.com", "reader", "secret1");
		TestApp.bindSyncService();
		UserModel.instance().setCurrentBookId(B8);
		BookDownloadActivity bookDownload = Robolectric.buildActivity(BookDownloadActivity.class).setup().get();
		byte[] zip = Files.readAllBytes(Paths.get("stubs/server/data/files/books/packs/pack_8.zip"));
		// Half of the zip is written under the same name in the temp directory. The download below
		// must go on from those bytes and still yield a valid pack, because pack_8.rdb and B8's
		// words are checked afterwards.
		Files.write(Paths.get(Pref.instance().tempDir(), "pack_8.zip"), Arrays.copyOf(zip, zip.length / 2));

		TestApp.tap(button);
		// The pack's syncFlag is polled until it reaches SYNC_PACK_DOWNLOADED, which can take up
		// to 20000 ms.
		assertTrue(TestApp.waitFor(() -> PackModel.instance().packById(8).syncFlag == PackModel.SYNC_PACK_DOWNLOADED, 20000));
		assertTrue(new File(Pref.instance().krecordsDatabaseDir(), "pack_8.rdb").exists());
		assertTrue(BookModel.instance().krecordExist(B8));
		assertEquals(View.GONE, button.getVisibility());
		// The download screen is opened for the current book, B8, before the tap, and it has to
		// close by itself once that book's words exist.
		assertTrue(bookDownload.isFinishing());
	}

	@Test
	public void aVoicePackDownloadsWithoutALogin() {
		TestApp.enterVisitor();
		// the shared base voice pack (38) not installed yet: pack 8's download brings it first
		Pref.instance().setVoicePackInstalled(38, false);
		PackDetailActivity page = Robolectric.buildActivity(PackDetailActivity.class,
				new Intent(app, PackDetailActivity.class).putExtra("pkid", 8)).setup().get();
		View button = page.findViewById(R.id.download_voice);
		TestApp.tap(button);
		assertTrue(TestApp.waitFor(() -> button.getVisibility() == View.GONE, 30000));
		assertTrue(Pref.instance().voicePackInstalled(8));
		// This file is one of the voice files that pack 8's voice pack installs under audioPath.
		assertTrue(new File(Pref.instance().audioPath() + "/books/voices/1/voice/p/passport.mp3").exists());
		// pack 2, which has no voice pack of its own, waited only for the base voice pack
		PackDetailActivity pack2 = Robolectric.buildActivity(PackDetailActivity.class,
				new Intent(app, PackDetailActivity.class).putExtra("pkid", 2)).setup().get();
		assertEquals(View.GONE, pack2.findViewById(R.id.download_voice).getVisibility());
	}

	@Test
	public void theBookListMenuRefreshesTheCatalogueAndTheAppList() throws IOException {
		TestApp.registerAndLogin("reader@example.com", "reader", "secret1");
		TestApp.bindSyncService();
		// The icon is deleted first, so its reappearance shows that the refresh downloaded the app
		// pictures again.
		File icon = new File(Pref.instance().appImgDirForRead(), "bookapp_5e0a1c00d000000000000003.png");
		icon.delete();

		BookExpandableListActivity tab = Robolectric.buildActivity(BookExpandableListActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(tab);
		// The menu is built the way the framework would build it, and item 0 is selected as the
		// refresh entry.
		tab.onCreateOptionsMenu(menu);
		tab.onOptionsItemSelected(menu.getItem(0));
		// The test waits for both the icon and the end of the sync, so the database checks below
		// see a finished run.
		assertTrue(TestApp.waitFor(() -> icon.exists() && !DataSyncServiceController.instance().syncController.isSyncing(), 30000));
		assertTrue(Database.instance().hasNewDb());
		assertTrue(Database.instance().BookApps().dataChanged());
	}

	@Test
	public void aBooksTextShowsFromItsWordPage() {
		TestApp.enterVisitor();
		String text = BookModel.instance().bookText(B7);
		// The book text comes back with br line breaks and without a pre wrapper. It is passed as
		// the assertion message so a mismatch shows the actual text.
		assertTrue(text, text.startsWith("Twinkle, Twinkle, Little Star<br/><br/>Twinkle, twinkle, little star,<br/>"));
		assertFalse(text.contains("<pre>"));

		Intent intent = new Intent("com.zensara.easyrote.intent.action.ShowKrecordDetail")
				.putExtra("pkid", 7).putExtra("book", B7).putExtra("krecord", 1).putExtra("single", true);
		KrecordDetailActivity page = Robolectric.buildActivity(KrecordDetailActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnReadBook).getVisibility());
		page.findViewById(R.id.btnReadBook).performClick();
		// The read-book button opens an alert that contains the whole text returned by bookText.
		assertTrue(TestApp.alertText().contains(text));
	}

	/**
	 * Opens the book screen with the id and the book's full name as its title, the same two extras
	 * a list click sends.
	 */
	private BookOperationActivity openBook(String bookId) {
		Intent intent = new Intent(app, BookOperationActivity.class).putExtra("book", bookId)
				.putExtra("title", BookModel.instance().bookFullNameById(bookId));
		return Robolectric.buildActivity(BookOperationActivity.class, intent).setup().get();
	}

	/**
	 * Waits for exactly six rows, so it only fits six-word books such as B2.
	 */
	private static ListView wordList(BookOperationActivity book) {
		ListView words = (ListView) book.findViewById(R.id.book_info_plain);
		assertTrue(TestApp.waitFor(() -> words.getAdapter().getCount() == 6, 10000));
		return words;
	}

	/**
	 * Scans the groups in order and returns the child position of the first row whose BookBase
	 * mongoId matches, or -1 if there is none. The group index is dropped, and a child that is not
	 * a BookBase throws ClassCastException.
	 */
	private static int childIndex(ExpandableListAdapter adapter, String bookId) {
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((BookBase) adapter.getChild(g, c)).mongoId.equals(bookId))
					return c;
			}
		}
		return -1;
	}

	/**
	 * performItemClick takes a flat position that counts group headers and expanded children. In
	 * group 0, expanded, child 2 is at flat position 3 because the header holds position 0. The
	 * group has to be expanded first.
	 */
	private static void clickChild(ExpandableListView list, int child) {
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		list.performItemClick(null, pos, 0);
	}

	/**
	 * Takes a View or an Activity and searches an Activity from its decor view. Any other type
	 * throws ClassCastException.
	 */
	private static String text(Object parent, int id) {
		View root = parent instanceof View ? (View) parent : ((android.app.Activity) parent).getWindow().getDecorView();
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
