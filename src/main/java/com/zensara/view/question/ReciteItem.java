/*
 * Builds one numbered row of recitation text: a fixed-width, right-aligned index label beside the
 * content text. Prompt rows put the two labels side by side. The non-prompt row stacks the content
 * over a gray rule image stretched to its width. updateContent fills both labels, and showContent
 * hides or shows only the content.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;

class ReciteItem extends LinearLayout {
	
	private boolean mIsPrompt;
	private TextView mIndexPanel, mContentPanel;
	private ImageView mSubLine;
	
	public ReciteItem(Context context, boolean isPrompt) {
		super(context);
		mIsPrompt = isPrompt;
		
		setOrientation(LinearLayout.HORIZONTAL);
		mIndexPanel = new TextView(context);
		// The index column is a fixed 36 dip wide with an 8 dip gap, so indexes line up across
		// rows whatever their digit count.
		LinearLayout.LayoutParams par =  new LinearLayout.LayoutParams(UnitConverter.dip2px(context, 36), LayoutParams.WRAP_CONTENT);
		par.rightMargin = UnitConverter.dip2px(context, 8);
		mIndexPanel.setLayoutParams(par);
		mIndexPanel.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		mContentPanel = new TextView(context);
		if (mIsPrompt) {
			mIndexPanel.setTextAppearance(context, R.style.font_size_normal);
			mContentPanel.setTextAppearance(context, R.style.font_size_normal);
		}
		else {
			mIndexPanel.setTextAppearance(context, R.style.font_size_normal);
			mContentPanel.setTextAppearance(context, R.style.font_size_normal);
		}

		if (!mIsPrompt) {
			LinearLayout subLayout = new LinearLayout(context);
			subLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			subLayout.setOrientation(LinearLayout.VERTICAL);
			subLayout.addView(mContentPanel);
			mSubLine = new ImageView(context);
			mSubLine.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mSubLine.setImageResource(R.drawable.grayline);
			mSubLine.setScaleType(ImageView.ScaleType.FIT_XY);
			mSubLine.setPadding(0, 0, UnitConverter.dip2px(context, 8), 0);
			subLayout.addView(mSubLine);

			addView(mIndexPanel);
			addView(subLayout);
		}
		else {
			addView(mIndexPanel);
			addView(mContentPanel);
		}
	}
	
	public void updateContent(int index, String content) {
		// An index of 3 shows as "3.".
		mIndexPanel.setText(String.format("%d.", index));
		mContentPanel.setText(content);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the row's height and the underline in place while the text
	 * is hidden.
	 */
	public void showContent(boolean yesno) {
		if (yesno) 
			mContentPanel.setVisibility(View.VISIBLE);
		else 
			mContentPanel.setVisibility(View.INVISIBLE);
	}
}
