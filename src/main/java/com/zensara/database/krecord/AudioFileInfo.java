package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio file of a record, and the byte ranges (positions/lens, in pairs) to play from it.
 * With no ranges the whole file plays; fileName stays null until a file is found.
 */
public class AudioFileInfo {
	public String fileName;
	/**
	 * positions.get(i) pairs with lens.get(i), so both lists must stay the same length.
	 */
	public List<Integer> positions = new ArrayList<Integer>();
	public List<Integer> lens = new ArrayList<Integer>();
}
