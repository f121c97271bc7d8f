/*
 * Holds the settings screens' state in one shared instance: the string id of each setting row, the
 * option labels each row offers, and the selected option index for each setting. getInstance
 * creates it once, using the first Context passed, and the constructor loads option labels and
 * title padding from that Context's resources. resetData builds DATA, which is the row list with
 * registered user ids appended after the fixed settings. getUserMail looks up a user's email in
 * the same user list. The adapter reads and writes mCurrentType, mCurrentValueIndex and the
 * mCurrent* indices.
 */
package com.zensara.model.settings;

import android.content.Context;

import com.zensara.easyrote.R;
import com.zensara.model.user.RegUser;
import com.zensara.model.user.UserModel;

import java.util.List;

public final class SettingData {
	/**
	 * Index into SETTING_DATA of the setting being edited; the adapter sets it before mapping the
	 * type to an option list.
	 */
	public int mCurrentType = 0;
	
	/**
	 * Rows of the settings list in display order; a row's position here is the type number the
	 * adapter switches on, e.g. 11 is setting_bg_image.
	 */
	public int[] SETTING_DATA = {
		R.string.setting_first_answer,	
		R.string.setting_type,			
		R.string.setting_question_order,
		R.string.setting_item_order,	
		R.string.setting_review_program,
		R.string.setting_auto_speak,	
		R.string.setting_know_pause_time,
		R.string.setting_unknow_pause_time,
		R.string.setting_sync,				
		R.string.setting_sync_user_info,
		R.string.setting_bg_change,
		R.string.setting_bg_image,
		R.string.setting_user_info
	};
	public String[] mOptionDisplayAnswer;	//首先显示内容
	public String[] mOptionQuestionType;	//题目类型
	public String[] mOptionQuestionSimpleType;
	public String[] mOptionQuestionOrder;	//题目顺序
	public String[] mOptionItemOrder;		//选项顺序
	public String[] mOptionReviewProgram;	//复习程序
	public String[] mOptionAutoSpeak;		//自动朗读
	public String[] mOptionKnowPauseTime;	//认识停留时间
	public String[] mOptionUnKnowPauseTime;	//不认识停留时间
	public String[] mOptionSync;			//同步
	public String[] mOptionSyncSimple;		//同步(偏单机版)
	public String[] mOptionBgImages;		//背景图片
	public String mOptionUserDelete;		//删除用户
	/**
	 * Index 0 is the default portrait image; the other four slots hold 0.
	 */
	public int[]	mOptionBgImageResource = {R.drawable.main_bg, 0, 0, 0, 0};		//背景图片资源
	public int[]	mOptionBgImageLandResource = {R.drawable.main_bg_land, 0, 0, 0, 0};	//横屏背景图片资源

	
	/**
	 * Each mCurrent* index is a position in the matching mOption* array and starts at 0 unless set
	 * elsewhere.
	 */
	public int	mCurrentDisplayAnswer;	//首先显示内容Position
	public int	mCurrentQuestionType;	//题目类型
	public int	mCurrentQuestionOrder;	//题目顺序
	public int	mCurrentItemOrder;		//选项顺序
	public int	mCurrentReviewProgram;	//复习程序
	public int	mCurrentAutoSpeak;		//自动朗读
	public int	mCurrentKnowPauseTime;	//认识停留时间
	public int	mCurrentUnKnowPauseTime;	//不认识停留时间
	public int	mCurrentSyncUser;			//同步用户
	public int	mCurrentBgImage;		//背景图片id
	
	/**
	 * Selected index of the setting whose type is in mCurrentType.
	 */
	public int mCurrentValueIndex;	//用于保存当前设置中的值

	/**
	 * Built by resetData: the SETTING_DATA string ids come first, then one user id per registered
	 * user; null until resetData runs.
	 */
	public int[] DATA;
	
	/**
	 * Left, top, right, bottom; initTitlePadding replaces these fallback values with dimension
	 * resources.
	 */
	public int[] TITLE_PADDING = {13, 10, 10, 10};							//标题栏的padding	
	
	private void initTitlePadding(){
		// getDimension returns pixels as a float, and the cast drops the fraction, e.g. 13.5
		// becomes 13.
		TITLE_PADDING[0] = (int)mContext.getResources().getDimension(R.dimen.setting_padding_left);
		TITLE_PADDING[1] = (int)mContext.getResources().getDimension(R.dimen.setting_padding_top);
		TITLE_PADDING[2] = (int)mContext.getResources().getDimension(R.dimen.setting_padding_right);
		TITLE_PADDING[3] = (int)mContext.getResources().getDimension(R.dimen.setting_padding_bottom);
	}
	/**
	 * Returns the shared array itself, so a caller's changes affect every later caller.
	 */
	public int[] getTitlePadding(){
		return TITLE_PADDING;
	}

    public Context mContext;
	private static SettingData g_instance = null;
	public SettingData(Context ctx){
		mContext = ctx;
		initData();
	}
	
    /**
     * Synchronized so two threads cannot both create an instance; later calls ignore ctx and keep
     * the Context passed first.
     */
    public static synchronized SettingData getInstance(Context ctx) {
    	if (g_instance == null) {
    		g_instance = new SettingData(ctx);
    	}
    	return g_instance;
    }
    
    
    /**
     * Runs from the constructor; every array is read from the stored Context's resources at the
     * time of the call.
     */
    public void initData() {
    	mOptionDisplayAnswer = mContext.getResources().getStringArray(R.array.setting_item_display_answer);
    	mOptionQuestionType = mContext.getResources().getStringArray(R.array.setting_item_question_type);
    	mOptionQuestionSimpleType = mContext.getResources().getStringArray(R.array.setting_item_question_simple_type);
    	mOptionQuestionOrder = mContext.getResources().getStringArray(R.array.setting_item_question_order);
    	mOptionItemOrder = mContext.getResources().getStringArray(R.array.setting_item_order_option);
    	mOptionReviewProgram = mContext.getResources().getStringArray(R.array.setting_item_review_program);
    	mOptionAutoSpeak = mContext.getResources().getStringArray(R.array.setting_item_auto_speak);
    	mOptionKnowPauseTime = mContext.getResources().getStringArray(R.array.setting_item_know_pause_time);
    	mOptionUnKnowPauseTime = mContext.getResources().getStringArray(R.array.setting_item_unknow_pause_time);
    	mOptionSync = mContext.getResources().getStringArray(R.array.setting_item_sync_option);
    	mOptionSyncSimple = mContext.getResources().getStringArray(R.array.setting_item_sync_simple_option);
    	mOptionBgImages = mContext.getResources().getStringArray(R.array.setting_item_bg_image);
    	mOptionUserDelete = mContext.getResources().getString(R.string.setting_act_del);
    	
    	initBgImageResource();
    	initTitlePadding();
    }
    
    public void resetData() {
        List<RegUser> users = UserModel.instance().regUsers();
    	// Example: 13 fixed settings and 2 registered users give a length of 15, with the user ids
    	// at positions 13 and 14.
    	DATA = new int[users.size() + SETTING_DATA.length];
    	for (int i = 0; i < SETTING_DATA.length; ++i) {
    		DATA[i] = SETTING_DATA[i];
    	}
    	
    	final int nBegin = SETTING_DATA.length;
    	for (int j = 0; j < users.size(); ++j) {
    		DATA[nBegin + j] = users.get(j).m_userId;
    	}
    }
    
    /**
     * Linear search of the registered users; returns the first matching email, or an empty string
     * when no user has this id.
     */
    public String getUserMail(int userId) {
    	String sMail = "";
        List<RegUser> users = UserModel.instance().regUsers();
    	for (int j = 0; j < users.size(); ++j) {
    		if (userId == users.get(j).m_userId) {
    			sMail = users.get(j).m_email;
    			break;
    		}
    	}
    	return sMail;
    }
    
    private void initBgImageResource() {
    	// 额外的背景图片暂不加载
    	for (int i = 1; i < 5; ++i) {
    	}
    }
}
