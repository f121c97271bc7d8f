/*
 * Draws a recitation text as a grid of equal-sized cells and lets the user uncover it piece by
 * piece. setPrompts splits the text into cells and sizes the grid from the widest and tallest
 * glyph, and onMeasure uses that size to count rows. onDraw paints each cell as its character or
 * as an empty box and records each cell's rectangle. Touches and showPrompts change each cell's
 * shown flag and redraw.
 */
package com.zensara.view.question;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zensara.util.device.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class RecitePrompter extends View {

	/**
	 * When false, touches go to the default View handling, and showPrompts(true) reveals every
	 * cell instead of the first-show hint.
	 */
	private boolean mOperable = true;
	private boolean mFirstShow = true;
    private Paint mPaint;
    
	class RecitePrompterCell {
		
		boolean isNewLine;
		boolean alwaysShow;
		char content;
		Rect mRc;
		boolean shown;
		
		public boolean isNewLineChar() {
			return content == '\n';
		}
		
		public boolean isAlwaysshownChar(char c) {
			// Latin-1, the General and Supplemental Punctuation blocks, CJK symbols and
			// punctuation, and half/full-width forms are never hidden, so these always draw as
			// text.
			if (c < 0x100 || (c >= 0x2000 && c <=0x206f) || (c >= 0x2e00 && c <= 0x2e7f) || (c >= 0x3000 && c <=0x303f) || (c >= 0xff00 && c <= 0xffef))	
				return true;
			else
				return false;
		}
		
		public RecitePrompterCell(char c) {
			content = c;
			isNewLine = isNewLineChar();
			alwaysShow = isAlwaysshownChar(c);
		}
	}

	private List<RecitePrompterCell> mCells;
	private Rect mCurMaxRect;

	public RecitePrompter(Context context) {
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		mPaint = new Paint();
		setClickable(false);
		mPaint.setTextSize(26);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xff0000ff);	
	}
	
	public void setOperable(boolean yesno) {
		mOperable = yesno;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			if (mCells != null) {
				int lineIndex = 0, posIndex = 0;
		        char arr[] = new char[1];
		        
		        int maxWidth = getWidth();
		        maxWidth -= getPaddingLeft() + getPaddingRight();
		        // Whole cells that fit across the padded width; a 300 px content width with 30 px
		        // cells gives 10 per line.
		        int cellPerLine = maxWidth / mCurMaxRect.width();
		        
		        for (RecitePrompterCell cell : mCells) {
		        	if (!cell.isNewLineChar()) {
		                arr[0] = cell.content;
		                
		                int curx = posIndex * mCurMaxRect.width();
		                int cury = lineIndex * mCurMaxRect.height();
		                
		                // The rectangle is kept from the first draw after setPrompts, which builds
		                // fresh cells, so later touches are tested against that layout.
		                if (cell.mRc == null) {
		                	cell.mRc = new Rect(curx, cury, curx + mCurMaxRect.width(), cury + mCurMaxRect.height());
		                }
		                if (!cell.alwaysShow && !cell.shown) {
		                	Rect rc = new Rect(curx+2, cury+2, curx + mCurMaxRect.width() - 4, cury + mCurMaxRect.height() - 4);
		                	canvas.drawRect(rc, mPaint);
		                }
		                else {
		                	canvas.drawText(arr, 0, 1, curx, cury + mCurMaxRect.height() - 4, mPaint);
		                }
		                
		                posIndex += 1;
		                if(posIndex >= cellPerLine) {
		                	lineIndex += 1;
		                	posIndex  = 0;
		                }
		        	}
		        	else {
		        		posIndex = 0;
		        		lineIndex += 1;
		        	}
		        }	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = heightForWidth(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	public void setPrompts(String prompts) {
		mFirstShow = true;				//reset first-show
		scanPrompts(prompts);
		requestLayout();
		invalidate();
	}
	
	private void scanPrompts(String prompts) {
		prompts = prompts.trim();
		if (mCells == null) {
			mCells = new ArrayList<RecitePrompterCell>();
		}
		else
			mCells.clear();
		
		mCurMaxRect = new Rect();
		int len = prompts.length();
		Rect rc = new Rect();
		
		char arr[] = new char[1];
		for (int i = 0 ; i <  len; ++i) {
			char c = prompts.charAt(i);
			if (c == '\r')						//ignore carriage return, so we needn't handle crlf
				continue;
			
			RecitePrompterCell cell = new RecitePrompterCell(c);
			mCells.add(cell);
			
			if (cell.isNewLineChar())
				continue;
			
			arr[0] = c;
			mPaint.getTextBounds(arr, 0, 1, rc);
			// Keeps the largest glyph width and the largest glyph height seen, each on its own.
			if (rc.width() > mCurMaxRect.width() ||
				rc.height() > mCurMaxRect.height()) {
				mCurMaxRect.left = 0;
				mCurMaxRect.top = 0;
				// Bounds are stored as size minus one from the origin, so a 20 px wide glyph makes
				// right 19 and width() 19.
				mCurMaxRect.bottom = Math.max(mCurMaxRect.bottom, rc.height() - 1);
				mCurMaxRect.right = Math.max(mCurMaxRect.right, rc.width() - 1);	
			}
		}
		
		// Six dip is added to each dimension as spacing; when no glyph is measured, the cell is
		// just this padding.
		mCurMaxRect.right += UnitConverter.dip2px(getContext(), 6);
		mCurMaxRect.bottom += UnitConverter.dip2px(getContext(), 6);
	}
	
	private int getLines(int maxWidth) {
		int retv = 0;
		
		maxWidth -= getPaddingLeft() + getPaddingRight();
		
		if (mCells != null && mCells.size() > 0) {
			retv = 1;
			// Rows are counted as onDraw lays them out: start at one, add one per newline and one
			// each time a row fills. With 10 cells per line and 25 characters, rows fill after the
			// 10th and 20th characters, giving 3.
			int lineChars = maxWidth / mCurMaxRect.width();
			int posIndex = 0;
			
			for (RecitePrompterCell cell : mCells) {
				if (cell.isNewLineChar()) {
					retv += 1;	//we always in a new line while we meet a newline...
					continue;
				}
				
				posIndex += 1;
				if (posIndex == lineChars) {
					retv += 1;
					posIndex = 0;
				}
			}
		}
		
		return retv;
	}
	
	private int heightForWidth(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Only when the parent leaves the height open is it computed as rows times cell height
		// plus vertical padding; otherwise the offered size is used as is.
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			int lines = getLines(width);
			height = mCurMaxRect.height() * lines + getPaddingBottom() + getPaddingTop();
		}
		else
			height = MeasureSpec.getSize(heightMeasureSpec);
		return height;
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;
		int widthMode = MeasureSpec.getMode(measureSpec);
		int widthSize = MeasureSpec.getSize(measureSpec);

		// Every mode, UNSPECIFIED included, takes the offered width.
		switch (widthMode) {
			default:
			case MeasureSpec.UNSPECIFIED:
			case MeasureSpec.EXACTLY:
			case MeasureSpec.AT_MOST:
				result = widthSize;
				break;
		}
		
		return result;
	}
	
	@Override
    public boolean onTouchEvent (MotionEvent event){
		boolean retv;
		if (mOperable) {
			// The first touch, of any action, only gives the first-show hint and does no hit test.
			if (mFirstShow) {
				firstShowCell();
			}
			else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {				
					int x = (int)event.getX();
					int y = (int)event.getY();
					
					int i = 0;
					// Finds the index of the first cell whose drawn rectangle holds the point; i
					// equals the size when none does.
					for (RecitePrompterCell cell : mCells) {
						if (cell.mRc != null && cell.mRc.contains(x , y))
							break;
						i += 1;
					}
					
					if (i < mCells.size()) {
						// Reveals every cell up to and including the touched one, so touching the
						// fifth cell uncovers the first five.
						for (int cnt = 0; cnt <= i; ++cnt) {
							mCells.get(cnt).shown = true;
						}
						invalidate();
					}
				}
			}
			retv = true;
		}
		else
			retv = super.onTouchEvent(event);
		
		return retv;
    }  
	
	public void showPrompts(boolean yesno) {
		if (!yesno) {	//return to not show status
			for (RecitePrompterCell cell : mCells) {
				// Newline and always-shown cells are left as they are; only hidable cells are
				// covered again.
				if (!cell.isNewLine && !cell.alwaysShow) {
					cell.shown = false;
				}
			}
			invalidate();
		}
		else {
			// While still operable, the first reveal after setPrompts shows only the hint, not the
			// full text.
			if (mFirstShow && mOperable)
				firstShowCell();
			else {
				for (RecitePrompterCell cell : mCells) {
					if (!cell.isNewLine && !cell.alwaysShow) {
						cell.shown = true;
					}
				}				
				invalidate();
			}
		}
	}
	
	private void firstShowCell() {
		if (mCells != null) {
			// Cleared only when cells exist, so a call before setPrompts leaves the hint pending.
			mFirstShow = false;
			for (RecitePrompterCell cell : mCells) {
				if (!cell.isNewLine && !cell.alwaysShow) {
					cell.shown = true;
					break;
				}
			}
			int cnt = mCells.size();
			for (int i = cnt - 1 ; i >= 0; --i) {
				RecitePrompterCell cell = mCells.get(i);
				if (!cell.isNewLine && !cell.alwaysShow) {
					cell.shown = true;
					break;
				}
			}
			invalidate();
		}
	}	
}
