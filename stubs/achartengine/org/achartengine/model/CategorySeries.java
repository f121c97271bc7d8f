/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of values, one per category.
 */
public class CategorySeries {
	private String mTitle;
	private List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public void add(double value) {
		mValues.add(value);
	}

	/**
	 * The value added k-th (0-based) becomes the point x = k + 1.
	 */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(mTitle);
		for (int k = 0; k < mValues.size(); k++) {
			series.add(k + 1, mValues.get(k));
		}
		return series;
	}
}
