/*
 * A bar of six buttons that switch between book lists, the note book and the packs screen by
 * starting a new activity and finishing the host. The constructor inflates the bar, and
 * initListener reads the host's intent extras to set pick mode and show the current button as
 * pressed. Each click stores a list filter in Pref before it leaves. That filter picks the pressed
 * button when a later bar opens without a button id. The context must be an ErActivity, because
 * both constructors cast it.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zensara.easyrote.BookExpandableListActivity;
import com.zensara.easyrote.NoteBookActivity;
import com.zensara.easyrote.PacksActivity;
import com.zensara.easyrote.R;
import com.zensara.easyrote.TabhostActivity;
import com.zensara.model.books.BookModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;

public class ErListBookBar extends LinearLayout implements
		android.view.View.OnClickListener {
	private ErActivity mActivity;
	private Context mContext;

	/**
	 * Pick mode is set from the "pick" extra or from setCurTab. It is forwarded to the list
	 * screens and turns the note button into a current-book selection.
	 */
	public boolean mPick = false;

	public static int TAB_APPS = 1;
	public static int TAB_ALL_BOOKS = 2;
	public static int TAB_LEARNED_BOOKS = 3;
	public static int TAB_FAV_BOOKS = 4;
	public static int TAB_NOTE_BOOK = 5;
	public static int TAB_PACKS = 6;

	public ErListBookBar(Context context) {
		super(context);
		mContext = context;
		mActivity = (ErActivity) mContext;
	}

	public ErListBookBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (ErActivity) mContext;
		try {
			if (DeviceInfo.isTabletPC())
				LayoutInflater.from(context).inflate(R.layout.listbar, this,
						true);
			else
				LayoutInflater.from(context).inflate(R.layout.listbar, this,
						true);

			initListener();

		} catch (Exception e) {
			Log.e("ErListBookBar", "Error = " + e.getMessage());
		}
	}

	/**
	 * Replaces the activity that clicks will finish and the pick flag.
	 */
	public void setCurTab(ErActivity activity, int tab, boolean pick) {
		mActivity = activity;
		mPick = pick;
	}

	private void initListener() {
		ErImageButton btnBook = (ErImageButton) findViewById(R.id.list_btn_image_book);
		ErImageButton btnBooks = (ErImageButton) findViewById(R.id.list_btn_image_books);
		ErImageButton btnLearn = (ErImageButton) findViewById(R.id.list_btn_image_learn);
		ErImageButton btnFav = (ErImageButton) findViewById(R.id.list_btn_image_fav);
		ErImageButton btnNote = (ErImageButton) findViewById(R.id.list_btn_image_note);
		ErImageButton btnInstall = (ErImageButton) findViewById(R.id.list_btn_image_install);

		btnBook.setOnClickListener(this);
		btnBooks.setOnClickListener(this);
		btnLearn.setOnClickListener(this);
		btnFav.setOnClickListener(this);
		btnNote.setOnClickListener(this);
		btnInstall.setOnClickListener(this);

		Bundle extras = null;
		// Reads the extras of the intent that started the host; without extras, the pick flag and
		// the pressed button stay as they are.
		extras = mActivity.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("pick")) {
				mPick = (extras.getInt("pick") == 1);
			}

			// getInt returns 0 when btnId is absent, so the stored filter then decides the pressed
			// button. A filter of -1, stored by the note and install buttons, leaves every button
			// normal.
			int btnId = extras.getInt("btnId");
			int filter = Pref.instance().getBookListFilter();

			if (btnId > 0) {
				setButtonState(btnId);
			} else if (filter > -1) {
				btnId = getListButtonIdByFilter(filter);
				setButtonState(btnId);
			}
		}
	}

	/**
	 * Disabling an ErImageButton makes setEnable show its pressed images, which marks the current
	 * tab; ids not found in this bar are skipped.
	 */
	private void setButtonState(int btnId) {
		ErImageButton btn = (ErImageButton) findViewById(btnId);
		if (btn != null) {
			btn.setEnable(false);
		}
	}

	/**
	 * Every branch that leaves finishes the host, so tabs replace each other instead of stacking.
	 * The stored filters are: book 3, books 0, fav 1, learn 2, note and install -1.
	 */
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();

		switch (id) {
		case R.id.list_btn_image_book: {
			Pref.instance().setBookListFilter(3);

			intent = new Intent(mContext, TabhostActivity.class);
			intent.putExtra("btnId", id);
			// The book, books, learn and fav buttons forward pick mode as pick=1; the install
			// button does not.
			if (mPick) {
				intent.putExtra("pick", 1);
			}

			mContext.startActivity(intent);

			mActivity.finish();
			break;
		}

		case R.id.list_btn_image_books:
			Pref.instance().setBookListFilter(0);

			intent = new Intent(mContext, BookExpandableListActivity.class);
			intent.putExtra("filter", 0);
			if (mPick) {
				intent.putExtra("pick", 1);
			}
			intent.putExtra("btnId", id);
			mContext.startActivity(intent);
			mActivity.finish();
			break;
		case R.id.list_btn_image_learn: {
			Pref.instance().setBookListFilter(2);

			intent = new Intent(mContext, BookExpandableListActivity.class);
			intent.putExtra("filter", 2);
			if (mPick) {
				intent.putExtra("pick", 1);
			}
			intent.putExtra("btnId", id);
			mContext.startActivity(intent);
			mActivity.finish();
			break;
		}

		case R.id.list_btn_image_fav: {
			Pref.instance().setBookListFilter(1);

			intent = new Intent(mContext, BookExpandableListActivity.class);
			intent.putExtra("filter", 1);
			if (mPick) {
				intent.putExtra("pick", 1);
			}
			intent.putExtra("btnId", id);
			mContext.startActivity(intent);
			mActivity.finish();
			break;
		}
		case R.id.list_btn_image_note: {
			Pref.instance().setBookListFilter(-1);

			// In pick mode no activity is started: the note book becomes the current book and the
			// host closes.
			if (!mPick) {
				intent = new Intent(mContext, NoteBookActivity.class);
				intent.putExtra("btnId", id);
				mContext.startActivity(intent);
			} else {
				// pick the note book as the current book
				UserModel.instance().setCurrentBookId(
						BookModel.instance().noteBookId());
			}
			mActivity.finish();
			break;
		}

		case R.id.list_btn_image_install:
			Pref.instance().setBookListFilter(-1);

			intent = new Intent(mContext, PacksActivity.class);
			intent.putExtra("btnId", id);
			mContext.startActivity(intent);
			mActivity.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a stored filter to its button: 1 to fav, 2 to learn, and any other value, 0 and 3
	 * included, to the books button.
	 */
	private int getListButtonIdByFilter(int filter) {
		int id = R.id.list_btn_image_books;

		if (filter == 1) {
			id = R.id.list_btn_image_fav;
		} else if (filter == 2) {
			id = R.id.list_btn_image_learn;
		}

		return id;
	}
}
