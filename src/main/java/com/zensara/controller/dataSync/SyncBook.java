/*
 * Runs the book part of a data sync as a step machine driven by repeated doSync calls. The MD5 of
 * the book pack is compared with the stored one. If it changed, the pack zip is downloaded,
 * installed as the book database on a background task, and its MD5 is stored. Either way the run
 * ends by resetting Books on a background task and sending SYNC_FINISHED from that task's
 * onPostExecute.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.books.Books;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;

public class SyncBook extends SyncData {

    private static final int STEP_INIT = 0;
    private static final int STEP_BOOK_INIT_LIST_MD5 = 1;
    private static final int STEP_BOOK_INIT_LIST = 2;

    private int m_syncStep = STEP_INIT;; // 更新步骤


    public SyncBook(Context context, HttpTask client) {
        super(context, client);
        m_syncType = SyncType.SYNC_BOOK;
    }

    public boolean init() {
        super.init();
        m_syncStep = STEP_INIT;

        return true;
    }

    public void stop() {
        super.stop();
    }

    public void doSync() {
        if (!m_cancel) {

            switch (m_syncStep) {
                case STEP_INIT:
                    getBookInitListMd5();
                    break;
                case STEP_BOOK_INIT_LIST_MD5:
                    treatBookInitListMd5();
                    break;
                case STEP_BOOK_INIT_LIST:
                    treatBookInitList();
                    break;
            }
        }

        if (m_cancel) {
            m_syncStep = STEP_INIT;
        }
    }

    private void getBookInitListMd5() {
        sendNotify(SyncStatus.SYNC_STARTED);

        Log.v(m_logTag, "getting book init list md5...");
        m_syncStep = STEP_BOOK_INIT_LIST_MD5;
        // The pack is addressed by app key; for example, key abc gives pack_abc_books_v1.md5.
        String url = String.format("%s/books/packs/pack_%s_books_v1.md5", m_staticDomain,m_appKey);
        m_client.get(url);
    }

    private void getBookInitList() {
        Log.v(m_logTag, "getting book init list...");
        m_syncStep = STEP_BOOK_INIT_LIST;
        String url = String.format("%s/books/packs/pack_%s_books_v1.zip", m_staticDomain,m_appKey);
        m_client.get(url, "init_book_list.zip");
    }

    private void treatBookInitListMd5() {
        m_md5Data =getResponseString();

        String oldMd5Data = getMd5FromFile("book_list.md5");
        // A reply that is not exactly 32 characters never counts as unchanged, so it forces a
        // download of the pack.
        if (m_md5Data.length() == 32 && m_md5Data.equals(oldMd5Data)) {
            resetBooks();
        } else {
            getBookInitList();
        }
    }

    class ImportBookInitListTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int error = 0;

            // Path of the zip just downloaded by getBookInitList.
            String zipFile = m_client.absoluteFilePath();

            if (!Database.instance().installBookDbFile(zipFile)) {
                error = -1;
            } else {
                // The MD5 is stored only when installation succeeds, so a failed install downloads
                // the pack again on the next run.
                saveMd5ToFile("book_list.md5", m_md5Data);
            }

            // The zip is deleted whether or not the install worked.
            File file = new File(zipFile);
            file.delete();

            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result >= 0) {
                resetBooks();
            } else {
                // A failed install sends SYNC_FAILED and leaves the step at STEP_BOOK_INIT_LIST.
                doParseError();
            }
        }

    };

    void treatBookInitList() {

        ImportBookInitListTask task = new ImportBookInitListTask();
        task.execute();
    }

    void resetBooks() {

        ResetBookTask task = new ResetBookTask();
        task.execute();
    }

    class ResetBookTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int error = 0;
            Database db = Database.instance();
            Books books = db.Books();
            // Runs after every successful check or install, so Books is reset even when the pack
            // did not change.
            books.reset();

            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The step is reset only here, after the reset work is done, so the next run starts at
            // the MD5 check.
            m_syncStep = STEP_INIT;
            sendNotify(SyncStatus.SYNC_FINISHED);
        }

    }

}
