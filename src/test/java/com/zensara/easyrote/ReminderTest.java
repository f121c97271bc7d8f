package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;
import com.zensara.view.customview.ReminderDialog;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * J32: the home screen's reminder counts the due reviews of the user's mems, its dialog starts
 * reviewing them, and the alarm the home screen schedules refreshes it (the first alarm of a
 * process skipped, later ones reloading at most every 13 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private EasyroteActivity home;
	private TextView number;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
		// apple and book are due for review, cat is not yet
		long now = DataTable.adjustedNowUtc();
		// Apple and book are already due. Cat falls due in a day.
		LearnTest.mem(LearnTest.APPLE, 3, now - 86400, now - 3600);
		LearnTest.mem(LearnTest.BOOK, 3, now - 86400, now - 60);
		LearnTest.mem(LearnTest.CAT, 3, now - 86400, now + 86400);

		// The sync service is bound before the home screen is built.
		TestApp.bindSyncService();
		home = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		number = (TextView) home.findViewById(R.id.reminder_number);
		// An empty text means the reminder has not loaded yet.
		assertTrue("loaded", TestApp.waitFor(() -> number.getText().length() > 0, 10000));
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void theReminderShowsTheDueReviewsAndItsReviewButtonStartsReviewing() throws Exception {
		// A non-breaking space, then (reviewed/due).
		assertEquals("\u00a0(0/2)", number.getText().toString());
		assertEquals(home.getString(R.string.reminder_tip_text3), ((TextView) home.findViewById(R.id.reminder_tip)).getText());

		home.findViewById(R.id.reminder_icon).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ReminderDialog && dialog.isShowing());
		assertEquals("英语", ((TextView) dialog.findViewById(R.id.tv_kbasename)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_reminder_study).getVisibility());
		dialog.findViewById(R.id.btn_reminder_review).performClick();
		assertFalse(dialog.isShowing());
		Intent learn = shadowOf(home).getNextStartedActivity();
		assertEquals(LearnActivity.class.getName(), learn.getComponent().getClassName());
		// Option 3 starts a review of the 2 due items of kbase 1.
		assertEquals(3, learn.getIntExtra("option", 0));
		assertEquals(2, learn.getIntExtra("reviewCount", 0));
		assertEquals(1, learn.getIntExtra("kbaseId", 0));
		assertEquals(1, learn.getIntExtra("reviewMode", 0));
		assertEquals("", learn.getStringExtra("bookMongoId"));
	}

	@Test
	public void theHomeScreensAlarmRefreshesTheReminder() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm repeats every 15 minutes.
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		// a fresh process: the alarm has not fired yet
		Field count = OnAlarmReceiver.class.getDeclaredField("alermCount");
		count.setAccessible(true);
		count.setInt(null, 0);

		// 14 minutes on, cat has fallen due too, behind the reminder's back
		nrt(LearnTest.CAT, DataTable.adjustedNowUtc() - 1);
		// Moving time_diff forward by 14 minutes puts the last load more than 13 minutes back.
		Pref.instance().setInt("time_diff", Pref.instance().timeDiff() + 14 * 60);
		fire(alarms); // the first, immediate alarm of the process is skipped
		// Nothing may change within 300 ms after the skipped first alarm.
		assertFalse("not refreshed", TestApp.waitFor(() -> !"\u00a0(0/2)".equals(number.getText().toString()), 300));
		fire(alarms);
		assertTrue("refreshed", TestApp.waitFor(() -> "\u00a0(0/3)".equals(number.getText().toString()), 10000));

		// loaded less than 13 minutes ago: the next alarm leaves it
		nrt(LearnTest.APPLE, DataTable.adjustedNowUtc() + 86400);
		fire(alarms);
		assertFalse("not refreshed", TestApp.waitFor(() -> !"\u00a0(0/3)".equals(number.getText().toString()), 300));
	}

	private static void nrt(String krid, long nrt) {
		Database.instance().baseDb().execSQL("UPDATE userDb.mems SET nrt = ? WHERE krid = ?", new Object[] { nrt, krid });
	}

	private static void fire(ShadowAlarmManager alarms) {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
	}
}
