/*
 * A Binder that runs sync jobs one at a time over a single shared HttpTask. Callers queue a
 * SyncType with addSync. The head of m_syncQueue becomes m_syncType, and its SyncData handler, one
 * per type and built in setContext, issues requests whose HttpTaskListener callbacks are routed
 * back to that handler. Handlers report progress and completion as SyncNotify through Observable;
 * update() forwards each one to the listeners and uses it to advance the queue, retry or re-login.
 * Jobs start only while the session status is 2. onCreate must run before any sync call, because
 * the task and handlers are created there.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.Binder;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DataSyncController extends Binder implements Observer,
		HttpTaskListener {
	private Context m_context;
	private HttpTask m_task;
	private String m_logTag = "sync";
	private List<DataSyncListener> m_listeners;
	/**
	 * SYNC_INVALID marks the controller as idle; startSync only begins a job from that state.
	 */
	private SyncType m_syncType;
	/**
	 * Pending job types. The head is the running job and stays in the list until the job finishes,
	 * so isSyncing stays true for the whole run. The contains check in addSync folds duplicate
	 * requests into one entry.
	 */
	private List<SyncType> m_syncQueue;
	/**
	 * Copied from the current handler on each handler notification, and read only by the success
	 * or failure logging in onSyncFinished.
	 */
	private int m_error;
	Map<SyncType, SyncData> m_syncObjects;
	private SyncBook m_syncBook = null;
	private SyncPack m_syncPack = null;
	private SyncApps m_syncApps = null;
	private SyncMems m_syncMems = null;
	private SyncUserInfo m_syncUserInfo = null;
	private SyncKrecords m_syncKrecords = null;
	/**
	 * Counts HTTP failures for the current job. With MAX_TRY_NUM 3, failures 1 and 2 leave the
	 * count below 3 and the same job restarts; failure 3 reaches 3, so the handler's onSyncFailed
	 * runs, the count resets to 0 and the next job starts.
	 */
	private int m_tryNum;
	private static int MAX_TRY_NUM = 3;

	/**
	 * Session notifications are observed from construction on, but m_syncObjects stays empty until
	 * onCreate supplies a context.
	 */
	public DataSyncController() {
		SessionController session = SessionController.instance();
		session.addObserver(this);

		m_context = null;

		m_syncType = SyncType.SYNC_INVALID;
		m_error = SyncError.ERROR_NONE;
		m_tryNum = 0;
		
		m_listeners = new ArrayList<DataSyncListener>();
		m_syncQueue = new ArrayList<SyncType>();

		m_syncObjects = new HashMap<SyncType, SyncData>();
	}

	public void onCreate(Context context) {
		setContext(context);
	}

	public void onDestroy() {
		stopSync();
	}

	public void addSyncListener(DataSyncListener listener) {
		m_listeners.add(listener);
	}

	public void removeSyncListener(DataSyncListener listener) {
		m_listeners.remove(listener);
	}
	
	private void notfiyListener(SyncNotify notify) {
		for (DataSyncListener listener : m_listeners) {
			listener.onNotify(notify);
		}
	}
	
	/**
	 * Only the first context is kept. All six handlers share m_task, so only one request runs at a
	 * time, and each handler is observed by this controller.
	 */
	private void setContext(Context context) {
		if (m_context == null) {
			m_context = context;
			m_task = new HttpTask(Pref.instance().tempDir(), this);
			m_task.setUserAgent(String.format("er.%s/%s(%s)",
					Pref.instance().appKey(), Pref.instance().appVersion(),
					DeviceInfo.deviceDesc()));

			m_syncBook = new SyncBook(m_context, m_task);
			m_syncBook.addObserver(this);
			m_syncBook.init();
			m_syncObjects.put(SyncType.SYNC_BOOK, m_syncBook);

			m_syncPack = new SyncPack(m_context, m_task);
			m_syncPack.addObserver(this);
			m_syncPack.init();
			m_syncObjects.put(SyncType.SYNC_PACKS, m_syncPack);

			m_syncApps = new SyncApps(m_context, m_task);
			m_syncApps.addObserver(this);
			m_syncApps.init();
			m_syncObjects.put(SyncType.SYNC_APPS, m_syncApps);

			m_syncMems = new SyncMems(m_context, m_task);
			m_syncMems.addObserver(this);
			m_syncMems.init();
			m_syncObjects.put(SyncType.SYNC_MEMS, m_syncMems);

			m_syncUserInfo = new SyncUserInfo(m_context, m_task);
			m_syncUserInfo.addObserver(this);
			m_syncUserInfo.init();
			m_syncObjects.put(SyncType.SYNC_USERINFO, m_syncUserInfo);
			
			m_syncKrecords = new SyncKrecords(m_context, m_task);
			m_syncKrecords.addObserver(this);
			m_syncKrecords.init();
			m_syncObjects.put(SyncType.SYNC_KRECORDS, m_syncKrecords);
		}
	}
	
	public boolean isSyncing() {
	    return m_syncQueue.size() > 0;
	}

	public boolean syncBook() {
		return addSync(SyncType.SYNC_BOOK);
	}

	public boolean syncApps() {
		return addSync(SyncType.SYNC_APPS);
	}

	public boolean syncMems() {
		return addSync(SyncType.SYNC_MEMS);
	}

	public boolean syncUserInfo(int syncFlag) {
		// The flag is set before queuing, so it also applies to a user-info job that is already
		// waiting in the queue.
		m_syncUserInfo.setSyncFlag(syncFlag);
		return addSync(SyncType.SYNC_USERINFO);
	}

	/**
	 * Returns false when offline or when the pack handler refuses the pkid; the job is queued only
	 * after the handler accepts the download.
	 */
	public boolean syncPack(int pkid) {
		boolean ret = false;

		SessionController session = SessionController.instance();
		if (session.isOnline()) {
			SyncPack syncPack = (SyncPack) m_syncObjects.get(SyncType.SYNC_PACKS);
			if (syncPack != null && syncPack.downloadPack(pkid) ) {
				ret = addSync(SyncType.SYNC_PACKS);
			}
		}

		return ret;
	}

	public void cancelSyncPack(int pkid) {
		SyncPack syncPack = (SyncPack) m_syncObjects.get(SyncType.SYNC_PACKS);
		if (syncPack != null) {
			syncPack.cancelDownloadPack(pkid);
			// The shared task is cancelled only while the pack job is current; otherwise
			// cancelling it would abort another type's request.
			if (m_syncType == SyncType.SYNC_PACKS) {
				m_task.cancel();
			}
		}
	}
	
	public boolean syncKrecords(List<String> mongoIds, List<String> deletedIds) {
		boolean ret = false;

		SessionController session = SessionController.instance();
		if (session.isOnline()) {
			SyncKrecords syncKrecords = (SyncKrecords) m_syncObjects.get(SyncType.SYNC_KRECORDS);
			if ( syncKrecords != null && syncKrecords.downloadKrecords(mongoIds, deletedIds) ) {
				ret = addSync(SyncType.SYNC_KRECORDS);
			}
		}

		return ret;
	}
	
	public void cancelSyncKreocrds() {
		SyncKrecords syncKrecords = (SyncKrecords) m_syncObjects.get(SyncType.SYNC_KRECORDS);
		if (syncKrecords != null) {
			syncKrecords.stop();
			if (m_syncType == SyncType.SYNC_KRECORDS) {
				m_task.cancel();
			}
		}
	}
	
	/**
	 * Always returns true. The handler is initialised only when its type is first enqueued. With
	 * status 2 the queue starts if idle, and only this path sends the SYNC_STARTED notification.
	 * With status 1 the job waits for the session notification with id 3. Any other status starts
	 * a login.
	 */
	private boolean addSync(SyncType syncType) {
		boolean ret = true;

		if (!m_syncQueue.contains(syncType)) {
			m_syncQueue.add(syncType);
			{
				SyncData data = m_syncObjects.get(syncType);
				if (data != null) {
					data.init();
				}
			}
		}

		SessionController session = SessionController.instance();
		// 会话状态：2为已在线，1为正在登录
		if (session.status() == 2) {
			if (m_syncType == SyncType.SYNC_INVALID && m_syncQueue.size() > 0) {
				// 通知同步开始
				notfiyListener(new SyncNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_ALL));
				startSync();
			}
		} else if (session.status() != 1) {
			session.start(true);
		}

		return ret;
	}

	public void stopSync() {
		// An empty queue makes this a no-op, so listeners do not receive a second SYNC_ALL
		// finished notification.
		if (m_syncQueue.size() > 0) {
			m_syncQueue.clear();

			m_task.cancel();
			
			Collection<SyncData> syncObjects = m_syncObjects.values();
			for (SyncData data : syncObjects) {
				data.stop();
			}
			
			onStopSync();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		SessionController session = SessionController.instance();
		// Session notification id 3 resumes the queue when the session is online, and id 2 stops
		// all syncing. Any other observable is a handler, whose notifications are forwarded to the
		// listeners before the queue is advanced.
		if (observable == session) {
			if (data instanceof SessionNotify) {
				SessionNotify notify = (SessionNotify) data;

				if (notify.m_id == 3) {
					if (session.status() == 2) {
						startSync();
					}
				} else if (notify.m_id == 2) {
					stopSync();
				}
			}
		} else {
			if (data instanceof SyncNotify) {
				notfiyListener((SyncNotify)data);

				SyncData syncData = m_syncObjects.get(m_syncType);
				if (syncData != null) {
					m_error = syncData.error();
				}
				
				SyncNotify notify = (SyncNotify) data;
				if (notify.m_status != SyncStatus.SYNC_FINISHED
						&& notify.m_status != SyncStatus.SYNC_FAILED) {
					onSyncStarted(notify.m_id);
				} else {
					if (notify.m_status == SyncStatus.SYNC_FAILED
							&& notify.m_errorCode == SyncError.ERROR_SESSION) {
						// 会话错误，则重新尝试登录
						m_syncType = SyncType.SYNC_INVALID;
						session.start(true);
					} else {
						onSyncFinished(notify.m_id);
					}
				}
			}
		}
	}

	void onGetProgress(int n) {
		SyncData syncData = m_syncObjects.get(m_syncType);
		if (syncData != null) {
			syncData.onTaskProgress(n);
		}
	}

	void onGetDataSucceed(int statusCode) {
		SyncData syncData = m_syncObjects.get(m_syncType);
		if (syncData != null) {
			syncData.doSync();
		}
	}

	/**
	 * Every handler is re-initialised, not only the current one. A retry works because startSync
	 * picks the queue head again, and that head is still the failed job.
	 */
	void onGetDataFailed(int statusCode) {
		Log.v(m_logTag,
				String.format("sync failed, type=%s", getTypeDesc()));
		m_tryNum++;

		Collection<SyncData> syncObjects = m_syncObjects.values();
		for (SyncData data : syncObjects) {
			data.init();
		}
		
		if (m_tryNum < MAX_TRY_NUM) {			
			m_syncType = SyncType.SYNC_INVALID;
			startSync();
		} else {
			SyncData syncData = m_syncObjects.get(m_syncType);
			if (syncData != null) {
				syncData.onSyncFailed();
			}

			m_tryNum = 0;
			startNextSync();
		}
	}

	public boolean startSync() {
		boolean ret = false;

		// The head is read but not removed; startNextSync removes it once the job completes.
		if (m_syncType == SyncType.SYNC_INVALID && m_syncQueue.size() > 0) {
			m_syncType = m_syncQueue.get(0);		
			SyncData syncData = m_syncObjects.get(m_syncType);
			syncData.doSync();
			
			ret = true;
		}

		return ret;
	}
	
	/**
	 * An exception from the next handler's doSync is swallowed and treated as no job started. When
	 * nothing starts, onStopSync sends the SYNC_ALL finished notification that listeners wait for.
	 */
	public void startNextSync() {
		if (m_syncQueue.size() > 0) {			
			m_syncQueue.remove(0);
		}
		
		m_syncType = SyncType.SYNC_INVALID;
				
		boolean ret = false;
		try {
			ret = startSync();
		} catch (Exception ex) {			
		}
				
		if (!ret) {
			onStopSync();
		}
	}

	private String getTypeDesc() {
		String desc;
		switch (m_syncType) {
		case SYNC_BOOK:
			desc = "SYNC_BOOK";
			break;
		case SYNC_PACKS:
			desc = "SYNC_PACKS";
			break;
		case SYNC_PACK:
			desc = "SYNC_PACK";
			break;
		case SYNC_APPS:
			desc = "SYNC_APPS";
			break;
		case SYNC_MEMS:
			desc = "SYNC_MEMS";
			break;
		case SYNC_KRECORDS:
			desc = "SYNC_KRECORDS";
			break;
		case SYNC_KRECORD:
			desc = "SYNC_KRECORD";
			break;
		default:
			desc = "SYNC_INVALID";
			break;
		}

		return desc;
	}

	/**
	 * Clears the retry count and the idle marker, then sends the aggregate finished notification.
	 */
	private void onStopSync() {
		m_tryNum = 0;
		m_syncType = SyncType.SYNC_INVALID;

		notfiyListener(new SyncNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_ALL));
	}

	private void onSyncStarted(String id) {
		switch (m_syncType) {
		case SYNC_BOOK:
			Log.v(m_logTag, "onSyncStarted: book");
			break;

		case SYNC_PACKS:
			Log.v(m_logTag, "onSyncStarted: packs");
			break;

		case SYNC_PACK:
			Log.v(m_logTag,
					String.format("onSyncStarted: download pack:%s", id));
			break;

		case SYNC_APPS:
			Log.v(m_logTag, "onSyncStarted: apps");
			break;

		case SYNC_MEMS:
			Log.v(m_logTag, "onSyncStarted: mems");
			break;

		case SYNC_KRECORDS:
			Log.v(m_logTag, "onSyncStarted: krecords");
			break;
			
		case SYNC_KRECORD:
			Log.v(m_logTag,
					String.format("onSyncStarted: download book:%s", id));
			break;

		default:
			break;
		}
	}

	/**
	 * The SYNC_PACK and SYNC_KRECORD cases only log and do not call startNextSync; every other
	 * listed type advances the queue.
	 */
	private void onSyncFinished(String id) {

		switch (m_syncType) {
		case SYNC_BOOK:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync book succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync book failed");
			}
			
			startNextSync();
			break;

		case SYNC_PACKS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync packs succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync packs failed");
			}
			
			startNextSync();
			break;

		case SYNC_PACK:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag ,
						String.format("onSyncFinished: sync pack %s succeed",
								id));
			} else {
				Log.v(m_logTag, String.format("onSyncFinished: sync pack %s failed", id));
			}
			break;

		case SYNC_APPS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync apps succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync book failed");
			}
			
			startNextSync();
			break;

		case SYNC_MEMS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync mems succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync mems failed");
			}
			
			startNextSync();
			break;

		case SYNC_USERINFO:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync userinfo succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync userinfo failed");
			}
			
			startNextSync();
			break;
			
		case SYNC_KRECORDS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag, "onSyncFinished: sync krecords succeed");
			} else {
				Log.v(m_logTag, "onSyncFinished: sync krecords failed");
			}
			
			startNextSync();
			break;

		case SYNC_KRECORD:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,
						String.format(
								"onSyncFinished: sync krecord %s succeed", id));
			} else {
				Log.v(m_logTag, String.format("onSyncFinished: sync krecord %s failed", id));
			}
			break;

		default:
			break;
		}

	}

	// HTTP 事件通知

	@Override
	public void onTaskStart() {
		Log.v(m_logTag, String.format("req url=%s", m_task.url()));
	}

	@Override
	public void onTaskProgress(int progress) {
		onGetProgress(progress);
	}

	@Override
	public void onTaskFinished(int statusCode, int error) {
		Log.v(m_logTag, String.format("req url=%s finished, statusCode=%d, error=%d",
				m_task.url(), statusCode, error));
		// A negative error counts as a failure whatever the HTTP status code is; otherwise the
		// current handler continues its sync.
		if (error >= 0) {
			onGetDataSucceed(statusCode);
		} else {
			onGetDataFailed(statusCode);
		}
	}
}
