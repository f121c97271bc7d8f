package com.zensara.database.base;

/**
 * Payload sent to the observers of a DataTable; subclasses add their own type constants.
 */
public class DataChangedNotify {
	/**
	 * A type code whose meaning is set by each table's subclass.
	 */
	public int m_type;

	public DataChangedNotify(int type) {
		m_type = type;
	}
}
