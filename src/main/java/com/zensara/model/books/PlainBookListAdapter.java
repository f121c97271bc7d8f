/*
 * Supplies a ListView with books from one of three sources: a filtered kbase list, the child books
 * of a parent book, or a fixed array of book ids. load and reload start a loadBooksTask, which
 * runs loadData in the background and then, on the UI thread, adds the result to mBooks and
 * notifies the list. mLoading is set when a task is constructed and cleared in onPostExecute, so
 * loadMore and reload do nothing while a load is in flight. In auto-show mode the first load asks
 * for a very large limit, and the list then scrolls to the user's current book.
 */
package com.zensara.model.books;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zensara.database.Database;
import com.zensara.database.books.BookBase;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.view.booklist.BookListBookItem;

import java.util.ArrayList;
import java.util.List;

public class PlainBookListAdapter extends BaseAdapter
{
	/**
	 * Limit passed to every paged query, both for the first page and for each loadMore page.
	 */
	private int mPageSize = 25;
	/**
	 * Zero means unknown, and loadMore treats that as "more may exist". Child lists read it from
	 * the database, and kbase lists set it on an empty page or from a full auto-show load.
	 */
	private int mTotalCount = 0;
	/**
	 * Empty selects the kbase path and non-empty selects the children of this parent; the id-array
	 * constructor leaves it empty.
	 */
	private String mParentBookId = "";
	private Context mContext;
	private int mKbaseId = 0;
	private int mFilter = 0;
	/**
	 * Row views created by getView, kept so clearBookItems can release them; null until the first
	 * load.
	 */
	private List<BookListBookItem> mBookItems;
	/**
	 * Null until the first load completes, so getCount returns 0 and loadData treats the next
	 * kbase load as the first page.
	 */
	private List<BookBase> mBooks;
	/**
	 * -1 means nothing selected.
	 */
	private int mSelectedItem = -1;
	private boolean mAutoShowSelected = false;
	private boolean mLoading = false;
	private ListView mListView;
	/**
	 * When set, books come only from these ids in one load and loadMore never pages.
	 */
	private String[] mExtenerBooks;

	public PlainBookListAdapter(Context context, int filter, int kbaseId)
	{
		mContext = context;
		mKbaseId = kbaseId;
		mFilter = filter;
	}

	public PlainBookListAdapter(Context context, String parentBookId)
	{
		mContext = context;
		mParentBookId = parentBookId;
	}

	public PlainBookListAdapter(Context context, String[] bookIds)
	{
		mContext = context;
		mExtenerBooks = bookIds;
	}

	/**
	 * Acts only once a first load has produced mBooks and no task is running. Nulling mBooks and
	 * zeroing mTotalCount makes loadData start again from the first page and re-read the child
	 * count.
	 */
	public void reload(boolean autoShowSelected)
	{
		if (mBooks != null && !mLoading)
		{
			mSelectedItem = -1;
			mTotalCount = 0;
			mBooks.clear();
			mBooks = null;
			mBookItems.clear();
			mBookItems = null;
			load(autoShowSelected);
		}
	}

	/**
	 * Starts a task without checking mLoading.
	 */
	public void load(boolean autoShowSelected)
	{
		mAutoShowSelected = autoShowSelected;
		init();
	}

	public void setListView(ListView v)
	{
		mListView = v;
	}

	public String parentBookId()
	{
		return mParentBookId;
	}

	/**
	 * Each row view is released before the list is emptied; needs a prior load, since mBookItems
	 * is null until init.
	 */
	public void clearBookItems()
	{
		for (int i = 0; i < mBookItems.size(); ++i)
		{
			mBookItems.get(i).release();
		}
		mBookItems.clear();
	}

	/**
	 * Checking first keeps a duplicate favourite from being stored for the current user.
	 */
	public void addFavBook(String bookId)
	{
		if (!isFavorited(bookId))
		{
			Database.instance().FavBooks().add(Pref.instance().userId(), bookId);
		}
	}
	
	public boolean isFavorited(String bookId)
	{
		return Database.instance().FavBooks().isFavorited(Pref.instance().userId(), bookId);
	}
	
	/**
	 * The break is required: removing from mBooks inside the for-each and then continuing would
	 * throw ConcurrentModificationException.
	 */
	public void removeFavBook(String bookId)
	{
		Database.instance().FavBooks().remove(Pref.instance().userId(), bookId);
		for (BookBase book : mBooks)
		{
			if (book.mongoId.equals(bookId))
			{
				mBooks.remove(book);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public List<BookListBookItem> bookItems()
	{
		return mBookItems;
	}

	/**
	 * Child lists report the database total, so 120 children with 25 loaded returns 120; other
	 * lists report the rows loaded.
	 */
	public int getTotalBookCount()
	{
		return mParentBookId.length() == 0 ? getCount() : mTotalCount;
	}

	/**
	 * Id-array lists never page. Others page while the loaded count is below a known total or the
	 * total is still 0.
	 */
	public void loadMore()
	{
		if (!mLoading)
		{
			if (mExtenerBooks == null)
			{
				if (getCount() < mTotalCount || mTotalCount == 0)
				{
					new loadBooksTask().execute();
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		return mBooks != null ? mBooks.size() : 0;
	}

	@Override
	public Object getItem(int pos)
	{
		return mBooks != null ? mBooks.get(pos) : null;
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	/**
	 * Reuses convertView when given, otherwise creates a row and records it in mBookItems, then
	 * fills it and flags whether it is the user's current book.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		BookListBookItem view = null;
		if (convertView != null)
		{
			view = (BookListBookItem)convertView;
		}
		else
		{
			BookListBookItem item = new BookListBookItem(mContext);
			view = item;
			mBookItems.add(item);
		}
		BookBase theBook = (BookBase)getItem(pos);
		view.updateContentByBook(theBook, mFilter);
		String curBookId = UserModel.instance().currentBookId();
		if (theBook.mongoId.equals(curBookId))
		{
			view.setCurrentBook(true);
		}
		else
		{
			view.setCurrentBook(false);
		}
		return view;
	}

	public void setSelectedItem(int sel)
	{
		mSelectedItem = sel;
	}

	/**
	 * Returns null for -1 or any index outside mBooks.
	 */
	public BookBase getSelectedItem()
	{

		return mBooks != null && mSelectedItem >= 0 && mSelectedItem < mBooks.size() ? (BookBase)getItem(mSelectedItem) : null;
	}

	public BookBase getSelectedItem(int pos)
	{
		return mBooks != null && pos >= 0 && pos < mBooks.size() ? (BookBase)getItem(pos) : null;
	}

	/**
	 * The row list is kept across loads; only reload discards it.
	 */
	private void init()
	{
		if (mBookItems == null)
		{
			mBookItems = new ArrayList<BookListBookItem>();
		}
		new loadBooksTask().execute();
	}

	/**
	 * Runs on the background thread and returns only the new books; onPostExecute merges them.
	 * Kbase example with 60 books and page size 25: offsets 0, 25 and 50 return 25, 25 and 10, and
	 * then an empty page fixes the total at 60.
	 */
	private List<BookBase> loadData()
	{
		List<BookBase> moreBooks = null;
		if (mExtenerBooks == null)
		{
			if (mParentBookId.length() > 0)
			{
				if (mTotalCount == 0)
				{
					// The child count is read once per load cycle; later pages compare getCount
					// against it.
					mTotalCount = Database.instance().Books().childBookCount(mParentBookId);
					if (mAutoShowSelected)
					{
						// Auto-show fetches up to 99999 children at once so getSelectedIndex can
						// find the current book.
						moreBooks = Database.instance().Books().childSimpleBookList(mParentBookId, 0, 99999);
					}
					else
					{
						moreBooks = Database.instance().Books().childSimpleBookList(mParentBookId, 0, mPageSize);
					}
				}
				else if (getCount() < mTotalCount)
				{
					moreBooks = Database.instance().Books().childSimpleBookList(mParentBookId, getCount(), mPageSize);
				}
			}
			else
			{
				if (mBooks == null)
				{
					if (mAutoShowSelected)
					{
						// Passes -1 as the limit instead of a page size and records the returned
						// size as the total.
						moreBooks = Database.instance().Books().simpleBookListWithKbase(mKbaseId, mFilter, 0, -1);
						if (moreBooks != null)
						{
							mTotalCount = moreBooks.size();
						}
					}
					else
					{
						moreBooks = Database.instance().Books().simpleBookListWithKbase(mKbaseId, mFilter, 0, mPageSize);
					}
				}
				else
				{
					moreBooks = Database.instance().Books().simpleBookListWithKbase(mKbaseId, mFilter, getCount(), mPageSize);
					if (moreBooks.size() <= 0)
					{
						// An empty page freezes the total at the rows already loaded, so loadMore
						// stops.
						mTotalCount = getCount();
					}
				}
			}
		}
		else
		{
			// Ids that return no book or an empty id are skipped; the order follows the array.
			moreBooks = new ArrayList<BookBase>();
			for (int i = 0; i < mExtenerBooks.length; ++i)
			{
				BookBase theBook = Database.instance().Books().simpleBookById(mExtenerBooks[i]);
				if (theBook != null && theBook.mongoId.length() != 0)
				{
					moreBooks.add(theBook);
				}
			}
		}
		return moreBooks;
	}

	/**
	 * The constructor runs at `new`, on the caller's thread, so mLoading is already true before
	 * execute is called.
	 */
	class loadBooksTask extends AsyncTask<Void, Void, Integer>
	{
		loadBooksTask()
		{
			mLoading = true;
		}

		List<BookBase> m_moreBooks = null;

		protected Integer doInBackground(Void... unused)
		{
			m_moreBooks = loadData();
			return 0;
		}

		/**
		 * Runs on the UI thread. The first result replaces a null mBooks and later results append,
		 * so pages keep their offsets.
		 */
		protected void onPostExecute(Integer result)
		{
			if (m_moreBooks != null)
			{
				if (mBooks == null)
				{
					mBooks = m_moreBooks;
				}
				else
				{
					mBooks.addAll(m_moreBooks);
				}
			}
			mLoading = false;
			notifyDataSetChanged();
			if (mListView != null)
			{
				mListView.setVisibility(View.VISIBLE);
				if (mAutoShowSelected)
				{
					// Cleared after the first use so that later pages do not scroll the list
					// again.
					mAutoShowSelected = false;
					mSelectedItem = getSelectedIndex();
					if (mSelectedItem >= 0)
					{
						mListView.setSelection(mSelectedItem);
					}
				}
			}
		}

		/**
		 * Linear search by id; returns -1 when there are no books, no current id, or no match.
		 */
		private int getSelectedIndex()
		{
			int index = -1;
			String curBookId = UserModel.instance().currentBookId();
			if (mBooks != null && curBookId != null && curBookId.length() > 0)
			{
				for (int i = 0; i < mBooks.size(); ++i)
				{
					if (mBooks.get(i).mongoId.equals(curBookId))
					{
						index = i;
						break;
					}
				}
			}
			return index;
		}
	}
}
