package com.zensara.database.mems;

/**
 * One study event of a record, saved by Mems and counted by MemStat. next_time -1 marks a level
 * set by hand.
 */
public class MemOrizeItem {
	public int kbaseId;
	public String krecord_mongoId;
	public String krecord_refId;
	public String book_mongoId;
	public String answer;
	public int level;
	public int last_level;
	public int failed_count;
	public int failed_schedule;
	public int mem_id;
	public long ts;
	public long nextReviewTime;
	/**
	 * -1 is a marker, not a time, so check for it before using next_time as a time.
	 */
	public long next_time;
	public int elapsed_time;
}
