/*
 * Shows an evaluation result summary in a dimmed AlertDialog filled from Intent extras. It tells
 * the caller, through a DialogInterface.OnClickListener, which of two buttons was pressed and
 * whether the history check box was checked. The constructor runs init, which shows the dialog,
 * swaps in the evaluatefinish layout and applies the preferred dim amount. init then calls
 * initView to fill the labels and check box, and initListener to wire the buttons. The check box
 * is kept in a field because the button handlers read it at click time, so initView must run
 * before initListener.
 */
package com.zensara.view.customview;

import android.app.Activity;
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

public class EvaluateFinishDialog extends Activity {
    
    /**
     * Result codes passed as the "which" argument of the listener. The codes without SAVE are sent
     * when the history box is checked, the SAVE codes when it is not; for example, the end button
     * with an unchecked box sends 0.
     */
    public static final int EVALUATE_FINISHED = 1;
    public static final int EVALUATE_FINISHED_SAVE = 0;
    public static final int EVALUATE_RESTARTED = 2;
    public static final int EVALUATE_RESTARTED_SAVE = 3;
    
    public EvaluateFinishDialog(Context context, boolean cancelable,
            Intent intent, final DialogInterface.OnClickListener listener) {
        
        init(context, cancelable, intent, listener);
    }
    
    private void init(Context context, boolean cancelable,
            final Intent intent, final DialogInterface.OnClickListener listener) {
        
        
        mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dlg = builder.create();
                
        dlg.setCancelable(cancelable);
        // The layout is set after show() because an AlertDialog installs its own content when
        // first shown, and that would replace a content view set earlier.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.evaluatefinish);
        
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dim amount comes from preferences; FLAG_DIM_BEHIND is what makes it darken the
        // screen behind the dialog.
        lp.dimAmount = Pref.instance().getOpacity();
        window.setAttributes(lp);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        
        /* init data */
        initView(window, intent);
        
        /* init listener. */
        initListener(window, listener);
    }
    
    private void initView(Window window, Intent intent) {
        
        // Requires an Intent with extras. A missing int or boolean key reads as 0 or false, and a
        // missing "time" makes the label end in "null".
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
        text = mContext.getResources().getString(R.string.evaluate_finish_time);
        // Each line is the resource label, then ": ", then the value; for example, a time extra of
        // "05:12" gives "label: 05:12".
        text += ": " + time;
        tview = (TextView)window.findViewById(R.id.timeView);
        tview.setText(text);
        
        /* right data */
        text = mContext.getResources().getString(R.string.evaluate_finish_right);
        text += ": " + Integer.toString(rightCount);
        tview = (TextView)window.findViewById(R.id.rightView);
        tview.setText(text);
        
        /* wrong data */
        text = mContext.getResources().getString(R.string.evaluate_finish_wrong);
        text += ": " + Integer.toString(wrongCount);
        tview = (TextView)window.findViewById(R.id.wrongView);
        tview.setText(text);
        
        /* skip data */
        text = mContext.getResources().getString(R.string.evaluate_finish_skip);
        text += ": " + Integer.toString(skipCount);
        tview = (TextView)window.findViewById(R.id.skipView);
        tview.setText(text);
        
        /* init check box. */
        mHistoryCheckBox = (CheckBox)window.findViewById(R.id.historyCheckBox);
        // The box starts checked when saveHistory is false or absent, and a checked box later
        // selects the codes without SAVE.
        mHistoryCheckBox.setChecked(!saveHistory);
    }
    
    private void initListener(Window window, final DialogInterface.OnClickListener lis) {
        
        final DialogInterface.OnClickListener listener = lis;
        Button btn;
        btn = (Button)window.findViewById(R.id.endBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The box is read when the button is pressed, so toggling it changes the code. The
                // listener runs before dismiss and still receives the open dialog.
                if (mHistoryCheckBox.isChecked()) {
                    listener.onClick(dlg, EVALUATE_FINISHED);
                } else {
                    listener.onClick(dlg, EVALUATE_FINISHED_SAVE);
                }
                dlg.dismiss();
            }
        });
        
        /* let user re-start evaluate activity. */
        btn = (Button)window.findViewById(R.id.reStartBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mHistoryCheckBox.isChecked()) {
                    listener.onClick(dlg, EVALUATE_RESTARTED);
                } else {
                    listener.onClick(dlg, EVALUATE_RESTARTED_SAVE);
                }
                dlg.dismiss();
            }
        });
    }
    
    private CheckBox mHistoryCheckBox;
    private AlertDialog dlg;
    private Context mContext;
}
