/*
 * Single-method interface, so a lambda can serve as the listener.
 */
package com.lge.lib.lgcast.iface;

/**
 * Told when a capture fails to start or stops on an error.
 */
public interface CaptureErrorListener {
    void onError();
}
