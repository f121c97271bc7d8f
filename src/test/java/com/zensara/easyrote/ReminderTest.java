package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.model.reminder.ReminderModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J32: the reminder counts the due reviews of the user's mems, and the periodic alarm refreshes
 * it (the first alarm of a process skipped, later ones reloading at most every 13 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private final List<Integer> loads = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
		// two mems of kbase 1 due for review, one not yet due
		long now = DataTable.adjustedNowUtc();
		Object[][] mems = { { "5e0a1c00c200000000000001", now - 3600 }, { "5e0a1c00c200000000000002", now - 60 },
				{ "5e0a1c00c200000000000003", now + 86400 } };
		for (Object[] m : mems)
			Database.instance().baseDb().execSQL("INSERT INTO userDb.mems (krid, kbiid, level, bkid, nrt) VALUES (?, 1, 1, ?, ?)",
					new Object[] { m[0], "5e0a1c00b000000000000002", m[1] });
		ReminderModel.instance().setListener(new ReminderModel.OnLoadListener() {
			public void onLoadFinished(int errcode) {
				loads.add(errcode);
			}

			public void onDataChanged() {
			}
		});
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void theAlarmRefreshesTheReminderFromItsSecondCall() throws Exception {
		// a fresh process: the alarm has not fired yet
		Field count = OnAlarmReceiver.class.getDeclaredField("alermCount");
		count.setAccessible(true);
		count.setInt(null, 0);

		alarm();
		assertTrue(loads.isEmpty());
		alarm();
		assertTrue("refreshed", TestApp.waitFor(() -> loads.size() == 1, 10000));
		assertEquals(2, ReminderModel.instance().totalreviewCount());
		alarm();
		TestApp.waitFor(() -> loads.size() > 1, 500);
		assertEquals("no reload within 13 minutes", 1, loads.size());
	}

	private static void alarm() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		TestApp.waitFor(() -> true, 0);
	}
}
