/*
 * Builds a vocabulary evaluation for one kbase. The two-argument constructor resets state through
 * init, then fetches the kbase's evaluation book ids and each book's word total. loadKrecords then
 * draws a share of the requested question count from each of the first four books and shuffles
 * them into mKrecords. countScores is called for the record at mCurIndex and adds a per-book
 * weight to a running score, and saveHistory stores that score with the passed count. mTotalOrg
 * keeps the requested count, so reset followed by loadKrecords rebuilds an evaluation of the same
 * size.
 */
package com.zensara.model.evaluate;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.Krecords;
import com.zensara.model.base.LearnBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.user.UserModel;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class EvaluateModel extends LearnBaseModel {
	
	/**
	 * Positions in mBookMongoIds, mBookLoadCounts and mBookTotalCounts, which are index-aligned.
	 */
	public static final class EvaluateBookIndex
	{
		public static final int E_FIRST_BOOK = 0;
		public static final int E_SECOND_BOOK = 1;
		public static final int E_THIRD_BOOK = 2;
		public static final int E_FOURTH_BOOK = 3;
	}

	private int mEvaluateCount;
	private int mPassedCount;
	private int mUnpassedCount;
	private Vector<String> mBookMongoIds = new Vector<String>();//书本的MongoId
	private Vector<Integer> mBookLoadCounts = new Vector<Integer>();//书本需要加载的词个数
	private Vector<Integer> mBookTotalCounts = new Vector<Integer>();//书本词总个数
	/**
	 * Requested question count, separate from mTotalCount, which getMoreKrecords overwrites with
	 * the number actually loaded.
	 */
	private int mTotalOrg;   
	
	public EvaluateModel()
	{
	}
	
	public EvaluateModel(int kbaseId, int totalCouont)
	{
		init();
		mKbaseId = kbaseId;
		mTotalCount = totalCouont;
		mTotalOrg = mTotalCount;
        getBookIds();
        if (mBookMongoIds.size() > 2)
        {
        	// The third book becomes mBookMongoId only when at least three books exist.
        	mBookMongoId = mBookMongoIds.elementAt(EvaluateBookIndex.E_THIRD_BOOK); 
        }
        getBookCounts();
	}
	
	public void loadKrecords()
	{
		getMoreKrecords();
	}
	
	/**
	 * Keeps the book ids and totals but clears the load counts, so getMoreKrecords can append a
	 * fresh set.
	 */
	@Override
	public void reset()
	{
		mCurIndex = 0;
		mEvaluateCount = 0;
		mPassedCount = 0;
		mUnpassedCount = 0;
		mChoiceKrecords.clear();
		mBookLoadCounts.clear();
		mKrecords.clear();
	}
	
	public int getTotalOrg()
	{
		return mTotalOrg;
	}

	public void setPassedCount(int passedCount)
	{
		mPassedCount = passedCount;
	}
	
	public int getPassedCount()
	{
		return mPassedCount;
	}
	
	public void setUnpassedCount(int unpassedCount)
	{
		mUnpassedCount = unpassedCount;
	}
	
	public int getUnpassedCount()
	{
		return mUnpassedCount;
	}
	
	public int getSkipCount()
	{
		// Example: 50 questions with 30 passed and 12 unpassed gives 8 skipped.
		int skipCount = mTotalCount - mPassedCount - mUnpassedCount;
		return skipCount;
	}
	
	public int getScores()
	{
		return mEvaluateCount;
	}
	
	//统计分数
	public int countScores()
	{
		// The book is found by matching ids. Books 1 to 3 weigh total / loaded, so 4000 words with
		// 20 loaded adds 200. Book 4 weighs 1.5 times that, so 6000 words with 10 loaded gives
		// 18000 / 20 = 900. An unmatched book, or one past the fourth, adds 0. All division is
		// integer.
		String bookId = mKrecords.get(mCurIndex).book_mongoId;
		int index = 0;
		while (index < mBookMongoIds.size() && mBookMongoIds.elementAt(index).compareTo(bookId) != 0)
		{
			++index;
		}
		
		int evaluateCount = 0;
		switch(index)
		{
		case EvaluateBookIndex.E_FIRST_BOOK:
			evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_FIRST_BOOK) 
			/ mBookLoadCounts.elementAt(EvaluateBookIndex.E_FIRST_BOOK);
			break;
		case EvaluateBookIndex.E_SECOND_BOOK:
			evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_SECOND_BOOK) 
			/ mBookLoadCounts.elementAt(EvaluateBookIndex.E_SECOND_BOOK);
			break;
		case EvaluateBookIndex.E_THIRD_BOOK:
			evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_THIRD_BOOK) 
			/ mBookLoadCounts.elementAt(EvaluateBookIndex.E_THIRD_BOOK);
			break;
		case EvaluateBookIndex.E_FOURTH_BOOK:
			evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_FOURTH_BOOK) * 3
			/ (mBookLoadCounts.elementAt(EvaluateBookIndex.E_FOURTH_BOOK) * 2);
			break;
		default:
			break;
		}
		mEvaluateCount += evaluateCount;
		return mEvaluateCount;
	}
	
	//保存历史记录
	public void saveHistory(int elapsed)
	{
		// Saves the kbase id, passed count, accumulated score and elapsed value, then informs
		// UserModel.
		Database database = Database.instance();
        Estvocabs estvocabs = database.Estvocabs();
        estvocabs.saveHistory(mKbaseId, mPassedCount, mEvaluateCount, elapsed);
        UserModel.instance().onEvaluateAdd();
	}
	
	public void init()
	{
		mBookMongoId = "";
		mKbaseId = 0;
		mCurIndex = 0;
		mEvaluateCount = 0;
		mPassedCount = 0;
		mUnpassedCount = 0;
		mTotalCount = 0;
		mKrecords.clear();
		mChoiceKrecords.clear();
		mBookMongoIds.clear();
		mBookLoadCounts.clear();
		mBookTotalCounts.clear();
	}
	
	//获取书本ID
	private void getBookIds()
    {
        Database database = Database.instance();
        Krecords krecords = database.Krecords();
        // Replaces the vector with the one returned by Krecords instead of filling the old one.
        mBookMongoIds = krecords.getEstvocabBookIdsByKbaseId(mKbaseId);
    }
	
	//取出所有需要测试的词书中的词汇个数
	private void getBookCounts()
	{
		// One total per id, in the same order, keeping index i aligned across the vectors.
		for (int i = 0; i < mBookMongoIds.size(); ++i)
		{
			Book book = BookModel.instance().bookById(mBookMongoIds.elementAt(i));
			mBookTotalCounts.add(book.item_count);
		}
	}
	
	//按比例从各本书加载所有的测试词
	private void getMoreKrecords()
	{
		// With fewer than four books nothing is loaded and mTotalCount is left unchanged.
		if (mBookMongoIds.size() >= 4)
		{
			mTotalCount = mTotalOrg;
			mBookLoadCounts.add(mTotalCount / 10); //第一本书加载10%的词
			mBookLoadCounts.add(mTotalCount * 3 / 10); //第二本书加载30%的词
			mBookLoadCounts.add(mTotalCount * 4 / 10); //第三本书加载40%的词
			// The fourth book absorbs the rounding. For 55: 5, 16 and 22, leaving 12; for 50: 5,
			// 15, 20 and 10.
			mBookLoadCounts.add(mTotalCount - mTotalCount / 10 - mTotalCount * 3 / 10 - mTotalCount * 4 / 10); //第四本书加载剩下的词
			// Only the first four books are drawn from, because only four load counts exist.
			for (int i = 0; i < mBookMongoIds.size() && i < mBookLoadCounts.size(); ++i)
			{
				int count = mBookLoadCounts.elementAt(i);
				if (count != 0)
				{
					Book book = BookModel.instance().bookById(mBookMongoIds.elementAt(i));
					if (book != null)
					{
						List<Krecord> krecords = Database.instance().Krecords().getKrecordsOfRandedOrder(book, count, true);
						mKrecords.addAll(krecords);
					}
				}
			}
			Collections.shuffle(mKrecords);
			// The count of records actually obtained, which can fall short when a book is missing
			// or yields fewer words.
			mTotalCount = mKrecords.size();
		}
	}
}
