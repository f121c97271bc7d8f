/*
 * Draws a chart of study statistics for the current kbase over a selectable time span, in either a
 * count mode (finished, studied and reviewed series) or a time mode (one series). onCreate builds
 * the layout, and getData pulls per-slot values from MemModel into four lists. getTimeValues or
 * getCountValues then turns those lists into mValues and sets mMaxYValue and mYTitle, and
 * updateHistogram builds a new renderer and chart view from that shared state, so getData must run
 * before it. Span and mode buttons change mCurTimeType or mCurSettingId, refetch only on a real
 * change, and redraw. Toggle buttons recolour series inside the existing renderer and repaint.
 */
package com.zensara.easyrote;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StatisticsHistogramActivity extends ErActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Series colours: FCOLOR for finished counts, SCOLOR for studied counts, RCOLOR for review
	 * counts and for the single time series.
	 */
	private static final int FCOLOR = Color.rgb(141, 218, 66);
	private static final int SCOLOR = Color.rgb(128, 160, 241);
	private static final int RCOLOR = Color.rgb(239, 179, 94);

	/**
	 * Span button that currently carries the highlight; bindListener starts it on the week button,
	 * matching mCurTimeType 2.
	 */
	private Button mCurTimeView;
	
	/**
	 * Holds either R.id.time or R.id.count and decides how getData transforms the fetched lists
	 * and how updateHistogram styles the chart.
	 */
	private int mCurSettingId;
	/**
	 * Span index set in onClick: 0 today, 1 two days, 2 week, 3 month, 4 half year, 5 one year, 6
	 * two years.
	 */
	private int mCurTimeType;
	/**
	 * Number of chart slots from getXLabelCount, which is one more than the span's base count.
	 */
	private int mXlabelCount;
	/**
	 * Upper Y-axis bound, already rounded by getTimeValues or getCountValues before the chart is
	 * built.
	 */
	private double mMaxYValue;
	private String mYTitle;
	private boolean mShowFinishCount = true;
	private boolean mShowStudyCount = true;
	private boolean mShowReviewCount = true;

	/**
	 * Raw lists filled by MemModel; getTimeValues rescales mTimeValues in place.
	 */
	private List<Double> mLearnValues;
	private List<Double> mReviewValues;
	private List<Double> mFinishedValues;
	private List<Double> mTimeValues;

	/**
	 * Series to plot, in the same order as the titles and colours in updateHistogram, so index
	 * 0..2 here matches the series renderer indices used by onCheckedChanged.
	 */
	private List<List<Double>> mValues;
	private GraphicalView mChartView;
	/**
	 * Last renderer built by buildBarRenderer; onCheckedChanged recolours its series without
	 * rebuilding the chart.
	 */
	private XYMultipleSeriesRenderer mRenderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When needRestart reports true, setup stops here and no views or data are initialized.
		if (needRestart()) {
			return;
		}

		ErSkinContext.setContentViewEx(this, R.layout.statistics_histogram);
		initData();
		bindListener();
		setCurBtnBackground();

		updateHistogram();
	}

	private void initData() {
		// Starts in count mode with the week span, the same state bindListener highlights.
		mCurSettingId = R.id.count;
		mCurTimeType = 2;

		mValues = new ArrayList<List<Double>>();

		HeaderBar hb = (HeaderBar) findViewById(R.id.header);
		if (hb != null) {
			hb.setActivity(this);
			hb.setTitle(KbaseModel.instance().currentKbaseName());
			TextView tp = (TextView) findViewById(R.id.header_title);
			tp.setOnClickListener(this);
			ImageButton ib = (ImageButton) findViewById(R.id.titleDropBtn);
			ib.setVisibility(View.VISIBLE);
			ib.setOnClickListener(this);
			
			registerForContextMenu(tp);
		}

		getData();
	}

	/**
	 * New lists are made on every call, so time values scaled by an earlier call are never scaled
	 * again.
	 */
	private void getData() {
		mXlabelCount = getXLabelCount();
		mLearnValues = new ArrayList<Double>();
		mReviewValues = new ArrayList<Double>();
		mFinishedValues = new ArrayList<Double>();
		mTimeValues = new ArrayList<Double>();

		int kbaseId = KbaseModel.instance().currentKbaseId();
		MemModel.instance().getStudyInfoByTime(kbaseId, mXlabelCount,
				mCurTimeType, mLearnValues, mReviewValues, mFinishedValues,
				mTimeValues);

		// Picks the transform for the current mode; an unknown mode leaves mValues as it was.
		switch (mCurSettingId) {
		case R.id.time:
			getTimeValues();
			break;
		case R.id.count:
			getCountValues();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the background of every span and mode button, then setCurBtnBackground marks
	 * mCurTimeView (the week button).
	 */
	private void bindListener() {
		Button btn = (Button) findViewById(R.id.today);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.twoDay);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.week);
		btn.setOnClickListener(this);
		mCurTimeView = btn;
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.month);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.halfYear);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.oneYear);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.twoYear);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.time);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);

		btn = (Button) findViewById(R.id.count);
		btn.setOnClickListener(this);
		btn.setBackgroundResource(0);
		mCurSettingId = btn.getId();

		setCurBtnBackground();

		ToggleButton finishBtn = (ToggleButton) findViewById(R.id.finishToggleButton);
		finishBtn.setChecked(true);
		setToggleText(finishBtn, true);
		// The listener is attached only after setChecked, so the initial check does not reach
		// onCheckedChanged while mRenderer and mChartView are still unset.
		finishBtn.setOnCheckedChangeListener(this);
		ToggleButton studyBtn = (ToggleButton) findViewById(R.id.studyToggleButton);
		studyBtn.setChecked(true);
		setToggleText(studyBtn, true);
		studyBtn.setOnCheckedChangeListener(this);
		ToggleButton reviewBtn = (ToggleButton) findViewById(R.id.reviewToggleButton);
		reviewBtn.setChecked(true);
		setToggleText(reviewBtn, true);
		reviewBtn.setOnCheckedChangeListener(this);

		// Toggles start visible because count mode is the starting mode; this also styles the
		// count and time buttons.
		setToggleLayoutVisible(true);
	}

	@Override
	public void onClick(View v) {
		// Old values are kept so data is refetched only when the span or mode actually changed.
		int oldTimeType = mCurTimeType;
		int oldSettingId = mCurSettingId;

		// bValid stays true only for span buttons; mode buttons and the title do not move the span
		// highlight.
		boolean bValid = true;
		switch (v.getId()) {
		case R.id.header_title:
		case R.id.titleDropBtn:
			// Kbase selection redraws from the dialog callback, so the redraw below is skipped for
			// these ids.
			bValid = false;
			selectKbase();
			break;
		case R.id.today:
			mCurTimeType = 0;
			break;
		case R.id.twoDay:
			mCurTimeType = 1;
			break;
		case R.id.week:
			mCurTimeType = 2;
			break;
		case R.id.month:
			mCurTimeType = 3;
			break;
		case R.id.halfYear:
			mCurTimeType = 4;
			break;
		case R.id.oneYear:
			mCurTimeType = 5;
			break;
		case R.id.twoYear:
			mCurTimeType = 6;
			break;
		case R.id.time:
			bValid = false;
			mCurSettingId = v.getId();
			setToggleLayoutVisible(false);
			break;
		case R.id.count:
			bValid = false;
			mCurSettingId = v.getId();
			setToggleLayoutVisible(true);
			break;
		default:
			break;
		}

		if (v.getId() != R.id.header_title && v.getId() != R.id.titleDropBtn) {
			if (bValid) {
				removeCurBtnBackground();
				if (v.getId() != R.id.time && v.getId() != R.id.count) {
					mCurTimeView = (Button) findViewById(v.getId());
				}
				setCurBtnBackground();
			}

			// Clicking the already selected button skips the fetch and just rebuilds the chart
			// from the current mValues.
			if (oldTimeType != mCurTimeType || oldSettingId != mCurSettingId) {
				getData();
			}

			updateHistogram();
		}
	}

	private void setCurBtnBackground() {
		Drawable d = getResources().getDrawable(R.drawable.select);
		mCurTimeView.setBackgroundDrawable(d);
		mCurTimeView.setTextColor(getResources().getColor(R.color.white));
	}

	private void removeCurBtnBackground() {
		mCurTimeView.setBackgroundResource(0);
		mCurTimeView.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Hides the three series toggles in time mode, where only one series is drawn, and restyles
	 * the mode buttons.
	 */
	private void setToggleLayoutVisible(boolean visible) {
		View v = findViewById(R.id.finishToggleButton);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		v = findViewById(R.id.studyToggleButton);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		v = findViewById(R.id.reviewToggleButton);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		setToggleButtonTextColor(visible);
	}

	/**
	 * The button matching mCurSettingId gets statics_button_bg with white text; the other gets a
	 * cleared background and black text.
	 */
	private void setToggleButtonTextColor(boolean visible) {
		Button btnCount = (Button) findViewById(R.id.count);
		Button btnTime = (Button) findViewById(R.id.time);
		if (mCurSettingId == R.id.time) {
			btnCount.setBackgroundColor(0);
			btnTime.setBackgroundColor(getResources().getColor(R.color.statics_button_bg));
			btnTime.setTextColor(getResources().getColor(R.color.white));
			btnCount.setTextColor(getResources().getColor(R.color.black));
		} else if (mCurSettingId == R.id.count) {
			btnTime.setBackgroundColor(0);
			btnCount.setBackgroundColor(getResources().getColor(R.color.statics_button_bg));
			btnCount.setTextColor(getResources().getColor(R.color.white));
			btnTime.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * index is the 1-based slot and i its 0-based offset; slots that should stay unlabelled get an
	 * empty string, which thins the labels out.
	 */
	private String getXLabelText(int index, Calendar cal) {
		int i = index - 1;
		String text = "";
		switch (mCurTimeType) {
		case 0:
			// Labels hours 0, 4, ..., 20; slot 25 (i 24) stays blank.
			if (i % 4 == 0 && i != 24) {
				text = i + ":00";
			}
			break;
		case 1:
			// Hours count on from the current hour: at 14:00, i 8 gives (14 + 8) % 24 = 22, so
			// "22:00".
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			hours = (hours + i) % 24;
			if (i % 8 == 0) {
				text = hours + ":00";
			}
			break;
		case 2:
			String[] weeks = getResources().getStringArray(
					R.array.stat_history_week_name);
			// Weekday names come from a resource array; the eighth slot (i 7) has no name.
			if (i >= 0 && i < 7) {
				text = weeks[i];
			}
			break;
		case 3:
			// Labels offsets 0, 1, 5, 9, ..., 29.
			if (i % 4 == 1 || i == 0) {
				text = "" + i;
			}
			break;
		case 4:
			if (i % 4 == 0) {
				Calendar now = Calendar.getInstance();
				now.get(Calendar.WEEK_OF_YEAR);
				// Every fourth slot shows the week of year shifted from now by i - 26 weeks, so i
				// 0 is 26 weeks back and i 24 is two weeks back.
				now.add(Calendar.WEEK_OF_YEAR, i - 26);
				int weekOfYear = now.get(Calendar.WEEK_OF_YEAR);
				text = "" + weekOfYear;
			}
			break;
		case 5:
			// Every other slot below 12 shows a year-month label. In June (curMonth 6), i 0 gives
			// month 7, which is after the current month and so falls in the previous year; i 6
			// gives month 1 of this year.
			if (i % 2 == 0 && i < 12) {
				int curMonth = cal.get(Calendar.MONTH) + 1;
				int curYear = cal.get(Calendar.YEAR);
				// month in 1..12
				int month = (curMonth + i) % 12 + 1;

				int year;
				if (month > curMonth) {
					year = curYear - 1;
				} else {
					year = curYear;
				}
				// The year is printed as two digits by subtracting 2000.
				text = String.format("%02d-%02d", year - 2000, month);
			}
			break;
		case 6:
			// Every third slot below 24 is labelled across two years. The first 12 slots fall two
			// or one years back and the rest one year back or in the current year. With curMonth
			// 6, i 15 gives month 10, which is after June, so the year is curYear - 1.
			if (i % 3 == 0 && i < 24) {
				int curMonth = cal.get(Calendar.MONTH) + 1;
				int curYear = cal.get(Calendar.YEAR);
				// month in 1..12
				int month = (curMonth + i) % 12 + 1;

				int year;
				if (i < 12) {
					if (month > curMonth) {
						year = curYear - 2;
					} else {
						year = curYear - 1;
					}
				} else {
					if (month > curMonth) {
						year = curYear - 1;
					} else {
						year = curYear;
					}
				}
				text = String.format("%02d-%02d", year - 2000, month);
			}
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * Base slot count per span plus one: a week gives 8 and two days give 49. An unknown span
	 * gives 1.
	 */
	private int getXLabelCount() {
		int xLabelCount = 0;
		switch (mCurTimeType) {
		case 0:
			xLabelCount = 24;
			break;
		case 1:
			xLabelCount = 24 * 2;
			break;
		case 2:
			xLabelCount = 7;
			break;
		case 3:
			xLabelCount = 30;
			break;
		case 4:
			xLabelCount = 26;
			break;
		case 5:
			xLabelCount = 12;
			break;
		case 6:
			xLabelCount = 24;
			break;
		default:
			break;
		}
		return xLabelCount + 1;
	}

	/**
	 * Builds a new renderer on every call; buildBarRenderer also stores it in mRenderer for later
	 * toggling.
	 */
	private void updateHistogram() {
		XYMultipleSeriesRenderer renderer = null;
		String[] titles = null;
		switch (mCurSettingId) {
		case R.id.time:
			titles = new String[] { getResources().getString(
					R.string.category_title_time) };
			renderer = buildBarRenderer(new int[] { RCOLOR });
			renderer.getSeriesRendererAt(0).setDisplayChartValues(false);
			renderer.getSeriesRendererAt(0).setChartValuesTextAlign(Paint.Align.RIGHT);
			break;
		case R.id.count:
			mYTitle = "";
			titles = new String[] {
					getResources().getString(R.string.category_title_finish_num),
					getResources().getString(R.string.category_title_study_num),
					getResources().getString(R.string.category_title_review_num) };
			// Hidden series keep their slot with a transparent colour instead of being removed, so
			// series indices stay fixed for onCheckedChanged.
			renderer = buildBarRenderer(new int[] {
					mShowFinishCount ? FCOLOR : Color.TRANSPARENT,
					mShowStudyCount ? SCOLOR : Color.TRANSPARENT,
					mShowReviewCount ? RCOLOR : Color.TRANSPARENT });
			renderer.getSeriesRendererAt(0).setDisplayChartValues(false);
			renderer.getSeriesRendererAt(0).setChartValuesTextAlign(Paint.Align.RIGHT);
			renderer.getSeriesRendererAt(1).setDisplayChartValues(false);
			renderer.getSeriesRendererAt(1).setChartValuesTextAlign(Paint.Align.RIGHT);
			renderer.getSeriesRendererAt(2).setDisplayChartValues(false);
			renderer.getSeriesRendererAt(2).setChartValuesTextAlign(Paint.Align.RIGHT);
			break;
		default:
			break;
		}
		// The X axis spans 1..mXlabelCount to match the 1-based text labels added below.
		setChartSettings(renderer, "", mYTitle, 1, mXlabelCount, 0,
				mMaxYValue, Color.GRAY, Color.LTGRAY);

		renderer.setYLabels(5);
		// Zero numeric X labels means only the text labels from getXLabelText are shown.
		renderer.setXLabels(0);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false);
		renderer.setZoomRate(1f);
		renderer.setBarSpacing(0.5);

		// One Calendar serves every label so the relative hour and month labels share the same
		// current time.
		Calendar cal = Calendar.getInstance();
		for (int i = 1; i <= mXlabelCount; i++) {
			renderer.addXTextLabel(i, getXLabelText(i, cal));
		}

		// The chart view is replaced only when there are series to plot.
		if (mValues.size() > 0) {
			mChartView = ChartFactory.getLineChartView(this, buildBarDataset(
					titles, mValues), renderer);
			LinearLayout ll = (LinearLayout) findViewById(R.id.barchart);
			ll.removeAllViews();
			ll.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private void getTimeValues() {
		mValues.clear();
		mMaxYValue = 0;
		// Finds the largest raw value to pick the unit and the axis bound.
		for (int j = 0; j < mTimeValues.size(); j++) {
			double v = mTimeValues.get(j);
			if (mMaxYValue < v) {
				mMaxYValue = v;
			}
		}
		// Above 3600 the values are divided by 3600 and the hour axis title is used. For example,
		// a max of 5400 gives an axis max of floor(1.5) + 1 = 2, and the value becomes 1.5.
		if (mMaxYValue > 3600) {
			if (mMaxYValue > 0) {
				mMaxYValue = Math.floor(mMaxYValue / 3600) + 1;
			} else {
				mMaxYValue = 1;
			}
			mYTitle = getResources().getString(R.string.ylabel_title_hour);
			for (int j = 0; j < mTimeValues.size(); j++) {
				double v = mTimeValues.get(j) / 3600;
				mTimeValues.set(j, v);
			}
		} else {
			// At or below 3600 the values are divided by 60. A max of 1500 gives floor(25) + 10 =
			// 35, exactly 3600 gives 70, and an all-zero list gives 10.
			if (mMaxYValue > 0) {
				mMaxYValue = Math.floor(mMaxYValue / 60) + 10;
			} else {
				mMaxYValue = 10;
			}
			mYTitle = getResources().getString(R.string.ylabel_title_minute);
			for (int j = 0; j < mTimeValues.size(); j++) {
				double v = mTimeValues.get(j) / 60;
				mTimeValues.set(j, v);
			}
		}
		mValues.add(mTimeValues);
	}

	/**
	 * Adds finished, learned and reviewed in the order the titles and colours expect. The maximum
	 * covers all three series, hidden ones included, so toggling never changes the axis.
	 */
	private void getCountValues() {
		mValues.clear();
		mYTitle = "";
		mValues.add(mFinishedValues);
		mValues.add(mLearnValues);
		mValues.add(mReviewValues);

		mMaxYValue = 0;
		for (int i = 0; i < mValues.size(); i++) {
			for (int j = 0; j < mValues.get(i).size(); j++) {
				double v = mValues.get(i).get(j);
				if (mMaxYValue < v) {
					mMaxYValue = v;
				}
			}
		}

		// round the maximum up to a multiple of ten
		if (mMaxYValue > 0) {
			// Rounds up to a multiple of ten: 23 becomes 20 + 10 = 30, 40 stays 40, and 40.5
			// becomes 50.
			mMaxYValue = Math.floor(mMaxYValue / 10) * 10 + (mMaxYValue % 10 > 0 ? 10 : 0);
		} else {
			mMaxYValue = 10;
		}
	}

	/**
	 * Builds an XY multiple bar dataset using the provided values.
	 * 
	 * @param titles
	 *            the series titles
	 * @param values
	 *            the values
	 * @return the XY multiple bar dataset
	 */
	private XYMultipleSeriesDataset buildBarDataset(String[] titles,
			List<List<Double>> values) {
		// Pairs titles[i] with values.get(i), so values needs at least titles.length lists.
		// CategorySeries.toXYSeries puts the k-th value at x = k + 1, which lines up with the axis
		// starting at 1.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			List<Double> v = values.get(i);
			int seriesLength = v.size();
			for (int k = 0; k < seriesLength; k++) {
				series.add(v.get(k));
			}
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

	/**
	 * Builds an XY multiple bar renderer.
	 * 
	 * @param colors
	 *            the series renderers colors
	 * @return the XY multiple bar renderer
	 */
	private XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		// Also stores the renderer in mRenderer. Series renderers are added in the order of
		// colors, which fixes the index of each series.
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLegendTextSize(15);
		mRenderer.setShowLegend(false);

		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			mRenderer.addSeriesRenderer(r);
		}
		return mRenderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 * 
	 * @param renderer
	 *            the renderer to set the properties to
	 * @param xTitle
	 *            the title for the X axis
	 * @param yTitle
	 *            the title for the Y axis
	 * @param xMin
	 *            the minimum value on the X axis
	 * @param xMax
	 *            the maximum value on the X axis
	 * @param yMin
	 *            the minimum value on the Y axis
	 * @param yMax
	 *            the maximum value on the Y axis
	 * @param axesColor
	 *            the axes color
	 * @param labelsColor
	 *            the labels color
	 */
	private void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		// Background and margins are both painted white.
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Updates the flag so later rebuilds keep the choice, then recolours the matching series
		// in the live renderer and repaints without refetching. This relies on mRenderer having
		// three series, which holds while the toggles are visible in count mode.
		int viewId = buttonView.getId();
		switch (viewId) {
		case R.id.finishToggleButton:
			mShowFinishCount = isChecked;
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(0))
					.setColor(mShowFinishCount ? FCOLOR : Color.TRANSPARENT);
			setToggleText(buttonView, isChecked);
			break;
		case R.id.studyToggleButton:
			mShowStudyCount = isChecked;
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(1))
					.setColor(mShowStudyCount ? SCOLOR : Color.TRANSPARENT);
			setToggleText(buttonView, isChecked);
			break;
		case R.id.reviewToggleButton:
			mShowReviewCount = isChecked;
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(2))
					.setColor(mShowReviewCount ? RCOLOR : Color.TRANSPARENT);
			setToggleText(buttonView, isChecked);
			break;
		}
		mChartView.repaint();
	}

	/**
	 * A checked toggle gets right padding from statictics_toggle_on and white text. An unchecked
	 * one gets left padding from statictics_toggle_off and static_uncheck_color.
	 */
	private void setToggleText(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int onOffset = (int) getResources().getDimension(R.dimen.statictics_toggle_on);
			buttonView.setPadding(5, 5, onOffset, 5);
			buttonView.setTextColor(getResources().getColor(R.color.white));
		} else {
			int offOffset = (int) getResources().getDimension(R.dimen.statictics_toggle_off);
			buttonView.setPadding(offOffset, 5, 5, 5);
			buttonView.setTextColor(getResources().getColor(R.color.static_uncheck_color));
		}
	}
	
	private void selectKbase() {
		final String[] names = KbaseModel.instance().getKbaseNames();
		// The dialog opens with the current kbase preselected.
		int selected = KbaseModel.instance().getCurrentKbaseIndex();
		String strTitle = getResources().getString(R.string.change_kbase_title);

		ViewUtil.showChoice(strTitle, names, 
				StatisticsHistogramActivity.this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On a pick, the kbase is switched by name and the header retitled, then data is
				// refetched and redrawn with the same span and mode.
				KbaseModel.instance().setCurrentKbaseByName(names[which]);
				HeaderBar hb = (HeaderBar) findViewById(R.id.header);
				if (hb != null) {
					hb.setTitle(KbaseModel.instance().currentKbaseName());					
				}
				getData();
				updateHistogram();
			}

        }, selected);
	}
	
}
