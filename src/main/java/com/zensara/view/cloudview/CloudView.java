/*
 * Lays out numbered text items in wrapping rows inside an inner RelativeLayout and reports a
 * tapped item's position to a listener. addItem only stores data. Views are built by update(),
 * which runs on a size change or after removeItem, using the width and height saved in
 * onSizeChanged. Placement uses estimated character widths, not measured text, and stops at the
 * first item that would pass the bottom.
 */
package com.zensara.view.cloudview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

import java.util.ArrayList;
import java.util.List;

public class CloudView extends RelativeLayout{
	private Context mContext;
	/**
	 * Only removeItem writes this, setting it to -1 when it equals the removed position.
	 */
	private int m_crrentItemData;
	private List<ER_CLOUD_ITEM> m_data = new ArrayList<ER_CLOUD_ITEM>(); 
	private cloudViewListener mListener;
	private RelativeLayout mCloudLayout;
	/**
	 * Text views of the laid-out items in order, so an index here equals the item's index in
	 * m_data; items cut off by the height get no entry.
	 */
	private ArrayList<View> mCloudTextView = new ArrayList<View>();
	private int mWidth = 0;
	private int mHeight = 0;
	
	public static interface cloudViewListener{
		public void onItemClicked(int position);
	}
	
	public static final class ER_CLOUD_ITEM{
		public String text;
		public int itemData;
		public int level;
		public int ordinal;
		public int rank;
	}
	
	/**
	 * constructor
	 * @param context
	 */
	public CloudView(Context context) {
		this(context, null);
	}
	
	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public CloudView(Context context,AttributeSet attrs){
		super(context,attrs);
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		mLayoutInflater.inflate(R.layout.cloudview, this, true);
		mContext = context;
		mCloudLayout = (RelativeLayout)findViewById(R.id.cloudlayout);
	}
	
	/**
	 * Rebuilds every child from m_data, so items added with addItem first appear here or after a
	 * removeItem.
	 */
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		mWidth = w;
		mHeight = h;
		mCloudTextView.clear();
		mCloudLayout.removeAllViews();
		update();
	}
	/**
	 * bind listener to every item in the cloud
	 */
	private void bindListener(){
		// The click handler finds the tapped view's index, which is the position passed to the
		// listener; setCloudListener must have been called before a tap.
		for (int i = 0; i < mCloudTextView.size(); i++) {
			mCloudTextView.get(i)
					.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							if (mCloudTextView.contains(v)) {
								int index = mCloudTextView.indexOf(v);
								mListener.onItemClicked(index);
							}
						}
			});
		}
	}
	/**
	 * update the view
	 */
	private void update(){
		// Widths are estimated at 20 px per text character and 10 px per character of the number
		// label.
		int curX = 0;
		int curY = 0;
		for (int i = 0; i < m_data.size(); i++) {
			TextView num = new TextView(mContext);
			num.setTextColor(0xFF0000FF);
			num.setText((i+1)+".");
			
			TextView tv = new TextView(mContext);
			tv.setText(m_data.get(i).text);		
			tv.setTextAppearance(mContext, R.style.AnswerCardViewTextView);
			
			// Wraps before placing an item that would not fit. Example: with mWidth 300 and curX
			// 200, text "hello" with label "3." needs 200+100+20 = 320 > 300, so a new row starts.
			if ((curX+m_data.get(i).text.length()*20+num.getText().length()*10)>mWidth) {
				curX = 0;
				curY += (tv.getTextSize()+8);
			}
			// Ends the whole layout once a row would pass the bottom; later items get no view.
			if ((curY+tv.getTextSize()+8)>mHeight) {
				break;
			}

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			lp1.leftMargin = curX;
			// The number label sits 15 px lower than its text.
			lp1.topMargin = curY+15;

			mCloudLayout.addView(num, lp1);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			curX+=(num.getText().length()*10);
			lp2.leftMargin = curX;
			lp2.topMargin = curY;
			
			mCloudLayout.addView(tv, lp2);
			mCloudTextView.add(tv);
			
			// Advances past the text and wraps early if this item already ran past the width.
			curX+=(tv.getText().length()*20);
			if (curX > mWidth) {
				curX = 0;
				curY += (tv.getTextSize()+8);
			}
		}
		
		bindListener();
	}
	
	public void addItem(ER_CLOUD_ITEM cloud_item){
		m_data.add(cloud_item);
	}
	
	public void removeItem(int position) {
		// Out-of-range positions are ignored.
		if (position >= m_data.size() || position < 0)
			return;

		// Every view is discarded and rebuilt from the shortened list, so later items shift down
		// one position.
		mCloudTextView.clear();
		mCloudLayout.removeAllViews();
		m_data.remove(position);
		update();

		if (m_crrentItemData == position)
			m_crrentItemData = -1;
	}
	
	public void setCloudListener(cloudViewListener cloudViewListener){
		mListener = cloudViewListener;
	}
}
