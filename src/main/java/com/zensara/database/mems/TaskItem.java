/*
 * Plain holder of a book id, learn and review counts, and time.
 */
package com.zensara.database.mems;

public class TaskItem {
	public String bookId;
	public int learnCount;
	public int reviewCount;
	public int time;
}
