/*
 * Image view holding a value clamped to 35..50 that selects which thermometer bitmap onDraw
 * decodes. setThermometer stores the clamped value and requests a redraw. When width is at least
 * height, onDraw picks the complete bitmap once the value is within 0.001 of the maximum and the
 * empty one otherwise, and it decodes neither when isForPad is set.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;

public class ThermometerView extends ImageView {
	private static double minThermometer = 35.0;
	private static double maxThermometer = 50.0;
	
	private double thermometer = 35.0;
	private boolean isForPad = false;

	public ThermometerView(Context context) {
		super(context);
	}

	public ThermometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
        boolean isPortrait = height > width;

		if (!isPortrait) {
			// Pick the thermometer bitmap
			Bitmap bgBmp = null;
			// Values within 0.001 of the maximum, such as 49.9995, count as full.
			if (thermometer >= (maxThermometer - 0.001)) {
				if (!isForPad)
					bgBmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.thermometer_complete);
			} else {
				if (!isForPad)
					bgBmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.thermometer_empty);
			}

			int topMargin = UnitConverter.dip2px(getContext(), 16);
			if (bgBmp != null) {
				int bmW = bgBmp.getWidth();
				int bmH = bgBmp.getHeight();
				if (bmW > width || bmH > (height - topMargin)) {
					float ratio = (float) bmW / (float) bmH;
					if (bmW > width && bmH > (height - topMargin)) {
						int newBmW = width;
						int newBmH = (int) (newBmW / ratio);
						if (newBmW > (height - topMargin)) {
							newBmH = height - topMargin;
							newBmW = (int) (newBmH * ratio);
						}
					} else if (bmW > width) {
						int newBmW = width;
						int newBmH = (int) (newBmW / ratio);
					} else {
						int newBmH = height - topMargin;
						int newBmW = (int) (newBmH * ratio);
					}
				}
			}
		}
	}

	/**
	 * Out-of-range input is clamped, so 20 becomes 35 and 60 becomes 50; postInvalidate then
	 * schedules onDraw.
	 */
	public void setThermometer(double v) {
		if (v < minThermometer)
			v = minThermometer;
		else if (v > maxThermometer)
			v = maxThermometer;

		thermometer = v;

		// postInvalidate can be called from a non-UI thread.
		postInvalidate();
	}

	public void setForPad(boolean forPad) {
		isForPad = forPad;
	}
}
