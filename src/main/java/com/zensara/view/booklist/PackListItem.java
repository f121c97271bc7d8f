/*
 * A list row that shows one pack's name, size, book count, and either a download icon or a
 * progress note. It registers with the PackModel singleton when built. update() redraws the row
 * when the model announces a change carrying this row's pack id. setPackIndex binds the row to a
 * pack, and release() must be called to stop the notifications.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.books.Pack;
import com.zensara.easyrote.R;
import com.zensara.model.books.PackModel;

import java.util.Observable;
import java.util.Observer;

public class PackListItem extends LinearLayout implements Observer{
	private Context mContext;
	/**
	 * Id of the bound pack, matched against each notification in update(); it stays 0 until
	 * setPackIndex runs.
	 */
	private int m_pkid;
	/**
	 * Passed with the index to getPackBySyncFlag; the AttributeSet constructor leaves it false.
	 */
	private boolean m_installed;
	
	private TextView mPackNamePanel;
	private TextView mPackCommentPanel;
	private TextView mPackSizePanel;
	private TextView mPackNumberPanel;
	private ImageView mIVDownlowd;
	
	public PackListItem(Context context,boolean installed) {
		super(context,null);
		this.mContext = context;
		this.m_installed = installed;
		initUI();
	}
	
	public PackListItem(Context context,AttributeSet attributes) {
		super(context,attributes);
		this.mContext = context;
		initUI();
	}
	/**
	 * Until this runs, the model singleton keeps a reference to this row and keeps calling
	 * update().
	 */
	public void release() {
		PackModel.instance().deleteObserver(this);
	}
	
	private void initUI() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		mLayoutInflater.inflate(R.layout.packlist_item, this, true);
		mPackNamePanel = (TextView) findViewById(R.id.packitem_name);
		mPackCommentPanel = (TextView)findViewById(R.id.pack_comment);
		mPackSizePanel = (TextView) findViewById(R.id.packitem_size);
		mPackNumberPanel = (TextView) findViewById(R.id.packitem_number);
		mIVDownlowd = (ImageView)findViewById(R.id.pack_download);
		PackModel.instance().addObserver(this);
	}
	
	/**
	 * Uses dbSize for a pack that exists locally and size otherwise. Values below 1048576 become
	 * KB and larger ones MB. Example: 1572864 gives 1572864/1024/1024 = "1.50MB", then wrapped in
	 * the pack_ram_size or pack_size format.
	 */
	private String getPackSizeStr(Pack pk) {
		String sizeStr;
		int packSize;
		boolean bExist = PackModel.instance().existPack(pk);
		if (bExist) {
			packSize = pk.dbSize;
		}else {
			packSize = pk.size;
		}
		
		if (packSize < 1024*1024) {
			sizeStr = String.format("%.2fKB",packSize/1024.0f);
		}else{
			sizeStr = String.format("%.2fMB",packSize/1024.0f/1024.0f);
		}
		
		if (bExist) {
			sizeStr = String.format(getResources().getString(
					R.string.pack_ram_size), sizeStr);
		} else {
			sizeStr = String.format(getResources().getString(
					R.string.pack_size), sizeStr);
		}
		return sizeStr;
	}
	
	private void setPackData(Pack pk){
		String comment = "";
		PackModel mPackModel =PackModel.instance(); 
		// Three states. A local pack hides the note and shows the icon only if voice data is
		// needed. A pack needing download shows the icon. Any other pack shows the note with its
		// progress, e.g. progress 40 gives "40%".
		if (mPackModel.existPack(pk)) {
			mPackCommentPanel.setVisibility(View.GONE);
			if(mPackModel.needDownloadVoice(pk)){
				mIVDownlowd.setVisibility(View.VISIBLE);
			}else
			{
				mIVDownlowd.setVisibility(View.GONE);
			}			
		} else if (mPackModel.needDownload(pk)) {
			mPackCommentPanel.setVisibility(View.GONE);
			mIVDownlowd.setVisibility(View.VISIBLE);
		} else {
			mPackCommentPanel.setVisibility(View.VISIBLE);
			mIVDownlowd.setVisibility(View.GONE);
			comment = String.format(mContext.getResources().getString(R.string.do_downloading_tip), pk.progress+"%");
		}
		mPackNamePanel.setText(pk.name);
		// Only the third branch fills comment; the other branches hide the note panel, so its old
		// text stays invisible.
		if (!TextUtils.isEmpty(comment)) {
			mPackCommentPanel.setText(comment);
		}
		mPackSizePanel.setText(getPackSizeStr(pk));
		
		// comment is reused here for the book-count text.
		comment = String.format(getResources().getString(R.string.pack_book_number), pk.books0_count);
		mPackNumberPanel.setText(comment);
	}
	
	public void setPackIndex(int index){
		Pack pk = PackModel.instance().getPackBySyncFlag(index,m_installed);
		
		m_pkid = pk.pkid;
		setPackData(pk);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == PackModel.instance()) {
			// data must be a non-null Integer pack id; the cast and the unboxing in the comparison
			// depend on it.
			Integer pkid = (Integer)data;
			if (pkid == m_pkid) {
				// Refetches the pack by id and rewrites every field of the row.
				Pack pk = PackModel.instance().packById(m_pkid);
				setPackData(pk);
			}
		}
	}
}
