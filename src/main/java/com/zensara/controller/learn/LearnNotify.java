package com.zensara.controller.learn;

/**
 * Notice sent by LearnController to its observers. m_id holds a LearnController.NOTIFY_* code;
 * m_param1 and m_param2 carry (item count, new items) for NOTIFY_ADD and the item index for
 * NOTIFY_REMOVE.
 */
public class LearnNotify {
	/**
	 * One of LearnController.NOTIFY_*; the params are 0 when the notice carries none.
	 */
	public int m_id;
	public int m_param1;
	public int m_param2;

	public LearnNotify(int id) {
		m_id = id;
	}

	public LearnNotify(int id, int param1) {
		m_id = id;
		m_param1 = param1;
	}

	public LearnNotify(int id, int param1, int param2) {
		m_id = id;
		m_param1 = param1;
		m_param2 = param2;
	}
}
