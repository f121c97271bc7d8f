package com.zensara.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zensara.easyrote.R;

/**
 * Image button that switches between normal and pressed drawables read from the ImageButton
 * styleable attributes.
 */
public class ErImageButton extends ImageButton {
	// these drawable ref to the xml file attribute
	// of this library
	private Drawable mImage;
	private Drawable mImagePress;
	private Drawable mBackgroundImage;
	private Drawable mBackgroundImagePress;

	public ErImageButton(Context context) {
		super(context);
	}

	public ErImageButton(Context context, AttributeSet attr) {
		super(context, attr);

		//get attribute set from xml(layout) file
		TypedArray typedArray = context.obtainStyledAttributes(attr,
				R.styleable.ImageButton);

		// here we get attribute from the set
		// if we query attribute that don't not exist, will return null
		mImage = typedArray.getDrawable(4);
		mImagePress = typedArray.getDrawable(5);
		mBackgroundImage = typedArray.getDrawable(6);
		mBackgroundImagePress = typedArray.getDrawable(7);

		// we need recycle typedArray, or this set will keep memory
		typedArray.recycle();

		setNormal();
	}

	/**
	 * A disabled button shows the pressed drawables; the enabled but pressed state also shows
	 * them.
	 */
	public void setEnable(boolean bEnable) {
		
		this.setEnabled(bEnable);
		if (!this.isPressed() && this.isEnabled())
			setNormal();
		else
			setPress();
	}

	public void setPress() {
		setImageDrawable(mImagePress);
		setBackgroundDrawable(mBackgroundImagePress);
	}

	public void setNormal() {
		setImageDrawable(mImage);
		setBackgroundDrawable(mBackgroundImage);
	}
}
