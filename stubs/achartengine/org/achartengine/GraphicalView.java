/*
 * Stand-in for the AChartEngine chart library, written for this project from the calls the app
 * makes (see ExamEvaluateHistogramActivity and StatisticsHistogramActivity).
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Draws a line chart: background and margins, the two axes, numeric Y labels, the X text labels
 * (rotated if asked), the axis titles, and each series as a line with a dot on every point
 * in its renderer's colour, optionally with its values written beside the points. Points outside
 * the axis ranges are clipped at the plot area.
 */
public class GraphicalView extends View {
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// The plot area and axis ranges of the current draw.
	private float mLeft, mTop, mRight, mBottom;
	private double mMinX, mMaxX, mMinY, mMaxY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * Draws the chart again, e.g. after a series colour changed. Safe from any thread.
	 */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = mRenderer;
		int width = getWidth();
		int height = getHeight();
		float labelSize = r.getLabelsTextSize();
		float titleSize = r.getAxisTitleTextSize();
		float gap = labelSize / 2;
		computeRanges();

		// Y label texts and the widest X label decide the margins.
		int yCount = Math.max(r.getYLabels(), 0);
		String[] yTexts = new String[yCount + 1];
		mPaint.setTextSize(labelSize);
		float yLabelWidth = 0;
		for (int i = 0; yCount > 0 && i <= yCount; i++) {
			yTexts[i] = format(mMinY + i * (mMaxY - mMinY) / yCount);
			yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(yTexts[i]));
		}
		float xLabelWidth = 0;
		for (String text : r.getXTextLabels().values()) {
			xLabelWidth = Math.max(xLabelWidth, mPaint.measureText(text));
		}
		double angle = Math.toRadians(r.getXLabelsAngle());
		float sin = (float) Math.abs(Math.sin(angle));
		float cos = (float) Math.abs(Math.cos(angle));
		boolean hasXTitle = r.getXTitle() != null && r.getXTitle().length() > 0;
		boolean hasYTitle = r.getYTitle() != null && r.getYTitle().length() > 0;

		mLeft = gap + (hasYTitle ? titleSize + gap : 0) + yLabelWidth + gap;
		mTop = gap + labelSize;
		mRight = width - gap - xLabelWidth * cos / 2;
		mBottom = height - gap - (hasXTitle ? titleSize + gap : 0) - (labelSize + xLabelWidth * sin) - gap;
		if (mRight <= mLeft || mBottom <= mTop) {
			return;
		}

		if (r.isApplyBackgroundColor()) {
			canvas.drawColor(r.getBackgroundColor());
		}
		if (Color.alpha(r.getMarginsColor()) != 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(r.getMarginsColor());
			canvas.drawRect(0, 0, width, mTop, mPaint);
			canvas.drawRect(0, mBottom, width, height, mPaint);
			canvas.drawRect(0, mTop, mLeft, mBottom, mPaint);
			canvas.drawRect(mRight, mTop, width, mBottom, mPaint);
		}

		// axes
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(r.getAxesColor());
		canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
		canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);

		// Y labels, right-aligned, right of them the ticks
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		float yAnchor = mLeft - gap;
		for (int i = 0; yCount > 0 && i <= yCount; i++) {
			float y = toY(mMinY + i * (mMaxY - mMinY) / yCount);
			mPaint.setColor(r.getAxesColor());
			canvas.drawLine(mLeft - gap / 2, y, mLeft, y, mPaint);
			mPaint.setColor(r.getLabelsColor());
			canvas.drawText(yTexts[i], yAnchor, y + labelSize / 3, mPaint);
		}

		// X labels: the text labels inside the X range
		for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
			double x = label.getKey();
			if (x >= mMinX && x <= mMaxX) {
				drawXLabel(canvas, x, label.getValue(), gap, sin);
			}
		}

		// axis titles
		mPaint.setTextSize(titleSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(r.getLabelsColor());
		if (hasXTitle) {
			canvas.drawText(r.getXTitle(), (mLeft + mRight) / 2, height - gap - titleSize / 4, mPaint);
		}
		if (hasYTitle) {
			float x = gap + titleSize * 3 / 4;
			float y = (mTop + mBottom) / 2;
			canvas.save();
			canvas.rotate(-90, x, y);
			canvas.drawText(r.getYTitle(), x, y, mPaint);
			canvas.restore();
		}

		drawSeries(canvas, labelSize, gap);
	}

	private void drawXLabel(Canvas canvas, double value, String text, float gap, float sin) {
		XYMultipleSeriesRenderer r = mRenderer;
		float x = toX(value);
		mPaint.setTextSize(r.getLabelsTextSize());
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(r.getAxesColor());
		canvas.drawLine(x, mBottom, x, mBottom + gap / 2, mPaint);
		mPaint.setColor(r.getLabelsColor());
		mPaint.setTextAlign(r.getXLabelsAlign());
		// A turned, centred label hangs half its length below the axis.
		float y = mBottom + gap + r.getLabelsTextSize();
		if (r.getXLabelsAlign() == Paint.Align.CENTER) {
			y += mPaint.measureText(text) * sin / 2;
		}
		canvas.save();
		canvas.rotate(r.getXLabelsAngle(), x, y);
		canvas.drawText(text, x, y, mPaint);
		canvas.restore();
	}

	private void drawSeries(Canvas canvas, float labelSize, float gap) {
		float stroke = Math.max(2, labelSize / 6);
		// Unmatched series or renderers are skipped here; AChartEngine's ChartFactory would
		// already have refused such a pair.
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = mRenderer.getSeriesRendererAt(s);
			mPaint.setColor(sr.getColor());
			mPaint.setStrokeWidth(stroke);

			canvas.save();
			canvas.clipRect(mLeft - stroke * 2, mTop - stroke * 2, mRight + stroke * 2, mBottom + stroke * 2);
			Path path = new Path();
			mPaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = toX(series.getX(i));
				float y = toY(series.getY(i));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				canvas.drawCircle(x, y, stroke * 1.5f, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, mPaint);
			canvas.restore();

			if (sr.isDisplayChartValues()) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(labelSize);
				mPaint.setTextAlign(sr.getChartValuesTextAlign());
				for (int i = 0; i < series.getItemCount(); i++) {
					double x = series.getX(i);
					double y = series.getY(i);
					if (x >= mMinX && x <= mMaxX && y >= mMinY && y <= mMaxY) {
						canvas.drawText(format(y), toX(x), toY(y) - gap, mPaint);
					}
				}
			}
		}
	}

	/**
	 * The renderer's axis ranges (both screens set all four); an empty range is widened to 1.
	 */
	private void computeRanges() {
		mMinX = mRenderer.getXAxisMin();
		mMaxX = mRenderer.getXAxisMax() > mMinX ? mRenderer.getXAxisMax() : mMinX + 1;
		mMinY = mRenderer.getYAxisMin();
		mMaxY = mRenderer.getYAxisMax() > mMinY ? mRenderer.getYAxisMax() : mMinY + 1;
	}

	private float toX(double x) {
		return (float) (mLeft + (x - mMinX) * (mRight - mLeft) / (mMaxX - mMinX));
	}

	private float toY(double y) {
		return (float) (mBottom - (y - mMinY) * (mBottom - mTop) / (mMaxY - mMinY));
	}

	/**
	 * Whole numbers without decimals, others with one.
	 */
	private static String format(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 10) / 10.0);
	}
}
