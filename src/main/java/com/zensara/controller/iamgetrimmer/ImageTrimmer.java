package com.zensara.controller.iamgetrimmer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * Makes the small copy of a picture in the background: the image scaled down, aspect ratio kept,
 * to fit outMaxWidth x outMaxHeight, saved as JPEG. Observers get an ImageTrimmerNotifyData once
 * the file is written; a failed trim sends nothing.
 */
public class ImageTrimmer extends Observable {
	private static ImageTrimmer g_imageTrimmer = null;

	private ImageTrimmer() {}

	/**
	 * Created on first use without locking, so call it from one thread.
	 */
	public static ImageTrimmer instance() {
		if (g_imageTrimmer == null) {
			g_imageTrimmer = new ImageTrimmer();
		}
		return g_imageTrimmer;
	}

	public void trimImage(String srcPath, String dstPath, int outMaxWidth, int outMaxHeight,
			int krecordId, int subId) {
		// Each call starts its own task; the ids are fixed now and handed back unchanged to
		// observers.
		new TrimTask(srcPath, dstPath, outMaxWidth, outMaxHeight,
				new ImageTrimmerNotifyData(krecordId, subId)).execute();
	}

	private void sendNotify(ImageTrimmerNotifyData object) {
		setChanged();
		notifyObservers(object);
	}

	class TrimTask extends AsyncTask<Void, Void, Boolean> {
		private String m_srcPath;
		private String m_dstPath;
		private int m_maxWidth;
		private int m_maxHeight;
		private ImageTrimmerNotifyData m_notifyData;

		TrimTask(String srcPath, String dstPath, int maxWidth, int maxHeight,
				ImageTrimmerNotifyData notifyData) {
			m_srcPath = srcPath;
			m_dstPath = dstPath;
			m_maxWidth = maxWidth;
			m_maxHeight = maxHeight;
			m_notifyData = notifyData;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			// Tasks run one after another, so a thumbnail asked for twice is made by the first.
			if (new File(m_dstPath).exists()) {
				return false;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the size; no pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(m_srcPath, options);
			// Files that are not decodable images give no size and end the task.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return false;
			}

			// Never scales up. Example: 4000x3000 into 800x800 gives scale 0.2, output 800x600.
			float scale = Math.min(1.0f, Math.min((float) m_maxWidth / options.outWidth,
					(float) m_maxHeight / options.outHeight));
			// At least 1 pixel, so a very thin image still gives a bitmap.
			int width = Math.max(1, Math.round(options.outWidth * scale));
			int height = Math.max(1, Math.round(options.outHeight * scale));

			// Decoded at the largest power-of-two reduction that is still not below the output size.
			int sampleSize = 1;
			// Example, 4000x3000 to 800x600: 2 gives 2000x1500, 4 gives 1000x750, 8 would give
			// 500x375, too small, so 4.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			// Fresh options, so inJustDecodeBounds is off and the pixels are decoded.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap source = BitmapFactory.decodeFile(m_srcPath, options);
			if (source == null) {
				return false;
			}
			// The sampled decode is only near the target; this gives the exact size.
			Bitmap thumbnail = Bitmap.createScaledBitmap(source, width, height, true);

			// Written under another name and then renamed, so a half-written file never passes
			// for a thumbnail.
			File tmpFile = new File(m_dstPath + ".tmp");
			boolean result = false;
			try {
				FileOutputStream out = new FileOutputStream(tmpFile);
				result = thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// Renamed only when compression succeeded.
				result = result && tmpFile.renameTo(new File(m_dstPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!result) {
				// A failed write leaves no temporary file behind.
				tmpFile.delete();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Failures, including a thumbnail that already existed, notify nobody.
			if (result) {
				sendNotify(m_notifyData);
			}
		}
	}
}
