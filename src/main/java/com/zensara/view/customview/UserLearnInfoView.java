/*
 * Shows the user's learning results: a rank image and star level, a difficulty index with one
 * decimal, and today's and total study time. When inflation finishes, the view registers itself as
 * the listener of the shared UserLearnInfo instance and starts a load. The onLoadFinished callback
 * then reads the values from that same instance and fills each child view. Calling refresh starts
 * the load again, and the listener that is already set redraws the view.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.mems.HardRank;
import com.zensara.easyrote.R;
import com.zensara.model.statistic.UserLearnInfo;
import com.zensara.util.device.DeviceInfo;

/**
 * 度量用户的学习成效的ＵＩ
 * 
 */
public class UserLearnInfoView extends LinearLayout implements
        UserLearnInfo.OnLoadListener {

	public UserLearnInfoView(Context c) {
		super(c, null);
	}

	public UserLearnInfoView(Context c, AttributeSet attrs) {
		super(c, attrs);
		// Tablets get a different layout. Both layouts are expected to hold the child ids used
		// below, and every setter skips an id that is missing.
		if (DeviceInfo.isTabletPC()) {
			LayoutInflater.from(c).inflate(R.layout.learninfo_flat, this, true);
		} else {
			LayoutInflater.from(c).inflate(R.layout.learninfo, this, true);
		}
	}

	public void refresh() {
		UserLearnInfo info = UserLearnInfo.instance();
		info.load();
	}

	/**
	 * Picks the two largest units and drops anything smaller. For example, 125 gives 2 minutes 5
	 * seconds, 3600 gives 1 hour, and 3659 gives 1 hour because its 59 leftover seconds make zero
	 * minutes.
	 */
	public static String formatStudyTime(Context c, int seconds) {
		if (seconds == 0)
			return c.getResources().getString(R.string.none);

		String ret = null;
		String scale = null;

		if (seconds < 60) { // 低于60秒，显示为多少秒
			scale = c.getResources().getString(R.string.time_second);
			ret = String.format("%d%s", seconds, scale);
		} else if (seconds < 3600) { // 低于１小时，显示为多少分钟多少秒
			scale = c.getResources().getString(R.string.time_second);
			String scaleMinute = c.getResources().getString(
			        R.string.time_minute);
			int remain = seconds % 60;
			if (remain > 0) {
				ret = String.format("%d%s%d%s", seconds / 60, scaleMinute,
				        remain, scale);
			} else {
				ret = String.format("%d%s", seconds / 60, scaleMinute);
			}
		} else { // 不低于１小时，显示为多少小时多少分钟
			scale = c.getResources().getString(R.string.time_minute);
			String scaleHour = c.getResources().getString(R.string.time_hour);
			int remain = seconds % 3600;
			int minute = remain / 60;
			if (minute > 0) {
				ret = String.format("%d%s%d%s", seconds / 3600, scaleHour,
				        minute, scale);
			} else {
				ret = String.format("%d%s", seconds / 3600, scaleHour);
			}
		}

		return ret;
	}

	private void setUserRank(int majorRank, int minorRank) {
		ImageView rank = (ImageView) findViewById(R.id.userlearninfo_rank);
		if (rank != null) {
			// Image levels start at zero, so major rank 1 maps to level 0.
			rank.setImageLevel(majorRank - 1);
		}
		ImageView rankStar = (ImageView) findViewById(R.id.userlearninfo_rankstar);
		if (rankStar != null) {
			rankStar.setImageLevel(minorRank);
		}
	}

	private void setHardIndex(double hardIndex, String tip) {
		TextView view = (TextView) findViewById(R.id.userlearninfo_hardindex);
		if (view != null) {
			// One decimal place, so 2.46 shows as "2.5".
			view.setText(String.format("%.1f", hardIndex));
		}
	}

	private void setTodayStudyTime(int seconds) {
		TextView timeView = (TextView) findViewById(R.id.userlearninfo_time);
		if (timeView != null) {
			String message;
			if (seconds > 0) {
				message = formatStudyTime(getContext(), seconds);
			} else {
				message = getResources().getString(
				        R.string.userlearninfo_learn_nothing);
			}
			timeView.setText(message);
		}
	}

	private void setTotalStudyTime(int seconds) {
		TextView timeView = (TextView) findViewById(R.id.userlearninfo_totaltime);
		if (timeView != null) {
			String message;
			// Totals under an hour show a fixed phrase instead of minutes, so 1800 seconds shows
			// that phrase rather than 30 minutes.
			if (seconds >= 3600) {
				message = formatStudyTime(getContext(), seconds);
			} else if (seconds > 0) {
				message = getResources().getString(
				        R.string.userlearninfo_in_onehour);
			} else {
				message = getResources().getString(R.string.none);
			}
			timeView.setText(message);
		}
	}

	private void updateView() {
		UserLearnInfo info = UserLearnInfo.instance();

		HardRank hardRank = info.hardRank();
		setUserRank(hardRank.major, hardRank.minor);
		setHardIndex(info.hardIndex(), info.hardTip());
		setTodayStudyTime(info.todayStudyTime());
		setTotalStudyTime(info.totalStudyTime());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		UserLearnInfo info = UserLearnInfo.instance();
		// The listener must be set before load(), so the finish callback can reach this view.
		info.setListener(this);
		info.load();
	}

	@Override
    public void onLoadFinished(int error) {
		updateView();
    }
}
