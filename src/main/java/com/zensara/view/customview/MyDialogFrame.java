/*
 * Gives a dialog frame, styled with R.style.dialog, whose layout holds a title view, a body
 * container and a close button. onCreate finds these views, so setTitle and addContentView work
 * only after the dialog has been created.
 */
package com.zensara.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;

public class MyDialogFrame extends Dialog {

    private TextView tvTitle;
    private LinearLayout contentLayout;

	public MyDialogFrame(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_frame);
        // The title view and body container are kept in fields for setTitle and addContentView.
        // The close button needs no field because its listener only dismisses.
        tvTitle = (TextView) findViewById(R.id.textViewDialogTitle);

        contentLayout = (LinearLayout) findViewById(R.id.linearLayoutDialogBody);

        Button button = (Button) findViewById(R.id.dialogClose);
        button.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }
    @Override
    public void setTitle(CharSequence title) {
        // tvTitle is still null before onCreate, so calling this earlier throws a
        // NullPointerException.
        tvTitle.setText(title);
    }
    public void addContentView(View view) {
    	// Views are appended in call order below the ones already in the body.
    	contentLayout.addView(view);
	}
}
