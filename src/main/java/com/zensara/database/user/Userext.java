/*
 * Holds a user's reward points and contribution as plain public fields.
 */
package com.zensara.database.user;

public class Userext {
	public int rewardPoint;
	public int contribution;
}
