package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.zensara.controller.dataSync.DataSyncController;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.database.books.BookBase;
import com.zensara.model.books.BookTreeAdapter;
import com.zensara.model.user.UserModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.skin.ErSkinContext;

/**
 * A book-list tab: the kbases of the filter (0 all, 1 favourites, 2 learned) with their books. In
 * pick mode a tapped book becomes the current book and the host closes; otherwise the book's
 * screen opens. The menu refreshes the book catalogue and the app list from the server.
 */
public class BookExpandableListActivity extends ErActivity implements
		ExpandableListView.OnChildClickListener, BookTreeAdapter.SelectedItemListener {
	private ExpandableListView mListView;
	private BookTreeAdapter mAdapter;
	private boolean mPick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!needRestart()) {
			ErSkinContext.setContentViewEx(this, R.layout.book_expand_list);

			// With no extras the defaults are filter 0 (all), no pick mode and no auto-show.
			int filter = 0;
			boolean show = false;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				filter = extras.getInt("filter");
				// pick is an int extra, and only the value 1 turns pick mode on.
				mPick = extras.getInt("pick") == 1;
				show = extras.getBoolean("show");
			}

			mAdapter = new BookTreeAdapter(this, filter);
			mAdapter.setSelectedItemListener(this);
			mListView = (ExpandableListView) findViewById(R.id.book_expand_list);
			mListView.setAdapter(mAdapter);
			mListView.setOnChildClickListener(this);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// At the end of the list the group of the last row gets its next page.
					int last = view.getLastVisiblePosition();
					// The last >= 0 test matters for an empty list. There the last visible
					// position is -1 and getCount() - 1 is also -1, so the second test alone would
					// pass.
					if (last >= 0 && last >= view.getCount() - 1) {
						// The flat row is turned into a packed position and then a group index.
						// loadChildMore pages that group through mGroupPos.
						long pos = mListView.getExpandableListPosition(last);
						mAdapter.mGroupPos = ExpandableListView.getPackedPositionGroup(pos);
						mAdapter.setLoadingMore(true);
						mAdapter.loadChildMore();
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			// Loading runs last, after the adapter's listener and the list are wired, so
			// onSelectedItem can act on the result.
			mAdapter.load(show);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mAdapter is null when onCreate stopped at needRestart.
		if (mAdapter != null) {
			mAdapter.checkUpdate();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.clearBookItems();
		}
		super.onDestroy();
	}

	/**
	 * After a load that was asked to show the current book, its group is expanded and the book
	 * selected.
	 */
	public void onSelectedItem() {
		if (mAdapter.mAutoShowSelected) {
			// A negative index means the current book is not among the loaded children, so nothing
			// is expanded or selected.
			int child = mAdapter.getAutoSelectedChildIndex(UserModel.instance().currentBookId());
			if (child >= 0) {
				mListView.expandGroup(mAdapter.mGroupPos);
				mListView.setSelectedChild(mAdapter.mGroupPos, child, true);
			}
		}
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		BookBase book = (BookBase) mAdapter.getChild(groupPosition, childPosition);
		// A null child leaves the click unconsumed.
		if (book == null) {
			return false;
		}

		if (mPick) {
			// The pick is stored before anything closes. Inside a tab host the host finishes; on
			// its own this activity does.
			UserModel.instance().setCurrentBookId(book.mongoId);
			(getParent() != null ? getParent() : this).finish();
		} else {
			Intent intent = new Intent(this, BookOperationActivity.class);
			intent.putExtra("book", book.mongoId);
			intent.putExtra("title", book.getFullName());
			intent.putExtra("author", book.author);
			intent.putExtra("item_count", book.item_count);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.booklist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id is never checked: every item refreshes both books and apps. Without a
		// sync controller the tap does nothing but is still consumed.
		DataSyncController syncController = DataSyncServiceController.instance().syncController;
		if (syncController != null) {
			syncController.syncBook();
			syncController.syncApps();
		}
		return true;
	}
}
