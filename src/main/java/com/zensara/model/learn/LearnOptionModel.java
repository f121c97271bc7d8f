/*
 * Holds the counts shown for the selected book and the user's default study and count options,
 * which are stored per user in Pref. Selecting a different book reloads its total, unlearned and
 * review counts. Unless the default option is review-only with a non-random review order, it also
 * starts a background task that clears and rebuilds KrecordModel's cached id lists.
 */
package com.zensara.model.learn;

import android.os.AsyncTask;

import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

public class LearnOptionModel {
	private String mBookMongoId;
	private int mTotalCount;
	private int mReviewCount;
	private int mUnLearnedCount;
	
	public LearnOptionModel() {
		mBookMongoId = "";
		mTotalCount = 0;
		mReviewCount = 0;
		mUnLearnedCount = 0;
	}
	
	/**
	 * An unknown book leaves the counts of the previous book.
	 */
	private void loadData() {
		Book book = BookModel.instance().bookById(mBookMongoId);
		if (book != null) {
			mTotalCount = book.count;

			mUnLearnedCount = MemModel.instance().krecordsCountOfUnLearned(mBookMongoId);
			mReviewCount = MemModel.instance().krecordsCountOfReview(mBookMongoId);
			
			// 默认选项不是只复习, 或复习按随机顺序时, 预先生成学习缓存
			if (getDefaultStudyOption() != LearnModel.OPTION_REVIEW 
					|| UserModel.instance().userPref().study_item_order == 3) {
				new MakeCacheTask().execute();
			}
		}
	}
	
	public void setCurBookMongoId(String bookId) {
		// bookId must be non-null because equals is called on it, and reselecting the same id
		// skips reloading.
		if (!bookId.equals(mBookMongoId)) {
			mBookMongoId = bookId;
			loadData();
		}
	}
	
	public String getCurBookMongoId() {
		return mBookMongoId;
	}
	
	public String getBookName() {
		return BookModel.instance().bookNameById(mBookMongoId);
	}
	
	public int getUnLearnedCount() {
		return mUnLearnedCount;
	}
	
	public int getReviewCount() {
		return mReviewCount;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
	
	/**
	 * Compared with LearnModel.OPTION_REVIEW in loadData, and defaults to 0 when nothing is
	 * stored.
	 */
	public int getDefaultStudyOption() {
		return Pref.instance().getIntOfCurUser("study_option", 0);
	}
	
	public void setDefaultStudyOption(int option) {
		Pref.instance().setIntOfCurUser("study_option", option);
	}
	
	public int getDefaultStudyCountOption() {
		return Pref.instance().getIntOfCurUser("study_count_option", 1);
	}
	
	public void setDefaultStudyCountOption(int option) {
		Pref.instance().setIntOfCurUser("study_count_option", option);
	}
	
	class MakeCacheTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The task reads mBookMongoId when it runs, so a book chosen before then is the one
			// cached. Clearing first makes the following calls rebuild the caches, and it always
			// returns 0.
			int error = 0;
			// 先清空之前生成的学习缓存
			KrecordModel.instance().clearUnLearnedKrecordIds();
			KrecordModel.instance().clearReviewKrecordIds();
			
			// 预先更新复习缓存
			KrecordModel.instance().getKrecordIdsOfReview(mBookMongoId);
			
			// 预先更新新词缓存
			int studyOrder = LearnModel.getStudyOrderOfNewItemOption();
			KrecordModel.instance().getKrecordIdsOfUnLearned(mBookMongoId, studyOrder);
				
			// 筛选所有词条
			KrecordModel.instance().getKrecordIds(mBookMongoId, studyOrder);
			
			return error;
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
		}
	}
}
