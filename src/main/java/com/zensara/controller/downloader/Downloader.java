/*
 * Runs one HTTP file download at a time on a new HttpTask and reports its progress to Observers as
 * DownloadNotify objects. downloadFile records the target in the shared DownloadFileInfo and
 * starts the task. The task then calls back onTaskStart, onTaskProgress and onTaskFinished, and
 * each callback becomes a notification. m_action marks the busy state: it is set when a download
 * starts and cleared by stop or on finish, and downloadFile refuses new work while it is set.
 */
package com.zensara.controller.downloader;

import com.zensara.controller.session.SessionController;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;

import java.util.Observable;

public class Downloader extends Observable implements HttpTaskListener {
	public static final int ACT_NONE = 0;
	public static final int ACT_DOWNLOAD_FILE = 1;
	
	public static final int NOTIFY_DOWNLOAD_STARTED = 0;
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 1;
	public static final int NOTIFY_DOWNLOAD_SUCCEED = 2;
	public static final int NOTIFY_DOWNLOAD_FAILED = 3;	
		
	private HttpTask m_task;
	private int m_action = ACT_NONE;
	private int m_progress = 0;
	private DownloadFileInfo m_downloadFileInfo = new DownloadFileInfo();
	
	Downloader() {}

	private void initHttpTask() {			
		m_task = new HttpTask(Pref.instance().tempDir(), this);			
		m_task.setUserAgent(String.format("er.%s/%s(%s)", 
											Pref.instance().appKey(),
											Pref.instance().appVersion(), 
											DeviceInfo.deviceDesc()));			
	}
	
	private void releaseHttpTask() {
		m_task.releaseTaskListener();
		m_task = null;
	}

	public boolean isOnline() {
		return SessionController.instance().isOnline();
	}

 	/**
 	 * Returns false and leaves the running transfer alone when one is already active. Otherwise it
 	 * overwrites the shared info, starts the download and returns true.
 	 */
 	public boolean downloadFile(String url, String savePath, String fileName) {
 		boolean result = false;
		if (m_action == ACT_NONE) {
			initHttpTask();
			m_downloadFileInfo.url = url;
			m_downloadFileInfo.savePath = savePath;
			m_downloadFileInfo.fileName = fileName;
			startDownload();
			result = true;
		}
 		return result;
 	}
 	
 	public void stop() {
 		if (m_task != null) {
 			m_task.cancel();
 		}
 		m_action = ACT_NONE;
 	}
 	
 	public boolean isDownloading() {
 		return ACT_NONE != m_action;
 	}
 	
 	public DownloadFileInfo info() {
 		return m_downloadFileInfo;
 	}
	
	private void startDownload() {
		m_action = ACT_DOWNLOAD_FILE;
		m_progress = 0;
		
		m_task.setSaveFilePath(m_downloadFileInfo.savePath);
		m_task.setAutoRedirection(true);
		m_task.get(m_downloadFileInfo.url, m_downloadFileInfo.fileName);
	}
	
	private void sendNotify(DownloadNotify object) {
		setChanged();
		notifyObservers(object);
	}

	//	implemented of HttpTaskListener
	@Override
	public void onTaskStart() {
		DownloadNotify object = new DownloadNotify(NOTIFY_DOWNLOAD_STARTED, m_downloadFileInfo.url);
		sendNotify(object);
	}
	
	@Override
	public void onTaskProgress(int progress) {
		// Repeated callbacks with the same percentage are dropped, so observers are told only when
		// the value changes.
		if (m_progress != progress) {
			m_progress = progress;
			DownloadNotify object = new DownloadNotify(NOTIFY_DOWNLOAD_PROGRESS, m_progress);
			sendNotify(object);
		}
	}
	
	@Override
	public void onTaskFinished(int statusCode, int error) {
		// Cleared before notifying so that observers may start their next download from inside
		// their update callback, which downloadFile would otherwise refuse.
		m_action = ACT_NONE;
		releaseHttpTask();
		
		DownloadNotify object;
		// Success depends on error alone and statusCode is not checked, so any non-negative error
		// counts as success whatever the HTTP status.
		if (error >= 0) {
			object = new DownloadNotify(NOTIFY_DOWNLOAD_SUCCEED, m_downloadFileInfo.url);
		} else {
			object = new DownloadNotify(NOTIFY_DOWNLOAD_FAILED, m_downloadFileInfo.url);
		}
		sendNotify(object);
	}
}
