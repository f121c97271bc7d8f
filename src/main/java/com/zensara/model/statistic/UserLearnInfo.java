/*
 * Lazily created singleton caching the current user's learning summary from MemModel: hard rank,
 * hard index capped at 50, and today's and total study seconds. load runs loadData on an AsyncTask
 * and then calls the listener. It observes both Pref and MemModel. It reloads on a current-user
 * change (only when the database is open) or on a mem reset or add.
 */
package com.zensara.model.statistic;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.mems.HardRank;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.log.Log;

import java.util.Observable;
import java.util.Observer;

public class UserLearnInfo implements Observer {
	
	private OnLoadListener listener;
	
	public interface OnLoadListener{
		public void onLoadFinished(int errCode);
	}
	
	/**
	 * These fields keep their previous values whenever loadData skips or fails.
	 */
	private HardRank m_hardRank = new HardRank();
	private double m_hardIndex = 0.0;
	private String m_hardTip = "";
	private int m_todayStudyTime = 0;
	private int m_totalStudyTime = 0;
	
	private static UserLearnInfo g_userLearnInfo = null;
	
	private UserLearnInfo()
	{
		Pref pref = Pref.instance();
		pref.addObserver(this);
		MemModel memModel = MemModel.instance();
		memModel.addObserver(this);
	}
	
	
	public static UserLearnInfo instance()
	{
		if ( g_userLearnInfo == null )
		{
			g_userLearnInfo = new UserLearnInfo();
		}
		
		return g_userLearnInfo;
	}
	
	// 认识单词数,今日学习的单词数,学习等级值
	public HardRank hardRank() {return this.m_hardRank;}	
	// 难度指数
	public double hardIndex() {return this.m_hardIndex;}	
    // 学习提示
	public String hardTip() {return this.m_hardTip;}	
	// 今日背诵的时间(单位:秒)
	public int todayStudyTime() {return this.m_todayStudyTime;}	
	// 累计背诵的时间(单位:秒)
	public int totalStudyTime() {return this.m_totalStudyTime;}
	
	public OnLoadListener getListener() {
		return listener;
	}

	public void setListener(OnLoadListener listener) {
		this.listener = listener;
	}
	
	public void load()
	{
		LoadUserLearnInfoTask task = new LoadUserLearnInfoTask();
		task.execute();
	}
	
	private void loadData()
	{
		try
		{
			Database database = Database.instance();		
			// When the database is closed nothing changes, yet the listener still receives 0.
			if ( database.isOpen() ) {
				this.m_hardRank = MemModel.instance().hardrank();
				// Caps the index: a hardValue of 63.2 becomes 50, and 12.5 stays 12.5.
				this.m_hardIndex = Math.min(50, MemModel.instance().hardIndex().hardValue);
				this.m_totalStudyTime = MemModel.instance().totalStudyTime();
				this.m_todayStudyTime = MemModel.instance().todayStudyTime();				
			}
		}
		catch ( Exception e )
		{
			Log.e("model", "UserLearnInfo.loadData exception:" + e.toString());
		}
	}
	
	class LoadUserLearnInfoTask extends AsyncTask<Void, Void, Integer> {	
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			int errCode = 0;
			
			loadData();
			
			return errCode;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			if(listener != null){
				listener.onLoadFinished(result);
			}
		}
	}

	@Override
	public void update(Observable obs, Object data) {
		
		// Pref sends PrefChangedNotify. Any other payload is treated as MemsChangedNotify, so an
		// unrelated type would fail the cast.
		if ( data instanceof PrefChangedNotify )		
		{
			PrefChangedNotify notify = (PrefChangedNotify)data;
			if( notify.m_type == PrefChangedNotify.PREF_NOTIFY_CURUSER ) {
				if( Database.instance().isOpen() )
					this.load();					
			}			
		}	
		else
		{
			MemsChangedNotify notify = (MemsChangedNotify)data;
			if( notify != null ) {	
				if( notify.m_type == MemsChangedNotify.MEMS_RESET ||
					notify.m_type == MemsChangedNotify.MEMS_ADDED) {
					this.load();
				}
			}		
		}
	}      
}
