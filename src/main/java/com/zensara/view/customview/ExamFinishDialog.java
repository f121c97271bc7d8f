/*
 * Presents an exam result summary in a dimmed AlertDialog filled from Intent extras. It tells the
 * caller, through a DialogInterface.OnClickListener, which of three buttons was pressed and
 * whether the history check box was checked. The constructor runs init, which shows the dialog,
 * replaces its content with the examfinish layout and applies the dim amount from preferences.
 * init then calls initView to fill the labels and check box, and initListener to attach the button
 * handlers. initView must come first because the handlers read the check box field it sets.
 */
package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;

public class ExamFinishDialog {
    
    /**
     * Six result codes, one pair per button. The plain code is reported when the history box is
     * checked and the SAVE code when it is unchecked; for example, restart with an unchecked box
     * reports 3.
     */
    public static final int EXAM_FINISHED   = 1;
    public static final int EXAM_FINISHED_SAVE = 0;
    public static final int EXAM_RESTARTED = 2;
    public static final int EXAM_RESTARTED_SAVE = 3;
    public static final int EXAM_EXPLORER = 4;
    public static final int EXAM_EXPLORER_SAVE = 5;
    
    public ExamFinishDialog(Context context, boolean cancelable,
            Intent intent, final DialogInterface.OnClickListener listener) {
        
        init(context, cancelable, intent, listener);
    }
    
    private void init(Context context, boolean cancelable,
            final Intent intent, final DialogInterface.OnClickListener listener) {
        
        mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dlg = builder.create();
                
        dlg.setCancelable(cancelable);
        // show() comes before setContentView so the custom layout replaces the content AlertDialog
        // builds on first show, instead of being overwritten by it.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.examfinish);
        
        WindowManager.LayoutParams lp = window.getAttributes();
        // The preferred dim amount only takes effect once FLAG_DIM_BEHIND is added to the window.
        lp.dimAmount = Pref.instance().getOpacity();
        window.setAttributes(lp);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        
        /* init data */
        initView(window, intent);
        
        /* init listener. */
        initListener(window, listener);
    }
    
    private void initView(Window window, final Intent intent) {
        
        // Missing extras throw here. Missing keys read as 0 or false, and an absent "time" shows
        // as "null" after the colon.
        Bundle bl = intent.getExtras();
        
        int    scoresCount;
        String time;
        int    rightCount;
        int    wrongCount;
        int    skipCount;
        boolean  saveHistory;
        
        scoresCount = bl.getInt("scoresCount");
        time = bl.getString("time");
        rightCount = bl.getInt("rightCount");
        wrongCount = bl.getInt("wrongCount");
        skipCount = bl.getInt("skipCount");
        saveHistory = bl.getBoolean("saveHistory");
        
        /* scores data */
        TextView tview;
        tview = (TextView)window.findViewById(R.id.scoresView);
        tview.setText(Integer.toString(scoresCount));
        
        String text;
        /* time data */
        text = mContext.getResources().getString(R.string.exam_finish_time);
        text += ": " + time;
        tview = (TextView)window.findViewById(R.id.timeView);
        tview.setText(text);
        
        /* right data */
        text = mContext.getResources().getString(R.string.exam_finish_right);
        // Count labels are the resource text, then ": ", then the number; for example, 7 right
        // answers give "label: 7".
        text += ": " + Integer.toString(rightCount);
        tview = (TextView)window.findViewById(R.id.rightView);
        tview.setText(text);
        
        /* wrong data */
        text = mContext.getResources().getString(R.string.exam_finish_wrong);
        text += ": " + Integer.toString(wrongCount);
        tview = (TextView)window.findViewById(R.id.wrongView);
        tview.setText(text);
        
        /* skip data */
        text = mContext.getResources().getString(R.string.exam_finish_skip);
        text += ": " + Integer.toString(skipCount);
        tview = (TextView)window.findViewById(R.id.skipView);
        tview.setText(text);
        
        /* init check box. */
        mHistoryCheckBox = (CheckBox)window.findViewById(R.id.historyCheckBox);
        // Checked means saveHistory was false. If the user leaves the box alone, a true
        // saveHistory therefore leads to the SAVE codes.
        mHistoryCheckBox.setChecked(!saveHistory);
    }
    
    private void initListener(Window window, final DialogInterface.OnClickListener lis) {
        
        final DialogInterface.OnClickListener listener = lis;
        Button btn;
        btn = (Button)window.findViewById(R.id.endBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // The check box state is read when the button is pressed. The caller's listener
                // runs before dismiss, while the dialog is still showing.
                if (mHistoryCheckBox.isChecked())
                    listener.onClick(dlg, EXAM_FINISHED);
                else
                    listener.onClick(dlg, EXAM_FINISHED_SAVE);
                
                dlg.dismiss();
            }
        });
        
        /* let user re-start exam activity. */
        btn = (Button)window.findViewById(R.id.reStartBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (mHistoryCheckBox.isChecked())
                    listener.onClick(dlg, EXAM_RESTARTED);
                else
                    listener.onClick(dlg, EXAM_RESTARTED_SAVE);
                
                dlg.dismiss();
            }
        });
        
        // The third button reports EXAM_EXPLORER (4) or EXAM_EXPLORER_SAVE (5), using the same
        // check box rule as the other two.
        btn = (Button)window.findViewById(R.id.viewScoresBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (mHistoryCheckBox.isChecked())
                    listener.onClick(dlg, EXAM_EXPLORER);
                else
                    listener.onClick(dlg, EXAM_EXPLORER_SAVE);
                dlg.dismiss();
            }
        });
    }
    
    private CheckBox mHistoryCheckBox;
    private AlertDialog dlg;
    private Context mContext;
}
