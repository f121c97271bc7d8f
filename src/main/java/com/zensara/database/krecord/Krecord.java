/*
 * Plain data carrier for one krecord: identifiers, question and answer text, notes, a location
 * code that defaults to NORMAL, and a MemItem.
 */
package com.zensara.database.krecord;

import com.zensara.database.mems.MemItem;

public class Krecord 
{
	  /**
	   * NoteKrecords sets four of these codes: NORMAL when the book is present, CACHE for a cached
	   * krecord, USEREF for a dictionary fallback, and NEED_DOWNLOAD otherwise.
	   */
	  public static int KR_LOC_NORMAL = 1;
	  public static int KR_LOC_CACHE  = 0;
	  public static int KR_LOC_USEREF = 2;
	  public static int KR_LOC_NEED_DOWNLOAD = -1;
	  public static int KR_LOC_DOWNLOAD_FAILED = -2;
	  public static int KR_LOC_OFFLINE = -3;
	  
	  public int krecordId = 0;
	  public int kbaseId;
	  public String book_mongoId;
	  public String mongoId;
	  public String refId;
	  public String question;
	  public String answer;
	  public int type;
	  public int ordinal;
	  public String notes;
	  public String notes1;
	  public int location = KR_LOC_NORMAL;
	  
	  /**
	   * 用来保存Krecord关联的Mem。
	   */
	  public MemItem mem = new MemItem();
}
