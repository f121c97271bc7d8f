/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * How an XY chart is drawn: axis ranges, titles, labels, colours, text sizes, and one series
 * renderer per series. Text sizes are in pixels. The chart title, legend, pan, zoom, bar spacing,
 * numeric X label and Y label alignment settings are taken but not used by the line chart.
 */
public class XYMultipleSeriesRenderer {
	private List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

	private String mXTitle = "";
	private String mYTitle = "";
	private float mAxisTitleTextSize = 12;
	private float mLabelsTextSize = 10;

	/**
	 * Axis limits start at 0 here; in AChartEngine an unset limit is fitted to the data instead.
	 */
	private double mXAxisMin;
	private double mXAxisMax;
	private double mYAxisMin;
	private double mYAxisMax;

	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private boolean mApplyBackgroundColor = false;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;

	private int mYLabels = 5;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private float mXLabelsAngle = 0;
	private SortedMap<Double, String> mXTextLabels = new TreeMap<Double, String>();

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		// not used: the line chart draws no chart title
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		// not used: the line chart draws no legend
	}

	public void setLegendHeight(int height) {
		// not used: the line chart draws no legend
	}

	public void setShowLegend(boolean show) {
		// not used: the line chart draws no legend
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setXLabels(int count) {
		// not used: only the text labels are drawn under the X axis (both screens pass 0)
	}

	/**
	 * Number of evenly spaced numeric Y labels; 0 draws none.
	 */
	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int count) {
		mYLabels = count;
	}

	public Paint.Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		// not used: Y labels are always drawn right-aligned, the alignment both screens ask for
	}

	/**
	 * Rotation of the X labels in degrees, clockwise; negative values turn them upwards.
	 */
	public float getXLabelsAngle() {
		return mXLabelsAngle;
	}

	public void setXLabelsAngle(float angle) {
		mXLabelsAngle = angle;
	}

	/**
	 * A text label drawn under the X axis at x; a later label for the same x replaces it.
	 */
	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public SortedMap<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		// not used: the chart view does not pan
	}

	public void setZoomEnabled(boolean enabled) {
		// not used: the chart view does not zoom
	}

	public void setZoomRate(float rate) {
		// not used: the chart view does not zoom
	}

	public void setBarSpacing(double spacing) {
		// not used: the line chart has no bars
	}
}
