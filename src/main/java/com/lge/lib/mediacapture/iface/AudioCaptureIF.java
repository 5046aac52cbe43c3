/*
 * Wraps one AudioCapture and forwards each call to it with the same arguments, so callers in this
 * package reach that capture only through this class.
 */
package com.lge.lib.mediacapture.iface;

import lib.internal.core.media.impl.AudioCapture;

import android.media.projection.MediaProjection;
import android.os.Handler;

public class AudioCaptureIF {

    private AudioCapture capture;

    /**
     * Both values go straight to the AudioCapture constructor; nothing here checks their range.
     */
    public AudioCaptureIF(int _samplingFrequency, int _audioSource) {
        capture = new AudioCapture(_samplingFrequency, _audioSource);
    }

    public void setErrorListener(CaptureErrorListener _l) {
        capture.setErrorListener(_l);
    }

    public void startCapture(final MediaProjection mp, final Handler handler) {
        capture.startCapture(mp, handler);
    }

    public void stopCapture() {
        capture.stopCapture();
    }
}
