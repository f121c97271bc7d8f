/*
 * Backs the settings list: each row shows a setting title and the text of its current option, and
 * user-account rows follow the fixed settings. On creation and in onDataSetChanged it copies
 * values from UserPref and Pref into the shared SettingData. The editing code changes the
 * mCurrent* fields there. finish writes those fields back and saves UserPref only when one of its
 * fields changed. Pause times are stored in milliseconds but shown as option indexes, using the
 * two conversion helpers. Rows 8 and 10 and the last fixed-setting row are drawn as disabled
 * section titles.
 */
package com.zensara.model.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.database.user.UserPref;
import com.zensara.easyrote.R;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;

public class SettingAdapter extends BaseAdapter {

	Context mContext;
	SettingData settingData;
	/**
	 * The option index that stands for a negative stored pause time.
	 */
	private int PAUSE_TIME_MANUAL_OPTION = 6;
	private LayoutInflater mInflater; 
	public SettingAdapter(Context context){

		mContext = context;
		// SettingData is shared through getInstance; resetData runs before initData fills in the
		// current values.
		settingData = SettingData.getInstance(context);
		settingData.resetData();
		mInflater = LayoutInflater.from(context); 
		initData();
	}
	/**
	 * Integer division drops any remainder: 2500 becomes 2, and -1 becomes 6.
	 */
	private int transPauseTimeToOption(int time) {
		return time >= 0 ? time / 1000 : PAUSE_TIME_MANUAL_OPTION;
	}

	/**
	 * 2 becomes 2000 and 6 becomes -1. A stored 2500 therefore comes back as 2000, and finish
	 * counts that as a change.
	 */
	private int pauseTimeFromOption(int option) {
		return option == PAUSE_TIME_MANUAL_OPTION ? -1 : option * 1000;
	}

	private void initData() {
		Pref pref = Pref.instance();
		final UserPref userPref = UserModel.instance().userPref();

		settingData.mCurrentDisplayAnswer = userPref.show_first_study_answer;
		settingData.mCurrentQuestionType = userPref.display_qtype;
		settingData.mCurrentQuestionOrder = userPref.study_item_order;

		// New-item order is kept per user in Pref, with a default of 4, not in UserPref.
		settingData.mCurrentItemOrder = pref.getIntOfCurUser("study_order_new_item", 4);
		settingData.mCurrentReviewProgram = userPref.study_pattern;
		// The boolean becomes index 0 or 1 into mOptionAutoSpeak.
		settingData.mCurrentAutoSpeak = pref.autoSpeak() ? 1 : 0;
		settingData.mCurrentKnowPauseTime = transPauseTimeToOption(userPref.pause_yes);
		settingData.mCurrentUnKnowPauseTime = transPauseTimeToOption(userPref.pause_no);
		settingData.mCurrentSyncUser = pref.getSettingSyncUser();
		// Read for display only; finish does not write the background image back.
		settingData.mCurrentBgImage = pref.getBgImageResourceId();
	}

	public void onDataSetChanged() {

		initData();
		notifyDataSetChanged();

	}


	/**
	 * Auto speak, sync user and item order are always written to Pref and do not count toward the
	 * result. The return value reports only UserPref changes.
	 */
	public boolean finish() {
		final Pref pref = Pref.instance();
		final UserPref userPref = UserModel.instance().userPref();

		boolean changed = false;

		if (userPref.show_first_study_answer != settingData.mCurrentDisplayAnswer) {
			userPref.show_first_study_answer = settingData.mCurrentDisplayAnswer;
			changed = true;

		}

		if (userPref.display_qtype != settingData.mCurrentQuestionType) {
			userPref.display_qtype = settingData.mCurrentQuestionType;
			changed = true;
		}

		if (userPref.study_item_order != settingData.mCurrentQuestionOrder) {
			userPref.study_item_order = settingData.mCurrentQuestionOrder;
			changed = true;
		}

		if (userPref.study_pattern != settingData.mCurrentReviewProgram) {
			userPref.study_pattern = settingData.mCurrentReviewProgram;
			changed = true;
		}

		int pause_yes_time = pauseTimeFromOption(settingData.mCurrentKnowPauseTime);
		if (userPref.pause_yes != pause_yes_time) {
			userPref.pause_yes = pause_yes_time;
			changed = true;
		}

		int pause_no_time = pauseTimeFromOption(settingData.mCurrentUnKnowPauseTime);
		if (userPref.pause_no != pause_no_time) {
			userPref.pause_no = pause_no_time;
			changed = true;
		}

		pref.setAutoSpeak(settingData.mCurrentAutoSpeak > 0);
		pref.setSettingSyncUser(settingData.mCurrentSyncUser);
		pref.setIntOfCurUser("study_order_new_item", settingData.mCurrentItemOrder);

		if (changed) {
			UserModel.instance().savePref(userPref);
		}

		return changed;
	}

	
	/**
	 * Returns a new array on each call with the fixed positions 0, 9, 11 and 13.
	 */
	public int[] getSkipRow(){
		int[] skip_row = {0,9,11,13};
		return skip_row;
	}
	@Override
	public int getCount() {
		// DATA holds both the fixed settings and the user rows, so its length is the full row
		// count.
		return settingData.DATA.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Tablet or phone layout is chosen only when a row is inflated; recycled rows keep their
		// holder in the view tag.
		if(convertView == null){
			if(DeviceInfo.isTabletPC())
			{
				convertView = mInflater.inflate(R.layout.setting_list_flat, null);
			}else{
				convertView = mInflater.inflate(R.layout.setting_list, null);
			}
			
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.setting_list_title);
			holder.answer = (TextView)convertView.findViewById(R.id.setting_list_answer);
			holder.image = (ImageView)convertView.findViewById(R.id.setting_list_image);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// show email as title.
		if(position == 0){
			holder.title.setText(R.string.setting_first_simple_answer);
		}else if(position >= settingData.SETTING_DATA.length){
			// user data.
			holder.title.setText(settingData.getUserMail(settingData.DATA[position]));
			// set user id.
			convertView.setId(settingData.DATA[position]);
		}else	{
			holder.title.setText(settingData.DATA[position]);
		}

		// set data value.
		setItemData(convertView, holder, position);

		return convertView;
	}

	private void setItemData(View v, ViewHolder w, int pos){
		// Title rows hide the answer and image, use the title padding and style, and are disabled.
		if(pos == 8 || pos == 10 || pos == settingData.SETTING_DATA.length - 1){
			w.answer.setVisibility(View.GONE);
			w.image.setVisibility(View.GONE);
			//param	left, top, right, bottom
			int[] padding = SettingData.getInstance(mContext).getTitlePadding();
			w.title.setPadding(padding[0], padding[1], padding[2], padding[3]);
			w.title.setGravity(Gravity.CENTER_VERTICAL);
			w.title.setTextAppearance(mContext,R.style.settingTitle);
			v.setEnabled((false));
		}else{
			// A recycled view may have been a title row, so the answer and image are shown again
			// and the background is reset to 0.
			if(w.answer.getVisibility() == View.GONE){
				w.answer.setVisibility(View.VISIBLE);
				w.image.setVisibility(View.VISIBLE);
				v.setBackgroundColor(0);
			}

			String sVal;
			switch(pos){
			case 0:
				sVal = settingData.mOptionDisplayAnswer[settingData.mCurrentDisplayAnswer];
				break;
			case 1:
				sVal = settingData.mOptionQuestionSimpleType[settingData.mCurrentQuestionType];
				break;
			case 2:
				sVal = settingData.mOptionQuestionOrder[settingData.mCurrentQuestionOrder];
				break;
			case 3:
				sVal = settingData.mOptionItemOrder[settingData.mCurrentItemOrder];
				break;
			case 4:
				sVal = settingData.mOptionReviewProgram[settingData.mCurrentReviewProgram];
				break;
			case 5:
				sVal = settingData.mOptionAutoSpeak[settingData.mCurrentAutoSpeak];
				break;
			case 6:
				sVal = settingData.mOptionKnowPauseTime[settingData.mCurrentKnowPauseTime];
				break;
			case 7:
				sVal = settingData.mOptionUnKnowPauseTime[settingData.mCurrentUnKnowPauseTime];
				break;
			case 9:
				sVal = settingData.mOptionSyncSimple[settingData.mCurrentSyncUser];
				break;
			case 11:
				// An index past the end of mOptionBgImages shows the first option instead.
				sVal = settingData.mCurrentBgImage >= settingData.mOptionBgImages.length ? settingData.mOptionBgImages[0] : settingData.mOptionBgImages[settingData.mCurrentBgImage];
				break;
			default:
				// Positions without a case, including every user row, show the delete text.
				sVal = settingData.mOptionUserDelete;
				break;
			}
			
			w.answer.setText(sVal);
			w.title.setTextAppearance(mContext, R.style.settingList);
			
			if(pos > settingData.SETTING_DATA.length - 1){
				// 当前激活用户不能删除;
				w.image.setVisibility(View.INVISIBLE);
				if(isCurrentUser(settingData.DATA[pos])){
					w.answer.setTextAppearance(mContext, R.style.settingDisable);
					w.answer.setEnabled(false);
				}
			}else{
				// A recycled view may have been a disabled user row, so the answer style and
				// enabled state are reset here.
				w.image.setVisibility(View.VISIBLE);
				// may changed when view updated.
				w.answer.setTextAppearance(mContext, R.style.settingList);
				w.answer.setEnabled(true);
			}
		}
	}
	
	private boolean isCurrentUser(int userId){
		return userId == Pref.instance().userId();
	}
	
	/**
	 * Position of the first user row, just after the fixed settings.
	 */
	public int getUserMinPos(){
		return settingData.SETTING_DATA.length;
	}
	
	/**
	 * Looks up the mail by user id, removes that user's data through UserModel, then resets
	 * SettingData before redrawing the list.
	 */
	public void removeUserData(int userId){
		// can not remove current user. 
		if(isCurrentUser(userId))	return;
		
		String email = settingData.getUserMail(userId);
		
		UserModel.instance().removeUserData(email);
		
		settingData.resetData();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Caches the three row views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder{
		TextView title;
		TextView answer;
		ImageView image;
	}
	

}
