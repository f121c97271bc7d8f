/*
 * Shows the settings list and the data-sync controls. Rows before the adapter's user section open
 * SettingOptionActivity for one option. Background and list are refreshed when it returns. Rows in
 * the user section offer to remove another user's stored data. The sync button checks network and
 * login state, then starts a sync through a shared SyncDialog, and the list reloads when the sync
 * finishes. Leaving the screen may push user info to the sync controller.
 */
package com.zensara.easyrote;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.session.SessionController;
import com.zensara.model.settings.SettingAdapter;
import com.zensara.model.settings.SettingData;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;
import com.zensara.view.sync.SyncDialog;

public class SettingActivity extends ErActivity implements SyncDialog.SyncDialogListener{	
	
	private Button mSyncButton;
	private boolean isConfigurationChanging=false;
	private ListView listview;
	public SettingAdapter adapter;
	/**
	 * Static, so one SyncDialog is shared by all instances; initSyncDlg points it at the current
	 * activity.
	 */
	private static SyncDialog syncDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		try {
			super.onCreate(savedInstanceState);
			if (needRestart())
				return;
			ErSkinContext.setContentViewEx(this, R.layout.settings);
			
			initData();
			HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
			if (headerBar != null)
			{
				headerBar.setActivity(this);
				headerBar.setTitle(getResources().getString(R.string.setting_title));
			}
			
		} catch (Exception e) {
			// Any exception during setup is logged by its message and not rethrown.
			Log.e("SettingActivity", e.getMessage());
		};
	}


	private void initData(){
		// Only managers keep the toolbar layout visible.
		if(!(UserModel.instance().isManager()))
		{
			RelativeLayout mToolbarLayout = (RelativeLayout) this.findViewById(R.id.toolbarLayout);
			mToolbarLayout.setVisibility(View.GONE);
		}
		
		mSyncButton = (Button) findViewById(R.id.setting_btn_sync);
		
		listview = (ListView)findViewById( R.id.list );
		// The header is added before the adapter, so it takes list position 0 and item positions
		// include it.
		setListViewHeader(getResources().getString(R.string.setting_study));
		
		adapter = new SettingAdapter( ErSkinContext.skinContext() );
		listview.setAdapter( adapter );
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows listed by the adapter's getSkipRow ignore taps.
				if (!isSkinRow(position))
				{
					if( position < adapter.getUserMinPos())
					{
						Intent intent = new Intent( ); 
						intent.setClass( SettingActivity.this, SettingOptionActivity.class);	
						// The raw list position is passed on; SettingOptionActivity subtracts 1 to
						// get its option index.
						intent.putExtra("pos", position);
						Bundle mBundle = new Bundle();     
						intent.putExtras(mBundle);	
						startActivityForResult(intent, position);
					}
					else
					{
						// User rows carry the user id as their view id; tapping the current user's
						// own row does nothing.
						final int userId = view.getId();
						if( userId != Pref.instance().userId() )
						{
							String message = getResources().getString(R.string.remove_user_data_tip);
					    	ViewUtil.showAlert(message, SettingActivity.this, new DialogInterface.OnClickListener(){
									public void onClick(
											DialogInterface dialog,
											int which) {
										
										// Data is removed only when the dialog reports button 0.
										if( which == 0 )
										adapter.removeUserData( userId );
									}
					    		}, ErAlertDialog.Icon.Question);
						}
					}
				}
				
			}
			
		});
		
		mSyncButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onSyncButtonClicked();
			}
		});
		
		initSyncDlg();
	}
		
	private boolean isSkinRow(int pos)
	{
		int[] skipRow = adapter.getSkipRow();
		for (int i=0; i<skipRow.length; i++)
		{
			if (pos == skipRow[i])
				return true;
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//update background
		Pref pref = Pref.instance();
		
		// A negative id means no background image is configured, so only the list is refreshed.
		int bgImageId = pref.getBgImageResourceId();
		if( bgImageId >= 0 )
		{
			int bgImageLandId = pref.getBgImageLandResourceId();
			setMainBg( bgImageId, bgImageLandId );
			reloadMainBg();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void setListViewHeader(String title)
	{
		TextView tv = new TextView(this);
		tv.setText(title);
		
		int[] padding = SettingData.getInstance(this).getTitlePadding();
		
		tv.setPadding(padding[0], padding[1], padding[2], padding[3]);
		tv.setTextAppearance(ErSkinContext.skinContext(), R.style.settingTitle);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setEnabled(false);
		listview.addHeaderView(tv);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// User info is synced only if the adapter's finish returns true, the session is online and
		// a sync controller exists.
		if(adapter != null && adapter.finish() && SessionController.instance().isOnline() )
		{
			DataSyncServiceController syncService = DataSyncServiceController.instance();
			if (syncService.syncController != null)
				syncService.syncController.syncUserInfo(0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public Object onRetainNonConfigurationInstance()
	{			
		// Returns null, so nothing is carried over across the configuration change.
		isConfigurationChanging = true;

		return null;
	}
	
	public void onSyncNotify(SyncNotify notify)
	{
		// Only whole-data sync notices change the button label.
		if (notify.m_type == SyncType.SYNC_ALL)
		{
			updateSyncButton();
		}
	}
	
	private void updateSyncButton(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null)
		{
			boolean isSyncing = syncService.syncController.isSyncing();
		    String strStart = getResources().getString(R.string.setting_sync_start);
		    String strStop = getResources().getString(R.string.setting_sync_stop);
		    if( isSyncing )
		    {
		    	mSyncButton.setText( strStop );
		    }
		    else
		    {
		    	mSyncButton.setText( strStart );
		    }
		}
	}
	
	private void onSyncButtonClicked(){
		
		// When this setting is 1, WiFi is required; any other value accepts mobile data or WiFi.
		if( Pref.instance().getSettingSyncUser() == 1 )
		{
			if( !DeviceInfo.isWIFIOpen() )
			{
				String message= getResources().getString(R.string.no_wifi_open_tip);
				ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
				return;
			}
		}
		else
		{
			if( !DeviceInfo.isMobileOpen() && !DeviceInfo.isWIFIOpen() )
			{
				String message= getResources().getString(R.string.no_netowrk_open_tip);
				ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
				return;
			}
		}
		
		// The login check runs only after the network check passes.
		if( !SessionController.instance().isOnline() )
		{
			String message= getResources().getString(R.string.no_login_tip);
			ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
		}
		else
		{
			// The adapter is finished before syncing starts; its return value is ignored here.
			adapter.finish();
			syncDlg.syncData(this, 0);
		}
	}
	
	private void initSyncDlg()
	{
		if(syncDlg == null)
		{
			syncDlg = new SyncDialog();
		}
		// Rebinding the context each time keeps the shared dialog tied to the newest activity.
		syncDlg.setContext(this);
	}

	public void onSyncFinish(int result)
	{
		// Tells the adapter to reload once the sync dialog reports completion.
		adapter.onDataSetChanged();
	}
}
