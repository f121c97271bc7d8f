/*
 * Lists the choices for one setting, chosen by the "pos" extra sent by the settings list. A tap on
 * a choice stores it through the adapter and closes the screen. The adapter is finished whenever
 * the screen is finished.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.model.settings.SettingData;
import com.zensara.model.settings.SettingItemAdapter;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

public class SettingOptionActivity extends ErActivity{	
	
	ListView listView;
	SettingItemAdapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		try {
			super.onCreate(savedInstanceState);
			if (needRestart())
				return;
			
			ErSkinContext.setContentViewEx(this, R.layout.setting_option);
			listView=(ListView) findViewById(R.id.listview);
			setData(getIntent());
			
			HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
			if (headerBar != null)
			{
				headerBar.setActivity(this);
				headerBar.setTitle(getResources().getString(R.string.setting_title));
			}

			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
						// Position 0 is the header row, so choices start at 1 and position-1 is
						// the adapter index.
						if(position>0)
						{
							mAdapter.setData(position-1);	
							finish();
						}
					}

			});
			
		} catch (Exception e) {
			Log.e("SettingOptionActivity", e.getMessage());
		};
	}

	private void setData(Intent intent){
			       
		// Example: pos 3 gives index 2; a missing extra defaults to 1, which gives index 0.
		int pos = intent.getIntExtra("pos", 1)-1;
		// Only indexes 0 to 11 are accepted. Otherwise mAdapter stays null, no header or adapter
		// is set, and finish() skips the adapter.
		if(pos>=0 && pos <=11){
			mAdapter = new SettingItemAdapter(this,pos);
			setListViewHeader(mAdapter.getItemName(pos));
			listView.setAdapter(mAdapter);
		}
	}
	
	private void setListViewHeader(String title)
	{
		TextView tv = new TextView(this);
		tv.setText(title);
		
		int[] padding = SettingData.getInstance(this).getTitlePadding();
		
		tv.setPadding(padding[0], padding[1], padding[2], padding[3]);
		tv.setTextAppearance(ErSkinContext.skinContext(), R.style.settingTitle);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		listView.addHeaderView(tv);
		tv.setEnabled(false);
	}
	
	@Override
	public void finish()
	{
		// Runs on every exit path, including the back key, not only after a choice is tapped.
		super.finish();
		if (mAdapter != null)
			mAdapter.finish();
	}

}
