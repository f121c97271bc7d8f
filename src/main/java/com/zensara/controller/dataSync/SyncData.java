/*
 * Base class for one kind of data sync. It holds the shared settings, the HTTP client, the cancel
 * and error state, and the helpers the concrete syncs use. Settings are read from Pref once, in
 * the constructor. Progress and failures reach observers as SyncNotify objects through
 * java.util.Observable. The helpers compare and store MD5 markers in per-app-key files, read a
 * downloaded reply as text or from a zip, extract zip entries inside a target folder, and parse a
 * JSON array file in chunks.
 */
package com.zensara.controller.dataSync;

import android.content.Context;

import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 读取 sync 数据
 */
class SyncData extends Observable implements SyncDataInterface {

    /* 数据 */
    protected HttpTask m_client = null;

    /**
     * Replaced in the constructor by Pref's client id formatted as decimal text. It is used in
     * apps download names and as appId in request params.
     */
    protected String m_clientId = "1";
    protected String m_appKey = "";
    protected String m_logTag = "sync";
    protected String m_serverDomain = ""; // 服务器域名
    protected String m_staticDomain = ""; // 静态文件服务器域名
    /**
     * MD5 text from the latest MD5 reply, kept until the matching import succeeds and saves it.
     */
    protected String m_md5Data = "";

    /* 状态 */
    protected SyncType m_syncType = SyncType.SYNC_INVALID;

    /* 控制 */
    protected boolean m_cancel = false;
    /**
     * Error code carried by SYNC_FAILED notifications. It is set to ERROR_NETWORK by onSyncFailed
     * and cleared by init.
     */
    protected int m_error = SyncError.ERROR_NONE;
    protected String m_errorMsg = "";

    /* 资源 */
    protected Context m_context;

    /**
     * 初始化
     */
    public SyncData(Context context, HttpTask client) {
        m_context = context;
        m_client = client;

        Pref pref = Pref.instance();
        m_clientId = String.format("%d",pref.clientId());
        m_appKey = pref.appKey();
        m_serverDomain = pref.serverDomain();
        m_staticDomain = pref.staticDomain();
    }

    /**
     * 控制
     */
    public boolean init() {
        // Clears cancel and error so the object can run again after stop or a failure.
        m_cancel = false;
        m_error = SyncError.ERROR_NONE;
        return true;
    }

    public void stop() {
        // Only sets the flag; a request already issued still completes, and the subclass checks
        // the flag on its next doSync.
        m_cancel = true;
    }

    public int error() {
        return this.m_error;
    }

    public void onTaskProgress(int process) {

    };

    public void doSync() {

    }

    public void onSyncFailed() {
        // A network failure is reported the same way as a parse failure, with ERROR_NETWORK as the
        // code.
        m_error = SyncError.ERROR_NETWORK;
        doParseError();
    }

    /**
     * 获取当前的 md5 数据
     */
    protected String getMd5FromFile(String name) {
        Pref pref = Pref.instance();
        // Each marker file is named <appKey>_<name> in the MD5 folder, so key abc with apps.md5
        // gives abc_apps.md5 and different app keys do not share markers.
        String fileName = String.format("%s/%s_%s", pref.md5DirForWrite(), m_appKey,name);
        return getStringFromFile(m_context, fileName);
    }

    /**
     * 保存当前的 Md5
     */
    protected void saveMd5ToFile(String name, String data) {
        Pref pref = Pref.instance();
        String fileName = String.format("%s/%s_%s", pref.md5DirForWrite(), m_appKey,name);
        saveStringToFile(m_context, fileName, data);
    }

    /**
     * 解析 Json 出错
     */
    protected void doParseError() {
        // Observable drops notifyObservers calls unless setChanged was called first.
        setChanged();
        SyncNotify status = new SyncNotify(SyncStatus.SYNC_FAILED, m_syncType);
        status.m_error = m_errorMsg;
        status.m_errorCode = m_error;
        notifyObservers(status);
    }

    protected void saveStringToFile(Context context, String fileName, String data) {
        try {
            // Exceptions are only printed, so a failed write leaves the old marker in place and
            // the next run downloads again.
            OutputStream outfile = new BufferedOutputStream(new FileOutputStream(fileName));
            outfile.write(data.getBytes());
            outfile.flush();
            outfile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getStringFromFile(Context context, String fileName) {
        // A missing file gives empty text, which never equals a 32-character reply, so the first
        // run always downloads.
        String data = "";
        try {
            InputStream instream = new BufferedInputStream(new FileInputStream(fileName));
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            for (;;) {
                int length = instream.read(buffer);
                if (length == -1) {
                    break;
                }
                outstream.write(buffer, 0, length);
            }
            instream.close();
            // Decoded with the platform default charset.
            data = new String(outstream.toByteArray());
            outstream.close();
        } catch (FileNotFoundException e) {
            // a missing file yields an empty string
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    protected String getResponseString() {
        return m_client.getResponseString();
    }

    protected String getResponseStringFromZip() {
        String data = "";

        try {
            String zipFile = m_client.absoluteFilePath();
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze;
                // Directory entries are skipped and only the first file entry is read, so a zip
                // with no file entries yields empty text.
                while ((ze = zis.getNextEntry()) != null) {

                    if (ze.isDirectory()) {
                        continue;
                    }

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                    data = os.toString();
                    os.close();

                    break; // only support extract first file.
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, observers get SYNC_FAILED here, and the caller still receives whatever
            // text was read so far, normally empty.
            doParseError();
        }

        return data;
    }

    protected String getResponseFileFromZip(String savePath) {
        String fileName = "";
        try {
            String zipFile = m_client.absoluteFilePath();
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {

                    if (ze.isDirectory()) {
                        continue;
                    }

                    // The target path is the save folder plus the entry name as stored in the zip.
                    fileName = String.format("%s/%s", savePath, ze.getName());

                    File file = new File(fileName);
                    // Entries whose canonical path falls outside savePath, such as names
                    // containing .., are skipped and the returned name is cleared.
                    if (!isInsideDir(savePath, file)) {
                        fileName = "";
                        continue;
                    }
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.close();

                    break; // only support extract first file.
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            doParseError();
        }

        // Returns the first extracted path, or empty text if nothing was written.
        return fileName;
    }

    /**
     * Returns null when the zip cannot be read or a file cannot be written; the caller reports it.
     */
    protected List<String> getResponseFileListFromZip(String savePath) {
        // Unlike the other zip helpers, this one signals failure by returning null rather than by
        // notifying observers.
        List<String> files = new ArrayList<String>();

        try {
            String zipFile = m_client.absoluteFilePath();
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String entryName = ze.getName();

                    if (ze.isDirectory()) {
                        continue;
                    }

                    String fileName = String.format("%s/%s", savePath, entryName);

                    File file = new File(fileName);
                    // Out-of-folder entries are skipped and left out of the returned list.
                    if (!isInsideDir(savePath, file)) {
                        continue;
                    }
                    OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fileOut.write(buffer, 0, count);
                    }
                    fileOut.flush();
                    fileOut.close();

                    files.add(fileName);
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            files = null;
        }

        return files;
    }

    private static boolean isInsideDir(String dir, File file) throws IOException {
        // The base ends with a separator so that a sibling folder sharing the prefix, such as
        // /data/img2 against /data/img, does not pass the check.
        String base = new File(String.format("%s/", dir)).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    protected void sendNotify(SyncStatus status) {
        setChanged();
        SyncNotify sync = new SyncNotify(status, m_syncType);
        notifyObservers(sync);
    }

    protected void sendNotify(SyncStatus status, SyncType syncType, String aId) {
        setChanged();
        SyncNotify sync = new SyncNotify(status, syncType, aId);
        notifyObservers(sync);
    }

    protected void sendNotify(SyncStatus status, SyncType syncType, String aId, int process) {
        setChanged();
        SyncNotify sync = new SyncNotify(status, syncType, aId, process);
        notifyObservers(sync);
    }

    /**
     * Reads a window of a JSON array file and returns the complete elements in it as an array
     * node, plus the byte offset where the next window starts. The window is length bytes from
     * start, at least 4096. Text before the last sep is kept minus its final character, then
     * closed with "]", and "[" is prepended only when start is above 0. Example with sep "{": the
     * window [{"a":1},{"b":2},{"c drops the comma before the last {, parses [{"a":1},{"b":2}], and
     * filePos points at {"c. If sep is not found past position 0, node stays null and filePos
     * stays 0.
     */
    protected JsonInfo parseFilePart(String fileName, int start, int length, String sep) {

        JsonInfo result = new JsonInfo();
        result.node = null;
        result.filePos = 0;

        if (length < 4096)
            length = 4096;

        try {
            FileInputStream inFile = new FileInputStream(fileName);
            inFile.skip(start);
            InputStream inputStream = new BufferedInputStream(inFile);
            byte[] partBuffer = new byte[length];
            int forward = inputStream.read(partBuffer);
            inputStream.close();
            if (forward > 0) {
                String json = new String(partBuffer, "UTF-8");
                int pos = json.lastIndexOf(sep, json.length());
                if (pos > 0) {
                    // The offset is counted in UTF-8 bytes, not characters, because the next call
                    // skips bytes in the file.
                    result.filePos = start + json.substring(0, pos).getBytes("UTF-8").length;
                    StringBuilder jsonBuilder = new StringBuilder(length);
                    if (start > 0)
                        jsonBuilder.append("[");
                    jsonBuilder.append(json, 0, pos - 1);
                    jsonBuilder.append("]");

                    ObjectMapper m = new ObjectMapper();
                    result.node = m.readTree(jsonBuilder.toString());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        // Every request built here carries appId, appPlatform and appVersion.
        params.put("appId",m_clientId);
        Pref pref= Pref.instance();
        params.put("appPlatform",pref.appPlatform());
        params.put("appVersion",pref.appVersion());

        return params;
    }

    /* inner class */
    class JsonInfo {
        /**
         * Byte offset for the next parseFilePart call, or 0 when nothing was parsed.
         */
        int filePos;
        JsonNode node;
    }

}
