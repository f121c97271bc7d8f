package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zensara.model.apps.AppItem;
import com.zensara.model.apps.AppItemType;
import com.zensara.model.apps.AppModel;
import com.zensara.model.apps.GradientAdapter;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.customview.AppList;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps tab: AppList's grid of the app tree's root, or, when the host was opened for a folder
 * (AppList.ITEM_NAME), that folder's items with the same taps as AppList.
 */
public class AppsShowActivity extends ErActivity implements AdapterView.OnItemClickListener {
	private List<AppItem> mItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!needRestart()) {
			ErSkinContext.setContentViewEx(this, DeviceInfo.isMainTabletPC() ? R.layout.apps_show_flat : R.layout.apps_show);

			String folderId = getIntent().getStringExtra(AppList.ITEM_NAME);

			AppItem item = AppModel.instance().getRootItem();
			HeaderBar header = (HeaderBar) findViewById(R.id.header);
			header.setActivity(this);

			// applist is a merge layout, so its grid's parent is the AppList itself
			GridView grid = (GridView) findViewById(R.id.book_image_grid);
			AppList appList = (AppList) grid.getParent();
			// An unknown folder id falls back to the root grid, the same as having no extra.
			AppItem folder = folderId != null ? AppModel.instance().find(folderId) : null;
			if (folder != null) {
				item = folder;
				// Children are read after load(). A null list becomes empty, so neither the
				// adapter nor onItemClick ever sees null.
				item.load();
				mItems = item.children() != null ? item.children() : new ArrayList<AppItem>();

				// AppList is hidden and the plain grid shows the folder. Only this branch sets
				// mItems and the click listener, so onItemClick runs only for a folder's items.
				appList.setVisibility(View.GONE);
				grid = (GridView) findViewById(R.id.gridview);
				grid.setVisibility(View.VISIBLE);
				grid.setAdapter(new GradientAdapter(this, mItems));
				grid.setOnItemClickListener(this);
			} else {
				appList.setParentActivity(this);
			}
			// The title is the folder's name, or the root's when AppList shows the root.
			header.setTitle(item.name());
		}
	}

	/**
	 * A folder's item: a book-app opens its books, a folder opens another apps tab, as in AppList.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppItem appItem = mItems.get(position);
		if (!appItem.type().equals(AppItemType.APPITEM_FOLDER)) {
			appItem.load();
			List<AppItem> books = appItem.children() != null ? appItem.children() : new ArrayList<AppItem>();
			// The book ids keep the order of the book-app's children.
			String[] bookIds = new String[books.size()];
			for (int i = 0; i < books.size(); i++) {
				bookIds[i] = books.get(i).id();
			}

			Intent intentBook = new Intent(this, BookListActivity.class);
			// BookListActivity reads the title and books extras to build its first list.
			intentBook.putExtra("filter", 6);
			intentBook.putExtra("title", appItem.name());
			intentBook.putExtra("books", bookIds);
			startActivityForResult(intentBook, 2);
		} else {
			Intent intent = new Intent(this, TabhostActivity.class);
			// The new host gets this folder's id under ITEM_NAME, which brings it back to this
			// screen's folder branch.
			intent.putExtra("btnId", R.id.list_btn_image_book);
			intent.putExtra(AppList.ITEM_NAME, appItem.id());
			startActivityForResult(intent, 1);
		}
	}
}
