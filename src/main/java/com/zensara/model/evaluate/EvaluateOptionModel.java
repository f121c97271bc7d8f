/*
 * Holds the user's evaluation settings, the chosen kbase and the question count, both saved per
 * user through Pref and read back in the constructor. The count is stored as an index from 0 to 5
 * that maps to 50, 100, 200, 300, 400 or 500. getTotalCount only has a value after setTotalCount.
 * getKbasesString fills mKbaseIds, which setKbaseId and getKbaseIdIndex read.
 */
package com.zensara.model.evaluate;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbases;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EvaluateOptionModel {
	
	public static final class EvaluateQuestionNum
	{
		public static final int EVALUATE_COUNT_50 = 0;
		public static final int EVALUATE_COUNT_100 = 1;
		public static final int EVALUATE_COUNT_200 = 2;
		public static final int EVALUATE_COUNT_300 = 3;
		public static final int EVALUATE_COUNT_400 = 4;
		public static final int EVALUATE_COUNT_500 = 5;
	}

	private List<Integer> mKbaseIds = new ArrayList<Integer>();
	private int mKbaseIdIndex;
	private int mKbaseId;
	private int mTotalCount;
	private int mTotalCountIndex;

	public EvaluateOptionModel()
	{
		Pref pref = Pref.instance();
		mKbaseId = pref.getIntOfCurUser("evaluateOptionKbaseId", 0);  
		mTotalCountIndex = pref.getIntOfCurUser("evaluateOptionTotalCount", 0);   //默认选中50题
	}
	
	/**
	 * An index past the list is ignored and nothing is saved.
	 */
	public void setKbaseId(int index)
	{
		if (index < mKbaseIds.size())
		{
			mKbaseId = mKbaseIds.get(index);
			Pref pref = Pref.instance();
			pref.setIntOfCurUser("evaluateOptionKbaseId", mKbaseId);
		}
	}
	
	public int getKbaseId()
	{
		return mKbaseId;
	}
	
	/**
	 * If mKbaseId is not in the list, the previous index is returned, 0 at first.
	 */
	public int getKbaseIdIndex()
	{
		for (int i = 0; i < mKbaseIds.size(); ++i)
		{
			if (mKbaseIds.get(i) == mKbaseId)
			{
				mKbaseIdIndex = i;
				break;
			}
		}
		return mKbaseIdIndex;
	}
	
	/**
	 * The index is saved before mapping, so an unknown index is stored but leaves mTotalCount
	 * unchanged; index 2 gives 200.
	 */
	public void setTotalCount(int index)
	{
		Pref pref = Pref.instance();
		pref.setIntOfCurUser("evaluateOptionTotalCount", index);
		switch (index)
		{
		case EvaluateQuestionNum.EVALUATE_COUNT_50:
			mTotalCount = 50;
			break;
		case EvaluateQuestionNum.EVALUATE_COUNT_100:
			mTotalCount = 100;
			break;
		case EvaluateQuestionNum.EVALUATE_COUNT_200:
			mTotalCount = 200;
			break;
		case EvaluateQuestionNum.EVALUATE_COUNT_300:
			mTotalCount = 300;
			break;
		case EvaluateQuestionNum.EVALUATE_COUNT_400:
			mTotalCount = 400;
			break;
		case EvaluateQuestionNum.EVALUATE_COUNT_500:
			mTotalCount = 500;
			break;
		default:
			break;
		}
	}
	
	public int getTotalCount()
	{
		return mTotalCount;
	}
	
	public int getTotalCountIndex()
	{
		return mTotalCountIndex;
	}
	
	public Vector<String> getKbasesString()
	{
		Vector<String> kbasesName = new Vector<String>();
		// Also resets the selected kbase to the first id, replacing the one restored from Pref.
		getEvaluateKbaseIds();
		if (mKbaseIds.size() > 0)
		{
			mKbaseId = mKbaseIds.get(0);
			for (int i = 0; i < mKbaseIds.size(); ++i)
			{
				Kbase kbase = KbaseModel.instance().kbaseById(mKbaseIds.get(i));
				if (kbase != null)
				{
					// A kbase that lookup cannot find is skipped, so name positions can drift from
					// mKbaseIds positions.
					kbasesName.add(kbase.name);
				}
			}
		}
		return kbasesName;
	}
	
	private void getEvaluateKbaseIds()
	{
		if (mKbaseIds != null)
		{
			mKbaseIds.clear();
		}
		Database database = Database.instance();
		Kbases kbases = database.Kbases();
		// The list object is replaced by the one returned from Kbases.
		mKbaseIds = kbases.getEvaluateKbaseIds();
	}
}
