/*
 * Forwards a tag and a message to Android's Log at debug or warning level through static calls,
 * and the private constructor stops anyone making an instance.
 */
package com.hc.fullscreennative;

import android.util.Log;

/**
 * The library's logging: debug and warning lines through {@link Log}.
 */
public final class LogServices {
    private LogServices() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
