/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of (x, y) points, in the order they were added.
 */
public class XYSeries {
	private List<double[]> mPoints = new ArrayList<double[]>();

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
