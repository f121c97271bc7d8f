/*
 * Holds one easyrote row; id 0 and version 1 stay when no row is found.
 */
package com.zensara.database.easyrote;

public class EasyroteData {
	public String mongoId;
	public int id;
	public String name;
	public int kbaseId;
	public String app_key;
	public String book_mongoId;
	public String bookapp_id;
	public int version;
	public EasyroteData() {
		id = 0;
		version = 1;
	}
}
