/*
 * Plain data holder for one reminder row: a knowledge base's pending learn and review counts.
 */
package com.zensara.model.reminder;

public class KbaseLearnReviewInfo {
	public  int    kbaseId ;
	public  String kbaseName ;
	public  String bookId;
	public  int    learnCount ;
	public  int    reviewCount ;
	public  int    time ;
}
