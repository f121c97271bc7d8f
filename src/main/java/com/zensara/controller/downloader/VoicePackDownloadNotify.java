package com.zensara.controller.downloader;

/**
 * Payload sent to VoicePackDownloader observers; m_notifyType is one of VoicePackDownloader.NOTIFY_*.
 */
public class VoicePackDownloadNotify {
	/**
	 * The voice pack the notice is about.
	 */
	public int m_pkid;
	public int m_notifyType;
	public int m_progress = 0;

	/**
	 * Notices without progress leave m_progress at 0.
	 */
	public VoicePackDownloadNotify(int pkid, int notifyType) {
		m_pkid = pkid;
		m_notifyType = notifyType;
	}

	public VoicePackDownloadNotify(int pkid, int notifyType, int progress) {
		m_pkid = pkid;
		m_notifyType = notifyType;
		m_progress = progress;
	}
}
