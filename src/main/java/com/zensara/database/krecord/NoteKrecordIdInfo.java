/*
 * Same shape as KrecordIdInfoOfKbase. NoteKrecords.getNoteKrecordIdsBySql fills it with one Info
 * for each row it keeps, in cursor order.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class NoteKrecordIdInfo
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
