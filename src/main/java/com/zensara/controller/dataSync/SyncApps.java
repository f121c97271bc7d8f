/*
 * Runs the apps part of a data sync as a step machine driven by repeated doSync calls. Each
 * request method records the next step and issues a download, and the following doSync call
 * handles that response. The apps list MD5 is compared with the stored one, and only a changed
 * list is downloaded and imported into BookApps on a background task. The picture MD5 is then
 * checked the same way, and a changed picture zip is extracted into the app picture folder. A new
 * MD5 is stored only after its import succeeds, and the run ends by flagging the apps data as
 * changed and sending SYNC_FINISHED.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.apps.BookApps;
import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 同步应用数据 步骤：检查应用列表更新 -> 导入应用列表 -> 获取应用图片更新 -> 导入应用图片
 */

public class SyncApps extends SyncData {

    /**
     * Each step value names the response the next doSync call must handle, not a step that has
     * already finished.
     */
    private static final int STEP_INIT = 0;
    private static final int STEP_APPS_INFO_MD5 = 1;
    private static final int STEP_APPS_INFO = 2;
    private static final int STEP_APPS_IMG_MD5 = 3;
    private static final int STEP_APPS_IMG = 4;

    /**
     * Reset to STEP_INIT by init(), by a cancelled doSync and when a run finishes.
     */
    private int m_syncStep = STEP_INIT; // 更新步骤

    public SyncApps(Context context, HttpTask client) {
        super(context, client);
        m_syncType = SyncType.SYNC_APPS;
    }

    public boolean init() {
        super.init();
        m_syncStep = STEP_INIT;

        return true;
    }

    public void stop() {
        super.stop();
    }

    @Override
    public void doSync() {
        // Handles the reply for the current step. For example, with m_syncStep at
        // STEP_APPS_INFO_MD5 the call compares MD5s and then starts either the list download or
        // the picture MD5 request.
        if (!m_cancel) {

            switch (m_syncStep) {
                case STEP_INIT:
                    getAppsInfoMd5();
                    break;
                case STEP_APPS_INFO_MD5:
                    treatAppsInfoMd5();
                    break;
                case STEP_APPS_INFO:
                    treatAppsInfo();
                    break;
                case STEP_APPS_IMG_MD5:
                    treatAppsImgMd5();
                    break;
                case STEP_APPS_IMG:
                    treatAppsImg();
                    break;
            }
        }

        // A cancelled run starts again from the MD5 check on its next use instead of resuming
        // part-way.
        if (m_cancel) {
            m_syncStep = STEP_INIT;
        }
    }

    private void getAppsInfoMd5() {
        // Only the first step sends SYNC_STARTED, so a run reports its start once.
        sendNotify(SyncStatus.SYNC_STARTED);

        Log.v(m_logTag, "getting apps info md5 ...");
        m_syncStep = STEP_APPS_INFO_MD5;
        // Apps files are addressed by client id; for example, client id 7 requests apps_7.md5 from
        // the static domain.
        String url = String.format("%s/download/sync/apps_%s.md5", m_staticDomain, m_clientId);
        m_client.get(url);
    }

    // 列表有更新，获取文件列表
    private void getAppsInfo() {
        Log.v(m_logTag, "getting apps info ...");
        m_syncStep = STEP_APPS_INFO;
        String url = String.format("%s/download/sync/apps_%s.zip", m_staticDomain, m_clientId);
        // The two-argument form is used for zip downloads, which the import tasks read back from
        // the client's file path.
        m_client.get(url, "apps_info.zip");
    }

    // 获取应用图片列表的更新md5
    private void getAppsImgMd5() {
        Log.v(m_logTag, "getting apps img md5 ...");
        m_syncStep = STEP_APPS_IMG_MD5;
        String url = String.format("%s/download/sync/img_apps_%s.md5", m_staticDomain, m_clientId);
        m_client.get(url);
    }

    private void getAppsImg() {
        Log.v(m_logTag, "getting apps img ...");
        m_syncStep = STEP_APPS_IMG;
        String url = String.format("%s/download/sync/img_apps_%s.zip", m_staticDomain, m_clientId);
        m_client.get(url, "apps_img.zip");
    }

    private void resetApps() {
        Database db = Database.instance();
        // Flags the apps table as changed before reporting completion, whether or not anything was
        // imported in this run.
        db.BookApps().setDataChanged(true);

        m_syncStep = STEP_INIT;
        sendNotify(SyncStatus.SYNC_FINISHED);
    }

    private void treatAppsInfoMd5() {
        if (!m_cancel) {
            m_md5Data = getResponseString();

            String oldMd5Data = getMd5FromFile("apps.md5");
            // A reply that is not exactly 32 characters never counts as unchanged, so an empty or
            // error reply leads to a full download. When the list is unchanged, the import is
            // skipped and the picture check runs next.
            if (m_md5Data.length() == 32 && m_md5Data.equals(oldMd5Data)) {
                getAppsImgMd5();
            } else {
                getAppsInfo();
            }
        }

    }

    private void treatAppsImgMd5() {
        if (!m_cancel) {
            m_md5Data = getResponseString();

            String oldMd5Data = getMd5FromFile("img_apps.md5");
            // Same rule as the list check; an unchanged picture MD5 ends the run without
            // extracting anything.
            if (m_md5Data.length() == 32 && m_md5Data.equals(oldMd5Data)) {
                resetApps();
            } else {
                getAppsImg();
            }
        }
    }

    private void treatAppsInfo() {
        if (!m_cancel) {
            // Import runs off the main thread, and its onPostExecute continues the step machine.
            new ImportAppInfoTask().execute();
        }
    }

    /**
     * Error codes are -1 for a JSON syntax error, -2 for a mapping error, -3 for any other failure
     * including the database update, and -4 when no data was read from the zip. Any negative code
     * reports SYNC_FAILED.
     */
    class ImportAppInfoTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int error = 0;

            // Only the first file entry in the downloaded zip is read.
            String data = getResponseStringFromZip();

            if (data != null && data.length() > 0) {
                ObjectMapper m = new ObjectMapper();
                try {
                    Log.v("test", "parse apps data");
                    JsonNode dict = m.readValue(data, JsonNode.class);
                    Database db = Database.instance();
                    BookApps apps = db.BookApps();
                    Log.v("test", "update apps data begin");
                    apps.update(dict);
                    Log.v("test", "update apps data end");

                    // Saved only after the update succeeds, so a failed import is retried on the
                    // next run.
                    saveMd5ToFile("apps.md5", m_md5Data);
                } catch (JsonParseException e) {
                    error = -1;
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    error = -2;
                    e.printStackTrace();
                } catch (Exception e) {
                    error = -3;
                    e.printStackTrace();
                }
            } else {
                error = -4;
            }

            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result >= 0) {
                // Success moves on to the picture MD5 request, while failure stops the run at this
                // step.
                getAppsImgMd5();
            } else {
                doParseError();
            }
        }

    };

    private void treatAppsImg() {
        if (!m_cancel) {
            new ImportAppImgTask().execute();
        }
    }

    /**
     * The MD5 is saved only after the pictures are extracted, so a failed run downloads them again
     * next time. Error codes: -4 unreadable zip or unwritable picture.
     */
    class ImportAppImgTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int error = 0;

            Pref pref = Pref.instance();
            // Pictures are extracted into the writable app picture folder, and entries that
            // resolve outside it are skipped.
            String appPath = pref.appImgDirForWrite();
            if (getResponseFileListFromZip(appPath) != null) {
                saveMd5ToFile("img_apps.md5", m_md5Data);
            } else {
                error = -4;
            }

            return error;
        }

        @Override
        protected void onPostExecute(Integer error) {
            if (error >= 0) {
                resetApps();
            } else {
                doParseError();
            }
        }

    }

}
