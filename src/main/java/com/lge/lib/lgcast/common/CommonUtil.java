/*
 * Static helpers that start a thread, read from a stream and turn any failure into a logged -1,
 * and copy a byte array.
 */
package com.lge.lib.lgcast.common;

import java.io.FileInputStream;

public class CommonUtil {

    public static Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();

        return thread;
    }

    /**
     * A read that throws, as it does once the pipe is closed, is logged and returns -1.
     */
    public static int read(FileInputStream in, byte[] buffer, int offset, int length) {
        try {
            // The result is -1 both at end of stream and after a failure, so a caller stops its
            // read loop the same way in either case.
            return in.read(buffer, offset, length);
        } catch (Exception e) {
            CaptureLog.logException(e);
            return -1;
        }
    }

    public static byte[] copy(byte[] data) {
        return data.clone();
    }
}
