package com.zensara.model.user;

/**
 * A user registered on this device: the email and the id of the user's database files.
 */
public class RegUser {
	public String	m_email;
	public int		m_userId;

	/**
	 * Both values are kept as given, with nothing checked.
	 */
	public RegUser(String email, int userId) {
		m_email = email;
		m_userId = userId;
	}
}
