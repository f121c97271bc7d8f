/*
 * Checks the exam and the vocabulary evaluation as the visitor, first through their screens, then
 * by driving the controllers directly to pin down the scoring. Exam tests insert learned words
 * into userDb.mems first so that the exam has questions. The screen tests click views, read
 * private fields (mExamController, mEvaluateController, mCurQuestion) by reflection and poll with
 * TestApp.waitFor while questions load. Saved results are read back from userDb.exams and
 * userDb.estvocabs.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensara.controller.evaluate.EvaluateController;
import com.zensara.controller.exam.ExamController;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.user.UserModel;
import com.zensara.view.question.OptionItem;
import com.zensara.view.question.QuestionBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J15 (exam) and J16 (vocabulary evaluation) as the visitor on the shipped data: book 2 holds
 * apple, book, cat, dog, egg, fish; books 2..5 (6 words each) are kbase 1's estimation books.
 * Then the score rules of both.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamEvaluateTest {
	private static final String B2 = "5e0a1c00b000000000000002";
	/** ref ids of apple, book, cat in book 2 (their dictionary records). */
	private static final String[] LEARNED = { "5e0a1c00c100000000000003", "5e0a1c00c100000000000006", "5e0a1c00c100000000000007" };

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void examOnLearnedWordsSavesTheScore() {
		learn(LEARNED);
		ExamActivity exam = startExam(1);
		ExamController controller = ReflectionHelpers.getField(exam, "mExamController");
		TextView index = (TextView) exam.findViewById(R.id.examCurIndexView);
		// Three learned words give three questions, although 25 were requested.
		assertTrue(TestApp.waitFor(() -> "1/3".equals(index.getText().toString()), 10000));
		// The back-button check runs before any answer, so that the exam goes on from question 1.
		backStaysOnAsked(exam, exam.getString(R.string.exam_finish_message));

		// skip the first, the right option on the second, a wrong one on the third
		exam.findViewById(R.id.examNextBtn).performClick();
		assertEquals("2/3", index.getText().toString());
		int right = controller.getExamModel().getCurRightAnswer();
		clickOption(exam, right);
		assertTrue(TestApp.waitFor(() -> "3/3".equals(index.getText().toString()), 5000));
		// (right + 1) % 4 always picks another of the four options; for example, right answer 3
		// picks option 0.
		clickOption(exam, (controller.getExamModel().getCurRightAnswer() + 1) % 4);

		// past the last question: "finish now?" -> yes -> the finish dialog
		String lastTip = exam.getString(R.string.exam_last_item_tip);
		assertTrue(TestApp.waitFor(() -> TestApp.alertText().contains(lastTip), 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick();
		Dialog finish = ShadowDialog.getLatestDialog();
		// One right of three scores 100 / 3 = 33, truncated.
		assertEquals("33", text(finish, R.id.scoresView));
		assertTrue(text(finish, R.id.rightView).endsWith(": 1"));
		assertTrue(text(finish, R.id.wrongView).endsWith(": 1"));
		assertTrue(text(finish, R.id.skipView).endsWith(": 1"));
		// a skipped question ticks "don't save"; untick it and end
		CheckBox dontSave = (CheckBox) finish.findViewById(R.id.historyCheckBox);
		assertTrue(dontSave.isChecked());
		// The box is unticked so that ending writes the exams row checked below.
		dontSave.setChecked(false);
		finish.findViewById(R.id.endBtn).performClick();

		assertTrue(exam.isFinishing());
		// The row holds 3 questions, score 33, kbase 1 and book B2.
		assertEquals(List.of("3,33,1," + B2), TestApp.rows("select count, score, kbiid, bkid from userDb.exams"));
	}

	@Test
	public void examWithNoQuestionsInRangeShowsItsFailure() {
		// the option screen on book 2, range "finished words": the visitor has none
		UserModel.instance().setCurrentBookId(B2);
		ExamOptionActivity option = Robolectric.buildActivity(ExamOptionActivity.class).setup().get();
		option.findViewById(R.id.option1).performClick();
		// option1 selects range 0, as the intent's questionRange shows.
		option.findViewById(R.id.startExamBtn).performClick();
		Intent start = shadowOf(option).getNextStartedActivity();
		assertEquals(0, start.getIntExtra("questionRange", -1));
		assertEquals(B2, start.getStringExtra("bookMongoId"));

		ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, start).setup().get();
		// With no questions, the exam screen finishes itself and reopens the option screen with
		// initFailed = NO_EXAM_ITEMS, which that screen turns into its failure alert.
		assertTrue(TestApp.waitFor(() -> exam.isFinishing(), 10000));
		Intent back = shadowOf(exam).getNextStartedActivity();
		assertEquals(ExamOptionActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(ExamActivity.NO_EXAM_ITEMS, back.getIntExtra("initFailed", 0));
		Robolectric.buildActivity(ExamOptionActivity.class, back).setup();
		assertTrue(TestApp.alertText().contains(option.getString(R.string.exam_option_1_init_failed)));
	}

	@Test
	public void evaluationSavesTheEstimate() {
		// 10 words (the option screen's least, 50, would draw more than these 6-word books hold)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class);
		intent.putExtra("kbaseId", 1);
		intent.putExtra("totalCount", 10);
		EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
		EvaluateController controller = ReflectionHelpers.getField(evaluate, "mEvaluateController");
		TextView index = (TextView) evaluate.findViewById(R.id.evaluateCurIndexView);
		assertTrue(TestApp.waitFor(() -> "1/10".equals(index.getText().toString()), 10000));
		backStaysOnAsked(evaluate, evaluate.getString(R.string.evaluate_finish_message));

		// the right choice on the first word, "don't know" on the second, then finish
		clickOption(evaluate, ReflectionHelpers.<QuestionBase>getField(evaluate, "mCurQuestion").getRightAnswer());
		assertTrue(TestApp.waitFor(() -> "2/10".equals(index.getText().toString()), 5000));
		int estimate = controller.getScores();
		// Knowing the first word raises the estimate above 0, and the score view shows it after
		// the evaluate_scores label.
		assertTrue(estimate > 0);
		assertEquals(evaluate.getString(R.string.evaluate_scores) + estimate,
				((TextView) evaluate.findViewById(R.id.evaluateScoresView)).getText().toString());
		evaluate.findViewById(R.id.evaluateUnKnowBtn).performClick();
		assertTrue(TestApp.waitFor(() -> "3/10".equals(index.getText().toString()), 5000));

		evaluate.findViewById(R.id.evaluateFinishBtn).performClick();
		// With 2 of 10 words answered, the finish question reports 8 left.
		assertTrue(TestApp.alertText().contains(String.format(evaluate.getString(R.string.evaluate_no_finish_message), 8)));
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_ok).performClick();
		Dialog finish = ShadowDialog.getLatestDialog();
		assertEquals(Integer.toString(estimate), text(finish, R.id.scoresView));
		CheckBox dontSave = (CheckBox) finish.findViewById(R.id.historyCheckBox);
		dontSave.setChecked(false);
		finish.findViewById(R.id.endBtn).performClick();

		assertTrue(evaluate.isFinishing());
		// The saved row holds kbase 1, finish 1 and the estimate as quantity.
		assertEquals(List.of("1,1," + estimate), TestApp.rows("select kbiid, finish, quantity from userDb.estvocabs"));
	}

	/** Back asks to confirm the finish; "no" leaves the screen open where it was. */
	private static void backStaysOnAsked(Activity screen, String question) {
		// Both key events are sent because Activity handles back on the key-up event.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(TestApp.alertText().contains(question));
		ShadowDialog.getLatestDialog().findViewById(R.id.msgbox_btn_cancel).performClick();
		assertFalse(screen.isFinishing());
	}

	/**
	 * 100 only when all are right (3 x 33.3 would truncate to 99), else 100 / N per right answer
	 * truncated; a question answered again counts once, by its last answer.
	 */
	@Test
	public void examScoreRule() {
		learn(LEARNED);
		// Calls that answer again are made directly on the controller, with no screen involved.
		ExamController exam = new ExamController(25, 1, 0, B2);
		assertTrue(TestApp.waitFor(() -> exam.getExamCount() == 3, 10000));
		assertEquals(0, exam.getExamScores());
		exam.onRight();
		exam.setWrong();
		exam.setPassed();
		// After these three calls on question 0, one answer counts as right (33), and two of the
		// three questions count as skipped.
		assertEquals(33, exam.getExamScores());
		assertEquals(2, exam.getSkipCount());
		exam.nextBtnClicked();
		exam.onRight();
		assertEquals(66, exam.getExamScores());
		exam.nextBtnClicked();
		exam.onWrong();
		assertEquals(66, exam.getExamScores());
		// Wrong then right on the last question counts as right, so all three are right and the
		// score is 100, not 3 × 33 = 99.
		exam.onRight();
		assertEquals(100, exam.getExamScores());
		// Next on the last question returns false and the index stays 2.
		assertFalse(exam.nextBtnClicked());
		assertEquals(2, exam.getCurIndex());
	}

	/**
	 * Each known word adds its book's size over the words drawn from that book; 10 words draw
	 * 10/30/40/20 % = 1, 3, 4, 2 from books 2..5 (6 words each), so a word adds 6, 2, 1, and
	 * 6 * 1.5 / 2 = 4 for the fourth book. Unknown words add nothing.
	 */
	@Test
	public void evaluationEstimateRule() {
		EvaluateController evaluate = new EvaluateController(1, 10);
		assertTrue(TestApp.waitFor(() -> evaluate.getEvaluateCount() == 10, 10000));
		Map<String, Integer> share = new HashMap<String, Integer>();
		share.put("5e0a1c00b000000000000002", 6);
		share.put("5e0a1c00b000000000000003", 2);
		share.put("5e0a1c00b000000000000004", 1);
		share.put("5e0a1c00b000000000000005", 4);
		Map<String, Integer> drawn = new HashMap<String, Integer>();
		int expected = 0;
		do {
			Krecord word = evaluate.getCurrentItem();
			drawn.merge(word.book_mongoId, 1, Integer::sum);
			// Words at even indices are known and the rest unknown, so ten words give 5 passed and
			// 5 unpassed. The running total must match after every step.
			if (evaluate.getCurIndex() % 2 == 0) {
				evaluate.setPassed();
				expected += share.get(word.book_mongoId);
			} else {
				evaluate.setWrong();
			}
			assertEquals(expected, evaluate.getScores());
		} while (evaluate.next());
		assertEquals(Map.of("5e0a1c00b000000000000002", 1, "5e0a1c00b000000000000003", 3,
				"5e0a1c00b000000000000004", 4, "5e0a1c00b000000000000005", 2), drawn);
		assertEquals(5, evaluate.getPassedCount());
		assertEquals(5, evaluate.getUnpassedCount());
		assertEquals(0, evaluate.getSkipCount());
	}

	private ExamActivity startExam(int range) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class);
		// The exam is asked for 25 questions, but the count is limited by the learned words, 3 in
		// these tests.
		intent.putExtra("questionNum", 25);
		intent.putExtra("questionRange", range);
		intent.putExtra("questionType", 0);
		intent.putExtra("bookMongoId", B2);
		return Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
	}

	/** Words studied up to level 3 (learned, not finished). */
	private static void learn(String[] refIds) {
		for (String refId : refIds) {
			// Level 3 in kbase 1 and book B2 makes each word learned but not finished.
			Database.instance().baseDb().execSQL("insert into userDb.mems (krid, kbiid, bkid, level, ts) values (?, 1, ?, 3, 1700000000)",
					new Object[] { refId, B2 });
		}
	}

	/** Taps option `index` of the question on screen. */
	private static void clickOption(Activity activity, int index) {
		// The option is looked for in the question panel on screen and clicked through its
		// option_layout child.
		OptionItem item = findOption((View) ReflectionHelpers.getField(activity, "mCurQuestion"), index);
		assertNotNull("option " + index, item);
		item.findViewById(R.id.option_layout).performClick();
	}

	private static OptionItem findOption(View view, int index) {
		// Depth-first search that returns the first visible OptionItem with the index; hidden
		// items are skipped so the click lands on an option that is shown.
		if (view instanceof OptionItem && ((OptionItem) view).getIndex() == index && view.getVisibility() == View.VISIBLE) {
			return (OptionItem) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				OptionItem found = findOption(group.getChildAt(i), index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

}
