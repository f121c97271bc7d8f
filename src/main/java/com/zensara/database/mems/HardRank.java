package com.zensara.database.mems;

/**
 * A user's study rank: major rank from 1, minor step 0..5 inside it.
 */
public class HardRank {
	public int major;
	/**
	 * minor runs 0..5, which gives six steps inside each major rank.
	 */
	public int minor;
}
