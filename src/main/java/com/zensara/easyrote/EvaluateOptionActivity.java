/*
 * Lets the user choose a kbase and a question count from two spinners backed by an
 * EvaluateOptionModel, then starts EvaluateActivity with kbaseId and totalCount and closes itself.
 * EvaluateActivity reopens this screen with initFailed set when it finds nothing to evaluate, and
 * an alert is shown. A trend button opens the score histogram for the selected kbase. Tablets get
 * a separate layout.
 */
package com.zensara.easyrote;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.zensara.model.evaluate.EvaluateOptionModel;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErSpinner;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

public class EvaluateOptionActivity extends ErActivity implements
		DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {
	private EvaluateOptionModel mOptionModel;

	private ErSpinner mSpinKbase;
	private ErSpinner mSpinCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup closes the screen.
		try {
			super.onCreate(savedInstanceState);
			
			if (!this.needRestart()) {
				if (DeviceInfo.isTabletPC()) {
					ErSkinContext.setContentViewEx(this,
							R.layout.evaluateoption_flat);
				} else {
					ErSkinContext.setContentViewEx(this, R.layout.evaluateoption);
				}

				initData();
				initSpinner();
				initListeners();
			}
		} catch (Exception e) {
			Log.e("test", "EvaluateOptionActivity exception:" + e.getMessage());
			this.finish();
		}
	}

	private void initData() {
		mOptionModel = new EvaluateOptionModel();

		HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setActivity(this);
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Set by EvaluateActivity when it had no extras or its controller found no records.
			boolean flag = bundle.getBoolean("initFailed");
			if (flag) {
				String message = getResources().getString(
						R.string.evaluate_option_nobook);
				ViewUtil.showAlert(message, this);
			}
		}
	}

	private void initListeners() {
		Button startBtn = (Button) findViewById(R.id.startEvaluateBtn);
		
		ImageButton btnTrend = (ImageButton) findViewById(R.id.trendpatternbutton);
		btnTrend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EvaluateOptionActivity.this, ExamEvaluateHistogramActivity.class);
				// Uses whichever kbase the model currently holds, so the histogram follows the
				// spinner selection.
				intent.putExtra("kbaseId", mOptionModel.getKbaseId());
				intent.putExtra("type", ExamEvaluateHistogramActivity.DATA_TYPE_EST);
				startActivity(intent);
			}
		});


		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EvaluateOptionActivity.this,
						EvaluateActivity.class);

				Bundle bundle = new Bundle();
				// Both values come from the model, which the spinners update through
				// onItemSelected.
				bundle.putInt("kbaseId", mOptionModel.getKbaseId());
				bundle.putInt("totalCount", mOptionModel.getTotalCount());
				intent.putExtras(bundle);

				startActivity(intent);
				// Finishing here means EvaluateActivity has to start this screen again explicitly
				// when it fails.
				EvaluateOptionActivity.this.finish();
			}
		});
	}

	private void initSpinner() {
		String[] evaluateOptionCounts = getResources().getStringArray(
				R.array.evaluateOptionCounts);

		// setup kbase spinner
		mSpinKbase = (ErSpinner) findViewById(R.id.spinner_evaluate_option_kbase);
		mSpinKbase.setActivityContext(this);
		mSpinKbase.setOnItemSelectedListener(this);
		ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, mOptionModel.getKbasesString());
		rangeAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mSpinKbase.setAdapter(rangeAdapter);
		// Initial selections come from the model's stored indices rather than the first entry.
		mSpinKbase.setSelection(mOptionModel.getKbaseIdIndex());

		// setup count spinner
		mSpinCount = (ErSpinner) findViewById(R.id.spinner_evalutae_option_count);
		mSpinCount.setActivityContext(this);
		mSpinCount.setOnItemSelectedListener(this);
		ArrayAdapter<String> couontAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, evaluateOptionCounts);
		couontAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mSpinCount.setAdapter(couontAdapter);
		mSpinCount.setSelection(mOptionModel.getTotalCountIndex());
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		if (mSpinKbase == parent) {
			// The model receives the spinner position, not a kbase id or a count; the model
			// handles mapping positions to values.
			mOptionModel.setKbaseId(position);
		} else if (mSpinCount == parent) {
			mOptionModel.setTotalCount(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishes the screen, yet still passes the key to the superclass.
			finish();
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

}
