package com.zensara.controller.exam;

import android.os.AsyncTask;

import com.zensara.model.exam.ExamModel;
import com.zensara.util.log.Log;

import java.util.Observable;

/**
 * Runs one exam over an ExamModel: loads its questions off the UI thread, moves the current
 * question, records answers and saves the score. Observers get an Integer: NOTIFY_LOADED once the
 * questions are loaded (again after restart; the count is 0 when none were found),
 * NOTIFY_FIRST_ITEM when asked to go before the first question and NOTIFY_LAST_ITEM when asked to
 * go past the last one.
 */
public class ExamController extends Observable {

	public static final int NOTIFY_LOADED = 0;
	public static final int NOTIFY_FIRST_ITEM = 1;
	public static final int NOTIFY_LAST_ITEM = 2;

	private ExamModel mExamModel;

	public ExamController(int questionNum, int questionRange, int questionType, String bookMongoId) {
		mExamModel = new ExamModel(questionNum, questionRange, questionType, bookMongoId);
		new LoadDataTask().execute();
	}

	/**
	 * Picks the questions and the choice pool in the background, then notifies on the UI thread,
	 * by which time the activity has become an observer.
	 */
	class LoadDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			try {
				mExamModel.loadKrecords();
				// Choice items are built only when questions were found; zero questions is not an
				// error.
				if (mExamModel.getTotalCount() > 0) {
					mExamModel.createChoiceItems();
				}
			} catch (Exception e) {
				Log.e("examCtrl", "ExamController.loadData() exception:" + e.toString());
				error = -1;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed load is reported as an exam without questions.
			if (result < 0) {
				mExamModel.reset();
				// reset() keeps the count, which restart() uses as its limit, so it is zeroed
				// here.
				mExamModel.setTotalCount(0);
			}
			sendNotify(NOTIFY_LOADED);
		}
	}

	private void sendNotify(int notifyId) {
		// Without setChanged, Observable.notifyObservers sends nothing.
		setChanged();
		notifyObservers(Integer.valueOf(notifyId));
	}

	public ExamModel getExamModel() {
		return mExamModel;
	}

	/**
	 * The number of questions loaded.
	 */
	public int getExamCount() {
		return mExamModel.getTotalCount();
	}

	public int getCurIndex() {
		return mExamModel.getCurIndex();
	}

	public boolean nextBtnClicked() {
		int index = mExamModel.getCurIndex() + 1;
		if (index < getExamCount()) {
			mExamModel.setCurIndex(index);
			return true;
		}
		// The index stays on the last question; observers are told the end was reached.
		sendNotify(NOTIFY_LAST_ITEM);
		return false;
	}

	public boolean previousBtnClicked() {
		int index = mExamModel.getCurIndex() - 1;
		if (index >= 0) {
			mExamModel.setCurIndex(index);
			return true;
		}
		// The index stays on the first question; observers are told the start was reached.
		sendNotify(NOTIFY_FIRST_ITEM);
		return false;
	}

	/**
	 * Out-of-range indices are ignored and, unlike the button moves, send no notice.
	 */
	public boolean moveTo(int index) {
		if (index >= 0 && index < getExamCount()) {
			mExamModel.setCurIndex(index);
			return true;
		}
		return false;
	}

	public void setCurUserAnswer(int userAnswer) {
		mExamModel.setCurUserAnswer(userAnswer);
	}

	public int getCurUserAnswer() {
		return mExamModel.getCurUserAnswer();
	}

	public void setPassed() {
		mExamModel.setPassedCount();
	}

	public void setWrong() {
		mExamModel.setUnpassedCount();
	}

	/**
	 * Self-graded "right": the right option is recorded as the user's answer.
	 */
	public void onRight() {
		mExamModel.setCurUserAnswer(mExamModel.getCurRightAnswer());
		setPassed();
	}

	/**
	 * Self-graded "wrong": an option other than the right one is recorded as the user's answer.
	 */
	public void onWrong() {
		// Options numbered 0 to 3 keep this off the right one: right 1 records 2, right 3 records
		// 0.
		mExamModel.setCurUserAnswer((mExamModel.getCurRightAnswer() + 1) % 4);
		setWrong();
	}

	public int getPassedCount() {
		return mExamModel.getPassedCount();
	}

	public int getUnpassedCount() {
		return mExamModel.getUnpassedCount();
	}

	public int getSkipCount() {
		return mExamModel.getSkipCount();
	}

	/**
	 * 100 when every question is right, otherwise 100 / count per right answer, truncated.
	 */
	public int getExamScores() {
		return mExamModel.getExamScores();
	}

	/**
	 * The score is computed again first, since the model saves the last computed one.
	 */
	public void saveHistory(int elapsed) {
		mExamModel.getExamScores();
		mExamModel.saveHistory(elapsed);
	}

	/**
	 * A new exam on the same book, range and type, with at most as many questions as this one had;
	 * NOTIFY_LOADED follows.
	 */
	public void restart() {
		mExamModel.reset();
		new LoadDataTask().execute();
	}
}
