/*
 * Gallery of images for one item of a book. An inner adapter keeps the book id, the main id and a
 * list of sub ids, and builds one ImageCell per sub id using a path from PictureInfoParser.
 * Selection changes and single taps go to one optional listener. imageAvailable rebinds all cells,
 * so images whose files arrive later get loaded.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zensara.util.device.UnitConverter;

import java.util.List;

/**
 * 显示图片列表的Gallery
 *
 */
class ErGallery extends Gallery {
	private ImageAdapter mAdapter;
	/**
	 * May be null; each callback checks it first.
	 */
	private ErGalleryPositionChangedListener mListener;

	public ErGallery(Context ctx) {
		super(ctx);
		setGravity(Gravity.CENTER_VERTICAL);
		mAdapter = new ImageAdapter(ctx);
		setAdapter(mAdapter);

		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				if (mListener != null) {
					mListener.onPositionChanged(pos);
				}
            }

			@Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
		});
	}

	public void setImgList(String bookID, int courseBizID, List<Integer> subIDs) {
		mAdapter.setImgList(bookID, courseBizID, subIDs);
	}
	
	public void setPositionChangedListener(ErGalleryPositionChangedListener l) {
		mListener = l;
	}
	
	public void switchTo(int pos) {
		// setSelection reports the new position through onItemSelected above.
		this.setSelection(pos);
	}
	
	@Override
    public boolean onSingleTapUp(MotionEvent e) {
		// The Gallery's own tap handling runs first, and its result is returned unchanged.
		boolean ret = super.onSingleTapUp(e);
		if (mListener != null) {
			mListener.onImgTapUp();
		}
		return ret;
    }
	
	public void imageAvailable(int subID) {
		// Rebinds every visible cell, so each reloads its image path.
		mAdapter.notifyDataSetChanged();
	}
	
	interface ErGalleryPositionChangedListener {
		public void onPositionChanged(int position);
		public void onImgTapUp();
	}

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private String mBookId;
		private int mMainId;
		private List<Integer> mImgSubIds;
		
		public ImageAdapter(Context c) {
			mContext = c;
		}
		
		public void setImgList(String bid, int mainID, List<Integer> subIDs) {
			this.mBookId = bid;
			this.mMainId = mainID;
			this.mImgSubIds = subIDs;
			notifyDataSetChanged();
		}

		@Override
        public int getCount() {
			// With no list set, the count is zero and the gallery stays empty.
			return mImgSubIds != null ? mImgSubIds.size() : 0;
        }

		@Override
        public Object getItem(int pos) {
			return mImgSubIds != null ? mImgSubIds.get(pos) : null;
        }

		@Override
        public long getItemId(int pos) {
	        return pos;
        }
		
		@Override
        public View getView(int pos, View convertView, ViewGroup parent) {
			ImageCell imgCell;
			if (convertView != null) {
				// Reuse is possible only because this adapter creates every cell as an ImageCell.
				imgCell = (ImageCell) convertView;
			} else {
				imgCell = new ImageCell(mContext, false, 0);
				// Converts 2 dp of padding to pixels for the screen density.
				int boarder = UnitConverter.dip2px(mContext, 2);
				imgCell.setPadding(boarder, boarder, boarder, boarder);
				Gallery.LayoutParams params = new Gallery.LayoutParams(
				        LayoutParams.FILL_PARENT,
				        LayoutParams.FILL_PARENT);
				imgCell.setLayoutParams(params);
			}

			// getView is called only for positions below getCount, so the list is set and unboxing
			// gets a value.
			int subID = (Integer) getItem(pos);
			String normalImagePath = PictureInfoParser.imgPathFromId(mBookId,
			        mMainId, subID, true);
			imgCell.setImg(normalImagePath, false);
			return imgCell;
        }
	}
}
