package com.zensara.database.mems;

/**
 * Study totals of one period: seconds, score and word counts.
 */
public class MemStatItem {
	/**
	 * time is in seconds; divide by 3600 to get hours.
	 */
	public int time;
	public int score;
	public int new_count;
	public int review_count;
	public int finish_count;
}
