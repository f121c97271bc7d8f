/*
 * Defers data syncing until the screen turns off. When the mem model reports added mems, or the
 * user model reports any change, a screen-off receiver and a partial wake lock are set up. On the
 * next screen-off broadcast, checkSync requires a connected and idle sync binder, an allowed
 * network and an online session; startSync then queues user-info and mem jobs on that binder. The
 * outcome comes back through onSyncNotify as an aggregate SYNC_ALL notification, and
 * onSyncFinished refreshes rank counts on success and tears the receiver and lock down. start must
 * run before any change notification, because registering the receiver reads the system service
 * from m_context.
 */
package com.zensara.controller.dataSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;

import java.util.Observable;
import java.util.Observer;

public class AutoSyncController implements Observer,
		DataSyncServiceController.DataSyncServiceListener {

	private BroadcastReceiver m_receiver = null;
	private Context m_context;
	private PowerManager.WakeLock m_wakeLock = null;

	private static AutoSyncController g_controller = null;

	public static AutoSyncController instance() {
		if (g_controller == null) {
			g_controller = new AutoSyncController();
		}

		return g_controller;
	}

	/**
	 * The receiver is unregistered before m_context is cleared, because unregistering needs the
	 * context; in the other order the receiver would be dropped without being unregistered.
	 */
	public void stop() {
		unRegScreenOffReceiver();
		m_context = null;

		MemModel model = MemModel.instance();
		model.deleteObserver(this);

		UserModel userModel = UserModel.instance();
		userModel.deleteObserver(this);
	}

	public void start(Context context) {
		m_context = context;

		// Deleting before adding leaves exactly one registration on each model, however many times
		// start is called.
		MemModel model = MemModel.instance();
		model.deleteObserver(this);
		
		UserModel userModel = UserModel.instance();
		userModel.deleteObserver(this);

		MemModel.instance().addObserver(this);
		UserModel.instance().addObserver(this);
	}
	
	public void onSyncServiceConnected() {	
	}

	/**
	 * Only the aggregate SYNC_ALL notification matters here: FINISHED maps to 0 and FAILED to -1,
	 * SYNC_STARTED is ignored, and any other status leaves the receiver and lock in place.
	 */
	public void onSyncNotify(SyncNotify notify) {
		if (notify.m_type == SyncType.SYNC_ALL) {
			if (notify.m_status != SyncStatus.SYNC_STARTED) {
				if (notify.m_status == SyncStatus.SYNC_FINISHED) {
					onSyncFinished(0);
				} else if (notify.m_status == SyncStatus.SYNC_FAILED) {
					onSyncFinished(-1);
				}
			}
		}
	}
	
	public void update(Observable observable, Object data) {
		if (observable == MemModel.instance()) {
			// The payload is cast without a type check, so the mem model must always send a
			// MemsChangedNotify or null.
			MemsChangedNotify notify = (MemsChangedNotify) data;
			if (notify != null) {
				if (notify.m_type == MemsChangedNotify.MEMS_ADDED) {
					// 开始息屏监听器，同步数据
					regScreenOffReceiver();
				} else if (notify.m_type == MemsChangedNotify.MEMS_RESET) {
				}
			}
		} else if (observable == UserModel.instance()) {
			// 用户信息发生变化，同步用户信息
			regScreenOffReceiver();
		}
	}
	
	/**
	 * Returns true when the binder accepts at least one of the two jobs. The listener is attached
	 * before queuing, so a SYNC_ALL notification raised while the jobs are being queued still
	 * reaches onSyncNotify.
	 */
	boolean startSync() {
		boolean ret = false;
		
		// 重新打开数据库，以便数据库升级
		if (Database.instance().hasNewDb()) {
			// Closing and reopening must happen before any job is queued, so that syncing writes
			// go to the upgraded database.
			Database.instance().close();
			Database.instance().open();
		}
		
		DataSyncServiceController dataSyncCtrl = DataSyncServiceController
				.instance();
		// A null binder means the service is not bound; the result stays false and no listener is
		// attached.
		if (dataSyncCtrl.syncController != null) {
			addListenService();
			if (UserModel.instance().needSync()) {
				if (dataSyncCtrl.syncController.syncUserInfo(0)) {
					ret = true;
				}
			}
						
			if (MemModel.instance().needSync()) {
				if (dataSyncCtrl.syncController.syncMems()) {
					ret = true;
				}
			}			
		}
		
		return ret;
	}

	/**
	 * A ret of 0 means success, -1 a failed sync, and -3 a sync that never started. The listener
	 * is removed first, so later notifications from the binder do not call back in here.
	 */
	void onSyncFinished(int ret) {
		removeService();

		if (ret >= 0) {
			// kbase rankcnt, bookrankcnt
			int kbaseId = KbaseModel.instance().currentKbaseId();
			MemModel.instance().kbaseRankCount(kbaseId, false);

			Book book = BookModel.instance().currentBook();
			if (book != null) {
				MemModel.instance().bookRankCount(book.mongoId, book.kbaseId,
						false);
			}

		}

		// This runs for every outcome, so the next model change must register the receiver again
		// before another screen-off sync can happen.
		unRegScreenOffReceiver();
	}

	private boolean checkSync() {
		boolean ret = false;
		DataSyncServiceController dataSyncCtrl = DataSyncServiceController
				.instance();
		// 同步服务未连接或正在同步中，则立刻返回
		if (dataSyncCtrl.syncController == null
				|| dataSyncCtrl.syncController.isSyncing()) {
			// A false result here also covers a sync that is already running. The screen-off
			// handler then calls onSyncFinished(-3), which drops the receiver and the lock.
			return false;
		}

		// 1、如果没有网络，则返回
		// 2、检查同步用户的设置，如果设置同步用户为wifi模式，则只有当wifi开启的时候才自动同步
		if (!networkConnected()) {
			return false;
		}

		// 3、只有当用户登录的时候，才进行同步
		SessionController session = SessionController.instance();
		if (session.isOnline()) {
			return startSync();
		}

		return ret;
	}

	private void regScreenOffReceiver() {
		// The receiver and the wake lock are created together, and only once. Further change
		// notifications while the receiver is registered do nothing.
		if (m_receiver == null) {
			PowerManager pManager = (PowerManager) m_context
					.getSystemService(Context.POWER_SERVICE);
			m_wakeLock = pManager
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "easyrote");

			// 注册息屏监听器
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			m_receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						{
							try {
								if (m_wakeLock != null) {
									// The partial wake lock keeps the CPU running after the screen
									// turns off so the sync can complete; it is released only in
									// unRegScreenOffReceiver(), reached from onSyncFinished() or
									// stop(). If it is already held, a sync from this cycle is still
									// running and will finish on its own.
									if (m_wakeLock.isHeld()) {
										return;
									}
									m_wakeLock.acquire();
								}
								// Example: with wifi-only set and wifi off, checkSync returns
								// false, onSyncFinished(-3) skips the rank counts because -3 is
								// negative, and the receiver and lock are released.
								if (!checkSync()) {
									onSyncFinished(-3);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			};

			m_context.registerReceiver(m_receiver, intentFilter);
		}
	}

	private void unRegScreenOffReceiver() {
		try {
			if (m_receiver != null) {
				// Without a context the receiver reference is only dropped, not unregistered.
				if (m_context != null) {
					m_context.unregisterReceiver(m_receiver);
				}
				m_receiver = null;
			}

			if (m_wakeLock != null) {
				// Releasing a reference-counted wake lock that was never acquired throws, for
				// example when the screen never turned off. The catch below then nulls both
				// fields, so the next registration starts fresh.
				m_wakeLock.release();
				m_wakeLock = null;
			}
		} catch (Exception ex) {
			m_wakeLock = null;
			m_receiver = null;
		}
	}

	private boolean networkConnected() {
		boolean ret = false;

		// 同步用户，1为仅在wifi下同步
		int val = Pref.instance().getSettingSyncUser();
		if (val == 1) {
			ret = DeviceInfo.isWIFIOpen();
		} else {
			// Any setting value other than 1 accepts either a mobile or a wifi connection.
			ret = DeviceInfo.isMobileOpen() || DeviceInfo.isWIFIOpen();
		}

		return ret;
	}

	private void addListenService() {
		DataSyncServiceController dataSyncCtrl = DataSyncServiceController
				.instance();
		dataSyncCtrl.removeListener(this);
		dataSyncCtrl.addListener(this);
	}

	private void removeService() {
		DataSyncServiceController dataSyncCtrl = DataSyncServiceController
				.instance();
		dataSyncCtrl.removeListener(this);
	}
}
