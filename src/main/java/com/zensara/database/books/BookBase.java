package com.zensara.database.books;

/**
 * The simple book row, filled by Books in baseField() order.
 */
public class BookBase {
	public int id;
	public int pkid;
	/**
	 * Defaults to empty, not null.
	 */
	public String mongoId = "";
	public String name;
	public String fullName;
	public String author;
	public int item_count;
	public int count;
	public int kbaseId;
	public int type;

	// The full name when there is one, otherwise the short name.
	public String getFullName() {
		return fullName != null && fullName.length() > 0 ? fullName : name;
	}
}
