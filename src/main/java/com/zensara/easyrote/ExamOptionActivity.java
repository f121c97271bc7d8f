/*
 * Lets the user configure an exam (question count, question range and book) and start it or view
 * past scores. onCreate loads the layout for the device type, builds an ExamOptionModel for the
 * current book, and binds the radio buttons, count spinner and buttons, which write their choices
 * straight into that model. Choosing a book or downloading one leaves this screen, so two flags
 * record why it was left, and onResume acts on them when the user returns. onExam passes the
 * model's settings to ExamActivity and closes this screen.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.model.exam.ExamOptionModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErSpinner;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.SelectBookView;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

public class ExamOptionActivity extends ErActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private ExamOptionModel mOptionModel;
	/**
	 * Spinner for the number of questions; its position is the model's question-count index.
	 */
	private ErSpinner mSpinCount;

	/**
	 * Radio buttons in range order, so list index 0..2 equals the model's question range.
	 */
	private List<RadioButton> mOptonList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and the activity closes instead of showing a
		// partial screen.
		try {
			super.onCreate(savedInstanceState);
			if (!needRestart()) {
				if (DeviceInfo.isTabletPC()) {
					ErSkinContext.setContentViewEx(this, R.layout.examoption_flat);
				} else {
					ErSkinContext.setContentViewEx(this, R.layout.examoption);
				}
				initData();
				initSpinner();
				initListeners();
				
				updateCurrentBook(UserModel.instance().currentBookId());
			}
		} catch (Exception e) {
			Log.e("Error init exam option", e.toString());
			finish();
		}
	}
	
	private void initData() {
		mOptionModel = new ExamOptionModel(UserModel.instance().currentBookId());
		int rangeIndex = mOptionModel.getQuestionRange();

		mOptonList = new ArrayList<RadioButton>();
		mOptonList.add((RadioButton)findViewById(R.id.option1));
		mOptonList.add((RadioButton)findViewById(R.id.option2));
		mOptonList.add((RadioButton)findViewById(R.id.option3));
		// The stored range selects the button, so it must be 0, 1 or 2 or get() throws, which the
		// catch in onCreate handles.
		mOptonList.get(rangeIndex).setChecked(true);

		HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setActivity(this);
		}
		
		Intent intent = getIntent();
		Bundle bl = intent.getExtras();
		if (bl != null) {
			// A nonzero "initFailed" extra means the caller could not prepare an exam, and the
			// message explains the failure for the current range.
			int error = bl.getInt("initFailed");
			if(error != 0) {
				String info;
				int range = mOptionModel.getQuestionRange();
				if(range == 0){
					info = getResources().getString(R.string.exam_option_1_init_failed);
				} else if(range == 1) {
					info = getResources().getString(R.string.exam_option_2_init_failed);
				} else {
					info = getResources().getString(R.string.exam_option_3_init_failed);
				}
				
				// A message is shown only when the string resource is not empty.
				if(info.length() > 0)
					ViewUtil.showAlert(info, this, null, ErAlertDialog.Icon.Information);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The book view is released before the superclass tears the activity down.
		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		if (selectBook != null) {
			selectBook.release();
		}
		
		super.onDestroy();
	}	

	private void initListeners() {
		Button startBtn = (Button)findViewById(R.id.startExamBtn);
		ImageButton btnTrend = (ImageButton)findViewById(R.id.trendpatternbutton);
		btnTrend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ExamOptionActivity.this, ExamEvaluateHistogramActivity.class);
				// The histogram shows exam scores for whichever book the model currently holds.
				intent.putExtra("bookId", mOptionModel.getBookId());
				intent.putExtra("type", ExamEvaluateHistogramActivity.DATA_TYPE_EXAM);
				
				startActivity(intent);
			}
		});
		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onExamClicked();
			}
		});
		
		Button selectBtn = (Button)findViewById(R.id.selectbook_exam_btn);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectBook();
			}
		});
		
		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		selectBook.setOnSelectBookListener(new SelectBookView.OnSelectBookListener() {
			public void onBookNameClicked() {
				selectBook();
			}

			public void onBookIconClicked() {
				
			}
		});
		
		// One shared handler (onClick below) maps each radio button to its range.
		for(int i = 0; i < mOptonList.size(); i++) {
			mOptonList.get(i).setOnClickListener(this);
		}
	}
	/**
	 * Set when the book picker is opened, so onResume reloads the current book on return.
	 */
	private boolean mUpdateSelectBook = false;
	
	/**
	 * Stored filters outside 0..2 fall back to 0.
	 */
	private int getCurrentBookListFilter() {
		int filter = Pref.instance().getBookListFilter();
		if (filter < 0 || filter > 2) {
			// fall back to the default filter
			filter = 0;
		}
		return filter;
	}
	
	private void selectBook() {
		int filter = getCurrentBookListFilter();
		if (filter == 3) {
			Intent intent = new Intent(this, TabhostActivity.class);
			intent.putExtra("btnId", TabhostActivity.getListButtonIdByFilter(3));
			intent.putExtra("pick", 1);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(this, TabhostActivity.class); 
			intent.putExtra("filter", filter);
			intent.putExtra("btnId", TabhostActivity.getListButtonIdByFilter(filter));
			intent.putExtra("pick", 1);
			startActivity(intent);
		}
		// The flag is set after the picker starts so onResume picks up the new choice.
		mUpdateSelectBook = true;
	}
	
	private void updateCurrentBook(String bookId) {
		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		// The model and spinner are updated only when the book actually changes; the download
		// check below runs in either case.
		if (!selectBook.getBookId().equals(bookId)) {
			selectBook.setBookId(bookId);
			mOptionModel.setBookId(bookId);
			
			updateSpinner();
		}		

		Book book = selectBook.getBook();
		// A chosen book whose record is not yet stored locally sends the user to the download
		// screen.
		if (book != null && !BookModel.instance().krecordExist(book.mongoId)) {
			onDownloadCurrentBook();
		}
	}
	
	private void onDownloadCurrentBook() {
		Intent intent = new Intent(this, BookDownloadActivity.class);
		intent.putExtra("exam", true);
		startActivity(intent);		
	}
	
	private void initSpinner() {
		String[] examOptionCounts = getResources().getStringArray(R.array.examOptionCounts);
		int index = mOptionModel.getQuestionNumIndex();
		// An out-of-range stored index is reset to 0 before updateSpinner selects it.
		if (index < 0 || index >= examOptionCounts.length) {
			mOptionModel.setQuestionNumIndex(0);
		}
		
		mSpinCount = (ErSpinner) findViewById(R.id.spinnerExamOptionCount);
		mSpinCount.setActivityContext(this);
		mSpinCount.setOnItemSelectedListener(this);
		ArrayAdapter<String> couontAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, examOptionCounts);
		couontAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mSpinCount.setAdapter(couontAdapter);
		
		updateSpinner();
	}
	
	private void updateSpinner() {
		mSpinCount.setSelection(mOptionModel.getQuestionNumIndex());
	}

	/**
	 * Saves the range as soon as a button is tapped, so no separate confirm step is needed.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.option1:
				mOptionModel.setQuestionRange(0);
				break;
			case R.id.option2:
				mOptionModel.setQuestionRange(1);
				break;
			case R.id.option3:
				mOptionModel.setQuestionRange(2);
				break;
			default:
				break;
		}
	}
	
	private boolean mStartExamAfterDownload = false;
	
	/**
	 * With no book an alert is shown; an undownloaded book starts a download and sets a flag so
	 * the exam starts on return; otherwise the exam starts at once.
	 */
	public void onExamClicked() {
		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		Book book = selectBook.getBook();
		if (book == null) {
			String message = getResources().getString(R.string.exam_select_book_tip);
			ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
		}
		else if (!BookModel.instance().krecordExist(book.mongoId)) {
			onDownloadCurrentBook();
			mStartExamAfterDownload = true;
		}
		else {
			onExam();
		}
	}
	
	/**
	 * This screen finishes after launch, so leaving the exam does not return here.
	 */
	public void onExam() {
		Intent intent = new Intent(this, ExamActivity.class);
		Bundle bl = new Bundle();
		bl.putInt("questionNum", mOptionModel.getQuestionNum());
		bl.putInt("questionRange", mOptionModel.getQuestionRange());
		bl.putInt("questionType", mOptionModel.getQuestionType());
		bl.putString("bookMongoId", mOptionModel.getBookId());
		intent.putExtras(bl);

		startActivity(intent);
		finish();
	}	
	
	/**
	 * Only events from the count spinner update the model, and the position is stored as the
	 * index.
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		if (mSpinCount == arg0) {
			mOptionModel.setQuestionNumIndex(arg2);
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A book change takes precedence; in that case a pending exam start is not checked on the
		// same resume.
		if (mUpdateSelectBook) {
			mUpdateSelectBook = false;
			updateCurrentBook(UserModel.instance().currentBookId());
		} 
		else if (mStartExamAfterDownload) {
			mStartExamAfterDownload = false;
			SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
			Book book = selectBook.getBook();
			// The exam starts only if the download actually stored the book's record; otherwise
			// the user stays on this screen.
			if (BookModel.instance().krecordExist(book.mongoId)) {
				onExam();
			}
		}
	}

}
