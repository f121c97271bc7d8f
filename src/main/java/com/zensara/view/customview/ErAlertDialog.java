/*
 * Wraps an AlertDialog whose window content is replaced with a custom layout, and shows it as soon
 * as the object is built. The constructor sets up the layout and wires the buttons. show or
 * setMessage then fills in HTML text, a title and button labels, or setListSingleChoice turns the
 * dialog into a single-choice list. Button taps and list picks report to the given listener and
 * then call dismiss, which releases the dialog, the context and the listeners, so the instance is
 * not used afterwards.
 */
package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

public class ErAlertDialog {
	private AlertDialog.Builder mAlertDlgBuilder;
	private AlertDialog mDlg;

	public TextView mTVTitle;
	public ListView mListView;
	private NonLeakingWebView mTVContent;
	public Button mBtnOK, mBtnCancel;
	Context mContext;

	LinearLayout mllList, mllButton, mllContent;
	private DialogInterface.OnClickListener mItemListener;
	/**
	 * Receives 0 for the OK button and 1 for the Cancel button.
	 */
	DialogInterface.OnClickListener mlistener;

	/**
	 * Stays Information when the dialog is built from a layout id.
	 */
	private Icon mIcon = Icon.Information;

	public enum Icon {
		NoIcon, Question, Information, Warning, Critical, OnlyCancel
	}

	public ErAlertDialog(Context context, int risid, boolean cancelable,
			DialogInterface.OnClickListener listener) {
		mlistener = listener;
		init(context, risid, cancelable);
	}

	public ErAlertDialog(Context context, Icon icon, boolean cancelable,
			DialogInterface.OnClickListener listener) {
		// The icon is stored before init, because init reads it to set the image and the button
		// visibility.
		mIcon = icon;
		mlistener = listener;
		init(context, R.layout.alert_dialog, cancelable);
	}

	private void initListener() {
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null)
					mlistener.onClick(getDialogInterface(), 0);
				dismiss();
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null)
					mlistener.onClick(getDialogInterface(), 1);
				dismiss();
			}
		});
	}

	/**
	 * The dialog is shown before setContentView, so its own content is already in place and is
	 * then replaced by the given layout. That layout must provide every id looked up below.
	 */
	private void init(Context context, int risid, boolean cancelable) {
		mContext = context;
		mAlertDlgBuilder = new AlertDialog.Builder(mContext);
		mDlg = mAlertDlgBuilder.create();
		mDlg.setCancelable(cancelable);
		mDlg.show();
		Window window = mDlg.getWindow();
		window.setContentView(risid);
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dim level behind the dialog comes from the stored opacity preference.
		lp.dimAmount = Pref.instance().getOpacity();
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mBtnOK = (Button) window.findViewById(R.id.msgbox_btn_ok);
		mBtnCancel = (Button) window.findViewById(R.id.msgbox_btn_cancel);
		mTVTitle = (TextView) window.findViewById(R.id.msgbox_title);
		mllContent = (LinearLayout) window.findViewById(R.id.layoutList);

		mllContent = (LinearLayout) window.findViewById(R.id.layoutContent);
		mllList = (LinearLayout) window.findViewById(R.id.layoutList);
		mllButton = (LinearLayout) window.findViewById(R.id.layoutButton);
		// The list area starts hidden, and only setListSingleChoice shows it.
		mllList.setVisibility(View.GONE);

		mTVContent = (NonLeakingWebView) window.findViewById(R.id.msgbox_info);
		mListView = (ListView) window.findViewById(R.id.msgbox_listView);

		ImageView iv = (ImageView) window.findViewById(R.id.msgbox_image);
		setIcon(iv, mIcon);
		initListener();
	}

	public void show(String message) {
		show(message, 0, "", "", "");
	}

	/**
	 * Icon-based hiding runs first, then non-empty labels show buttons again. Example: an
	 * Information dialog with noString "No" hides Cancel, then makes it visible with that text. An
	 * empty title or label leaves the layout default.
	 */
	public void show(String message, int align, String title, String yesString,
			String noString) {
		setMessage(message, align);

		mBtnOK.requestFocus();

		if (mIcon == Icon.Information) {
			mBtnCancel.setVisibility(View.GONE);
			setLeftButtonText(mContext.getResources().getString(
					R.string.confirm));
		} else if (mIcon == Icon.OnlyCancel) {
			mBtnOK.setVisibility(View.GONE);
			mBtnCancel.requestFocus();
		}

		if (!TextUtils.isEmpty(title)) {
			mTVTitle.setVisibility(View.VISIBLE);
			mTVTitle.setText(title);
		}

		if (!TextUtils.isEmpty(yesString)) {
			mBtnOK.setVisibility(View.VISIBLE);
			mBtnOK.setText(yesString);
		}

		if (!TextUtils.isEmpty(noString)) {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setText(noString);
		}
	}

	
	public void setMessage(String text, int align) {
	    // A transparent background lets the dialog's own background show behind the HTML.
	    mTVContent.setBackgroundColor(Color.TRANSPARENT);   

		// Align 0 loads the text as it is, 1 wraps it in a centered paragraph and 2 in a
		// right-aligned one; any other value loads nothing.
		if (align == 0) {
			mTVContent.loadDataWithBaseURL("about:blank", text, "text/html",
					"utf-8", null);
		} else if (align == 1) {
			String s = String.format("<p align=center>%s</p>", text);
			mTVContent.loadDataWithBaseURL("about:blank", s, "text/html",
					"utf-8", null);
		} else if (align == 2) {
			String s = String.format("<p align=right>%s</p>", text);
			mTVContent.loadDataWithBaseURL("about:blank", s, "text/html",
					"utf-8", null);
		}
	}

	public void setLeftButtonText(String text) {
		mBtnOK.setText(text);
	}

	public void setRightButtonText(String text) {
		mBtnCancel.setText(text);
	}

	public DialogInterface getDialogInterface() {
		return mDlg;
	}

	private void setIcon(ImageView imageView, Icon icon) {
		switch (icon) {
		case NoIcon:
			imageView.setVisibility(View.GONE);
			break;
		case Question:
			imageView.setBackgroundResource(R.drawable.messagebox_question);
			break;
		// Information also hides the Cancel button when the dialog is built, before show does the
		// same.
		case Information:
			mBtnCancel.setVisibility(View.GONE);
			imageView.setBackgroundResource(R.drawable.messagebox_info);
			break;
		case Warning:
			imageView.setBackgroundResource(R.drawable.messagebox_warn);
			break;
		case Critical:
			imageView.setBackgroundResource(R.drawable.messagebox_critical);
			break;
		// OnlyCancel and any other unmapped value land here and only log, so the image keeps its
		// layout default.
		default:
			Log.e("ErAlertDialog", "No Icon type" + icon);
			break;
		}
	}

	/**
	 * Afterwards the dialog, context and listeners are null and the web view is destroyed, so this
	 * object cannot be shown or dismissed again.
	 */
	public void dismiss() {
		mDlg.dismiss();

		mlistener = null;
		mItemListener = null;
		mContext = null;
		mAlertDlgBuilder = null;
		mDlg = null;
		
		if(mTVContent != null) {
			mTVContent.destroy();			
		}
	}

	public void hideButton() {
		mllButton.setVisibility(View.GONE);
	}

	/**
	 * Replaces the message and buttons with the list. A pick passes its index to the listener,
	 * which must not be null, then dismisses.
	 */
	public void setListSingleChoice(CharSequence[] ls,
			DialogInterface.OnClickListener listener) {
		mItemListener = listener;

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				mContext, R.layout.checked_text_view, ls);

		mllButton.setVisibility(View.GONE);
		mllContent.setVisibility(View.GONE);
		mllList.setVisibility(View.VISIBLE);

		AdapterView.OnItemClickListener il = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				mItemListener.onClick(mDlg, index);
				dismiss();
			}
		};
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(il);
	}

	public void setItemDefaultChecked(int index) {
		// Indexes outside the adapter's range are ignored, so call this after setListSingleChoice
		// has set the adapter.
		if (index > -1 && index < mListView.getCount())
			mListView.setItemChecked(index, true);
	}
}
