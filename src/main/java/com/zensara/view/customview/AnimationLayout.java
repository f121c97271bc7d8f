/*
 * Moves a tool bar between the four edges of an activity's screen in response to flings on the
 * bar, and fits a content area into the remaining space. Touches on the horizontal or vertical bar
 * feed a GestureDetector, and onFling picks a new mLayoutMode from the swipe direction and the
 * current mode. A move along the same axis runs TranslateAnimations and lays out again when they
 * end; a switch to the other bar lays out at once. layoutLearnArea applies the mode through
 * RelativeLayout rules and margins and saves it through Pref. resetTranslate should run once the
 * main layout has a size, because the animation distances come from that size.
 */
package com.zensara.view.customview;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.device.UnitConverter;

public class AnimationLayout implements View.OnTouchListener,
		Animation.AnimationListener, GestureDetector.OnGestureListener{
	private LinearLayout mMarkLayout;
	private LinearLayout mLearnArea;

	private LinearLayout mToolHLayout;
	private RelativeLayout mllmain;
	private LinearLayout mToolVLayout;

	public static final int POSITION_BOTTOM = 0;
	public static final int POSITION_LEFT = 1;
	public static final int POSITION_TOP = 2;
	public static final int POSITION_RIGHT = 3;
	/**
	 * Read by layoutLearnArea: 0 puts the horizontal bar at the parent's top, 1 the vertical bar
	 * at the right, 2 the horizontal bar at the bottom, and 3 or any other value the vertical bar
	 * at the left.
	 */
	public int mLayoutMode;

	private GestureDetector mGestureDetector;
	/**
	 * Minimum fling distance in pixels and speed in pixels per second, checked on each axis by
	 * onFling.
	 */
	public static final int FLING_MIN_DISTANCE = 30;
	public static final int FLING_MIN_VELOCITY = 100;

	private Activity mRoot;
	/**
	 * The act* animations carry a bar nearly across the parent and have the listener that triggers
	 * relayout; the mid* ones shift the learn area by one bar's size.
	 */
	Animation actFromRight;
	Animation actFromLeft;
	Animation actFromBottom;
	Animation actFromTop;

	Animation midFromLeft;
	Animation midFromRight;
	Animation midFromTop;
	Animation midFromBottom;
	
	/**
	 * Bar size as a fraction of the main layout plus a small pad; 0 until resetTranslate runs.
	 */
	private float mRatioW;
	private float mRatioH;
	/**
	 * The learn area's child index, recorded once so that re-adding it keeps its stacking place
	 * among siblings.
	 */
	private int mllAnimationPos = 0;
	boolean bHor = true;
	boolean bVer = true;
	public AnimationLayout(Activity activity) {
		mRoot = activity;
		// Setup errors are logged and not rethrown, so the object exists even if setup stopped
		// partway.
		try {
			initViews();
		} catch (Exception e) {
			Log.e("Error init learn", e.toString());
		}
	}

	private void initViews() {
		mllmain = (RelativeLayout) mRoot.findViewById(R.id.mainbg_layout);		
		mMarkLayout = (LinearLayout)mRoot.findViewById(R.id.markLayout);
		mGestureDetector = new GestureDetector(this);
		mToolHLayout = (LinearLayout) mRoot
				.findViewById(R.id.ToolButtonsHLayout);

		mToolVLayout = (LinearLayout) mRoot
				.findViewById(R.id.ToolButtonsVLayout);
		// Puts the bars above the learn area in drawing order.
		mToolHLayout.bringToFront();
		mToolVLayout.bringToFront();
		mToolHLayout.setOnTouchListener(this);
		// onTouch returns false for the down event, so the bar consumes that event itself as a
		// long-clickable view. This lets the move and up events reach the gesture detector.
		mToolHLayout.setLongClickable(true);
		mToolVLayout.setOnTouchListener(this);
		mToolVLayout.setLongClickable(true);

		mLearnArea = (LinearLayout) mRoot.findViewById(R.id.learnArea);
        mllAnimationPos= mllmain.indexOfChild(mLearnArea);
        
        mToolVLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mToolHLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// The ratios are still 0 here, so these first animations travel the full parent size until
		// resetTranslate rebuilds them.
		initAnimation();
	}

	public void resetTranslate() {
		int  ha = mToolHLayout.getHeight();		
		int  wa = mToolVLayout.getWidth();
		
		int wr = mllmain.getWidth();
		int	hr = mllmain.getHeight();
		
		// A bar that is not measured yet (size 0) falls back to 62 dp or 50 dp converted to
		// pixels.
		if (ha==0) {
			ha = UnitConverter.dip2px(mRoot, 62);
		}
		if (wa==0) {
			wa = UnitConverter.dip2px(mRoot, 50);
		}
		// Example: a 124 px bar in a 1240 px parent gives 0.1 + 0.014 = 0.114, so actFromTop
		// travels 0.886 of the height.
		mRatioH =(float)ha/hr+0.014f;
		mRatioW =(float)wa/wr+0.02f;
		// TranslateAnimation fixes its distances when built, so new ratios need new animations.
		initAnimation();
	}
	
	private void initAnimation() {
		// Distances are fractions of the parent size; this moves a bar at the left edge until its
		// right side meets the parent's right edge.
		actFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1-mRatioW, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);	
		actFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, mRatioW-1,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		actFromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1-mRatioH);
		actFromBottom  = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, mRatioH-1);
		
		midFromLeft= new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, mRatioW,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		midFromRight= new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -mRatioW, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		midFromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, mRatioH);
		midFromBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -mRatioH); 
		
		// Bar and learn area share a 500 ms duration so they arrive together.
		actFromLeft.setDuration(500);
		actFromRight.setDuration(500);
		actFromBottom.setDuration(500);
		actFromTop.setDuration(500);
		
		midFromLeft.setDuration(500);
		midFromRight.setDuration(500);
		midFromBottom.setDuration(500);
		midFromTop.setDuration(500);

		// Only the bar animations report their end, so onAnimationEnd runs once per animated move.
		actFromRight.setAnimationListener(this);
		actFromLeft.setAnimationListener(this);		
		actFromTop.setAnimationListener(this);
		actFromBottom.setAnimationListener(this);
	}

	/**
	 * Every callback except onFling does nothing and reports the event as not handled.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {	
		boolean bHor;
		boolean bLeft;
		boolean bVer;
		boolean bUp;
		float xVlocity;
		float yVlocity;
		float   x1 = e1.getX();
        float   x2 = e2.getX();
		float   y1 = e1.getY();
		float   y2 = e2.getY();
		// Start minus end: positive dX means the finger moved left, and positive dY means it moved
		// up.
		float	dX = x1-x2;
		float	dY = y1-y2;
	
		// The axis with the larger movement wins, and a tie sets neither. These locals hide the
		// fields of the same names.
		bHor  = (Math.abs(dX) > Math.abs(dY)) ? true:false;
		bLeft = (dX > 0) ? true:false;
		xVlocity = dX >0?velocityX:-velocityX;
		bVer = (Math.abs(dY) > Math.abs(dX))? true:false;
		
		bUp = (dY > 0) ? true:false;
		yVlocity = dY>0? velocityY:-velocityY;
	
		// The mark layout is hidden on every fling, even one that changes no mode.
		mMarkLayout.setVisibility(View.GONE);
		// The horizontal test runs first, so a fling passing both thresholds is treated as
		// horizontal. Example: dX = -80 and speed 500 with the vertical bar at the left (mode 3)
		// runs leftToRightAnimal and ends in mode 1.
		if (Math.abs(dX) > FLING_MIN_DISTANCE
				&& Math.abs(xVlocity) > FLING_MIN_VELOCITY) {
				if (mToolVLayout.isShown()) {
					if (dX>0) //currently, VLayout is in right
					{
						// With the vertical bar at the right (mode 1), a leftward swipe slides it
						// to the left. If the motion was mostly vertical, the horizontal bar
						// replaces it without animation instead.
						if (mLayoutMode == POSITION_LEFT) {
							if (!bVer)
							rightToLeftAnimal();
							else if (bUp)
							bottomToTopLayout();
							else
							topToBottomLayout();
						}
					} else {
						if (mLayoutMode == POSITION_RIGHT) {
							if (!bVer)
							leftToRightAnimal();
							else if (bUp)
							bottomToTopLayout();
							else
							topToBottomLayout();
						}
					}
				} else if (mToolHLayout.isShown()) {
					// From the horizontal bar, a horizontal swipe switches at once to the vertical
					// bar on the side the finger moved toward.
					if (dX>0)
					{
						rightToLeftLayout();
					} else {
						leftToRightLayout();
					} 
				}
		} else if (Math.abs(dY) > FLING_MIN_DISTANCE
				&& Math.abs(yVlocity) > FLING_MIN_VELOCITY) {
			if (mToolHLayout.isShown()) {
				if (dY>0)
				{
					// With the horizontal bar at the bottom (mode 2), an upward swipe slides it to
					// the top; a mostly horizontal motion switches to the vertical bar.
					if (mLayoutMode == POSITION_TOP) {
						if (!bHor)
						bottomToTopAnimal();
						else if (bLeft)
						rightToLeftLayout();
						else
						leftToRightLayout();
					}
				} else {
					if (mLayoutMode == POSITION_BOTTOM) {
						if (!bHor)
						topToBottomAnimal();
						else if (bLeft)
						rightToLeftLayout();
						else
						leftToRightLayout();
					}
				}
			} else if (mToolVLayout.isShown())
			{
				if (dY>0) {
					bottomToTopLayout();
				} else {
					topToBottomLayout();
				}
			}
		}

		// The result of the gesture detector is passed back from onTouch, so this makes the fling
		// count as unhandled.
		return false;
	}

	private void topToBottomAnimal() { //start animation
		// The mode is set before the animation starts, so layoutLearnArea in onAnimationEnd places
		// the bar at its destination; here the bar goes from the top to the bottom.
		mLayoutMode = POSITION_TOP;
		mToolHLayout.startAnimation(actFromTop);
		mLearnArea.startAnimation(midFromBottom);
	}

	private void bottomToTopAnimal() {
		mLayoutMode = POSITION_BOTTOM;
		mToolHLayout.startAnimation(actFromBottom);
		mLearnArea.startAnimation(midFromTop);
	}

	private void leftToRightAnimal() {
		mLayoutMode = POSITION_LEFT;
		mToolVLayout.startAnimation(actFromLeft);
		mLearnArea.startAnimation(midFromRight);
	}

	private void rightToLeftAnimal() {
		mLayoutMode = POSITION_RIGHT;
		mToolVLayout.startAnimation(actFromRight);
		mLearnArea.startAnimation(midFromLeft);		
	}

	private void topToBottomLayout() {
		// The *Layout variants change the mode and lay out at once with no animation.
		mLayoutMode = POSITION_TOP;
		layoutLearnArea();
	}

	private void bottomToTopLayout() {
		mLayoutMode = POSITION_BOTTOM;
		layoutLearnArea();
	}

	private void leftToRightLayout() {
		mLayoutMode = POSITION_LEFT;
		layoutLearnArea();
	}

	private void rightToLeftLayout() {
		mLayoutMode = POSITION_RIGHT;
		layoutLearnArea();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A TranslateAnimation moves only the drawing, not the layout, so the animation is cleared
		// and the real positions are set by the relayout.
		mToolVLayout.clearAnimation();
		mToolHLayout.clearAnimation();
		mLearnArea.clearAnimation();
		layoutLearnArea();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	public void layoutLearnArea() {
		{
			// The learn area is taken out and re-added with new params at its recorded index each
			// time.
			mllmain.removeView(mLearnArea);
			if (mLayoutMode == AnimationLayout.POSITION_BOTTOM) {
				// Mode 0: horizontal bar at the top, learn area below it, vertical bar hidden.
				LinearLayout mToolVLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsVLayout);
				mToolVLayout.setVisibility(View.GONE);
				
				LinearLayout mToolHLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsHLayout);
				mToolHLayout.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) mToolHLayout
						.getLayoutParams();
				lpp =updateToolbarMargin(lpp,mLayoutMode);
				// A verb set to 0 clears that rule. A bar's params persist across modes, so a rule
				// left by an earlier mode has to be removed.
				lpp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				lpp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);

				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mToolVLayout
						.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				        ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);				
				lp3=updateMargin(lp3,mLayoutMode);	
				
				lp3.addRule(RelativeLayout.LEFT_OF, 0);				
				lp3.addRule(RelativeLayout.BELOW, R.id.ToolButtonsHLayout);				
				mLearnArea.setLayoutParams(lp3);
									

				mllmain.addView(mLearnArea, mllAnimationPos);
				

			} else if (mLayoutMode == AnimationLayout.POSITION_LEFT) {
				// Mode 1: vertical bar at the right, learn area to its left, horizontal bar
				// hidden.
				LinearLayout mToolVLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsVLayout);
				mToolVLayout.setVisibility(View.VISIBLE);
				
				LinearLayout mToolHLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsHLayout);
				mToolHLayout.setVisibility(View.GONE);

				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) mToolHLayout
						.getLayoutParams();					
				lpp =updateToolbarMargin(lpp,mLayoutMode);
				lpp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

				
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mToolVLayout
						.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);

				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				        ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);	
				
				lp3=updateMargin(lp3,mLayoutMode);	
				lp3.addRule(RelativeLayout.ABOVE, 0);
				lp3.addRule(RelativeLayout.BELOW, 0);				
				lp3.addRule(RelativeLayout.LEFT_OF, R.id.ToolButtonsVLayout);

				mLearnArea.setLayoutParams(lp3);
				mllmain.addView(mLearnArea, mllAnimationPos);
				
			} else if (mLayoutMode == AnimationLayout.POSITION_TOP) {
				// Mode 2: horizontal bar at the bottom, learn area above it.
				LinearLayout mToolVLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsVLayout);
				mToolVLayout.setVisibility(View.GONE);
				
				LinearLayout mToolHLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsHLayout);
				mToolHLayout.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) mToolHLayout
						.getLayoutParams();
				 lpp =updateToolbarMargin(lpp,mLayoutMode);
				lpp.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
				lpp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
				
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mToolVLayout
						.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				        ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);				
				lp3=updateMargin(lp3,mLayoutMode);	
				lp3.addRule(RelativeLayout.RIGHT_OF, 0);
				
				lp3.addRule(RelativeLayout.ABOVE, R.id.ToolButtonsHLayout);
				mLearnArea.setLayoutParams(lp3);
				
				mllmain.addView(mLearnArea, mllAnimationPos);
				
			} else {
				// Any other mode: vertical bar at the left, learn area to its right.
				LinearLayout mToolVLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsVLayout);
				mToolVLayout.setVisibility(View.VISIBLE);
				
				LinearLayout mToolHLayout = (LinearLayout) mRoot
						.findViewById(R.id.ToolButtonsHLayout);
				mToolHLayout.setVisibility(View.GONE);

				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) mToolHLayout
						.getLayoutParams();
				lpp =updateToolbarMargin(lpp,mLayoutMode);				
				lpp.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
				
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mToolVLayout
						.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				        ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);				
				lp3=updateMargin(lp3,mLayoutMode);	
				lp3.addRule(RelativeLayout.BELOW, 0);
				
				lp3.addRule(RelativeLayout.ABOVE, 0);
				lp3.addRule(RelativeLayout.RIGHT_OF, R.id.ToolButtonsVLayout);
				
				mLearnArea.setLayoutParams(lp3);
				
				mllmain.addView(mLearnArea, mllAnimationPos);
			}
			
			// Saved after every relayout, whether it was animated or immediate.
			Pref.instance().setLearnLayoutMode(mLayoutMode);
		}
	}
	
	/**
	 * Sets pixel margins on the passed params and returns the same object. The side facing the bar
	 * gets 3 and the others mostly 1; in mode 1 the left side gets 2.
	 */
	private RelativeLayout.LayoutParams  updateMargin(RelativeLayout.LayoutParams _para,int layoutMode){
		RelativeLayout.LayoutParams para =_para;
		if (layoutMode==0){
			para.topMargin=3;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=1;
		}
		else if (layoutMode==1){
			para.topMargin=1;
			para.rightMargin=3;
			para.bottomMargin=1;
			para.leftMargin=2;
		}
		else if (layoutMode==2){
			para.topMargin=1;
			para.rightMargin=1;
			para.bottomMargin=3;
			para.leftMargin=1;
		}
		else
		{
			para.topMargin=1;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=3;
		}
		return para;
	}
	/**
	 * Sets bar margins on the passed params and returns them: mode 0 has a top margin of 0, mode 1
	 * a left margin of 2, and every other margin is 1.
	 */
	private RelativeLayout.LayoutParams 	updateToolbarMargin(RelativeLayout.LayoutParams _para,int layoutMode){
		RelativeLayout.LayoutParams para =_para;
		if (layoutMode==0){
			para.topMargin=0;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=1;
		}
		else if (layoutMode==1){
			para.topMargin=1;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=2;
		}
		else if (layoutMode==2){
			para.topMargin=1;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=1;
		}
		else
		{
			para.topMargin=1;
			para.rightMargin=1;
			para.bottomMargin=1;
			para.leftMargin=1;
		}
		return para;
	}

}
