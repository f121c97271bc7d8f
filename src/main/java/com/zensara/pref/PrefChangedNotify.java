/*
 * Message object passed to Pref's observers; m_type holds a PREF_NOTIFY constant naming what
 * changed.
 */
package com.zensara.pref;

//Pref的状态改变通知的消息对象
public class PrefChangedNotify {
	// 当前用户改变
	public static final int PREF_NOTIFY_CURUSER = 1;
	// 当前课程改变 （设置/取消当前课程）
	public static final int PREF_NOTIFY_CURKBASE = 3;

	public int m_type = 0;

	public PrefChangedNotify(int type) {
		m_type = type;
	}
}
