/*
 * Mirrors the screen into an H.264 encoder that writes an MPEG-2 transport stream into a pipe,
 * then reads the stream back, splits it into frames and posts each frame with its timestamp to the
 * caller's Handler. startCapture connects a MediaProjection virtual display to a MediaRecorder
 * surface and starts a reader thread. The reader gathers 188-byte packets and passes copies to a
 * worker thread, where all demuxing state lives. resizeCapture reconfigures the running recorder,
 * and stopCapture tears everything down on its own thread.
 */
package com.lge.lib.lgcast.func;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.lge.lib.lgcast.common.CaptureLog;
import com.lge.lib.lgcast.common.CommonUtil;
import com.lge.lib.lgcast.common.WorkerThread;
import com.lge.lib.lgcast.iface.CaptureErrorListener;
import com.lge.lib.lgcast.iface.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenCapture {

    private static final String VIRTUAL_DISPLAY_NAME   = "LGCastVirtualDisplay";
    /**
     * Fixed transport stream packet size; a packet is dispatched only once this many bytes are
     * gathered.
     */
    static final int TS_PACKET_SIZE = 188;

    private MediaRecorder recorder;
    private ParcelFileDescriptor readPipe;
    private ParcelFileDescriptor writePipe;
    private VirtualDisplay virtualDisplay;
    private WorkerThread displayThread;
    private WorkerThread extractThread;
    private Handler outputHandler;

    private CaptureErrorListener errorListener;
    private AtomicBoolean capturing;

    private int pmtPid = -1;
    private int videoPid  = -1;
    /**
     * Last SPS/PPS frame, resent ahead of IDR frames.
     */
    private byte[] codecConfig = null;
    /**
     * Payload of the frame being assembled; it is flushed when the next PES start arrives.
     */
    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
    private long presentationTime = 0;
    /**
     * Counts the IDR frames given a config resend since the last SPS/PPS.
     */
    private int idrResendCount = 0;

    public ScreenCapture() {
        capturing = new AtomicBoolean(false);
    }

    private void runVideoExtract() {
        CaptureLog.debug("executeVideoCapture start");
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        int dataSize = 0;
        byte[] tsPacket = new byte[TS_PACKET_SIZE];
        FileInputStream inputData = new FileInputStream(this.readPipe.getFileDescriptor());

        // A read may return fewer bytes than asked, so dataSize keeps the fill level. For example,
        // reads of 100 and then 88 bytes complete one packet, and the buffer then refills from
        // index 0. The loop ends when capturing is cleared or a read returns zero or less.
        while (capturing.get()) {
            int len =  CommonUtil.read(inputData, tsPacket, dataSize, TS_PACKET_SIZE - dataSize);
            if (len <= 0) break; // termination

            dataSize += len;
            if (dataSize == TS_PACKET_SIZE) {
                dispatchPacket(tsPacket);
                dataSize = 0;
            }
        }

        CaptureLog.debug("executeVideoCapture end");
    }

    private void dispatchPacket(byte[] data) {
        // The reader loop refills the same array for the next packet, which is why the posted task
        // gets the result of CommonUtil.copy. Once stopCapture clears extractThread, packets are
        // dropped.
        byte[] tsPacket = CommonUtil.copy(data);
        WorkerThread thread = this.extractThread;
        if (thread != null) {
            thread.post(()->demuxPacket(tsPacket));
        }
    }

    private void demuxPacket(byte[] tsPacket) {
        TsPacketHeader packetHeader = null;
        if (tsPacket != null && tsPacket.length == TS_PACKET_SIZE) {
            packetHeader = new TsPacketHeader(tsPacket);
        }
        if (packetHeader == null) return;

        // Routing depends on order: the PAT sets pmtPid, which lets PMT packets be recognised and
        // set videoPid, which in turn lets video packets be buffered.
        if (packetHeader.pid == videoPid) {
            AdaptationField field = new AdaptationField(packetHeader.payloadUnitStart, tsPacket, packetHeader.offset);
            // A packet that opens a PES packet starts a new frame, so the bytes buffered so far
            // form the previous frame and are sent with that frame's time.
            if (field.startCodePrefix == 1) {
                if (frameBuffer.size() > 0) {
                    byte[] frame = frameBuffer.toByteArray();
                    frameBuffer.reset();
                    // The low four bits of the byte at index 4 pick the case; a config frame
                    // resets the resend count and is stored.
                    if ((frame[4] & 0xF) == 7) { // SPS, PPS
                        idrResendCount = 0;
                        codecConfig = CommonUtil.copy(frame);
                    } else if ((frame[4] & 0xF) == 5) { // IDR
                        // After each config, the next five IDR frames are each preceded by the
                        // stored config; a sixth IDR goes out alone.
                        if (idrResendCount < 5) {
                            sendMediaData(presentationTime, codecConfig);
                            idrResendCount++;
                        }
                    }
                    sendMediaData(presentationTime, frame);
                }
                // This is set only after the previous frame is sent, so each frame carries the PTS
                // of its own opening packet.
                presentationTime = field.pts;
            }
            frameBuffer.write(tsPacket, field.payloadStart, field.payloadSize);
        }
        else if (packetHeader.pid == 0) { // PAT
            PidHeader pidHeader = new PidHeader(packetHeader.payloadUnitStart, tsPacket, packetHeader.offset);
            pmtPid = pidHeader.pid;
        }
        else if (packetHeader.pid == pmtPid) { // PMT
            PidHeaderAlt pidAltHeader = new PidHeaderAlt(packetHeader.payloadUnitStart, tsPacket, packetHeader.offset);
            videoPid = pidAltHeader.pid;
        }
    }

    private void sendMediaData(long pts, byte[] data) {
        Message message = Message.obtain();
        message.obj = new MediaData(pts, data);

        // With no handler set yet, the message is dropped.
        Handler handler = this.outputHandler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public void setErrorListener(CaptureErrorListener listener) {
        this.errorListener = listener;
    }

    public void startCapture(int width, int height, int bitRate,
                             MediaProjection projection, Handler handler) {
        try {
            CaptureLog.debug("startCapture (%d x %d)", width, height);
            if (projection == null || handler == null){
                throw new Exception("Invalid arguments");
            }

            // stopCapture waits up to five seconds for the old session's teardown.
            if (this.capturing.get()) {
                stopCapture();
            }

            // The recorder writes into the write end and runVideoExtract reads from the read end.
            ParcelFileDescriptor[] arrayPipe = ParcelFileDescriptor.createPipe();
            readPipe = new ParcelFileDescriptor(arrayPipe[0]);
            writePipe = new ParcelFileDescriptor(arrayPipe[1]);

            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            recorder.setOutputFile(writePipe.getFileDescriptor());
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.prepare();

            displayThread = WorkerThread.create("Virtual Display Handler");
            // The display renders into the recorder's input surface at density 8, with its
            // callbacks on displayThread.
            virtualDisplay = projection.createVirtualDisplay(VIRTUAL_DISPLAY_NAME,
                    width, height, 8,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, displayThread.getHandler());
            recorder.start();

            // capturing must be true before the reader starts, or its loop exits at once.
            // extractThread is created first so that the first packet has a target.
            this.capturing.set(true);
            this.outputHandler = handler;

            extractThread = WorkerThread.create("Video Extract Handler");
            CommonUtil.startThread(()->runVideoExtract());
        } catch (Exception e) {
            // Any failure, including the argument check, is logged and reported to the error
            // listener.
            CaptureLog.logException(e);
            CaptureErrorListener listener = this.errorListener;
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public void resizeCapture(int width, int height, int bitRate) {
        try {
            // Reuses the existing pipe and display: the recorder is reset and configured as in
            // startCapture, and the display is then resized onto the new surface. It needs a prior
            // startCapture, and errors here are only logged.
            recorder.reset();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            recorder.setOutputFile(writePipe.getFileDescriptor());
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.prepare();

            virtualDisplay.resize(width, height, 8);
            virtualDisplay.setSurface(recorder.getSurface());

            recorder.start();
        } catch (Exception e) {
            CaptureLog.logException(e);
        }
    }

    public void stopCapture() {
        // Teardown runs on its own thread; if no session is running, it logs and releases nothing.
        Thread t = CommonUtil.startThread(()->{
            try {
                CaptureLog.debug("stopCapture");
                if (!capturing.get()) throw new Exception("not started");

                // capturing is cleared first so the reader stops, and the recorder stops before
                // the pipes close. Each reference is nulled so that later calls skip it.
                this.capturing.set(false);
                try {
                    if (recorder != null) recorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when no data was encoded yet; the rest is released all the same.
                    CaptureLog.logException(e);
                }
                CaptureLog.debug("video close 1 ok");
                if (recorder != null) recorder.release();
                recorder = null;
                CaptureLog.debug("video close 2 ok");
                if (writePipe != null) writePipe.close();
                writePipe = null;
                CaptureLog.debug("video close 3 ok");
                if (readPipe != null) readPipe.close();
                readPipe = null;
                CaptureLog.debug("video close 4 ok");
                if (virtualDisplay != null) virtualDisplay.release();
                virtualDisplay = null;
                CaptureLog.debug("video close 5 ok");
                if (displayThread != null) displayThread.stop();
                displayThread = null;
                CaptureLog.debug("video close 6 ok");
                if (extractThread != null) extractThread.stop();
                extractThread = null;
                CaptureLog.debug("video close 7 ok");
            } catch (Exception e) {
                CaptureLog.logException(e);
            }
        });

        try {
            // The method returns after five seconds even if teardown is still running.
            t.join(5000L);
            CaptureLog.debug("video close completed");
        } catch (Exception e) {
            CaptureLog.logException(e);
        }
    }
}
