package cn.jiguang.commons.log;

import android.util.Log;

/**
 * Logging onto android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
