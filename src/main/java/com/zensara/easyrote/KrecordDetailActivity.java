/*
 * Shows one word in a detail panel and lets the user page through a list of words. onCreate reads
 * the intent extras and takes one of two lists: the notebook's entries (mNoteIds) or the book's
 * ids (mKrecordIds). It sets mIndex to the starting word and calls showKrecord. The paging buttons
 * only move mIndex and call showKrecord again, which releases the old panel before it builds the
 * next one. The note menu inside mMarkLayout opens through the NotepadListener callback and closes
 * on any button click or touch on the question area, and onStop saves and commits MarkController's
 * data.
 */
package com.zensara.easyrote;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.learn.MarkController;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NoteKrecordIdInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;
import com.zensara.view.skin.ErSkinContext;

import java.util.Arrays;
import java.util.List;

/**
 * Detail page of one word (intent action ShowKrecordDetail). Unless "single" is set, the buttons
 * page through the book's words, or through the notebook when "book" is the notebook.
 */
public class KrecordDetailActivity extends ErActivity implements View.OnClickListener,
		View.OnTouchListener, NoteListMenuView.NotepadListener {
	/**
	 * Book id from the "book" extra; it decides notebook or book mode and supplies the text for
	 * the read-book alert.
	 */
	private String mBookId;
	private int mPkid;
	/**
	 * The book's word ids; it stays null in notebook mode.
	 */
	private List<Integer> mKrecordIds;
	/**
	 * Non-null only in notebook mode; count() and showKrecord test it to choose the list.
	 */
	private NoteKrecordIdInfo mNoteIds;
	/**
	 * Position in the active list; the paging buttons keep it within 0..count()-1, and showKrecord
	 * expects the list to be non-empty.
	 */
	private int mIndex = 0;
	/**
	 * The panel on screen, or null when nothing is shown; it is released before it is replaced and
	 * in onDestroy.
	 */
	private QuestionBase mCurQuestion;
	private LinearLayout mMarkLayout;
	private NoteListMenuView mNoteMenuView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When needRestart() returns true none of the set-up below runs, so the fields stay unset.
		if (!needRestart()) {
			ErSkinContext.setContentViewEx(this, R.layout.krecorddetail);
			// The hardware volume keys adjust the media stream while this screen is shown.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			Bundle extras = getIntent().getExtras();
			mBookId = extras.getString("book");
			mPkid = extras.getInt("pkid");
			int krecordId = extras.getInt("krecord");

			HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
			headerBar.setActivity(this);
			headerBar.setTitle(extras.containsKey("title") ? extras.getString("title")
					: getResources().getString(R.string.viewkrecord));

			// Notebook mode: the start is found by matching "krecordMongoId" against each entry's
			// krid. With no match mIndex stays 0, and the loop does not stop early, so if two
			// entries match, the last one wins.
			if (BookModel.instance().isNoteBook(mBookId)) {
				mNoteIds = NoteKrecordModel.instance().getKrecordIds(false);
				String mongoId = extras.getString("krecordMongoId");
				for (int i = 0; i < mNoteIds.ids.size(); i++) {
					if (mNoteIds.ids.get(i).krid.equals(mongoId))
						mIndex = i;
				}
				findViewById(R.id.btnReadBook).setVisibility(View.GONE);
			} else {
				// "single" gives a one-element list, otherwise the whole book's ids. indexOf
				// returns -1 for an id that is absent, and Math.max turns that into 0, so the
				// first word is shown.
				mKrecordIds = extras.getBoolean("single") ? Arrays.asList(krecordId)
						: KrecordModel.instance().getKrecordIds(mBookId, 0).ids;
				mIndex = Math.max(0, mKrecordIds.indexOf(krecordId));
				// Only a text book or a poem has a text to read.
				if (BookModel.instance().bookText(mBookId).length() == 0)
					findViewById(R.id.btnReadBook).setVisibility(View.GONE);
			}
			// A single word has no list to page through, so the whole toolbar is hidden.
			if (extras.getBoolean("single")) {
				findViewById(R.id.krecordlist_toolbar).setVisibility(View.GONE);
			}

			findViewById(R.id.btnFirstItem).setOnClickListener(this);
			findViewById(R.id.btnPreItem).setOnClickListener(this);
			findViewById(R.id.btnNextItem).setOnClickListener(this);
			findViewById(R.id.btnLastItem).setOnClickListener(this);
			findViewById(R.id.btnReadBook).setOnClickListener(this);
			// Touching the question area closes the note menu; onTouch returns false, so the touch
			// still reaches the panel.
			findViewById(R.id.question_container).setOnTouchListener(this);

			mMarkLayout = (LinearLayout) findViewById(R.id.markLayout);
			// The menu is built once and stays inside mMarkLayout; showing and hiding always
			// switch mMarkLayout's visibility, not the menu's.
			mNoteMenuView = new NoteListMenuView(this);
			mNoteMenuView.setNotepadListener(this);
			mMarkLayout.addView(mNoteMenuView);
			mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_DETAIL, false);

			showKrecord();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		MarkController.instance().saveAndCommit();
	}

	@Override
	public void onDestroy() {
		if (mCurQuestion != null) {
			mCurQuestion.release();
		}
		super.onDestroy();
	}

	private int count() {
		return mNoteIds != null ? mNoteIds.ids.size() : mKrecordIds.size();
	}

	/**
	 * Shows the word at mIndex in a new detail panel (its type decides the panel's class); a
	 * noted word whose record is not on the device shows the failure tip instead.
	 */
	private void showKrecord() {
		Krecord krecord;
		if (mNoteIds != null) {
			// A notebook entry carries its book id, its word's mongo id and a location, and all
			// three are needed to load the record.
			NoteKrecordIdInfo.Info info = mNoteIds.ids.get(mIndex);
			krecord = NoteKrecordModel.instance().krecordByMongoId(info.bkid, info.krid, info.location);
		} else {
			krecord = KrecordModel.instance().krecordById(mPkid, mBookId, mKrecordIds.get(mIndex));
		}

		LinearLayout container = (LinearLayout) findViewById(R.id.question_container);
		// The old panel is released and the container cleared before the new one is added;
		// otherwise two panels would be stacked in the container.
		if (mCurQuestion != null) {
			mCurQuestion.release();
			container.removeAllViews();
			mCurQuestion = null;
		}
		// A record without a mongoId was not found: the tip is shown, no panel is built and
		// mCurQuestion stays null.
		boolean found = krecord.mongoId != null;
		findViewById(R.id.loadQuestionTip).setVisibility(found ? View.GONE : View.VISIBLE);
		if (found) {
			mCurQuestion = QuestionCreator.instance().CreateWithTypeAndDisplayType(this, krecord.type,
					QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_DETAIL);
			container.addView(mCurQuestion);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, null);
		}

		TextView tv = (TextView) findViewById(R.id.layout_pg_title);
		// The label counts from 1, so mIndex 0 in a list of 6 shows "1/6".
		tv.setText(String.format("%d/%d", mIndex + 1, count()));
	}

	public void onClick(View v) {
		// Any click first closes an open note menu.
		hideNoteMenu();
		switch (v.getId()) {
		case R.id.btnFirstItem:
			mIndex = 0;
			break;
		case R.id.btnPreItem:
			// Previous at 0 and Next at the last word stay put; with count 6 and mIndex 5, Next
			// gives min(5, 6) = 5.
			mIndex = Math.max(0, mIndex - 1);
			break;
		case R.id.btnNextItem:
			mIndex = Math.min(count() - 1, mIndex + 1);
			break;
		case R.id.btnLastItem:
			mIndex = count() - 1;
			break;
		// The book text opens in an alert, and the method returns so that the word on screen is
		// not rebuilt.
		case R.id.btnReadBook:
			ViewUtil.showAlert(getResources().getString(R.string.booktext),
					BookModel.instance().bookText(mBookId), this);
			return;
		default:
			return;
		}
		showKrecord();
	}

	/**
	 * Any button in the note menu only closes it.
	 */
	public void onButtonClicked(int buttonId) {
		hideNoteMenu();
	}

	/**
	 * NotepadListener callback: the menu is given the word, the tapped view and the handler, then
	 * shown by making mMarkLayout visible.
	 */
	public void onMenuButtonClicked(View v, Handler handler, Krecord krecord) {
		mNoteMenuView.setKrecord(krecord);
		mNoteMenuView.setClickedView(v);
		mMarkLayout.setVisibility(View.VISIBLE);
		mNoteMenuView.setHandler(handler);
	}

	public boolean onTouch(View v, MotionEvent event) {
		hideNoteMenu();
		return false;
	}

	private void hideNoteMenu() {
		// Checking isShown avoids setting GONE on a layout that is already hidden.
		if (mMarkLayout.isShown()) {
			mMarkLayout.setVisibility(View.GONE);
		}
	}
}
