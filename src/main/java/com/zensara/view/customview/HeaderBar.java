/*
 * Header bar with a back button and a title text. When built from XML, the attribute constructor
 * inflates header_back_title into itself and reads an optional resource "title" attribute.
 * onFinishInflate then calls init to wire the back button and apply that title. A back press goes
 * to a registered backListener if one is set, and otherwise finishes a registered Activity.
 * onSizeChanged resizes and pads the title so its text stays clear of the back button.
 */
package com.zensara.view.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

/*
 * a header bar with Back button and title name ,button ex
 */
public class HeaderBar extends LinearLayout {
    /* public interface */
    public HeaderBar(Context context){
        // Inflates nothing, so mTitlePanel stays null and setTitle does nothing for views built
        // this way.
        super(context);
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        //automatically add content view
        LayoutInflater.from(context).inflate(R.layout.header_back_title, this,true);
        
        
        mTitlePanel = (TextView)this.findViewById(R.id.header_title);
        mTitlePanel.setPadding(10,3,10,3);

        //Configure from attribute
        int resouceId ;
        // Reads a resource reference from a "title" attribute with no namespace. A value of 0
        // means absent and leaves mTitle null.
        resouceId = attrs.getAttributeResourceValue(null, "title", 0);
        if(resouceId > 0){
            mTitle = context.getResources()
                                .getString(resouceId);
        }
       

    }
    
    public void setTitle(String title) {
        if (mTitlePanel != null) {
            mTitlePanel.setText(title);
        }
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    public interface backListener{
        public boolean canGoback();
        public void goBack();
    }
    /*
     * set on back listener
     * this listener will check if it can go back first
     * when back happens
     */
    public void setOnBackListener(backListener listener){
        mListener = listener;
    }
    
    public void hideBackBtn()
    {
    	// Requires init to have found the back button, which happens only after inflation from
    	// XML.
    	mBackButton.setVisibility(View.GONE);
    }
    /* public interface end*/
    
    /*
     * init must called or the Button and title will not displayed 
     */
    private void init(){
        
        //configure Back button
        mBackButton = (Button) findViewById(R.id.backbtn);
      
        if(mBackButton != null){
            mBackButton.setOnClickListener(new Button.OnClickListener(){

                public void onClick(View v) {
                    // The listener takes priority. When it is set, the Activity fallback is
                    // skipped even if canGoback returns false, and the press then does nothing.
                    if(v == mBackButton){
                        if(mListener != null){
                            if(mListener.canGoback()){
                                mListener.goBack();
                            }
                        }else if(mActivity != null){
                            mActivity.setResult(Activity.RESULT_OK);
                            mActivity.finish();
                        }
                            
                    }
                }
                
            });
        }
        // Applies the title read from the attributes; a null mTitle leaves the text empty.
        setTitle(mTitle);
        
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.init();
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Skip the layout work while the view has no width yet.
        if(w == 0){
            return;
        }
        Button backBtn = (Button) this.findViewById(R.id.backbtn);
        ImageButton imbBtn = (ImageButton)this.findViewById(R.id.titleDropBtn);
        int usedWidth = 0;
        usedWidth += backBtn.getMeasuredWidth();
        usedWidth += 10;//padding 10
        
        Paint paint = new Paint();
        paint.setTextSize(mTitlePanel.getTextSize());
        float size = paint.measureText(mTitlePanel.getText().toString());
        // Example: a back button measured at 80 px gives usedWidth 90. Text measuring 123.6 px
        // rounds to 124, so the title width is 124 + 180 = 304.
        int len = (int)(size+0.5);//round to int
        len += usedWidth*2;
        mTitlePanel.setWidth(len);
        // When that width is wider than the bar, the left padding equals usedWidth so the text
        // starts past the back button. Otherwise the padding is 3 px on every side.
        if(len > w){
        	mTitlePanel.setPadding(usedWidth, 3, 3, 3);
        }else if(imbBtn.getVisibility() == View.VISIBLE){
        	mTitlePanel.setPadding(3, 3, 3, 3);
        	
        }else{
        	mTitlePanel.setPadding(3, 3, 3, 3);
        }
    }
    
    
    /// Controls/Components
    private Button mBackButton;
   
    private TextView mTitlePanel ;
    
    /// private variable
    private String mTitle;
    private backListener mListener ;  //this listerner will check if can back first when back happen
    private Activity mActivity;

}
