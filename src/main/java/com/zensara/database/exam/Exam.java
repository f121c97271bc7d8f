package com.zensara.database.exam;

/**
 * One exam result.
 */
public class Exam {
	/**
	 * Plain holder; every field stays 0 until the reader sets it.
	 */
	public int count;
	public int score;
	public int elapsed;
	public long ts;
}
