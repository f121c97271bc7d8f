package com.zensara.util.log;

import android.os.Looper;

import com.zensara.model.settings.ErLog;

/**
 * The app's log calls: android.util.Log's static calls, switched on and off as a whole by doLog;
 * the verbose lines of the sync also go to ErLog, the sync log.
 */
public class Log {
    /**
     * Logging is on by default; switching it off does not stop the sync log.
     */
    private static boolean s_doLog = true;

    public static void doLog(boolean doLog)
    {
        s_doLog = doLog;
    }

    public static void v(String tag, String msg)
    {
        // s_doLog gates only android.util.Log; the sync line below is recorded even when logging
        // is off.
        if (s_doLog) android.util.Log.v(tag, msg);
        // the sync's own lines (tag "sync") on the main thread make up the sync log that
        // LogActivity shows; ErLog's lists are the main thread's
        if ("sync".equals(tag) && Looper.myLooper() == Looper.getMainLooper()) ErLog.instance().recordLogInfo(msg);
    }

    public static void d(String tag, String msg)
    {
        if (s_doLog) android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        if (s_doLog) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (s_doLog) android.util.Log.e(tag, msg, tr);
    }
}
