package com.lge.lib.lgcast.iface;

import android.media.projection.MediaProjection;
import android.os.Handler;

import com.lge.lib.lgcast.func.ScreenCapture;

/**
 * The VideoCaptureIF class uses virtual display to provide an interface to capture and stream the content of the display.
 */
public class VideoCaptureIF{

    /**
     * One capture session per instance. A new startCapture stops any running one first.
     */
    private ScreenCapture capture = new ScreenCapture();

    /**
     * Set error notification callback.
     * @param listener A listener that receives a CaptureErrorListener function callback when an error occurs.
     */
    public void setErrorListener(CaptureErrorListener listener){
        // Set this before startCapture to be told of startup failures. Resize failures never reach
        // this listener.
        capture.setErrorListener(listener);
    }

    /**
     * Starts a session to capture screen.
     * @param width    Video frame width in pixels.
     * @param height   Video frame height in pixels.
     * @param bitRate  Bit rate of video stream in bps.
     * @param proj     A projection of the screen specified by MediaProjection.
     * @param handler  A Handler that will receive a callback for data encoded to your chosen format from the encoder specified.
     */
    public void startCapture(int width, int height, int bitRate, MediaProjection proj, Handler handler){
        capture.startCapture(width, height, bitRate, proj, handler);
    }

    /**
     * Stops screen capture session.
     */
    public void stopCapture(){
        // Blocks the caller for up to 5 seconds while the session is released.
        capture.stopCapture();
    }

    /**
     * Adjusts to the changed screen size.
     * @param width     Video frame width in pixels.
     * @param height    Video frame height in pixels.
     * @param bitRate   Bit rate of video stream in bps.
     */
    public void resizeCapture(int width, int height, int bitRate){
        // Reconfigures the encoder in place on the same stream. Call it only after a successful
        // startCapture.
        capture.resizeCapture(width, height, bitRate);
    }

}
