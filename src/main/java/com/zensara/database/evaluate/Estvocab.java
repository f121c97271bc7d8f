package com.zensara.database.evaluate;

/**
 * One vocabulary evaluation result.
 */
public class Estvocab {
	/**
	 * Plain holder; every field stays 0 until the reader sets it.
	 */
	public int finish;
	public int quantity;
	public int elapsed;
	public long ts;
}
