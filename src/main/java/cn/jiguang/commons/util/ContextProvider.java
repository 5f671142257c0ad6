/*
 * Static, volatile holder read by FileUtils and SpHelper on every call; it stays null until
 * setContext, so they fail before then.
 */
package cn.jiguang.commons.util;

import android.content.Context;

/**
 * Holds the application context that the caller hands in before the SDK is used.
 */
public final class ContextProvider {

    private static volatile Context context;

    private ContextProvider() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
