/*
 * Forwards each call to one VideoCapture built from a directory path, passing arguments unchanged;
 * getStatus returns that object's value as is.
 */
package com.lge.lib.mediacapture.iface;

import lib.internal.core.media.impl.VideoCapture;

import android.media.projection.MediaProjection;
import android.os.Handler;

public class VideoCaptureIF {
    private VideoCapture capture;

    public VideoCaptureIF(String _directory) {
        capture = new VideoCapture(_directory);
    }

    public int getStatus() {
        return capture.getStatus();
    }

    public void setErrorListener(CaptureErrorListener _l) {
        capture.setErrorListener(_l);
    }

    /**
     * Arguments reach VideoCapture.prepare in the same order; this class keeps no reference to the
     * projection or handler itself.
     */
    public void prepare(int  _videoBitrate, int  _samplingFrequency,  int _stereoMono, MediaProjection _mediaProjection, Handler _handler) {
        capture.prepare(_videoBitrate,_samplingFrequency,_stereoMono,_mediaProjection, _handler);
    }

    public void start() {
        capture.start();
    }


    /**
     * Calls straight through, with no state check here.
     */
    public void pause() {
        capture.pause();
    }

    public void stop() {
        capture.stop();
    }
}
