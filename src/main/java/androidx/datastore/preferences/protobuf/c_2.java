package androidx.datastore.preferences.protobuf;

import cn.jiguang.commons.log.Logger;

/**
 * Error logging helper: appends the exception's message to the given text and logs it as a warning.
 */
public final class c_2 {

    private c_2() {
    }

    public static void x(Throwable e, StringBuilder message, String tag) {
        Logger.warn(tag, message.append(e.getMessage()).toString());
    }

    public static void v(Exception e, StringBuilder message, String tag) {
        x(e, message, tag);
    }
}
