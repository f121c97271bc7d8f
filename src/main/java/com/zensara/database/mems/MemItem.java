package com.zensara.database.mems;

/**
 * One mems row of a record. id 0 means the record has not been learned yet.
 */
public class MemItem {
	/**
	 * Test id > 0 before treating the other fields as stored data.
	 */
	public int id;
	public int level;
	public int difficulty;
	public String memo;
	public long ts;
	public String krecord_id;
	public String last1_krecord_id;
	public String bkid;
	public String bkid1;
}
