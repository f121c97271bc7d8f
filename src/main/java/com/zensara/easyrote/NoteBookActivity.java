/*
 * Shows the note book: a list of noted knowledge records under two collapsible title rows, with
 * buttons for study and statistics and a popup menu for each record. onCreate registers the
 * activity as an observer of NoteKrecordModel and as a sync listener, builds the views, then
 * creates NoteListAdapter, whose constructor may ask the sync controller to download records not
 * yet held locally. Sync notifications and model changes both lead to a reload of the adapter and
 * a refresh of the item count label. Every click or touch first hides the popup menu. onDestroy
 * saves marks, cancels record syncing and removes both registrations.
 */
package com.zensara.easyrote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.learn.MarkController;
import com.zensara.controller.session.SessionController;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NoteKrecordIdInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NoteBookActivity extends ErActivity implements
        View.OnClickListener, Observer, View.OnTouchListener,
        NoteListMenuView.NotepadListener, DataSyncServiceController.DataSyncServiceListener{
	private ListView		mListView;
	private NoteListAdapter m_adapter;	
	
	private LinearLayout 	mToolbar;
	private LinearLayout 	mListbar;
	private LinearLayout 	mMarkLayout;
	private ImageView 		mIvToolbar;
	private ImageView 		mIvListbar;
	private TextView 		mTvToolText;
	private TextView 		mTvListText;
	private NoteListMenuView 	mNoteMenuView;

	private boolean mToolExpand = true;
    private boolean mListExpand = true;
	private long mLastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When needRestart reports true, setup stops here, so no observer, listener, views or
		// adapter are set up.
		if (needRestart()) {
			return;
		}

		ErSkinContext.setContentViewEx(this, R.layout.notelist);
		
		// Paired with deleteObserver in onDestroy; while registered, update reloads the list
		// whenever the model notifies.
		NoteKrecordModel.instance().addObserver(this);
		addListenService();
		
		init();
	}

	@Override
	public void onDestroy() {
        // Pending mark changes are committed before the listeners are dropped.
        MarkController.instance().saveAndCommit();
		// Also cancels any record download the adapter started, so no sync result arrives after
		// the screen is gone.
		removeService();
		
		NoteKrecordModel.instance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rows show mark state, so they are redrawn when marks have changed and are still unsaved.
		if (MarkController.instance().needSave()) {
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Order matters: initUI finds mListView before initListener attaches the adapter, and
	 * initData's item count reads m_adapter, which initListener creates.
	 */
	private void init() {
		initHeader();
		initUI();
		initListener();
		initData();
	}
	
	private void addListenService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
	}
	
	private void removeService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		// syncController can be null, in which case only the listener is removed.
		if (syncService.syncController != null) {
			syncService.syncController.cancelSyncKreocrds();
		}
		syncService.removeListener(this);
	}
	
	private void initHeader() {
        HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setTitle(getResources().getString(R.string.notebook_title));
			
			headerBar.setOnBackListener(new HeaderBar.backListener() {
				public void goBack() {
					NoteBookActivity.this.finish();
				}
				
				public boolean canGoback() {
					return true;
				}
			});
		}
	}
	
	private void initUI() {
		mListView = (ListView) findViewById(R.id.notes);
		mToolbar = (LinearLayout) findViewById(R.id.layout_titlebar_options);
		mListbar = (LinearLayout) findViewById(R.id.layout_listbar);
		mMarkLayout = (LinearLayout)findViewById(R.id.markLayout);
		
		mIvToolbar = (ImageView)findViewById(R.id.kbaseitem_expand);
	    mIvListbar = (ImageView)findViewById(R.id.imageview_book_expand);
	    mTvToolText = (TextView)findViewById(R.id.kbaseitem_name);
	    mTvListText = (TextView)findViewById(R.id.textview_item_name);
	    Button btnStudy = (Button)findViewById(R.id.btn_study);
	    Button btnChart = (Button)findViewById(R.id.btn_chart);
	    
	    mListView.setOnTouchListener(this);
	    mToolbar.setOnTouchListener(this);
	    btnStudy.setOnClickListener(this);
	    btnChart.setOnClickListener(this);
	    
        LinearLayout llMain = (LinearLayout)findViewById(R.id.layout_main_title);
	    LinearLayout llSub = (LinearLayout)findViewById(R.id.layout_subtitle);
	    
        // onClick toggles, so one call per title applies the starting state: both flags start
        // true, so the toolbar and list are shown with the expand icon and the flags flip to
        // false, making the user's first tap collapse them.
        onClick(llMain);
        onClick(llSub);
	    
	    llMain.setOnClickListener(this);
	    llSub.setOnClickListener(this);

        // Child views are kept from taking focus so the title rows themselves receive the clicks.
        llMain.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        llSub.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	    
	    resetNoteMenuView();
	}
	
	/**
	 * The menu view is created and added to mMarkLayout only once; later calls only reset it to
	 * the item layout in the not-noted state.
	 */
	private void resetNoteMenuView() {
	    if (mNoteMenuView == null) {
    		mNoteMenuView = new NoteListMenuView(this);
    		mNoteMenuView.setNotepadListener(this);
    		mMarkLayout.addView(mNoteMenuView);
	    }
		mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_ITEM, false);
	}
	
	private void initListener(){
        // set adapter
        m_adapter = new NoteListAdapter(this);
        mListView.setAdapter(m_adapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private void initData() {
		mTvToolText.setText(getResources().getString(R.string.notebook_title));
		mTvListText.setText(getResources().getString(R.string.bookitem_list));
		
		setItemCount();
	}
	
	private void setItemCount() {
		//set item count
		TextView tvNumber = (TextView)findViewById(R.id.textview_number);
		// The label text and the adapter's row count are joined by a space, for example the label
		// followed by 12.
		String s = String.format("%s %d", getResources().getString(R.string.item_count), m_adapter.getCount());
		tvNumber.setText(s);
	}	
	
	@Override
	public void onSyncServiceConnected() {
	}
	
	@Override
	public void onSyncNotify(SyncNotify notify) {
		// Only record syncs matter here; finished and failed are handled alike, because reload
		// marks any record still not cached as failed.
		if (notify.m_type == SyncType.SYNC_KRECORDS) {
			if (notify.m_status == SyncStatus.SYNC_STARTED) {
				
			} else if (notify.m_status == SyncStatus.SYNC_FINISHED) {
				m_adapter.updateAfterSync();
				setItemCount();
			} else if (notify.m_status == SyncStatus.SYNC_FAILED) {
				m_adapter.updateAfterSync();
				setItemCount();
			}
		}
	}

	public void onClick(View v) {
		hideNoteMenu();
		switch (v.getId()) {
		case R.id.layout_main_title:
			//change state
			if (mToolExpand) {
				mIvToolbar.setBackgroundResource(R.drawable.booklist_expand);
				mToolbar.setVisibility(View.VISIBLE);
			} else {
				mIvToolbar.setBackgroundResource(R.drawable.booklist_collapse);
				mToolbar.setVisibility(View.GONE);
			}
			// Flipping the flag makes the next click take the other branch.
			mToolExpand = mToolExpand?false:true;
			break;
		case R.id.btn_study:
			{
				Intent intent = new Intent(this, LearnOptionActivity.class);
				String bookId = BookModel.instance().noteBookId();;
				intent.putExtra("book", bookId);
				startActivity(intent);
				
				// The note book becomes the user's current book as the study screen opens.
				UserModel.instance().setCurrentBookId(bookId);
			}
			break;
		
		case R.id.btn_chart:
		{
		    Intent intent = new Intent(this, StatisticActivity.class);
            intent.putExtra("bookId", BookModel.instance().noteBookId());
            startActivity(intent);
		}
			break;
			
		case R.id.layout_subtitle:
			if (mListExpand) {
				mIvListbar.setBackgroundResource(R.drawable.booklist_expand);
				mListView.setVisibility(View.VISIBLE);
			} else {
				mIvListbar.setBackgroundResource(R.drawable.booklist_collapse);
				mListView.setVisibility(View.GONE);
			}
			mListExpand = mListExpand?false:true;
			break;
		default:
			{
				// Debounce: a click within 250 ms of the last accepted one is ignored without
				// updating mLastClickTime, so after an accepted click at 1000, a click at 1200 is
				// dropped and one at 1300 is accepted.
				long clickTime = System.currentTimeMillis();
				if (clickTime - mLastClickTime < 250) {
					break;
				}
				mLastClickTime = clickTime;
				
				if (v instanceof KrecordListItem) {
					KrecordListItem item = (KrecordListItem) v;
					if (item != null) {
						Krecord krecord = item.krecord();
						// The detail screen is opened only for records with a mongoId, which is
						// sent along with the record id.
						if ((krecord != null) && (krecord.mongoId != null)) {
							Intent intent = new Intent("com.zensara.easyrote.intent.action.ShowKrecordDetail");
							intent.putExtra("krecord", krecord.krecordId);
							intent.putExtra("krecordMongoId", krecord.mongoId);
							intent.putExtra("book", BookModel.instance().noteBookId());
							intent.putExtra("single", false);
							intent.putExtra("title", getResources().getString(R.string.notebook_title));
							startActivity(intent);
						}
					}
				}
			}
			break;
		}
	}
	
	// list of noted krecords
	class NoteListAdapter extends BaseAdapter {
		/**
		 * Index of the highlighted row, -1 for none; getSelectedItem returns null for any index
		 * outside the list.
		 */
		private int 	mSelected = -1;
		/**
		 * Set only when the constructor managed to start a sync, so updateAfterSync reloads only
		 * for a sync this adapter requested.
		 */
		private boolean m_updateAfterSync = false;
		private Context mContext;
		private NoteKrecordIdInfo mKrecordIdInfo;
				
		NoteListAdapter(Context context) {
			mContext = context;

			// Only when online are ids fetched with auto download and missing records requested
			// from the sync controller.
			boolean autoDownload = SessionController.instance().isOnline();
			mKrecordIdInfo = NoteKrecordModel.instance().getKrecordIds(autoDownload);
			if (autoDownload) {
				DataSyncServiceController sync = DataSyncServiceController.instance();
				if (sync.syncController != null) {
					int minLoc = Krecord.KR_LOC_CACHE;
					List<String> bkids = new ArrayList<String>();
					List<String> krids = new ArrayList<String>();
					
					// Gathers each distinct book id and every record id of entries whose location
					// is below KR_LOC_CACHE; for entries (b1,k1,low), (b1,k2,low), (b2,k3,cache)
					// this gives books [b1] and records [k1,k2].
					for (int idx = 0; idx < mKrecordIdInfo.ids.size(); ++idx) {
						int loc = mKrecordIdInfo.ids.get(idx).location;
						if (loc < minLoc) {
							if (!bkids.contains(mKrecordIdInfo.ids.get(idx).bkid)) {
								bkids.add(mKrecordIdInfo.ids.get(idx).bkid);
							}
							
							krids.add(mKrecordIdInfo.ids.get(idx).krid);
						}
					}
					
					if (bkids.size() > 0) {
						if (sync.syncController.syncKrecords(bkids, krids)) {
							m_updateAfterSync = true;
						} else {
							// When the sync cannot start, those same entries are marked offline at
							// once, so their rows do not wait for a download that will not come.
							for (int idx = 0; idx < mKrecordIdInfo.ids.size(); ++idx) {
								if (mKrecordIdInfo.ids.get(idx).location < minLoc) {
									NoteKrecordIdInfo.Info info = mKrecordIdInfo.ids.get(idx);
									info.location = Krecord.KR_LOC_OFFLINE;
									mKrecordIdInfo.ids.set(idx, info);
								}
							}
						}
					}
				}
			}
		}
		
		public void updateAfterSync() {
			if (m_updateAfterSync) {
				reload();
			}
		}
		
		public void reload() {
			// Runs after a sync or a model change; any entry still below cache location at this
			// point is treated as a failed download.
			mKrecordIdInfo = NoteKrecordModel.instance().getKrecordIds(true);
			for (int idx = 0; idx < mKrecordIdInfo.ids.size(); ++idx) {
				if (mKrecordIdInfo.ids.get(idx).location < Krecord.KR_LOC_CACHE) {
					NoteKrecordIdInfo.Info info = mKrecordIdInfo.ids.get(idx);
					info.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
					mKrecordIdInfo.ids.set(idx, info);
				}
			}
			// Notifies through the outer m_adapter field, which holds this adapter once
			// initListener has run.
			m_adapter.notifyDataSetChanged();
		}
		
		public int getCount() {
			int count = mKrecordIdInfo.ids.size();
			return count;
		}

		public Object getItem(int position) {
			Krecord kr = null;
			if (mKrecordIdInfo == null || position < 0 || position >= mKrecordIdInfo.ids.size()) {
				kr = null;
			} else {
				String bkid = mKrecordIdInfo.ids.get(position).bkid;
				String krid = mKrecordIdInfo.ids.get(position).krid;
				int loc = mKrecordIdInfo.ids.get(position).location;
				// The record is looked up in the model on every call from its book id, record id
				// and location; out-of-range positions give null.
				kr = NoteKrecordModel.instance().krecordByMongoId(bkid, krid, loc);
			}
			
			return kr;
		}
		
		public void setSelected(int sel) {
			mSelected = sel;
			// Invalidated rather than changed, so the list redraws all rows with the new
			// highlight.
			notifyDataSetInvalidated();
		}
		
		public Krecord getSelectedItem() {
			if (mSelected < 0 || mSelected >= getCount()) {
				return null;
			}

			return (Krecord)getItem(mSelected);
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Krecord kr = (Krecord)getItem(position);

			KrecordListItem item;
			if (convertView != null && (convertView instanceof KrecordListItem)) {
				item = (KrecordListItem)convertView;
			} else {
				item = new KrecordListItem(mContext);
			}

			// The 1-based ordinal is stored on the record; onMenuButtonClicked subtracts one from
			// it to find the row for menu placement.
			kr.ordinal = position+1;
			item.setKrecord(mContext, kr, mSelected == position);

			return item;
		}
	}
	
	/**
	 * Only notifications from the note record model are handled; others are ignored.
	 */
	public void update(Observable observable, Object data) {
		if (observable == NoteKrecordModel.instance()) {
			m_adapter.reload();
			
			//update item count
			setItemCount();
		}
	}
	
	@Override
	public void onButtonClicked(int buttonId) {
		hideNoteMenu();
	}

    @Override
    public void onMenuButtonClicked(View clickedView,final Handler handler, Krecord krecord) {
        // Only on tablets is the menu moved beside the clicked row.
        if (DeviceInfo.isTabletPC()) {
            resetMenuViewPosition(krecord.ordinal - 1);
        }
        mNoteMenuView.setKrecord(krecord);
        mNoteMenuView.setClickedView(clickedView);
        // The menu layout reflects whether the record is currently noted.
        mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_ITEM, 
                NoteKrecordModel.instance().isNoted(krecord.mongoId));
        mMarkLayout.setVisibility(View.VISIBLE);
        mNoteMenuView.setHandler(handler);
        mNoteMenuView.resetFlatFrameLayout(mMarkLayout);
    }

    // place the menu beside the list row, kept inside the list's height
    private void resetMenuViewPosition(int pos) {
        if(pos > -1){
            final int lvheight = mListView.getHeight();
            // The menu's vertical origin is the list bar's top plus a fixed 60 px offset.
            int top = mListbar.getTop() + 60;
            int nTop = 0;
            
            // Before the menu has been laid out its height reads 0 or less, so 148 dip is assumed
            // instead.
            int nh = mMarkLayout.getHeight();
            if (nh <= 0) 
            	nh = UnitConverter.dip2px(this, 148);
            
            View v = mListView.getChildAt(pos);
            // If no child view is found, nTop stays 0 and the menu sits at the top of the list.
            if (v != null)
            	nTop = v.getTop();
            
            // Keeps the menu inside the list: with list height 800, menu height 148 and row top
            // 700, 848 exceeds 800, so nTop becomes 632.
            if(nTop + nh > lvheight){
            	nTop =lvheight - nh - 20;
            }
        
            nTop += top;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mMarkLayout.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            lp.topMargin = nTop;
            lp.rightMargin = UnitConverter.dip2px(this, 33.3f);
        }
    }

	public boolean onTouch(View v, MotionEvent event) {
		hideNoteMenu();
		// Returning false lets the list and toolbar still handle the touch after the menu is
		// hidden.
		return false;
	}

	private void hideNoteMenu() {
		if (mMarkLayout.isShown()) {
			mMarkLayout.setVisibility(View.GONE);
		}
	}
}
