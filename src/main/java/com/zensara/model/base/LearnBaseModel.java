/*
 * Holds the state of one learning session: a list of knowledge records, a current position in it,
 * and a pool of candidate choice records built from that list and the database. createChoiceItems
 * fills the pool from session records in one knowledge base and tops it up from the database;
 * randomSampling then draws from the pool, or from the session list when the pool is empty.
 * Memorization results are buffered by asyncSave and written on a background AsyncTask by
 * commitSave, while resetMems runs the post-learning reset in the background. reset discards any
 * uncommitted buffer, so commitSave must come before it.
 */
package com.zensara.model.base;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.Krecords;
import com.zensara.database.mems.MemOrizeItem;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LearnBaseModel {

    /**
     * Recomputed by createChoiceItems through getChoiceCount; the 30 here only holds until that
     * first call.
     */
    protected int mChoiceCount   = 30;

    protected String mBookMongoId = "";
    protected int    mKbaseId     = 0;
    /**
     * Index into mKrecords of the record being studied; siblings and getCurKbaseId treat index 0
     * as having no current record.
     */
    protected int    mCurIndex    = 0;
    protected int    mTotalCount  = 0;

    protected List<Krecord> mKrecords = new ArrayList<Krecord>();

    /**
     * Filled by asyncSave and handed to a SaveMemTask by commitSave; null whenever nothing is
     * waiting to be written.
     */
    protected List<MemOrizeItem> m_memItems;
    /**
     * Counts asyncSave calls since the last resetMems or reset, and is the only gate deciding
     * whether resetMems starts a task.
     */
    protected int m_memCount;
    protected List<Krecord> mChoiceKrecords = new ArrayList<Krecord>();

    /**
     * Drops uncommitted mem items along with the count, so anything passed to asyncSave is lost
     * unless commitSave ran first.
     */
    protected void reset() {
        mBookMongoId = "";
        mCurIndex    = 0;
        mKbaseId     = 0;
        mTotalCount  = 0;
        m_memCount   = 0;

        m_memItems = null;

        mKrecords.clear();
        mChoiceKrecords.clear();
    }
    
    /**
     * Thirty plus one per five session records, capped at 50: 60 records give 30 + 12 = 42, and
     * 100 or more give 50.
     */
    private int getChoiceCount() {
        int choiceCount = 30 + mKrecords.size() / 5;
        if (choiceCount > 50) {
            choiceCount = 50;
        }
        return choiceCount;
    }
    
    /**
     * Scans in list order and returns the first record's kbase whose type is vocabulary, so a
     * mixed session takes its choices from whichever vocabulary kbase appears first.
     */
    private int getChoiceKbaseId() {
        int kbaseId;
        for (int i = 0 ; i < mKrecords.size() ; i++) {
            kbaseId = KrecordModel.instance().kbaseIdOfKrecord(mKrecords.get(i));
            if (Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY == KbaseModel.instance().kbaseTypeById(kbaseId)) {
                return kbaseId;
            }
        }
        // no vocabulary kbase among the records, fall back to the default one
        kbaseId = 1;
        return kbaseId;
    }

    public void createChoiceItems() {
        mChoiceKrecords.clear();

        int kbaseId = getChoiceKbaseId();
        // Uses the current record's kbase only when the chosen id is not positive and mCurIndex
        // lies inside the list.
        if (kbaseId <= 0 && mCurIndex < mKrecords.size()) {
            kbaseId = KrecordModel.instance().kbaseIdOfKrecord(mKrecords.get(mCurIndex));
        }
        
        mChoiceCount = getChoiceCount();

        //find exist
        for (int i = 0 ; i < mKrecords.size() ; i++) {
            Krecord item = mKrecords.get(i);
            // Records with krecordId 0 never join the pool.
            if (item.krecordId == 0) {
                continue;
            }
            int theKbaseId = KrecordModel.instance().kbaseIdOfKrecord(item);
            if (theKbaseId == kbaseId) {
                mChoiceKrecords.add(item);
            }
        }

        //get db
        if (mChoiceKrecords.size() < mChoiceCount && kbaseId > 0) {
            Krecords krecords = Database.instance().Krecords();

            List<String> ignoreIds = new ArrayList<String>();
            for (int i = 0; i < mChoiceKrecords.size() ; i++) {
                ignoreIds.add(mChoiceKrecords.get(i).refId);
            }

            Kbase kbase = KbaseModel.instance().kbaseById(kbaseId);
            String dict_book_id = kbase.dict_book_id;
            List<Krecord> ret = krecords.prepareChoiceItems(mBookMongoId, kbaseId, dict_book_id, ignoreIds, mChoiceCount - mChoiceKrecords.size());
            // add those item to the end
            mChoiceKrecords.addAll(ret);
        }
    }

    /**
     * Returns count records other than the current one when the source is larger than count;
     * otherwise returns the whole source plus database records for the shortfall, or an empty list
     * when there are no session records.
     */
    public List<Krecord> randomSampling(int count) {
        List<Krecord> ret = new ArrayList<Krecord>();

        if (mCurIndex < 0 || mKrecords.size() <= 0) {
            return ret;
        }

        // The choice pool is preferred; the session list is used only when createChoiceItems has
        // not filled the pool.
        List<Krecord> srcItems = mChoiceKrecords;
        if (0 == srcItems.size()) {
            srcItems = mKrecords;
        }

        //enough items
        if (srcItems.size() > count) {
            List<String> refIds = new ArrayList<String>();
            refIds.add(mKrecords.get(mCurIndex).refId);

            Random r = new Random();
            for (int i = 0 ; i < count; i++) {
                int index = r.nextInt(srcItems.size());
                String refId = srcItems.get(index).refId;
                // A drawn refId that is already taken, or belongs to the current record, is
                // redrawn at most 10 times; after that it is kept, so the result can hold repeats.
                int  tryTime = 10;
                while (refIds.indexOf(refId) != -1 && tryTime > 0) {
                    index = r.nextInt(srcItems.size());
                    refId = srcItems.get(index).refId;
                    tryTime--;
                }
                refIds.add(refId);
                ret.add(srcItems.get(index));
            }
            return ret;
        }

        //find from db
        ret.addAll(srcItems);
        // Takes the kbase from getCurKbaseId, not getChoiceKbaseId, so these extra records can
        // come from a different kbase than the pool.
        int kbaseId = getCurKbaseId();
        if (kbaseId <= 0 && mCurIndex < mKrecords.size()) {
            kbaseId = KrecordModel.instance().kbaseIdOfKrecord(mKrecords.get(mCurIndex));
        }
        Krecords krecords = Database.instance().Krecords();
        List<String> ignoreIds = new ArrayList<String>();
        for (int i = 0 ; i < srcItems.size(); i++) {
            ignoreIds.add(srcItems.get(i).refId);
        }
        if (count - srcItems.size() > 0) {
            Kbase kbase = KbaseModel.instance().kbaseById(kbaseId);
            String dict_book_id = kbase.dict_book_id;
            List<Krecord> choiceItems = krecords.prepareChoiceItems(mBookMongoId, kbaseId, dict_book_id, ignoreIds, count - srcItems.size());
            ret.addAll(choiceItems);
        }
        return ret;
    }
    
    /**
     * Delegates to KrecordModel with the current record's book and ordinal; returns an empty list
     * when mCurIndex is 0 or below or the session is empty.
     */
    public List<Krecord> siblings(int count, boolean forward) {
        List<Krecord> ret = new ArrayList<Krecord>();
        if (mCurIndex <= 0 || mKrecords.size() <= 0) {
            return ret;
        }
        Krecord krecord = mKrecords.get(mCurIndex);
        ret = KrecordModel.instance().getKrecordOfgetKrecordsOfSiblings(
                krecord.book_mongoId, count, krecord.ordinal, forward, true);
        return ret;
    }

    /**
     * Returns the live list, so caller changes alter the session.
     */
    public List<Krecord> getItems() {
        return mKrecords;
    }

    public Krecord getItem() {
        return getItem(mCurIndex);
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public Krecord getItem(int index) {
        if (index >= 0 && index < mKrecords.size()) {
            return mKrecords.get(index);
        }
        return null;
    }

    public void setCurKbaseId(int kbaseId) {
        mKbaseId = kbaseId;
    }

    /**
     * An id set through setCurKbaseId wins; only when it is 0 is the id taken from the current
     * record, and only for an index from 1 to size - 1.
     */
    public int getCurKbaseId() {
        int kbaseId = mKbaseId;
        if (kbaseId == 0 && 
                mCurIndex > 0 &&
                mCurIndex < mKrecords.size()) {
            kbaseId = KrecordModel.instance().kbaseIdOfKrecord(mKrecords.get(mCurIndex));
        }

        return kbaseId;
    }

    public void setCurIndex(int index) {
        mCurIndex = index;
    }

    public int getCurIndex() {
        return mCurIndex;
    }

    public void setBookMongoId(String bookId) {
        mBookMongoId = bookId;
    }

    public String getBookMongoId() {
        return mBookMongoId;
    }

    public void setTotalCount(int count) {
        mTotalCount = count;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
    
    public int getKrecordsSize() {
        return mKrecords == null ? 0 : mKrecords.size();
    }

    /**
     * Only buffers the item; nothing reaches storage until commitSave.
     */
    public void asyncSave(MemOrizeItem item) {
        m_memCount++;
        if (m_memItems == null) {
            m_memItems = new ArrayList<MemOrizeItem>();
        }
        m_memItems.add(item);
    }

    /**
     * The field is cleared after the hand-off, so later asyncSave calls start a new list instead
     * of changing the one the running task is writing.
     */
    public void commitSave() {
        if (m_memItems != null) {
            new SaveMemTask(m_memItems).execute();
            m_memItems = null;
        }
    }

    /**
     * The count is zeroed at once, not when the task finishes, so a second call right after does
     * nothing.
     */
    public void resetMems() {
        if (m_memCount > 0) {
            new ResetMemTask().execute();
            m_memCount = 0;
        }
    }

    /**
     * Writes synchronously on the calling thread, unlike commitSave.
     */
    public void save(List<MemOrizeItem> items) {
        MemModel.instance().saveMems(items);
    }

    /**
     * Inner task that writes one batch; any exception is logged and swallowed, and the result is
     * always 0.
     */
    class SaveMemTask extends AsyncTask<Void, Void, Integer> {
        private List<MemOrizeItem> m_items;
        SaveMemTask(List<MemOrizeItem> items) {
            m_items = items;
        }

        @Override
        protected Integer doInBackground(Void ... unused) {
            int error = 0;
            if (m_items != null) {
                try {
                    Log.v("test", "begin save mems");
                    MemModel.instance().saveMems(m_items);
                    Log.v("test", "end save mems");
                }
                catch (Exception e) {
                    Log.e("model", "LearnBaseModel.saveTask exception:" + e.toString());
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * onPostExecute runs on the main thread and sends notifyAfterLearned even when
     * resetAfterLearned threw, because that exception is caught and only logged.
     */
    class ResetMemTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void ... unused) {
            int error = 0;
            try {
                MemModel.instance().resetAfterLearned();
            }
            catch (Exception e) {
                Log.e("model", "LearnBaseModel.saveTask exception:" + e.toString());
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            MemModel.instance().notifyAfterLearned();
        }
    }
}
