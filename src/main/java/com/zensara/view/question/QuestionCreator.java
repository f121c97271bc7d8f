/*
 * Builds question panels from an integer type code and fills them with a record before they
 * render. A lazily made singleton caches, at first use, which kbases are pronounced.
 * resetQuestionWithData uses that set to enable speech, copies answer state from a Bundle keyed by
 * the constants here, and hands the full record list to the choice and recite panels. It calls
 * render last.
 */
package com.zensara.view.question;

import android.content.Context;
import android.os.Bundle;

import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;

import java.util.HashSet;
import java.util.List;

public final class QuestionCreator {
	private static QuestionCreator mQuestionCreator;
	
	/**
	 * Ids of kbases whose pronounced flag is nonzero, read once when the singleton is built;
	 * kbases added later are not included.
	 */
	private HashSet<Integer> mK2sound;
	
	private QuestionCreator() {
		mK2sound = new HashSet<Integer>();
		List<Kbase> kbaseList = KbaseModel.instance().kbaseList();
		for (Kbase kbase : kbaseList) {
			if (kbase.pronounced != 0) {
				mK2sound.add(kbase.id);
			}
		}
	}
	
	public static QuestionCreator instance() {
		if (mQuestionCreator ==  null) {
			mQuestionCreator = new QuestionCreator();
		}
		return mQuestionCreator;
	}
	
	/**
	 * Codes 0, 1, 4 and 16 map to the four panel classes; any other code returns null.
	 */
	public QuestionBase CreateWithTypeAndDisplayType(Context context, int questionType, int questionDisplayType) {
		QuestionBase qPanel = null;

		switch (questionType) {
		case 0:
			qPanel = new NormalQuestion(context, questionType, questionDisplayType);
			break;
		case 1:
			qPanel = new PictureQuestion(context, questionType, questionDisplayType);
			break;
		case 4:
			qPanel = new ReciteQuestion(context, questionType, questionDisplayType);
			break;
		case 16:
			qPanel = new ExamChoiceQuestion(context, questionType, questionDisplayType);
			break;
		}

		return qPanel;
	}
	
	/**
	 * Bundle keys read by resetQuestionWithData.
	 */
	final public static String QUESTION_AS_ANSWER    = "q_as_a";
	final public static String RIGHT_ANSWER          = "r_a";
	final public static String USER_ANSWER           = "u_a";
	final public static String INTERACTION_MAXTIMES  = "maxTryTimes"; 
	public void resetQuestionWithData(QuestionBase qPanel, Krecord krecord, List<Krecord> fullKrecord, Bundle theArgs) {
		if (qPanel == null || krecord == null) {
			return;
		}
		
		qPanel.initWithKrecord(krecord);

		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		// Kbase id 0 can always speak, in addition to the pronounced set.
		if (kbaseId == 0 || mK2sound.contains(kbaseId)) {
			qPanel.setCanSpeak(true);
		} else {
			qPanel.setCanSpeak(false);
		}
		
		// List panels skip answer state and extra data and go straight to render.
		if (qPanel.questionDisplayType() != QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_LIST) {
			if  (theArgs != null) {
				boolean questionAsAnswer = theArgs.getBoolean(QUESTION_AS_ANSWER, false);
				qPanel.setQuestionAsAnswer(questionAsAnswer);
				
				int rightAnswer = theArgs.getInt(RIGHT_ANSWER, -1);
				qPanel.setRightAnswer(rightAnswer);

				int userAnswer = theArgs.getInt(USER_ANSWER, -1);
				qPanel.setUserAnswer(userAnswer);

				// The casts rely on the panel having come from CreateWithTypeAndDisplayType, where
				// code 16 means ExamChoiceQuestion and code 4 means ReciteQuestion.
				if (qPanel.questionType() == 16) {
					ExamChoiceQuestion ecPanel = (ExamChoiceQuestion)qPanel;
					int maxTryTimes = theArgs.getInt(INTERACTION_MAXTIMES, -1);
					ecPanel.setMaxTryTimes(maxTryTimes);
				} else {
                    if (qPanel.questionDisplayType() == QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_EXAM) {
					}
				}
			} else {
				// Without arguments the panel gets the same false and -1 defaults the Bundle reads
				// use.
				qPanel.setQuestionAsAnswer(false);

				qPanel.setRightAnswer(-1);

				qPanel.setUserAnswer(-1);

				if (qPanel.questionType() == 16) {
					ExamChoiceQuestion ecPanel = (ExamChoiceQuestion)qPanel;
					ecPanel.setMaxTryTimes(-1);
				}
			}

			if (qPanel.questionType() == 16) {
			    ExamChoiceQuestion ecPanel = (ExamChoiceQuestion)qPanel;
				ecPanel.setInterferents(fullKrecord);
			} else if (qPanel.questionType() == 4) {
				ReciteQuestion rPanel = (ReciteQuestion)qPanel;
				
				rPanel.setPrompts(fullKrecord);
			}
		}

		// Render runs last so it sees all the state set above.
		qPanel.render();
	}
}
