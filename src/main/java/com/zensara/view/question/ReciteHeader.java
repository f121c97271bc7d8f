/*
 * Shows a book title beside an author line in one vertically centred row, with 4dp vertical
 * padding, a 16dp left margin and an 8dp gap between the two labels; updateContent fills both.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.util.device.UnitConverter;

class ReciteHeader extends LinearLayout {
	private TextView bookNamePanel;
	private TextView authorNamePanel;
	
	public ReciteHeader(Context context) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(0, UnitConverter.dip2px(context, 4), 0, UnitConverter.dip2px(context, 4));
		
		bookNamePanel  = new TextView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = UnitConverter.dip2px(context, 16);
		lp.rightMargin = UnitConverter.dip2px(context, 8);
		bookNamePanel.setLayoutParams(lp);
		
		authorNamePanel  = new TextView(context);

		addView(bookNamePanel);
		addView(authorNamePanel);

		bookNamePanel.setTextAppearance(context, R.style.font_size_normal);
		authorNamePanel.setTextAppearance(context, R.style.font_size_small);
	}

	void updateContent(String bookName, String authorName) {
		bookNamePanel.setText(bookName);
		// Puts the localised author label and a space before the name.
		authorNamePanel.setText(String.format("%s %s", getResources().getString(R.string.author) , authorName));
	}
}
