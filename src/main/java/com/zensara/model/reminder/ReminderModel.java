/*
 * Keeps a cached list of pending learn and review counts per knowledge base, rebuilds it on a
 * background AsyncTask, and reports to one listener. The singleton registers with the preferences
 * and memory models. A current-user change, or a reset or added notification, calls load().
 * refresh() reloads when asked to or when the last load is close to the interval old. loadData
 * builds a fresh list, with the note book row first when it has pending work. It then compares
 * that list with the cached one to decide whether onDataChanged should fire. The listener is
 * called from onPostExecute, which AsyncTask runs on the UI thread.
 */
package com.zensara.model.reminder;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.mems.ReminderTask;
import com.zensara.database.mems.TaskItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ReminderModel implements Observer {
	/**
	 * 15*60 = 900, in the same units as DataTable.adjustedNowUtc(); refresh measures elapsed time
	 * against this.
	 */
	public static final int   REMIND_INTERVAL  = 15*60;
    /**
     * Copied from task.type at the end of each completed load; it stays 0 until the first load
     * finishes.
     */
    private  int  m_reminderType = 0 ;
    /**
     * Set and cleared only inside loadData, which runs on the background thread; load() checks it,
     * refresh() does not.
     */
    private  boolean m_isLoading = false;
    /**
     * Written at both the start and the end of loadData; it is 0 before any load, so the first
     * refresh always reloads.
     */
    private long m_lastLoadTime ;
    private OnLoadListener listener ;
    
    /**
     * Replaced with a new list on each completed load rather than edited, so a list a caller got
     * earlier keeps the older data.
     */
    private List<KbaseLearnReviewInfo>   m_learnReviewInfo ;
    
    public interface OnLoadListener{
    	void onLoadFinished(int errcode);
        void  onDataChanged();
    }
    private static ReminderModel g_reminderModel = null ;
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized ReminderModel instance(){
		if(g_reminderModel == null){
			g_reminderModel = new ReminderModel();
		}
		return g_reminderModel ;
	}
    
    /**
     * Registration here makes update() receive preference and memory-model notifications for the
     * whole life of the singleton.
     */
    private ReminderModel(){
        Pref pref = Pref.instance();
        pref.addObserver(this);	
        
        MemModel.instance().addObserver(this);        
        m_learnReviewInfo = new ArrayList<KbaseLearnReviewInfo>();        
    }
    
    /**
     * The flag becomes true only once doInBackground starts, so it only blocks calls made while a
     * load is already running.
     */
    public void  load(){
    	if(!m_isLoading){
    		new LoadReminderTask().execute();
    	}
        else{
        	Log.v("test","reminder loading...");
        }
    }
    
    /**
     * The 120 margin brings the reload forward: with the last load at 1000, now = 1781 gives 1781
     * - 1000 + 120 = 901 > 900 and reloads, while now = 1780 gives exactly 900 and does not.
     */
    public void refresh(boolean manually){
    	final long now = DataTable.adjustedNowUtc();
    	if(manually || (now - m_lastLoadTime + 120 > REMIND_INTERVAL)){
    		new LoadReminderTask().execute();
    	}
    }
    
    public OnLoadListener getListener() {
		return listener;
	}

	public void setListener(OnLoadListener listener) {
		this.listener = listener;
	}

	public int reminderType(){
    	return m_reminderType;
    }
    
	/**
	 * Sums every row, including the note book row (kbaseId 0).
	 */
	public int totallearnCount(){
		int nRetval = 0;
		if(m_learnReviewInfo.size()>0){
			for(KbaseLearnReviewInfo item : m_learnReviewInfo){
				nRetval += item.learnCount;
			}
		}
		return nRetval ;
	}
	
	/**
	 * The kbaseId > 0 test leaves out the note book row. For example, a note book with 5 reviews
	 * and one kbase with 3 gives 3.
	 */
	public int totalreviewCount(){
		int nRetval = 0;
		if(m_learnReviewInfo.size()>0){
			for(KbaseLearnReviewInfo item : m_learnReviewInfo){
				if(item.kbaseId > 0){
					nRetval += item.reviewCount;
				}
			}
		}
		return nRetval ;
	}
    public List<KbaseLearnReviewInfo> kbaseLearnReviewInfo(){
    	return m_learnReviewInfo ;
    }
    
    /**
     * Returns true when the reminder type or any row's id or counts differ from the cache. It
     * returns false when the database is closed. Any exception is logged, and the cache keeps its
     * old contents if the exception is thrown before the swap.
     */
    private boolean loadData(){
    	boolean changed = false;
    	m_isLoading = true;
        try{
            if (!Database.instance().isOpen()){
                m_isLoading = false;
                return false;
            }            
                       
            // Stamped before the queries, so a load that throws part way still delays the next
            // timed refresh.
            m_lastLoadTime = DataTable.adjustedNowUtc();
            final ReminderTask task = MemModel.instance().reminderTask();
            
            List<KbaseLearnReviewInfo>  learnReviewInfo = new ArrayList<KbaseLearnReviewInfo>() ;
              
            int  unLearnCountOfNoteBook  = NoteKrecordModel.instance().krecordsCountOfUnLearned() ;
            int  reviewCountOfNoteBook   = NoteKrecordModel.instance().krecordsCountOfReview() ;
            // The note book row is added only when it has unlearned or review items; kbaseId 0
            // marks it.
            if( unLearnCountOfNoteBook > 0 || reviewCountOfNoteBook > 0){
            	KbaseLearnReviewInfo  info = new KbaseLearnReviewInfo();
            	info.kbaseId =  0 ;
            	info.kbaseName = BookModel.instance().noteBook().name ;
            	info.bookId    = BookModel.instance().noteBookId() ;
            	info.learnCount = unLearnCountOfNoteBook ;
            	info.reviewCount = reviewCountOfNoteBook ;
            	info.time   = 0 ;
            	learnReviewInfo.add(info);
            	
            	// Types 0 and -1 are replaced on the task object that MemModel returned: 2 when
            	// unlearned items exist, otherwise 1.
            	if(task.type == 0 || task.type == -1){
            		if( unLearnCountOfNoteBook > 0 ){
            			task.type = 2;
            		}
            		else{
            			task.type = 1;
            		} 
            	} 
            }

            if(task.tasks!=null && task.tasks.size() > 0){
            	Iterator<Map.Entry<Integer,TaskItem>> iter = task.tasks.entrySet().iterator();
                while(iter.hasNext()){
                	Map.Entry<Integer, TaskItem> entry = iter.next();
                	int kbaseId = entry.getKey();
                	Kbase kbase = KbaseModel.instance().kbaseById(kbaseId);
                	// Only kbases that exist, have a positive id and count as learned get a row.
                	// Rows follow the map's iteration order.
                	if(kbase != null && kbase.id > 0 && KbaseModel.instance().isLearnedKbase(kbase.id)){
                		TaskItem item= entry.getValue() ;                		               		
                		KbaseLearnReviewInfo  info = new KbaseLearnReviewInfo();
                		info.kbaseId =  kbaseId ;
                		info.kbaseName = kbase.name ;
                		info.bookId    = item.bookId ;
                		info.learnCount = item.learnCount ;
                		info.reviewCount = item.reviewCount;
                		info.time   =item.time;
                		learnReviewInfo.add(info);
                	}           	
                }           
            }
            
            // A change is a different type or row count; otherwise rows are compared by position
            // on id, learnCount and reviewCount only. Name, bookId and time are not compared.
            if(m_reminderType != task.type ||  m_learnReviewInfo.size() != learnReviewInfo.size()){
            	changed = true ;
            }
            else{
            	for(int i= 0;i<learnReviewInfo.size()&&!changed;i++){
            		KbaseLearnReviewInfo  newInfo = learnReviewInfo.get(i);
            		KbaseLearnReviewInfo  oldInfo = m_learnReviewInfo.get(i);
            		if(newInfo.kbaseId != oldInfo.kbaseId){
            			changed = true ;
            		}
            		else if(newInfo.learnCount != oldInfo.learnCount){
            			changed = true ;
            		}
            		else if(newInfo.reviewCount != oldInfo.reviewCount){
            			changed = true ;
            		}
            	}           	
            }
            // The type and list are swapped in only after the comparison, because the comparison
            // needs the old list.
            m_reminderType = task.type;
            m_learnReviewInfo = learnReviewInfo;		                
            m_lastLoadTime = DataTable.adjustedNowUtc();
        }catch(Exception e){
        	Log.e("model","ReminderModel.loadData exception:"+e.toString());
        }
        // Reached after a normal finish or a caught exception; the closed-database path clears the
        // flag itself.
        m_isLoading = false;
        return changed;
    }
    
    @Override
	public void update(Observable observable, Object data) {
    	// Only a current-user change with an open database triggers a load.
    	if(data instanceof PrefChangedNotify){    		
    		if( ((PrefChangedNotify)data).m_type == PrefChangedNotify.PREF_NOTIFY_CURUSER && Database.instance().isOpen()){
    			this.load();
    		}
    	}    	
    	else{
    		 // A null data fails the instanceof test above and arrives here, where the null check
    		 // skips it.
    		 final  MemsChangedNotify notify=(MemsChangedNotify)data;
    		if( notify != null && (notify.m_type==MemsChangedNotify.MEMS_RESET 
    				|| notify.m_type == MemsChangedNotify.MEMS_ADDED )){
    			this.load();
    		}
    	}
    }
    
	/**
	 * One task per load. doInBackground always returns 0, so onLoadFinished always receives 0. The
	 * listener field is read at post time, not at start.
	 */
	final class LoadReminderTask extends AsyncTask<Void, Void, Integer>{		
        /**
         * Carries loadData's result from the background thread to onPostExecute for this task
         * only.
         */
        private  boolean m_dataChanged  = false ; 
		
		protected Integer doInBackground(Void... unused){		    
            m_dataChanged = loadData();
            return 0;
		}

        protected void onPostExecute(Integer result){
        	if(listener != null){
        		listener.onLoadFinished(result);
        		if(m_dataChanged){
        			listener.onDataChanged();
        		}
        	}         
        }
    }

}
