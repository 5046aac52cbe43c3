/*
 * Stand-in for the device's H.264 / MPEG-2 TS encoder, which Robolectric's MediaRecorder lacks:
 * start() writes the transport stream handed to setStream() to the output file descriptor. It has
 * no stream of its own, and as on a device, stop() throws when nothing was encoded. Register it
 * with @Config(shadows = ShadowDeviceEncoder.class).
 */
package com.lge.lib.lgcast.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowDeviceEncoder extends ShadowMediaRecorder {

    private static byte[] stream = new byte[0];
    private boolean encoded;

    public static void setStream(byte[] transportStream) {
        stream = transportStream;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        encoded = stream.length > 0;
        // Not closed: the descriptor belongs to the recorder's caller.
        FileOutputStream out = new FileOutputStream(getOutputFileDescriptor());
        try {
            // The whole stream is written at once inside start(), unlike a device recorder, which
            // keeps writing as frames are encoded until stop().
            out.write(stream);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        if (!encoded) throw new RuntimeException("stop failed: no data was encoded");
        super.stop();
    }
}
