package com.zensara.controller.downloader;

/**
 * Payload sent to ApkDownloader observers; m_id is one of ApkDownloader.NOTIFY_*, m_value the
 * progress (NOTIFY_DOWNLOAD_PROGRESS) or the space needed (NOTIFY_DOWNLOAD_NOSPACE).
 */
public class ApkDownloadNotify {
	public int m_id;
	public int m_value = 0;

	/**
	 * For notices without a value; m_value then stays 0.
	 */
	public ApkDownloadNotify(int id) {
		m_id = id;
	}

	public ApkDownloadNotify(int id, int value) {
		m_id = id;
		m_value = value;
	}
}
