/*
 * Checks three statistics screens against rows written straight into the user database after
 * entering as the visitor: the exam score history chart, the mastery breakdown of a book and of
 * the course, and the week, month and time trend chart. Each test seeds rows with SQL on
 * Database.baseDb(), builds the screen from an intent or a tap on the home screen's course bar,
 * and waits for background loading where the screen needs it. It then checks visible text, and
 * reads private chart state (mRenderer, mValues, m_loaded) by reflection, so renaming those fields
 * breaks these tests.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.database.Database;
import com.zensara.database.mems.MemStat;
import com.zensara.view.customview.HeaderBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J17 (score history chart), J18 (mastery statistics) and J19 (study trends) as the visitor on
 * the shipped data (kbase 1; book 2 = apple, book, cat, dog, egg, fish).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * The book every seeded exam, mem and intent refers to, so the screens opened for it find the
	 * seeded rows.
	 */
	private static final String B2 = "5e0a1c00b000000000000002";

	@Before
	public void setUp() throws Exception {
		// Must run before enterVisitor: it forgets the singletons left by the previous test and
		// points Pref at a new stub.
		TestApp.start();
		// Installs and opens the shipped databases, which the SQL inserts in each test need.
		TestApp.enterVisitor();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void examScoreHistoryChart() {
		// The two scores, 50 and 83, reappear in mValues below; the update on the next line moves
		// the 50 back a day so it sorts first.
		Database.instance().Exams().saveHistory(1, B2, 6, 50, 40);
		Database.instance().Exams().saveHistory(1, B2, 6, 83, 35);
		// the first one a day earlier
		Database.instance().baseDb().execSQL("update userDb.exams set ts = ts - 86400 where score = 50");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamEvaluateHistogramActivity.class);
		intent.putExtra("type", ExamEvaluateHistogramActivity.DATA_TYPE_EXAM);
		intent.putExtra("bookId", B2);
		ExamEvaluateHistogramActivity history = Robolectric.buildActivity(ExamEvaluateHistogramActivity.class, intent).setup().get();

		assertEquals("小学英语词汇", title(history));
		ViewGroup chart = (ViewGroup) history.findViewById(R.id.barchart);
		assertEquals(1, chart.getChildCount());
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
		// mRenderer is private, so it is read by reflection.
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(history, "mRenderer");
		assertEquals("最近2次测验成绩", renderer.getXTitle());
		assertEquals(100, renderer.getYAxisMax(), 0);
		// a blank slot at each end around the two dated scores
		List<String> labels = new ArrayList<String>(renderer.getXTextLabels().values());
		// Only the first three labels are checked; the fourth is the trailing blank slot.
		assertEquals(4, labels.size());
		assertEquals("", labels.get(0));
		assertTrue(labels.get(1).startsWith("1("));
		assertTrue(labels.get(2).startsWith("2("));
		// A leading 0 for the blank slot, then the scores oldest first: 50 (a day earlier), then
		// 83.
		assertEquals(List.of(0, 50, 83), ReflectionHelpers.getField(history, "mValues"));
	}

	/**
	 * Book 2: apple completed (level 15), book mastered (12), cat learning (3), the other three
	 * not learned; the course adds a familiar word (9) of book 3, garden.
	 */
	@Test
	public void bookAndCourseMastery() {
		// Rows go straight into userDb.mems; the fourth belongs to another book, so the book
		// screen leaves it out and only the course counts it.
		learn("5e0a1c00c100000000000003", B2, 15);
		learn("5e0a1c00c100000000000006", B2, 12);
		learn("5e0a1c00c100000000000007", B2, 3);
		learn("5e0a1c00c100000000000020", "5efcdd46d7cd94f8ab2acb33", 9);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticActivity.class);
		intent.putExtra("bookId", B2);
		StatisticActivity book = Robolectric.buildActivity(StatisticActivity.class, intent).setup().get();
		// m_loaded is set once the background load posts its result; waitFor runs the main looper
		// so that post is delivered.
		assertTrue(TestApp.waitFor(() -> ReflectionHelpers.<Boolean>getField(book, "m_loaded"), 10000));
		assertEquals(book.getString(R.string.book_grade_title), title(book));
		// rows: completed, mastered, familiar, learning, not learned (the book's words without a mem)
		assertEquals("1,1,0,1,3", rows(book));
		// 3 learned is completed + mastered + learning (1 + 1 + 1); with no familiar word in this
		// book, 6 words minus the 3 with a mem leaves 3 not learned.
		assertEquals(String.format(book.getString(R.string.statistic_prompt), 3), text(book, R.id.statPrompt));

		// the home screen's statistics bar counts the default course, which nobody picked by hand
		EasyroteActivity home = home();
		TextView learned = (TextView) home.findViewById(R.id.statisticbarview).findViewById(R.id.statPrompt);
		String fourLearned = String.format(home.getString(R.string.statistic_prompt), 4);
		// The bar fills in the background, so its text is polled rather than read once.
		assertTrue(TestApp.waitFor(() -> fourLearned.equals(learned.getText().toString()), 10000));

		// the course's statistics button on the home screen's course bar
		Intent courseIntent = clickOnStatBar(R.id.statbartutton);
		assertEquals(StatisticActivity.class.getName(), courseIntent.getComponent().getClassName());
		StatisticActivity course = Robolectric.buildActivity(StatisticActivity.class, courseIntent).setup().get();
		assertTrue(TestApp.waitFor(() -> ReflectionHelpers.<Boolean>getField(course, "m_loaded"), 10000));
		assertEquals(course.getString(R.string.kbase_grade_title), title(course));
		// The course adds the familiar word from the other book, and its not-learned row is 0.
		assertEquals("1,1,1,1,0", rows(course));
		// 4 learned: the book's 3 plus the familiar word.
		assertEquals(String.format(course.getString(R.string.statistic_prompt), 4), text(course, R.id.statPrompt));
	}

	/**
	 * Today's kbase statistics row (30 minutes, 5 new, 3 reviewed, 1 finished) charted by week,
	 * then by month, then as time.
	 */
	@Test
	public void studyTrendChartSwitchesPeriodAndMode() {
		// the row's day and the slots expected below come from one reading of the clock
		Calendar now = Calendar.getInstance();
		// Asks the app's own day-key function (private, so called by reflection) for today's key,
		// given seconds rather than milliseconds, so the inserted row lands in the slot the chart
		// reads.
		long today = ReflectionHelpers.callInstanceMethod(Database.instance().MemStat(), "createdTimeFromTs",
				ClassParameter.from(int.class, MemStat.STAT_DAILY), ClassParameter.from(long.class, now.getTimeInMillis() / 1000));
		// time is 1800 seconds, which the time mode shows as 30 minutes.
		Database.instance().baseDb().execSQL("insert into userDb.dailykbasememstats (kbiid, ts0, time, new, rvw, fin) values (1, ?, 1800, 5, 3, 1)",
				new Object[] { today });

		Intent trendIntent = clickOnStatBar(R.id.trendpatternbutton);
		assertEquals(StatisticsHistogramActivity.class.getName(), trendIntent.getComponent().getClassName());
		StatisticsHistogramActivity trend = Robolectric.buildActivity(StatisticsHistogramActivity.class, trendIntent).setup().get();
		// a week of counts: finished, learned, reviewed
		assertEquals(8, renderer(trend).getXAxisMax(), 0);
		assertEquals(3, values(trend).size());
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the series index, e.g. Sunday is
		// index 0 and Saturday 6.
		int day = now.get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(List.of(1.0, 5.0, 3.0), List.of(values(trend).get(0).get(day), values(trend).get(1).get(day), values(trend).get(2).get(day)));
		// Kept to prove the month switch puts a new chart view in place of this one.
		View weekChart = chart(trend);

		trend.findViewById(R.id.month).performClick();
		// The month view has 31 slots and 31 labels whatever the month's length; today is index
		// DAY_OF_MONTH - 1, so the 15th is index 14.
		assertEquals(31, renderer(trend).getXAxisMax(), 0);
		assertEquals(31, renderer(trend).getXTextLabels().size());
		assertEquals(5.0, values(trend).get(1).get(now.get(Calendar.DAY_OF_MONTH) - 1), 0);
		assertNotSame(weekChart, chart(trend));

		// Time mode hides the study toggle and charts one series of minutes: 1800 s / 60 = 30.
		trend.findViewById(R.id.time).performClick();
		assertEquals(View.GONE, trend.findViewById(R.id.studyToggleButton).getVisibility());
		assertEquals(1, values(trend).size());
		assertEquals(30.0, values(trend).get(0).get(now.get(Calendar.DAY_OF_MONTH) - 1), 0);
		assertEquals(trend.getString(R.string.ylabel_title_minute), renderer(trend).getYTitle());
		assertEquals(40, renderer(trend).getYAxisMax(), 0);
	}

	/**
	 * Each mem is inserted in kbase 1 with a fixed ts; level is the only thing the statistics rows
	 * are sorted by.
	 */
	private static void learn(String refId, String bookId, int level) {
		Database.instance().baseDb().execSQL("insert into userDb.mems (krid, kbiid, bkid, level, ts) values (?, 1, ?, ?, 1700000000)",
				new Object[] { refId, bookId, level });
	}

	/** Taps a button of the home screen's course bar (a KbaseStatBar); the intent it starts. */
	private static Intent clickOnStatBar(int buttonId) {
		// The home screen is built anew for each tap, and the started intent is read from its
		// shadow.
		EasyroteActivity home = home();
		home.findViewById(R.id.statis_kbasestatbar).findViewById(buttonId).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private static EasyroteActivity home() {
		// EasyroteActivity binds the sync service when set up, so the binder is registered first.
		TestApp.provideSyncService();
		return Robolectric.buildActivity(EasyroteActivity.class).setup().get();
	}

	private static String title(Activity activity) {
		HeaderBar header = (HeaderBar) activity.findViewById(R.id.header);
		return ((TextView) header.findViewById(R.id.header_title)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the five rows (completed, mastered, familiar, learning, not learned) with commas, e.g.
	 * "1,1,0,1,3".
	 */
	private static String rows(Activity activity) {
		int[] ids = { R.id.statisticbar_level_01_3, R.id.statisticbar_level_02_3, R.id.statisticbar_level_03_3,
				R.id.statisticbar_level_04_3, R.id.statisticbar_level_05_3 };
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? "," : "").append(text(activity, id));
		}
		return sb.toString();
	}

	private static XYMultipleSeriesRenderer renderer(StatisticsHistogramActivity trend) {
		return ReflectionHelpers.getField(trend, "mRenderer");
	}

	private static List<List<Double>> values(StatisticsHistogramActivity trend) {
		return ReflectionHelpers.getField(trend, "mValues");
	}

	private static View chart(StatisticsHistogramActivity trend) {
		ViewGroup chart = (ViewGroup) trend.findViewById(R.id.barchart);
		// Exactly one child, so switching period must replace the chart, not add a second one.
		assertEquals(1, chart.getChildCount());
		return chart.getChildAt(0);
	}
}
