/*
 * Builds per-book rank statistics laid out as six bar positions. load looks up the book, fills the
 * values at once from cache, and then either refreshes them on a background AsyncTask or reports
 * straight to the listener. Each loadData pass reads rank counts from MemModel, sums the total,
 * learned and ignored counts, and remaps source ranks onto bar positions 0–5. From construction
 * the instance observes MemModel and reloads on a reset or on a stat change for its own book. It
 * stops observing when the listener is set to null.
 */
package com.zensara.model.statistic;

import android.os.AsyncTask;

import com.zensara.database.books.Book;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BookStatisticModel  implements StatisticModel, Observer {

    private StatisticLoadListener listener;
    private String m_bookId = "";
    private Book m_book = null;
    private int m_totalCount = 0;
    private int m_learnedTotalCount = 0;
    private int m_ignoreCount = 0;
	 private boolean m_readCacheOnly = false;

    /**
     * Keyed by bar position 0–5 and prefilled with empty RankCountInfo objects, so getRankInfos
     * has six entries before any load. After loadData a value can be null when MemModel returned
     * no count for that rank.
     */
    private Map<Integer, RankCountInfo> m_barValues = new HashMap<Integer, RankCountInfo>();

    public BookStatisticModel() {
        for ( int i = 0; i < 6; i++)
        {
            m_barValues.put(i,new RankCountInfo());
        }

        // Registration happens on every construction, and only setListener(null) removes it, so
        // notifications keep arriving until then.
        MemModel.instance().addObserver(this);
    }

    public void load(final String bookId, final boolean readCacheOnly)
    {
        m_bookId = bookId;
        // With no matching book nothing loads and the listener is not called, but m_bookId has
        // already changed.
        m_book = BookModel.instance().bookById(bookId);
        if ( m_book != null ) {
            // Show cached values right away before the full reload
            m_readCacheOnly = true;
            loadData();

            // The caller's flag replaces the forced cache flag after the first pass. When it is
            // true, that cached pass is the final result and the listener gets 0 synchronously.
            m_readCacheOnly = readCacheOnly;
            if ( !m_readCacheOnly) {
                LoadTask task = new LoadTask();
                task.execute();
            }
            else
            {
                if ( listener != null )
                    listener.onLoadFinished(0);
            }
        }
    }

    public Book book() { return m_book; }

    @Override
    public int getRankCount()
    {
        return 6;
    }

    @Override
    public int getTotal() { return m_totalCount; }

    public int getLearnedTotal() { return m_learnedTotalCount; }

    @Override
    public Map<Integer, RankCountInfo> getRankInfos()
    {
        return m_barValues;
    }

    /**
     * Bar position 4 holds source rank 0 (see loadData). The null check is needed because loadData
     * can store null there while the map size stays six.
     */
    public int CountOfUnLearned() {
        int unlearnedCount = 0;
        if (m_barValues.size() == getRankCount() && m_barValues.get(4) != null)
            unlearnedCount =  m_barValues.get(4).count;

        return unlearnedCount;
    }

    public int ignoreCount() { return m_ignoreCount; }

    public StatisticLoadListener getListener() {
        return listener;
    }

    public void setListener(StatisticLoadListener listener) {
        this.listener = listener;
        if ( listener == null )
            MemModel.instance().deleteObserver(this);
    }

    /**
     * Synchronized because the cache pass in load runs on the caller's thread while LoadTask runs
     * loadData on a background thread, and both reset and fill the same fields.
     */
    private synchronized boolean loadData()
    {
        boolean retval = false;

        // Counters are cleared before the read. If MemModel throws, the totals stay zero while
        // m_barValues keeps the previous mapping.
        m_totalCount = 0;
        m_learnedTotalCount = 0;
        m_ignoreCount = 0;

        try
        {
            Map<Integer, RankCountInfo> barValues = MemModel.instance().bookRankCount(m_bookId, m_book.kbaseId, m_readCacheOnly);
            int iTotal = 0;

            Iterator<Map.Entry<Integer, RankCountInfo>> iter = barValues.entrySet().iterator();
            while ( iter.hasNext()) {
                Map.Entry<Integer, RankCountInfo> entry = iter.next();
                RankCountInfo info = entry.getValue();
                // Example: counts {-1:3, 0:10, 1:4, 2:5, 3:2} give iTotal 24, learned 6 (ranks 1
                // and 3 only, since rank 2 is excluded), ignore 3, and a final total of 21.
                iTotal += info.count;
                int iRank = entry.getKey();
                if ( iRank > 0 && iRank != 2)
                    m_learnedTotalCount += info.count;

                if ( iRank == -1 )
                    m_ignoreCount  = info.count;
            }

            // Map memory ranks to bar positions
            m_barValues.put(0, barValues.get(5));
            m_barValues.put(1, barValues.get(4));
            m_barValues.put(2, barValues.get(3));
            m_barValues.put(3, barValues.get(1));
            m_barValues.put(4, barValues.get(0));
            m_barValues.put(5, barValues.get(-2));

            // Ignored words are counted in iTotal, so they are subtracted here.
            m_totalCount = iTotal - m_ignoreCount;
        }
        catch ( Exception e )
        {
            Log.e("model", "BookStatisticModel.loadData exception:"+e.toString());
        }

        return retval;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Data from MemModel must be a MemsChangedNotify or null, because any other type fails
        // this cast.
        MemsChangedNotify notify = (MemsChangedNotify)data;

        if ( notify != null  )
        {
            boolean needReload = false;
            if ( notify.m_type == MemsChangedNotify.MEMS_RESET )
                needReload = true;
            else if ( notify.m_type == MemsChangedNotify.MEMS_STAT_BOOK ) {
                if ( notify.m_bookId.equals(m_bookId) ) {
                    needReload = true;
                }
            }

            if ( needReload ) {
                // A notified change needs fresh data, so the cache-only flag is cleared before the
                // reload.
                m_readCacheOnly = false;
                LoadTask task = new LoadTask();
                task.execute();
            }
        }
    }

    /**
     * doInBackground runs loadData off the UI thread, and onPostExecute passes the error code,
     * which is always 0, to the listener on the UI thread.
     */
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
