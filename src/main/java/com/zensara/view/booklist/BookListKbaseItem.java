/*
 * Displays one knowledge base as a list row, with a name text and an expand or collapse image,
 * both found right after the row is inflated in either constructor.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

public class BookListKbaseItem extends LinearLayout  {
	private TextView kbaseNamePanel;
	
	private ImageView mImageView;

	public BookListKbaseItem(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.kbaselist_item, this, true);
		kbaseNamePanel = (TextView)findViewById(R.id.kbaseitem_name);
		mImageView = (ImageView) findViewById(R.id.kbaseitem_expand);
	}

	public BookListKbaseItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.kbaselist_item, this, true);
		kbaseNamePanel = (TextView)findViewById(R.id.kbaseitem_name);
		mImageView = (ImageView) findViewById(R.id.kbaseitem_expand);
	}
	
	/**
	 * The name is set only when the name view was found in the inflated layout.
	 */
	public void setKbaseName(String kbaseName){
		if(kbaseNamePanel != null){
			kbaseNamePanel.setText(kbaseName);
		}
	}

	/**
	 * true shows the booklist_expand image and false shows booklist_collapse, set as the view's
	 * background.
	 */
	public void setImageExpand(boolean bExpand) {
		if (bExpand) {
			mImageView.setBackgroundResource(R.drawable.booklist_expand);
		}
		else {
			mImageView.setBackgroundResource(R.drawable.booklist_collapse);
		}
	}

}
