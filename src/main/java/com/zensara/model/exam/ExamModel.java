/*
 * Builds and scores one multiple-choice exam over a book's knowledge records. The constructor
 * fixes the book, its kbase, the range and the requested size; loadKrecords then fetches a
 * shuffled subset of records and sets up parallel per-question vectors for state, user answer,
 * right answer slot and cached choice samples, all indexed by mCurIndex. Scoring methods rescan
 * the state vector, so counts stay correct whenever a question is re-marked. reset() clears every
 * vector and must run before loading again, since loading appends to them.
 */
package com.zensara.model.exam;

import com.zensara.controller.downloader.AudioFileDownloader;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbase.RANK_SCOPE;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.KrecordIdInfoOfBook;
import com.zensara.database.krecord.NoteKrecordIdInfo;
import com.zensara.model.base.LearnBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class ExamModel extends LearnBaseModel
{
	public ExamModel(int questionNum, int questioinRange, int questionType, String bookMongoId)
	{
		mBookMongoId = bookMongoId;
		mQuestionType = questionType;
		mTotalCount = questionNum;
		// Maps the stored option index to a scope: 0 finished, 1 learned, 2 or any other value all
		// records.
		mExamRange = getExamRange(questioinRange);
		// Needs mBookMongoId assigned above.
		mKbaseId = BookModel.instance().kbaseIdOfBook(mBookMongoId);
	}
	
	/**
	 * Must run before any per-question accessor or randomSampling, since those index vectors that
	 * are only filled here.
	 */
	public void loadKrecords()
	{
		getKrecords(mBookMongoId, mKbaseId, mExamRange, mTotalCount, mQuestionType);
	}
	
	private RANK_SCOPE getExamRange(int range)
	{
		RANK_SCOPE rankScope = RANK_SCOPE.RANK_SCOPE_ALL;
		switch (range)
		{
		case 2:
			rankScope = RANK_SCOPE.RANK_SCOPE_ALL;
			break;
		case 0:
			rankScope = RANK_SCOPE.RANK_SCOPE_FINISHED;
			break;
		case 1:
			rankScope = RANK_SCOPE.RANK_SCOPE_LEARNED;
			break;
		default:
			break;
		}
		
		return rankScope;
	}
	
	@Override
	public void reset()
	{
		mCurIndex = 0;
		mExamScores = 0;
		mQuestionStates.clear();
		mUserAnswers.clear();
		mRightAnswers.clear();
		mSamples.clear();
		mKrecords.clear();
		mChoiceKrecords.clear();
	}
	
	public int getExamScores()
	{
		// Full marks are given directly when every question is right because per-question points
		// are fractional: with 3 questions 33.33 × 3 truncates to 99, not 100.
		int passedCount = getPassedCount();
		if(passedCount == mTotalCount)
		{
			mExamScores = EXAM_FULL_MARK;
		}
		else
		{
			mExamScores = (int)(mQuestionScores * passedCount);
		}
		return mExamScores;
	}
	
	/**
	 * Overwrites whatever the current question held, so an answer first marked wrong can be turned
	 * right and the rescanning counters follow.
	 */
	public void setPassedCount()
	{
		if(mQuestionStates.elementAt(mCurIndex) != ExamQuestionState.EXAM_RIGHT)
		{
			mQuestionStates.setElementAt(ExamQuestionState.EXAM_RIGHT, mCurIndex);
		}
	}
	
	public int getPassedCount()
	{
		int passedCount = 0;
		for(int i = 0; i< mQuestionStates.size(); i++)
		{
			if(mQuestionStates.elementAt(i) == ExamQuestionState.EXAM_RIGHT)
			{
				passedCount++;
			}
		}
		
		return passedCount;
	}
	
	public void setUnpassedCount()
	{
		if(mQuestionStates.elementAt(mCurIndex) != ExamQuestionState.EXAM_WRONG)
		{
			mQuestionStates.setElementAt(ExamQuestionState.EXAM_WRONG, mCurIndex);
		}
	}
	
	public int getUnpassedCount()
	{
		int unpassedCount = 0;
		for(int i = 0; i < mQuestionStates.size(); i++)
		{
			if(mQuestionStates.elementAt(i) == ExamQuestionState.EXAM_WRONG)
			{
				unpassedCount++;
			}
		}
		
		return unpassedCount;
	}
	
	public int getSkipCount()
	{
		// What remains are questions still EXAM_UNSTART; requested-but-unfetched questions are not
		// counted because mTotalCount is reduced to the fetched count on load.
		int skipCount = mTotalCount - getPassedCount() - getUnpassedCount();
		return skipCount;
	}
	
	public void setCurUserAnswer(int userAnswer)
	{
		mUserAnswers.setElementAt(userAnswer, mCurIndex);
	}
	
	public int getCurUserAnswer()
	{
		return mUserAnswers.elementAt(mCurIndex);
	}
	public int getCurRightAnswer()
	{
		return mRightAnswers.elementAt(mCurIndex);
	}
	
	public Vector<Integer> getQuestionStates()
	{
		return mQuestionStates;
	}
	
	public int getCurQuestionState()
	{
		return mQuestionStates.elementAt(mCurIndex);
	}
	
	public void setQuestionRange(RANK_SCOPE range)
	{
		mExamRange = range;
	}
	
	public void setQuestionType(int qType)
	{
		mQuestionType = qType;
	}
	
	@Override
	public List<Krecord> randomSampling(int count)
	{
		// Caching the sample per question keeps the same choices when the user returns to a
		// question; the slot exists because mSamples is sized to mTotalCount on load.
		List<Krecord> samples = mSamples.get(mCurIndex);
		if(samples == null)
		{
			samples = super.randomSampling(count);
			mSamples.set(mCurIndex, samples);
		}
		
		return samples;
	}
	
	/**
	 * Stores mExamScores as last computed, so getExamScores should be called first or the saved
	 * score is stale or zero after reset.
	 */
	public void saveHistory(int elapsed)
	{
		Database database = Database.instance();
		Exams exams = database.Exams();
		exams.saveHistory(mKbaseId, mBookMongoId, mTotalCount, mExamScores, elapsed);
		
		UserModel.instance().onExamAdd();
	}
	
	private void getKrecords(String bookId, int kbaseId, RANK_SCOPE examRange, int totalCount, int questionType)
	{
		if(BookModel.instance().isNoteBook(bookId))
		{
			NoteKrecordIdInfo noteKrecordIdInfo;
			// Notebook records come from the note model: the whole learn list for the all scope,
			// otherwise those at the chosen level.
			if(mExamRange == RANK_SCOPE.RANK_SCOPE_ALL)
			{
				noteKrecordIdInfo = NoteKrecordModel.instance().getKrecordsForLearn(0, 0, 0, false);
			}
			else
			{
				noteKrecordIdInfo = NoteKrecordModel.instance().getKrecordIdsByLevel(mExamRange);
			}
			
			if(noteKrecordIdInfo != null)
			{
				// Shuffling ids before fetching the first mTotalCount makes the exam a random
				// subset; the second shuffle randomizes question order.
				Collections.shuffle(noteKrecordIdInfo.ids);
				mKrecords = NoteKrecordModel.instance().getKrecordsByIds(noteKrecordIdInfo, 0, mTotalCount, false);
				if(mKrecords != null)
				{
					Collections.shuffle(mKrecords);
				}
			}
			
			for(int i = 0; i < mKrecords.size(); i++)
			{
				Krecord k = mKrecords.get(i);
				// A zero id marks a lightweight note entry; it is swapped for the full record,
				// fetched by mongo id when cached or by ref id otherwise, keeping the note's mem
				// value.
				if(k.krecordId == 0)
				{
					Krecord newKrecord;
					if(k.mongoId != null && k.mongoId.length() > 0)
					{
						if(k.location >= Krecord.KR_LOC_CACHE)
						{
							newKrecord = KrecordModel.instance().krecordByMongoId(k.book_mongoId, k.mongoId, k.location);
						}
						else
						{
							newKrecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
						}
					}
					else
					{
						newKrecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
					}
					newKrecord.mem = k.mem;
					mKrecords.set(i, newKrecord);
				}
			}
		}
		else
		{
			Kbase kbase = KbaseModel.instance().kbaseById(mKbaseId);
			KrecordIdInfoOfBook studyIdInfo;
			if(mExamRange == RANK_SCOPE.RANK_SCOPE_ALL)
			{
				studyIdInfo = KrecordModel.instance().getKrecordIds(mBookMongoId, 3);
			}
			else
			{
				studyIdInfo = KrecordModel.instance().getKrecordIdsByLevelKbase(mBookMongoId, kbase, mExamRange);
			}
			
			if(studyIdInfo != null)
			{
				Collections.shuffle(studyIdInfo.ids);
				mKrecords = KrecordModel.instance().getKrecordsByIds(studyIdInfo, 0, mTotalCount, false, 3);
				Collections.shuffle(mKrecords);
			}
		}
		
		if(mKrecords != null)
		{
			// The exam shrinks to what was found: asking for 50 with only 30 records gives 30
			// questions worth 3.33 points each.
			mTotalCount = mKrecords.size();
			downloadVoice();
		}
		else
		{
			mTotalCount = 0;
		}
		
		for(int i = 0; i < mTotalCount; i++)
		{
			mQuestionStates.add(ExamQuestionState.EXAM_UNSTART);
			mUserAnswers.add(EXAM_USER_UNANSWERED);
			// Picks the correct choice slot at random in the range 0 to 3.
			mRightAnswers.add(new Random().nextInt(EXAM_FULL_MARK) % 4);
		}
		
		mSamples.setSize(mTotalCount);
		
		if(mTotalCount > 0)
		{
			mQuestionScores = (float)EXAM_FULL_MARK / mTotalCount;
		}
		else
		{
			mQuestionScores = 0;
		}
	}
	
	private void downloadVoice()
	{
		// Downloads happen only online; with the base voice pack installed, a non-note book whose
		// kbase pronounced value is not 2 skips downloading.
		if(SessionController.instance().isOnline())
		{
			int baseVoiceId = KbaseModel.instance().baseVoicePkid();
			if(Pref.instance().voicePackInstalled(baseVoiceId))
			{
				String bookId = this.mBookMongoId;
				if(bookId.length() > 0 && !BookModel.instance().isNoteBook(bookId))
				{
					Book book = BookModel.instance().bookById(bookId);
					Kbase kbase = KbaseModel.instance().kbaseById(book.kbaseId);
					if(kbase.pronounced != 2)
					{
						return;
					}
				}
			}
			
			List<Krecord> downloads = new ArrayList<Krecord>();
			for(int i = 0; i < mKrecords.size(); i++)
			{
				Krecord k = mKrecords.get(i);
				// Only stored records lacking audio info in the database and without a local audio
				// file are queued.
				if(k.krecordId > 0)
				{
					if(!KrecordModel.instance().hasAudioInfoInDb(k))
					{
						String audioLocalPath = AudioFileDownloader.instance().getAudioFileLocalPath(k);
						if(!FileUtil.fileExist(audioLocalPath))
						{
							downloads.add(k);
						}
					}
				}
			}
			
			AudioFileDownloader.instance().downloadAudioFiles(downloads);
		}
	}
	
	private static final int EXAM_FULL_MARK = 100;
	/**
	 * Placed in mUserAnswers until the user picks a choice.
	 */
	private static final int EXAM_USER_UNANSWERED = -1;
	
	public static final class ExamQuestionState
	{
		public static final int EXAM_UNSTART = 0;
		public static final int EXAM_RIGHT = 1;
		public static final int EXAM_WRONG = 2;
	}
	
	private int mExamScores;
	/**
	 * Points per question, 100 divided by the question count, or 0 for an empty exam.
	 */
	private float mQuestionScores;
	private int mQuestionType;
	private Vector<Integer> mQuestionStates = new Vector<Integer>();
	
	
	private RANK_SCOPE mExamRange;
	
	//用户选择的答案
	private Vector<Integer> mUserAnswers = new Vector<Integer>();
	//正确选项
	private Vector<Integer> mRightAnswers = new Vector<Integer>();
	private Vector<List<Krecord>> mSamples = new Vector<List<Krecord>>();
}
