/*
 * Drives VideoCaptureIF end to end under Robolectric, using the encoder shadow and a projection
 * from ProjectionService. Each test sets a TsStream as the encoder's output, starts a capture, and
 * then checks either the MediaData frames posted to a Handler on its own HandlerThread or the
 * virtual display the capture creates. setUp builds the handler and projection that capture()
 * relies on. tearDown stops the capture and the output thread after every test.
 */
package com.lge.lib.lgcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEncoder.class)
public class VideoCaptureIFTest {
    /**
     * NAL header bytes whose low five bits give types 7 (SPS), 5 (IDR) and 1 (non-IDR slice).
     */
    private static final int SPS = 0x67, IDR = 0x65, P = 0x41;

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoCaptureIF capture = new VideoCaptureIF();
    /**
     * Synchronized because the output thread adds frames while the test thread reads them.
     */
    private final List<MediaData> frames = Collections.synchronizedList(new ArrayList<>());
    private final HandlerThread output = new HandlerThread("output");
    /**
     * capture() makes a new latch before each start, so a count left over from an earlier capture
     * never carries over.
     */
    private CountDownLatch arrived;
    private Handler handler;
    private MediaProjection projection;

    @Before
    public void setUp() {
        projection = ProjectionService.getMediaProjection(context);
        projection.registerCallback(new MediaProjection.Callback() {}, null);
        output.start();
        handler = new Handler(output.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                frames.add((MediaData) message.obj);
                arrived.countDown();
            }
        };
    }

    @After
    public void tearDown() {
        capture.stopCapture();
        output.quit();
    }

    /** Starts a capture of stream and waits for count frames. */
    private void capture(TsStream stream, int count) throws InterruptedException {
        ShadowDeviceEncoder.setStream(stream.toByteArray());
        // With a count of 0, await returns true at once, so a test that expects no frames only
        // waits for startCapture to return.
        arrived = new CountDownLatch(count);
        capture.startCapture(1280, 720, 4000000, projection, handler);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
    }

    private Display virtualDisplay() {
        for (Display display : context.getSystemService(DisplayManager.class).getDisplays()) {
            // The tests find the capture's display by this name; null means the capture made none
            // or has released it.
            if (display.getName().equals("LGCastVirtualDisplay")) return display;
        }
        return null;
    }

    @Test
    public void captureDeliversFramesWithTheirPts() throws Exception {
        byte[] config = TsStream.nal(SPS, 20), idr = TsStream.nal(IDR, 500), p = TsStream.nal(P, 184);
        // The last unit is only sent once another starts, so it never arrives.
        capture(new TsStream().unit(3000, config).unit(6000, idr).unit(9000, p)
                .unit(12000, TsStream.nal(P, 1)), 4);

        // The config comes at 3000 and is sent again ahead of the IDR with the IDR's timestamp,
        // 6000. That gives config at 3000, config at 6000, IDR at 6000, then P at 9000.
        long[] timestamps = {3000, 6000, 6000, 9000};
        byte[][] data = {config, config, idr, p};
        for (int i = 0; i < 4; i++) {
            assertEquals(timestamps[i], frames.get(i).timestamp);
            assertArrayEquals(data[i], frames.get(i).data);
        }
    }

    @Test
    public void startWithoutProjectionCallsOnErrorAndDeliversNothing() {
        AtomicInteger errors = new AtomicInteger();
        capture.setErrorListener(errors::incrementAndGet);
        // A null projection must call onError exactly once, send no frames and create no virtual
        // display.
        capture.startCapture(1280, 720, 4000000, null, handler);

        assertEquals(1, errors.get());
        assertTrue(frames.isEmpty());
        assertNull(virtualDisplay());
    }

    @Test
    public void resizeGivesTheVirtualDisplayTheNewSize() throws Exception {
        // The stream holds only the PAT and PMT, so the capture starts but sends no frames.
        capture(new TsStream(), 0);
        capture.resizeCapture(720, 1280, 2000000);

        Point size = new Point();
        virtualDisplay().getRealSize(size);
        assertEquals(new Point(720, 1280), size);
    }

    @Test
    public void stopReleasesTheVirtualDisplay() throws Exception {
        capture(new TsStream(), 0);
        assertNotNull(virtualDisplay());

        capture.stopCapture();
        assertNull(virtualDisplay());

        // Stopped before the encoder produced any data, the recorder's stop throws.
        ShadowDeviceEncoder.setStream(new byte[0]);
        // An empty stream leaves the shadow's encoded flag false, so the recorder's stop throws.
        // stopCapture must still release the display without letting that exception reach the
        // test.
        capture.startCapture(1280, 720, 4000000, projection, handler);
        capture.stopCapture();
        assertNull(virtualDisplay());
    }

    @Test
    public void codecConfigIsResentAheadOfAtMostFiveIdrFramesAfterEachConfig() throws Exception {
        TsStream stream = new TsStream().unit(0, TsStream.nal(SPS, 8));
        for (int i = 1; i <= 6; i++) stream.unit(i, TsStream.nal(IDR, 8));
        stream.unit(7, TsStream.nal(SPS, 8)).unit(8, TsStream.nal(IDR, 8)).unit(9, TsStream.nal(P, 8));
        capture(stream, 15);

        // SPS at 0 gives 7. Each IDR from 1 to 5 gives 7 then 5, ten frames in all, and the IDR at
        // 6 comes alone as 5. SPS at 7 gives 7, and the IDR at 8 gives 7 then 5. The P at 9 is the
        // last unit, so it is never sent, which makes 15 frames.
        int[] types = {7, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 5, 7, 7, 5};
        for (int i = 0; i < types.length; i++) {
            assertEquals("frame " + i, types[i], frames.get(i).data[4] & 0x1F);
        }
    }
}
