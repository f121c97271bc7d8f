/*
 * Plain data holder: string id and name plus integer type, ordinal, shortcut and sessionCount.
 */
package com.zensara.database.apps;

public class BookApp {
	public String id;
	public String name;
	public int type;
	
	public int ordinal;
	public int shortcut;
	public int sessionCount;
}
