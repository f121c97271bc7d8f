package com.zensara.database.books;

import java.util.List;

/**
 * A book row with its modification time and extra packs/kbases. pkids and kbids stay null unless
 * the row lists more than one.
 */
public class Book extends BookBase {
	public String modified;
	/**
	 * With a single pack or kbase, read pkid and kbaseId instead.
	 */
	public List<Integer> pkids;
	public List<Integer> kbids;
	public List<String> parentIds;
	public List<String> childIds;
	public int qType;
}
