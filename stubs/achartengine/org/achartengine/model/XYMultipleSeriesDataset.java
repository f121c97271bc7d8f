/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart; series i is drawn with the renderer's series renderer i.
 */
public class XYMultipleSeriesDataset {
	private List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
