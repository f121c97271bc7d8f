/*
 * Registers with ErLog when created, redraws the whole recorded text whenever message 1 arrives on
 * the main-thread handler, and clears ErLog's text when the screen closes, so each visit starts
 * from an empty log.
 */
package com.zensara.easyrote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.EditText;

import com.zensara.model.settings.ErLog;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

/**
 * Shows the sync log kept by ErLog; ErLog posts to mHandler whenever a line is recorded.
 */
public class LogActivity extends ErActivity {

	private EditText mEditTextLog;

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			if (msg.what == 1) {
				showLog();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a restart is needed the layout is never set, so mEditTextLog stays null and both
		// showLog and onDestroy do nothing.
		if (needRestart())
			return;

		ErSkinContext.setContentViewEx(this, R.layout.log);
		HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
		if (headerBar != null) {
			headerBar.setActivity(this);
			headerBar.setTitle(getResources().getString(R.string.setting_look_log));
		}
		mEditTextLog = (EditText) findViewById(R.id.editTextLog);

		// Registration hands ErLog this activity for later posts; the following showLog draws
		// lines recorded before the screen opened.
		ErLog.instance().setLogActivity(this);
		showLog();
	}

	private void showLog() {
		if (mEditTextLog != null) {
			// lines are kept as "<text><br>"
			mEditTextLog.setText(Html.fromHtml(ErLog.instance().getLogInfo()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ties the clearing to a completed onCreate: if setup was skipped, the recorded text is
		// kept.
		if (mEditTextLog != null) {
			ErLog.instance().clearInfo();
		}
	}
}
