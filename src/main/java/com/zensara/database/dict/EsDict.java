package com.zensara.database.dict;

/**
 * One dictionary entry, read from the dictionary pack.
 */
public class EsDict {
	/**
	 * Plain holder filled field by field; strings stay null until set.
	 */
	public int id;
	public String mongoId;
	public String refId;
	public String question;
	public String answer;
	public String notes;
	public String notes1;
	public String book_mongoId;
}
