/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

	/**
	 * A view drawing each series of the dataset as a line through its points, with the settings
	 * of the renderer. Both are read again on every draw, so later renderer changes show after
	 * GraphicalView.repaint().
	 */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		// This stub does not check its arguments, unlike AChartEngine, which throws
		// IllegalArgumentException when the dataset or renderer is null or their series counts
		// differ.
		return new GraphicalView(context, dataset, renderer);
	}
}
