/*
 * Collects Info entries of book id, krecord id, ref id and location code. add builds one entry and
 * appends it in call order, and needDownloadNum is a separate public counter.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class KrecordIdInfoOfKbase
{
	  public class Info
	  {
		  public String bkid;
		  public String krid;
		  public String refid;
		  public int    location;
	  }
	  
	  public void add(String bkid, String krid, String refid, int location)
	  {
		  Info id = new Info();
		  id.bkid = bkid;
		  id.krid = krid;
		  id.refid = refid;
		  id.location = location;
		  ids.add(id);
	  }
	  
	  public int needDownloadNum;
	  public List<Info> ids = new ArrayList<Info>(); 
}
