/*
 * Runs EntryActivity under Robolectric from three start states set through Pref and checks which
 * activity it starts last. The three states are a fresh install, a partial database update with a
 * logged-in user, and a full upgrade from an old per-user database file. The update work runs off
 * the main thread, so the tests poll with TestApp.waitFor up to a time limit. The upgrade tests
 * build the old schema and rows by hand, with the word's book kept in a separate krecords.rdb on
 * the SD card folder.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;

import com.zensara.database.Database;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher's three paths, each to the screen it must end on.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
	/**
	 * The old kbase _id used in the old rows; the upgrade is expected to map it to local kbase id
	 * 1.
	 */
	private static final String KBASE1 = "5e0a1c00a000000000000001";
	private static final String BOOK2 = "5e0a1c00b000000000000002";
	private static final String APPLE = "5e0a1c00c200000000000001";

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void freshStartReachesTheLoginScreenWhichInstallsTheDatabase() {
		// setup() runs the activity through create, start and resume; the launcher is expected to
		// finish at once and start LoginActivity.
		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		assertTrue(entry.isFinishing());
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// The login screen is what installs the databases, so the test waits up to 20 seconds for
		// dbInstalled.
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		assertTrue(TestApp.waitFor(() -> Pref.instance().dbInstalled(), 20000));
	}

	@Test
	public void partialUpdateEndsOnTheHomeScreenOfTheAutoLoginUser() throws Exception {
		int userId = TestApp.registerAndLogin("amy@example.com", "amy", "secret1");
		// Closing the database makes the launcher reopen it for the logged-in user after the
		// partial update.
		Database.instance().close();
		Pref.instance().setUpdateDb(Pref.DB_NEED_UPDATE_PART);

		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// peek leaves the intent queued while polling; getNextStartedActivity then takes it.
		assertTrue(TestApp.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null, 20000));
		assertEquals(EasyroteActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		// After the update the flag is back to DB_UPDATED and the logged-in user is unchanged.
		assertEquals(Pref.DB_UPDATED, Pref.instance().updateDb());
		assertEquals(userId, Pref.instance().userId());
	}

	@Test
	public void upgradeFromAnOldDatabaseKeepsTheUsersRows() {
		Pref pref = Pref.instance();
		writeOldDatabase(new File(pref.appDataDir(), "easyrote-zensara_12.rdb"));
		// The old mems table has no bkid column, so the word's book must come from this
		// krecords.rdb row that pairs the word with BOOK2.
		SQLiteDatabase krecords = SQLiteDatabase.openOrCreateDatabase(new File(pref.sdCardDir(), "krecords.rdb"), null);
		krecords.execSQL("create table krecords (_id text, bkid text)");
		krecords.execSQL("insert into krecords values (?, ?)", new Object[] { APPLE, BOOK2 });
		krecords.close();
		upgradeEndsOnTheHomeScreen();
		// The upgrade removes the old file and the .mems export it writes to the temp folder.
		assertFalse(new File(pref.appDataDir(), "easyrote-zensara_12.rdb").exists());
		assertFalse(new File(pref.tempDir(), "easyrote-zensara_12.mems").exists());

		Database db = Database.instance();
		// open(12) opens the new database built for user 12.
		assertTrue(db.open(12));
		// The word keeps its level, its kbase becomes the local id, its book comes from the old
		// krecords.rdb, and its empty memo (exported as "&") comes back empty.
		assertEquals(List.of(APPLE + ",3,1," + BOOK2 + ",1"), TestApp.rows("select krid, level, kbiid, bkid, memo = '' from userDb.mems"));
		// The users row keeps its id 12 along with name and email.
		assertEquals(List.of("amy,amy@example.com"), TestApp.rows("select username, email from userDb.users where id = 12"));
		// The favourite and the used book: their old kbase _id becomes the local kbase id.
		assertEquals(List.of(BOOK2 + ",1"), TestApp.rows("select bkid, kbiid from userDb.favbooks"));
		assertEquals(List.of(BOOK2 + ",1"), TestApp.rows("select bkid, kbiid from userDb.usedbooks"));
		assertEquals(List.of(BOOK2), TestApp.rows("select bkid from userDb.current_books"));
		assertEquals("amy", db.Users().nameById(12));
	}

	@Test
	public void upgradeWithoutTheOldWordFileStillEndsOnTheHomeScreen() {
		Pref pref = Pref.instance();
		writeOldDatabase(new File(pref.appDataDir(), "easyrote-zensara_12.rdb"));
		upgradeEndsOnTheHomeScreen();
	}

	/** The launcher upgrades user 12's old database and goes on to the home screen. */
	private static void upgradeEndsOnTheHomeScreen() {
		// The user id and the DB_NEED_UPDATE_ALL flag must be set before the launcher starts, and
		// the upgrade gets a longer 30-second limit.
		Pref pref = Pref.instance();
		pref.setUserId(12);
		pref.setUpdateDb(Pref.DB_NEED_UPDATE_ALL);

		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		assertTrue(TestApp.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null, 30000));
		assertEquals(EasyroteActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Pref.DB_UPDATED, pref.updateDb());
	}

	/** A database of the old version for user 12: a word learned in book 2, a favourite, a current book. */
	private static void writeOldDatabase(File file) {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The first %s adds a kbiid column for the kbase tables and the second adds ts for the
		// "all" tables only. For example, "allkbasememstats" gets "uid text, kbiid, time, score,
		// ts0, ts, new, ...".
		String stat = "id integer primary key, _id text, uid text, %s time, score, ts0, %s new, fin, rvw, sync, offset_time, offset_new, offset_fin, offset_rvw, offset_score";
		for (String period : new String[] { "all", "hourly", "daily", "weekly", "monthly" }) {
			String ts = period.equals("all") ? "ts, " : "";
			old.execSQL("create table " + period + "memstats (" + String.format(stat, "", ts) + ")");
			old.execSQL("create table " + period + "kbasememstats (" + String.format(stat, "kbiid, ", ts) + ")");
		}
		old.execSQL("create table last_sync (id integer primary key, mem_ts, ext_info_ts, uid)");
		old.execSQL("create table mems (id integer primary key, level, ts, df, nrt, sync, _id, uid, kbid, memo, krid, krid1)");
		old.execSQL("create table favbooks (id integer primary key, ts, sync, bkid, uid, kbid)");
		old.execSQL("create table current_books (id integer primary key, ts, sync, bkid, uid, erid)");
		old.execSQL("create table usedbooks (id integer primary key, ts, reading, sync, bkid, uid, kbid)");
		old.execSQL("create table users (id integer primary key, _id, username, password, email, grpid, ts, del, vip, role)");
		old.execSQL("create table userprefs (id integer primary key, skin_id, review_order, uid, review_pattern, easyread, show_new_answer, def_qtype, pause_no, pause_yes, ts, sync)");
		old.execSQL("create table userinfos (id integer primary key, uid, full_name, gender, birthdate, country, province, city, telephone, mobile, alipay_account, qq, msn, gtalk, wangwang, education, school, occupation, company, rank, ts, del, isintegrity, last_remind, remind_index)");
		old.execSQL("create table schedules (id integer primary key, uid, bkid, kbid, count, time)");

		// Every row belongs to old uid 'u12', user 12's _id in the users row. The mems row is
		// level 3 in kbase KBASE1 for APPLE with an empty memo.
		old.execSQL("insert into last_sync values (1, 1700000000, 1700000000, 'u12')");
		old.execSQL("insert into mems values (1, 3, 1690000000, 0, 1690003600, 1, 'm1', 'u12', ?, '', ?, '')", new Object[] { KBASE1, APPLE });
		old.execSQL("insert into favbooks values (1, 1690000000, 1, ?, 'u12', ?)", new Object[] { BOOK2, KBASE1 });
		old.execSQL("insert into current_books values (1, 1690000000, 1, ?, 'u12', 'e1')", new Object[] { BOOK2 });
		old.execSQL("insert into usedbooks values (1, 1690000000, 1, 1, ?, 'u12', ?)", new Object[] { BOOK2, KBASE1 });
		old.execSQL("insert into users values (12, 'u12', 'amy', '', 'amy@example.com', 3, 1690000000, 0, 0, 'user')");
		old.close();
	}
}
