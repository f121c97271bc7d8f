/*
 * Parses a record's comma-separated picture notes into picture ids and counts, and builds the
 * local paths of full-size and small images, creating their directories as a side effect.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;

import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PictureInfoParser {
    @SuppressLint("UseValueOf")
    public static List<Integer> getItems(String notes1) {
        ArrayList<Integer> items = new ArrayList<Integer>();
        
        if (notes1 != null && notes1.length() > 0) {
            String[] infoArray = notes1.trim().split(",");
            for (int i = 0; i < infoArray.length; i++) {
                String cell = infoArray[i];
                // The class [(x)] splits on each of '(', 'x' and ')', so "12(300x200)" yields
                // "12", "300" and "200" (the trailing empty piece is dropped) and id 12 is kept.
                // Cells without exactly three pieces are skipped, and a non-numeric first piece
                // throws NumberFormatException.
                String[] tmpArray = cell.trim().split("[(x)]");
                if (tmpArray.length == 3) {
                    items.add(new Integer(Integer.parseInt(tmpArray[0])));
                }
            }
            return items;
        }
        else {
            return items;
        }
    }
    
    public static int getPictureCount(String notes1) {
        if (notes1 != null && notes1.length() > 0) {
            // Counts comma pieces without trimming or validating them, so the result can exceed
            // the size that getItems returns for the same string.
            String[] infoArray = notes1.split(",");
            return infoArray.length;
        }
        else
            return 0;
    }
    
    public static String imgPathFromId(String bookid, int krecordid, int subId, boolean normalImg)
    {
        String bookImgsPath = Pref.instance().bookDirForRead() + String.format("bks/%s/", bookid);
        File dir = new File(bookImgsPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String imagePath;
        if (normalImg) {
            imagePath = bookImgsPath + String.format("%d_%d.jpg", krecordid, subId);
        }
        else {
            bookImgsPath += "micro_s/";
            File mdir = new File(bookImgsPath);
            if (!mdir.exists()) {
                mdir.mkdir();
            }
            imagePath = bookImgsPath + String.format("%d_%d.jpg", krecordid, subId);
        }
        return imagePath;
    }
}
