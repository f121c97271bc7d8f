/*
 * Drives the home screen of a user who is registered and logged in on the stub, with the sync
 * service provided before the login. Each test builds EasyroteActivity, clicks its buttons, and
 * reads either the intent started next or the state left in Pref, UserModel, SessionController and
 * Database. One test writes a second course and its book straight into the databases, and the last
 * two check that logging out and leaving the app both close the databases.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J20, J21 and J5 on the home screen of a user logged in on the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyroteActivityTest {
	private EasyroteActivity home;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.provideSyncService();
		TestApp.registerAndLogin("amy@example.com", "amy", "secret1");
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void homeShowsTheUserAndTheCourseAndChangingTheCourseUpdatesIt() {
		// A second course with a book, beside the shipped 英语.
		Database db = Database.instance();
		// The new course copies type, settings and ts from course 1, so it differs only in its
		// ids, name and language code.
		db.baseDb().execSQL("insert into kbases (id, iid, _id, name, type, lang_code, settings, ts)"
				+ " select 2, 2, '5e0a1c00a000000000000002', '日语', type, 'ja', settings, ts from kbases where id = 1");
		// Book 9 gets kbiid 2, which attaches it to the new course.
		db.baseDb().execSQL("insert into bookDb.books (id, _id, pkiid, kbiid, name, full_name) values (9, '5e0a1c00b000000000000009', 9, 2, '日语入门', '日语入门')");
		// KbaseModel is reset after the inserts so the course picker lists course 2.
		KbaseModel.instance().reset();

		home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		assertEquals("amy", text(home.findViewById(R.id.username)));
		assertEquals("(" + home.getString(R.string.userinfo_logout) + ")", text(home.findViewById(R.id.logout)));
		View courseBar = home.findViewById(R.id.statis_kbasestatbar);
		assertEquals("英语", text(courseBar.findViewById(R.id.currentkbasename)));

		courseBar.findViewById(R.id.kabseselectbtn).performClick();
		ListView courses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_listView);
		// In the picker dialog's list, position 1 holds the added course, right after the shipped
		// one.
		assertEquals("日语", courses.getItemAtPosition(1));
		courses.performItemClick(null, 1, 1);

		assertEquals("日语", text(courseBar.findViewById(R.id.currentkbasename)));
		assertEquals(2, Pref.instance().currentKbaseId());
	}

	@Test
	public void toolbarOpensTheScreensAndABookPickedInTheListShowsOnReturn() {
		ActivityController<EasyroteActivity> controller = Robolectric.buildActivity(EasyroteActivity.class).setup();
		home = controller.get();
		// The buttons and screens arrays are parallel: the button at index i must start
		// screens[i]. Adding a button therefore means adding its class at the same index.
		int[] buttons = { R.id.booklistbtn, R.id.exambtn, R.id.evaluatebtn, R.id.statisticbtn, R.id.dictbtn, R.id.settingbtn };
		Class<?>[] screens = { TabhostActivity.class, ExamOptionActivity.class, EvaluateOptionActivity.class,
				StatisticActivity.class, DictActivity.class, SettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Each call removes the intent from the queue, so every check sees only the activity
			// started by that click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// Study without a current book picks one first.
		home.findViewById(R.id.currentbook_studybtn).performClick();
		// With no current book, the study button starts the book picker in pick mode before
		// anything else.
		assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("pick", 0));

		home.findViewById(R.id.selectbook_name).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(TabhostActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(1, pick.getIntExtra("pick", 0));
		// What the picker does with the book tapped, then back on the home screen.
		controller.pause();
		UserModel.instance().setCurrentBookId("5e0a1c00b000000000000002");
		controller.resume();
		assertEquals(BookModel.instance().bookById("5e0a1c00b000000000000002").getFullName(), text(home.findViewById(R.id.selectbook_name)));

		// Study: the current book's options, or its download while its words aren't installed.
		home.findViewById(R.id.currentbook_studybtn).performClick();
		Intent study = shadowOf(home).getNextStartedActivity();
		assertEquals(LearnOptionActivity.class.getName(), study.getComponent().getClassName());
		assertEquals("5e0a1c00b000000000000002", study.getStringExtra("book"));
		UserModel.instance().setCurrentBookId("5e0a1c00b000000000000008");
		// B8's words are not installed, so the study button leads to its download screen and not
		// to the learning options.
		home.findViewById(R.id.currentbook_studybtn).performClick();
		assertEquals(BookDownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterAnAutoLoginStartTheHomeScreenOpensTheDatabasesAndLogsInAgain() {
		// As EntryActivity leaves it on a new start: nothing open, nobody logged in.
		SessionController.instance().stop();
		Database.instance().close();

		home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		assertTrue(Database.instance().isOpen());
		assertEquals("amy", text(home.findViewById(R.id.username)));
		// The repeated login finishes after setup() returns, so the test polls for up to 20000 ms
		// until the session is online.
		assertTrue(TestApp.waitFor(() -> SessionController.instance().isOnline(), 20000));
		assertEquals("(" + home.getString(R.string.userinfo_logout) + ")", text(home.findViewById(R.id.logout)));
	}

	@Test
	public void logoutLeadsBackToTheLoginScreen() {
		home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		home.findViewById(R.id.logout).performClick();

		// The logout completes after the click, so the test waits for the activity to finish
		// before reading the intent it started.
		assertTrue(TestApp.waitFor(home::isFinishing, 20000));
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SessionController.ST_LOGOUT, SessionController.instance().status());
		assertFalse("EntryActivity shows the login screen next time", Pref.instance().autoLogin());
		assertFalse(Database.instance().isOpen());
	}

	@Test
	public void backAsksBeforeLeaving() {
		home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		// Back is consumed and brings up the exit question, and the activity keeps running until
		// the user confirms.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(home.getString(R.string.exit_tip), TestApp.alertText());
		assertFalse(home.isFinishing());

		// Confirming the exit both finishes the activity and closes the databases.
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick();
		assertTrue(home.isFinishing());
		assertFalse(Database.instance().isOpen());
	}

	/**
	 * Casts to TextView, so it is only used for ids known to point at text views.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
