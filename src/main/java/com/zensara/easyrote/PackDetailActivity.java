/*
 * Shows one pack's details, chosen by the "pkid" intent extra, and lets the user start or stop the
 * pack and voice downloads. onCreate sets the skinned layout and registers with the shared
 * PackModel before init reads the pack. Clicks on either download button and PackModel
 * notifications both end in updateStatus, which looks the pack up again and redraws both buttons
 * from its sync flags. The observer is removed in onDestroy, and speech from Speaker is cancelled
 * in onPause.
 */
package com.zensara.easyrote;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zensara.controller.speaker.Speaker;
import com.zensara.database.books.Pack;
import com.zensara.model.books.PackModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.ImageTextDownload;
import com.zensara.view.skin.ErSkinContext;

import java.util.Observable;
import java.util.Observer;

public class PackDetailActivity  extends ErActivity implements Observer,
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Layout, observer registration and init run only when needRestart() returns false.
		if(!needRestart()){
			ErSkinContext.setContentViewEx(this,R.layout.packdetail);
			PackModel.instance().addObserver(this);
			init();
		}
	}

	@Override
	public void onDestroy(){
		// Stops PackModel from calling update on a destroyed activity; removing an observer that
		// was never added leaves Observable's list unchanged.
		PackModel.instance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		Speaker.instance().cancel();
		super.onPause();
	}

	/**
	 * Id of the shown pack, or 0 if the extra was missing. The Pack is not cached: updateStatus,
	 * onClick and update look it up by this id each time, so they see the model's latest flags.
	 */
	private int m_pkid;
	private void init(){
		if(getIntent() !=null){
			HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
			headerBar.setActivity(this);
			Bundle bundle = getIntent().getExtras();
			// Without a "pkid" extra only the header is wired, and the download buttons get no
			// listeners.
			if(bundle != null && bundle.containsKey("pkid")){
				m_pkid = bundle.getInt("pkid");
				Pack pack = PackModel.instance().packById(m_pkid);
				headerBar.setTitle(pack.name);
				TextView tv = (TextView)findViewById(R.id.pack_title);
				tv.setText(pack.name);

				ImageTextDownload itd = (ImageTextDownload)findViewById(R.id.download_pack);
				itd.setOnClickListener(this);
				itd = (ImageTextDownload)findViewById(R.id.download_voice);
				itd.setOnClickListener(this);
				
				String desc = PackModel.instance().descOfPack(pack);
				tv = (TextView)findViewById(R.id.pack_desc);
				tv.setText(Html.fromHtml(desc));
				tv = (TextView)findViewById(R.id.pack_book);
				// The label is the resource prefix followed by getSizeDesc, so a 1572864-byte pack
				// ends in "1.50MB".
				tv.setText(String.format("%s%s",getResources().getString(R.string.pack_book_info),getSizeDesc(pack.size)));
				tv = (TextView)findViewById(R.id.pack_voice);
				// If voiceSize is 0 or less, the voice line keeps the text from the layout.
				if(pack.voiceSize>0){
					tv.setText(String.format("%s%s",getResources().getString(R.string.pack_voice_info),getSizeDesc(pack.voiceSize)));
				}
				updateStatus();
			}
		}
	}

	/**
	 * The pack button follows ordered comparisons: syncFlag at or above SYNC_PACK_DOWNLOADED hides
	 * it. At or below SYNC_PACK_NEED_DOWNLOAD it offers a download, or a retry icon when the
	 * download failed. Any value in between is shown as an in-progress download with a cancel
	 * icon.
	 */
	private void updateStatus(){
		ImageTextDownload btnDownload = (ImageTextDownload)findViewById(R.id.download_pack);
		ImageTextDownload btnVoice = (ImageTextDownload)findViewById(R.id.download_voice);
		Pack pack = PackModel.instance().packById(m_pkid);
		if(pack.syncFlag >= PackModel.SYNC_PACK_DOWNLOADED){
			btnDownload.setVisibility(View.GONE);
		}else{
			if(pack.syncFlag <= PackModel.SYNC_PACK_NEED_DOWNLOAD){
				btnDownload.setVisibility(View.VISIBLE);
				if(pack.syncFlag==PackModel.SYNC_PACK_DOWNLOAD_FAILED){
					btnDownload.setImage(R.drawable.pack_download_fail);
					btnDownload.setText(getResources().getString(R.string.download_pack_failed));
				}else{
					btnDownload.setImage(R.drawable.pack_download);
					btnDownload.setText(getResources().getString(R.string.btn_download_pack));
				}
			}else{
				btnDownload.setVisibility(View.VISIBLE);
				// Negative progress shows the waiting text, and 0 to 100 shows a percentage such
				// as "-42%". Progress above 100 leaves the icon and text as they were.
				if(pack.progress<0){
					btnDownload.setImage(R.drawable.pack_cancel_download);	
					btnDownload.setText(getResources().getString(R.string.btn_download_pack)+"-"+getResources().getString(R.string.download_waitting_desc));
				}else if(pack.progress >= 0 && pack.progress <=100){
					btnDownload.setImage(R.drawable.pack_cancel_download);
					btnDownload.setText(getResources().getString(R.string.btn_download_pack)+"-"+String.format("%d%%",pack.progress));
				}
			}			
		}
		
		// Re-enabled on every pass because only the unzipping branch disables it; otherwise it
		// would stay disabled after unzipping ends.
		btnVoice.setEnabled(true);

		// Voice states above SYNC_VOICE_NEED_DOWNLOAD that match none of the constants tested
		// below leave the button's visibility, icon and text unchanged.
		if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DOWNLOADED){
			btnVoice.setVisibility(View.GONE);
		}else if(pack.voicePackSyncFlag <= PackModel.SYNC_VOICE_NEED_DOWNLOAD){
			btnVoice.setVisibility(View.VISIBLE);
			if(pack.voicePackSyncFlag==PackModel.SYNC_VOICE_DOWNLOAD_FAILED){
				btnVoice.setImage(R.drawable.pack_download_fail);
				btnVoice.setText(getResources().getString(R.string.download_voice_failed));
			}else{
				btnVoice.setImage(R.drawable.pack_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice));
			}
		}else{
			if(pack.voicePackSyncFlag==PackModel.SYNC_VOICE_DOWNLOADING 
					|| pack.voicePackSyncFlag==PackModel.SYNC_VOICE_DEPEND_DOWNLOADING){
				btnVoice.setVisibility(View.VISIBLE);
				btnVoice.setImage(R.drawable.pack_cancel_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice)+"-"+String.format("%d%%",pack.voicePackProgress));
			}else if(pack.voicePackSyncFlag==PackModel.SYNC_VOICE_WAITTING){
				btnVoice.setVisibility(View.VISIBLE);
				btnVoice.setImage(R.drawable.pack_cancel_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice)+"-"+getResources().getString(R.string.download_waitting_desc));
			}else if(pack.voicePackSyncFlag==PackModel.SYNC_VOICE_UNZIPING 
					|| pack.voicePackSyncFlag==PackModel.SYNC_VOICE_DEPEND_UNZIPING){
				// Disabled during unzipping, so clicks cannot reach onClick's stopDownloadVoice
				// branch in that state.
				btnVoice.setEnabled(false);
				btnVoice.setImage(R.drawable.pack_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice)+"-"+getResources().getString(R.string.unzip_voice_progress_desc));

			}

		}

	}

	/**
	 * Converts a byte count to two-decimal text: KB below 1 MiB, otherwise MB. For example, 512
	 * gives "0.50KB". String.format uses the default locale, so the decimal mark can be a comma.
	 */
	private String getSizeDesc(int nSize){
		String sReturn;
		if(nSize<1024*1024){
			sReturn= String.format("%.2fKB",(float)nSize/1024);
		}else{
			sReturn= String.format("%.2fMB",(float)nSize/1024/1024);
		}
		return sReturn;
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.download_pack:
			Pack pack = PackModel.instance().packById(m_pkid);
			// Starts a download from the not-downloaded or failed range and cancels only at
			// exactly SYNC_PACK_DOWNLOADING. Other states change nothing but still refresh the
			// button.
			if(pack.syncFlag<=PackModel.SYNC_PACK_NEED_DOWNLOAD){
				PackModel.instance().startDownload(m_pkid);
			}else if(pack.syncFlag==PackModel.SYNC_PACK_DOWNLOADING){
				PackModel.instance().cancelDownload(m_pkid);
			}
			updateStatus();
			break;
		case R.id.download_voice:
			pack = PackModel.instance().packById(m_pkid);
			if(pack.voicePackSyncFlag<=PackModel.SYNC_VOICE_NEED_DOWNLOAD){
				PackModel.instance().startDownloadVoice(m_pkid);
			}else{
				//SYNC_VOICE_DOWNLOADING  or waitting 
				PackModel.instance().stopDownloadVoice(m_pkid);
			}
			updateStatus();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes PackModel notifications carry an Integer pack id. The screen refreshes
		// when that id equals m_pkid or the pkid of the pack PackModel returns for m_pkid.
		if(observable == PackModel.instance()){
			Integer pkid = (Integer)data;
			if(pkid.intValue() == m_pkid){
				updateStatus();
			}else{
				Pack pack = PackModel.instance().packById(m_pkid);
				if(pack.pkid == pkid.intValue()){
					updateStatus();
				}
			}
		}
	}

}
