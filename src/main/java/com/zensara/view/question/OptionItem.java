/*
 * A single answer-choice row: it inflates its layout into itself, labels itself with a letter from
 * its zero-based index, and reports taps on the row, the letter or the text to one listener as
 * that index. The owner drives the display through several calls: updateOptoionChoice enables a
 * pressed highlight, showPrefix and showSubLine reveal right, wrong or selected marks, and
 * updateItemBackground sets the row background. The touch handler and updateItemBackground write
 * the same row background, so whichever runs last decides what is shown.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

public class OptionItem extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    
    private LinearLayout mOptionItemLayout;
    private int mIndex;
    private boolean mChoice;
    private TextView mOptionContentPanel;
    private TextView mIndexPanel;
    private ImageView mWrongRightHolder;
    private ImageView mWrongRightLine;
    private OnOptionItemSelectedListener mListener;
    private boolean mHasLeftDecoration;

    /**
     * When true, the left mark shows one fixed level for any shown option instead of telling right
     * from wrong.
     */
    private boolean mLeftDecorationOnlyUserSel;
    
    public OptionItem(Context context, int index, boolean hasLeftDecoration, boolean leftDecorationOnlyUserSel) {
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.option_item, this, true);
        mIndex = index;
        mChoice = false;
        mHasLeftDecoration = hasLeftDecoration;
        mLeftDecorationOnlyUserSel = leftDecorationOnlyUserSel;
        // init must follow the inflate call, because every findViewById lookup in it needs the
        // inflated children.
        init();
    }
    
    public void updateOptoionContent(String content)
    {
        mOptionContentPanel.setText(content);
    }
    
    public void updateOptoionChoice(boolean choice)
    {
        // Only enables or disables the pressed highlight in onTouch; it does not change what the
        // row shows right away.
        mChoice = choice;
    }
    
    private void init()
    {
        mWrongRightHolder = (ImageView)findViewById(R.id.option_wrongright_holder);
        mWrongRightHolder.setBackgroundColor(0x00000000);
        if (!mHasLeftDecoration) {
            // GONE removes the mark's space entirely, whereas showPrefix later hides it with
            // INVISIBLE, which keeps the space.
            mWrongRightHolder.setVisibility(View.GONE);
        }
        mOptionItemLayout = (LinearLayout)findViewById(R.id.option_layout);
        mIndexPanel = (TextView)findViewById(R.id.option_index);
        mOptionContentPanel = (TextView)findViewById(R.id.option_content);
        mWrongRightLine = (ImageView)findViewById(R.id.option_rightwrong_line);
        mWrongRightLine.setBackgroundColor(0x00000000);
        // Adds the index to the character code of A and formats the result as an upper-case
        // character, so index 0 gives "A." and index 2 gives "C.".
        mIndexPanel.setText(String.format("%C.", mIndex + 'A'));
        mOptionContentPanel.setOnClickListener(this);
        mIndexPanel.setOnClickListener(this);
        mIndexPanel.setOnTouchListener(this);
        mOptionContentPanel.setOnTouchListener(this);
        mOptionItemLayout.setOnTouchListener(this);
        mOptionItemLayout.setOnClickListener(this);
    }
    
    public void setOnOptionItemSelectedListener(OnOptionItemSelectedListener listener)
    {
        mListener = listener;
    }
    
    public int getIndex()
    {
        return mIndex;
    }
    
    public void showSubLine(boolean show, boolean right)
    {
        // When show is true, the line is made visible only for a right answer, at level 1; for a
        // wrong answer the call leaves the line as it was.
        if (show) {
            if (right) {
                mWrongRightLine.setImageLevel(right ? 1 : 0);
                mWrongRightLine.setVisibility(View.VISIBLE);
            }
        }
        else {
            mWrongRightLine.setVisibility(View.INVISIBLE);
        }
    }
    
    public void showPrefix(boolean show, boolean right)
    {
        // Does nothing when the item was built without left decoration. Otherwise level 2 marks a
        // selection, level 1 marks right and level 0 marks wrong.
        if (mHasLeftDecoration) {
            if (mLeftDecorationOnlyUserSel) {
                if (show) {
                    mWrongRightHolder.setImageLevel(2);
                    mWrongRightHolder.setVisibility(View.VISIBLE);
                }
                else {
                    mWrongRightHolder.setVisibility(View.INVISIBLE);
                }
            }
            else {
                if (show) {
                    mWrongRightHolder.setImageLevel(right ? 1 : 0);
                    mWrongRightHolder.setVisibility(View.VISIBLE);
                }
                else {
                    mWrongRightHolder.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option_layout:
            case R.id.option_index:
            case R.id.option_content:
                if (mListener != null) {
                    mListener.onOptionItemSelected(mIndex);
                }
                break;
                
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mChoice) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mOptionItemLayout.setBackgroundResource(R.drawable.select_bg);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mOptionItemLayout.setBackgroundResource(0);
                    break;
                default:
                    break;
            }
        }
        return false;
    }
    
    public void updateItemBackground(boolean bShow)
    {
        if (bShow) {
            mOptionItemLayout.setBackgroundResource(R.drawable.select_bg);
        }
        else {
            mOptionItemLayout.setBackgroundResource(0);
        }
    }

    interface OnOptionItemSelectedListener {
        void onOptionItemSelected(int index);
    }
}
