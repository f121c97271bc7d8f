package com.zensara.view.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's views out side by side and scrolls them horizontally (drag and
 * fling). A tap on a cell goes to the item-click listener. Every item has its own child view, so
 * it suits short lists such as a record's picture thumbnails.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Set by the observer and consumed in onMeasure, so children are rebuilt on the next measure
	 * only.
	 */
	private boolean mDataChanged = false;
	/**
	 * Computed in onLayout; it is 0 before the first layout, so earlier scrolls clamp to 0.
	 */
	private int mMaxScrollX = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stopping the scroller lets a touch halt a fling; returning true keeps the rest
				// of the gesture coming.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// This keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is positive when the finger moves left, which moves the content
				// forward.
				scrollTo(clampScrollX(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because scroll x grows opposite to the finger; the fling is
				// bounded to 0..mMaxScrollX.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding the scroll turns the tap into content coordinates: a tap at 50 with
				// scroll 200 hits the child spanning 200 to 300.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index equals the adapter position because fillChildren keeps
						// one child per item, in order.
						return performItemClick(child, i, mAdapter.getItemId(i));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// All children are dropped so the new adapter never receives the old adapter's views as
		// convertView.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	/**
	 * No item is kept selected; the adapter draws its own highlight.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the item at position to the left edge, as far as the list allows.
	 */
	@Override
	public void setSelection(int position) {
		// Children exist only after a measure, so before the first measure this does nothing.
		if (position >= 0 && position < getChildCount()) {
			scrollTo(clampScrollX(getChildAt(position).getLeft() - getPaddingLeft()), 0);
		}
	}

	/**
	 * Asks the adapter for every item again, handing each the view it had before so the adapter
	 * can reuse it.
	 */
	private void fillChildren() {
		mDataChanged = false;
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// The child at the same position is offered as convertView; a different view replaces
			// it at that index.
			View old = i < getChildCount() ? getChildAt(i) : null;
			View child = mAdapter.getView(i, old, this);
			if (child != old) {
				if (old != null) {
					removeViewsInLayout(i, 1);
				}
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, i, lp != null ? lp : generateDefaultLayoutParams(), true);
			}
		}
		// Children past the new item count are removed when the list shrinks.
		if (getChildCount() > count) {
			removeViewsInLayout(count, getChildCount() - count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Only an exact width (>= 0) is enforced; MATCH_PARENT and WRAP_CONTENT are negative,
			// so those cells take their natural width.
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// Height follows the parent's spec less the vertical padding.
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
					getPaddingTop() + getPaddingBottom(), lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Wrap-content (or a bounded match-parent) takes only the width the items need.
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For cells totalling 900 px, 10 px padding on each side and a 400 px view: 910 + 10 - 400
		// gives 520.
		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamp so a shrunken list or a wider view does not leave the content scrolled past its
		// end.
		scrollTo(clampScrollX(getScrollX()), 0);
	}

	private int clampScrollX(int x) {
		return Math.max(0, Math.min(x, mMaxScrollX));
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the fling position and asks for another until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clampScrollX(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the detector; its result decides whether the rest of the
		// gesture arrives.
		return mGesture.onTouchEvent(event);
	}
}
