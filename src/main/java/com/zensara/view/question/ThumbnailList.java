/*
 * Shows a horizontal strip of thumbnail cells for a list of image sub-ids and reports taps to a
 * listener. init builds a centered panel holding a HorizontalListView backed by the inner adapter.
 * setImgList supplies the book id, record id and sub-ids, and switchTo or a tap moves the
 * highlighted cell. Each cell's small image path comes from PictureInfoParser, and when that file
 * is missing the adapter asks ImageTrimmer to build it from the full-size image.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.customview.HorizontalListView;

import java.util.List;

class ThumbnailList extends LinearLayout {
	private HorizontalListView mListView = null;
	private ThumbnailListAdapter mAdapter = null;
	private ThumbnailListPositionChangedListener mListener;
	/**
	 * Cell size in dp, turned into pixels when each cell is created in getView; being static,
	 * every instance shares it.
	 */
	private static int mColumnWidth = 64;
	private static int mColomnHeight = 52;
	
	interface ThumbnailListPositionChangedListener {
		void onPositionChanged(int newPosition);
	}
	
	public ThumbnailList(Context context) {
		super(context);
		init();
	}
	
	public void setImgList(String bookid, int krecordid, List<Integer> list) {
		mAdapter.setImgList(bookid, krecordid, list);
	}
	
	/**
	 * Skips the redraw when the page is already selected; otherwise setCurImage notifies the
	 * adapter so the highlight moves.
	 */
	public void switchTo(int page) {
		if (mAdapter.getCurImage() != page) {
			mAdapter.setCurImage(page);
		}
	}
	
	public void setPositionChangedListener(ThumbnailListPositionChangedListener listener) {
		mListener = listener;
	}
	
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs from the constructor, which the public methods depend on because they use mAdapter
	 * without a null check.
	 */
	private void init()
	{
		Context context = getContext();
		
		setGravity(Gravity.CENTER);
		
		LinearLayout listPanel = new LinearLayout(context);
		listPanel.setOrientation(HORIZONTAL);
		listPanel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addView(listPanel);
		
		mListView = new HorizontalListView(context, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mListView.setLayoutParams(lp);

		listPanel.addView(mListView);
		
		mAdapter = new ThumbnailListAdapter(context);
		mListView.setAdapter(mAdapter);
		
		setListener();
	}
	
	private void setListener() {
		mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap changes the selection only while a listener is set; with none, the
				// highlight stays where it was.
				if (mListener != null) {
					mAdapter.setCurImage(position);
					mListener.onPositionChanged(position);
				}
			}
		});
	}
	
	private class ThumbnailListAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private String mBookId;
		private int mMainId;
		private int mCurImagePos;
		private List<Integer> mImgSubIds;
		
		public ThumbnailListAdapter(Context context)
		{
			mContext = context;
		}

		/**
		 * Stores the caller's list itself rather than a copy and redraws, so later changes to that
		 * list appear on the next refresh.
		 */
		public void setImgList(String bookid, int krecordid, List<Integer> list) {
			mBookId = bookid;
			mMainId = krecordid;
			mImgSubIds = list;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so getView and getItem are not asked for rows before
			// setImgList has been called.
			return mImgSubIds != null ? mImgSubIds.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mImgSubIds != null ? mImgSubIds.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageCell cell = null;
			// A recycled view is reused as an ImageCell with its size already set; only new cells
			// get the layout params.
			if (convertView != null) {
				cell = (ImageCell)convertView;
			} else {
				cell = new ImageCell(mContext, true, R.drawable.smallimg_bg);
				AbsListView.LayoutParams lp =new AbsListView.LayoutParams(UnitConverter.dip2px(mContext, mColumnWidth), 
						UnitConverter.dip2px(mContext, mColomnHeight));
				cell.setLayoutParams(lp);
			}
			// Only the cell whose position equals mCurImagePos is highlighted; the field starts at
			// 0, so the first cell is highlighted until switchTo or a tap.
			cell.setSelected(position == mCurImagePos);
			
			int subId = ((Integer) getItem(position)).intValue();
			String smimgpath = PictureInfoParser.imgPathFromId(mBookId, mMainId, subId, false);
			cell.setImg(smimgpath, false);

			// generate small img resource
			if (!FileUtil.fileExist(smimgpath)) {
				String nmimgpath = PictureInfoParser.imgPathFromId(mBookId, mMainId, subId, true);
				if (FileUtil.fileExist(nmimgpath)) {
					int width = UnitConverter.dip2px(mContext, 60.0F);
					int height = UnitConverter.dip2px(mContext, 60.0F);
					ImageTrimmer.instance().trimImage(nmimgpath, smimgpath, width, height,
							mMainId, subId);
				}
			}
			return cell;
		}
		
		public void setCurImage(int page) {
			mCurImagePos = page;
			this.notifyDataSetChanged();
		}
		
		public int getCurImage()
		{
			return mCurImagePos;
		}
	}	
}
