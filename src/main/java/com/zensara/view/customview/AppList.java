/*
 * Shows the children of the app model's root item in a grid and turns a tap into an activity
 * launch through a parent activity. The constructor inflates a layout, fills the grid from
 * AppModel's root children and attaches ItemClickListener, which reads the root's children again
 * at tap time. Taps do nothing until setParentActivity has supplied the activity that receives
 * startActivityForResult.
 */
package com.zensara.view.customview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zensara.easyrote.BookListActivity;
import com.zensara.easyrote.R;
import com.zensara.easyrote.TabhostActivity;
import com.zensara.model.apps.AppItem;
import com.zensara.model.apps.AppItemType;
import com.zensara.model.apps.AppModel;
import com.zensara.model.apps.GradientAdapter;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public class AppList extends LinearLayout {
    /**
     * Extra key under which a tapped folder's id is passed to TabhostActivity.
     */
    public static final String ITEM_NAME = "app_item";

    /**
     * Root item from AppModel, kept so the click listener can read its children at tap time.
     */
    private AppItem appItem = null;

    List<AppItem> childs = null;
    Activity mParent = null;

    public AppList(Context context) {
        super(context, null);
    }

    public AppList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any failure in inflation or model access is only logged, so the view is still built,
        // just without a working grid.
        try {
            if (DeviceInfo.isMainTabletPC())
                LayoutInflater.from(context).inflate(R.layout.applist_flat,
                        this, true);
            else
                LayoutInflater.from(context).inflate(R.layout.applist, this,
                        true);

            AppModel model = AppModel.instance();
            appItem = model.getRootItem();
            childs = appItem.children();
            // A root with no children gets an empty list, so the adapter always has a list to
            // show.
            if (childs == null) {
                childs = new ArrayList<AppItem>();
            }

            final GridView g = (GridView) findViewById(R.id.book_image_grid);
            g.setAdapter(new GradientAdapter(context, childs));
            g.setOnItemClickListener(new ItemClickListener());
        } catch (Exception e) {
            Log.e("BookListView", "Error = " + e.getMessage());
        }
    }

    public void setParentActivity(Activity activity) {
        mParent = activity;
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The local appItem below is the tapped child, which shadows the root item field.
            List<AppItem> childs = appItem.children();
            AppItem appItem = childs.get(position);
            if (mParent != null) {
                if (!appItem.type().equals(AppItemType.APPITEM_FOLDER)) {
                    // book
                    appItem.load();
                    childs = appItem.children();

                    int childsTotal = 0;
                    // If the loaded item has no children, size() fails, the count stays 0 and an
                    // empty id array is sent.
                    try {
                        childsTotal = childs.size();
                    } catch (Exception e) {
                    }

                    // Example: an item with three children opens BookListActivity with filter 6,
                    // its name as title and three ids, using request code 2.
                    Intent intentBook = new Intent(mParent, BookListActivity.class);
                    intentBook.putExtra("filter", 6);
                    intentBook.putExtra("title", appItem.name());

                    String[] bookIds = new String[childsTotal];
                    for (int i = 0; i < childsTotal; i++) {
                        bookIds[i] = childs.get(i).id();
                    }
                    intentBook.putExtra("books", bookIds);

                    mParent.startActivityForResult(intentBook, 2);
                } else {
                    // folder
                    Intent intent = new Intent(mParent.getBaseContext(),
                            TabhostActivity.class);
                    // A folder reopens TabhostActivity with the app button marked and its id under
                    // ITEM_NAME, using request code 1.
                    intent.putExtra("btnId", R.id.list_btn_image_book);
                    intent.putExtra(ITEM_NAME, appItem.id());

                    mParent.startActivityForResult(intent, 1);
                }
            }

        }
    }

}
