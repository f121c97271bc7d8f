/*
 * Shows a grid of numbered cards, one per question, and colours each card by its answer state.
 * setView must run first. It builds one TextView per question, tags each with 0 and attaches an
 * adapter that returns those same views. setAnswer tags a card 1 or -1 and colours it according to
 * mShowRight, and setViewMode later repaints answered cards by their tags. scrollToPosition moves
 * a stroke highlight from the previously selected card to the new one.
 */
package com.zensara.view.answercardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

import java.util.ArrayList;
import java.util.List;

public class AnswerCardView extends LinearLayout {
	private GridView mGrid;
	private Context mContext;
	/**
	 * The cards built by setView, indexed from zero. The adapter hands out these exact instances,
	 * so tags and colours persist.
	 */
	private List<TextView> mTextViewList;
    /**
     * Read by setAnswer to choose between a neutral done colour and right or wrong colours.
     */
    private boolean mShowRight = false;
    /**
     * Index of the card that currently has the stroke, or -1 before any card has been highlighted.
     */
    private int mOldPos = -1;

	/**
	 * Only the two-argument constructor inflates answercard and stores mContext, both of which
	 * setView relies on.
	 */
	public AnswerCardView(Context context) {
		super(context);
	}

	public AnswerCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.answercard, this, true);
		mContext = context;
	}

	public GridView getGridView() {
		return mGrid;
	}
	
	/**
	 * Example: with card 3 highlighted, scrollToPosition(5) clears card 3 to transparent, records
	 * 5, strokes card 5 and selects it in the grid. Calling it again with 5 only re-applies the
	 * stroke and the selection.
	 */
	public void scrollToPosition(int pos)
    {
        if (mOldPos != pos)
		{
            if (mOldPos > -1)
            {
                mTextViewList.get(mOldPos).setBackgroundResource(R.color.transparent);
            }
            mOldPos = pos;
        }
        mTextViewList.get(pos).setBackgroundResource(R.drawable.select_list_item_stroke);
        getGridView().setSelection(pos);
    }
	
	/**
	 * Rebuilds the card list on every call. Card i shows i+1, so questionNum 3 gives the labels 1,
	 * 2 and 3, and tag 0 marks a card as unanswered.
	 */
	public void setView(int questionNum) {
		mTextViewList = new ArrayList<TextView>();
		String cardNum = "";
		for (int i = 0; i < questionNum; i++) 
		{
			TextView tv = new TextView(mContext);
			cardNum = Integer.toString(i + 1);
            tv.setTag(0);
			tv.setText(cardNum);
			
			tv.setTextColor(getResources().getColor(R.color.answer_normal_color));
			tv.setTextAppearance(mContext, R.style.AnswerCardViewTextView);
            
			tv.setGravity(Gravity.CENTER);
			mTextViewList.add(tv);
		}

		// The grid is looked up only here, so getGridView returns null until setView has run.
		mGrid = (GridView) findViewById(R.id.answerCardLayout);
		mGrid.setAdapter(new AppsAdapter());
	}
	
	/**
	 * Only the text colours go back to normal. Tags and the highlight stay as they are.
	 */
	public void reset(){
		for (int i =0;i<mTextViewList.size(); i++) 
		{
			mTextViewList.get(i).setTextColor(getResources().getColor(R.color.answer_normal_color));
		}
	}
	
	/**
	 * Unanswered cards (tag 0) keep their current colour. Every other card is painted right or
	 * wrong by the sign of its tag.
	 */
	public void setViewMode(boolean showRight) {
        mShowRight = showRight;
		for (int i =0;i<mTextViewList.size(); i++) 
		{
            TextView v = mTextViewList.get(i);
            int right = (Integer) v.getTag();
            if (right > 0) 
			{
                v.setTextColor(getResources().getColor(R.color.answer_right_color));
            } else if (right  < 0) 
			{
                v.setTextColor(getResources().getColor(R.color.answer_wrong_color));
            }
		}
	}
	
	/**
	 * The adapter returns the list element itself, so index must be within the card count. The tag
	 * is kept so that setViewMode can recolour the card later.
	 */
	public void setAnswer(int index, boolean right) {
		TextView tv = (TextView)getGridView().getAdapter().getItem(index);
		if (tv != null) 
		{
            tv.setTag(right?1:-1);
            if (mShowRight == false)
            {
               tv.setTextColor(getResources().getColor(R.color.answer_done_color));
            }
			else 
			{
				if (right)
					tv.setTextColor(getResources().getColor(R.color.answer_right_color));
				else
					tv.setTextColor(getResources().getColor(R.color.answer_wrong_color));
			}
        }
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	
	/**
	 * getView ignores convertView and returns the stored card, so no view is recycled. Each item
	 * id equals its position.
	 */
	public class AppsAdapter extends BaseAdapter
	{
	     	@Override  
			public View getView(int position, View convertView, ViewGroup parent) {  
		    	return mTextViewList.get(position);  
		
		    }  
			
			public final int getCount()
			{
		        return mTextViewList.size();
		    }
		
		    public final Object getItem(int position) 
		    {
		        return mTextViewList.get(position);
		    }
		
		    public final long getItemId(int position)
		    {
		        return position;
		    }
	}

}
