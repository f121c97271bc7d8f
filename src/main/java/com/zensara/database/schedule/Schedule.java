package com.zensara.database.schedule;

/**
 * A study plan of one kbase: new words per day (count) and hours per day (time).
 */
public class Schedule {
	public int kbaseId;
	public String bookId;
	public int count;
	/**
	 * Hours as a double, so 0.5 means thirty minutes a day.
	 */
	public double time;
}
