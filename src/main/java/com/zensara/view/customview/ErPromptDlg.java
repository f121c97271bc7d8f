/*
 * Shows a modal prompt built from prompt_dialog in one of two modes: a progress section or a
 * text-and-checkbox section. Yes and No buttons are shown only when a listener is passed for them,
 * and OnCancelListener is used as the click callback. The dialog is shown by the constructor, so
 * later setters change views that are already on screen. mProgressBar, fixed in initUI, decides
 * which text view setMessage writes to and whether setCheckBox has any effect.
 */
package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;

public class ErPromptDlg {

	private boolean mProgressBar = false;
  
	private AlertDialog mDlg;
	private Context mContext;
	private View mRootView;
	DialogInterface.OnCancelListener mListener;
	
	/**
	 * This constructor never assigns mListener, so the back key is consumed without calling
	 * anyone. Cancelling the dialog in code reaches listenerYes.
	 */
	public ErPromptDlg(Context ctx, String info, DialogInterface.OnCancelListener listenerYes,
			DialogInterface.OnCancelListener listenerNo, boolean bProgressBar) {
		
		mContext = ctx;
		// initUI runs before mDlg exists. Its button handlers read the mDlg field only when
		// clicked, so by then they pass the dialog created below.
		initUI(info, listenerYes, listenerNo, bProgressBar);
		
		mDlg = new AlertDialog(ctx) {

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = false;

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (mListener != null)
						mListener.onCancel(mDlg);
					handled = true;
					break;
				}

				if (!handled) {
					handled = super.onKeyDown(keyCode, event);
				}
				return handled;
			}
		};

		mDlg.setCancelable(false);
		mDlg.setOnCancelListener(listenerYes);
		mDlg.show();
		Window window = mDlg.getWindow();
	
		//set opacity
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = Pref.instance().getOpacity();
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		//add view
		window.setContentView(mRootView);

	}	
	
	/**
	 * The single listener serves as the Yes button, the back key and the cancel listener; the No
	 * button stays hidden because no listener is given for it.
	 */
	public ErPromptDlg(Context ctx, String info, DialogInterface.OnCancelListener listener, boolean bProgressBar) {

        mContext = ctx;
		initUI(info, listener, null, bProgressBar);

		// Set before show, so the back-key handler in the subclass below always sees it.
		mListener = listener;
		mDlg = new AlertDialog(ctx) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (mListener != null)
						mListener.onCancel(mDlg);
					handled = true;
					break;
				}

				if (!handled) {
					handled = super.onKeyDown(keyCode, event);
				}
				return handled;
			}
		};
		mDlg.setCancelable(false);
		mDlg.setOnCancelListener(listener);
		mDlg.show();
		
		Window window = mDlg.getWindow();
		//set opacity
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = Pref.instance().getOpacity();
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setContentView(mRootView);
	}

	private void initUI(String info, DialogInterface.OnCancelListener listenerYes,
			DialogInterface.OnCancelListener listenerNo, boolean bProgressBar) {

		mProgressBar = bProgressBar;
		mRootView = LayoutInflater.from(mContext).inflate(R.layout.prompt_dialog,
								null);

		// In progress mode the text goes beside the progress section; otherwise it goes beside the
		// checkbox.
		if (info != null) {
			if (bProgressBar) {
				TextView tv = (TextView) mRootView.findViewById(R.id.progressBarInfo);
				tv.setText(info);
			}
			else {
				TextView tv = (TextView) mRootView.findViewById(R.id.chkbox_text);
				tv.setText(info);
			}
		}

		LinearLayout mLayoutProg = (LinearLayout) mRootView
				.findViewById(R.id.layout_progress);
		LinearLayout mLayoutChkbox = (LinearLayout) mRootView
				.findViewById(R.id.layout_chkbox);

		// Exactly one of the two sections stays visible, matching the mode stored in mProgressBar.
		if (bProgressBar) {
			mLayoutChkbox.setVisibility(View.GONE);
		} else {
			mLayoutProg.setVisibility(View.GONE);
		}

		Button btn = (Button) mRootView.findViewById(R.id.prompt_button_yes);
		if (listenerYes != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener runs while the dialog is still showing and dismiss follows.
					// Dismissing does not fire the cancel listener, so listenerYes is not called
					// twice.
					listenerYes.onCancel(mDlg);
					dismiss();
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}

		btn = (Button) mRootView.findViewById(R.id.prompt_button_no);
		if (listenerNo != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listenerNo.onCancel(mDlg);
					dismiss();
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}

		
	}
	
	/**
	 * Does nothing in progress mode. Otherwise it labels the checkbox, forwards its changes to the
	 * listener and sets the No button's text from the init_yes string. That button only shows if a
	 * No listener was passed.
	 */
	public void setCheckBox(String info, 
							CompoundButton.OnCheckedChangeListener listener) {
		
		if (!mProgressBar) {
			CheckBox chk = (CheckBox) mRootView
					.findViewById(R.id.chkbox_button);
			chk.setText(info);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// A null listener is not caught here; it throws when the checkbox first
					// changes.
					listener.onCheckedChanged(buttonView, isChecked);
				}
			});
			
			this.setButtonNoText(mContext.getResources().getString(R.string.init_yes));
		}
	}

	public void setButtonYesText(String text) {
		Button btn = (Button) mRootView.findViewById(R.id.prompt_button_yes);
		btn.setText(text);
	}
	
	public void setButtonNoText(String text) {
		Button btn = (Button) mRootView.findViewById(R.id.prompt_button_no);
		btn.setText(text);
	}
	
	/**
	 * Changes visibility only; showing a button that was built without a listener gives it no
	 * click action.
	 */
	public void setButtonYesVisibile(boolean bVisible) {
		Button btn = (Button) mRootView.findViewById(R.id.prompt_button_yes);
		btn.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}
	
	public void setButtonNoVisibile(boolean bVisible) {
		Button btn = (Button) mRootView.findViewById(R.id.prompt_button_no);
		btn.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}

	
	public void setMessage(String message) {
		
		// A null message leaves the current text. The target view follows the mode chosen in
		// initUI.
		if (message != null) {
			int rid = R.id.progressBarInfo;
			if (!mProgressBar) {
				rid = R.id.chkbox_text;
			}
			TextView tv = (TextView)mRootView.findViewById(rid);
			tv.setText(message);
		}
	}
	public void dismiss() {
		if (mDlg != null)
			mDlg.dismiss();
	}
}
