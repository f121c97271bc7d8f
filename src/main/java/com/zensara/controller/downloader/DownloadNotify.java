package com.zensara.controller.downloader;

/**
 * Payload sent to Downloader observers; m_id is one of Downloader.NOTIFY_*, m_message the url of
 * the download and m_progress its percentage.
 */
public class DownloadNotify {
	public int		m_id;
	public String	m_message = "";
	public int		m_progress = 0;

	/**
	 * Message-only notices leave m_progress at 0.
	 */
	public DownloadNotify(int id, String message) {
		m_id = id;
		m_message = message;
	}

	/**
	 * Progress-only notices keep m_message empty rather than null.
	 */
	public DownloadNotify(int id, int progress) {
		m_id = id;
		m_progress = progress;
	}
}
