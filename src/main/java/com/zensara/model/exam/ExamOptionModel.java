/*
 * Holds exam setup choices for one book. Question count and range are stored in Pref under fixed
 * keys, so they are shared by every book, while the question type is read from the current book's
 * record. getQuestionNum turns the stored count index into a question total, falling back to 25
 * for an unknown index.
 */
package com.zensara.model.exam;

import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;

public class ExamOptionModel
{
	public ExamOptionModel(String bookId)
	{
		setBookId(bookId);
	}
	
	public String getBookId()
	{
		return mBookMongoId;
	}
	
	public void setBookId(String bookId)
	{
		// Null, empty or unchanged ids are ignored; if the book is not found the previous question
		// type stays.
		if(null == bookId || bookId.length() <= 0 || (null != mBookMongoId && mBookMongoId.equals(bookId)))
		{
			return;
		}
		
		mBookMongoId = bookId;
		Book book = BookModel.instance().bookById(mBookMongoId);
		if(null != book)
		{
			mQuestionType = book.qType;
		}
	}
	
	public int getQuestionNum()
	{
		int questionNum;
		int index = getQuestionNumIndex();
		switch(index)
		{
		case ExamQuestionNum.EXAM_COUNT_25:
			questionNum = 25;
			break;
		case ExamQuestionNum.EXAM_COUNT_50:
			questionNum = 50;
			break;
		case ExamQuestionNum.EXAM_COUNT_100:
			questionNum = 100;
			break;
		case ExamQuestionNum.EXAM_COUNT_150:
			questionNum = 150;
			break;
		case ExamQuestionNum.EXAM_COUNT_200:
			questionNum = 200;
			break;
		default:
			questionNum = 25;
			break;
		}
		return questionNum;
	}
	
	public int getQuestionNumIndex()
	{
		return Pref.instance().getInt(EXAM_OPTION_QUESTION_NUM, ExamQuestionNum.EXAM_COUNT_25);
	}
	
	public void setQuestionNumIndex(int index)
	{
		Pref.instance().setInt(EXAM_OPTION_QUESTION_NUM, index);
	}
	
	public int getQuestionRange()
	{
		// Defaults to 0, which ExamModel maps to the finished scope.
		return Pref.instance().getInt(EXAM_OPTION_QUESTION_RANGE, 0);
	}
	
	public void setQuestionRange(int range)
	{
		Pref.instance().setInt(EXAM_OPTION_QUESTION_RANGE, range);
	}
	
	public int getQuestionType()
	{
		return mQuestionType;
	}
	
	private static final String EXAM_OPTION_QUESTION_NUM = "examOptionQuestionNum";
	private static final String EXAM_OPTION_QUESTION_RANGE = "examOptionQuestionRange";
	private String mBookMongoId;
	private int mQuestionType;
	
	public static final class ExamQuestionNum
	{
		/**
		 * Indexes saved in Pref, not counts; getQuestionNum converts them.
		 */
		public static final int EXAM_COUNT_25 = 0;
		public static final int EXAM_COUNT_50 = 1;
		public static final int EXAM_COUNT_100 = 2;
		public static final int EXAM_COUNT_150 = 3;
		public static final int EXAM_COUNT_200 = 4;
	}
}
