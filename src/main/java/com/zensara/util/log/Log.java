package com.zensara.util.log;

/**
 * The app's log calls: android.util.Log's static calls, switched on and off as a whole by doLog.
 */
public class Log {
    private static boolean s_doLog = true;

    public static void doLog(boolean doLog)
    {
        s_doLog = doLog;
    }

    public static void v(String tag, String msg)
    {
        if (s_doLog) android.util.Log.v(tag, msg);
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
