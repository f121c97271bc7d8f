package com.zensara.controller.dataSync;

//同步的状态
public enum SyncStatus {
	SYNC_WAITING,	//等待同步
	SYNC_STARTED,	//同步开始
	SYNC_RUNING,	//同步进行中
	/**
	 * SYNC_FINISHED and SYNC_FAILED are the two end states.
	 */
	SYNC_FINISHED,	//同步完成
	SYNC_FAILED,	//同步失败
}
