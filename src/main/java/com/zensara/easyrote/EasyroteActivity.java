package com.zensara.easyrote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.zensara.controller.dataSync.AutoSyncController;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.downloader.ApkDownloadNotify;
import com.zensara.controller.downloader.ApkDownloader;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.KbaseStatBar;
import com.zensara.view.customview.SelectBookView;
import com.zensara.view.customview.StatisticBarView;
import com.zensara.view.customview.UserInfoView;
import com.zensara.view.skin.ErSkinContext;
import com.zensara.view.sync.SyncDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * Home screen. Opens the user's databases, keeps the session logged in in the background, binds
 * the sync service, and hosts the user, learning, current book, reminder and course views with a
 * toolbar to the other screens.
 */
public class EasyroteActivity extends ErActivity implements Observer, View.OnClickListener,
		UserInfoView.OnUserInfoListener, KbaseModel.OnLoadListener, SyncDialog.SyncDialogListener
{
	/** Set when the user logs out, so the logout notice leads back to the login screen. */
	private boolean m_logout = false;
	/** Syncs once the session is online; a first sync brings the account's study data back. */
	private SyncDialog m_syncDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (needRestart())
			return;

		// The hosted views read the user's data while they inflate, so the databases open first.
		// Coming from EntryActivity nothing has opened them yet.
		if (!Database.instance().open()) {
			// showLogin closes the databases and finishes, so no layout is inflated.
			showLogin();
			return;
		}

		if (DeviceInfo.isMainTabletPC())
			ErSkinContext.setContentViewEx(this, R.layout.main_flat);
		else if (DeviceInfo.isTabletPC())
			ErSkinContext.setContentViewEx(this, R.layout.main_7);
		else
			ErSkinContext.setContentViewEx(this, R.layout.main);

		initViews();

		SessionController sessionCtrl = SessionController.instance();
		// The observer is added before start(false), so that call's login notice reaches update.
		sessionCtrl.addObserver(this);
		// After a login on the login screen the session is already online; otherwise log in again
		// in the background with the stored e-mail and password.
		if (!sessionCtrl.isOnline())
			sessionCtrl.start(false);

		// Pack downloads and sync need the bound service; learned words sync when the screen goes off.
		DataSyncServiceController.instance().startService(this);
		AutoSyncController.instance().start(this);
		// Coming from the login screen the session is already online and syncs now. Otherwise the
		// NOTIFY_LOGIN_SUCCEED notice starts the sync.
		if (sessionCtrl.isOnline())
			syncData();

		// OnAlarmReceiver refreshes the reminder every 15 minutes; it skips the first, immediate alarm.
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, OnAlarmReceiver.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager)getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), ReminderModel.REMIND_INTERVAL * 1000L, alarm);

		ApkDownloader apkDownloader = ApkDownloader.instance();
		apkDownloader.setContext(this);
		apkDownloader.addObserver(this);
		// The update check runs last; its notices reach update through the observer added just
		// above.
		apkDownloader.checkUpdate();
	}

	private void initViews()
	{
		int[] buttons = { R.id.currentbook_studybtn, R.id.booklistbtn, R.id.exambtn, R.id.evaluatebtn, R.id.statisticbtn, R.id.dictbtn, R.id.settingbtn };
		// Every toolbar button is routed to onClick, which tells them apart by id.
		for (int i = 0; i < buttons.length; i++)
			findViewById(buttons[i]).setOnClickListener(this);

		UserInfoView userInfo = (UserInfoView)findViewById(R.id.userinfo);
		userInfo.setOnUserInfoListener(this);

		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		selectBook.setOnSelectBookListener(new SelectBookView.OnSelectBookListener() {
			public void onBookNameClicked() {
				selectBook();
			}

			// Tapping the book icon does nothing on this screen.
			public void onBookIconClicked() {
			}
		});

		// Here the bar shows the app name and opens the about box.
		KbaseStatBar kbaseStatBar = (KbaseStatBar)findViewById(R.id.kbasestatbar);
		kbaseStatBar.updateMainView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SelectBookView selectBook = (SelectBookView)findViewById(R.id.selectbook);
		// Null when onCreate returned before any layout was set, so nothing below runs.
		if (selectBook == null)
			return;

		// The book picker may have changed the current book, other screens the counts, and they
		// take over the course listener.
		selectBook.setBookId(UserModel.instance().currentBookId());
		((StatisticBarView)findViewById(R.id.statisticbarview)).loadData(this);
		// Set again on each resume because other screens take over the listener.
		KbaseModel.instance().setListener(this);
	}

	@Override
	public void onDestroy()
	{
		SessionController.instance().deleteObserver(this);
		ApkDownloader.instance().deleteObserver(this);
		AutoSyncController.instance().stop();
		if (m_syncDlg != null)
			m_syncDlg.onDestroy();
		// Cleared only if this screen still holds the listener, so another screen's listener is
		// left alone.
		if (KbaseModel.instance().getListener() == this)
			KbaseModel.instance().setListener(null);
		super.onDestroy();
	}

	public void onClick(View v)
	{
		Class<?> screen = null;
		switch (v.getId()) {
		case R.id.currentbook_studybtn:
			studyCurrentBook();
			break;
		case R.id.booklistbtn:
			screen = TabhostActivity.class;
			break;
		case R.id.exambtn:
			screen = ExamOptionActivity.class;
			break;
		case R.id.evaluatebtn:
			screen = EvaluateOptionActivity.class;
			break;
		case R.id.statisticbtn:
			screen = StatisticActivity.class;
			break;
		case R.id.dictbtn:
			// Any tablet gets DictFlatActivity, not only the devices that use main_flat.
			screen = DeviceInfo.isTabletPC() ? DictFlatActivity.class : DictActivity.class;
			break;
		case R.id.settingbtn:
			screen = SettingActivity.class;
			break;
		default:
			break;
		}
		if (screen != null)
			startActivity(new Intent(this, screen));
	}

	private void studyCurrentBook()
	{
		// Without a current book one is picked first; a book whose words are not installed yet is
		// downloaded first.
		if (BookModel.instance().currentBook() == null) {
			selectBook();
			return;
		}
		String bookId = UserModel.instance().currentBookId();
		if (!BookModel.instance().krecordExist(bookId)) {
			startActivity(new Intent(this, BookDownloadActivity.class));
			return;
		}
		Intent intent = new Intent(this, LearnOptionActivity.class);
		intent.putExtra("book", bookId);
		startActivity(intent);
	}

	private void selectBook()
	{
		// Pick mode: choosing a book makes it the current one and closes the list; onResume then
		// shows it.
		Intent intent = new Intent(this, TabhostActivity.class);
		intent.putExtra("pick", 1);
		startActivity(intent);
	}

	public void update(Observable observable, Object data)
	{
		// Only two observables are registered. ApkDownloader sends ApkDownloadNotify; everything
		// else is a SessionNotify from the session.
		if (observable == ApkDownloader.instance()) {
			onApkNotify((ApkDownloadNotify)data);
			return;
		}
		SessionNotify notifyObject = (SessionNotify)data;
		switch (notifyObject.m_id) {
		case SessionController.NOTIFY_LOGIN_SUCCEED:
			// The background login put the session online: the link now reads "log out".
			((UserInfoView)findViewById(R.id.userinfo)).refresh();
			// Online is checked again before syncing.
			if (SessionController.instance().isOnline())
				syncData();
			break;
		case SessionController.NOTIFY_LOGOUT_SUCCEED:
			// A logout that onLogoutClicked did not start while online leaves this screen open.
			if (m_logout)
				showLogin();
			break;
		default:
			break;
		}
	}

	private void syncData()
	{
		// Visitor and offline sessions never get here: only an online session syncs.
		if (m_syncDlg == null) {
			// One dialog is created and reused for later syncs; onDestroy releases it.
			m_syncDlg = new SyncDialog();
			m_syncDlg.setContext(this);
		}
		m_syncDlg.syncData(this, 0);
	}

	/**
	 * A sync can change the user, the counts and the current book, so all three views reload.
	 */
	public void onSyncFinish(int resultCode)
	{
		((UserInfoView)findViewById(R.id.userinfo)).refresh();
		((StatisticBarView)findViewById(R.id.statisticbarview)).loadData(this);
		((SelectBookView)findViewById(R.id.selectbook)).setBookId(UserModel.instance().currentBookId());
	}

	private void onApkNotify(ApkDownloadNotify notify)
	{
		switch (notify.m_id) {
		case ApkDownloader.NOTIFY_HAS_UPDATE:
			String tip = getString(R.string.update_apk_tip, ApkDownloader.instance().newApkDesc());
			ViewUtil.showAlert(tip, this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 0: download now, 1: later
					if (which == 0)
						ApkDownloader.instance().startDownload();
				}
			}, ErAlertDialog.Icon.Question, getString(R.string.download_apk_now), getString(R.string.tip_later));
			break;
		case ApkDownloader.NOTIFY_DOWNLOAD_STARTED:
			ViewUtil.showAlert(getString(R.string.apk_downloading), this, null, ErAlertDialog.Icon.Information);
			break;
		case ApkDownloader.NOTIFY_DOWNLOAD_FAILED:
			ViewUtil.showAlert(getString(R.string.apk_download_failed), this, null, ErAlertDialog.Icon.Information);
			break;
		case ApkDownloader.NOTIFY_DOWNLOAD_NOSPACE:
			ViewUtil.showAlert(getString(R.string.apk_download_nospace, notify.m_value), this, null, ErAlertDialog.Icon.Information);
			break;
		default:
			break;
		}
	}

	public void onLogoutClicked()
	{
		// Without auto-login EntryActivity shows the login screen next time, not this one.
		Pref.instance().setAutoLogin(false);
		SessionController sessionCtrl = SessionController.instance();
		if (sessionCtrl.isOnline()) {
			// The server is told first; its notice then leads to the login screen.
			m_logout = true;
			sessionCtrl.logout();
		}
		else {
			// An offline logout brings no server notice, so the login screen opens right away.
			sessionCtrl.logout();
			showLogin();
		}
	}

	private void showLogin()
	{
		// The next login may be another user, whose databases must not open over these.
		Database.instance().close();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * Nothing to do when loading finishes; only course changes matter here.
	 */
	public void onLoadFinished(int remotePullVersion)
	{
	}

	public void onCurKbaseChanged()
	{
		StatisticBarView statisticBar = (StatisticBarView)findViewById(R.id.statisticbarview);
		statisticBar.loadData(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewUtil.showAlert(getString(R.string.exit_tip), this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the OK button (0) leaves the app.
					if (which == 0) {
						// The databases are closed before finishing, as on logout.
						Database.instance().close();
						finish();
					}
				}
			}, ErAlertDialog.Icon.Question);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
