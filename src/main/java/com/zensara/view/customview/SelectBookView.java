/*
 * Shows the selected book's name and a learning progress bar, and forwards taps to an
 * OnSelectBookListener. setBookId looks the book up in BookModel and, when it is found, asks a
 * BookStatisticModel to load. That model's onLoadFinished callback turns the rank counts into two
 * percentages for ProgressOfLearnState. Tapping the icon also opens StatisticActivity for the
 * current book, and release detaches the statistics model so a later setBookId builds a new one.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.books.Book;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.easyrote.R;
import com.zensara.easyrote.StatisticActivity;
import com.zensara.model.books.BookModel;
import com.zensara.model.statistic.BookStatisticModel;
import com.zensara.model.statistic.StatisticLoadListener;

import java.util.Map;

public class SelectBookView extends LinearLayout implements
		StatisticLoadListener {
	public static interface OnSelectBookListener {
		public void onBookIconClicked();

		public void onBookNameClicked();
	}

	private OnSelectBookListener listener;

	private String m_tip = "";
	private String m_bookId = "";
	private Book m_book = null;
	private BookStatisticModel m_bookStatModel = null;

	public SelectBookView(Context context) {
		this(context, null);
	}

	public SelectBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_tip = (String) getResources().getText(R.string.select_book);
		LayoutInflater.from(context).inflate(R.layout.selectbook, this, true);

		initListener();
		// Index 0 of the SelectBookView styleable overrides the default select_book tip. setTip
		// ignores a missing or empty value, so the resource default then stays.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.SelectBookView, 0, 0);
			setTip(a.getString(0));
			a.recycle();
		}
	}

	public void release() {
		if (m_bookStatModel != null) {
			m_bookStatModel.setListener(null);
			m_bookStatModel = null;
		}
	}

	/**
	 * Get current book id. If current book is invalid, return an empty string;
	 */
	public String getBookId() {
		return m_bookId;
	}

	// return null if book is invalid
	public Book getBook() {
		return m_book;
	}

	/**
	 * Null, or an id equal to the current one, is ignored, so repeated calls don't reload
	 * statistics. An id with no matching book leaves m_bookId empty and m_book null, which
	 * getBookId and getBook report as invalid, and the name panel keeps its previous text.
	 */
	public void setBookId(String bookId) {
		if (bookId != null && m_bookId.compareTo(bookId) != 0) {
			// update book id
			m_bookId = bookId;

			m_book = BookModel.instance().bookById(m_bookId);
			if (m_book != null) {
				setBookName(m_book.getFullName());
				// The statistics model is reused across book changes and is created only on first
				// use or after release.
				if (m_bookStatModel == null)
					m_bookStatModel = new BookStatisticModel();

				m_bookStatModel.setListener(this);
				m_bookStatModel.load(m_bookId, false);

			} else {
				m_bookId = "";
			}
		}
	}

	private void setBookName(String name) {
		TextView bookNamePanel = (TextView) findViewById(R.id.selectbook_name);

		// An empty book name falls back to the tip text.
		if (name.length() > 0)
			bookNamePanel.setText(name);
		else
			bookNamePanel.setText(m_tip);
	}

	public String getTip() {
		return m_tip;
	}

	public void setTip(String tip) {
		if (tip != null && tip.length() > 0) {
			m_tip = tip;
			TextView bookNamePanel = (TextView) findViewById(R.id.selectbook_name);
			bookNamePanel.setText(m_tip);
		}
	}

	public void setLearnInfoForCurrentBook(double learned, double finished) {
	}

	public OnSelectBookListener getOnSelectBookListener() {
		return listener;
	}

	public void setOnSelectBookListener(OnSelectBookListener listener) {
		this.listener = listener;
	}

	private void initListener() {
		TextView bookNamePanel = (TextView) findViewById(R.id.selectbook_name);
		bookNamePanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onBookNameClicked();
			}
		});

		ImageButton imgButton = (ImageButton) findViewById(R.id.selectbook_icon);
		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBookIconClicked();
				// The listener is told first, then the statistics screen opens; onIconClicked does
				// nothing while no valid book is set.
				onIconClicked();
			}
		});
	}

	private void onIconClicked() {
		if (m_bookId.length() > 0) {
			Intent intent = new Intent(getContext(), StatisticActivity.class);
			intent.putExtra("bookId", m_bookId);
			getContext().startActivity(intent);
		}
	}

	/**
	 * Ignored words count as both finished and learned. Ranks are read by integer key 0..4: ranks
	 * 0 and 1 add to finished, 0 through 3 add to learned, and all add to total. Example: ignored
	 * 10 and ranks 20, 10, 30, 20, 10 give total 100, finished 40 and learned 90, so the values
	 * are 40 and 90. Integer division truncates, and a zero total leaves both at 0.
	 */
	private void updateProgress() {
		int total = m_bookStatModel.ignoreCount();
		int finished = total;
		int learned = total;

		Map<Integer, RankCountInfo> infos = m_bookStatModel.getRankInfos();
		for (int i = 0; i < infos.size() && i < 5; ++i) {
			RankCountInfo info = infos.get(i);
			total += info.count;
			if (i == 0 || i == 1) {
				finished += info.count;
			}
			if (i < 4) {
				learned += info.count;
			}
		}

		int firstProgress = 0;
		int secondProgress = 0;

		if (total > 0) {
			firstProgress = finished * 100 / total;
			secondProgress = learned * 100 / total;
		}

		ProgressOfLearnState learnState = (ProgressOfLearnState) findViewById(R.id.learning_state_progress);
		learnState.setProgressValue(100, firstProgress, secondProgress);
	}

	@Override
	public void onLoadFinished(int error) {
		updateProgress();
	}
}
