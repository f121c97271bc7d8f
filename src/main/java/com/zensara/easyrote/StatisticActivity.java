/*
 * Shows rank-count statistics in a bar view, either for the current knowledge base (when the
 * "bookId" extra is missing or empty) or for a single book. onCreate picks a layout by device
 * type, starts one of two statistic models with this activity as its listener, and fills the bars
 * at once from whatever the model already holds. When onLoadFinished arrives, it marks loading
 * done, closes any progress dialog and refills the bars. A delayed task opens the progress dialog
 * only if loading has not finished by then. In the knowledge-base case the activity also listens
 * to KbaseModel, so a change of current knowledge base rebuilds the statistics.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.statistic.BookStatisticModel;
import com.zensara.model.statistic.KbaseStatisticModel;
import com.zensara.model.statistic.StatisticLoadListener;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.StatisticBarView;
import com.zensara.view.skin.ErSkinContext;

import java.util.Iterator;
import java.util.Map;

public class StatisticActivity extends ErActivity
	implements KbaseModel.OnLoadListener, StatisticLoadListener
{
	private String m_bookId = "";
	private KbaseStatisticModel m_kbaseStatModel = null;
	private BookStatisticModel m_bookStatModel = null;
	
	private ErProgressDialog progressDialog = null; 
	/**
	 * Set only by onLoadFinished; the delayed task reads it so a fast load never shows the dialog.
	 */
	private boolean m_loaded = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When needRestart() is true, no layout, model or dialog timer is set up.
        if ( !needRestart() ) {
        	if (DeviceInfo.isTabletPC())
        		ErSkinContext.setContentViewEx(this, R.layout.statistic_flat);
        	else
        		ErSkinContext.setContentViewEx(this, R.layout.statistic);
            Intent intent = getIntent();
            
    		HeaderBar headerBar = (HeaderBar)this.findViewById(R.id.header);
    		if ( headerBar != null )
    			headerBar.setActivity(this);
    		
            m_bookId = intent.getStringExtra("bookId");
            if ( m_bookId == null || m_bookId.length() == 0 ) {
            	showKbaseStatistic();
            	headerBar.setTitle(getResources().getString(R.string.kbase_grade_title));
            } else {
            	showBookStatistic();
            	headerBar.setTitle(getResources().getString(R.string.book_grade_title));
            }
            // Show the loading dialog only if loading takes longer than a short delay
            Handler h= new Handler();
    		// The 100 ms delay means the dialog appears only for loads slower than that.
    		h.postDelayed(new Runnable(){  
                @Override  
                public void run() {  
                	if ( !m_loaded )
                	{
	                	String info = StatisticActivity.this.getString(R.string.statistics_loading);
	            		progressDialog = new ErProgressDialog(StatisticActivity.this, info, true);
	            		
                	}
                }  
    		}, 100);
        }
    }
    
    @Override
    public void onDestroy() {
    	// Listeners are cleared so that a load finishing after destruction does not call back into
    	// this activity; the KbaseModel listener is registered only in the knowledge-base case, so
    	// it is cleared only here.
    	if(m_kbaseStatModel != null) {
    		m_kbaseStatModel.setListener(null);
    		m_kbaseStatModel = null;
    		KbaseModel.instance().setListener(null);
    	}
    	if(m_bookStatModel != null)
    	{
    		m_bookStatModel.setListener(null);
    		m_bookStatModel = null;
    	}
        super.onDestroy();
    }
    
	private void showKbaseStatistic(){
		int kbaseId = KbaseModel.instance().currentKbaseId();
    	// On a repeat call from onCurKbaseChanged, the old model is detached first so its pending
    	// callback cannot overwrite the new data. The KbaseModel listener is set only on the first
    	// call, because it stays registered afterwards.
    	if(m_kbaseStatModel != null) {
    		m_kbaseStatModel.setListener(null);
    		m_kbaseStatModel = null;
    	}else {
    		KbaseModel.instance().setListener(this);
    	}
        m_kbaseStatModel = new KbaseStatisticModel(kbaseId);
        m_kbaseStatModel.setListener(this);
        m_kbaseStatModel.load(false);
        // Draws the model's current data before loading completes; onLoadFinished redraws it
        // later.
        updateKbaseStatistic();
	}
	
	private void updateKbaseStatistic() {
		final StatisticBarView statisticBar = (StatisticBarView)findViewById(R.id.curbookstatistic);
    	Map<Integer, RankCountInfo> rankInfos = m_kbaseStatModel.getRankInfos();
        int total = m_kbaseStatModel.getTotal();
        Iterator<Map.Entry<Integer, RankCountInfo>> iter = rankInfos.entrySet().iterator();
        int nProgress = 0;
		while (iter.hasNext()) {
			Map.Entry<Integer, RankCountInfo> entry = iter.next();
			int keyValue = entry.getKey().intValue();
			RankCountInfo info = entry.getValue();
			nProgress = 0;
			// Integer percentage of total, truncated: count 37 of total 120 gives 37000/120 = 308,
			// then 308/10 = 30. The check avoids division by zero and leaves every bar at 0 when
			// total is 0.
			if ( total > 0 )
				nProgress = info.count*1000/total/10;
			statisticBar.set(keyValue, nProgress, info.count);
		}
        statisticBar.setLearnedCount(m_kbaseStatModel.getLearnedTotal());
	}
	
	private void showBookStatistic(){
		m_bookStatModel = new BookStatisticModel();
		m_bookStatModel.setListener(this);
		m_bookStatModel.load(m_bookId, false);
        updateBookStatistic();
	}
	
	private void updateBookStatistic() {
		final StatisticBarView statisticBar = (StatisticBarView)findViewById(R.id.curbookstatistic);
    	Map<Integer, RankCountInfo> rankInfos = m_bookStatModel.getRankInfos();
        int total = m_bookStatModel.getTotal();
        Iterator<Map.Entry<Integer, RankCountInfo>> iter = rankInfos.entrySet().iterator();
        int nProgress = 0;
		while (iter.hasNext()) {
			Map.Entry<Integer, RankCountInfo> entry = iter.next();
			int keyValue = entry.getKey().intValue();
			RankCountInfo info = entry.getValue();
			nProgress = 0;
			// Same truncated percentage as the knowledge-base bars.
			if ( total > 0 )
				nProgress = info.count*1000/total/10;
			statisticBar.set(keyValue, nProgress, info.count);
		}
        statisticBar.setLearnedCount(m_bookStatModel.getLearnedTotal());
        statisticBar.updateBookView(m_bookStatModel.book().getFullName());
	}

	@Override
	public void onLoadFinished(int error) {
		m_loaded = true;
		if ( progressDialog != null )
			progressDialog.dismiss();
		// onCreate starts only one of the two models, so this picks the view that matches it.
		if ( m_kbaseStatModel != null )
			updateKbaseStatistic();
		else if ( m_bookStatModel != null )
			updateBookStatistic();
	}

	@Override
	public void onCurKbaseChanged() {
		// Builds a new model for the newly current knowledge-base id and redraws.
		showKbaseStatistic();
	}

}
