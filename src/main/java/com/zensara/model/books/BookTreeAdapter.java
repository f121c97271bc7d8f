/*
 * Feeds an expandable list with one group per Kbase returned for the filter and, under each group,
 * the books read from the database for that Kbase. Loading runs in a background AsyncTask. load
 * and checkUpdate fill every group at once, while setLoadingMore(true) followed by loadChildMore
 * appends one page to the group in mGroupPos, starting after the books that group already holds.
 * The task and the adapter share mLoading, mLoadingMore and mGroupPos, and the listener is called
 * after each load finishes. clearBookItems releases the row views the adapter created and drops
 * its context.
 */
package com.zensara.model.books;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.zensara.database.Database;
import com.zensara.database.books.BookBase;
import com.zensara.database.kbase.Kbase;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.user.UserModel;
import com.zensara.view.booklist.BookListBookItem;
import com.zensara.view.booklist.BookListKbaseItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BookTreeAdapter extends BaseExpandableListAdapter {
	private List<Kbase> mKbases;
	private List<List<BookBase>> mBooks;
	
	private Context mContext;
	/**
	 * Used as the query limit; filter 0 sets it to -1, the same limit the auto-show path passes
	 * for a full list, and loadChildMore does nothing while it is negative.
	 */
	private int mPageSize = 25;
	private int mFilter = 0;
	/**
	 * Compared only with the child position in getChildView, and reset to -1 only by checkUpdate.
	 */
	private int mSelectedItem = -1;
	public  boolean mAutoShowSelected = false;
	
	private boolean mLoading = false;
	private boolean mLoadingMore = false;
	
	public  int     mChildPos = 0;
	public  int		mGroupPos = 0;
	public  List<Integer> mGroupPosList;
	
	/**
	 * Holds every row view created here (recycled views are not added again) so that
	 * clearBookItems can release them.
	 */
	private List<BookListBookItem> mBookItems = new ArrayList<BookListBookItem>();
	
	private SelectedItemListener mListener;
	public interface SelectedItemListener {
        void onSelectedItem();
    }
	
	public void setSelectedItemListener(SelectedItemListener listener) {
		mListener = listener;
	}
    
    public BookTreeAdapter(Context c, int filter) {
    	mContext = c;
    	mFilter  = filter;
    	
    	// Clears any earlier favourite operation, so checkUpdate reloads only after one happens
    	// once this adapter exists.
    	if ( mFilter == 1 )
    		BookModel.instance().resetFavOperation();
    	
    	if ( mFilter == 0 )
    		mPageSize = -1;  // load all books
    	
    	mGroupPosList = new ArrayList<Integer>();
    	mBooks = new ArrayList<List<BookBase>>();
    	mKbases = KbaseModel.instance().getKbasesByFilter(filter);
	}
    
    @Override
	public Object getChild(int groupPosition, int childPosition) {
    	// mBooks stays empty until the first task finishes, so rows asked for before then get
    	// null, which getChildView skips.
    	if ( mBooks != null && mBooks.size() > groupPosition ) {
    		List<BookBase> ls = mBooks.get(groupPosition);
    		if ( ls != null && ls.size() > childPosition )
    			return ls.get(childPosition);
    	}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if ( mBooks != null && mBooks.size() > groupPosition ) {
    		List<BookBase> ls = mBooks.get(groupPosition);
    		if ( ls != null ) {
    			return ls.size();
    		}
		}
		
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mKbases.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mKbases.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		BookListBookItem view;
		if ( convertView != null ) {
			view = (BookListBookItem)convertView;
		} else {
			BookListBookItem item = new BookListBookItem(mContext);
			mBookItems.add(item);
			view = item;
		}
		
		// Encodes group and child in one id, e.g. group 2, child 5 gives 3*10000+5 = 30005.
		view.setId((groupPosition+1)*10000 + childPosition);
		BookBase theBook = (BookBase)this.getChild(groupPosition, childPosition);
		if ( theBook != null )
			view.updateContentByBook(theBook, mFilter);
		
		if ( mSelectedItem == childPosition)
			view.setBackgroundResource(R.color.list_selected_bgcolor);
		else
			view.setBackgroundResource(0);
		
		// Marks the row whose book id matches the user's current book; the flag is set both ways
		// because the view may be recycled.
		String curBookId = UserModel.instance().currentBookId();
		if ( theBook != null && theBook.mongoId.equals(curBookId) )
			view.setCurrentBook(true);
		else
			view.setCurrentBook(false);
		
		return view;
	}
	
	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		BookListKbaseItem view;
		if ( convertView != null ) {
			view = (BookListKbaseItem)convertView;
		} else {
			view = new BookListKbaseItem(mContext);
		}
		
		Kbase kbase = (Kbase)this.getGroup(groupPosition);
		view.setId(groupPosition);
		view.setImageExpand(isExpanded);
		view.setKbaseName(kbase.name);
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void checkUpdate() {
		// Reloads only for filter 1 after a favourite operation. mBooks must be emptied first
		// because onPostExecute appends to it rather than replacing it.
		if( mFilter == 1 && 
				BookModel.instance().hasFavOperation()) {
			mGroupPosList.clear();
			mBooks.clear();
			mKbases = KbaseModel.instance().getKbasesByFilter(mFilter);
			mSelectedItem = -1;
			mLoading = false;
			mLoadingMore = false;
			BookModel.instance().resetFavOperation();
			this.initChildData();		
		}
	}
	
	/**
	 * Creating the task sets mLoading on the calling thread, so loadChildMore will not start a
	 * second task until onPostExecute clears the flag.
	 */
	class loadChildBooksTask extends AsyncTask<Void, Void, Integer> {
		List<BookBase> m_moreBooks = null;
		List<List<BookBase>> m_allBooks = null;
		int m_groupPos = -1;
		
		loadChildBooksTask() {
			mLoading = true;
		}
		
		@Override
		protected Integer doInBackground(Void... unused) {
			// The flag is read here, before loadChildData consumes it, and the target group is
			// saved in m_groupPos so the append in onPostExecute reaches the same group.
			if ( mLoadingMore ) {
				m_groupPos = mGroupPos;
				m_moreBooks = BookTreeAdapter.this.loadChildData(mKbases.get(m_groupPos).id);
			} else {
				m_allBooks = new ArrayList<List<BookBase>>();
				for ( int i = 0; i < mKbases.size(); i++ ) {
					m_moreBooks = BookTreeAdapter.this.loadChildData(mKbases.get(i).id);
					m_allBooks.add(m_moreBooks);
				}
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer count) {
			mLoading = false;
			
			// m_allBooks is set only by a full load. An append fetches books for one group, which
			// must already exist in mBooks.
			if ( m_allBooks != null )
				mBooks.addAll(m_allBooks);
			else if ( m_moreBooks != null )
				mBooks.get(m_groupPos).addAll(m_moreBooks);
			
			BookTreeAdapter.this.notifyDataSetChanged();
			
			if ( mListener != null )
				mListener.onSelectedItem();
		}
	}
	
	public void load(boolean autoShow) {
		mAutoShowSelected = autoShow;
		initChildData();
	}
    
    private void initChildData() {    	
    	new loadChildBooksTask().execute();
    }
    
    private List<BookBase> loadChildData(int kbaseId) {
    	List<BookBase> moreBooks;
    	
    	if ( mLoadingMore ) {
    		// The offset is the group's current row count. With 25 books loaded and a page size of
    		// 25, this asks for rows 25 to 49.
    		moreBooks = Database.instance().Books().simpleBookListWithKbase(kbaseId, mFilter, getChildrenCount(mGroupPos), mPageSize);
    		int size = moreBooks.size();
    		// Clearing the flag here means each further page needs a new setLoadingMore(true).
    		mLoadingMore = false;
    	} else {
    		if ( mAutoShowSelected ) {   // auto loading all data, because the selected item might not be included in demand of pagesize
    			moreBooks = Database.instance().Books().simpleBookListWithKbase(kbaseId, mFilter, 0, -1);
    		} else
    			moreBooks = Database.instance().Books().simpleBookListWithKbase(kbaseId, mFilter, 0, mPageSize);
    	}
    	
    	// Only the unfiltered list is sorted, by full name, using a collator for the China locale.
    	// Other filters keep the order the database returns.
    	if( mFilter == 0 ) {
    		final Collator cmp = Collator.getInstance(Locale.CHINA);    		
			Collections.sort(moreBooks, new Comparator<BookBase>() {
				@Override public int compare(BookBase arg0, BookBase arg1) {						
					String n0 = arg0.getFullName();
					String n1 = arg1.getFullName();
					return cmp.compare(n0, n1);
				}
			});
    	}
    	
    	return moreBooks;
    	
    }
    
    public void loadChildMore() {
    	// Skips the request while a task is running or when the list was loaded without a page
    	// limit.
    	if ( !mLoading )
    		if ( mPageSize >= 0 )   // -1 means all data has been loaded
    			new loadChildBooksTask().execute();
    }
    
    public void setLoadingMore(boolean bMore) {
    	mLoadingMore = bMore;
    }
    
    public void setImageExpand(View view, boolean bExpand) {
    	// The view must be a BookListKbaseItem, or the cast throws.
    	BookListKbaseItem v = (BookListKbaseItem)view;
    	if ( v != null ) {
    		ImageView iv = (ImageView)v.findViewById(R.id.kbaseitem_expand);
        	if ( iv != null ) {
        		if ( bExpand )
        			iv.setBackgroundResource(R.drawable.booklist_expand);
        		else
        			iv.setBackgroundResource(R.drawable.booklist_collapse);
        	}
    	}
    }
    
    /**
     * Searches the loaded groups in order and returns the index of the first match within its
     * group, also storing that group in mGroupPos. It returns -1 for a null or empty id, or when
     * no book matches.
     */
    public int getAutoSelectedChildIndex(String childId) {
    	int n = -1;
    	if (mBooks != null && childId != null && childId.length() > 0) {
        	for (n = 0; n < mKbases.size(); n++) {
        		if ( n < mBooks.size() ) {
        			List<BookBase> ls = mBooks.get(n);
                	for ( int i = 0; i < ls.size(); i++ ) {
                		if ( ls.get(i).mongoId.equals(childId) ) {
                			mGroupPos = n;
                			return i;
                		}
                	}
        		}
        	}
    	}
    	
    	return -1;
    }
    
    /**
     * Same search as getAutoSelectedChildIndex but leaves mGroupPos unchanged. Here childId must
     * not be null, since its length is read directly.
     */
    public int getSelectedChildIndex(String childId) {
    	int n = -1;
    	if (mBooks != null && childId.length() > 0) {
        	for (n = 0; n < mKbases.size(); n++) {
        		if ( n < mBooks.size() ) {
        			List<BookBase> ls = mBooks.get(n);
                	for ( int i = 0; i < ls.size(); i++ ) {
                		if ( ls.get(i).mongoId.equals(childId) ) {
                			return i;
                		}
                	}
        		}
        	}
    	}
    	
    	return -1;
    }
    
    /**
     * Clears the inner book lists, releases every created row and drops the listener and context.
     * After this a finished load notifies no one, and new rows would get a null context.
     */
    public void clearBookItems() {
    	for (int i = 0; i < mBooks.size(); i++) {
    		List<BookBase> ls = mBooks.get(i);
    		ls.clear();
    	}
    	mBooks.clear();
    	
    	for (int i = 0; i < mBookItems.size(); i++) {
    		mBookItems.get(i).release();
    	}
    	mBookItems.clear();
    	
    	mListener = null;
    	mContext = null;
    }
}
