/*
 * Shows a modal progress dialog with an optional text as soon as it is constructed. Both
 * constructors inflate progress_bar and show the dialog before replacing its window content, then
 * dim what lies behind it by the opacity from Pref. They differ only in how the back key is
 * handled. setMessage and dismiss act on the dialog that is already showing.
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
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;

public class ErProgressDialog {
	private Context m_context;
	private AlertDialog mDlg;
	DialogInterface.OnCancelListener mListener;
	
	/**
	 * canCancel only chooses between a plain dialog and one that swallows the back key; both are
	 * then passed through setCancelable(false) below.
	 */
	public ErProgressDialog(Context ctx, String info, boolean canCancel) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.progress_bar, null);
		
		if (info != null) {
			TextView tv = (TextView)view.findViewById(R.id.progressBarInfo);
			tv.setText(info);
		}
		
		
		m_context = ctx;
		if (canCancel) {
		    mDlg = new AlertDialog.Builder(ctx).create();
		} else {
			mDlg = new AlertDialog(ctx) {

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back is reported as handled so the dialog stays open, and every other key goes
				// to the default handling.
				boolean handled = false;

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					handled = true;
					break;
				}

				if (!handled) {
					handled = super.onKeyDown(keyCode, event);
				}
				return handled;
			}
		};
	}
		mDlg.setCancelable(false);
		// The content view is set only after show, because AlertDialog installs its own layout
		// when first shown, and that layout would replace a view set earlier.
		mDlg.show();
		Window window = mDlg.getWindow();
		
		window.setContentView(view);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = Pref.instance().getOpacity();
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Here the back key calls listener.onCancel with the dialog but does not dismiss it, so the
	 * listener decides whether to close it. The same listener is also registered for cancel().
	 */
	public ErProgressDialog(Context ctx, String info, DialogInterface.OnCancelListener listener) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.progress_bar, null);
		
		if (info != null) {
			TextView tv = (TextView)view.findViewById(R.id.progressBarInfo);
			tv.setText(info);
		}
		m_context = ctx;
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
		window.setContentView(view);
		//set opacity
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = Pref.instance().getOpacity();
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	
	}
	
	/**
	 * Updates the info text of the dialog on screen.
	 */
	public void setMessage(String message) {
		// The text view is searched in the decor view, where the inflated layout was placed by
		// setContentView; the constructor has already shown the dialog, so the window exists.
		View view = mDlg.getWindow().getDecorView();

		if (message != null) {
			TextView tv = (TextView)view.findViewById(R.id.progressBarInfo);
			tv.setText(message);
		}
	}
	public void dismiss() {
		if (mDlg != null)
		    mDlg.dismiss();
	}
}
