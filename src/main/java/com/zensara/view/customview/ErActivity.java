/*
 * Base activity that records in Pref whether the program is in front, keeps small tablets in
 * portrait and swaps a registered background view between portrait and landscape images.
 * Subclasses register the view with setMainBg or setMainBgView. reloadMainBg and configuration
 * changes pick the image from the current orientation, preferring indexes chosen through setMainBg
 * over the default drawables. needRestart lets subclasses go back to EntryActivity when
 * preferences are invalid.
 */
package com.zensara.view.customview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.zensara.easyrote.EntryActivity;
import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;

public class ErActivity extends Activity {

	/**
	 * Resource id applied by reloadMainBg; it is recomputed from the orientation before each use.
	 */
	private int mMainBgRid = 0;
	/**
	 * Portrait and landscape overrides set by setMainBg; 0 means none is set, so the default
	 * drawables apply.
	 */
	private int mMainBgRid2 = 0;
	private int mMainBgRid2_land = 0;

	private View mBgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainBgRid = R.drawable.main_bg;
	}

	/**
	 * The orientation lock, image choice and reload run in this order, so the view gets the image
	 * for the new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setTabletPortraint();
		resetMainBgResource();
		reloadMainBg();
	}

	protected void onStart() {
		super.onStart();

		// The program is marked in front on start and on resume, and cleared on pause.
		Pref.instance().setProgramFront(true);
		setTabletPortraint();
	}

	protected void onPause() {
		super.onPause();

		Pref.instance().setProgramFront(false);
	}

	protected void onResume() {
		super.onResume();

		Pref.instance().setProgramFront(true);
	}

	private void setTabletPortraint() {
		// small tablets are portrait only
		if (DeviceInfo.isTabletPC()) {
			DisplayMetrics dm = DeviceInfo.getScreenOrgWidthHeight();
			// Example: a tablet with an original screen height of 600 pixels is locked to
			// portrait; one of 800 or more may rotate.
			if (dm.heightPixels < 800) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	private void resetMainBgResource() {
		int bgLand = R.drawable.main_bg_land;
		int bg = R.drawable.main_bg;
		// The current Configuration orientation is compared with the Configuration
		// orientation constant here.
		int direction = getResources().getConfiguration().orientation;
		// Landscape takes the landscape override if one is set, else main_bg_land; any other
		// orientation takes the portrait override or main_bg.
		if (DeviceInfo.isTabletPC()) {
			if (direction == Configuration.ORIENTATION_LANDSCAPE) {
				mMainBgRid = (mMainBgRid2_land > 0 ? mMainBgRid2_land : bgLand);
			} else {
				mMainBgRid = (mMainBgRid2 > 0 ? mMainBgRid2 : R.drawable.main_bg);
			}
		} else {
			if (direction == Configuration.ORIENTATION_LANDSCAPE) {
				mMainBgRid = (mMainBgRid2_land > 0 ? mMainBgRid2_land : bgLand);
			} else {
				mMainBgRid = (mMainBgRid2 > 0 ? mMainBgRid2 : bg);
			}
		}
	}

	public void setMainBgView(View bgView) {
		mBgView = bgView;
	}

	public void setMainBg(View bgView, int mainBgRid, int mainBgRid_land) {

		mBgView = bgView;
		// Both fields get the same mapped id, and reloadMainBg later rebuilds mMainBgRid from
		// mMainBgRid2. A negative landscape index keeps the previous landscape override.
		mMainBgRid = getBgResourceId(mainBgRid);
		mMainBgRid2 = getBgResourceId(mainBgRid);
		if (mainBgRid_land >= 0) {
			mMainBgRid2_land = getBgLandResourceId(mainBgRid_land);
		}
	}

	public void setMainBg(int mainBgRid, int mainBgRid_land) {
		mMainBgRid = getBgResourceId(mainBgRid);
		mMainBgRid2 = getBgResourceId(mainBgRid);
		if (mainBgRid_land >= 0) {
			mMainBgRid2_land = getBgLandResourceId(mainBgRid_land);
		}
	}

	/**
	 * Does nothing until a background view is registered.
	 */
	public void reloadMainBg() {
		if (mBgView != null) {
			resetMainBgResource();
			mBgView.setBackgroundResource(mMainBgRid);
		}
	}

	private int getBgResourceId(int index) {
		// Indexes 0 to 5 select a portrait image and any other value falls back to main_bg; for
		// example, 3 gives main_bg_3 and 9 gives main_bg.
		int rid = R.drawable.main_bg;
		switch (index) {
		case 0:
			rid = R.drawable.main_bg;
			break;
		case 1:
			rid = R.drawable.main_bg_1;
			break;
		case 2:
			rid = R.drawable.main_bg_2;
			break;
		case 3:
			rid = R.drawable.main_bg_3;
			break;
		case 4:
			rid = R.drawable.main_bg_4;
			break;
		case 5:
			rid = R.drawable.main_bg_5;
			break;
		default:
			break;
		}

		return rid;
	}

	private int getBgLandResourceId(int index) {
		// Only indexes 0 to 2 are mapped; any other value gives main_bg_land.
		int rid = R.drawable.main_bg_land;
		switch (index) {
		case 0:
			rid = R.drawable.main_bg_land;
			break;
		case 1:
			rid = R.drawable.main_bg_land_1;
			break;
		case 2:
			rid = R.drawable.main_bg_land_2;
			break;
		default:
			break;
		}
		return rid;
	}

	/**
	 * checks whether the preferences are valid and, if not, goes back
	 * to the entry activity<br>
	 * you need return asap if return's value is true
	 * 
	 * @return true if need restart to this app
	 */
	protected boolean needRestart() {
		boolean ret = false;

		if (!Pref.instance().isValid()) {
			Intent intent = new Intent(this, EntryActivity.class);
			this.startActivity(intent);
			finish();
			ret = true;
		}

		return ret;
	}
}
