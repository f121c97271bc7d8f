/*
 * Lists the books given by id in a plain list and lets the user walk down into sub-books and back
 * up. Each level is its own PlainBookListAdapter: showChild pushes the shown adapter onto
 * mPrevAdapters and shows the child list, and onBack pops it again, so the stack holds every level
 * above the one shown. Both the header's back and the device back key go through onBack, which
 * only finishes the screen, with RESULT_OK, at the top level. A tapped row opens that book's own
 * screen.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensara.database.books.BookBase;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PlainBookListAdapter;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of the books given in the "books" extra (a book-app of the apps grid). A book's
 * sub-books icon shows its children in the same list; back returns to the previous list first.
 */
public class BookListActivity extends ErActivity implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private HeaderBar mHeader;
	private String mTitle = "";
	private PlainBookListAdapter mAdapter;
	// lists shown before the current one, most recent last
	private List<PlainBookListAdapter> mPrevAdapters = new ArrayList<PlainBookListAdapter>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!needRestart()) {
			ErSkinContext.setContentViewEx(this, R.layout.booklist);

			// Stays empty when the extra is missing, which gives an empty list.
			String[] books = new String[0];
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("title"))
					mTitle = extras.getString("title");
				if (extras.containsKey("books"))
					books = extras.getStringArray("books");
			}

			mHeader = (HeaderBar) findViewById(R.id.header);
			mHeader.setOnBackListener(new HeaderBar.backListener() {
				// Always true, so the header hands every back tap to onBack, which decides between
				// popping a level and closing.
				public boolean canGoback() {
					return true;
				}

				public void goBack() {
					onBack();
				}
			});

			mListView = (ListView) findViewById(R.id.booklistview);
			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Reaching the last row asks for the next page; mAdapter is read at scroll
					// time, so the page loads into whichever level is showing.
					if (view.getLastVisiblePosition() >= view.getCount() - 1) {
						mAdapter.loadMore();
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			showList(new PlainBookListAdapter(this, books), mTitle);
		}
	}

	@Override
	public void onDestroy() {
		// mAdapter is null only when onCreate stopped for a restart, in which case no adapter,
		// shown or stacked, was ever built.
		if (mAdapter != null) {
			mAdapter.clearBookItems();
			for (PlainBookListAdapter adapter : mPrevAdapters) {
				adapter.clearBookItems();
			}
		}
		super.onDestroy();
	}

	private void showList(PlainBookListAdapter adapter, String title) {
		mAdapter = adapter;
		mHeader.setTitle(title);
		mAdapter.setListView(mListView);
		mListView.setAdapter(mAdapter);
		mAdapter.load(true);
	}

	/**
	 * Called by a row's sub-books icon (BookListBookItem).
	 */
	public void showChild(BookBase book) {
		mPrevAdapters.add(mAdapter);
		showList(new PlainBookListAdapter(this, book.mongoId), book.getFullName());
	}

	private void onBack() {
		if (mPrevAdapters.size() > 0) {
			mAdapter.clearBookItems();
			// The popped adapter is shown again with the rows it already had, without a new load.
			mAdapter = mPrevAdapters.remove(mPrevAdapters.size() - 1);
			String parentId = mAdapter.parentBookId();
			// An empty parent id marks the top list, which takes its title from the intent; a
			// sub-list shows its parent book's full name.
			mHeader.setTitle(parentId.length() > 0 ? BookModel.instance().bookFullNameById(parentId) : mTitle);
			mListView.setAdapter(mAdapter);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			// Consumed, so while a sub-list shows the back key only steps up one level.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BookBase book = mAdapter.getSelectedItem(position);
		if (book != null) {
			Intent intent = new Intent(this, BookOperationActivity.class);
			intent.putExtra("book", book.mongoId);
			intent.putExtra("title", book.getFullName());
			intent.putExtra("author", book.author);
			intent.putExtra("item_count", book.item_count);
			startActivity(intent);
		}
	}
}
