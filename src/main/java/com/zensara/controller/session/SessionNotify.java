package com.zensara.controller.session;

/**
 * Payload sent to SessionController observers; m_id is one of SessionController.NOTIFY_*, and
 * m_message is the server's error text (empty when there is none).
 */
public class SessionNotify {
	public int		m_id;
	public String	m_message;

	/**
	 * The message is empty, not null, when the server sent no text.
	 */
	public SessionNotify(int id) {
		m_id = id;
		m_message = "";
	}

	public SessionNotify(int id, String message) {
		m_id = id;
		m_message = message;
	}
}
