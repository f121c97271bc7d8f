package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;

/**
 * Wraps an AlertDialog that shows a list with an icon, a title and a radio button on each row. The
 * dialog is created and shown as soon as the object is constructed.
 */
public class ErListChoiceDialog {
	private DialogInterface.OnClickListener mItemListener;
	private EfficientAdapter mAdapter;
	private AlertDialog dlg;
	public ListView mListView;
	private Context mContext;
	
	/**
	 * Runs on the thread that created this object. Message 100 from the adapter reports the chosen
	 * index to the caller's listener and then dismisses the dialog.
	 */
	Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
              if(msg.what == 100) {

                  // Calls mItemListener, which is only set by setListSingleChoice, so a message
                  // that arrives before that call throws a NullPointerException.
                  mItemListener.onClick(dlg, msg.arg1);
                  // 条目选中
                  dlg.dismiss();
              }
        }
  };
  
	public ErListChoiceDialog(Context context) {		
		this(context, R.layout.list_item_dialog);
	}
  
	public ErListChoiceDialog(Context context, int risid) {		
		init(context, risid);
	}
  
	/**
	 * The dialog must be shown before setContentView and before the window's attributes are read,
	 * because its window is only set up by show(). Any exception is only logged, which leaves
	 * mListView null.
	 */
	private void init(Context context, int risid) {
	    
	    try {
          	mContext = context;
            // 构造对话框
            AlertDialog.Builder ab = new  AlertDialog.Builder(context);
            dlg = ab.create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(risid);
            //set opacity
            WindowManager.LayoutParams lp = window.getAttributes();
            // Copies the dim level from Pref. FLAG_DIM_BEHIND is what makes that dim amount take
            // effect.
            lp.dimAmount = Pref.instance().getOpacity();
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   		    mListView = (ListView)window.findViewById(R.id.msgbox_listView);

        } catch (Exception e) {
            // getMessage() can be null, and Log.d throws on a null message.
            Log.d("SkinDemo", e.getMessage());
        }
	}
  
    /**
     * ls and rid must be the same length, because the row count comes from rid but each row also
     * reads ls. itemChk is the row checked at start, and -1 means no row.
     */
    public void setListSingleChoice(String[] ls, Drawable[] rid, 
    		                        DialogInterface.OnClickListener listener, int itemChk) {
    	mItemListener = listener;
	    mAdapter = new EfficientAdapter(mContext, updateHandler);
	    mAdapter.setData(ls, rid, itemChk); 
	    
	    // A tap on the row itself, as opposed to the radio button, reports the index but leaves
	    // the dialog open. The order is listener first, then the radio update.
	    AdapterView.OnItemClickListener il = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, android.view.View view,
                int index, long arg3) {
			//  如果点击了条目，设置点击的Radio Button选中状态
             mItemListener.onClick(dlg, index);
             mAdapter.updateView(index, view, parent);
        }
	    };
	    
	    mListView.setOnItemClickListener(il);    
	    mListView.setAdapter(mAdapter);
	    
	}
	
  /**
   * Keeps the single-choice state itself. mLastChkIdx is the checked row, or -1 for none. Each
   * radio button's view id is its row position, so rows can be looked up with findViewById.
   */
  static class EfficientAdapter extends BaseAdapter {
      private LayoutInflater mInflater;
      private Drawable[] mImageIds;
      private String[] mTitles;
      
      /**
       * The value -1 means no row is checked. Every reader tests for -1 before using it as a view
       * id.
       */
      int mLastChkIdx = -1;
      // 通过默认的Index进行设置指定的UI
      int mDefaultChkIdx = -1;
      
      private Handler mHandle;
      
      // 用于保存控件
      static class ViewHolder {
          TextView text;
          ImageView icon;
          RadioButton chk;
      }
      
      // Constructor
      public EfficientAdapter(Context context, Handler handle) {
      
    	  mHandle = handle;
          // Cache the LayoutInflate to avoid asking for a new one each time.
          mInflater = LayoutInflater.from(context);
          
      }
      
      public void setData(String[] ls, Drawable[] rid, int DefaultIndex) {
          mTitles = ls;
          mImageIds = rid;
          mDefaultChkIdx = DefaultIndex;
      }

      /**
       * The number of items in the list is determined by the number of icons.
       *
       * @see android.widget.ListAdapter#getCount()
       */
      public int getCount() {
          // Throws a NullPointerException if setData has not been called, or was called with a
          // null rid.
          return mImageIds.length;
      }

      /**
       * Since the data comes from an array, just returning the index is
       * sufficient to get at the data. If we were using a more complex data
       * structure, we would return whatever object represents one row in the
       * list.
       *
       * @see android.widget.ListAdapter#getItem(int)
       */
      public Object getItem(int position) {
          return position;
      }

      /**
       * Use the array index as a unique id.
       *
       * @see android.widget.ListAdapter#getItemId(int)
       */
      public long getItemId(int position) {
          return position;
      }

      /**
       * Posts the close through the handler instead of calling the listener directly, so the
       * dismiss runs after the current click or check callback returns.
       */
      final void closeDialog() {
    	   mHandle.removeMessages(100);
    	   Message msg = new Message();
    	   msg.what = 100;
    	   msg.arg1 = mLastChkIdx;
    	   mHandle.sendMessage(msg);
      }
      // 创建一个view，用来显示每个item
      public View getView(int position, View convertView, ViewGroup parent) {
    	  
          // A ViewHolder keeps references to children views to avoid unneccessary calls
          // to findViewById() on each row.
          ViewHolder holder;
          ViewGroup p = parent;
          // When convertView is not null, we can reuse it directly, there is no need
          // to reinflate it. We only inflate a new View when the convertView supplied
          // by ListView is null.
          if (mTitles == null || mImageIds == null) {
              // Returning null from getView makes ListView throw, so setData must come before the
              // adapter is attached.
              return null;
          }
          // The default check is set only when a new view is inflated. A recycled view has its
          // ids, text and icon bound again for the new position.
          if (convertView == null) {
              convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
              CompoundButton.OnCheckedChangeListener lis = 
            	new CompoundButton.OnCheckedChangeListener() {
          		  public void onCheckedChanged(CompoundButton buttonView, 
                               boolean isChecked) {
          			  if (isChecked) {
          				  // Closing only when an earlier row was checked means the default check
          				  // set during inflation does not close the dialog by itself.
          				  boolean hadChecked = (mLastChkIdx == -1) ? false: true;
          				  if (mLastChkIdx == - 1) {
          				  } else {
        	  				 // 如果已经有前一个选中点，则去掉前一个已选中点
            				  setOldItemUnChecked(p, mLastChkIdx);
          				  }
          			 
          				  // Works only because the button's id was set to its position below.
          				  mLastChkIdx = buttonView.getId();
          				  // Clears the default so a recycled row will not be held as the initial
          				  // selection again.
          				  mDefaultChkIdx = -1;
          				  if (hadChecked) { 
          					  // 只有之前已有选中项时才关闭对话框
          				      closeDialog();
          				  }
        		  }
              }
          };
          
          // A direct click on the radio button always closes, passing whatever mLastChkIdx holds
          // at that moment. If the check listener already closed the dialog, this replaces its
          // pending message.
          View.OnClickListener clkListener = new  View.OnClickListener() {
              public void onClick(View v) {
              	closeDialog();
              }
          };
          
              holder = new ViewHolder();
              holder.text = (TextView) convertView.findViewById(R.id.listText);
              holder.icon = (ImageView) convertView.findViewById(R.id.listIcon);
              holder.chk = (RadioButton) convertView.findViewById(R.id.listRadioBtn);
              
              // id进行区别
              holder.chk.setId(position);
              convertView.setTag(holder);
              convertView.setId(position);
              // Bind the data efficiently with the holder.
              holder.text.setText(mTitles[position]);
              holder.icon.setBackgroundDrawable(mImageIds[position]);
              if (mDefaultChkIdx > -1 && mDefaultChkIdx == position) {
            	  // 如果是默认的初始值
            	  holder.chk.setChecked(true);
            	  mLastChkIdx = position;
              }
              
              holder.chk.setOnCheckedChangeListener(lis);
              holder.chk.setOnClickListener(clkListener);
          } else {
              // Get the ViewHolder back to get fast access to the TextView
              // and the ImageView.
        	  holder = (ViewHolder) convertView.getTag();
        	  holder.chk.setId(position);
        	  convertView.setId(position);
        	  holder.text.setText(mTitles[position]);
        	  holder.icon.setBackgroundDrawable(mImageIds[position]);
        	  
        	  // On reuse, clears the old check unless it is still the default row.
        	  if (mLastChkIdx != -1 && mDefaultChkIdx != mLastChkIdx) {
                  setOldItemUnChecked(parent, mLastChkIdx);
        	  } 
          }
         
          return convertView;
      }

      /**
       * Clears the previous row, then checks the tapped one. setChecked fires the check listener,
       * which records the tapped row without closing the dialog.
       */
      public void updateView(int position, View convertView, ViewGroup parent) {
          ViewHolder holder = (ViewHolder) convertView.getTag();
    	  if (mLastChkIdx != -1) {
              setOldItemUnChecked(parent, mLastChkIdx);
    	  } 
    	  mLastChkIdx = -1;
    	  holder.chk.setChecked(true);
    	  mLastChkIdx = position;
      }
      final void setOldItemUnChecked(ViewGroup parent, int index) {
    	  // Searches parent by the row-position id. A row that has scrolled out of view is not
    	  // found and is left as it is.
    	  View oldV = (View)parent.findViewById(index);
    	  if (oldV != null) {
    		  
    		   ViewHolder oldHolder = (ViewHolder)oldV.getTag();
     		  oldHolder.chk.setChecked(false);
    	  }
  	 }
  }
};
