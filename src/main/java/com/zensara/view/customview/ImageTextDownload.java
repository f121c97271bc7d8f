/*
 * Image-and-label control inflated from imagetext_download that acts as a button. Optional "title"
 * and "src" resource attributes set its text and image. One touch handler on the root, the inner
 * layout, the image and the text drives it. A press sets the pressed state, and lifting the finger
 * clears it and calls the listener kept by the overridden setOnClickListener, passing this view.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

public class ImageTextDownload extends LinearLayout implements View.OnTouchListener {


	public ImageTextDownload(Context context) {
		this(context, null);
	}

	public ImageTextDownload(Context context, AttributeSet attrs) {
		super(context, attrs);

        //automatically add content view
        LayoutInflater.from(context).inflate(R.layout.imagetext_download, this,true);

        mLayout = (LinearLayout)this.findViewById(R.id.layout_img_btn);
        
        mImageView = (ImageView)this.findViewById(R.id.imgbtn_iv);
        mTextView  = (TextView )this.findViewById(R.id.imgbtn_tv);
        
        //Configure from attribute
        int resouceId ;
        // Without attrs both lookups give 0, so the layout's own text and image stay.
        resouceId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "title", 0);
        if(resouceId > 0){
            mTextView.setText(resouceId);
        }
        
        resouceId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "src", 0);
        if(resouceId > 0){
            mImageView.setImageResource(resouceId);
        }
        
        mTextView.setOnTouchListener(this);
        mImageView.setOnTouchListener(this);
        mLayout.setOnTouchListener(this);
        this.setOnTouchListener(this);
        
        this.setClickable(true);
        this.setFocusable(true);
	}
	
    @Override
    public void setOnClickListener(OnClickListener ocl){
    	// The listener is stored rather than handed to the base View, so only onTouch delivers
    	// clicks.
    	mOcl = ocl;
	}
    
	public void setText(String text){
		mTextView.setText(text);
	}
	
	public void setImage(int imageId) {
		mImageView.setImageResource(imageId);
	}
	
	public void setImage(Drawable imageId) {
		mImageView.setImageDrawable(imageId);
	}
	//private feilds
	private ImageView mImageView;
	private TextView  mTextView;
    private LinearLayout mLayout;
	private OnClickListener mOcl;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.setPressed(false);
            if (mOcl != null) {
                mOcl.onClick(this);
            }

		}

		// Returning true claims each touch, so the children never process them. The listener fires
		// on ACTION_UP wherever the finger is.
		return true;
	}
	
}
