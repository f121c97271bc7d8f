/*
 * Shows a row of six tab buttons and embeds one child activity at a time inside a container, using
 * ActivityGroup's local activity manager. If Pref reports itself invalid, the activity opens
 * EntryActivity and finishes without building any UI. Otherwise it picks a tablet or phone layout
 * and wires the buttons to onClick. initTab then chooses the first tab from the intent extras or
 * from the saved book-list filter. Each tab click saves a filter code to Pref, replaces the
 * container's contents with the child's decor view, and disables the pressed button while
 * re-enabling the previous one. "pick" mode is passed on to the children and turns the note tab
 * into a selection that closes this activity.
 */
package com.zensara.easyrote;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.zensara.model.books.BookModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.customview.AppList;
import com.zensara.view.customview.ErImageButton;

public class TabhostActivity extends ActivityGroup
    implements View.OnClickListener
{
	private LinearLayout container = null;
	/**
	 * Id of the button currently shown as selected (disabled). It is 0 until a tab is first
	 * chosen, and setCurrentButtonState tolerates a failed lookup for it.
	 */
	private int mOldTab = 0;
	/**
	 * True only when the launching intent carries "pick" equal to 1.
	 */
	private boolean mPick = false;
	/**
	 * Set by the mere presence of a "show" extra, whatever its value.
	 */
	private boolean mShow = false;

	public TabhostActivity(){}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!Pref.instance().isValid()){
		    Intent intent = new Intent(this, EntryActivity.class);
		    startActivity(intent);
		    // This branch sets no layout, so initUI and the tab buttons are never touched.
		    finish();
		}else{
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        if (DeviceInfo.isTabletPC())
	        {
	            setContentView(R.layout.tab_group_flat);
	        }
	        else
	        {
		        setContentView(R.layout.tab_group);
	        }

	        initUI();
		}
	}

	private void initUI()
	{
		container = (LinearLayout) findViewById( R.id.containerBody );
	    ErImageButton btnBook =  (ErImageButton) findViewById(R.id.list_btn_image_book);
	    ErImageButton btnBooks =  (ErImageButton) findViewById(R.id.list_btn_image_books);
	    ErImageButton btnLearn =  (ErImageButton) findViewById(R.id.list_btn_image_learn);
	    ErImageButton btnFav =  (ErImageButton) findViewById(R.id.list_btn_image_fav);
	    ErImageButton btnNote =  (ErImageButton) findViewById(R.id.list_btn_image_note);
	    ErImageButton btnInstall =  (ErImageButton) findViewById(R.id.list_btn_image_install);

	    btnBook.setOnClickListener(this);
	    btnBooks.setOnClickListener(this);
	    btnLearn.setOnClickListener(this);
	    btnFav.setOnClickListener(this);
	    btnNote.setOnClickListener(this);
	    btnInstall.setOnClickListener(this);

	    initTab();
	}

	private void initTab() {
	    int btnId = R.id.list_btn_image_book;

	    // With no extras at all, the book tab opens and the saved filter is ignored.
	    Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
	        if (bundle.containsKey("pick"))
	        {
	            mPick = bundle.getInt("pick") == 1 ? true : false;
	        }

	        if (bundle.containsKey("show"))
	        {
	            mShow = true;
	        }

	        // getInt yields 0 for a missing key, so the btnId > 0 test separates an explicit tab
	        // from none. For example, with no btnId extra and a saved filter of 2,
	        // getListButtonIdByFilter gives the learn button; with a saved filter of -1, the book
	        // button is used.
	        btnId = bundle.getInt("btnId");
	        int filter = Pref.instance().getBookListFilter();

	        if (btnId > 0)
	        {
	            setCurrentButtonState(btnId);
	        }
	        else if (filter > -1)
	        {
	            btnId = getListButtonIdByFilter(filter);
            setCurrentButtonState(btnId);
	        }
	        else
	        {
	            btnId = R.id.list_btn_image_book;
	        }
        }

	    ErImageButton btnCurrent =  (ErImageButton) findViewById(btnId);
        // Routes through onClick so the chosen tab's child activity is loaded exactly as if the
        // button had been pressed.
        onClick(btnCurrent);
	}

	private void setCurrentButtonState(int btnId) {
	    if(mOldTab != btnId){
	        ErImageButton btnOld =  (ErImageButton) findViewById(mOldTab);
	        ErImageButton btnCurren =  (ErImageButton) findViewById(btnId);

	        if(btnOld != null){
	            btnOld.setEnable(true);
	        }

	        if(btnCurren != null){
	            btnCurren.setEnable(false);
	        }

	        mOldTab = btnId;
	    }
	}

	public void onClick(View v)
	{
	    int id = v.getId();
	    View view = null;

	    // Each tab case clears the container, stores its filter code in Pref (book 3, books 0, fav
	    // 1, learn 2, note 4, install 7), and starts its child under a fixed id. These codes must
	    // stay in line with getListButtonIdByFilter.
	    switch(id){
	    case R.id.list_btn_image_book:
	    {
	        {
	            container.removeAllViews();

	            Pref.instance().setBookListFilter(3);

	            Intent intent = new Intent(this, AppsShowActivity.class);

	            intent.putExtra("btnId", id);
	            // Only the book tab forwards the ITEM_NAME extra from this activity's own intent.
	            intent.putExtra(AppList.ITEM_NAME, getIntent().getStringExtra(AppList.ITEM_NAME));
	            if(mPick){
	                intent.putExtra("pick", 1);
	            }

	            view = getLocalActivityManager().startActivity(
	                        "appicon",
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                        .getDecorView();
	        }
	        break;
	    }

	    case R.id.list_btn_image_books:
	    {
	        {
	            container.removeAllViews();

	            Pref.instance().setBookListFilter(0);

	            Intent intent = new Intent(this, BookExpandableListActivity.class);

	            intent.putExtra("filter", 0);

	            if(mPick)
	                intent.putExtra("pick", 1);

	            if(mShow)
	                intent.putExtra("show", true);

	            // getListButtonIdByFilter(0) maps to the books button, so the child receives the
	            // id of the tab that opened it.
	            intent.putExtra("btnId", getListButtonIdByFilter(0));

	            view = getLocalActivityManager().startActivity(
	                        "booklist",
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                        .getDecorView();
	        }

	        break;
	    }
	    case R.id.list_btn_image_learn:
	        {
	            container.removeAllViews();

	            Pref.instance().setBookListFilter(2);

	            Intent intent = new Intent(this, BookExpandableListActivity.class);

	            intent.putExtra("filter", 2);

	            if(mPick)
	                intent.putExtra("pick", 1);

	            if(mShow)
	                intent.putExtra("show", true);

	            intent.putExtra("btnId", getListButtonIdByFilter(2));

	            view = getLocalActivityManager().startActivity(
	                        "booklearn",
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                        .getDecorView();
	        }
	        break;
	    case R.id.list_btn_image_fav:
	    {
	        {
	            container.removeAllViews();

	            Pref.instance().setBookListFilter(1);

	            Intent intent = new Intent(this, BookExpandableListActivity.class);

	            intent.putExtra("filter", 1);

	            if(mPick)
	                intent.putExtra("pick", 1);

	            if(mShow)
	                intent.putExtra("show", true);

	            intent.putExtra("btnId", getListButtonIdByFilter(1));

	            view = getLocalActivityManager().startActivity(
	                        "bookfav",
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                        .getDecorView();
	        }
	        break;
	    }
	    case R.id.list_btn_image_note:
	        // Outside pick mode, the note tab shows NoteBookActivity. In pick mode it selects the
	        // note book as the current book and closes. The early return skips the container
	        // update and the button-state change.
	        if(!mPick)
	        {
	            container.removeAllViews();

	            Pref.instance().setBookListFilter(4);

	            Intent intent = new Intent(this, NoteBookActivity.class);

	            view = getLocalActivityManager().startActivity(
	                        "booknote",
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                        .getDecorView();
	        }
	        else{
	            UserModel.instance().setCurrentBookId(BookModel.instance().noteBookId());
	            finish();
	            return;
	        }
	        break;

	    case R.id.list_btn_image_install:
	    {
	        container.removeAllViews();

	        Pref.instance().setBookListFilter(7);

	        Intent intent = new Intent(this, PacksActivity.class);
	        view = getLocalActivityManager().startActivity(
	                "install",
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                .getDecorView();

	        break;
	    }
	    default:
	        break;
	    }

	    // The child's decor view is sized to fill the container. The default case leaves view
	    // null, so nothing is added.
	    if(view != null){
	        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0,0);
	        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
	        lp.height = ViewGroup.LayoutParams.FILL_PARENT;

	        view.setLayoutParams(lp);

	        container.addView(view);
	    }

	    // This runs for every id that reaches here, including ids matched by no case.
	    setCurrentButtonState(id);
	}

    /**
     * Maps a stored filter code to its tab button. Any code not listed, including 0 and negative
     * values, gives the books button.
     */
    public static int getListButtonIdByFilter(int filter)
    {
        int btnId = R.id.list_btn_image_books;
        if(filter == 1)
            btnId = R.id.list_btn_image_fav;
        else if(filter == 2)
            btnId = R.id.list_btn_image_learn;
        else if(filter == 4)
            btnId = R.id.list_btn_image_note;
        else if(filter == 7)
            btnId = R.id.list_btn_image_install;
        else if(filter == 3)
            btnId = R.id.list_btn_image_book;

        return btnId;
    }
}
