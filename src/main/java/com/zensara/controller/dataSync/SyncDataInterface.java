package com.zensara.controller.dataSync;

/**
 * What DataSyncController calls on every sync object.
 */
interface SyncDataInterface {
	public boolean init();

	public void stop();

	/**
	 * Returns a SyncError code; ERROR_NONE (0) means no error.
	 */
	public int error();

	public void onTaskProgress(int process);

	public void doSync();

	public void onSyncFailed();
}
