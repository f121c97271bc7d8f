/*
 * Shows a chart of the user's most recent results, either exam scores for a book or vocabulary
 * estimates for a knowledge base, chosen by the "type" extra. onCreate runs initData, which reads
 * the intent extras, sets the header title and calls getData to fill the value list, label list,
 * axis titles and Y limit. updateHistogram then turns those fields into an AChartEngine renderer
 * and dataset and places the chart view in the barchart layout. The value and label lists both
 * start with one padding entry, and the label list ends with another, so the real records sit
 * between empty slots on the X axis.
 */
package com.zensara.easyrote;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.evaluate.Estvocab;
import com.zensara.database.exam.Exam;
import com.zensara.database.kbase.Kbase;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Each field below is written by getData and read by updateHistogram, so getData must run first.
 */
public class ExamEvaluateHistogramActivity extends ErActivity {
	
	/**
	 * Values a caller puts in the "type" extra; any value other than DATA_TYPE_EXAM takes the
	 * estimate branch in getData.
	 */
	public static int DATA_TYPE_EXAM = 1;
	public static int DATA_TYPE_EST = 2;
	
	private String mBookId = "";
	private int mKbaseId;
	
	private String mXTitle;
	private String mYTitle;
	private List<Integer> mValues;
	private List<String> mXLabels;
	private double mMaxYValue;
	private XYMultipleSeriesRenderer mRenderer;
	private int mDataType = DATA_TYPE_EXAM;
	/**
	 * Maximum number of records asked from the database for either data type.
	 */
	private int mLimit = 10;
	/**
	 * Number of X slots: the record count plus two padding slots, which is also the size of
	 * mXLabels.
	 */
	private int mXlabelCount;
	
	private static final int FCOLOR = Color.rgb(141, 218, 66);

	private GraphicalView mChartView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped entirely when needRestart() reports true.
        if (!needRestart()) {
        	ErSkinContext.setContentViewEx(this, R.layout.exam_evaluate_histogram);
        	initData();
        	updateHistogram();
        }
	}

	private void initData() {
		Bundle extralBundle = this.getIntent().getExtras();
    	if (extralBundle != null) {
    		// Without extras the defaults stay: exam type, an empty book id and a knowledge-base
    		// id of 0.
    		mDataType = extralBundle.getInt("type", DATA_TYPE_EXAM);
    		mBookId = extralBundle.getString("bookId");
    		mKbaseId = extralBundle.getInt("kbaseId");
    	}
		
		HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setActivity(this);
			// A positive knowledge-base id takes priority for the title; otherwise the book looked
			// up by mBookId names the screen.
			if (mKbaseId > 0) {
				Kbase kbase = KbaseModel.instance().kbaseById(mKbaseId);
				headerBar.setTitle(kbase.name);
			} else {
				Book book = BookModel.instance().bookById(mBookId);
				headerBar.setTitle(book.name);
			}
		}
		
		getData();
	}

	private void getData() {
		mYTitle = "";
		mValues = new ArrayList<Integer>();
		mXLabels = new ArrayList<String>();
		mMaxYValue = 0;
		
		if(mDataType == DATA_TYPE_EXAM) {
			List<Exam> exams = Database.instance().Exams().queryExams(mBookId, mLimit);
			// For example, 4 exams give 6 X slots: one leading blank, four scores and one trailing
			// blank.
			mXlabelCount = exams.size() + 2;
			
			// add fake data for preset X values
			mValues.add(0);
			mXLabels.add("");
			
			// real data
			for (int i = 0; i < exams.size(); i++) {
				int score = exams.get(i).score;
				if(mMaxYValue < score)
					mMaxYValue = score;
				mValues.add(score);
				
				long ts = exams.get(i).ts;
				// The stored timestamp is in seconds, so it is scaled to the milliseconds that
				// Date expects.
				Date dt = new Date(ts * 1000);
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dt);
				
				// The label is the 1-based position plus a two-digit year, month and day, for
				// example the third record becomes "3(yy-mm-dd)"; MONTH is zero-based, hence the
				// +1.
				String xLabel = String.format("%d(%02d-%02d-%02d)", (i+1), 
						   calendar.get(Calendar.YEAR) - 2000,
						   calendar.get(Calendar.MONTH) + 1,
						   calendar.get(Calendar.DAY_OF_MONTH));
					
				mXLabels.add(xLabel);
			}
			
			// add fake data for preset X values
			mXLabels.add("");
			
			// set Y max value
			mMaxYValue = 100;
			
			// set X title
			mXTitle = String.format("最近%d次测验成绩", exams.size());
		} else {
			List<Estvocab> estvocabs = Database.instance().Estvocabs().queryEstvocabs(mKbaseId, mLimit);
			mXlabelCount = estvocabs.size() + 2;

			// add fake data for preset X values
			mValues.add(0);
			mXLabels.add("");
			
			// real data
			for (int i = 0; i < estvocabs.size(); i++) {
				int score = estvocabs.get(i).quantity;
				if(mMaxYValue < score)
					mMaxYValue = score;
				
				mValues.add(score);
				
				long ts = estvocabs.get(i).ts;
				Date dt = new Date(ts * 1000);
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dt);
				
				String xLabel = String.format("%d(%02d-%02d-%02d)", (i+1), 
						   calendar.get(Calendar.YEAR) - 2000,
						   calendar.get(Calendar.MONTH) + 1,
						   calendar.get(Calendar.DAY_OF_MONTH));
					
				mXLabels.add(xLabel);
			}
			
			// set Y max value
			mMaxYValue = mMaxYValue + (mMaxYValue * (double)10 / 100);
			
			// add fake data for preset X values
			mXLabels.add("");
			
			// set X title
			mXTitle = String.format("最近%d次评估成绩", estvocabs.size());
		}	
	}

	/**
	 * The X axis runs from 1 to mXlabelCount, so slot i shows label i-1 and the values line up
	 * with the labels, padding included.
	 */
	private void updateHistogram() {
		String[] titles = new String[] { getResources().getString(R.string.category_title_time) };
		int[] colors = new int[] { FCOLOR };
		
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		// Each point displays its value as text, aligned to the right.
		renderer.getSeriesRendererAt(0).setDisplayChartValues(true);
		renderer.getSeriesRendererAt(0).setChartValuesTextAlign(Paint.Align.RIGHT);
		setChartSettings(renderer, mXTitle, mYTitle, 1, mXlabelCount, 0, mMaxYValue, Color.GRAY, Color.LTGRAY);
		renderer.setYLabels(5);
		// Zero numeric X labels means only the text labels added below appear under the axis.
		renderer.setXLabels(0);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// Panning and zooming are disabled so the chart stays fixed at the computed ranges.
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false);
		renderer.setZoomRate(1.0f);
		renderer.setBarSpacing(0.5);

		for (int i = 1; i <= mXlabelCount; ++i)
		{
			// mXLabels has exactly mXlabelCount entries, so i-1 stays within 0..mXlabelCount-1.
			renderer.addXTextLabel(i, mXLabels.get(i-1));
		}
		
		if(mValues.size() > 0) {
			// The data is drawn as a line chart, even though the helpers are named for bars.
			mChartView = ChartFactory.getLineChartView(this, buildBarDataset(titles, mValues), renderer);
	
			LinearLayout barchart = (LinearLayout) findViewById(R.id.barchart);
			// Old views are cleared so a redraw does not stack a second chart in the container.
			barchart.removeAllViews();
			barchart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		}		
	}
	
	/**
	 * Builds one series per title, and each series holds every value in list order;
	 * CategorySeries.toXYSeries turns the positions into X coordinates.
	 */
	private XYMultipleSeriesDataset buildBarDataset(String[] titles, List<Integer> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
		  CategorySeries series = new CategorySeries(titles[i]);
		  int seriesLength = values.size();
		  for (int k = 0; k < seriesLength; k++) {
			  series.add(values.get(k));
		  }
		  dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}
	
	/**
	 * The renderer is kept in mRenderer as well as returned, and each colour gets one series
	 * renderer in array order.
	 */
	private XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLegendTextSize(15);
		mRenderer.setShowLegend(false);
		mRenderer.setLegendHeight(86);
		// The X labels are rotated by -45 degrees so the long date labels do not overlap.
		mRenderer.setXLabelsAngle(-45);
		
		int length = colors.length;
		for (int i = 0; i < length; i++) {
		  XYSeriesRenderer r = new XYSeriesRenderer();
		  r.setColor(colors[i]);
		  mRenderer.addSeriesRenderer(r);
		}
		return mRenderer;
	}

	private void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle,
		      double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		    renderer.setXTitle(xTitle);
		    renderer.setYTitle(yTitle);
		    renderer.setXAxisMin(xMin);
		    renderer.setXAxisMax(xMax);
		    renderer.setYAxisMin(yMin);
		    renderer.setYAxisMax(yMax);
		    renderer.setAxesColor(axesColor);
		    renderer.setLabelsColor(labelsColor);
		    renderer.setApplyBackgroundColor(true);
		    renderer.setBackgroundColor(Color.WHITE);
		    renderer.setMarginsColor(Color.WHITE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
