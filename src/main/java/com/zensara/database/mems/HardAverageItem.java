package com.zensara.database.mems;

/**
 * Study intensity index (35..40) and the daily average study time in seconds.
 */
public class HardAverageItem {
	/**
	 * Nothing here clamps hardValue to 35..40; the code that fills it keeps that range.
	 */
	public double hardValue;
	public int averageStudyTime;
}
