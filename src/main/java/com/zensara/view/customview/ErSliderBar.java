/*
 * A horizontal slider of labelled buttons separated by stick buttons, built from the strings
 * passed to init. Each size change removes the old buttons and rebuilds the row through refresh,
 * so init must run before the first layout. A click on a labelled button passes that button's
 * string to the listener set with setListener.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zensara.easyrote.R;

import java.util.ArrayList;
import java.util.List;

public class ErSliderBar extends LinearLayout implements View.OnClickListener {

	private String[] mStrings;
	private final Drawable head_bg = getResources().getDrawable(R.drawable.slider_hole_head_bg);
	private final Drawable middle_bg = getResources().getDrawable(R.drawable.slider_hole_middle_bg);
	private final Drawable tail_bg = getResources().getDrawable(R.drawable.slider_hole_tail_bg);
	private final Drawable stick_bg = getResources().getDrawable(R.drawable.slider_stick_bg);

	/**
	 * Labelled buttons in index order, and the stick separators; both lists are kept so
	 * onSizeChanged can remove exactly the children it added.
	 */
	private List<Button> mButtons = new ArrayList<Button>();
	private List<Button> mSticks = new ArrayList<Button>();
	private LinearLayout mLayout;

	public interface ErSliderBarListener {
		public void onBtnClicked(ErSliderBar slider, String tag);
	}

	private Context mContext;
	private ErSliderBarListener mListener;

	public ErSliderBar(Context context) {
		this(context, null);
	}

	public ErSliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ersliderbar, this, true);
		mContext = context;
		mLayout = (LinearLayout)findViewById(R.id.ersliderbar);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs on every size change and replaces the previous buttons and sticks with a new set.
		// init must already have been called, or mStrings is null.
		for (Button b : mButtons) {
			mLayout.removeView(b);
		}
		for (Button b : mSticks) {
			mLayout.removeView(b);
		}
		mButtons.clear();
		mSticks.clear();
		refresh();
	}

	private void refresh() {
		// For n strings the row gets n labelled buttons and n-1 sticks, all with weight 2n-1.
		// Equal weights share the free space evenly. For example, n=3 gives head, stick, middle,
		// stick, tail, each with weight 5. With n=1 both the head and the tail show mStrings[0]
		// with id 0, and with n=0 reading mStrings[0] throws.
		int strLength = mStrings.length;

		LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams tailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.weight = strLength * 2 - 1;
		tailParams.weight = strLength * 2 - 1;
		Button btn =  new Button(mContext);
		btn.setText(mStrings[0]);
		// The id is the index into mStrings that onClick reads back.
		btn.setId(0);
		btn.setOnClickListener(this);
		btn.setBackgroundDrawable(head_bg);
        mLayout.addView(btn, itemParams);
        mButtons.add(btn);
        Button btn1 =  new Button(mContext);
        // Sticks get no id or click listener, so tapping one never reaches onClick.
        btn1.setBackgroundDrawable(stick_bg);
        mLayout.addView(btn1, tailParams);
        mSticks.add(btn1);
		for (int i = 1; i < strLength - 1; i++) {
			btn =  new Button(mContext);
			btn.setText(mStrings[i]);
			btn.setId(i);
			btn.setOnClickListener(this);
			btn.setBackgroundDrawable(middle_bg);
	        mLayout.addView(btn, itemParams);
	        mButtons.add(btn);
	        
	        btn1 =  new Button(mContext);
	        btn1.setBackgroundDrawable(stick_bg);
	        mLayout.addView(btn1, tailParams);
	        mSticks.add(btn1);
		}
		btn =  new Button(mContext);
		btn.setText(mStrings[strLength-1]);
		btn.setId(strLength-1);
		btn.setOnClickListener(this);
		btn.setBackgroundDrawable(tail_bg);
        mLayout.addView(btn, itemParams);
        mButtons.add(btn);
	}

	/**
	 * Only the array reference is stored; nothing is built until the next size change.
	 */
	public void init(String[] strings) {
		mStrings = strings;
	}

	public void setListener(ErSliderBarListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids run from 0 to n-1 from refresh, so the bound check passes for every labelled button.
		// setListener must have been called before the first click.
		if (id < mStrings.length)
		    mListener.onBtnClicked(this, mStrings[id]);
	}

}
