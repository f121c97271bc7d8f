package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.books.BookBase;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.model.books.BookModel;
import com.zensara.util.device.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one recitation record in one of four layouts chosen by questionDisplayType(). Layout 1 is
 * an index plus the answer text. Layout 2 is the answer row with prompt rows built from the
 * records given to setPrompts, a book header and a hint prompter. Layout 3 is answer text with
 * HTML notes, and layout 4 is a single row of result mark, index, hint button and prompter. render
 * calls initUI, which builds the views for the layout on first use and afterwards only adjusts
 * them, then fills them from getKrecordData(), and ends with showAnswer so hidden parts match
 * needShowAnswer().
 */
public class ReciteQuestion extends QuestionBase {

	private TextView mIndexPanel, mAnswerPanel;
	private WebView mNotesPanel;

	// recite mode 2 & 4
	private List<ReciteItem> mPromptItems;
	private ReciteItem mCurReciteItem;
	private List<Krecord> mPromptKrecords;
	/**
	 * Caches books by id so the header lookup through BookModel happens once per book across
	 * renders.
	 */
	private HashMap<String, BookBase> associatedBooks;
	private ReciteHeader mHeader;
	private RecitePrompter mPrompter;
	private ImageView mRightWrongHolder;

	public ReciteQuestion(Context context, int type, int displayType) {
		super(context, type, displayType);
	}

	@Override
	public void render() {
		super.render();

		initUI();

		switch (questionDisplayType()) {
		case 1: {
			// Layout 1 sets the answer and shows the ordinal as plain digits.
			mAnswerPanel.setText(getKrecordData().answer);

			mIndexPanel.setText(String.format("%d", getKrecordData().ordinal));
		}
			break;

		case 2: {
			// The row is hidden first; the closing showAnswer call reveals it when the answer
			// should show.
			mCurReciteItem.showContent(false);
			mCurReciteItem.updateContent(getKrecordData().ordinal, getKrecordData().answer);

			int promptCount = mPromptKrecords == null ? 0 : mPromptKrecords.size();
			int i;

			// Row i shows prompt record i; with 3 records and 5 existing rows, rows 3 and 4 become
			// GONE.
			for (i = 0; i < promptCount; i += 1) {
				ReciteItem item = mPromptItems.get(i);
				Krecord kr = mPromptKrecords.get(i);
				item.updateContent(kr.ordinal, kr.answer);
				item.setVisibility(View.VISIBLE);
			}

			for (i = promptCount; i < mPromptItems.size(); i += 1) {
				ReciteItem item = mPromptItems.get(i);
				item.setVisibility(View.GONE);
			}
			
			// The whole answer also goes to the prompter, so the hint can uncover it character by
			// character.
			mPrompter.setPrompts(getKrecordData().answer);
		}
			break;
			
		case 3:
			mAnswerPanel.setText(getKrecordData().answer);

			String html = getFormatNotes(true);
			// Empty formatted notes hide the WebView entirely instead of loading an empty page.
			if (html.length() > 0) {
				mNotesPanel.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
				mNotesPanel.setVisibility(View.VISIBLE);
			}
			else
				mNotesPanel.setVisibility(View.GONE);
			break;
			
		case 4:
			mIndexPanel.setText(String.format("%d", getKrecordData().ordinal));
			// setPrompts resets the first-show hint, and setOperable(true) turns touch back on
			// after an earlier showAnswer(true) turned it off.
			mPrompter.setPrompts(getKrecordData().answer);
			mRightWrongHolder.setVisibility(View.INVISIBLE);
			mPrompter.setOperable(true);
			break;
			
		default:
			break;
		}
		
		showAnswer(needShowAnswer(), false, false);
	}	
	
	@Override
	public void showAnswer (boolean yesno, boolean showSimple, boolean speak) {
		if (yesno) {
			if (questionDisplayType() == 2)
				mCurReciteItem.showContent(yesno);
			else if (questionDisplayType() == 4) {
				// Operable is cleared before showPrompts(true) so the prompter reveals every cell
				// rather than just the first and last hint cells.
				mPrompter.setOperable(false);
				mPrompter.showPrompts(true);
				// A negative user answer shows no mark; otherwise the right or wrong image shows
				// whether it equals the right answer.
				if (getUserAnswer() < 0)
					mRightWrongHolder.setVisibility(View.INVISIBLE);
				else if (getUserAnswer() == getRightAnswer()) {
					mRightWrongHolder.setImageResource(R.drawable.right);
					mRightWrongHolder.setVisibility(View.VISIBLE);
				}
				else {
					mRightWrongHolder.setImageResource(R.drawable.wrong);
					mRightWrongHolder.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			if (questionDisplayType() == 2) {
				mCurReciteItem.showContent(yesno);	
				// Hiding in layout 2 also covers the prompter's cells again.
				mPrompter.showPrompts(false);
			}
			else if (questionDisplayType() == 4){
				mPrompter.showPrompts(false);
				mRightWrongHolder.setVisibility(View.INVISIBLE);
			}
		}
		super.showAnswer(yesno, showSimple, false);
	}
	
	public void setPrompts(List<Krecord> prompts) {
		// The records are only stored; they take effect on the next render, where initUI creates
		// any missing rows and render fills them.
		mPromptKrecords = prompts;
	}

	private void initUI() {

		Context context = getContext();

		switch (questionDisplayType()) {
		case 1: // show pure text question
			// mAnswerPanel also serves as the built-once flag for this layout.
			if (mAnswerPanel == null) {
				mAnswerPanel = new TextView(context);
				mAnswerPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// index panel
				mIndexPanel = new TextView(context);
				// The 36 dip index column with an 8 dip gap matches ReciteItem's index column.
				mIndexPanel.setLayoutParams(new LinearLayout.LayoutParams(UnitConverter.dip2px(context, 36), LinearLayout.LayoutParams.FILL_PARENT));
				((LinearLayout.LayoutParams) mIndexPanel.getLayoutParams()).rightMargin = UnitConverter.dip2px(context, 8);
				mIndexPanel.setTextAppearance(context, R.style.list_krecord_index);
				mIndexPanel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

				addViewToContainer(mIndexPanel);
				addViewToContainer(mAnswerPanel);

				mAnswerPanel.setTextAppearance(context, R.style.list_q_recite_a);
			}
			break;

		case 2: {
			if (mCurReciteItem == null) {
				mCurReciteItem = new ReciteItem(context, false);
				mCurReciteItem.setClickable(true);
				mCurReciteItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the answer row flips the answer's visibility based on
						// getAnswerShown().
						showAnswer(!getAnswerShown(), false, false);
					}
				});
				mPromptItems = new ArrayList<ReciteItem>();
				addViewToContainer(mCurReciteItem);

				mHeader = new ReciteHeader(context);
				addHeader(mHeader);

				associatedBooks = new HashMap<String, BookBase>();

				LinearLayout lay = new LinearLayout(context);
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par.topMargin = UnitConverter.dip2px(context, 6);
				par.leftMargin = UnitConverter.dip2px(context, 0);
				par.bottomMargin = UnitConverter.dip2px(context, 6);
				lay.setLayoutParams(par);
				lay.setOrientation(LinearLayout.HORIZONTAL);

				ImageView btnBulb = new ImageView(context);
				btnBulb.setClickable(true);
				btnBulb.setImageResource(R.drawable.bulb);
				LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par2.rightMargin = UnitConverter.dip2px(context, 6);
				btnBulb.setLayoutParams(par2);
				mPrompter = new RecitePrompter(context);
				LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par3.leftMargin = UnitConverter.dip2px(context, 0);
				par3.rightMargin = UnitConverter.dip2px(context, 0);
				mPrompter.setLayoutParams(par3);
				
				btnBulb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bulb reveals prompts; on the first tap after setPrompts that is only
						// the first and last hidable characters.
						mPrompter.showPrompts(true);
					}
				});

				lay.addView(btnBulb);
				lay.addView(mPrompter);

				addViewToContainer(lay);
			}

			int promptCount = 0;

			if (mPromptKrecords != null)
				promptCount = mPromptKrecords.size();

			// Creates rows until there is one per prompt record; each is inserted at container
			// position 0 rather than appended like the other views.
			while (mPromptItems.size() < promptCount) {
				ReciteItem item = new ReciteItem(context, true);
				mPromptItems.add(item);
				insertViewToContainer(item, 0);
			}

			// A book missing from the cache is fetched through BookModel and stored under its own
			// mongoId.
			if (!associatedBooks.containsKey(getKrecordData().book_mongoId)) {
				BookBase book = BookModel.instance().bookById(getKrecordData().book_mongoId, false);
				associatedBooks.put(book.mongoId, book);
			}

			BookBase book = associatedBooks.get(getKrecordData().book_mongoId);
			mHeader.updateContent(book.name, book.author);
		}
			break;

		case 3: // show question with notes. the question is pure text
			if (mAnswerPanel == null) {
				mAnswerPanel = new TextView(context);
				mAnswerPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mAnswerPanel.setTextAppearance(context, R.style.font_size_normal);

				mNotesPanel = new WebView(context);
				// Color 0 is fully transparent, so the container's background shows behind the
				// notes.
				mNotesPanel.setBackgroundColor(0);

				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par.topMargin = UnitConverter.dip2px(context, 10);
				par.bottomMargin = UnitConverter.dip2px(context, 10);
				par.rightMargin = UnitConverter.dip2px(context, 10);
				mNotesPanel.setLayoutParams(par);
				
				addViewToContainer(mAnswerPanel);
				addViewToContainer(mNotesPanel);
			}
			break;

		case 4:
			// mPrompter also serves as the built-once flag for this layout.
			if (mPrompter == null) {
				mRightWrongHolder = new ImageView(context);
				mRightWrongHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams) mRightWrongHolder.getLayoutParams()).rightMargin = UnitConverter.dip2px(context, 8);
				// Starts with the right image; render hides it until showAnswer chooses right or
				// wrong.
				mRightWrongHolder.setImageResource(R.drawable.right);

				mIndexPanel = new TextView(context);
				mIndexPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams) mIndexPanel.getLayoutParams()).rightMargin = UnitConverter.dip2px(context, 6);
				mIndexPanel.setTextAppearance(context, R.style.font_size_normal);

				ImageView btnBulb = new ImageView(context);
				btnBulb.setClickable(true);
				btnBulb.setImageResource(R.drawable.bulb);
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				par.rightMargin = UnitConverter.dip2px(context, 6);
				btnBulb.setLayoutParams(par);

				mPrompter = new RecitePrompter(context);
				mPrompter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams) mRightWrongHolder.getLayoutParams()).rightMargin = UnitConverter.dip2px(context, 8);

				btnBulb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPrompter.showPrompts(true);
					}
				});

				// The mark, index, bulb and prompter sit in one horizontal row, centered
				// vertically.
				LinearLayout container = new LinearLayout(context);
				container.setGravity(Gravity.CENTER_VERTICAL);
				container.addView(mRightWrongHolder);
				container.addView(mIndexPanel);
				container.addView(btnBulb);
				container.addView(mPrompter);

				addViewToContainer(container);
			}
			break;

		default:
			break;

		}
	}
}
