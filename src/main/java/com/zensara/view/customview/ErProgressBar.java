/*
 * Wraps a ProgressBar and the LinearLayout behind it, both inflated from er_progressbar into this
 * view and looked up by id on each access. The constructor that takes attributes applies them
 * through init and then presets both progress values, while the public setters move the two levels
 * later.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;

/**
 * Inflates er_progressbar and reads the custom attributes bg, first_progress_drawable, max and
 * padding, using no namespace. Both constructors inflate the layout. Only the constructor that
 * takes attributes reads them.
 */
public class ErProgressBar extends LinearLayout {

	private Context mContext;
	
	private static final String PROGRESS_FIRST  	= "first_progress_drawable";
	private static final String PROGRESS_MAX    	= "max";
	private static final String PROGRESS_BG     	= "bg";
	private static final String PROGRESS_PADDING	= "padding";
	
	public ErProgressBar(Context context) {
		super(context, null);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.er_progressbar, this, true);
	}

	public ErProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.er_progressbar, this, true);
		init(attrs);
		// Runs after init, so these presets apply on top of any max read from attributes; with the
		// default max of 100 they show 30% and 80%.
		getProgressBar().setProgress(30);
		getProgressBar().setSecondaryProgress(80);
	}
	
	private void init(AttributeSet attrs) {
		// With a null namespace, an absent attribute yields the default 0, and the check then
		// leaves the layout's own background in place.
		int resouceId = attrs.getAttributeResourceValue(null, PROGRESS_BG, 0);
		if (resouceId > 0) {
			getProgressBarBgLayout().setBackgroundResource(resouceId);
		}
		resouceId = attrs.getAttributeResourceValue(null, PROGRESS_FIRST, 0);
		if (resouceId > 0) {
			getProgressBar().setProgressDrawable(getResources().getDrawable(resouceId));
		}
		// Falls back to 100 when the attribute is absent.
		int max = attrs.getAttributeIntValue(null, PROGRESS_MAX, 100);
		getProgressBar().setMax(max);

		String padding = attrs.getAttributeValue(null, PROGRESS_PADDING);
		if (padding != null && padding.length() > 0) {
			// For example, "8dp" and "8dip" both become "8" and are converted from dp to pixels,
			// while "12px" becomes 12. Any other suffix leaves the padding unchanged. A
			// non-numeric prefix makes parseInt throw from the constructor.
			if (padding.endsWith("dp") || padding.endsWith("dip")) {
				int p = Integer.parseInt(padding.replaceAll("di?p", "")); //dp:dip
				p = UnitConverter.dip2px(mContext, p);
				setPadding(p);
			}
			else if (padding.endsWith("px")) {
				int p = Integer.parseInt(padding.replaceAll("px", ""));
				setPadding(p);
			}
		}
	}

	// 设置progress的进度
	public void setFirstProgress(int progress) {
		getProgressBar().setProgress(progress);
	}
	
    // 设置二级进度
	public void setSecondProgress(int progress) {
		getProgressBar().setSecondaryProgress(progress);
	}

	/**
	 * Pads the inner background layout on all four sides, not this view; this is an overload
	 * taking one value.
	 */
	private void setPadding(int padding) {
		LinearLayout bg = getProgressBarBgLayout();
		bg.setPadding(padding, padding, padding, padding);
	}
	
	private ProgressBar getProgressBar() {
		return (ProgressBar)findViewById(R.id.progressbar);
	}
	
	private LinearLayout getProgressBarBgLayout() {
		return (LinearLayout)findViewById(R.id.progressbar_bg);
	}

}
