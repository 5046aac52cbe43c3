/*
 * Writes formatted debug and error lines under one tag; logException adds the file and line of its
 * caller rather than where the exception arose.
 */
package com.lge.lib.lgcast.common;

import android.util.Log;

public class CaptureLog {
    private static final String TAG = "LGCAST (capture)";

    public static void debug(String msg, Object... args) {
        Log.d(TAG, String.format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, String.format(msg, args));
    }

    public static void logException(Throwable e) {
        final StackTraceElement[] elems = new Exception().getStackTrace();
        // Index 0 is logException itself, so index 1 is the frame that called it.
        final StackTraceElement elem = elems[1];
        Log.e(TAG, "Exception: " + e.getMessage() + " (" + elem.getFileName() + ":"+ elem.getLineNumber() + ")");
    }
}
