/*
 * Stores longs in the private SharedPreferences file cn.jiguang.commons, fetched from the current
 * context on every call. putLong uses apply, which writes to disk in the background while getLong
 * in this process sees the new value at once.
 */
package cn.jiguang.commons.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the context's SharedPreferences.
 */
public final class SpHelper {

    private static final String PREFS_NAME = "cn.jiguang.commons";

    private static final SpHelper INSTANCE = new SpHelper();

    private SpHelper() {
    }

    public static SpHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return ContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }
}
