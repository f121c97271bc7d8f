/*
 * Measures study time with a Handler tick once per second, showing the total in an attached
 * TextView as HH:MM:SS and stopping itself once m_idelTimeout seconds pass without a press.
 * pressTimer records the seconds between presses, and getLearnSeconds sums them. Because the
 * Handler is created in the constructor, the object must be built on a thread with a Looper.
 */
package com.zensara.controller.learn;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Vector;

public class LearnTimerController {
	private long mStartTime;
	private long mEscapeTime;
	private long mLastPressTime;
	private TextView mTextView;
	private Handler mHandler;
	private Runnable mTicker;
	private boolean mTickerStopped;
	private int m_idelTimeout = 30;
	private Vector<Integer> mLearnTimes = new Vector<Integer>();
	
	public LearnTimerController(int idelTimeout) {
		m_idelTimeout = idelTimeout;
		reset();
		init();
	}

	public void attachTextView(TextView tv) {
		mTextView = tv;
	}
	
	public void dettachTextView() {
		mTextView = null;
	}
	
	private void init() {
		mHandler = new Handler();
		mTicker = new Runnable() {
			@Override
			public void run() {
				if (!mTickerStopped) {
					long now = SystemClock.uptimeMillis();
					// The shown time is the time folded in by earlier stops plus the current run.
					int second = (int)((mEscapeTime + now - mStartTime)/1000);
					String timestr = formatTime(second);
					if (mTextView != null) {
						mTextView.setText(timestr);
					}
					int escapeSecond = (int)((now - mLastPressTime)/1000);
					if (m_idelTimeout > 0 && escapeSecond >= m_idelTimeout) {
						stop();
					} else {
						// Aligns the next tick to the next whole second of uptime: at 12,345 ms it
						// posts for 13,000.
						long next = now + (1000 - now % 1000);
						mHandler.postAtTime(mTicker, next);
					}
				}
			}
		};
		// The constructor's reset leaves the ticker stopped, so this first run does nothing; start
		// posts it for real.
		mTicker.run();
	}
	
	public void reset() {
		mTickerStopped = true;
		mStartTime = 0;
		mEscapeTime = 0;
		mLastPressTime = 0;
		mLearnTimes.clear();
	}
	
	public void start() {
		mLastPressTime = SystemClock.uptimeMillis();
		if (mStartTime == 0) {
			mStartTime = mLastPressTime;
		}
		if (mTickerStopped) {
			mTickerStopped = false;
			mHandler.post(mTicker);
		}
	}
	
	/**
	 * Restarts only when idle stopping is on and some time has already been counted.
	 */
	public void resume() {
		if (m_idelTimeout > 0 && mEscapeTime > 0) {
			start();
		}
	}
	
	public void pause() {
		if (m_idelTimeout > 0) {
			stop();
		}
	}
	
	/**
	 * Folds the current run into mEscapeTime and clears the start, so a repeated stop adds
	 * nothing.
	 */
	public void stop() {
		mTickerStopped = true;
		if (mStartTime > 0) {
			mEscapeTime += (SystemClock.uptimeMillis() - mStartTime);
			mStartTime = 0;
			mLastPressTime = 0;
		}
	}
	
	public int getLearnSeconds() {
		int second = 0;
		for (int i=0; i<mLearnTimes.size(); i++) {
			second += mLearnTimes.elementAt(i).intValue();
		}
		return second;
	}
	
	public String formatTime(int seconds) {
		String timeString = "";
		
		// For example, 3725 seconds gives "01:02:05"; from 100 hours up, the hour part has more
		// than two digits.
		int hour = (seconds / 3600);
		int minute = ((seconds % 3600) / 60);
		int second = (seconds % 60);
		
		if (hour < 10) {
			timeString += "0" + hour;
		} else {
			timeString += hour;
		}
		
		if (minute < 10) {
			timeString += ":0" + minute;
		} else {
			timeString += ":" + minute;
		}
		
		if (second < 10) {
			timeString += ":0" + second;
		} else {
			timeString += ":" + second;
		}
		
		return timeString;
	}
	
	public int pressTimer() {
		int interval;
		long now = SystemClock.uptimeMillis();
		// With no press time, which is the case after a stop or reset, a fixed 6 seconds is used.
		// Gaps under one second round to 0 and are not recorded.
		if (mLastPressTime == 0) {
			interval = 6;
		} else {
			interval = (int)((now - mLastPressTime)/1000);
		}
		mLastPressTime = now;
        if (interval > 0) {
        	mLearnTimes.add(interval);
        }
        return interval;
	}
}
