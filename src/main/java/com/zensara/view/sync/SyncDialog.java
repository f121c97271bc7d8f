/*
 * Runs a data sync through DataSyncServiceController, shows a cancelable prompt while it runs, and
 * reports the result to a SyncDialogListener. setContext starts the service and registers this
 * object as its listener. syncData or syncUserBaseData marks a sync as wanted and tries to start
 * it, and onSyncServiceConnected tries again once the service is up. onSyncNotify creates the
 * dialog when the overall sync starts, changes its text for each stage, and ends through
 * onSyncFinished with 0 for success or -1 for failure. m_syncStep keeps runs from overlapping, and
 * onCancelSync or onSyncFinished resets the state for the next one.
 */
package com.zensara.view.sync;

import android.content.Context;
import android.content.DialogInterface;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.easyrote.R;
import com.zensara.model.mems.MemModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.customview.ErPromptDlg;

import java.util.Observable;
import java.util.Observer;

public class SyncDialog implements Observer, DataSyncServiceController.DataSyncServiceListener {
	private Context m_context;
	private int m_type;	// type of start, 0:none, 1:sync
	
	/**
	 * Text of the dialog currently shown; it is non-empty only during a run, which lets setContext
	 * rebuild the dialog on a new context.
	 */
	private String m_dlgMessage = "";
	private ErPromptDlg m_dlg;
	
	/**
	 * Passed to syncUserInfo on syncs after the first; a negative value skips the user-info step.
	 */
	private int m_syncUserInfoFlag = 0;
	private boolean m_firstSync = false;
	private boolean m_userBaseSync = false;
	
	public interface SyncDialogListener {
		void onSyncFinish(int resultCode);
	}
	private SyncDialogListener m_listener;
	private CancelSyncListener m_cancelListener = new CancelSyncListener();
	/**
	 * -1 before any attempt, 1 while a started sync runs, 0 after finish, cancel or a missing
	 * controller; only values above 0 block a new start.
	 */
	private int m_syncStep = -1;
	
	public SyncDialog() {
		MemModel.instance().addObserver(this);
	}
	
	/**
	 * Must come before a sync's start notification, since onSyncNotify uses m_context for strings
	 * and the dialog. If a run is in progress, a fresh dialog with the same text is shown on the
	 * new context.
	 */
	public void setContext(Context context) {
		m_context = context;
		if (m_dlgMessage.length() > 0) {
			m_dlg = new ErPromptDlg(m_context, m_dlgMessage, m_cancelListener, true);
		}
		startService();
	}
	
	public void syncData(SyncDialogListener listener, int syncUserInfoFlag) {
		m_type = 1;
		m_userBaseSync = false;
		m_syncUserInfoFlag = syncUserInfoFlag;
		setSyncListener(listener);
		startSync();
	}
	
	public void syncUserBaseData(SyncDialogListener listener) {
		m_type = 1;
		m_userBaseSync = true;
		setSyncListener(listener);
		startUserBaseSync();
	}
	
	/**
	 * onCancelSync clears the listener, so onSyncFinish is not called for a run cut short here.
	 */
	public void onDestroy() {
		if (m_dlg != null) {
			m_dlg.dismiss();
		}
		m_dlg = null;
		
		onCancelSync();
		
		MemModel.instance().deleteObserver(this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
	}
	
	class CancelSyncListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog stops the sync only while a sync was requested (m_type 1).
			if (m_type == 1) {	// operation is sync
				onCancelSync();
			}
		}
	}

	void startSync() {
		// still syncing, return;
		if (m_syncStep > 0) {
			return;
		}

		// Without a network the request stays pending (m_type remains 1), so a later
		// onSyncServiceConnected tries again; the listener hears nothing until then.
		if (!networkConnected()) {
			return;
		}
		
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null) {
			boolean syncStarted = true;
			// On the very first sync, user info is synced with flag 2 whatever m_syncUserInfoFlag
			// holds, and m_firstSync selects the first-sync dialog text.
			if (!MemModel.instance().hasSynced()) {
				m_firstSync = true;
				syncService.syncController.syncUserInfo(2);
				syncStarted = syncService.syncController.syncMems();
			} else {	
				m_firstSync = false;
				if (m_syncUserInfoFlag >= 0) {
					syncService.syncController.syncUserInfo(m_syncUserInfoFlag);
				}
				syncStarted = syncService.syncController.syncMems();
			}
			// If syncMems returns false, m_syncStep keeps its value, so a later call can try
			// again.
			if (syncStarted) {
				m_syncStep = 1;
			}
		} else {	// Error happens, service disconnected, treat as finished...
			// With step 0, the next onSyncServiceConnected runs this method again while m_type is
			// still 1.
			m_syncStep = 0;
		}
	}
	
	void startUserBaseSync() {
		// still syncing, return;
		if (m_syncStep > 0) {
			return;
		}

		if (!networkConnected()) {
			return;
		}
		
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null) {
			boolean syncStarted = true;
			// Syncs only user info, with flag 1; no memory sync is started here.
			syncStarted = syncService.syncController.syncUserInfo(1);
			if (syncStarted) {
				m_syncStep = 1;
			}
		} else {	// Error happens, service disconnected, treat as finished...
			m_syncStep = 0;
		}
	}
	
	/**
	 * Same guards as startSync, but starts only the memory sync, with no user-info step.
	 */
	void startSyncMems() {
		// still syncing, return;
		if (m_syncStep > 0) {
			return;
		}

		if (!networkConnected()) {
			return;
		}
		
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null) {
			boolean syncStarted = true;
			syncStarted = syncService.syncController.syncMems();
			if (syncStarted) {
				m_syncStep = 1;
			}
		} else {	// Error happens, service disconnected, treat as finished...
			m_syncStep = 0;
		}
	}

	/**
	 * Clearing the message stops a later setContext from reopening the dialog. The listener is
	 * dropped without being called, and m_dlg is left for the caller (onDestroy dismisses it).
	 */
	void onCancelSync() {
		m_dlgMessage = "";
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null) {
			syncService.syncController.stopSync();
		}
		
		removeService();
		m_listener = null;
		m_type = 0;
		m_syncStep = 0;
	}
	
	/**
	 * The listener is called before the dialog closes and the state resets, and it is cleared
	 * afterwards, so each run reports at most once.
	 */
	void onSyncFinished(int code) {
		m_dlgMessage = "";
		if (m_listener != null) {
			m_listener.onSyncFinish(code);
		}
		if (m_dlg != null) {
			m_dlg.dismiss();
		}
		m_dlg = null;
		
		removeService();
		m_listener = null;
		m_type = 0;
		m_syncStep = 0;
	}
	
	private boolean networkConnected() {
		boolean networkConnected = false;
		// A setting of 1 means Wi-Fi only; any other value also accepts a mobile connection.
		if (Pref.instance().getSettingSyncUser() == 1) {
			networkConnected = DeviceInfo.isWIFIOpen();
		} else {
			networkConnected = DeviceInfo.isMobileOpen() || DeviceInfo.isWIFIOpen();
		}
		return networkConnected;
	}
	
	//----------------------------------------------------
	// override DataSyncServiceListener
	//----------------------------------------------------
	@Override
	public void onSyncServiceConnected() {
		// Retries the pending request of the same kind when the service connects; the m_syncStep
		// guard stops it from restarting a run already in progress.
		if (m_type == 1) {
			if (m_userBaseSync) {
				startUserBaseSync();
			} else {
				startSync();
			}
		}
	}

	@Override
	public void onSyncNotify(SyncNotify notify) {
		if (m_type == 1) {
			// Only SYNC_ALL drives the dialog's lifecycle, for example SYNC_FAILED leads to
			// onSyncFinished(-1); the other types only change the text of an existing dialog.
			// Every notification is ignored while m_type is 0.
			if (notify.m_type == SyncType.SYNC_ALL) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					// Dismissing any earlier dialog keeps a repeated start notification from
					// stacking two prompts.
					if (m_dlg != null) {
						m_dlg.dismiss();
					}
					if (m_firstSync) {
						m_dlgMessage = m_context.getString(R.string.firstSyncTip);
					} else {
						m_dlgMessage = m_context.getString(R.string.syncTip);
					}
					m_dlg = new ErPromptDlg(m_context, m_dlgMessage, m_cancelListener, true);
				} else if (notify.m_status == SyncStatus.SYNC_FINISHED) {
					onSyncFinished(0);
				} else if (notify.m_status == SyncStatus.SYNC_FAILED) {
					onSyncFinished(-1);
				}
			} else if (notify.m_type == SyncType.SYNC_MEMS) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncMemsTip));
					}
				}
			} else if (notify.m_type == SyncType.SYNC_MEMS_NOTE) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncNotesTip));
					}
				}
			} else if (notify.m_type == SyncType.SYNC_USERINFO) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncUserTip));
					}
				}
			} else if (notify.m_type == SyncType.SYNC_USER_USEDBOOK) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncUsedBookTip));
					}
				}
			} else if (notify.m_type == SyncType.SYNC_USER_FAV) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncFavBookTip));
					}
				}
			} else if (notify.m_type == SyncType.SYNC_BOOK) {
				if (notify.m_status == SyncStatus.SYNC_STARTED) {
					if (m_dlg != null) {
						m_dlg.setMessage(m_context.getString(R.string.syncBookTip));
					}
				}
			} 
		}
		
	}
	
	/**
	 * Registers before starting, so this object is already listening when the service reports its
	 * connection.
	 */
	private void startService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
		syncService.startService(m_context);
	}
	
	/**
	 * Registers again on each start attempt, because onSyncFinished and onCancelSync unregister.
	 */
	private void addListenService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
	}

	private void removeService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.removeListener(this);
	}
	
	private void setSyncListener(SyncDialogListener listener) {
		m_listener = listener;
	}
}
