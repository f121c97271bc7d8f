package com.zensara.database.mems;

import java.util.HashMap;
import java.util.Map;

/**
 * type: 0 nothing to do, 1 records to review, 2 new words planned, -1 only studied kbases.
 * tasks maps a kbase id to its planned work.
 */
public class ReminderTask {
	public int type;
	/**
	 * The map starts empty and is never null unless a caller replaces it.
	 */
	public Map<Integer, TaskItem> tasks = new HashMap<Integer, TaskItem>();
}
