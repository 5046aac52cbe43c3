/*
 * Runs a full capture under Robolectric from a transport stream file. The encoder shadow writes
 * the file when recording starts, and a Handler on its own thread prints each frame as it arrives.
 * The main thread then resizes the capture, lists every display with its size and stops the
 * capture. Nothing is asserted; the printed output is the result.
 */
package com.lge.lib.lgcast;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Display;

import com.lge.lib.lgcast.iface.MediaData;
import com.lge.lib.lgcast.iface.VideoCaptureIF;
import com.lge.lib.lgcast.stubs.ProjectionService;
import com.lge.lib.lgcast.stubs.ShadowDeviceEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Captures the screen as an app does, with the encoder stand-in sending the transport stream in
 * the file that -Dts names:
 * mvn -B test -Dtest=ScreenCaptureExample -Dts=stubs/screen.ts
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEncoder.class)
public class ScreenCaptureExample {

    @Test
    public void run() throws Exception {
        // Must come before startCapture, because the shadow writes its stream in start(). Without
        // -Dts, getProperty returns null and Paths.get throws NullPointerException.
        ShadowDeviceEncoder.setStream(Files.readAllBytes(Paths.get(System.getProperty("ts"))));
        Context context = RuntimeEnvironment.getApplication();
        MediaProjection projection = ProjectionService.getMediaProjection(context);
        projection.registerCallback(new MediaProjection.Callback() {}, null);

        // The output thread releases one permit per frame, and the main thread takes them to tell
        // when frames stop coming.
        Semaphore arrived = new Semaphore(0);
        HandlerThread output = new HandlerThread("output");
        output.start();
        Handler handler = new Handler(output.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                MediaData frame = (MediaData) message.obj;
                System.out.printf("frame: timestamp %d, %d bytes, NAL unit type %d%n",
                        frame.timestamp, frame.data.length, frame.data[4] & 0x1F);
                arrived.release();
            }
        };

        VideoCaptureIF capture = new VideoCaptureIF();
        capture.setErrorListener(() -> System.out.println("capture error"));
        capture.startCapture(1280, 720, 4000000, projection, handler);
        // The frames have all come once none has for a second.
        while (arrived.tryAcquire(1, TimeUnit.SECONDS)) {
        }

        // Swaps to portrait and halves the bitrate; the display list that follows shows the
        // virtual display at its new size.
        capture.resizeCapture(720, 1280, 2000000);
        for (Display display : context.getSystemService(DisplayManager.class).getDisplays()) {
            Point size = new Point();
            display.getRealSize(size);
            System.out.printf("display %s: %d x %d%n", display.getName(), size.x, size.y);
        }

        capture.stopCapture();
        // quitSafely still handles messages that are already due before the looper ends.
        output.quitSafely();
    }
}
