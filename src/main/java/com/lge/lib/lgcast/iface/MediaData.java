/*
 * Holds one frame's timestamp and bytes; the tests check that the timestamp equals the frame's PES
 * PTS.
 */
package com.lge.lib.lgcast.iface;

/**
 * One encoded frame, delivered to the caller's Handler as Message.obj.
 */
public class MediaData {
    public long timestamp;
    public byte[] data;

    public MediaData(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }
}
