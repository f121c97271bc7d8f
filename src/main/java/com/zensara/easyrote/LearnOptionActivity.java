package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.zensara.model.learn.LearnModel;
import com.zensara.model.learn.LearnOptionModel;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose how to study the book given in the "book" extra: new and review items
 * mixed, new items only, review only, or every item. Each option shows its item count; the choice
 * is kept as the default and LearnActivity is started with it.
 */
public class LearnOptionActivity extends ErActivity implements View.OnClickListener {
	private LearnOptionModel mOptionModel;
	private List<RadioButton> mOptionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while building the page is logged and the page closes, so it is never shown
		// half built.
		try {
			super.onCreate(savedInstanceState);
			if (!needRestart()) {
				if (DeviceInfo.isTabletPC()) {
					ErSkinContext.setContentViewEx(this, R.layout.learnoption_flat);
				} else {
					ErSkinContext.setContentViewEx(this, R.layout.learnoption);
				}
				initData();
			}
		} catch (Exception e) {
			Log.e("Error init learn option", e.toString());
			finish();
		}
	}

	private void initData() {
		mOptionModel = new LearnOptionModel();
		mOptionModel.setCurBookMongoId(getIntent().getStringExtra("book"));

		HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setActivity(this);
			headerBar.setTitle(mOptionModel.getBookName());
		}

		int newCount = mOptionModel.getUnLearnedCount();
		int reviewCount = mOptionModel.getReviewCount();
		// The order matches ids: for 20 new and 5 review items the labels read 25, 20, 5 and the
		// total.
		int[] counts = { newCount + reviewCount, newCount, reviewCount,
				mOptionModel.getTotalCount() };
		int[] ids = { R.id.option1, R.id.option2, R.id.option3, R.id.option4 };
		mOptionList = new ArrayList<RadioButton>();
		for (int i = 0; i < ids.length; i++) {
			RadioButton option = (RadioButton) findViewById(ids[i]);
			option.setText(String.format("%s (%d)", option.getText(), counts[i]));
			mOptionList.add(option);
		}

		// The stored option is a LearnModel.OPTION_* value; the default 0 means option 1.
		int option = mOptionModel.getDefaultStudyOption();
		// The radio buttons are in OPTION order, so option n is list index n - 1; an out-of-range
		// stored value would otherwise index past the list.
		if (option < LearnModel.OPTION_NEW_REVIEW || option > LearnModel.OPTION_NEW_REVIEW_ALL) {
			option = LearnModel.OPTION_NEW_REVIEW;
		}
		mOptionList.get(option - 1).setChecked(true);

		Button startBtn = (Button) findViewById(R.id.start);
		startBtn.setOnClickListener(this);
	}

	private int checkedOption() {
		// If no button is checked, option 1 is used; if several are, the last one wins.
		int option = LearnModel.OPTION_NEW_REVIEW;
		for (int i = 0; i < mOptionList.size(); i++) {
			if (mOptionList.get(i).isChecked()) {
				option = i + 1;
			}
		}
		return option;
	}

	/**
	 * New items are asked for with options 1, 2 and 4 (option 4 takes every item of the book),
	 * review items with options 1 and 3. The activity finishes after starting the run.
	 */
	public void onClick(View v) {
		int option = checkedOption();
		// The choice is saved before starting, so the next visit checks the same option.
		mOptionModel.setDefaultStudyOption(option);

		int learnCount = 0;
		int reviewCount = 0;
		// Option 3 leaves learnCount at 0, and options 2 and 4 leave reviewCount at 0.
		if (option == LearnModel.OPTION_NEW_REVIEW || option == LearnModel.OPTION_NEW_ALL) {
			learnCount = mOptionModel.getUnLearnedCount();
		} else if (option == LearnModel.OPTION_NEW_REVIEW_ALL) {
			learnCount = mOptionModel.getTotalCount();
		}
		if (option == LearnModel.OPTION_NEW_REVIEW || option == LearnModel.OPTION_REVIEW) {
			reviewCount = mOptionModel.getReviewCount();
		}

		Intent intent = new Intent(this, LearnActivity.class);
		Bundle bl = new Bundle();
		bl.putInt("option", option);
		bl.putInt("learnCount", learnCount);
		bl.putInt("reviewCount", reviewCount);
		bl.putString("bookMongoId", mOptionModel.getCurBookMongoId());
		bl.putInt("kbaseId", 0);
		intent.putExtras(bl);
		startActivity(intent);
		finish();
	}
}
