package com.zensara.controller.evaluate;

import android.os.AsyncTask;

import com.zensara.database.krecord.Krecord;
import com.zensara.model.evaluate.EvaluateModel;
import com.zensara.util.log.Log;

import java.util.List;
import java.util.Observable;

/**
 * Runs one vocabulary evaluation over an EvaluateModel: loads the words off the UI thread, steps
 * through them, counts right and wrong answers and the estimate, and saves the result. Observers
 * get NOTIFY_LOADED once the words are loaded (again after restart); getEvaluateCount() is 0 when
 * none could be drawn.
 */
public class EvaluateController extends Observable {

	public static final int NOTIFY_LOADED = 0;

	private EvaluateModel mEvaluateModel;

	public EvaluateController(int kbaseId, int totalCount) {
		mEvaluateModel = new EvaluateModel(kbaseId, totalCount);
		// Observers added on the UI thread right after construction still get NOTIFY_LOADED, since
		// onPostExecute runs there afterwards.
		new LoadDataTask().execute();
	}

	class LoadDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			try {
				mEvaluateModel.loadKrecords();
				// Choice items are built only when some words were drawn; an empty draw is not an
				// error.
				if (mEvaluateModel.getKrecordsSize() > 0) {
					mEvaluateModel.createChoiceItems();
				}
			} catch (Exception e) {
				Log.e("evaluateCtrl", "EvaluateController.loadData() exception:" + e.toString());
				// Any exception becomes -1, which onPostExecute turns into an evaluation without
				// words.
				error = -1;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed load is reported as an evaluation without words.
			if (result < 0) {
				mEvaluateModel.reset();
			}
			// Without setChanged, Observable.notifyObservers sends nothing.
			setChanged();
			notifyObservers(Integer.valueOf(NOTIFY_LOADED));
		}
	}

	/**
	 * The number of words drawn. The model keeps the requested count when it has fewer than four
	 * books and draws nothing, so the loaded records are counted.
	 */
	public int getEvaluateCount() {
		return mEvaluateModel.getKrecordsSize();
	}

	public int getCurIndex() {
		return mEvaluateModel.getCurIndex();
	}

	public Krecord getCurrentItem() {
		return mEvaluateModel.getItem();
	}

	public List<Krecord> randomSampling(int count) {
		return mEvaluateModel.randomSampling(count);
	}

	/**
	 * Moves to the next word; false after the last one.
	 */
	public boolean next() {
		int index = mEvaluateModel.getCurIndex() + 1;
		// The index never passes the last word; with no words it is left unchanged.
		if (index < getEvaluateCount()) {
			mEvaluateModel.setCurIndex(index);
			return true;
		}
		return false;
	}

	/**
	 * A known word adds its book's share to the estimate (book size / words drawn from it, the
	 * fourth book counting 1.5 times).
	 */
	public void setPassed() {
		mEvaluateModel.setPassedCount(mEvaluateModel.getPassedCount() + 1);
		mEvaluateModel.countScores();
	}

	public void setWrong() {
		// A wrong answer is only counted; the estimate does not change.
		mEvaluateModel.setUnpassedCount(mEvaluateModel.getUnpassedCount() + 1);
	}

	public int getPassedCount() {
		return mEvaluateModel.getPassedCount();
	}

	public int getUnpassedCount() {
		return mEvaluateModel.getUnpassedCount();
	}

	public int getSkipCount() {
		return mEvaluateModel.getSkipCount();
	}

	/**
	 * The vocabulary estimate so far.
	 */
	public int getScores() {
		return mEvaluateModel.getScores();
	}

	public void saveHistory(int elapsed) {
		mEvaluateModel.saveHistory(elapsed);
	}

	/**
	 * Draws a new set of words from the same books; NOTIFY_LOADED follows.
	 */
	public void restart() {
		mEvaluateModel.reset();
		new LoadDataTask().execute();
	}
}
