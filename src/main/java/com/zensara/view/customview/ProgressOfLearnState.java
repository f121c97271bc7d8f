/*
 * Draws a horizontal bar with a border, a background fill, a segment for the small value measured
 * from the left, and a second colour for the part of the large value beyond it. setProgressValue
 * stores the three values and triggers a redraw. All geometry is offset 10 pixels from the view's
 * top-left corner.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zensara.easyrote.R;

public class ProgressOfLearnState extends View {

	private int m_total = 100;
	private int m_large = 0;
	private int m_small = 0;
	private int m_progressWidth;
	private int m_progressHeight;
	private int m_borderColor;
	private int m_backgroundColor;
	private int m_largeColor;
	private int m_smallColor;
	private Paint mPaint;
	private int m_borderWidth = 0;

	/**
	 * Built from code, every colour, the height and the border width stay 0, so nothing visible is
	 * drawn.
	 */
	public ProgressOfLearnState(Context context) {
		super(context);
	}

	public ProgressOfLearnState(Context context, AttributeSet Attrs) {
		super(context, Attrs);
		// Attributes are read by position in the styleable. The defaults are width 0 (fit to
		// parent), height 10, red border, white background, blue large, yellow small and a 1px
		// border.
		TypedArray typedArray = context.obtainStyledAttributes(Attrs, R.styleable.ProgressOfLearnState);// 获得XML中设置的参数值
		m_progressWidth = typedArray.getInteger(0,0);
		m_progressHeight = typedArray.getInteger(1,10);
		m_borderColor = typedArray.getColor(2,0xffff0000);
		m_backgroundColor = typedArray.getColor(3,0xffffffff);
		m_largeColor = typedArray.getColor(4,0xff0000ff);
		m_smallColor = typedArray.getColor(5,0xffffff00);
		m_borderWidth = typedArray.getInteger(6, 1);
		typedArray.recycle();
	}

	//设置显示值
	public void setProgressValue(int total, int posSmall, int posLarge) {
		// total must not be 0, because onDraw divides by it.
		m_total = total;
		m_large = posLarge;
		m_small = posSmall;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		View parentView = (View)this.getParent();	
		
		// without a configured width, fit the bar to the parent
		if(m_progressWidth == 0)
		{
			// The parent width minus 14 is cached, because m_progressWidth is nonzero afterwards.
			// While the parent reports width 0 the bar has no width and this retries on the next
			// draw.
			int nWidth = parentView.getWidth();
			if(nWidth > 0)
				m_progressWidth = nWidth-14;
		}
			
		super.onDraw(canvas);
		
		mPaint = new Paint();
		mPaint.setColor(m_borderColor);
		mPaint.setStyle(Paint.Style.STROKE);
		
		int ExpandValue = 1000;
		
		// border
		canvas.drawRect(new Rect(10-m_borderWidth-1, 10-m_borderWidth-1,
				m_progressWidth+10+m_borderWidth, m_progressHeight+10+m_borderWidth), mPaint);
		
		mPaint.setColor(m_backgroundColor);
		mPaint.setStyle(Paint.Style.FILL);
		// background inside the border
		canvas.drawRect(new Rect(10-m_borderWidth-1+1, 10-m_borderWidth-1+1,
			m_progressWidth+10+m_borderWidth, m_progressHeight+10+m_borderWidth), mPaint);
	
		// Multiplying and dividing by 1000 cancel out, leaving width*small/total with integer
		// division. For example, width 200, small 30 and total 100 give 60px. The product
		// 1000*width*value must stay within int range.
		int nPosSmallValue = (ExpandValue*m_progressWidth * m_small/m_total)/ExpandValue;
		mPaint.setColor(m_smallColor);
		// bar for the small value
		canvas.drawRect(new Rect(10, 10, nPosSmallValue+10,
				m_progressHeight+10), mPaint);

		int nPosLargeValue = (ExpandValue*m_progressWidth * m_large/m_total)/ExpandValue;
		// bar for the part of the large value beyond the small value
		if(nPosLargeValue > nPosSmallValue)
		{
			mPaint.setColor(m_largeColor);
			canvas.drawRect(new Rect(nPosSmallValue+10+1, 10, nPosLargeValue+10,
					m_progressHeight+10), mPaint);
		}
	}
}
