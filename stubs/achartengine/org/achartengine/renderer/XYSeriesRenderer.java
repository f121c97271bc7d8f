/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine.renderer;

/**
 * The renderer of one series of an XY chart.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
