/*
 * Plain holder of user preference integers, kept in public fields with no accessors.
 */
package com.zensara.database.user;

//用户中心pref表
public class UserPref {
	public int study_item_order;
	public int study_pattern;
	public int pause_yes;
	public int pause_no;
	public int skin_id;
	public int display_qtype;
	public int easyread;
	public int show_first_study_answer;
	/**
	 * Only the two pause values get non-zero defaults; every other field starts at 0.
	 */
	public UserPref() {
		pause_yes = 1000;
		pause_no = -1;
	}
}
