/*
 * Plain holder pairing a book id and order with a list of integer ids.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class KrecordIdInfoOfBook
{
  public int pkid = 0;
  public String bookMongoId = "";
  public int order = 0;
  public List<Integer> ids = new ArrayList<Integer>();
}
