/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values, one per category. The title is not drawn (the screens show no legend).
 */
public class CategorySeries {
	private List<Double> mValues = new ArrayList<Double>();

	/**
	 * Drops the title, which AChartEngine keeps as the series title.
	 */
	public CategorySeries(String title) {
	}

	public void add(double value) {
		mValues.add(value);
	}

	/**
	 * The value added k-th (0-based) becomes the point x = k + 1.
	 */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries();
		for (int k = 0; k < mValues.size(); k++) {
			series.add(k + 1, mValues.get(k));
		}
		return series;
	}
}
