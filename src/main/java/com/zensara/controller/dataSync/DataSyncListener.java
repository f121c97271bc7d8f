/*
 * Observer contract: an implementer receives each SyncNotify through onNotify.
 */
package com.zensara.controller.dataSync;

//同步状态改变时的通知
public interface DataSyncListener {
	public void onNotify(SyncNotify notify);
}
