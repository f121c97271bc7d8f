/*
 * Feeds a single-choice list of the options for one setting, chosen by type number, and writes the
 * chosen position back into the shared SettingData. The constructor stores the type in
 * SettingData, then initData picks the label array and the current selection for that type.
 * getView inflates rows whose radio button id is the row position. The button's listener keeps one
 * button checked, records the choice through setData and closes the hosting Activity after a
 * change. finish writes the background choice to Pref.
 */
package com.zensara.model.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.skin.ErSkinContext;

public class SettingItemAdapter extends BaseAdapter {
	
	/**
	 * Option labels for the current type; getCount and getView read it.
	 */
	private String[] mCurrentDatas;
	private SettingData mSettingData;
	private LayoutInflater mInflater;
	
	/**
	 * Id (row position) of the button checked last; it is -1 until the first check, which decides
	 * whether a check closes the Activity.
	 */
	private int mLastChkIdx = -1;
	/**
	 * Row to pre-check on its first inflation; -1 means none.
	 */
	private int mDefaultChkIdx = -1;
	
	Context mContext = null;
	Context mSkinContext;
	
	public SettingItemAdapter(Context context, int type){
		mSettingData = SettingData.getInstance(context);
		// Written into the shared instance, so every other user of SettingData now sees this type
		// too.
		mSettingData.mCurrentType = type;
		mContext = context;
		mSkinContext = ErSkinContext.skinContext();
		mInflater = LayoutInflater.from(context);
		initData();
	}
	
	// 设置类型与SettingData.SETTING_DATA中的下标对应
	private void initData(){
		switch(mSettingData.mCurrentType){
		case 0:
			mCurrentDatas = mSettingData.mOptionDisplayAnswer;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentDisplayAnswer;
			break;
		case 1:
			mCurrentDatas = mSettingData.mOptionQuestionType;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentQuestionType;
			break;
		case 2:
			mCurrentDatas = mSettingData.mOptionQuestionOrder;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentQuestionOrder;
			break;
		case 3:
			mCurrentDatas = mSettingData.mOptionItemOrder;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentItemOrder;
			break;
		case 4:
			mCurrentDatas = mSettingData.mOptionReviewProgram;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentReviewProgram;
			break;
		case 5:
			mCurrentDatas = mSettingData.mOptionAutoSpeak;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentAutoSpeak;
			break;
		case 6:
			mCurrentDatas = mSettingData.mOptionKnowPauseTime;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentKnowPauseTime;
			break;
		case 7:
			mCurrentDatas = mSettingData.mOptionUnKnowPauseTime;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentUnKnowPauseTime;
			break;
		case 9:
			mCurrentDatas = mSettingData.mOptionSync;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentSyncUser;
			break;
		case 11:
			mCurrentDatas = mSettingData.mOptionBgImages;
			mSettingData.mCurrentValueIndex = mSettingData.mCurrentBgImage;
			break;
		}
		
		// Leaves mDefaultChkIdx at the current index only when that index lies within the label
		// array; e.g. index 5 with 3 labels keeps -1, and no row starts checked.
		for (int i = 0; i < mCurrentDatas.length; ++i) {
			if (i == mSettingData.mCurrentValueIndex) {
				mDefaultChkIdx = i;
				break;
			}
		}		
	}	

	@Override
	public int getCount() {
		return mCurrentDatas.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// Tablets use a flat row layout; both layouts must contain setting_list_title and
		// setting_list_checkbox.
		if(convertView == null){
			if (DeviceInfo.isTabletPC()) {
				convertView = mInflater.inflate(R.layout.setting_option_list_flat, null);
			} else {
				convertView = mInflater.inflate(R.layout.setting_option_list, null);
			}
			
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.setting_list_title);
			holder.radioButton = (RadioButton)convertView.findViewById(R.id.setting_list_checkbox);
			holder.radioButton.setId(position);
			
			// Attached once per inflated row; it reads the position from the button id at check
			// time rather than capturing position.
			holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						boolean isChange = false;
						// A check while mLastChkIdx is -1 is the first one: the pre-check of the
						// default row lands here and only records the value, so it does not close
						// the screen.
						if(mLastChkIdx != -1)
							isChange = true;
						
						if(mLastChkIdx != -1){
							// Looks up the earlier button by its id in the whole Activity, so ids
							// 0..n-1 must not clash with other views there.
							RadioButton tempButton = (RadioButton)((Activity)mContext).findViewById(mLastChkIdx);
							if(tempButton != null)
								tempButton.setChecked(false);
						}
						// The button's id is refreshed on every bind, so it names the position this
						// row currently shows.
						setData(buttonView.getId());
						mLastChkIdx = buttonView.getId();
						
						// Any check after the first closes the Activity, so one tap on a new
						// option saves it and leaves.
						if(isChange){
							((Activity)mContext).finish();
						}
					}
				}
			});
			// Pre-checking fires the listener above because it is already attached; resetting
			// mDefaultChkIdx stops the pre-check from repeating for any later row.
			if(mDefaultChkIdx > -1 && mDefaultChkIdx == position){
				holder.radioButton.setChecked(true);
				mDefaultChkIdx = -1;
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.title.setText(mCurrentDatas[position]);
		// Recycled views get the position they now show, which the listener and the lookup of the
		// earlier button rely on.
		holder.radioButton.setId(position);
		
		holder.title.setTextAppearance(mSkinContext, R.style.settingList);
		return convertView;
	}
	
	public RadioButton getItemRadioButtion(View view){
		return (RadioButton)view.findViewById(R.id.setting_list_checkbox);
	}
	
	/**
	 * Stores nVal both as mCurrentValueIndex and in the mCurrent* field for the current type,
	 * using the same type numbers as initData.
	 */
	public void setData(int nVal){
		mSettingData.mCurrentValueIndex = nVal;
		switch (mSettingData.mCurrentType) {
		case 0:
			mSettingData.mCurrentDisplayAnswer = nVal;
			break;
		case 1:
			mSettingData.mCurrentQuestionType = nVal;
			break;
		case 2:
			mSettingData.mCurrentQuestionOrder = nVal;
			break;
		case 3:
			mSettingData.mCurrentItemOrder = nVal;
			break;
		case 4:
			mSettingData.mCurrentReviewProgram = nVal;
			break;
		case 5:
			mSettingData.mCurrentAutoSpeak = nVal;
			break;
		case 6:
			mSettingData.mCurrentKnowPauseTime = nVal;
			break;
		case 7:
			mSettingData.mCurrentUnKnowPauseTime = nVal;
			break;
		case 9:
			mSettingData.mCurrentSyncUser = nVal;
			break;
		case 11:
			mSettingData.mCurrentBgImage = nVal;
			break;
		}
	}
	
	public void setType(int nType){
		mSettingData.mCurrentType = nType;
	}
	
	static class ViewHolder{
		TextView title;
		RadioButton radioButton;
	}
	
	/**
	 * Needs DATA from SettingData.resetData; an out-of-range position gives an empty string, and
	 * each entry in range is passed to getString as a resource id.
	 */
	public String getItemName(int pos){
		String sRet = "";
		if (pos > -1 && pos < mSettingData.DATA.length) {
			sRet = mContext.getResources().getString(mSettingData.DATA[pos]);
		}
		return sRet;
	}
	
	/**
	 * Writes the background index to Pref only when it is non-negative and differs from the stored
	 * one; e.g. stored 0 and current 2 writes 2 for both orientations, while current 0 writes
	 * nothing. Always returns true.
	 */
	public boolean finish() {
		Pref pref = Pref.instance();
		int bgImageId = pref.getBgImageResourceId();
		
		// 横屏背景与竖屏背景使用同一个索引
		int bgImgCur = mSettingData.mCurrentBgImage;
		int bgImgLandCur = mSettingData.mCurrentBgImage;
		if (bgImgCur >= 0 && bgImgCur != bgImageId) {
			pref.setBgImageResourceId(bgImgCur);
			if (bgImgLandCur >= 0) {
				pref.setBgImageLandResourceId(bgImgLandCur);
			}
		}
		
		return true;
	}
}
