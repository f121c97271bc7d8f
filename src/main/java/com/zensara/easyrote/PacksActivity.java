/*
 * Lists packs in two tabs, installed and not installed, each a ListView backed by a
 * PacksListAdapter that takes its counts from PackModel and gives each PackListItem only its row
 * position. Two buttons switch the visible container and show each list's count. Tapping a row
 * resolves the pack through getPackBySyncFlag and opens PackDetailActivity with its "pkid". The
 * activity observes PackModel, and a notification carrying 0 refreshes both lists and both counts.
 */
package com.zensara.easyrote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zensara.database.books.Pack;
import com.zensara.model.books.PackModel;
import com.zensara.view.booklist.PackListItem;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PacksActivity  extends ErActivity implements Observer, View.OnClickListener {
	private ListView mLvInstalled;
	private ListView mLvUnInstalled;
	private PacksListAdapter mAdpInstalled;
	private PacksListAdapter mAdpUnInstalled;
	private Button mBtnInstalled;
	private Button mBtnUninstall;
	/**
	 * mllContainer wraps the installed list and mUnInstallContainer the other one; updateSubUI
	 * shows exactly one of them.
	 */
	private LinearLayout mllContainer;
	private LinearLayout mUnInstallContainer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!needRestart()){
			ErSkinContext.setContentViewEx(this,R.layout.packslist);
			PackModel.instance().addObserver(this);			
			init();
		}
	}

	@Override
	public void onDestroy(){
		// adapters are only created when onCreate did not restart
		if(mAdpInstalled != null){
			// Releases every row view the adapter created.
			mAdpInstalled.clearItems();
		}
		if(mAdpUnInstalled != null){
			mAdpUnInstalled.clearItems();
		}
		PackModel.instance().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Order matters: initUI must find the buttons and containers before updateSubUI uses them.
	 * Passing false opens on the not-installed tab.
	 */
	private void init(){
		initHeader();
		initUI();
		updateSubUI(false);
	}

	private void initHeader(){
		HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
		if(headerBar != null){
			headerBar.setTitle(getResources().getString(R.string.packs_title));
			headerBar.setOnBackListener(new HeaderBar.backListener(){
				@Override
				public void goBack(){
					PacksActivity.this.finish();
				}

				@Override
				public boolean canGoback(){
					return true;
				}
			});
		}
	}

	private void initUI(){
		mllContainer = (LinearLayout)findViewById(R.id.packContainer);
		mUnInstallContainer  = (LinearLayout)findViewById(R.id.packUninstallContainer);
		mBtnInstalled = (Button)findViewById(R.id.pack_btn_installed);
		mBtnUninstall = (Button)findViewById(R.id.pack_btn_uninstall);
		mBtnInstalled.setOnClickListener(this);
		mBtnUninstall.setOnClickListener(this);
		
		initSubUI();
	}

	private void initSubUI(){
		mAdpInstalled = new PacksListAdapter(this,true);
		mLvInstalled = (ListView)findViewById(R.id.packs_installed);
		mLvInstalled.setAdapter(mAdpInstalled);
		// The installed count comes from PackModel through the adapter; update repeats this
		// formatting after a reset.
		String s = String.format(getResources().getString(R.string.pack_installed),mAdpInstalled.getCount());
		mBtnInstalled.setText(s);
		

		mAdpUnInstalled = new PacksListAdapter(this,false);
		mLvUnInstalled = (ListView)findViewById(R.id.packs_uninstalled);
		mLvUnInstalled.setAdapter(mAdpUnInstalled);
		s = String.format(getResources().getString(R.string.pack_uninstall),mAdpUnInstalled.getCount());
		mBtnUninstall.setText(s);
		
		initListener();
	}

	/**
	 * true shows the installed container. The button for the visible tab is disabled and drawn
	 * black, and the other is enabled and white, so the current tab cannot be selected again.
	 */
	private void updateSubUI(boolean bInstall){
		mBtnInstalled.setEnabled(!bInstall);
		mBtnUninstall.setEnabled(bInstall);

		mBtnInstalled.setTextColor(bInstall?getResources().getColor(R.color.black):getResources().getColor(R.color.white));
		mBtnUninstall.setTextColor(bInstall?getResources().getColor(R.color.white):getResources().getColor(R.color.black));
		if(bInstall){
			mllContainer.setVisibility(View.VISIBLE);
			mUnInstallContainer.setVisibility(View.GONE);
		}else{
			mllContainer.setVisibility(View.GONE);
			mUnInstallContainer.setVisibility(View.VISIBLE);
		}
	}

	private void initListener(){
		mLvInstalled.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
            	// The row position goes to getPackBySyncFlag with true for this list; the adapter
            	// gives rows the same position through setPackIndex.
            	Pack p = PackModel.instance().getPackBySyncFlag(i,true);
            	Intent intent = new Intent(PacksActivity.this,PackDetailActivity.class);
            	intent.putExtra("pkid",p.pkid);
    			startActivity(intent);
            }
        });

		mLvUnInstalled.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
            	// Same lookup as the installed list, with false selecting the not-installed
            	// ordering.
            	Pack p = PackModel.instance().getPackBySyncFlag(i,false);
            	Intent intent = new Intent(PacksActivity.this,PackDetailActivity.class);
            	intent.putExtra("pkid",p.pkid);
    			startActivity(intent);
            }
        });
	}
	
	@Override
	public void onClick(View v){
		int nId = v.getId();
		switch(nId){
		case R.id.pack_btn_installed:
			updateSubUI(true);
			break;
		case R.id.pack_btn_uninstall:
			updateSubUI(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable == PackModel.instance()){
			Integer pkid = (Integer)data;
			// Only id 0 refreshes this screen; notifications with any other pack id are ignored
			// here.
			if(pkid.intValue()==0){
				mAdpInstalled.reset();
				mAdpUnInstalled.reset();
				String s = String.format(getResources().getString(R.string.pack_installed),mAdpInstalled.getCount());
				mBtnInstalled.setText(s);
				s = String.format(getResources().getString(R.string.pack_uninstall),mAdpUnInstalled.getCount());
				mBtnUninstall.setText(s);
			}
		}

	}

	/**
	 * Holds no pack data: getCount asks PackModel on each call, and each row is told only its
	 * index. mPackListItems records every row view created so clearItems can release them.
	 */
	class PacksListAdapter extends BaseAdapter{

		private List<PackListItem> mPackListItems =new ArrayList<PackListItem>();
		
		private boolean mInstalled;
		private Context  mContext;

		PacksListAdapter(Context context, boolean nInstalled){
			mInstalled = nInstalled;
			mContext  = context;
		}

		public void clearItems() {
			for(int i = 0; i < mPackListItems.size(); i++){
				mPackListItems.get(i).release();
			}
		}
		
		public void reset(){
			// notifyDataSetChanged makes the ListView call getCount again and rebind its visible
			// rows.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int ncount ;
			if(mInstalled){
				ncount = PackModel.instance().installedCount();
			}else{
				ncount =  PackModel.instance().unInstalledCount();
			}
			return ncount;
		}
		
		@Override
		public Object getItem(int i) {
			// Item and id are both just the position; rows fetch their own data from the index.
			return i;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			PackListItem ret;
			// Recycled views are pointed at the new position. Only newly built views are added to
			// mPackListItems, so each row appears once.
			if(view != null) {
					ret = (PackListItem) view;
			}else{
				ret = new PackListItem(mContext,mInstalled);
				mPackListItems.add(ret);
			}
			ret.setPackIndex(i);
			return ret;
		}
		
	}

}
