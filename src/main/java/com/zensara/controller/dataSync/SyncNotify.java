/*
 * Carries one sync status change to observers: status, data type, an optional id and progress.
 * Every constructor leaves the error text, error code and changed ids at their defaults for
 * callers to fill in.
 */
package com.zensara.controller.dataSync;

import java.util.List;

//同步状态改变的通知和参数
public class SyncNotify {
	
	public SyncStatus 	m_status;
	public String		m_error;
	public int			m_errorCode;
	public SyncType		m_type;
	public String		m_id;
	public int			m_progress;
	public List<String> m_changedIds;
	
	SyncNotify(SyncStatus status, SyncType type) {
		m_status = status;
		m_type	= type;
		m_id = "";
		m_progress = 0;
	}
	
	SyncNotify(SyncStatus status, SyncType type, String id) {
		m_status = status;
		m_type	= type;
		m_id = id;
		m_progress = 0;
	}
	
	SyncNotify(SyncStatus status, SyncType type, String id, int progress) {
		m_status = status;
		m_type	= type;
		m_id = id;
		m_progress = progress;
	}
};
