/*
 * Stamps a tag with System.currentTimeMillis under the key report_time_ plus the tag, and reads it
 * back; both calls need ContextProvider set first, since SpHelper reads the context on every call.
 */
package cn.jiguang.commons.core;

import cn.jiguang.commons.util.SpHelper;

/**
 * Last report time per tag, kept in SharedPreferences.
 */
public final class ReportTimer {

    private static final String KEY_PREFIX = "report_time_";

    private ReportTimer() {
    }

    public static void updateReportTime(String tag) {
        SpHelper.getInstance().putLong(KEY_PREFIX + tag, System.currentTimeMillis());
    }

    /**
     * Returns 0 when the tag was never reported.
     */
    public static long getLastReportTime(String tag) {
        return SpHelper.getInstance().getLong(KEY_PREFIX + tag, 0);
    }
}
