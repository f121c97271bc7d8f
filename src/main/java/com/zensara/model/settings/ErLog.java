/*
 * Buffers sync log lines in memory and appends them to sync.log under the app's writable image
 * directory, for display in a log activity. recordLogInfo adds each line both to mList, which is
 * shown, and to mLines, which waits to be written. Every tenth pending line posts a runnable that
 * writes and clears mLines and trims mList to MAX_LINE. The file is deleted when an instance is
 * created, so it holds only lines written by that instance. onFinish writes any pending lines,
 * closes the writer and drops the singleton.
 */
package com.zensara.model.settings;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zensara.easyrote.LogActivity;
import com.zensara.pref.Pref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ErLog {

	private  final static String TAG = "ErLog";
	private  final static int MAX_LINE = 1500;
	/**
	 * Created by instance() and cleared by onFinish, so the next instance() call deletes and
	 * reopens the file.
	 */
	private static ErLog g_instance = null;
	private InputStreamReader reader;
	private OutputStreamWriter writer;
	private String LOG_PATH_MEMORY_DIR;
	private String LOG_SERVICE_LOG_PATH;
	private String logServiceLogName = "sync.log";
	/**
	 * Lines recorded here end in "<br>\n"; lines read back from the file by readLine keep "<br>"
	 * but lose the newline.
	 */
	List<String> mList = new ArrayList<String>();
	/**
	 * Lines recorded but not yet written to the file; emptied after each write.
	 */
	List<String> mLines = new ArrayList<String>();
	LogActivity mActivity = null;
	private final ReentrantLock lock = new ReentrantLock();

	public ErLog() {
		init();
	}

	public static ErLog instance() {
		if (g_instance == null) {
			g_instance = new ErLog();
		}
		return g_instance;
	}

	public void setLogActivity(LogActivity activity) {
		mActivity = activity;
	}

	private void init() {
		Pref pref = Pref.instance();

		// "log" is appended directly to the returned directory string.
		LOG_PATH_MEMORY_DIR = pref.appImgDirForWrite() + "log";
		LOG_SERVICE_LOG_PATH = LOG_PATH_MEMORY_DIR + File.separator
				+ logServiceLogName;
		createLogDir();

		try {
			File file = new File(LOG_SERVICE_LOG_PATH);
			// Deleting first and then opening in append mode leaves an empty file. If opening
			// fails, writer stays null and later writes do nothing.
			if (file.exists()) {
				file.delete();
			}

			writer = new OutputStreamWriter(new FileOutputStream(
					LOG_SERVICE_LOG_PATH, true));

		} catch (FileNotFoundException e) {

			Log.e(TAG, e.getMessage(), e);

		}

	}

	private void createLogDir() {
		File file = new File(LOG_PATH_MEMORY_DIR);
		if (!file.isDirectory()) {

			// If mkdirs fails, one more attempt is made; that retry's result is not checked.
			boolean mkOk = file.mkdirs();
			if (!mkOk) {

				file.mkdirs();
			}
		}
	}

	public void dump(String msg) {

		Log.d(TAG, "Erlog dump.........." + msg);
	}

	public void recordLogInfo(String s) {
		mList.add(s + "<br>\n");
		mLines.add(s + "<br>\n");
		// Fires when the line count reaches exactly 10; the flush clears mLines, so each
		// further batch of 10 lines triggers it again.
		if (mLines.size() == 10) {
			updateBarHandler.post(updateBarThread);
		}

		onNotification();		
	}

	public String getLogInfo() {

		try {
			// The file is read only when the cached list is empty; otherwise the cached lines are
			// joined as they are.
			if (logLength() == 0) {
				reader = new InputStreamReader(new FileInputStream(
						LOG_SERVICE_LOG_PATH));

				BufferedReader br = new BufferedReader(reader);

				for (;;) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					mList.add(line);
				}
				reader.close();
			}

		} catch (IOException ioe) {

			ioe.printStackTrace();
		}
		String vString = "";
		for (int i = 0; i < mList.size(); i++) {
			vString += mList.get(i);

		}

		return vString;
	}

	/**
	 * Rebuilds mList from the file alone, so lines still pending in mLines are not included.
	 */
	public void resetLogInfo() {
		try {
			mList.clear();
			reader = new InputStreamReader(new FileInputStream(
					LOG_SERVICE_LOG_PATH));
			BufferedReader br = new BufferedReader(reader);

			for (;;) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				mList.add(line);
			}
			reader.close();

		} catch (IOException ioe) {

			ioe.printStackTrace();
		}
	}

	Handler updateBarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Only logs; the runnable sends what = 1 after each batch is written.
			if (writer == null || msg.what != 1) {
				return;
			}
			Log.d(TAG, "write msg into file");

		}

	};
	Runnable updateBarThread = new Runnable() {

		@Override
		public void run() {
			// Holds the lock while writing and clearing mLines and trimming mList.
			lock.lock();
			try {
				doWriteStrings(mLines);
				mLines.clear();
				// Keeps the cached mList within MAX_LINE lines.
				deleteMoreThanLog();
			} finally {
				lock.unlock();
			}

			// The message is sent after the lock is released.
			Message msg = updateBarHandler.obtainMessage();
			msg.what = 1;
			updateBarHandler.sendMessage(msg);

		}

	};

	/**
	 * Sent for every recorded line, so the activity is notified before the batch reaches the file.
	 */
	public void onNotification() {
		if (mActivity != null) {
			Message msg = new Message();
			msg.what = 1;
			mActivity.mHandler.sendMessage(msg);
		}
	}



	public int logLength() {
		return mList.size();
	}

	/**
	 * For example, 1510 cached lines give nDiff = 10, and removing index 0 ten times drops the ten
	 * oldest lines.
	 */
	public void deleteMoreThanLog() {
		int nDiff = logLength() - MAX_LINE;
		if (nDiff > 0) {
			// drop the oldest lines
			for (int i = 0; i < nDiff; i++) {
				mList.remove(0);
			}
		}
	}

	/**
	 * Writes whatever is pending, at any count below or above ten, without taking the lock.
	 */
	public void doLastMessage() {
		doWriteStrings(mLines);
		mLines.clear();
	}

	private void doWriteStrings(List<String> ls) {
		if (writer != null) {
			try {
				for (int i = 0; i < ls.size(); i++) {
					String vString = ls.get(i);
					writer.write(vString);
					// Flushes after every line, so each line reaches the file even if the process
					// ends before close.
					writer.flush();
				}
			} catch (IOException e) {

				e.printStackTrace();
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * mList is cleared only when a writer exists. The singleton is dropped in every case.
	 */
	public static void onFinish() {
		if (g_instance != null) {
			try {
				g_instance.doLastMessage();
				if (g_instance.writer != null) {

					g_instance.writer.close();

					g_instance.mList.clear();

				}

			} catch (IOException e) {

				e.printStackTrace();
			}
			g_instance = null;
		}
	}

	/**
	 * Detaches the activity and empties the display list, then writes the pending lines.
	 */
	public void clearInfo() {
		mActivity = null;
		mList.clear();
		doLastMessage();

	}
}
