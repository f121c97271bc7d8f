/*
 * Pairs a rank name with a count; the empty constructor starts count at zero.
 */
package com.zensara.database.mems;

public class RankCountInfo {
	public int count;
	public String rankName;
	public RankCountInfo () {
		count = 0;
		
	}
	public RankCountInfo (int count, String name) {
		this.count = count;
		this.rankName = name;
	}
}
