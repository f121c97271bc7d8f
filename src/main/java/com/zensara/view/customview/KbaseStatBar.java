/*
 * Status bar that shows the current kbase name from the KbaseModel singleton, with buttons that
 * open the statistics and histogram activities. The constructor inflates a flat layout on tablets
 * or the standard one otherwise, registers this view as click listener and fetches the model.
 * initUI, run from onFinishInflate and from refresh, reveals the phone buttons and shows the name.
 * Tapping the name, its image area or the change button opens a chooser to switch kbase, or, after
 * updateMainView, a version message alert.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.easyrote.StatisticActivity;
import com.zensara.easyrote.StatisticsHistogramActivity;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.view.ViewUtil;

public class KbaseStatBar extends LinearLayout implements
		View.OnClickListener {

	public KbaseStatBar(Context context) {
		this(context, null);
	}

	public KbaseStatBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(DeviceInfo.isMainTabletPC()){
            LayoutInflater.from(context).inflate(R.layout.kbasestatbar_flat, this,true);
        }
        else{
            LayoutInflater.from(context).inflate(R.layout.kbasestatbar, this,true);
        }
		initListener();
		// The model is set here so it exists before onFinishInflate calls initUI, which reads it.
		initData();
	}
	
	public void setForPhone(boolean forPhone) {
		// Read by initUI. Set it before calling refresh, because onFinishInflate has already used
		// the default of true.
		isPhone = forPhone;
	}
	
	public void refresh() {
		initUI();
	}
	
	private void initUI() {
		// Only makes the buttons visible. With isPhone false, their visibility stays whatever the
		// layout or earlier calls left.
		if (isPhone) {
			ImageButton btnButton = (ImageButton)this.findViewById(R.id.statbartutton);
			btnButton.setVisibility(View.VISIBLE);
			ImageButton btnTrend = (ImageButton)this.findViewById(R.id.trendpatternbutton);
			btnTrend.setVisibility(View.VISIBLE);
		}
		showKbaseName();
	}
	
	private void initListener() {
		TextView kbaseNamePanel =  (TextView)this.findViewById(R.id.currentkbasename);
		ImageButton btnChangeKbase = (ImageButton)this.findViewById(R.id.kabseselectbtn);
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.imgLayout);
		ll.setOnClickListener(this);
		btnChangeKbase.setOnClickListener(this);
		kbaseNamePanel.setOnClickListener(this);
		ImageButton btnStatistic = (ImageButton)this.findViewById(R.id.statbartutton);
		btnStatistic.setOnClickListener(this);
		ImageButton btnTrend = (ImageButton)this.findViewById(R.id.trendpatternbutton);
		btnTrend.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.statbartutton: {
            Intent intent = new Intent(this.getContext(), StatisticActivity.class);
            this.getContext().startActivity(intent);
		}
			break;
		case R.id.trendpatternbutton: {
            Intent intent = new Intent(this.getContext(), StatisticsHistogramActivity.class);
            this.getContext().startActivity(intent);
			}
			break;				
		case R.id.kabseselectbtn:
		case R.id.currentkbasename:
        case R.id.imgLayout:
            // isMain is only ever set to true, by updateMainView, so after that call these taps
            // always show the version alert.
            if(isMain)
            {
                promptVersion();
            }
            else
            {
                selectKbase();
            }
		    break;
		default:
			break;
		}
	}
	
	
	private void selectKbase(){
      
	   // The choice list is preselected at the current index. The chosen entry is applied by name,
	   // and then the label is refreshed.
	   String[] names = model.getKbaseNames();
	   int selected = model.getCurrentKbaseIndex();
	   String strTitle = getResources().getString(R.string.change_kbase_title);
       ViewUtil.showChoice(strTitle,
               names, this.getContext(), new DialogInterface.OnClickListener() {
		
            public void onClick(DialogInterface dialog, int which) {
                model.setCurrentKbaseByName(names[which]);
                showKbaseName();
            }
           }, selected);
	}
	private void initData() {
		model = KbaseModel.instance();
	}

	
	private void showKbaseName() {
		TextView kbaseNamePanel =  (TextView)this.findViewById(R.id.currentkbasename);
		kbaseNamePanel.setText(model.currentKbaseName());
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		initUI();
	}

	public void updateView() {
        ImageButton btnButton = (ImageButton)this.findViewById(R.id.statbartutton);
        // Unlike initUI, this hides the statistics button even when isPhone is true, including
        // after refresh has shown it.
        btnButton.setVisibility(View.GONE);
        
        ImageButton btnTrend = (ImageButton)this.findViewById(R.id.trendpatternbutton);
        btnTrend.setVisibility(View.VISIBLE);
        
        TextView kbaseNamePanel =  (TextView)this.findViewById(R.id.currentkbasename);
        LinearLayout ll = (LinearLayout)this.findViewById(R.id.imgLayout);
        ll.setVisibility(View.VISIBLE);
        
        kbaseNamePanel.setVisibility(View.VISIBLE);
        showKbaseName();
	}
	
    public void updateMainView() {
        isMain = true;
        LinearLayout ll = (LinearLayout)this.findViewById(R.id.imgLayout);
        ll.setVisibility(View.VISIBLE);
        TextView kbaseNamePanel =  (TextView)this.findViewById(R.id.currentkbasename);
        kbaseNamePanel.setVisibility(View.VISIBLE);
        // Shows the app name in place of the kbase name. A later refresh or updateView overwrites
        // it through showKbaseName.
        kbaseNamePanel.setText(getResources().getString(R.string.app_name));
    }
    
    
    private void promptVersion(){
        String sClose = getResources().getString(R.string.company_close);
        String title = getResources().getString(R.string.app_name);
        String msg1 = String.format(getResources().getString(R.string.company_version),Pref.instance().appVersion());
        String msg2 = getResources().getString(R.string.company_version2);
        String msg3 = getResources().getString(R.string.company_version3);
        String msg5 = getResources().getString(R.string.company_version5);
         
        // Builds an HTML fragment with one <br> per message line, inside a span with 14px text and
        // 160% line height. msg1 already has the app version formatted into it.
        String msgs =  "<span style=\"font-size: 14px; line-height: 160%\">"+msg1+"<br>"+
                msg2+"<br>"+
                msg3+"<br>\n"+
                msg5+"<br>\n"+
                "</span>";
          
         ViewUtil.showAlert(title, msgs, this.getContext(), 
                 new DialogInterface.OnClickListener() {
                                   
               public void onClick(DialogInterface dialog, int which) {
                   // Index 0 opens the registration protocol URI from preferences with a VIEW
                   // intent; this listener does nothing for any other index.
                   if (which == 0) {
                       Intent intent = new Intent("android.intent.action.VIEW", 
                           Pref.instance().getRegProtocolUri());
                       getContext().startActivity(intent);
                   }
               }
           }, ErAlertDialog.Icon.OnlyCancel, 0, "", sClose );
    }
	
	/**
	 * By default the phone buttons are shown and main mode is off; initData fills model in the
	 * constructor.
	 */
	private boolean isPhone = true;
	private KbaseModel model = null;
    private boolean isMain = false;
	

}
