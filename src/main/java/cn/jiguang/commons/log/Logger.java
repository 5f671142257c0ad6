/*
 * Static wrappers over android.util.Log; the three-argument warn appends the throwable's message
 * onto the caller's builder, changing it, and a null message appends the text null.
 */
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

    /**
     * Logs a warning: the message with the error's message appended.
     */
    public static void warn(Throwable e, StringBuilder message, String tag) {
        warn(tag, message.append(e.getMessage()).toString());
    }
}
