/*
 * Static helpers for existence checks, folder creation, filtered and recursive deletion, and
 * reading or writing a whole file as UTF-8 text; the result of each delete call is not checked.
 */
package com.zensara.util.fileutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers. Errors are swallowed: a missing or unreadable file reads as "".
 */
public class FileUtil {
    public static boolean fileExist(String path)
    {
        // A null path answers false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean makeDirs(String path)
    {
        File dir = new File(path);
        // True when the folder already exists or mkdirs creates it with its missing parents; false
        // when a plain file sits at path.
        return dir.isDirectory() || dir.mkdirs();
    }

    // Deletes the files in dir whose name ends with "." + extension.
    public static void delFile(String dir, String extension)
    {
        File[] files = new File(dir).listFiles();
        // listFiles gives null for a missing or non-directory path, so nothing is deleted.
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("." + extension)) {
                file.delete();
            }
        }
    }

    public static void delFolder(String path)
    {
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth-first: a subfolder is emptied before its own delete, since File.delete
                    // fails on a non-empty directory.
                    delFolder(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    public static String getContentOfFile(String path)
    {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // All bytes are gathered before decoding, so a UTF-8 character split across two
                // 8192-byte reads still decodes.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    public static void saveContentToFile(String path, String content)
    {
        try {
            // Creates or truncates the file; a missing parent folder raises an IOException that is
            // dropped.
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // ignored
        }
    }
}
