/*
 * Button made of an image and a label, inflated from imagetext_button. Its text and image can come
 * from optional "title" and "src" resource attributes read without a namespace. One touch handler
 * is attached to the root, the inner layout, the image and the text, so a touch anywhere shows the
 * pressed and selected states. Lifting the finger calls the listener stored by the overridden
 * setOnClickListener, passing this view.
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

public class ImageTextButton extends LinearLayout implements View.OnTouchListener {


	public ImageTextButton(Context context) {
		this(context, null);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);

        //automatically add content view
        LayoutInflater.from(context).inflate(R.layout.imagetext_button, this,true);

        mLayout = (LinearLayout)this.findViewById(R.id.layout_img_btn);
        
        mImageView = (ImageView)this.findViewById(R.id.imgbtn_iv);
        mTextView  = (TextView )this.findViewById(R.id.imgbtn_tv);
        
        //Configure from attribute
        int resouceId ;
        // A null attrs, as from the one-argument constructor, leaves the layout's default text and
        // image.
        resouceId = attrs != null ? attrs.getAttributeResourceValue(null, "title", 0) : 0;
        if(resouceId > 0){
            mTextView.setText(resouceId);
        }
        
        resouceId = attrs != null ? attrs.getAttributeResourceValue(null, "src", 0) : 0;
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
    	// The listener is only stored and is not passed to the View base class, so clicks reach it
    	// only through onTouch.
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
			this.setSelected(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.setPressed(false);
			this.setSelected(false);
            if (mOcl != null) {
                mOcl.onClick(this);
            }

		}

		// Returning true consumes every event, so the children never handle touches. ACTION_UP
		// calls the listener wherever the finger was lifted.
		return true;
	}
	
}
