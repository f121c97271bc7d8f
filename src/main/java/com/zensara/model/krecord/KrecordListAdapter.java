/*
 * Backs a list view with one book's krecord ids, loaded 300 at a time and turned into full records
 * only when a row is drawn. The constructor starts a background task that reads the book's pkid,
 * item count and first page of ids. The task's onPostExecute puts the loaded ids in place on the
 * UI thread and refreshes the list. loadMore appends further pages until the book's item count is
 * reached. mSelected marks one highlighted row, and getExtraData requests images for picture
 * questions in a visible range.
 */
package com.zensara.model.krecord;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.database.books.Book;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.KrecordIdInfoOfBook;
import com.zensara.model.books.BookModel;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.question.PictureQuestion;

/* Adapter for Krecord list view */
public class KrecordListAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private KrecordIdInfoOfBook mKrecordIdInfo = null;
	/**
	 * Filled by loadData on the worker thread and copied into mKrecordIdInfo only in
	 * onPostExecute, so the list methods read a finished result.
	 */
	private KrecordIdInfoOfBook mLoadedIdInfo = null;
	/**
	 * Rows fetched per query, both for the first load and for each loadMore call.
	 */
	private static final int mPageSize = 300;
	private String mBookId;
	private int mPkid;
	/**
	 * The book's item_count, the limit at which loadMore stops asking for pages.
	 */
	private int mTotalCount;
	/**
	 * Set in the task's constructor, before execute, so a reload asked for while a load runs
	 * starts no second task.
	 */
	private boolean mLoading;
	/**
	 * -1 means no row is selected.
	 */
	private int mSelected = -1;

	class loadDataTask extends AsyncTask<Void, Void, Integer> {		 
		loadDataTask() {
			mLoading = true;
		}
        @Override
        protected Integer doInBackground(Void... unused) {    			
        	loadData();
        	return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {  
        	mKrecordIdInfo = mLoadedIdInfo;
        	mLoading = false;
        	notifyDataSetChanged();
        }
	}
	
	public KrecordListAdapter(Context content, String bookid) {
		mContext = content;
		mBookId = bookid;
		new loadDataTask().execute();
	}
	
	public int pkid() {
		return mPkid;
	}
	
	/**
	 * Ignored while a load is running; that task's result is what gets shown.
	 */
	public void reload() {
		if (!mLoading)
			new loadDataTask().execute();
	}
	
	private void loadData() {
		Book book = BookModel.instance().bookById(mBookId);
		mPkid = book.pkid;
		mTotalCount = book.item_count;
		// Offset 0 with study method 0, giving the first page of up to 300 ids.
		mLoadedIdInfo = KrecordModel.instance().getKrecordIds(mBookId, 0, mPageSize, 0);
	}

	@Override
	public int getCount() {
		int nCount = 0;
		if (mKrecordIdInfo != null)
			nCount = mKrecordIdInfo.ids.size();
		
		return nCount;
	}

	@Override
	public Object getItem(int position) {
		// A list not yet loaded or an out-of-range position gives null; otherwise the record is
		// fetched on each call, using the book id stored with the ids.
		return mKrecordIdInfo != null && position >= 0 && position < mKrecordIdInfo.ids.size() ? 
				KrecordModel.instance().krecordById(mKrecordIdInfo.bookMongoId, mKrecordIdInfo.ids.get(position)) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Krecord krecord =(Krecord)getItem(position);
		KrecordListItem item;
		if (convertView != null && (convertView instanceof KrecordListItem)) {
			item = (KrecordListItem) convertView;
		} else {
			item = new KrecordListItem(mContext);
		}
		
		// Ordinal is 1-based, so position 0 is shown as number 1.
		krecord.ordinal = position + 1;
		item.setKrecord(mContext, krecord, mSelected == position);
		return item;
	}
	
	public void loadMore() {
		// Example: with 600 ids loaded and item_count 600 it returns at once; with 300 loaded the
		// next query starts at offset 300.
		if (getCount() >= mTotalCount) return;
	
		KrecordIdInfoOfBook theKrecordIdInfo = KrecordModel.instance().getKrecordIds(mBookId, getCount(), mPageSize, 0);
		if (theKrecordIdInfo != null) {
			mKrecordIdInfo.ids.addAll(theKrecordIdInfo.ids);
			notifyDataSetChanged();
		}	
	}
	
	public void setSelected(int sel) {
		mSelected = sel;
		// Invalidating rather than just notifying a change makes the rows rebuild, so the
		// highlight moves.
		notifyDataSetInvalidated();
	}
	
	public Krecord getSelectedItem() {
		return mSelected >= 0 && mSelected < getCount() ? (Krecord)getItem(mSelected) : null; 
	}
	
	/**
	 * Both bounds are inclusive, and clearWaiting runs before any image is requested for this
	 * range.
	 */
	public void getExtraData(int firstItem, int lastItem) {
		ImageFileDownloader.instance().clearWaiting();
		
		for(int i = firstItem; i <= lastItem; ++i) {
			Krecord krecord = KrecordModel.instance().krecordById(mKrecordIdInfo.bookMongoId, mKrecordIdInfo.ids.get(i));
			// type 1: picture question
			if (krecord.type == 1)
				PictureQuestion.getImageForListType(mContext, krecord);
		}
	}
};
