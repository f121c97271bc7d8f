/*
 * Builds rank statistics for a whole kbase in the same way as the per-book model, but only through
 * a background AsyncTask, with no cache-first pass and no MemModel observation. reload switches
 * the kbase id before loading. Bar position 4 is never filled, so five bars are reported. The rank
 * -2 count is left out of the total but still shown at position 5.
 */
package com.zensara.model.statistic;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class KbaseStatisticModel implements StatisticModel {

    private int m_kbaseId = 0;
    private int m_totalCount = 0;
    private StatisticLoadListener listener;
    private int m_ignoreCount = 0;
    private  int m_learnedTotalCount = 0;
    private boolean m_readCacheOnly = false;

    /**
     * Positions 0–3 and 5 are prefilled; key 4 is never present, so the map has five entries.
     */
    private Map<Integer, RankCountInfo> m_barValues;

    public KbaseStatisticModel(int kbaseId)
    {
        m_kbaseId = kbaseId;

        m_barValues = new HashMap<Integer,RankCountInfo>();
        // Position 4 is not shown for a kbase
        for ( int i =0; i < 6; i++)
        {
            if ( i != 4 )
                m_barValues.put(i, new RankCountInfo());
        }
    }

    /**
     * Reuses the kbase id from the constructor or from the last reload call.
     */
    public void load(boolean readCacheOnly)
    {
        m_readCacheOnly = readCacheOnly;
        LoadTask task = new LoadTask();
        task.execute();
    }

    public void reload(int kbaseId, boolean readCacheOnly)
    {
        m_kbaseId = kbaseId;
        m_readCacheOnly = readCacheOnly;
        LoadTask task = new LoadTask();
        task.execute();
    }

    @Override
    public int getRankCount()
    {
        return 5;
    }

    @Override
    public int getTotal() { return m_totalCount; }

    public int getLearnedTotal() { return m_learnedTotalCount; }

    @Override
    public Map<Integer, RankCountInfo> getRankInfos()
    {
        return m_barValues;
    }
    public StatisticLoadListener getListener() {
        return listener;
    }

    public void setListener(StatisticLoadListener listener) {
        this.listener = listener;
    }

    private boolean loadData()
    {
        boolean retval = false;

        m_totalCount = 0;
        m_learnedTotalCount = 0;
        m_ignoreCount = 0;

        try
        {
            Map<Integer, RankCountInfo> barValues = MemModel.instance().kbaseRankCount(m_kbaseId, m_readCacheOnly);
            int iTotal = 0;

            Iterator<Map.Entry<Integer, RankCountInfo>> iter = barValues.entrySet().iterator();
            while ( iter.hasNext()) {
                Map.Entry<Integer, RankCountInfo> entry = iter.next();
                RankCountInfo info = entry.getValue();
                int iRank = entry.getKey();
                // Example: {-2:7, -1:2, 0:10, 1:4, 3:1} gives iTotal 17, learned 5, ignore 2, and
                // a final total of 15.
                if ( iRank != -2 )
                    iTotal += info.count;

                if ( iRank > 0 && iRank != 2)
                    m_learnedTotalCount += info.count;

                if ( iRank == -1 )
                    m_ignoreCount  = info.count;
            }

            // Unlike the book model, rank 0 is not mapped, so bar 4 stays absent.
            m_barValues.put(0, barValues.get(5));
            m_barValues.put(1, barValues.get(4));
            m_barValues.put(2, barValues.get(3));
            m_barValues.put(3, barValues.get(1));
            m_barValues.put(5, barValues.get(-2));

            // Ignored words counted in iTotal are removed here, as in the book model.
            m_totalCount = iTotal - m_ignoreCount;
        }
        catch ( Exception e )
        {
            Log.e("model", "KbaseStatisticModel.loadData exception:"+e.toString());
        }

        return retval;
    }

    class LoadTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg0) {
            int errorcode = 0;

            loadData();
            return errorcode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if ( listener != null ) {
                listener.onLoadFinished(result);
            }
        }
    }
}
